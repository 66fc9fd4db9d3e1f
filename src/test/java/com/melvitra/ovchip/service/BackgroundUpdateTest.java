/*
 * Walks the background-update setting through SettingsActivity. Switching it on arms one repeating
 * alarm, and a new refresh interval replaces that alarm. After the alarm is cancelled, a
 * BOOT_COMPLETED broadcast arms it again; firing it starts UpdateService, and switching the
 * setting off removes it. ShadowAlarmManager records the scheduled alarms, so each step reads them
 * back after idling the main looper.
 */
package com.melvitra.ovchip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListView;

import com.melvitra.ovchip.SettingsActivity;
import com.melvitra.ovchip.Statics;
import com.melvitra.ovchip.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {

    @Test
    public void settingsArmTheUpdateAlarmThatStartsTheService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();

        // update in background: on, at the default interval
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // One alarm at 12 hours shows the default interval in use.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(12 * AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm().getIntervalMs());

        // interval: every 6 hours replaces the alarm (the list dialog's choice, which Robolectric
        // does not close)
        ((ListPreference) settings.findPreference(Statics.PREFS_REFRESH)).setValue("6");
        shadowOf(Looper.getMainLooper()).idle();
        // Still one alarm, now at 6 hours, so the old one was replaced rather than joined by a
        // second.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(6 * AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm().getIntervalMs());

        // a reboot drops the alarm; BOOT_COMPLETED arms it again
        alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The re-armed alarm keeps the chosen 6 hours rather than the default 12.
        assertEquals(6 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // fireAlarm sends the alarm's PendingIntent, and the shadow application records the
        // service start it causes.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());

        // off: cancelled
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
