/*
 * Refreshes stored card data for every saved user account on a background worker, then raises
 * alerts and reports the outcome. onHandleIntent loads the alert settings and users through setup,
 * runs UpdateHelper.update for each user over the requested period and collects one UpdateResult
 * per user. It then builds notifications, runs a one-time trip cleanup and broadcasts the overall
 * code with the result list. Notifications take one of two paths by platform level: one combined
 * notification from makeNotificationsJellyBean, or one notification per alert type through
 * prepareNotifications, notify and showNotification. The alert flags and the low-balance threshold
 * are instance fields set in setup and read by both paths, and the database helper is acquired
 * lazily and released in onDestroy.
 */
package com.melvitra.ovchip;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.melvitra.ovchip.accounts.OnUserCredentialsCheckListener;
import com.melvitra.ovchip.data.UpdateHelper;
import com.melvitra.ovchip.data.UpdateResult;
import com.melvitra.ovchip.data.exceptions.NoConnectivityException;
import com.melvitra.ovchip.data.exceptions.NoUserCredentialsException;
import com.melvitra.ovchip.data.exceptions.ResetFailedException;
import com.melvitra.ovchip.data.exceptions.UserNotLoggedInException;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;
import com.melvitra.ovchip.database.User;
import com.melvitra.ovchip.main.DetailActivity;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Service that runs in the background and updates the OV-chipcard balances
 * for the user's cards.
 */
public class UpdateService extends IntentService implements
        OnUserCredentialsCheckListener {

    public static final String TAG = "UpdateService";
    /**
     * Intent identifier to listen for
     */
    public static final String INTENT_UPDATE_COMPLETE = "com.melvitra.ovchip.DATA_UPDATED";

    /**
     * Extra keys of the completion broadcast: the overall code, which onHandleIntent only ever
     * sets to OK, ERROR_NO_USERS or ERROR_CONNECTIVITY, and the list of per-user UpdateResult
     * objects.
     */
    public static final String BUNDLE_RESULT_CODE = "bundle_result_code";
    public static final String BUNDLE_RESULTS = "bundle_update_results";
    /**
     * Intent extra to send with the magnitude of the update.
     */
    public static final String EXTRA_PERIOD = "extra_update_period";
    // Result messages for the background update
    public static final int OK = 200;
    /**
     * These codes also serve as per-user UpdateResult codes; ERROR_AUTH, ERROR_PARTIAL and
     * ERROR_DEFAULT are only given per user, never as the overall code.
     */
    public static final int ERROR_AUTH = 401;
    public static final int ERROR_CONNECTIVITY = 101;
    public static final int ERROR_NO_USERS = 102;
    public static final int ERROR_PARTIAL = 103;
    // Private result messages for the Update Service
    public static final int ERROR_DEFAULT = 0;
    private static final int RESULT_OK = 0;
    private static final int RESULT_NO_COOKIE = 1;
    private static final int RESULT_AUTH_ERROR = 2;
    private static final int RESULT_DOCUMENT_ERROR = 3;
    private static final int RESULT_PRIVACY_STRICT = 4;
    private static final int RESULT_ERROR_DB = 5;
    private static final int RESULT_NO_AUTH_SET = 6;
    private static final int RESULT_SSL_ERROR = 7;

    /**
     * Null until getHelper first runs; onDestroy uses that null check to release the helper only
     * when one was acquired.
     */
    private DatabaseHelper databaseHelper = null;

    // Alert variables
    private boolean alertMissingCheckouts;
    /**
     * setup copies these from preferences at the start of every intent. alertLowBalanceAmount is
     * only assigned when alertLowBalance is on, and both notification paths read it only when it
     * is on.
     */
    private boolean alertAutoCharge;
    private boolean alertLowBalance;
    private BigDecimal alertLowBalanceAmount;
    /**
     * The first three ids are used by the pre-16 path, one per alert type, so each type replaces
     * only its own earlier notification. The combined notification always reuses
     * NOTIFICATION_ID_JELLYBEAN, so each new one replaces the last.
     */
    private static final int NOTIFICATION_NOCHECKOUT = 0;
    private static final int NOTIFICATION_AUTOCHARGE = 1;
    private static final int NOTIFICATION_LOWBALANCE = 2;
    private static final int NOTIFICATION_ID_JELLYBEAN = 3;

    /**
     * The name passed to IntentService names the worker thread that runs onHandleIntent, one
     * intent at a time.
     */
    public UpdateService() {
        super("Update");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so crash reporting is started before the
        // logException and setInt calls made during an update.
        Crashlytics.start(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing only when getHelper acquired a helper keeps acquire and release paired, and
        // nulling the field prevents a second release.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent callingIntent) {
        // Assume completing succesfully
        int resultCode = OK;
        // Gets one entry per user that was attempted, in the order queryForAll returned the users.
        ArrayList<UpdateResult> updateResults = new ArrayList<>();

        // Prepare update by getting all users
        List<User> users = new ArrayList<>();
        // If reading users fails, users stays the empty list, so the run ends with ERROR_NO_USERS
        // instead of an exception.
        try {
            users = setup();
        } catch (SQLException e) {
            // Catch error but dont care
            Crashlytics.logException(e);
        }
        // Users are checked before the network, so with no users the code is ERROR_NO_USERS even
        // when the phone is offline.
        if (users.size() == 0) {
            // No user accounts set to update, stop doing anything
            resultCode = ERROR_NO_USERS;
        } else if (!networkConnection()) {
            // First check the network connectivity of the phone, giving error if it doesn't have a network available
            resultCode = ERROR_CONNECTIVITY;
        } else {
            // Without an EXTRA_PERIOD extra, the update period defaults to the past week.
            int period = callingIntent.getIntExtra(UpdateService.EXTRA_PERIOD, UpdateHelper.PERIOD_WEEK_PAST);

            // Create UpdateHelper with the application context
            UpdateHelper updateHelper = new UpdateHelper(
                    getApplicationContext(),
                    period,
                    this,
                    getHelper());
            // These counters go into crash reports, so a crash mid-loop shows how many of the
            // accounts had been handled.
            int numUsersParsed = 0;
            Crashlytics.setInt("num_useraccounts", users.size());
            Crashlytics.setInt("num_useraccounts_parsed", 0);
            UpdateResult updateResult;
            // The overall result code stays OK even when single users fail, unless the connection
            // is lost. Per-user outcomes travel in the BUNDLE_RESULTS list.
            for (User user : users) {
                updateResult = new UpdateResult();
                updateResult.setUser(user);
                try {
                    updateHelper.update(user);
                    updateResult.setResultCode(OK);
                    updateResult.setMessage(getString(R.string.update_success));
                } catch (NoConnectivityException e) {
                    // Connection lost: report it and stop updating the remaining users
                    resultCode = ERROR_CONNECTIVITY;
                    // The finally block still runs for this user, but the add after it is skipped.
                    // The interrupted user and all later users get no entry in the results list.
                    break;
                } catch (NoUserCredentialsException e) {
                    updateResult.setResultCode(ERROR_AUTH);
                    updateResult.setMessage(getString(R.string.update_error_noauthcredentialsset));
                } catch (UserNotLoggedInException e) {
                    updateResult.setResultCode(ERROR_AUTH);
                    updateResult.setMessage(getString(R.string.update_error_wrongpass));
                } catch (ResetFailedException e) {
                    updateResult.setResultCode(ERROR_PARTIAL);
                    updateResult.setMessage(getString(R.string.update_error_incomplete));
                } catch (SQLException e) {
                    // Catch error but dont care
                    Crashlytics.logException(e);
                    updateResult.setResultCode(ERROR_DEFAULT);
                    updateResult.setMessage(getString(R.string.update_failed));
                } catch (IOException e) {
                    // Catch error but dont care
                    Crashlytics.logException(e);
                    updateResult.setResultCode(ERROR_DEFAULT);
                    updateResult.setMessage(getString(R.string.update_failed));
                } finally {
                    // Runs after success, after every caught failure and after the break, so
                    // UpdateHelper always cleans up one user before the next is started.
                    updateHelper.cleanup(user);
                    numUsersParsed++;
                    Crashlytics.setInt("num_useraccounts_parsed", numUsersParsed);
                }
                updateResults.add(updateResult);
            }
        }

        // Show notifications
        if (Build.VERSION.SDK_INT < 16) {
            prepareNotifications();
        } else {
            try {
                makeNotificationsJellyBean();
            } catch (SQLException e) {
                // Catch error but dont care here.
                Crashlytics.logException(e);
            }
        }
        // Runs after the notifications on every intent; upgradeLegacyData itself decides from a
        // stored marker whether any work is due.
        upgradeLegacyData();

        // Broadcast the result
        Intent broadcastIntent = new Intent(INTENT_UPDATE_COMPLETE);
        broadcastIntent.putExtra(BUNDLE_RESULT_CODE, resultCode);
        broadcastIntent.putParcelableArrayListExtra(BUNDLE_RESULTS, updateResults);

        // The same intent goes out twice: to receivers registered with LocalBroadcastManager in
        // this process, and as a normal system broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Checks and initializes the database and reads necessary preferences
     */
    private List<User> setup() throws SQLException {
        // Same preferences file that upgradeLegacyData uses for its upgrade marker.
        SharedPreferences settings = getSharedPreferences("ovchip", MODE_PRIVATE);

        alertMissingCheckouts = settings.getBoolean("alertmissingcheckout", false);
        alertAutoCharge = settings.getBoolean("alertautocharge", false);
        alertLowBalance = settings.getBoolean("alertlowbalance", false);
        if (alertLowBalance) {
            try {
                // The threshold is stored as text: a missing value gives 5 and "3.50" gives 3.50.
                // A value such as "abc" fails to parse, so "5" is written back and used.
                alertLowBalanceAmount = new BigDecimal(settings.getString("alertlowbalance_amount", "5"));
            } catch (NumberFormatException e) {
                settings.edit().putString("alertlowbalance_amount", "5").commit();
                alertLowBalanceAmount = new BigDecimal("5");
            }
        }
        // Returns every stored user. An empty table leads onHandleIntent to ERROR_NO_USERS.
        Dao<User, Integer> userDao = getHelper().getUserDao();
        return userDao.queryForAll();
    }

    private DatabaseHelper getHelper() {
        // Acquired lazily, so an intent that never touches the database never takes a helper
        // reference.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Removes leftover legacy entries from the db that have a checkout but no checkin and thus no duration
     */
    private void upgradeLegacyData() {
        // Defaults to the current version if the lookup fails. The value then stored still passes
        // the check below, so the cleanup is not repeated.
        int versionCode = Statics.CURRENT_VERSION;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //default to version 32 in case package manager is broken
            //In normal circumstances there is no way for the following Exception to be thrown
            //but the compiler is forcing me to handle it..
        }
        SharedPreferences settings = getSharedPreferences("ovchip", MODE_PRIVATE);
        boolean logVersionCode = false;
        // A marker of 0 means it was never written. The marker is only written after a successful
        // cleanup, so a database error makes the next intent try again. After success it holds the
        // installed versionCode, which is 32 or higher if the check is to stay passed.
        if (settings.getInt("dateUpgradeVersion", 0) < 32) {
            if (upgradeLegacy32()) {
                logVersionCode = true;
            }
        }
        if (logVersionCode) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("dateUpgradeVersion", versionCode);
            editor.commit();
        }
    }

    /**
     * Deletes trips that have a checkout time but no checkin time. Returns false on a
     * database error so the caller does not record the upgrade.
     */
    private boolean upgradeLegacy32() {
        boolean success = false;
        try {
            Dao<DbItem, Integer> dao = getHelper().getItemDao();
            // Selects trips with a checkout but no checkin. A trip with both times, or with only a
            // checkin, is kept.
            List<DbItem> items = dao.queryBuilder()
                    .where()
                    .eq("type", DbItem.TYPE_TRIP)
                    .and()
                    .isNull("checkin_datetime")
                    .and()
                    .isNotNull("checkout_datetime").query();
            // Deletes the rows that were just fetched; an empty list deletes nothing and still
            // counts as success.
            dao.delete(items);
            success = true;
        } catch (SQLException e) {
		    /* Don't care here */
        }
        return success;
    }

    /**
     * Flips each card's low-balance flag so a card is reported once per drop below the threshold.
     * With a threshold of 5: a card at 4.80 and not flagged is flagged, saved and returned. The
     * next run at 4.80 returns nothing. A rise to 12 clears the flag, so a later drop alerts
     * again.
     */
    private ArrayList<Card> getCardsToNotify() throws SQLException {
        ArrayList<Card> cardsToNotify = new ArrayList<>();
        Dao<Card, String> cardDao = getHelper().getCardDao();
        List<Card> cards = cardDao.queryForAll();
        for (Card card : cards) {
            // BigDecimal.compareTo ignores scale and gives 1 only when strictly greater, so a
            // balance equal to the threshold (5.00 against 5) counts as low.
            if (card.getBalance().compareTo(alertLowBalanceAmount) == 1) {
                // The current balance is higher than the alert, hence remove the has alert flag
                if (card.isLowBalanceAlerted()) {
                    card.setLowBalanceAlerted(false);
                    cardDao.update(card);
                }
            } else {
                // There is no alert for this card
                if (!card.isLowBalanceAlerted()) {
                    card.setLowBalanceAlerted(true);
                    cardDao.update(card);
                    cardsToNotify.add(card);
                }
            }
        }
        return cardsToNotify;
    }

    /**
     * Returns unnotified trips of the enabled alert kinds and marks them notified in the database
     * before returning, so each trip is reported only once.
     */
    private ArrayList<DbItem> getTransactionsToNotify() throws SQLException {
        Dao<DbItem, Integer> itemDao = getHelper().getItemDao();
        // The prepared query and the prepared update share these two arguments, so setting their
        // values before each run aims both statements at the same rows.
        SelectArg specialCase = new SelectArg();
        SelectArg referenceDate = new SelectArg();

        // Cutoff for missing checkouts: today's date with hour, minute and millisecond zeroed,
        // then two days back. A run on the 10th at 14:30 gives a cutoff early on the 8th, so only
        // trips from then or before are reported.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, -2);
        Date twoDaysAgo = cal.getTime();
        PreparedQuery<DbItem> preparedQuery = itemDao.queryBuilder().where()
                .eq("special_case", specialCase)
                .and()
                .eq("user_notified", false)
                .and()
                .le("datetime", referenceDate).prepare();

        // Uses the same three conditions as the query and sets user_notified to true on the
        // matching rows.
        UpdateBuilder<DbItem, Integer> ub = itemDao.updateBuilder();

        ub.updateColumnValue("user_notified", true).where()
                .eq("special_case", specialCase)
                .and()
                .eq("user_notified", false)
                .and()
                .le("datetime", referenceDate);
        PreparedUpdate<DbItem> preparedUpdate = ub.prepare();

        ArrayList<DbItem> itemsToNotify = new ArrayList<>();
        if (alertMissingCheckouts) {
            referenceDate.setValue(twoDaysAgo);
            specialCase.setValue(DbItem.SPECIALCASE_NOCHECKOUT);
            // The query has to run before the update. In the other order the rows would already
            // have user_notified set to true, and the query would find none.
            itemsToNotify.addAll(itemDao.query(preparedQuery));
            itemDao.update(preparedUpdate);
        }
        if (alertAutoCharge) {
            // Auto-charges use the current time as cutoff, so every unnotified auto-charge up to
            // now is included.
            referenceDate.setValue(new Date());
            specialCase.setValue(DbItem.SPECIALCASE_AUTOCHARGE);
            itemsToNotify.addAll(itemDao.query(preparedQuery));
            itemDao.update(preparedUpdate);
        }
        return itemsToNotify;
    }

    /**
     * Posts one combined notification for newly low cards and unnotified trips. The layout is
     * chosen by the number of distinct cards involved and the number of event kinds.
     */
    private void makeNotificationsJellyBean() throws SQLException {
        // Needs premium and at least one enabled alert; otherwise nothing is read or marked.
        if(!Statics.hasPremium(this)|| !(alertMissingCheckouts || alertAutoCharge || alertLowBalance)) {
            return;
        }
        ArrayList<String> numberOfCards = new ArrayList<>();
        ArrayList<Object> notificationItems = new ArrayList<>();

        // Cards go in first, so while numberOfCards holds only these cards, notificationItems
        // starts with the same cards in the same order.
        if (alertLowBalance) {
            notificationItems.addAll(getCardsToNotify());
            for (Object item : notificationItems) {
                numberOfCards.add(((Card) item).getCardnumber());
            }
        }

        boolean hasMissingCheckouts = false;
        boolean hasAutoCharge = false;
        if (alertMissingCheckouts || alertAutoCharge) {
            // Both getters save the notified flags while collecting, so the items count as
            // notified whatever layout follows.
            notificationItems.addAll(getTransactionsToNotify());
        }
        DbItem item;

        if (notificationItems.size() == 0) {
            // There are no items to be notified of
            return;
        }

        // When the sizes match, no trips were added, so there is one kind of event. Example: two
        // low cards A and B plus one auto-charge on A give sizes 3 and 2. eventTypes is 1 for the
        // cards, the auto-charge raises it to 2, A is already listed, and nrOfCards stays 2.
        int eventTypes = 0;
        if (notificationItems.size() == numberOfCards.size()) {
            eventTypes = 1;
        } else {
            if (numberOfCards.size() > 0) eventTypes++;
            for (Object obj : notificationItems) {
                if (obj instanceof DbItem) {
                    item = (DbItem) obj;
                    if (item.getSpecialCase() == DbItem.SPECIALCASE_NOCHECKOUT) {
                        hasMissingCheckouts = true;
                    } else if (item.getSpecialCase() == DbItem.SPECIALCASE_AUTOCHARGE) {
                        hasAutoCharge = true;
                    }

                    // refresh loads the card's columns from the database before its number is read
                    // and compared.
                    Card card = ((DbItem) obj).getCard();
                    Dao<Card, String> cardDao = getHelper().getCardDao();
                    cardDao.refresh(card);
                    if (!numberOfCards.contains(card.getCardnumber())) {
                        numberOfCards.add(card.getCardnumber());
                    }
                }
            }
            if (hasMissingCheckouts) eventTypes++;
            if (hasAutoCharge) eventTypes++;
        }
        // Number of distinct cards among the low cards and the trips' cards; this picks the
        // single-card or multi-card layout.
        int nrOfCards = numberOfCards.size();
        Resources r = getResources();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setAutoCancel(true);
        // The badge number is the total item count, not the number of cards.
        builder.setNumber(notificationItems.size());
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setWhen(Calendar.getInstance().getTimeInMillis());

        // With one distinct card, every item is that card or one of its trips, so item 0 gives the
        // card shown in the text.
        if (nrOfCards == 1) {
            Card card;
            Object obj = notificationItems.get(0);
            if (obj instanceof Card) {
                card = (Card) obj;
            } else {
                card = ((DbItem) obj).getCard();
                Dao<Card, String> cardDao = getHelper().getCardDao();
                cardDao.refresh(card);
            }
            builder.setContentText(String.format(r.getString(R.string.notif_new_content_cardname), card.getName()));

            // A single item links to that card in the main screen or to the trip's detail screen.
            if (notificationItems.size() == 1) {
                String title;
                if (obj instanceof Card) {
                    title = r.getString(R.string.notif_new_title_lowbalance);
                    builder.setContentIntent(getMainActivityIntent((Card) obj));
                } else {
                    item = (DbItem) obj;
                    if (item.getSpecialCase() == DbItem.SPECIALCASE_AUTOCHARGE) {
                        title = r.getString(R.string.notif_new_title_autocharge);
                    } else if (item.getSpecialCase() == DbItem.SPECIALCASE_NOCHECKOUT) {
                        title = r.getString(R.string.notif_new_title_missingcheckout);
                    } else {
                        // An item of any other special case leaves without posting anything.
                        return;
                    }
                    builder.setContentIntent(getDetailActivityIntent(item));
                }
                builder.setContentTitle(title);
                builder.setTicker(title);
            } else {
                // Several items on one card: each becomes a line showing a checkin time, an
                // auto-charge amount or the card balance.
                String title = String.format(r.getString(R.string.notif_new_title_events), notificationItems.size());
                builder.setContentTitle(title);
                builder.setTicker(title);

                SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());

                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                for (Object notificationItem : notificationItems) {
                    if (notificationItem instanceof DbItem) {
                        item = (DbItem) notificationItem;
                        if (item.getSpecialCase() == DbItem.SPECIALCASE_NOCHECKOUT) {
                            style.addLine(String.format(getResources().getString(R.string.notif_new_multiple_singlecard_nocheckout),
                                    fullDateFormat.format(item.getCheckinDateTime())));
                        } else {
                            // Amounts take a comma as decimal separator, and whole amounts end in
                            // ",-". For example, 10.00 becomes "10,-" and 7.50 becomes "7,50".
                            style.addLine(String.format(getResources().getString(R.string.notif_new_multiple_singlecard_autocharge),
                                    item.getAmount().toString().replace(".", ",").replace(",00", ",-")));
                        }
                    } else {
                        style.addLine(String.format(getResources().getString(R.string.notif_new_multiple_singlecard_lowbalance),
                                card.getBalance().toString().replace(".", ",").replace(",00", ",-")));
                    }
                }
                builder.setStyle(style);
                builder.setContentIntent(getMainActivityIntent(null));
            }
        } else {
            // Several cards: eventTypes 1 gives a title for that kind, and a higher value gives a
            // generic title with the item count.
            Dao<Card, String> cardDao = getHelper().getCardDao();
            // When all items are cards, both flags are still false, so the low-balance title is
            // chosen.
            if (eventTypes == 1) {
                String title;
                if (hasAutoCharge) {
                    title = r.getString(R.string.notif_new_title_autocharge_multiple);
                } else if (hasMissingCheckouts) {
                    title = r.getString(R.string.notif_new_title_missingcheckouts_multiple);
                } else {
                    title = r.getString(R.string.notif_new_title_lowbalance_multiple);
                }
                builder.setContentTitle(title);
                builder.setTicker(title);

                builder.setContentText(String.format(r.getString(R.string.notif_new_content_cardsaffected), nrOfCards));

                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());

                for (Object notificationItem : notificationItems) {
                    if (notificationItem instanceof Card) {
                        Card card = (Card) notificationItem;
                        style.addLine(String.format(
                                r.getString(R.string.notif_new_content_cardname_withextra),
                                card.getName(),
                                "€ " + card.getBalance().toString()));
                    } else {
                        Card card = ((DbItem) notificationItem).getCard();
                        cardDao.refresh(card);
                        String date = fullDateFormat.format(((DbItem) notificationItem).getDateTime());
                        style.addLine(String.format(
                                r.getString(R.string.notif_new_content_cardname_withextra),
                                card.getName(),
                                date));
                    }
                }
                builder.setStyle(style);
                builder.setContentIntent(getMainActivityIntent(null));
            } else {
                // Mixed kinds over several cards: each line names the card and the kind, with a
                // balance or a date.
                String title = String.format(r.getString(R.string.notif_new_title_multiple), notificationItems.size());
                builder.setContentTitle(title);
                builder.setTicker(title);

                builder.setContentText(String.format(r.getString(R.string.notif_new_content_cardsaffected), nrOfCards));

                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
                for (Object notificationItem : notificationItems) {
                    if (notificationItem instanceof Card) {
                        Card card = (Card) notificationItem;
                        style.addLine(
                                String.format(r.getString(R.string.notif_new_expand_details_lowbalance),
                                        card.getName(),
                                        card.getBalance().toString().replace(".", ",")));
                    } else {
                        Card card = ((DbItem) notificationItem).getCard();
                        cardDao.refresh(card);
                        int resId;
                        if (((DbItem) notificationItem).getSpecialCase() == DbItem.SPECIALCASE_AUTOCHARGE) {
                            resId = R.string.notif_new_expand_details_autocharge;
                        } else {
                            resId = R.string.notif_new_expand_details_missingcheckout;
                        }
                        String date = fullDateFormat.format(((DbItem) notificationItem).getDateTime());
                        style.addLine(String.format(r.getString(resId), card.getName(), date));
                    }
                }
                builder.setStyle(style);
                builder.setContentIntent(getMainActivityIntent(null));
            }
        }
        // The fixed id makes this notification replace the previous combined one and not stack
        // beside it.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(
                NOTIFICATION_ID_JELLYBEAN,
                builder.build());
    }

    /**
     * Opens the main screen; for a non-null card, the card number is passed as an extra to pick
     * that card.
     */
    private PendingIntent getMainActivityIntent(Card card) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(card != null) mainIntent.putExtra("extra_cardid", card.getCardnumber());
        // setFlags replaces all earlier flags, so the intent ends with only NEW_TASK and
        // CLEAR_TASK.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent, whose
        // extras are those of the latest call.
        return PendingIntent.getActivity(this, 0, mainIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens one trip by id, with the parent screens declared for DetailActivity placed beneath it,
     * so Back leads up the app's hierarchy.
     */
    private PendingIntent getDetailActivityIntent(DbItem item) {
        Intent detailsIntent = new Intent(this, DetailActivity.class);
        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailsIntent.putExtra("entry_id", item.getId());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(DetailActivity.class);
        stackBuilder.addNextIntent(detailsIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Deprecated
    private void prepareNotifications() {
        // Path used below API 16. It posts a separate notification per alert type, and the notify
        // method below skips empty lists.
        if(!Statics.hasPremium(this) || !(alertMissingCheckouts || alertAutoCharge || alertLowBalance)) {
            return;
        }
        try {
            // Check for notifications
            if (alertLowBalance) {
                boolean cardsWithLowBalanceFound = false;
                Dao<Card, String> cdao = getHelper().getCardDao();
                List<Card> cardList = new ArrayList<>();
                // Unlike getCardsToNotify, this saves every card on every run and lists every card
                // at or below the threshold, including cards already flagged. A notification is
                // only posted when at least one card is newly low. Example: A is already flagged
                // and B is newly low, so both are listed.
                for (Card card : cdao.queryForAll()) {
                    if (card.getBalance().compareTo(alertLowBalanceAmount) == 1) {
                        card.setLowBalanceAlerted(false);
                    } else {
                        if (!card.isLowBalanceAlerted()) {
                            card.setLowBalanceAlerted(true);
                            cardsWithLowBalanceFound = true;
                        }
                        cardList.add(card);
                    }
                    cdao.update(card);
                }
                if (cardsWithLowBalanceFound) notify(
                        NOTIFICATION_LOWBALANCE, cardList);
            }

            if (alertMissingCheckouts || alertAutoCharge) {
                Dao<DbItem, Integer> dao = getHelper().getItemDao();
                SelectArg specialCase = new SelectArg();
                SelectArg referenceDateTime = new SelectArg();
                PreparedQuery<DbItem> pq = dao.queryBuilder().where()
                        .eq("special_case", specialCase)
                        .and()
                        .eq("user_notified", false)
                        .and()
                        .le("datetime", referenceDateTime).prepare();
                UpdateBuilder<DbItem, Integer> ub = dao.updateBuilder();
                ub.updateColumnValue("user_notified", true).where()
                        .eq("special_case", specialCase)
                        .and()
                        .eq("user_notified", false)
                        .and()
                        .le("datetime", referenceDateTime);
                PreparedUpdate<DbItem> pUpdate = ub.prepare();

                // Missing checkouts are only marked and notified when the query finds any.
                if (alertMissingCheckouts) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.add(Calendar.DATE, -2);
                    referenceDateTime.setValue(cal.getTime());
                    specialCase.setValue(DbItem.SPECIALCASE_NOCHECKOUT);
                    List<DbItem> itemsToNotify = dao.query(pq);
                    if (itemsToNotify.size() > 0) {
                        dao.update(pUpdate);
                        notify(NOTIFICATION_NOCHECKOUT, itemsToNotify);
                    }
                }
                if (alertAutoCharge) {
                    specialCase.setValue(DbItem.SPECIALCASE_AUTOCHARGE);
                    referenceDateTime.setValue(new Date());
                    List<DbItem> itemsToNotify = dao.query(pq);
                    // The update runs even when nothing was found; the notify method then skips
                    // the empty list.
                    dao.update(pUpdate);
                    notify(NOTIFICATION_AUTOCHARGE, itemsToNotify);
                }
            }
        } catch (SQLException e) {
            //No biggy
            Crashlytics.logException(e);
        }
    }


    /**
     * Turns one alert type's list into a title, ticker text and a target intent, then posts them
     * under that type's id. An empty list or an unknown type posts nothing.
     */
    @Deprecated
    private void notify(int notificationType, List<?> items) {
        if (!items.isEmpty() && items.size() > 0) {
            Intent i = new Intent(this, MainActivity.class);
            String title, tickerText, text;
            if (notificationType == NOTIFICATION_LOWBALANCE) {
                title = getResources().getString(R.string.notify_header_lowbalance);
                // One card shows its public number; several cards show their count. The plural
                // form is picked by the list size.
                Object formatArg = items.size() == 1 ?
                        ((Card) items.get(0)).getPublicCardNumber() :
                        items.size();

                tickerText = getResources().getQuantityString(R.plurals.notify_lowbalance, items.size(), formatArg);
                text = tickerText;
            } else if (notificationType == NOTIFICATION_NOCHECKOUT) {
                // A single missing checkout opens its trip; several open the main screen.
                if (items.size() == 1) {
                    i = new Intent(this, DetailActivity.class);
                    i.putExtra("entry_id", ((DbItem) items.get(0)).getId());
                }
                tickerText = getResources().getString(R.string.notify_missingcheckout);
                title = getResources().getString(R.string.notify_header_missingcheckout);
                text = tickerText;
            } else if (notificationType == NOTIFICATION_AUTOCHARGE) {
                // One auto-charge shows its amount, formatted like 10.00 to "10,-"; several show
                // the count.
                Object formatArg = items.size() == 1 ?
                        ((DbItem) items.get(0)).getAmount().toString().replace(".", ",").replace(",00", ",-") :
                        items.size();
                tickerText = getResources().getQuantityString(R.plurals.notify_autocharge, items.size(), formatArg);
                title = getResources().getString(R.string.notify_header_autocharge);
                text = tickerText;
            } else {
                return;
            }
            showNotification(notificationType, i, title, tickerText, text);
        }

    }

    @Deprecated
    private void showNotification(int notificationType, Intent i, String title, String tickerText, String text) {
        Context context = getApplicationContext();

        int icon = R.drawable.ic_notification;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Intent matching ignores extras, so FLAG_UPDATE_CURRENT gives an existing matching
        // PendingIntent this intent's extras.
        PendingIntent pi = PendingIntent.getActivity(context, 0,
                i, PendingIntent.FLAG_UPDATE_CURRENT);

        // The old Notification constructor and setLatestEventInfo are used because this path runs
        // only below API 16.
        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.setLatestEventInfo(context, title, text, pi);

        // The alert type doubles as the notification id, so a new alert of one type replaces only
        // that type's earlier notification.
        notificationManager.notify(notificationType, notification);
    }

    /**
     * Counts as connected only when an active network exists and reports itself both available and
     * connected.
     */
    private boolean networkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isAvailable() &&
                cm.getActiveNetworkInfo().isConnected());
    }

    /**
     * The service is passed to UpdateHelper as its credentials listener, but does nothing with the
     * result.
     */
    @Override
    public void onUserCredentialsCheckComplete(User user, boolean credentialsAreValid) {
        // Nothing to do here
    }

}
