package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity settings;

    @Before
    public void openSettings() throws Exception {
        TestSupport.freshApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(main));
        shadowOf(main).clickMenuItem(R.id.menu_main_settings);
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Taps the setting at this row of the settings list.
     */
    private void tap(int row) {
        ListView list = settings.getListView();
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int registerBroadcasts() {
        int count = 0;
        for (Intent sent : shadowOf(settings.getApplication()).getBroadcastIntents()) {
            count += Statics.REG_AUTOUPDATE.equals(sent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private SharedPreferences prefs() {
        return settings.getSharedPreferences(Statics.PREFS, 0);
    }

    @Test
    public void backgroundUpdateSettingsAreKeptAndRearmTheAlarm() {
        tap(0);
        assertTrue(prefs().getBoolean("updateInBackground", false));
        assertEquals(1, registerBroadcasts());

        tap(1);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6", prefs().getString(Statics.PREFS_REFRESH, null));
        assertEquals(2, registerBroadcasts());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
        assertEquals(6 * Statics.HTM, alarms.getNextScheduledAlarm().interval);
    }

    @Test
    public void alertSettingsAreKeptWithoutTouchingTheAlarm() {
        tap(2);
        tap(3);
        AlertDialog amount = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(android.R.id.edit)).setText("2.50");
        amount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(4);
        tap(5);

        assertTrue(prefs().getBoolean("alertlowbalance", false));
        assertEquals("2.50", prefs().getString("alertlowbalance_amount", null));
        assertTrue(prefs().getBoolean("alertmissingcheckout", false));
        assertTrue(prefs().getBoolean("alertautocharge", false));
        assertEquals(0, registerBroadcasts());
    }
}
