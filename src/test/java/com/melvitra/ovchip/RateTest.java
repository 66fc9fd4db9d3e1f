/*
 * Checks the rate dialog that the main screen may offer once an import ends. importEnds sends the
 * completion broadcast the way UpdateService does and returns the dialog's view, or null if none
 * is shown, and rated reads the stored flag. The tests cover yes with a market app, yes with only
 * a browser, no after a failed import, and the remind-me-later checkbox.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;

import com.melvitra.ovchip.data.UpdateResult;
import com.melvitra.ovchip.database.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RateTest {
    /**
     * Built fresh before each test, after freshApp, so its receiver is registered on the new
     * LocalBroadcastManager.
     */
    private MainActivity main;

    @Before
    public void startMainScreen() throws Exception {
        TestSupport.freshApp();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Ends an import as UpdateService does, with one account's result, and returns the rate
     * dialog's view if the main screen now offers it.
     */
    private View importEnds(int resultCode) {
        UpdateResult result = new UpdateResult();
        result.setUser(new User());
        result.setResultCode(resultCode);
        ArrayList<UpdateResult> results = new ArrayList<UpdateResult>();
        results.add(result);
        // Sent locally, on the instance the main screen registered with; the overall code and the
        // list carry the same result code.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(UpdateService.INTENT_UPDATE_COMPLETE)
                .putExtra(UpdateService.BUNDLE_RESULT_CODE, resultCode).putParcelableArrayListExtra(UpdateService.BUNDLE_RESULTS, results));
        // Local broadcasts are delivered on the main looper, so it has to run before the dialog
        // can exist.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("rate_dialog") == null ? null
                : main.getSupportFragmentManager().findFragmentByTag("rate_dialog").getView();
    }

    private boolean rated() {
        // The flag defaults to false, so a fresh app counts as not rated.
        return main.getSharedPreferences(Statics.PREFS, 0).getBoolean("hasRatedApp", false);
    }

    @Test
    public void yesAfterAnImportMarksRatedAndOpensTheMarket() {
        // button1 is the dialog's yes button.
        importEnds(UpdateService.OK).findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rated());
        Intent market = shadowOf(main).getNextStartedActivity();
        // The action and the data are joined into one string so a single assert checks both.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.melvitra.ovchip", market.getAction() + " " + market.getDataString());
        // Once the app is rated, a later successful import offers no dialog.
        assertNull(importEnds(UpdateService.OK));
    }

    @Test
    public void withoutAMarketAppYesOpensTheWebPage() {
        String page = "https://play.google.com/store/apps/details?id=com.melvitra.ovchip";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        // Only the web page resolves to an activity; the market intent does not.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // With activity checks on, starting an intent that nothing resolves fails, which pushes
        // the app to its web page fallback.
        shadowOf(main.getApplication()).checkActivities(true);

        importEnds(UpdateService.OK).findViewById(android.R.id.button1).performClick();
        assertEquals(page, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void noMarksRatedUnlessRemindMeLaterIsTicked() {
        // A failed import offers no dialog.
        assertNull(importEnds(UpdateService.ERROR_AUTH));
        View dialog = importEnds(UpdateService.OK);
        ((CheckBox) dialog.findViewById(R.id.dialog_remindmelater)).setChecked(true);
        // button2 is no; with remind me later ticked it leaves the app unrated.
        dialog.findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rated());

        // Unticked, no marks the app as rated, so it is not asked again, and nothing is opened.
        importEnds(UpdateService.OK).findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rated());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
