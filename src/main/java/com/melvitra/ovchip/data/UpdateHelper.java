/*
 * Downloads a user's transaction history from the card website and stores it in the local
 * database. update logs in through LoginHelper or reuses a cached OvSession, reads card numbers
 * from the transaction form's options, selects the requested period, then parses each card's paged
 * results. It moves forward with the next-page link and jumps back to page zero when a card is
 * done. Each request replaces the session's current Document and merges its cookies, so every
 * helper reads the page left by the previous call, and the calls must run in this order. Parsed
 * rows become DbItems that are created or updated by card, type and date-time.
 */
package com.melvitra.ovchip.data;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.melvitra.ovchip.accounts.OnUserCredentialsCheckListener;
import com.melvitra.ovchip.data.exceptions.NoConnectivityException;
import com.melvitra.ovchip.data.exceptions.NoUserCredentialsException;
import com.melvitra.ovchip.data.exceptions.ResetFailedException;
import com.melvitra.ovchip.data.exceptions.UserNotLoggedInException;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;
import com.melvitra.ovchip.database.User;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UpdateHelper extends BaseDataHelper {

    public final static String TAG       = "UpdateHelper";
    public final static String BASE_URL  = SITE;
    /**
     * Form field names sent in the POST bodies built by switchPeriod and switchCard.
     */
    public final static String POST_PERIOD_TYPE = "transactieTypes";
    public final static String POST_PERIOD_PERIOD = "periodes";
    public final static String POST_CARDNUMBER = "kaarten";

    /**
     * Codes sent as the value of the periodes field; fetchMode is passed as one of them.
     */
    public final static int PERIOD_LIMIT_10 = 0;
    public final static int PERIOD_WEEK_PAST = 2;
    public final static int PERIOD_MONTH_THIS = 3;
    public final static int PERIOD_MONTH_PAST = 7;
    public final static int PERIOD_MONTH_TWO_AGO = 8;
    public final static int PERIOD_YEAR_THIS = 16;
    public final static int PERIOD_YEAR_PAST = 17;

    public final static int[] UPDATE_PERIODS = {PERIOD_YEAR_THIS, PERIOD_YEAR_PAST, PERIOD_MONTH_THIS, PERIOD_MONTH_PAST, PERIOD_MONTH_TWO_AGO, PERIOD_WEEK_PAST, PERIOD_LIMIT_10};

    protected static final String EL_PERIOD_FORM = "form.transactieoverzicht";
    protected static final String EL_CARD_FORM   = "form.transactieoverzicht";
    /**
     * Resolves to "form.transactieoverzicht fieldset select[name=kaarten] > option", the card
     * choices read by getCards.
     */
    private static final String EL_CARD_OPTIONS  = EL_CARD_FORM+" fieldset select[name="+UpdateHelper.POST_CARDNUMBER+"] > option";

    /**
     * Card whose results the session page currently shows. It is set from the selected option in
     * getCards and by switchCard, and parseCurrentCard returns it.
     */
    private String mCurrentCardId;
    private OnUserCredentialsCheckListener credentialsCheckListener;

    /**
     * Card IDs handled in the current update, including a card whose reset failed, so the loop in
     * update does not visit it again.
     */
    private ArrayList<String> mParsedCards   = new ArrayList<>();
    /**
     * Sessions keyed by username. endSession stores null, so the next update logs in again.
     */
    private HashMap<String, OvSession> mSessions = new HashMap<>();
    /**
     * Card IDs keyed by username. A null entry makes getCards read the page again.
     */
    private HashMap<String, ArrayList<String>> mCards    = new HashMap<>();

    /**
     * Used as the period code posted by switchPeriod.
     */
    private final int              fetchMode;
    private final DatabaseHelper databaseHelper;


    public UpdateHelper(Context context, int fetchMode, OnUserCredentialsCheckListener credentialsCheckListener, DatabaseHelper databaseHelper) {
        super(context);

        this.fetchMode = fetchMode;
        this.credentialsCheckListener = credentialsCheckListener;
        this.databaseHelper = databaseHelper;
    }

    public void update(User user) throws NoUserCredentialsException, UserNotLoggedInException, NoConnectivityException, IOException, SQLException, ResetFailedException {
        startSession(user);

        ResetFailedException exception = null;
        // Null when the page lists no card options. Nothing is parsed then, but the session is
        // still ended.
        ArrayList<String> cards = getCards(user);
        // Only this update's cards count as parsed.
        mParsedCards.clear();

        if (cards != null) {
            // The returned page is not needed here, because submitForm already stored it in the
            // session.
            switchPeriod(user, fetchMode);

            int cardsParsed = 0;
            Crashlytics.setInt("num_cards_parsed", cardsParsed);
            try {
                // The first pass parses whichever card the page has selected, so no switchCard
                // call is needed.
                String cardId = parseCurrentCard(user);
                mParsedCards.add(cardId);
                cardsParsed++;
                Crashlytics.setInt("num_cards_parsed", cardsParsed);
            } catch (ResetFailedException e) {
                // The card is recorded even though it failed, so the loop skips it. With one card
                // the failure is dropped; with more, the exception stops the loop and is rethrown
                // after endSession.
                mParsedCards.add(mCurrentCardId);
                if (cards.size() > 1) {
                    exception = e;
                }
            }

            // Parse the remaining cards
            if (exception == null) {
                try {
                    for (String id : cards) {
                        // Skips cards already handled, which here is only the first card.
                        if (!mParsedCards.contains(id)) {
                            switchCard(user, id);
                            parseCurrentCard(user);
                            mParsedCards.add(id);
                            cardsParsed++;
                            Crashlytics.setInt("num_cards_parsed", cardsParsed);
                        }
                    }
                } catch (ResetFailedException e) {
                    // Only report the failure when not all cards were parsed
                    if (cards.size() == mParsedCards.size()) {
                        exception = null;
                    } else {
                        exception = e;
                    }
                }
            }
        }
        // Runs before the rethrow, so a failed reset still clears the cached session and cards.
        // Other exceptions leave this method before reaching it.
        endSession(user);

        if (exception != null) {
            throw exception;
        }
    }

    /**
     * A session is cached only when logged in. A failed or missing login throws
     * UserNotLoggedInException, and the returned document is not used by update.
     */
    private Document startSession(User user) throws IOException, NoConnectivityException, NoUserCredentialsException, UserNotLoggedInException {
        OvSession session = mSessions.get(user.getUsername());
        if (session == null) {
            LoginHelper loginHelper = new LoginHelper(getContext());
            session = loginHelper.login(user, credentialsCheckListener);

            if (session.isLoggedIn()) {
                mSessions.put(user.getUsername(), session);
            }
        }
        if (session == null || !session.isLoggedIn()) {
            throw new UserNotLoggedInException("User did not successfully log in.");
        }

        // Fills the card cache from the page that follows login, before any form is posted.
        getCards(user);

        return session.getDocument();
    }

    /**
     * Stores null rather than removing entries. startSession and getCards both treat null as
     * absent.
     */
    private void endSession(User user) {
        mSessions.put(user.getUsername(), null);
        mCards.put(user.getUsername(), null);
    }

    public void cleanup(User user) {
        endSession(user);
    }

    private String parseCurrentCard(User user) throws SQLException, ResetFailedException {
        Card card = null;
        ArrayList<ParseCardHelper.TableRow> rows = new ArrayList<>();

        // Becomes false only when the request back to page zero fails.
        boolean resetToFirstPage = true;

        while (true) {
            ParseCardHelper.ParseResult result = parseCurrentResultsPage(user);

            if (result != null && result.getCard() != null) {
                // Only add table rows when we have a card to which they belong, and the values belong to the current card.
                if (card == null || result.getCard().equals(card)) {
                    card = result.getCard();
                    rows.addAll(result.getTableRows());
                }
                else {
                    // A page belonging to another card ends the loop, and only the rows of the
                    // first card found are kept.
                    break;
                }
            }
            else {
                break;
            }

            // After the last page, page zero is requested. If that fails, the failure is thrown
            // only after the rows are saved.
            if (!hasNextResultsPage(user)) {
                try {
                    requestFirstResultsPage(user);
                } catch (IOException e) {
                    Crashlytics.logException(e);
                    resetToFirstPage = false;
                }

                break;
            }
            else {
                try {
                    requestNextResultsPage(user);
                } catch (IOException e) {
                    Crashlytics.logException(e);

                    // Failing to move forward keeps the rows gathered so far, without a reset or
                    // an exception.
                    break;
                }
            }
        }

        // Rows are saved even when the reset failed, since the exception is thrown after this
        // step.
        if (card != null) {
            ParseDbItemHelper itemHelper = new ParseDbItemHelper(getContext());
            ArrayList<DbItem> dbItems = itemHelper.parse(card, rows);

            saveTransactions(card, dbItems);
        }

        if (!resetToFirstPage) {
            throw new ResetFailedException("Could not re-set results to first page.");
        }

        // Returns the tracked card ID, not an ID read from the parsed card.
        return mCurrentCardId;
    }

    // Copies the time of day from the following item, one second earlier
    private void fixAutoCharge(DbItem itemToFix, DbItem itemToCopyTimeFrom) {
        // Nothing changes when the next item is also an auto-charge. Otherwise, with the next item
        // at 08:15:30.000, the item keeps its own date and gets 08:15:29.000.
        if (itemToCopyTimeFrom.getSpecialCase() != DbItem.SPECIALCASE_AUTOCHARGE) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(itemToFix.getDateTime());

            Calendar nextItemCal = Calendar.getInstance();
            nextItemCal.setTime(itemToCopyTimeFrom.getDateTime());

            cal.set(Calendar.HOUR_OF_DAY, nextItemCal.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, nextItemCal.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, nextItemCal.get(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, nextItemCal.get(Calendar.MILLISECOND));

            // Calendar.add rolls the date back when needed, so a next item at 00:00:00.000 gives
            // 23:59:59.000 on the previous day.
            cal.add(Calendar.SECOND, -1);
            itemToFix.setDateTime(cal.getTime());
        }
    }

    /**
     * One prepared query is built per card and reused, and its two SelectArgs are rebound for each
     * item.
     */
    private void saveTransactions(Card card, ArrayList<DbItem> items) throws SQLException {
        Dao<DbItem, Integer> itemDao = databaseHelper.getItemDao();
        SelectArg itemTypeArg = new SelectArg();
        SelectArg dateTimeArg = new SelectArg();
        QueryBuilder<DbItem, Integer> selectBuilder = getItemQueryBuilder(card, itemTypeArg, dateTimeArg);
        PreparedQuery<DbItem> preparedQuery = selectBuilder.prepare();
        int count = items.size();

        for (int i = 0; i < count; i++) {
            DbItem item = items.get(i);

            // Items without a date-time are neither created nor updated, since the date-time is
            // part of the match key.
            if (item.getDateTime() != null) {
                // Only a mutation auto-charge that has a following item is adjusted. This must
                // happen before the lookup, because the datetime is part of the match key, so a
                // re-run computes the same time and finds the stored row.
                if (item.getType() == DbItem.TYPE_MUTATION && item.getSpecialCase() == DbItem.SPECIALCASE_AUTOCHARGE && i < count - 1) {
                    fixAutoCharge(item, items.get(i + 1));
                }

                try {
                    itemTypeArg.setValue(item.getType());
                    dateTimeArg.setValue(item.getDateTime());
                    DbItem databaseItem = itemDao.queryForFirst(preparedQuery);

                    // A new row is created when no row matches the card, type and date-time.
                    // Otherwise the stored row is updated in place, keeping its id.
                    if (databaseItem == null) {
                        itemDao.create(item);
                    } else {
                        databaseItem.setCompany(item.getCompany());
                        databaseItem.setDetails(item.getDetails());
                        databaseItem.setSpecialCase(item.getSpecialCase());

                        // Amount, locations and checkout time are overwritten only for trips.
                        // Other types keep their stored values.
                        if (item.getType() == DbItem.TYPE_TRIP) {
                            databaseItem.setAmount(item.getAmount());
                            databaseItem.setCheckinLocation(item.getCheckinLocation());
                            databaseItem.setCheckoutLocation(item.getCheckoutLocation());
                            databaseItem.setCheckoutDateTime(item.getCheckoutDateTime());
                        }

                        itemDao.update(databaseItem);
                    }
                } catch (SQLException e) {
                    // A failing item is logged and skipped, and the remaining items are still
                    // saved.
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * The card is bound directly, while type and date-time are placeholders filled in before each
     * queryForFirst call.
     */
    private QueryBuilder<DbItem, Integer> getItemQueryBuilder(Card card, SelectArg itemTypeArg, SelectArg dateTimeArg) throws SQLException {
        Dao<DbItem, Integer> itemDao = databaseHelper.getItemDao();
        QueryBuilder<DbItem, Integer> selectBuilder = itemDao.queryBuilder();
        Where<DbItem, Integer> selectWhere = selectBuilder.where();

        selectWhere.eq("card_id", card);
        selectWhere.and().eq("type", itemTypeArg);
        selectWhere.and().eq("datetime", dateTimeArg);
        selectBuilder.setWhere(selectWhere);

        return selectBuilder;
    }

    /**
     * Returns null on SQLException, which parseCurrentCard treats as the end of the pages.
     */
    private ParseCardHelper.ParseResult parseCurrentResultsPage(User user) {
        OvSession session = mSessions.get(user.getUsername());
        ParseCardHelper.ParseResult result = null;

        try {
            ParseCardHelper parserHelper = new ParseCardHelper(getContext(), databaseHelper);
            result = parserHelper.collectData(session.getDocument(), user);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }

        return result;
    }

    /**
     * The period form is the second matching form. With fewer than two, no request is made and
     * null is returned. Transaction type 0 is always posted.
     */
    private Document switchPeriod(User user, int period) throws IOException {
        OvSession session = mSessions.get(user.getUsername());
        Document doc = null;
        Elements forms = session.getDocument().select(EL_PERIOD_FORM);

        if (forms.size() > 1) {
            Element form = forms.get(1); // Use second form

            if (form != null) {
                HashMap<String, String> postData = new HashMap<>();
                postData.put(POST_PERIOD_PERIOD, String.valueOf(period));
                postData.put(POST_PERIOD_TYPE, String.valueOf(0));

                doc = submitForm(user, form, postData);
            }
        }

        return doc;
    }

    /**
     * mCurrentCardId changes only when the form exists and the POST returns, because a failing
     * request throws before the assignment.
     */
    private Document switchCard(User user, String cardId) throws IOException {
        OvSession session = mSessions.get(user.getUsername());
        Document doc = null;
        Element form = session.getDocument().select(EL_CARD_FORM).first();

        if (form != null) {
            HashMap<String, String> postData = new HashMap<>();
            postData.put(POST_CARDNUMBER, cardId);

            doc = submitForm(user, form, postData);
            mCurrentCardId = cardId;
        }

        return doc;
    }

    /**
     * Hidden inputs are added after the caller's values, so a hidden field with the same name
     * overrides them. Every "../" is removed from the action, so "../overzicht" becomes BASE_URL +
     * "overzicht".
     */
    private Document submitForm(User user, Element form, HashMap<String, String> postData) throws IOException {
        OvSession session = mSessions.get(user.getUsername());
        Document result = null;

        if (form != null) {
            Elements hiddenInputs = form.select("input[type=hidden]");

            for (Element input : hiddenInputs) {
                postData.put(input.attr("name"), input.val());
            }

            Element submitButton = form.select("button[type=submit]").first();
            postData.put(submitButton.attr("name"), submitButton.val());

            String action = form.attr("action");
            String url = BASE_URL + action.replace("../", "");

            Connection conn = Jsoup.connect(url).method(Connection.Method.POST).cookies(session.getCookies()).data(postData).userAgent(session.getUserAgent());
            Connection.Response response = conn.execute();

            result = response.parse();
            session.setDocument(result);
            session.putCookies(response.cookies());
        }

        return result;
    }

    /**
     * Reads the page stored in the session by the last request.
     */
    private boolean hasNextResultsPage(User user) {
        OvSession session = mSessions.get(user.getUsername());
        Document doc = session.getDocument();

        return getNextButton(doc) != null;
    }

    private Element getNextButton(Document document) {
        return document.select("ul.paginering li.volgende > a").first();
    }

    /**
     * Skips the previous and next items and returns the first numbered link, which serves as a
     * template for any page number.
     */
    private Element getNumberedPageButton(Document document) {
        Elements buttons = document.select("ul.paginering li");

        for (Element button : buttons) {
            if (!button.hasClass("vorige") && !button.hasClass("volgende")) {
                Element link = button.select("a").first();
                if (link != null) {
                    return link;
                }
            }
        }

        return null;
    }

    /**
     * Rewrites only the first page number, so with page 0 an href containing "navigation:3"
     * becomes "navigation:0". An href without that pattern comes back unchanged.
     */
    private String getNumberedPageHref(Element numberedPageButton, int page) {
        String result = null;

        if (numberedPageButton != null) {
            String href = numberedPageButton.attr("href");
            result = href.replaceFirst("navigation:[0-9]+", "navigation:" + page);
        }

        return result;
    }

    /**
     * Up to three attempts are made. After the third failure it throws a new IOException built
     * from the last error's cause.
     */
    private Document requestFirstResultsPage(User user) throws IOException {
        OvSession session = mSessions.get(user.getUsername());
        Document doc = session.getDocument();

        Element anyPageButton = getNumberedPageButton(doc);
        String firstPageUrl = getNumberedPageHref(anyPageButton, 0);

        if (firstPageUrl != null) {
            String url = BASE_URL + firstPageUrl;

            int attempt = 0;
            while (attempt < 3) {
                try {
                    Connection conn = Jsoup.connect(url).method(Connection.Method.GET).cookies(session.getCookies());
                    Connection.Response response = conn.execute();

                    doc = response.parse();
                    session.setDocument(doc);
                    session.putCookies(response.cookies());

                    return doc;
                } catch (IOException e) {
                    attempt++;

                    if (attempt == 3) {
                        throw new IOException(e.getCause());
                    }
                }
            }
        }

        // Reached without any request when no numbered page link exists.
        return null;
    }

    /**
     * Requires a next link on the current page, which parseCurrentCard checks first. Unlike
     * submitForm, it sends cookies but no user agent.
     */
    private Document requestNextResultsPage(User user) throws IOException {
        OvSession session = mSessions.get(user.getUsername());
        Document doc = session.getDocument();

        Element nextButton = getNextButton(doc);
        String url = BASE_URL + nextButton.attr("href");

        Connection conn = Jsoup.connect(url).method(Connection.Method.GET).cookies(session.getCookies());
        Connection.Response response = conn.execute();

        doc = response.parse();
        session.setDocument(doc);
        session.putCookies(response.cookies());

        return doc;
    }

    /**
     * Card IDs are read once per session and cached by username. Options with an empty value are
     * ignored.
     */
    private ArrayList<String> getCards(User user) {
        if (mCards.get(user.getUsername()) == null) {
            ArrayList<String> cardIds = new ArrayList<>();
            OvSession session = mSessions.get(user.getUsername());

            Elements opts = session.getDocument().select(UpdateHelper.EL_CARD_OPTIONS);
            for(Element option : opts) {
                if (option.val() != null && option.val().length() > 0) {
                    cardIds.add(option.val());

                    // An option carrying a selected attribute marks the card the page currently
                    // shows.
                    if (!option.attr("selected").isEmpty()) {
                        mCurrentCardId = option.val();
                    }
                }
            }

            // An empty list is not cached, so the method returns null and reads the page again on
            // the next call.
            if (cardIds.size() > 0) {
                mCards.put(user.getUsername(), cardIds);
            }
        }

        return mCards.get(user.getUsername());
    }
}
