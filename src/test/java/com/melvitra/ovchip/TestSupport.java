/*
 * Helpers the tests share. freshApp gives each test its own database helper and
 * LocalBroadcastManager, and must run before anything opens either. database, storeAccount and
 * storeCard write rows through that shared helper, as the app's screens and import would. waitFor
 * runs the main looper while background threads finish, startSites starts the CardSite and
 * ChargePoints servers once per run, installPremium registers the premium package, and clickMenu
 * and text cover menu taps and reading views.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;
import com.melvitra.ovchip.database.User;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.Callable;

import standin.CardSite;
import standin.ChargePoints;

/**
 * What the tests share: waiting for background work, the premium package, the site stand-ins, a
 * fresh app and database for each test, stored cards, and menu clicks.
 */
public final class TestSupport {

    /**
     * Runs the main looper until the condition holds, while background threads (AsyncTasks,
     * loaders) do their work; fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of about 20 ms each gives the ten seconds; idle comes before each check, so
        // work already queued is done before the first check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /**
     * Installs the premium package with the app's own signature, as a user who bought it has.
     */
    public static void installPremium() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Both packages get the same Signature object, so their signatures compare equal.
        Signature signature = new Signature("0123456789abcdef");
        for (String name : new String[]{"com.melvitra.ovchip", "com.melvitra.ovplus"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.signatures = new Signature[]{signature};
            shadowOf(pm).installPackage(info);
        }
    }

    /**
     * Starts the card site's stand-in where the ovchip.site property points, and the charge-point
     * stand-in, once for the whole run.
     */
    public static void startSites() throws IOException {
        try {
            // The card site's port is taken from the ovchip.site system property; the property
            // must be set, or the URI cannot be parsed.
            CardSite.start(URI.create(System.getProperty("ovchip.site")).getPort(), Paths.get(CardSite.DEFAULT_DATA));
        } catch (BindException alreadyRunning) {
            // started by an earlier test of this run
        }
        try {
            // The charge-point server listens on ChargePoints.DEFAULT_PORT and reads
            // ChargePoints.DEFAULT_DATA.
            ChargePoints.start(ChargePoints.DEFAULT_PORT, Paths.get(ChargePoints.DEFAULT_DATA));
        } catch (BindException alreadyRunning) {
            // started by an earlier test of this run
        }
    }

    /**
     * Robolectric gives each test a fresh application, but the statics of libraries outlive it:
     * ORMLite's shared helper (still open on the last test's database while its screens and
     * background work hold it) and LocalBroadcastManager's instance (still holding their
     * receivers). Replaces both, so this test has its own fresh database and only its own screens
     * hear its broadcasts. Call it first in each test (@Before).
     */
    public static void freshApp() throws ReflectiveOperationException {
        // database() here returns the previous test's helper, or makes one on the first call, and
        // closes it before the new one is set.
        database().close();
        OpenHelperManager.setHelper(new DatabaseHelper(RuntimeEnvironment.getApplication()));
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance create a new instance with no
        // receivers.
        instance.set(null, null);
    }

    /**
     * The app's shared DatabaseHelper, to store or read rows as the app does; not released, since
     * freshApp replaces it before the next test.
     */
    public static DatabaseHelper database() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    /**
     * Stores (or updates) a card of the user "reiziger", and the given items on it, as an import
     * would leave them.
     */
    public static Card storeCard(String number, String name, int weight, String balance, Date lastUpdate, DbItem... items) throws Exception {
        // The account is looked up by id 1, the first one stored in a fresh database; if none
        // exists yet, one is created.
        User user = database().getUserDao().queryForId(1);
        if (user == null) {
            user = storeAccount("reiziger", "geheim123");
        }
        Card card = new Card().setCardnumber(number).setUser(user).setBalance(new BigDecimal(balance)).setLastUpdate(lastUpdate);
        card.setName(name);
        card.setWeight(weight);
        // createOrUpdate lets a second call with the same card overwrite the row instead of
        // failing.
        database().getCardDao().createOrUpdate(card);
        for (DbItem item : items) {
            // Each item is linked to the card before it is stored; calling with no items stores
            // just the card.
            database().getItemDao().create(item.setCard(card));
        }
        return card;
    }

    /**
     * Stores an account as the account screen saves it.
     */
    public static User storeAccount(String username, String password) throws Exception {
        User user = new User();
        user.setUsername(username);
        user.setPassword(password);
        database().getUserDao().create(user);
        return user;
    }

    /**
     * The text of the TextView with this id inside the view.
     */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Builds the activity's ABS options menu, picks the item as a user would, and returns the
     * activity that this started, if any.
     */
    public static Intent clickMenu(Activity activity, int id) {
        // The menu must be built before clickMenuItem can find the item.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity));
        shadowOf(activity).clickMenuItem(id);
        // Null if the item started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }
}
