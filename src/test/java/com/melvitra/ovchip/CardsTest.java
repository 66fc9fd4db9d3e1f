package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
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
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rows() {
        String names = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            names += ((TextView) list.getChildAt(i).findViewById(R.id.card_name)).getText() + " ";
        }
        return names.trim();
    }

    /**
     * Goes back to the main screen and returns its page titles.
     */
    private String mainPages() {
        shadowOf(main).receiveResult(cardsIntent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        PagerAdapter pages = ((ViewPager) main.findViewById(R.id.main_pager)).getAdapter();
        String titles = "";
        for (int i = 0; i < pages.getCount(); i++) {
            titles += pages.getPageTitle(i) + " ";
        }
        return titles.trim();
    }

    private void rename(int row, String name) {
        tap(row);
        View dialog = cards.getSupportFragmentManager().findFragmentByTag("card_dialog_edit").getView();
        ((EditText) dialog.findViewById(R.id.cards_edit_cardname)).setText(name);
        dialog.findViewById(R.id.cards_edit_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renamedCardsShowOnTheMainScreen() throws Exception {
        TestSupport.storeCard("3528 0000 0000 0002", null, 2, "12.50", new Date());
        TestSupport.storeCard("3528 0000 0000 0001", null, 1, "12.50", new Date());
        openCards();
        assertEquals("*0001 *0002", rows());
        rename(1, "Work");
        rename(0, "Home");
        rename(0, "");
        assertEquals("*0001 Work", rows());
        assertEquals("*0001 Work", mainPages());
    }

    @Test
    public void dropStoresTheOrderAndRemoveDeletesTheTransactions() throws Exception {
        DbItem charge = new DbItem().setType(DbItem.TYPE_MUTATION).setDateTime(new Date()).setAmount(BigDecimal.TEN);
        TestSupport.storeCard("3528 0000 0000 0001", null, 1, "12.50", new Date(), charge);
        TestSupport.storeCard("3528 0000 0000 0002", null, 2, "12.50", new Date());
        TestSupport.storeCard("3528 0000 0000 0003", null, 3, "12.50", new Date());
        openCards();
        ((DragSortListView.DropListener) list.getInputAdapter()).drop(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("*0002 *0003 *0001", rows());
        String weights = "";
        for (Card card : TestSupport.database().getCardDao().queryBuilder().orderBy(Card.WEIGHT, true).query()) {
            weights += card.getName() + "=" + card.getWeight() + " ";
        }
        assertEquals("*0002=0 *0003=1 *0001=2", weights.trim());

        TestSupport.clickMenu(cards, R.id.menu_card_remove);
        tap(2);
        cards.getWindow().getDecorView().findViewById(R.id.card_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("*0002 *0003", rows());
        assertEquals(0, TestSupport.database().getItemDao().countOf());
        assertEquals("*0002 *0003", mainPages());
    }
}
