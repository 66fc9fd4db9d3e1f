package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;
import com.melvitra.ovchip.database.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void showsOnePagePerCardInWeightOrder() throws Exception {
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        User user = new User();
        user.setUsername("reiziger");
        user.setPassword("geheim123");
        helper.getUserDao().create(user);
        Card second = new Card().setCardnumber("3528 0000 0000 0002").setUser(user).setBalance(new BigDecimal("3.20")).setLastUpdate(new Date());
        second.setWeight(2);
        Card first = new Card().setCardnumber("3528 0000 0000 0001").setUser(user).setBalance(new BigDecimal("12.50")).setLastUpdate(new Date());
        first.setWeight(1);
        first.setName("Work");
        helper.getCardDao().create(second);
        helper.getCardDao().create(first);
        helper.getItemDao().create(new DbItem().setCard(first).setType(DbItem.TYPE_TRIP).setDateTime(new Date(1700000000000L))
                .setCheckinDateTime(new Date(1700000000000L)).setCheckinLocation("Utrecht Centraal").setAmount(new BigDecimal("4.00")));
        helper.getItemDao().create(new DbItem().setCard(first).setType(DbItem.TYPE_MUTATION).setDateTime(new Date(1700100000000L))
                .setCompany("Kiosk").setAmount(new BigDecimal("20.00")));
        OpenHelperManager.releaseHelper();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Work", pager.getAdapter().getPageTitle(0));
        assertEquals("*0002", pager.getAdapter().getPageTitle(1));

        View page = pager.getChildAt(0);
        final StickyListHeadersListView list = (StickyListHeadersListView) page.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("€ 12,50", ((TextView) page.findViewById(R.id.card_balance_amount)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((DbItem) list.getAdapter().getItem(0)).getType() == DbItem.TYPE_MUTATION);
        controller.destroy();
    }
}
