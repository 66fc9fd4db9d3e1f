/*
 * Drives the card import end to end against the CardSite and ChargePoints servers that TestSupport
 * starts. The first test goes from the main menu through the period dialog and the confirm dialog
 * to UpdateService, then checks the toasts, the stored cards and trips, the pager, and that a
 * second run adds no rows. The second test cuts the connection partway through and reads the
 * service's last broadcast. The third calls UpdateHelper directly for a second update and for date
 * parsing. Each test starts from TestSupport.freshApp, so the database and the broadcast receivers
 * are its own.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvitra.ovchip.data.BaseDataHelper;
import com.melvitra.ovchip.data.UpdateHelper;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;
import com.melvitra.ovchip.database.User;
import com.melvitra.ovchip.fragments.ImportDataFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * One day in milliseconds, used to bound the gap between consecutive trips.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void setUp() throws Exception {
        // Must run before anything opens the database, so this test gets a new DatabaseHelper and
        // LocalBroadcastManager.
        TestSupport.freshApp();
        // Start the servers here, since both import tests read from them; a BindException from an
        // earlier test is swallowed inside.
        TestSupport.startSites();
    }

    @Test
    public void importLastYearFromMainScreen() throws Exception {
        // Obtained through OpenHelperManager, so this is the same helper the activity and the
        // service use; it is released at the end of the test.
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        TestSupport.storeAccount("reiziger", "geheim123");
        TestSupport.storeAccount("pendelaar", "trein2024");
        // The server rejects this login, so the run must report a wrong password for this account
        // and still go on with the other two.
        TestSupport.storeAccount("onbekend", "fout");
        // imported before, without rows: its page is open while the import runs
        TestSupport.storeCard("3528 0123 4567 8901", null, 0, "0", new Date());

        // a device without Wi-Fi: the import is confirmed first
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no Wi-Fi info the app asks the user to confirm before importing, which is why the
        // test clicks through a second dialog below.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The options menu has to be built before clickMenuItem can find the import item.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_main_import);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment importDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ImportDataFragment.TAG);
        ListView periods = (ListView) importDialog.getDialog().findViewById(R.id.list);
        // The import dialog offers seven periods.
        assertEquals(7, periods.getAdapter().getCount());
        // Row 1 is the period the service receives as PERIOD_YEAR_PAST, as the intent check below
        // proves.
        shadowOf(periods).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // button1 is the positive button of the confirmation dialog shown because Wi-Fi is
        // missing.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the intent is recorded here; the service is then built and its onHandleIntent
        // called directly, so the import runs on this thread and is done before the asserts.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateHelper.PERIOD_YEAR_PAST, intent.getIntExtra(UpdateService.EXTRA_PERIOD, -1));
        UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // Each account gets its own toast, prefixed with its username.
        assertTrue(ShadowToast.showedToast("reiziger: " + activity.getString(R.string.update_success)));
        assertTrue(ShadowToast.showedToast("pendelaar: " + activity.getString(R.string.update_success)));
        assertTrue(ShadowToast.showedToast("onbekend: " + activity.getString(R.string.update_error_wrongpass)));
        // Three cards in all; the card stored before the import is not counted twice.
        assertEquals(3, helper.getCardDao().countOf());

        // every page of last year was read: the first card has a trip each week of that year
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        // The walk starts at the first instant of last year, so the first trip must fall within
        // eight days of that point, and no trip on this card may come earlier.
        long previous = new GregorianCalendar(lastYear, Calendar.JANUARY, 1).getTimeInMillis();
        for (DbItem item : helper.getItemDao().queryBuilder().orderBy(DbItem.DATETIME, true)
                .where().eq("card_id", "3528 0123 4567 8901").query()) {
            long gap = item.getDateTime().getTime() - previous;
            // Weekly trips give gaps of up to seven days; eight leaves some slack. A skipped page
            // of results would leave a gap of two weeks or more and fail here.
            assertTrue(gap >= 0 && gap < 8 * DAY);
            previous = item.getDateTime().getTime();
        }
        // The last trip must lie within eight days of the year's end, so the final pages were read
        // too.
        assertTrue(new GregorianCalendar(lastYear + 1, Calendar.JANUARY, 1).getTimeInMillis() - previous < 8 * DAY);
        // each trip carries its check-out, but for the data's two trips without one (in its first
        // week: last year only early in January)
        int withoutCheckout = 0;
        for (DbItem item : helper.getItemDao().queryForAll()) {
            if (item.getType() == DbItem.TYPE_TRIP) {
                assertNotNull(item.getCheckinLocation());
                withoutCheckout += item.getCheckoutLocation() == null ? 1 : 0;
            }
        }
        // Counted over all cards, every trip has a check-in, and at most two lack a check-out.
        assertTrue(withoutCheckout <= 2);

        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The balance is shown in Dutch format, with a comma as the decimal separator.
        assertEquals("€ 12,50", TestSupport.text(pager.getChildAt(0), R.id.card_balance_amount));
        StickyListHeadersListView list = (StickyListHeadersListView) pager.getChildAt(0).findViewById(R.id.list);
        // The page's list loads in the background, so the test waits until it has rows.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);

        // A second run over the same period must store no duplicate rows.
        long stored = helper.getItemDao().countOf();
        service.onHandleIntent(intent);
        assertEquals(stored, helper.getItemDao().countOf());
        // Balances the getHelper call above.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void connectionLostDuringImportIsReported() throws Exception {
        TestSupport.storeAccount("reiziger", "geheim123");
        TestSupport.storeAccount("pendelaar", "trein2024");
        // connected for the service's check and the first login only
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The replacement NetworkInfo counts calls to isConnected: calls 1 and 2 return true and
        // call 3 and later return false, so the first account logs in and the second one meets a
        // lost connection.
        shadowOf(connectivity).setActiveNetworkInfo(new NetworkInfo(connectivity.getActiveNetworkInfo()) {
            int checks;

            @Override
            public boolean isAvailable() {
                return true;
            }

            @Override
            public boolean isConnected() {
                return ++checks <= 2;
            }
        });

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateService.class);
        Robolectric.buildService(UpdateService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The result is read from the last broadcast the service sent.
        Intent result = broadcasts.get(broadcasts.size() - 1);
        // The overall result code reports the lost connection.
        assertEquals(UpdateService.ERROR_CONNECTIVITY, result.getIntExtra(UpdateService.BUNDLE_RESULT_CODE, 0));
        // Only the first account's result is in the list, since the second was cut short.
        assertEquals(1, result.getParcelableArrayListExtra(UpdateService.BUNDLE_RESULTS).size());
    }

    @Test
    public void secondUpdateReadsEveryCardAndATimeWithoutMinutesKeepsTheDate() throws Exception {
        DatabaseHelper helper = TestSupport.database();
        User user = TestSupport.storeAccount("reiziger", "geheim123");
        // PERIOD_LIMIT_10 with the null listener argument; the run is driven with update calls,
        // not through the service.
        UpdateHelper updateHelper = new UpdateHelper(RuntimeEnvironment.getApplication(), UpdateHelper.PERIOD_LIMIT_10, null, helper);
        updateHelper.update(user);
        // Every item is deleted between the runs, so any item found afterwards was stored by the
        // second update.
        helper.getItemDao().deleteBuilder().delete();

        // The second update must still read every card of the user, not only the first.
        updateHelper.update(user);
        // the shielded second card too
        assertTrue(helper.getItemDao().queryBuilder().where().eq("card_id", "3528 9876 5432 1098").countOf() > 0);
        // a time without minutes keeps the date
        assertEquals(new GregorianCalendar(2015, Calendar.MARCH, 5).getTime(), BaseDataHelper.parseStringToDate("05-03-2015", "14"));
    }
}
