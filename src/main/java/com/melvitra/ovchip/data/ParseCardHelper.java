/*
 * Turns a fetched transactions page into a Card and a list of transaction rows. collectData first
 * runs getCardFromDocument, which scans the card detail blocks for the card number and balance,
 * then looks up or creates the Card through the DAO and writes it back. It then runs getTableRows,
 * which gathers the first three cells of each transaction row. Both read the same Jsoup Document,
 * and getTableRows also edits it by removing links from description cells.
 */
package com.melvitra.ovchip.data;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.User;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParseCardHelper extends BaseDataHelper {
    public static final String TAG = "ParseCardHelper";
    private static final String LABEL_CARDNUMBER = "kaartnummer";
    private static final String LABEL_BALANCE = "saldo";
    private static final String EL_CARD_DETAILS_DIV = "form.transactieoverzicht fieldset div";
    private static final String CARD_BALANCE_HIDDEN = "afgeschermd";
    private Dao<Card, String> cardDao;

    /**
     * Holds the date, description and amount cells of one row as Element objects taken from the
     * parsed document rather than as extracted text.
     */
    public class TableRow {
        private Element dateColumn;
        private Element descriptionColumn;
        private Element amountColumn;

        public Element getDateColumn() {
            return dateColumn;
        }

        public void setDateColumn(Element dateColumn) {
            this.dateColumn = dateColumn;
        }

        public Element getDescriptionColumn() {
            return descriptionColumn;
        }

        public void setDescriptionColumn(Element descriptionColumn) {
            this.descriptionColumn = descriptionColumn;
        }

        public Element getAmountColumn() {
            return amountColumn;
        }

        public void setAmountColumn(Element amountColumn) {
            this.amountColumn = amountColumn;
        }
    }
    public class ParseResult {
        private Card card;
        private ArrayList<TableRow> tableRows;

        public Card getCard() {
            return card;
        }

        public void setCard(Card card) {
            this.card = card;
        }

        public ArrayList<TableRow> getTableRows() {
            return tableRows;
        }

        public void setTableRows(ArrayList<TableRow> tableRows) {
            this.tableRows = tableRows;
        }
    }

    public ParseCardHelper(Context context, DatabaseHelper databaseHelper) throws SQLException {
        super(context);
        cardDao = databaseHelper.getCardDao();
    }

    /**
     * The card is parsed and saved first, so an SQLException from the save stops the method before
     * any rows are read.
     */
    public ParseResult collectData(Document document, User user) throws SQLException {
        ParseResult result = new ParseResult();

        result.setCard(this.getCardFromDocument(document, user));
        result.setTableRows(this.getTableRows(document));
        return result;
    }

    //Gives back an ArrayList with the transaction table rows that have at least three columns.
    public ArrayList<TableRow> getTableRows(Document document) {
        ArrayList<TableRow> tableRows = new ArrayList<>();

        Elements rows = document.select("table.transacties tr");
        for(Element row : rows){
            Elements tds = row.select("td");
            // Rows without td cells, such as header rows, are skipped silently. Rows with one or
            // two cells are logged to Crashlytics and skipped, so every returned row has at least
            // three cells.
            if(!tds.isEmpty()) {
                if(tds.size() < 3) {
                    //Check to see if TD's contains three cols.
                    Crashlytics.log("TD size < 3; TD size: " + tds.size() + ". <TR> contents: " + row.html());
                    Crashlytics.logException(new Exception());
                    continue;
                }

                TableRow tableRow = new TableRow();
                tableRow.setDateColumn(tds.get(0));
                tableRow.setDescriptionColumn(tds.get(1));
                tableRow.setAmountColumn(tds.get(2));

                // This changes the shared Document, so anything reading it afterwards sees the
                // description cell without its links.
                tableRow.getDescriptionColumn().select("a").remove(); //Remove link because we don't need it.

                tableRows.add(tableRow);
            }
        }

        return tableRows;
    }

    //Parses card information from the HTML page and stores it in the database.
    public Card getCardFromDocument(Document doc, User user) throws SQLException {
        Card card = null;
        Elements divs = doc.select(EL_CARD_DETAILS_DIV);

        //Iterate over card details.
        for(Element div : divs){
            String label = div.select("label").text().toLowerCase(Locale.ENGLISH);

            if(label.contains(LABEL_CARDNUMBER)) {
                card = getCard(user, div);
            } else if(label.contains(LABEL_BALANCE)){
                setBalance(card, div);
                break;
            }
        }

        // Only the last card number read is saved: a card found in the database is updated, and a
        // new one is inserted.
        if(card != null && card.isNew()) {
            this.cardDao.create(card);
        } else if(card != null) {
            this.cardDao.update(card);
        }

        return card;
    }

    private Card getCard(User user, Element div) {
        String cardnumber = div.select(".text").text();
        Card card = null;
        try {
            // A lookup error is logged and treated like a missing card, so a new Card marked as
            // new is built.
            card = cardDao.queryForId(cardnumber);
        } catch (SQLException e) {
            Crashlytics.logException(e);
        }
        if(card == null){
            card = new Card()
                    .isNew(true)
                    .setCardnumber(cardnumber)
                    .setUser(user);
        } else {
            card.setUser(user);
        }

        // Cleared on every parse, so a card whose balance was hidden before shows it again unless
        // setBalance finds the hidden marker once more.
        card.setBalanceHidden(false);

        return card;
    }

    private void setBalance(Card card, Element div) {
        // Example: a text shaped like 'X 12,50 (dd-MM-yyyy hh:mm)' loses its parentheses and
        // splits on spaces into four parts, with the amount 12,50 at index 1, the date at 2 and
        // the time at 3.
        String[] parts = div.select(".text").text().replace("(", "").replace(")", "").split(" ");

        // The hidden marker is checked on the raw text before the part count, so it takes effect
        // even when four parts are present.
        if(div.select(".text").text().contains(CARD_BALANCE_HIDDEN)){
            card.setBalanceHidden(true);
            Calendar cal = Calendar.getInstance(); //Create default date: January 1st, 2000.
            cal.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
            card.setLastUpdate(cal.getTime());
        } else if(parts.length >= 4) {
            card.setBalance(this.stringToBigDecimal(parts[1]));

            String lastUpdateDate = parts[2];
            String lastUpdateTime = parts[3];

            card.setLastUpdate(parseStringToDate(lastUpdateDate, lastUpdateTime));

        } else { //Save logs if the card balance was in another format than expected.
            // When neither case matches, the balance and last update keep whatever values the card
            // already had.
            Crashlytics.log("Unfamiliar type for card: " + div.select(".text").html());
            Crashlytics.logException(new Exception());
        }
    }

    /**
     * First tries the text with its comma turned into a decimal point, so '12,50' gives 12.50. If
     * that fails, each '-' becomes '00', so '12,-' gives 12.00, and anything still unparseable
     * gives 0. A leading minus, as in '-3,20', parses on the first try as -3.20.
     */
    private BigDecimal stringToBigDecimal(String input) {
        BigDecimal output;
        try {
            output = new BigDecimal(input.replace(",", "."));
        } catch (Exception ex) { //Try if amount contains minus sign
            try {
                output = new BigDecimal(input.replace(",", ".").replace("-", "00"));
            } catch (Exception ignored) {
                output = new BigDecimal("0");
            }
        }
        return output;
    }
}
