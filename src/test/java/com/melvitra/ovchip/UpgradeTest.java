/*
 * Checks the upgrade offer on BackupRestoreActivity. Pressing btn_premium must show an AlertDialog
 * with the upgrade_message text, and its positive button must start an ACTION_VIEW intent for the
 * premium app's store page. The main looper is idled after each click, so work the click posts has
 * run before the result is read.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void upgradeOfferOpensThePremiumAppsMarketPage() {
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        screen.findViewById(R.id.btn_premium).performClick();
        // Runs what the click queued on the main looper before the latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.upgrade_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No real activity launches; the shadow hands back the intent the screen tried to start.
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.melvitra.ovplus", market.getDataString());
    }
}
