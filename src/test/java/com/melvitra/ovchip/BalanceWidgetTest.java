/*
 * Checks the 2x1 Widget through Robolectric's ShadowAppWidgetManager. Creating a widget renders it
 * once, and a DATA_UPDATED broadcast makes it redraw from the database. With premium it shows the
 * balance and last update of one card; without premium, only the not-available and Plus-only
 * texts.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BalanceWidgetTest {

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }


    @Test
    public void premiumShowsFirstCardAndRedrawsOnDataUpdated() throws Exception {
        TestSupport.installPremium();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(Widget.class, R.layout.widget_2x1);
        // Before any card exists, the widget asks for a first update.
        assertEquals(app.getString(R.string.widget_updatefirst), TestSupport.text(widgets.getViewFor(id), R.id.widget_lastupdate));

        // Card 0002 is stored first with weight 2 and the earlier timestamp. Card 0001 follows
        // with weight 1 and the later one, so the widget must show 0001's balance and time, not
        // the first stored card's.
        TestSupport.storeCard("3528 0000 0000 0002", null, 2, "3.20", new Date(1700000000000L));
        TestSupport.storeCard("3528 0000 0000 0001", "Work", 1, "12.50", new Date(1700100000000L));
        app.sendBroadcast(new Intent("com.melvitra.ovchip.DATA_UPDATED"));
        // Idling the main looper delivers the broadcast to the widget's receiver before its views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        View widget = widgets.getViewFor(id);
        // The balance is shown with the euro sign, a space and a decimal comma: 12.50 becomes "€
        // 12,50".
        assertEquals("€ 12,50", TestSupport.text(widget, R.id.widget_saldo));
        // The expected time uses the default locale and time zone with the widget's dd/MM, HH:mm
        // pattern, so the check holds in any zone.
        assertEquals(new java.text.SimpleDateFormat("dd/MM, HH:mm").format(new Date(1700100000000L)),
                TestSupport.text(widget, R.id.widget_lastupdate));
    }

    @Test
    public void withoutPremiumShowsOnlyForPlus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.storeCard("3528 0000 0000 0001", "Work", 1, "12.50", new Date());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The card is stored before the widget exists, so the freshly created view must already
        // show the non-premium texts without any broadcast.
        View widget = widgets.getViewFor(widgets.createWidget(Widget.class, R.layout.widget_2x1));
        assertEquals(app.getString(R.string.widget_notavailable), TestSupport.text(widget, R.id.widget_saldo));
        assertEquals(app.getString(R.string.widget_onlyforplus), TestSupport.text(widget, R.id.widget_lastupdate));
    }
}
