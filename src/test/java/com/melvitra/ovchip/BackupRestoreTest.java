/*
 * Drives BackupRestoreActivity opened from the main menu. With premium, a backup is made and a
 * second card is stored afterwards; restoring must drop that card and send main a result that
 * rebuilds its pages. Without premium, both buttons only show a toast. Each test starts from
 * TestSupport.freshApp, so no backup or card from another test carries over.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void restoreBringsBackTheDataOfTheBackup() throws Exception {
        TestSupport.installPremium();
        TestSupport.storeCard("3528 0000 0000 0001", null, 1, "12.50", new Date());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent that the menu item starts is used both to build the screen and, later, to
        // deliver its result back to main, so receiveResult matches main's own request.
        Intent intent = TestSupport.clickMenu(main, R.id.menu_main_backup);
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class, intent).setup().get();
        TextView indicator = (TextView) screen.findViewById(R.id.backupIndicator);
        assertEquals("No backup available", indicator.getText().toString());
        // With premium installed, the upgrade button must be hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_premium).getVisibility());

        screen.findViewById(R.id.btn_backup).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Backup made", ShadowToast.getTextOfLatestToast());
        assertEquals("A backup is available", indicator.getText().toString());

        // This card is stored after the backup, so a working restore must remove card 0002 and
        // leave only *0001.
        TestSupport.storeCard("3528 0000 0000 0002", null, 2, "12.50", new Date());
        screen.findViewById(R.id.btn_restore).performClick();
        // Restore asks for confirmation first; only clicking the dialog's positive button starts
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Backup restored".equals(ShadowToast.getTextOfLatestToast()));
        // The screen must finish its restore with result code 999, the same code that is then fed
        // to main.
        assertEquals(999, shadowOf(screen).getResultCode());

        // Delivering the result and idling the main looper lets MainActivity rebuild its pager
        // from the restored database. The expected outcome is one page, titled with the card
        // number's last four digits.
        shadowOf(main).receiveResult(intent, 999, null);
        shadowOf(Looper.getMainLooper()).idle();
        PagerAdapter pages = ((ViewPager) main.findViewById(R.id.main_pager)).getAdapter();
        assertEquals(1, pages.getCount());
        assertEquals("*0001", pages.getPageTitle(0));
    }

    @Test
    public void withoutPremiumBackupAndRestoreOnlyTellSo() {
        // Built without the menu intent and without installPremium, so the screen runs in its
        // non-premium state.
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        screen.findViewById(R.id.btn_backup).performClick();
        assertEquals("Only available in Plus", ShadowToast.getTextOfLatestToast());
        // Clears the recorded toast so the next assertion cannot pass on the backup button's
        // toast.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_restore).performClick();
        assertEquals("Only available in Plus", ShadowToast.getTextOfLatestToast());
        // No confirmation dialog appeared, so restore stopped at the premium check.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
