package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;
import com.melvitra.ovchip.main.DetailActivity;
import com.melvitra.ovchip.main.DetailsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    static Date at(int day, int hour, int minute) {
        return new GregorianCalendar(2024, 2, day, hour, minute).getTime();
    }

    static DbItem trip() {
        DbItem trip = new DbItem().setType(DbItem.TYPE_TRIP).setDateTime(at(5, 14, 30)).setCheckinDateTime(at(5, 14, 30))
                .setCheckoutDateTime(at(5, 15, 10)).setCheckinLocation("Utrecht Centraal").setCheckoutLocation("Amsterdam Centraal")
                .setCompany("NS").setAmount(new BigDecimal("7.50"));
        trip.setDetails("Vol tarief");
        return trip;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedTripShowsItsDetailsAndCanBeRemoved() throws Exception {
        TestSupport.storeCard("3528 0123 4567 8901", 1, trip());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        list.getWrappedList().performItemClick(list.getWrappedList().getChildAt(0), 0, 0);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals("Trip", text(detail, R.id.det_top_header));
        assertEquals(R.drawable.icon_checkin_out,
                shadowOf(((ImageView) detail.findViewById(R.id.det_top_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("05-03-2024, 14:30-15:10", text(detail, R.id.det_top_details));
        assertEquals("Cost: € 7,50", text(detail, R.id.det_amount));
        assertEquals("From: Utrecht Centraal\nTo: Amsterdam Centraal\n\nCarrier: NS\nProduct: Vol tarief", text(detail, R.id.det_bottom));

        detail.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(detail));
        shadowOf(detail).clickMenuItem(R.id.menu_dbitem_remove);
        assertEquals("Transaction removed", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        assertEquals(0, helper.getItemDao().countOf());
        OpenHelperManager.releaseHelper();
    }

    static DetailActivity details(DbItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("entry_id", item.getId());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheDetailsBesideTheList() throws Exception {
        DbItem trip = trip();
        TestSupport.storeCard("3528 0123 4567 8901", 1, trip);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        list.getWrappedList().performItemClick(list.getWrappedList().getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(main).getNextStartedActivity());
        DetailsFragment pane = (DetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_fragment);
        assertEquals(trip.getId().intValue(), pane.getEntryId());
        assertEquals("Trip", ((TextView) pane.getView().findViewById(R.id.det_top_header)).getText().toString());
        assertTrue(details(trip).isFinishing());
    }

    @Test
    public void eachTypeHasItsOwnHeaderAmountAndText() throws Exception {
        DbItem charge = new DbItem().setType(DbItem.TYPE_MUTATION).setDateTime(at(6, 9, 0)).setCompany("Kiosk").setAmount(new BigDecimal("20.00"));
        DbItem auto = new DbItem().setType(DbItem.TYPE_MUTATION).setDateTime(at(7, 9, 0)).setAmount(new BigDecimal("10.00"))
                .setSpecialCase(DbItem.SPECIALCASE_AUTOCHARGE);
        DbItem product = new DbItem().setType(DbItem.TYPE_PRODUCTLOADED).setDateTime(at(8, 9, 0)).setAmount(BigDecimal.ZERO);
        product.setDetails("Dal Voordeel");
        DbItem hidden = trip().setCheckinLocation("Locatie afgeschermd");
        TestSupport.storeCard("3528 0123 4567 8901", 1, charge, auto, product, hidden);

        DetailActivity a = details(charge);
        assertEquals("Balance changed", text(a, R.id.det_top_header));
        assertEquals(R.drawable.icon_plus, shadowOf(((ImageView) a.findViewById(R.id.det_top_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("Amount: € 20,00", text(a, R.id.det_amount));
        assertEquals("Charged at Kiosk", text(a, R.id.det_bottom));
        assertEquals("Charged automatically", text(details(auto), R.id.det_bottom));
        a = details(product);
        assertEquals("Product loaded", text(a, R.id.det_top_header));
        assertEquals(View.GONE, a.findViewById(R.id.det_amount).getVisibility());
        assertEquals("Dal Voordeel", text(a, R.id.det_bottom));
        assertEquals("Locations hidden\nThe card site shields the locations of this trip.", text(details(hidden), R.id.det_bottom));
    }

    @Test
    public void missingCheckOutOffersTheClaimPage() throws Exception {
        Date now = new Date();
        DbItem recent = new DbItem().setType(DbItem.TYPE_TRIP).setDateTime(now).setCheckinDateTime(now).setCheckinLocation("Utrecht Centraal")
                .setCompany("NS").setAmount(new BigDecimal("4.00")).setSpecialCase(DbItem.SPECIALCASE_NOCHECKOUT);
        DbItem old = new DbItem().setType(DbItem.TYPE_TRIP).setDateTime(at(5, 8, 0)).setCheckinDateTime(at(5, 8, 0))
                .setCheckinLocation("Gouda").setCompany("NS").setAmount(new BigDecimal("4.00")).setSpecialCase(DbItem.SPECIALCASE_NOCHECKOUT);
        TestSupport.storeCard("3528 0123 4567 8901", 1, recent, old);
        String claimPage = RuntimeEnvironment.getApplication().getString(R.string.url_ovchipkaart_nocheckout);

        DetailActivity a = details(old);
        assertEquals(R.drawable.icon_nocheckout, shadowOf(((ImageView) a.findViewById(R.id.det_top_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("From: Gouda\nNo check-out\n\nCarrier: NS\n\nYou did not check out. You may claim the amount back.", text(a, R.id.det_bottom));
        claimButton(a).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(claimPage, opened.getDataString());

        a = details(recent);
        claimButton(a).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentById(R.id.details_fragment)
                .getChildFragmentManager().findFragmentByTag("simple_dialog")).getView();
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(claimPage, shadowOf(a).getNextStartedActivity().getDataString());
    }

    static View claimButton(DetailActivity activity) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Claim missing check-out", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }
}
