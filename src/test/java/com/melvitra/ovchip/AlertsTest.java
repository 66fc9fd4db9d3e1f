package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvitra.ovchip.data.UpdateHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        TestSupport.startSites();
    }

    @Test
    public void updateAlertsOnceForPremium() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Statics.PREFS, 0).edit().putBoolean("alertlowbalance", true)
                .putString("alertlowbalance_amount", "5").putBoolean("alertmissingcheckout", true)
                .putBoolean("alertautocharge", true).commit();
        TestSupport.storeAccount("pendelaar", "trein2024");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        runUpdate();
        assertEquals(0, notifications.size());

        TestSupport.installPremium();
        runUpdate();
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // card *4321: 3,20 is under the threshold, a trip without check-out three days ago, an
        // automatic charge among its last ten transactions
        assertEquals(app.getString(R.string.notif_new_title_events, 3), notification.extras.getString(Notification.EXTRA_TITLE));
        String lines = Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        assertTrue(lines, lines.contains("Low balance € 3,20"));
        assertTrue(lines, lines.contains("Missing check-out"));
        assertTrue(lines, lines.contains("Automatic charge € 20,-"));

        manager.cancelAll();
        runUpdate();
        assertEquals(0, notifications.size());
    }

    @Test
    public void lowBalanceAlertBeforeJellyBean() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Statics.PREFS, 0).edit().putBoolean("alertlowbalance", true)
                .putString("alertlowbalance_amount", "5").commit();
        TestSupport.storeAccount("pendelaar", "trein2024");
        TestSupport.installPremium();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        try {
            runUpdate();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // card *4321: 3,20 is under the threshold
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("Card *4321 has a low balance", notification.tickerText.toString());
    }

    private static void runUpdate() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateService.class)
                .putExtra(UpdateService.EXTRA_PERIOD, UpdateHelper.PERIOD_LIMIT_10);
        UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().get();
        service.onHandleIntent(intent);
        service.onDestroy();
    }
}
