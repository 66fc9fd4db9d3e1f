/*
 * Checks that the settings screen stores every setting and that only the background-update
 * settings send the REG_AUTOUPDATE broadcast that sets the alarm again. tap clicks a row of the
 * settings list, or of an open choice dialog, lets the main looper run, and counts those
 * broadcasts so far. The test goes through the six rows, picks an interval and types an amount,
 * then compares all stored preferences.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set inside the test and read by tap for its application's broadcasts.
     */
    private SettingsActivity settings;

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    /**
     * Taps the setting at this row of the list (or of the open choice dialog) and returns the
     * number of SERVICE_REGISTER broadcasts sent so far.
     */
    private int tap(ListView list, int row) {
        // performItemClick needs the row's view, position and id, as a real tap would supply.
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        shadowOf(Looper.getMainLooper()).idle();
        int sent = 0;
        // The count is over every broadcast sent since the test began, not only the ones from this
        // tap.
        for (Intent broadcast : shadowOf(settings.getApplication()).getBroadcastIntents()) {
            sent += Statics.REG_AUTOUPDATE.equals(broadcast.getAction()) ? 1 : 0;
        }
        return sent;
    }

    @Test
    public void settingsAreKeptAndOnlyTheBackgroundUpdateRearmsTheAlarm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings = Robolectric.buildActivity(SettingsActivity.class, TestSupport.clickMenu(main, R.id.menu_main_settings)).setup().get();
        ListView list = settings.getListView();
        // Row 0 sends the first broadcast.
        assertEquals(1, tap(list, 0));
        tap(list, 1);
        // Row 1 opens a choice dialog; picking its row 1 sends the second broadcast and sets the
        // alarm interval to 6 hours.
        assertEquals(2, tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1));
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        assertEquals(6 * Statics.HOUR_IN_MILLIS, shadowOf(alarms).getNextScheduledAlarm().interval);

        tap(list, 2);
        tap(list, 3);
        // Row 3 opens a dialog with a text field for the amount.
        AlertDialog amount = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(android.R.id.edit)).setText("2.50");
        // The positive button saves the typed amount.
        amount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tap(list, 4);
        // Still two after rows 2 to 5, so none of them sent the broadcast.
        assertEquals(2, tap(list, 5));
        // The TreeMap sorts the preferences by key, so the string's order is fixed whatever order
        // getAll returns.
        assertEquals("{alertautocharge=true, alertlowbalance=true, alertlowbalance_amount=2.50, alertmissingcheckout=true, "
                + "updateInBackground=true, updateInBackground_interval=6}",
                new java.util.TreeMap<String, Object>(settings.getSharedPreferences(Statics.PREFS, 0).getAll()).toString());
    }
}
