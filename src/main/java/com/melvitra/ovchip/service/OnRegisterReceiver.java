/*
 * Re-arms the repeating background-update alarm from the stored "ovchip" preferences each time it
 * receives a broadcast, first cancelling any alarm already set. callMe sends a broadcast with the
 * SERVICE_REGISTER action.
 */
package com.melvitra.ovchip.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.melvitra.ovchip.Statics;

public class OnRegisterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, OnAlarmReceiver.class);
        // The same context, request code 0 and intent are used on every call, so this
        // PendingIntent matches the earlier one and cancel removes the old alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        mgr.cancel(pi);

        SharedPreferences settings = context.getSharedPreferences("ovchip", Context.MODE_PRIVATE);
        boolean update = settings.getBoolean("updateInBackground", false);
        // The interval is stored as a string of hours: the default "12" gives 12 times
        // Statics.HOUR_IN_MILLIS. A non-numeric value throws NumberFormatException.
        int interval = Integer.parseInt(settings.getString("updateInBackground_interval", "12")) * Statics.HOUR_IN_MILLIS;

        if (update && interval > 0) {
            // The first alarm fires one full interval from now, then repeats at that interval.
            mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval,
                    pi);
        }
    }

    public static void callMe(Context context) {
        Intent i = new Intent("com.melvitra.ovchip.action.SERVICE_REGISTER");
        context.sendBroadcast(i);
    }
}
