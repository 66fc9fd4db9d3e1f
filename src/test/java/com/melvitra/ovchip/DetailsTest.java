/*
 * Tests the detail view of a single transaction in DetailActivity or DetailsFragment, covering
 * trips, charges, loaded products, automatic charges, shielded trips and missing check-outs. trip
 * and charge build DbItem rows; tapFirstRow and details store them on one card and open the
 * details, either by tapping the main list or by starting DetailActivity with the item's id. shown
 * flattens what the screen displays into one string, so a whole layout is compared in one
 * assertion. In landscape, the main screen shows the details beside the list instead of starting
 * DetailActivity.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitra.ovchip.database.DbItem;
import com.melvitra.ovchip.main.DetailActivity;
import com.melvitra.ovchip.main.DetailsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * This constructor works in the local time zone, so the formatted times in the expected texts
     * hold in any zone.
     */
    private static final Date MARCH_5 = new Date(124, 2, 5, 14, 30);
    private static final String CLAIM_PAGE = "https://www.ov-chipkaart.nl/service-en-contact/niet-uitgecheckt/";

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    /**
     * A null check-out marks the trip as having no check-out; otherwise it is an ordinary trip.
     * The destination, carrier and amount of 7.50 are always the same.
     */
    static DbItem trip(Date checkin, Date checkout, String from) {
        return new DbItem().setType(DbItem.TYPE_TRIP).setDateTime(checkin).setCheckinDateTime(checkin).setCheckoutDateTime(checkout)
                .setCheckinLocation(from).setCheckoutLocation("Amsterdam Centraal").setCompany("NS").setAmount(new BigDecimal("7.50"))
                .setSpecialCase(checkout == null ? DbItem.SPECIALCASE_NOCHECKOUT : DbItem.SPECIALCASE_NONE);
    }

    static DbItem charge(int type, String company) {
        return new DbItem().setType(type).setDateTime(MARCH_5).setCompany(company).setAmount(new BigDecimal("20.00"));
    }

    /**
     * Starts the main screen and taps the first row of the first card's list.
     */
    static MainActivity tapFirstRow(DbItem item) throws Exception {
        // Storing the item gives it its database id, which later lookups by id rely on. The card
        // is stored before main starts so its list loads the item.
        TestSupport.storeCard("3528 0123 4567 8901", null, 1, "12.50", new Date(), item);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        // StickyListHeadersListView wraps a plain ListView, so the click goes through the wrapped
        // list at position 0 with id 0.
        list.getWrappedList().performItemClick(list.getWrappedList().getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static DetailActivity details(DbItem item) {
        // The entry_id extra carries the item's id, so the item must already be stored or getId
        // has no value.
        return Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("entry_id", item.getId())).setup().get();
    }

    /**
     * The icon's resource, then the header, times, amount (when shown) and text, joined by "|".
     */
    static String shown(Activity activity) {
        // getCreatedFromResId gives the icon's drawable resource id, so the icon is compared as a
        // number.
        String shown = "" + shadowOf(((ImageView) activity.findViewById(R.id.det_top_icon)).getDrawable()).getCreatedFromResId();
        for (int id : new int[]{R.id.det_top_header, R.id.det_top_details, R.id.det_amount, R.id.det_bottom}) {
            TextView view = (TextView) activity.findViewById(id);
            // Fields that are not visible are left out, segment and separator both, so a hidden
            // amount shows as one fewer "|" part.
            shown += view.getVisibility() == View.VISIBLE ? "|" + view.getText() : "";
        }
        return shown;
    }

    @Test
    public void tappedTripShowsItsDetailsAndCanBeRemoved() throws Exception {
        DbItem trip = trip(MARCH_5, new Date(124, 2, 5, 15, 10), "Utrecht Centraal");
        trip.setDetails("Vol tarief");
        // In portrait, a tap starts DetailActivity, and the started intent is used to build it.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(tapFirstRow(trip)).getNextStartedActivity())
                .setup().get();
        assertEquals(R.drawable.icon_checkin_out + "|Trip|05-03-2024, 14:30-15:10|Cost: € 7,50|From: Utrecht Centraal\n"
                + "To: Amsterdam Centraal\n\nCarrier: NS\nProduct: Vol tarief", shown(detail));

        // The remove menu item must delete the item, show a toast and finish the activity.
        TestSupport.clickMenu(detail, R.id.menu_dbitem_remove);
        assertEquals("Transaction removed", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        assertEquals(0, TestSupport.database().getItemDao().countOf());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheDetailsBesideTheList() throws Exception {
        DbItem charge = charge(DbItem.TYPE_MUTATION, "Kiosk");
        MainActivity main = tapFirstRow(charge);
        // In landscape no activity is started; the fragment beside the list shows the tapped entry
        // instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(charge.getId().intValue(),
                ((DetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_fragment)).getEntryId());
        assertEquals(R.drawable.icon_plus + "|Balance changed|05-03-2024, 14:30|Amount: € 20,00|Charged at Kiosk", shown(main));
        // Starting DetailActivity directly in landscape must finish it at once.
        assertTrue(details(charge).isFinishing());
    }

    @Test
    public void productsAutomaticChargesAndShieldedTripsHaveTheirOwnTexts() throws Exception {
        DbItem product = charge(DbItem.TYPE_PRODUCTLOADED, null);
        product.setDetails("Dal Voordeel");
        DbItem auto = charge(DbItem.TYPE_MUTATION, null).setSpecialCase(DbItem.SPECIALCASE_AUTOCHARGE);
        DbItem hidden = trip(MARCH_5, MARCH_5, "Locatie afgeschermd");
        TestSupport.storeCard("3528 0123 4567 8901", null, 1, "12.50", new Date(), product, auto, hidden);

        // A loaded product shows no amount segment; its details text is its last line.
        assertEquals(R.drawable.icon_plus + "|Product loaded|05-03-2024, 14:30|Dal Voordeel", shown(details(product)));
        assertTrue(shown(details(auto)).endsWith("|Charged automatically"));
        // This check-in location text is what makes the trip show as shielded.
        assertTrue(shown(details(hidden)).endsWith("|Locations hidden\nThe card site shields the locations of this trip."));
    }

    @Test
    public void missingCheckOutOffersTheClaimPageAfterTwoDays() throws Exception {
        // The recent trip is dated now and the old one long past, on either side of the two-day
        // limit the test name gives.
        DbItem recent = trip(new Date(), null, "Gouda");
        DbItem old = trip(MARCH_5, null, "Gouda");
        TestSupport.storeCard("3528 0123 4567 8901", null, 1, "12.50", new Date(), recent, old);

        DetailActivity a = details(old);
        assertEquals(R.drawable.icon_nocheckout + "|Trip|05-03-2024, 14:30|Cost: € 7,50|From: Gouda\nNo check-out\n\nCarrier: NS\n\n"
                + "You did not check out. You may claim the amount back.", shown(a));
        // For the old trip, the claim button opens the claim page right away.
        claimButton(a).performClick();
        assertEquals(CLAIM_PAGE, shadowOf(a).getNextStartedActivity().getDataString());

        a = details(recent);
        claimButton(a).performClick();
        // For the recent trip, nothing starts at first. A confirmation dialog tagged simple_dialog
        // appears in the fragment's child fragment manager, and only its positive button (button1)
        // opens the page.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        DialogFragment confirm = (DialogFragment) a.getSupportFragmentManager().findFragmentById(R.id.details_fragment)
                .getChildFragmentManager().findFragmentByTag("simple_dialog");
        confirm.getView().findViewById(android.R.id.button1).performClick();
        Intent claim = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + CLAIM_PAGE, claim.getAction() + " " + claim.getDataString());
    }

    static View claimButton(Activity activity) {
        ArrayList<View> found = new ArrayList<View>();
        // Finds the button by its text across the whole window. found.get(0) throws if no view
        // carries that text.
        activity.getWindow().getDecorView().findViewsWithText(found, "Claim missing check-out", View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
