/*
 * Stand-in for the ad service's banner view (not served): a plain placeholder bar of the banner's
 * height that shows the word "Ad" once an ad is requested. No ad is fetched or shown.
 */
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    /**
     * adUnitId is ignored here, whereas the real view loads ads for that unit.
     */
    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (size.getHeight() * activity.getResources().getDisplayMetrics().density));
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
