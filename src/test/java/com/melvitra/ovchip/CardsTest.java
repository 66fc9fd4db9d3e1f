/*
 * Drives CardsActivity, opened from the main menu, where cards are renamed in an edit dialog,
 * reordered by drag and drop, and removed. Each test then checks that MainActivity's pager
 * follows. openCards sets the fields main, cardsIntent, cards and list, so it must run before tap,
 * rows, rename or mainPages. mainPages hands main the result for cardsIntent so it reloads, then
 * visits each page to read its title, balance and first transaction.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvitra.ovchip.cards.CardsActivity;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DbItem;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    private MainActivity main;
    private Intent cardsIntent;
    private CardsActivity cards;
    private DragSortListView list;

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    private void openCards() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        cardsIntent = TestSupport.clickMenu(main, R.id.menu_main_cards);
        cards = Robolectric.buildActivity(CardsActivity.class, cardsIntent).setup().get();
        list = (DragSortListView) cards.findViewById(android.R.id.list);
    }

    private void tap(int row) {
        // The item id is taken from the adapter for that row, so the click carries what a real tap
        // would. Idling then runs the dialogs and updates that the click posted.
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the names of the rows currently laid out, separated by spaces; only existing child
     * views are counted.
     */
    private String rows() {
        String names = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            names += ((TextView) list.getChildAt(i).findViewById(R.id.card_name)).getText() + " ";
        }
        return names.trim();
    }

    /**
     * Goes back to the main screen and returns the open page's title, then each page's title,
     * balance and newest row, as the page shows them.
     */
    private String mainPages() throws Exception {
        // Even a cancelled result must make main reload its pages, because every following read
        // depends on that reload.
        shadowOf(main).receiveResult(cardsIntent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        PagerAdapter pages = pager.getAdapter();
        String shown = pages.getPageTitle(pager.getCurrentItem()) + " open";
        for (int i = 0; i < pages.getCount(); i++) {
            // Each page is made current and the looper idled, so its fragment exists and has a
            // view before it is read.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            View page = ((Fragment) pages.instantiateItem(pager, i)).getView();
            StickyListHeadersListView rows = (StickyListHeadersListView) page.findViewById(R.id.list);
            // A page's transaction list fills in later, so this waits until at least one row
            // exists before row 0 is read.
            TestSupport.waitFor(() -> rows.getAdapter().getCount() > 0);
            shown += ", " + pages.getPageTitle(i) + " " + TestSupport.text(page, R.id.card_balance_amount)
                    + " " + ((DbItem) rows.getAdapter().getItem(0)).getCompany();
        }
        return shown;
    }

    private static DbItem charge(String company) {
        return new DbItem().setType(DbItem.TYPE_MUTATION).setDateTime(new Date()).setCompany(company).setAmount(BigDecimal.TEN);
    }

    private void rename(int row, String name) {
        tap(row);
        // Tapping a row opens a dialog fragment tagged card_dialog_edit, and its fields are
        // reached through that fragment's view.
        View dialog = cards.getSupportFragmentManager().findFragmentByTag("card_dialog_edit").getView();
        ((EditText) dialog.findViewById(R.id.cards_edit_cardname)).setText(name);
        dialog.findViewById(R.id.cards_edit_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renamedCardsShowOnTheMainScreen() throws Exception {
        // Card 0002 (weight 2) is stored before card 0001 (weight 1), and each has one charge, so
        // the list must show *0001 first.
        TestSupport.storeCard("3528 0000 0000 0002", null, 2, "2.00", new Date(), charge("Kiosk 2"));
        TestSupport.storeCard("3528 0000 0000 0001", null, 1, "1.00", new Date(), charge("Kiosk 1"));
        openCards();
        assertEquals("*0001 *0002", rows());
        // Renames row 1 to Work, then row 0 to Home, then row 0 to an empty name. The empty name
        // must fall back to the *0001 form, as the rows then show.
        rename(1, "Work");
        rename(0, "Home");
        rename(0, "");
        assertEquals("*0001 Work", rows());
        assertEquals("*0001 open, *0001 € 1,00 Kiosk 1, Work € 2,00 Kiosk 2", mainPages());
    }

    @Test
    public void dropStoresTheOrderAndRemoveDeletesTheTransactions() throws Exception {
        // as imported: every card has weight 50
        TestSupport.storeCard("3528 0000 0000 0001", null, 50, "1.00", new Date(), charge("Kiosk 1"));
        TestSupport.storeCard("3528 0000 0000 0002", null, 50, "2.00", new Date(), charge("Kiosk 2"));
        TestSupport.storeCard("3528 0000 0000 0003", null, 50, "3.00", new Date(), charge("Kiosk 3"));
        openCards();
        ((DragSortListView.DropListener) list.getInputAdapter()).drop(2, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("*0001 *0003 *0002", rows());
        String weights = "";
        for (Card card : TestSupport.database().getCardDao().queryBuilder().orderBy(Card.WEIGHT, true).query()) {
            weights += card.getName() + "=" + card.getWeight() + " ";
        }
        assertEquals("*0001=0 *0003=1 *0002=2", weights.trim());
        assertEquals("*0001 open, *0001 € 1,00 Kiosk 1, *0003 € 3,00 Kiosk 3, *0002 € 2,00 Kiosk 2", mainPages());

        // Switches the list into remove mode, so tapping row 0 selects that card for removal
        // instead of opening the edit dialog.
        TestSupport.clickMenu(cards, R.id.menu_card_remove);
        tap(0);
        // the row to be removed stands out
        assertNotEquals(background(0), background(1));
        // The delete control is searched from the window's decor view, not from the list.
        cards.getWindow().getDecorView().findViewById(R.id.card_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("*0003 *0002", rows());
        // Removing *0001 also deleted its charge, leaving the two transactions of 0002 and 0003.
        assertEquals(2, TestSupport.database().getItemDao().countOf());
        // The earlier mainPages call left the pager on its last page, *0002, and that card stays
        // open after the reload.
        assertEquals("*0002 open, *0003 € 3,00 Kiosk 3, *0002 € 2,00 Kiosk 2", mainPages());
    }

    private int background(int row) {
        // Reads the colour of the row's first child. getCurrent resolves a state-based background
        // to the drawable for its current state, which must be a plain colour.
        return ((ColorDrawable) ((ViewGroup) list.getChildAt(row)).getChildAt(0).getBackground().getCurrent()).getColor();
    }
}
