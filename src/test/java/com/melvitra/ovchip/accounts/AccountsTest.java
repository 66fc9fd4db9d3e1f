/*
 * Exercises AccountActivity under Robolectric: adding an account through the add dialog, changing
 * a password through the edit dialog, and removing accounts together with their cards and items.
 * Each test checks both what the screen shows and the rows in the ORMLite tables. dialog() finds
 * the open AccountCredentialsFragment by tag and returns its view tree, and account() seeds a user
 * with cards. Each test that takes a DatabaseHelper from OpenHelperManager releases it at the end.
 */
package com.melvitra.ovchip.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.TestSupport;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        TestSupport.startSites();
    }

    @Test
    public void addAccount() throws Exception {
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity activity = controller.get();
        // The options menu is built by hand with a RoboMenu, so that clickMenuItem can find
        // menu_account_add.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_account_add);
        View root = dialog(activity, "account_dialog_add");
        EditText user = (EditText) root.findViewById(R.id.settings_account_username);
        EditText pass = (EditText) root.findViewById(R.id.settings_account_password);
        View submit = root.findViewById(R.id.settings_account_submit);

        // Empty fields are refused at once, so the toast is checked without waiting.
        submit.performClick();
        assertEquals(activity.getString(R.string.settings_account_add_error_username_pass), ShadowToast.getTextOfLatestToast());

        user.setText("reiziger");
        pass.setText("fout");
        submit.performClick();
        // The wrong password is rejected only after a check that finishes later, so waitFor polls
        // for the failure toast; both fields must then be enabled again for another try.
        TestSupport.waitFor(() -> activity.getString(R.string.settings_account_validation_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pass.isEnabled());
        assertTrue(user.isEnabled());

        pass.setText("geheim123");
        submit.performClick();
        // the user leaves while the check runs, and comes back
        controller.pause().stop().start().resume();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // A count of 1 shows that the result of the check started before the pause still reached
        // the list after resume.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        List<User> users = helper.getUserDao().queryForAll();
        // Matches the getHelper above, since OpenHelperManager counts the users of its shared
        // helper.
        OpenHelperManager.releaseHelper();
        assertEquals(1, users.size());
        // The stored password is the accepted one, not the rejected fout.
        assertEquals("geheim123", users.get(0).getPassword());
    }

    @Test
    public void changePassword() throws Exception {
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        account(helper, "reiziger");

        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        View root = dialog(activity, "account_dialog_edit");
        EditText user = (EditText) root.findViewById(R.id.settings_account_username);
        EditText pass = (EditText) root.findViewById(R.id.settings_account_password);
        // In the edit dialog the username is shown but cannot be changed.
        assertFalse(user.isEnabled());
        assertEquals("reiziger", user.getText().toString());
        pass.setText("geheim123");
        root.findViewById(R.id.settings_account_submit).performClick();
        TestSupport.waitFor(() -> "geheim123".equals(helper.getUserDao().queryForAll().get(0).getPassword()));
        // Still one user, so the edit updated the stored row rather than adding another.
        assertEquals(1, helper.getUserDao().countOf());
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void removeAccounts() throws Exception {
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        // Seeds two users, three cards and three items: two cards for reiziger and one for
        // pendelaar.
        account(helper, "reiziger", "3528 0000 0000 0001", "3528 0000 0000 0002");
        account(helper, "pendelaar", "3528 0000 0000 0003");

        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_account_remove);
        // With the remove menu item chosen, the click on row 0 picks reiziger for deletion.
        shadowOf(list).performItemClick(0);
        // The delete control is found through the decor view, which covers the whole window and
        // not only the activity's content.
        decor.findViewById(R.id.account_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("pendelaar", ((User) list.getAdapter().getItem(0)).getUsername());
        assertEquals(1, helper.getUserDao().countOf());
        // From 2 users, 3 cards and 3 items down to 1, 1 and 1, so deleting reiziger also removed
        // both its cards and their items.
        assertEquals(1, helper.getCardDao().countOf());
        assertEquals(1, helper.getItemDao().countOf());
        assertEquals("3528 0000 0000 0003", helper.getCardDao().queryForAll().get(0).getCardnumber());

        // a long press starts the same deletion for the row pressed
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        decor.findViewById(R.id.account_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        // The summed count of 0 shows that every table is empty once the last account goes.
        assertEquals(0, helper.getUserDao().countOf() + helper.getCardDao().countOf() + helper.getItemDao().countOf());
        OpenHelperManager.releaseHelper();
    }

    private static View dialog(AccountActivity activity, String tag) {
        // Showing the dialog goes through a fragment transaction, so the looper is idled before
        // findFragmentByTag can see the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        AccountCredentialsFragment dialog = (AccountCredentialsFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // getRootView from the submit button gives the dialog's whole view tree, in which the
        // username and password fields are looked up.
        return dialog.getDialog().findViewById(R.id.settings_account_submit).getRootView();
    }

    /**
     * Stores a user with password geheim and, for each card number, a card plus one mutation of
     * 20.00 at Kiosk, so n numbers give n cards and n items.
     */
    private static void account(DatabaseHelper helper, String name, String... cardNumbers) throws Exception {
        User user = TestSupport.storeAccount(name, "geheim");
        for (String number : cardNumbers) {
            Card card = new Card().setCardnumber(number).setUser(user).setLastUpdate(new Date());
            helper.getCardDao().create(card);
            helper.getItemDao().create(new DbItem().setCard(card).setType(DbItem.TYPE_MUTATION)
                    .setDateTime(new Date()).setCompany("Kiosk").setAmount(new BigDecimal("20.00")));
        }
    }
}
