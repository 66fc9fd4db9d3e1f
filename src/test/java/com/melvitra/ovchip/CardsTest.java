package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvitra.ovchip.cards.CardsActivity;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    private MainActivity main;
    private Intent cardsIntent;

    private CardsActivity openCards() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(main));
        shadowOf(main).clickMenuItem(R.id.menu_main_cards);
        cardsIntent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CardsActivity.class, cardsIntent).setup().get();
    }

    private void backToMain() {
        shadowOf(main).receiveResult(cardsIntent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pageTitles() {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.append(pager.getAdapter().getPageTitle(i)).append(' ');
        }
        return titles.toString().trim();
    }

    private static String rows(DragSortListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.card_name)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void renamedCardShowsOnTheMainScreen() throws Exception {
        TestSupport.storeCard("3528 0000 0000 0002", 2);
        TestSupport.storeCard("3528 0000 0000 0001", 1);
        CardsActivity cards = openCards();
        DragSortListView list = (DragSortListView) cards.findViewById(android.R.id.list);
        assertEquals("*0001 *0002", rows(list));

        rename(cards, list, 1, "Work");
        assertEquals("*0001 Work", rows(list));
        backToMain();
        assertEquals("*0001 Work", pageTitles());
    }

    /**
     * Taps the row, types the name in the edit dialog and saves.
     */
    private static void rename(CardsActivity cards, DragSortListView list, int position, String name) {
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = cards.getSupportFragmentManager().findFragmentByTag("card_dialog_edit").getView();
        EditText field = (EditText) dialog.findViewById(R.id.cards_edit_cardname);
        field.setText(name);
        dialog.findViewById(R.id.cards_edit_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEmptyNameShowsTheNumberAgain() throws Exception {
        TestSupport.storeCard("3528 0000 0000 0001", 1);
        CardsActivity cards = openCards();
        DragSortListView list = (DragSortListView) cards.findViewById(android.R.id.list);
        rename(cards, list, 0, "Work");
        rename(cards, list, 0, "");
        assertEquals("*0001", rows(list));
        assertEquals("*0001", stored().get(0).getName());
    }

    private static List<Card> stored() throws Exception {
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        try {
            return helper.getCardDao().queryBuilder().orderBy(Card.WEIGHT, true).query();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void aDropStoresTheNewOrder() throws Exception {
        TestSupport.storeCard("3528 0000 0000 0001", 1);
        TestSupport.storeCard("3528 0000 0000 0002", 2);
        TestSupport.storeCard("3528 0000 0000 0003", 3);
        CardsActivity cards = openCards();
        DragSortListView list = (DragSortListView) cards.findViewById(android.R.id.list);
        ((DragSortListView.DropListener) list.getInputAdapter()).drop(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("*0002 *0003 *0001", rows(list));
        StringBuilder order = new StringBuilder();
        for (Card card : stored()) {
            order.append(card.getName()).append('=').append(card.getWeight()).append(' ');
        }
        assertEquals("*0002=0 *0003=1 *0001=2", order.toString().trim());
        backToMain();
        assertEquals("*0002 *0003 *0001", pageTitles());
    }

    @Test
    public void removingDeletesTheCardAndItsTransactions() throws Exception {
        Date now = new Date();
        TestSupport.storeCard("3528 0000 0000 0001", 1,
                new DbItem().setType(DbItem.TYPE_MUTATION).setDateTime(now).setAmount(BigDecimal.TEN),
                new DbItem().setType(DbItem.TYPE_MUTATION).setDateTime(now).setAmount(BigDecimal.ONE));
        TestSupport.storeCard("3528 0000 0000 0002", 2,
                new DbItem().setType(DbItem.TYPE_MUTATION).setDateTime(now).setAmount(BigDecimal.TEN));
        CardsActivity cards = openCards();
        DragSortListView list = (DragSortListView) cards.findViewById(android.R.id.list);

        cards.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(cards));
        shadowOf(cards).clickMenuItem(R.id.menu_card_remove);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        cards.getWindow().getDecorView().findViewById(R.id.card_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("*0002", rows(list));
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        assertEquals(1, helper.getCardDao().countOf());
        assertEquals(1, helper.getItemDao().countOf());
        OpenHelperManager.releaseHelper();
        backToMain();
        assertEquals("*0002", pageTitles());
    }
}
