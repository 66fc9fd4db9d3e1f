package com.melvitra.ovchip;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * Constants and helpers shared across the app. They are all static, so the class is never
 * instantiated.
 */
public class Statics {
	public static final String PREFS = "ovchip";
	public static final String SIMPLEDATEFORMAT = "dd/MM/yyyy, HH:mm";  // Use this whenever you need a date format!
	public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	public static boolean DEBUG = false;

	public static final String TAG = "ovchip";

	public static final int CURRENT_VERSION = 32;

	public static final String REG_AUTOUPDATE = "com.melvitra.ovchip.action.SERVICE_REGISTER";

	public static final String PREFS_REFRESH = "updateInBackground_interval";
	/**
	 * One hour in milliseconds: 3,600,000 = 60 × 60 × 1000.
	 */
	public static final int HOUR_IN_MILLIS = 3600000;

	/***
	 * Scale a value by the display density
	 */
	public static int convertDpToPx(Context ctx, int dp) {
		// Returns dp times the display density, truncated toward zero: 10 at density 1.5 gives 15,
		// and at 1.33 gives 13.
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dp * scale);
	}

	public static boolean hasPremium(Context context) {
		PackageManager pm = context.getPackageManager();

		// Make sure the Apps are signed with the same keys to scan necessary rights
		if (pm.checkSignatures("com.melvitra.ovchip", "com.melvitra.ovplus") == PackageManager.SIGNATURE_MATCH) {
			return true;
		}
		else { 
			return false;
		}

	}

	/**
	 * Does nothing for premium users. When aview is given, the ad bar is looked up inside it;
	 * otherwise it is looked up in the activity's own layout. If there is no ad bar, no ad is
	 * shown.
	 */
	public static void showAd(Activity context, View aview) {
		if (!hasPremium(context)) {
			ViewGroup adbar;
			if(aview != null) {
				adbar = (ViewGroup) aview.findViewById(R.id.adbar);
			} else {
				adbar = (ViewGroup) context.findViewById(R.id.adbar);
			}
			if(adbar != null) { 
				adbar.removeAllViews(); // Avoid ad-duplication
				// Create the adView
				AdView adView = new AdView(context, AdSize.SMART_BANNER, AD_UNIT_ID);
				adView.setBackgroundColor(context.getResources().getColor(R.color.background));
				// Add the adView to it
				adbar.addView(adView);
				// Initiate a generic request to load it with an ad
				AdRequest request = new AdRequest();
				// Requests from the listed test devices are served test ads.
				request.addTestDevice(AdRequest.TEST_EMULATOR); // Emulator
				request.addTestDevice("702462051BABC8851F8277CD6DD8BEF4");
				request.addTestDevice("CF1E22451A99FE4C2425DE980C8E9ADB");

				adView.loadAd(request);
			}
		}
	}

	/**
	 * Looks up the ad bar in the activity's content only.
	 */
	public static void showAd(Activity context) {
		showAd(context, null);
	}


}
