/*
 * Checks how the main screen shows stored cards: one pager page per card, ordered by weight, with
 * its balance, last update and a list of items under date headers that loads more rows as the user
 * scrolls. The first test stores a shielded card and a named card with 60 charges, then checks
 * titles, balance, headers, the 50-row first load, the load of the rest, the hidden balance, and
 * that saving the state parcels without error. The second checks the empty state when no cards are
 * stored.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DbItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One hour in milliseconds, used to space the charges.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }


    @Test
    public void showsOnePagePerCardInWeightOrder() throws Exception {
        // 60 charges, 8 hours apart
        DbItem[] charges = new DbItem[60];
        // Charge i lies i * 8 hours before the first, so index 0 is the newest and three charges
        // fall within each 24 hours.
        for (int i = 0; i < charges.length; i++) {
            charges[i] = new DbItem().setType(DbItem.TYPE_MUTATION).setDateTime(new Date(1700000000000L - i * 8 * HOUR))
                    .setCompany("Kiosk " + i).setAmount(new BigDecimal("20.00"));
        }
        // Stored with weight 2 and with no name, balance or last update; the flag is set
        // afterwards and written back with update.
        Card shielded = TestSupport.storeCard("3528 0000 0000 0002", null, 2, "0", null);
        shielded.setBalanceHidden(true);
        TestSupport.database().getCardDao().update(shielded);
        // Weight 1, so this card takes page 0 even though it was stored second.
        TestSupport.storeCard("3528 0000 0000 0001", "Work", 1, "12.50", new Date(1700100000000L), charges);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Work", pager.getAdapter().getPageTitle(0));
        // A card without a name is titled with an asterisk and its last four digits.
        assertEquals("*0002", pager.getAdapter().getPageTitle(1));

        View page = pager.getChildAt(0);
        assertEquals("€ 12,50", TestSupport.text(page, R.id.card_balance_amount));
        assertEquals("Last update: " + new SimpleDateFormat(Statics.SIMPLEDATEFORMAT).format(new Date(1700100000000L)),
                TestSupport.text(page, R.id.card_details));
        StickyListHeadersListView list = (StickyListHeadersListView) page.findViewById(R.id.list);
        // The first load stops at 50 of the 60 items.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 50);
        // Newest first: charge 0 heads the list.
        assertEquals("Kiosk 0", ((DbItem) list.getAdapter().getItem(0)).getCompany());
        // three rows a day share a date header
        assertEquals(list.getAdapter().getHeaderId(0), list.getAdapter().getHeaderId(1));
        // Row 3 lies 24 hours after row 0, so it always falls on another date and under another
        // header.
        assertNotEquals(list.getAdapter().getHeaderId(0), list.getAdapter().getHeaderId(3));
        // The header shows the full weekday and date of its rows.
        assertEquals(new SimpleDateFormat("EEEE d MMMM yyyy").format(new Date(1700000000000L)),
                ((TextView) list.getAdapter().getHeaderView(0, null, list)).getText().toString());

        // scrolling near the end loads the rest
        list.setSelection(45);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 60);

        pager.setCurrentItem(1);
        // The second page is only built after the pager moves to it, so the test waits for two
        // children.
        TestSupport.waitFor(() -> pager.getChildCount() == 2);
        assertEquals(activity.getString(R.string.card_balance_hidden), TestSupport.text(pager.getChildAt(1), R.id.card_balance_title));

        // leaving the app parcels the pages' cards, the shielded one without a last update
        Bundle state = new Bundle();
        // Going through pause and stop before saving, as the system does when the user leaves.
        controller.pause().stop().saveInstanceState(state);
        // Writing the bundle to a Parcel makes the saved cards really parcel; the test fails if
        // the shielded card's null last update throws there.
        state.writeToParcel(Parcel.obtain(), 0);
        // Destroys the activity so it releases what it holds before the next test.
        controller.destroy();
    }

    @Test
    public void withoutCardsShowsTheEmptyState() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no cards stored, the empty view is visible and the card views are gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_nocards).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_cards).getVisibility());
    }
}
