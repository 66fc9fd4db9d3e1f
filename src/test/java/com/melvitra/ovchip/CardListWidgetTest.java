/*
 * Tests the card-list home-screen widget. CardListWidget lays out a ListView whose rows come from
 * CardWidgetService's RemoteViewsFactory. The helpers factory and show replay what a launcher
 * does: bind the service with the widget id, load the data, and inflate each row into a real
 * ListView that can be measured, read and clicked. The RecordingWidgetManager shadow captures
 * which widget ids were told to reload their list, so broadcast handling can be checked. Tests
 * cover row order and row clicks, reload broadcasts, and the non-premium empty state.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.widget.CardListWidget;
import com.melvitra.ovchip.widget.CardWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardListWidgetTest.RecordingWidgetManager.class)
public class CardListWidgetTest {

    /** The widget manager of the home screen, which also records the lists it was told to reload. */
    @Implements(AppWidgetManager.class)
    public static class RecordingWidgetManager extends ShadowAppWidgetManager {
        /**
         * Holds the ids from the last reload aimed at the list view. It is null when the latest
         * reload targeted another view, or when the test has cleared it and none followed.
         */
        int[] reloaded;

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            // Only reloads of android.R.id.list are recorded; a reload of any other view resets
            // the field to null.
            reloaded = viewId == android.R.id.list ? appWidgetIds : null;
        }
    }

    /**
     * Both fields are read when JUnit makes the test instance, once per test, so they belong to
     * that test's Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    /** Binds the service's factory for this widget, as the home screen does. */
    private RemoteViewsFactory factory(int widgetId) {
        Intent intent = new Intent(app, CardWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // A new service instance is built on each call, and the intent carries the widget id as a
        // launcher's bind intent would.
        RemoteViewsFactory factory = Robolectric.buildService(CardWidgetService.class).create().get().onGetViewFactory(intent);
        // onCreate and then onDataSetChanged run in that order, as a collection widget host calls
        // them, before getCount or getViewAt are used.
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** Fills the widget's list with the factory's rows, as the home screen does. */
    private static void show(final ListView list, final RemoteViewsFactory factory) {
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                // Items are not needed, because row clicks work through positions and item ids.
                return null;
            }

            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                // Marks the row as a collection child so the fill-in click intents it sets take
                // effect when applied, as inside a real collection widget.
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), parent);
            }
        });
        // ListView creates child views only during measure and layout. An exact 480 by 800 area is
        // enough for every row here, so getChildCount counts all rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }


    @Test
    public void listsCardsInWeightOrderAndRowOpensItsPage() throws Exception {
        TestSupport.installPremium();
        // Card 0002 with weight 2 is stored before card 0001 "Work" with weight 1. The list must
        // follow weight, not insertion, so Work comes first.
        TestSupport.storeCard("3528 0000 0000 0002", null, 2, "3.20", new Date(1700000000000L));
        TestSupport.storeCard("3528 0000 0000 0001", "Work", 1, "12.50", new Date(1700100000000L));
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int id = widgets.createWidget(CardListWidget.class, R.layout.widget_cardlist);
        ListView list = (ListView) widgets.getViewFor(id).findViewById(android.R.id.list);

        RemoteViewsFactory factory = factory(id);
        show(list, factory);
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Work", TestSupport.text(first, R.id.card_number));
        assertEquals("€ 12,50", TestSupport.text(first, R.id.card_balance));
        // Row times use the English locale with the pattern dd/MM/yyyy, HH:mm in the default time
        // zone.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.ENGLISH).format(new Date(1700100000000L)),
                TestSupport.text(first, R.id.card_lastupdate));
        // A card without a name shows an asterisk followed by its number's last four digits.
        assertEquals("*0002", TestSupport.text(list.getChildAt(1), R.id.card_number));

        // Clicking the second row must start MainActivity, and building that activity from the
        // started intent must open pager item 1, the clicked card's page.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, opened).setup();
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.main_pager)).getCurrentItem());
        main.destroy();
    }

    @Test
    public void broadcastsReloadTheListAndRowsFollowTheCardsNow() throws Exception {
        TestSupport.installPremium();
        TestSupport.storeCard("3528 0000 0000 0001", "Work", 1, "12.50", new Date());
        TestSupport.storeCard("3528 0000 0000 0002", "Home", 2, "3.20", new Date());
        int id = shadowOf(manager).createWidget(CardListWidget.class, R.layout.widget_cardlist);
        RemoteViewsFactory factory = factory(id);
        RecordingWidgetManager recorder = Shadow.extract(manager);

        // Both the app's DATA_UPDATED action and CardListWidget's own cards-changed action must
        // make the widget reload exactly this widget's list.
        for (String action : new String[]{"com.melvitra.ovchip.DATA_UPDATED", CardListWidget.INTENT_CARDS_CHANGED}) {
            // Cleared before each broadcast so every action has to record its own reload.
            recorder.reloaded = null;
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(action, new int[]{id}, recorder.reloaded);
        }

        // The table is changed directly. Card 0001 gets weight 3 and balance 10.00, a new card
        // 0003 with weight 0 is added, and 0002 is deleted through the DAO, so the factory can
        // only know of this through onDataSetChanged.
        TestSupport.storeCard("3528 0000 0000 0001", "Work", 3, "10.00", new Date());
        TestSupport.storeCard("3528 0000 0000 0003", "New", 0, "1.00", new Date());
        OpenHelperManager.getHelper(app, DatabaseHelper.class).getCardDao().deleteById("3528 0000 0000 0002");
        // Releases the helper reference that getHelper took, keeping OpenHelperManager's count
        // balanced.
        OpenHelperManager.releaseHelper();
        factory.onDataSetChanged();
        // After the reload there are two rows: "New" (weight 0) first, then Work with its new
        // balance.
        assertEquals(2, factory.getCount());
        assertEquals("New", TestSupport.text(factory.getViewAt(0).apply(app, null), R.id.card_number));
        assertEquals("€ 10,00", TestSupport.text(factory.getViewAt(1).apply(app, null), R.id.card_balance));
    }

    @Test
    public void withoutPremiumShowsOnlyPlusTextAndNoRows() throws Exception {
        TestSupport.storeCard("3528 0000 0000 0001", "Work", 1, "12.50", new Date());
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int id = widgets.createWidget(CardListWidget.class, R.layout.widget_cardlist);
        // Without premium, the list's empty view carries the Plus-only text.
        assertEquals(app.getString(R.string.widget_list_onlyplus), TestSupport.text(widgets.getViewFor(id), android.R.id.empty));
        // The factory also gives no rows, even though a card is stored.
        assertEquals(0, factory(id).getCount());
    }
}
