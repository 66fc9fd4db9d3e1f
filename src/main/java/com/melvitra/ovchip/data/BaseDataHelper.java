package com.melvitra.ovchip.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Base class data helper that contains variables and functions that are used by multiple data helper classes.
 */
public class BaseDataHelper {
    public static final String ATTR_ACTION = "action";
    /**
     * The card site. The system property ovchip.site points the app at another address, such as
     * the site's stand-in on this machine.
     */
    public static final String SITE = System.getProperty("ovchip.site", "https://www.ov-chipkaart.nl/");
    public static final String URL_TRANSACTIONS = SITE + "mijnovchipkaart/reizenentransacties/mijnreizenentransacties/toonreizenentransacties/?taal=nl";
    public static final String INPUT_EMPTY = "";
    private final Context context;
    public static final String TAG = "BaseDataHelper";

    public BaseDataHelper(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    protected boolean hasNetworkConnection() {
        // getActiveNetworkInfo() returns null when no network is active, so the null check must
        // come first to avoid a NullPointerException.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected());
    }

    //Used for debugging, outputs a large string to the LogCat
    protected void log(String sb) {
        final int chunkSize = 1000;     // we'll break up the output into chunks, at most 1000 chars
        // Only strings longer than chunkSize are written. For 2500 chars, chunkCount is 2 and the
        // loop prints 0-1000, 1000-2000 and 2000-2500.
        if (sb.length() > chunkSize) {
            Log.d(TAG, "sb.length = " + sb.length());
            int chunkCount = sb.length() / chunkSize;     // integer division
            for (int i = 0; i <= chunkCount; i++) {
                int max = chunkSize * (i + 1);
                if (max >= sb.length()) {
                    Log.d(TAG, sb.substring(chunkSize * i));
                } else {
                    Log.d(TAG, sb.substring(chunkSize * i, max));
                }
            }
        }
    }

    /**
     * Parses a dd-MM-yyyy date and an H:mm time. Spaces are stripped from the time first, so "14 :
     * 30" becomes "14:30", giving hour 14 and minute 30.
     */
    public static Date parseStringToDate(String dateString, String timeString) {
        timeString = timeString.replace(" ", "");
        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Calendar d = Calendar.getInstance();
        try {
            // If the date fails to parse, it is only reported and d keeps the current date and
            // time.
            d.setTime(formatDate.parse(dateString));
        } catch (ParseException e) {
            Crashlytics.log("ParseException setDateTimeToDate, date = " + dateString);
            Crashlytics.logException(e);
        }
        Integer hour = 0;
        Integer min = 0;
        try{
            hour = Integer.parseInt(timeString.split(":")[0]);
            min = Integer.parseInt(timeString.split(":")[1]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex){
            //Keep the date without setting a time, also when the time has no minutes.
            return d.getTime();
        }

        d.set(Calendar.HOUR_OF_DAY, hour);
        d.set(Calendar.MINUTE, min);

        return d.getTime();
    }
}
