/*
 * Turns a card's scraped transaction table rows into DbItem records. parse reverses the rows in
 * place and picks a builder by matching the lower-cased description text. Check-in rows become
 * trips flagged as having no check-out. A later check-out row searches the items built so far for
 * the matching open trip and completes it instead of adding a new item. Charges, automatic charges
 * and loaded products each become their own item. The dbItems field is the state shared between
 * parse and processCheckoutItem and is replaced on every parse call.
 */
package com.melvitra.ovchip.data;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DbItem;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

public class ParseDbItemHelper {
    /**
     * Items built by the current parse call; processCheckoutItem reads and modifies it, so it must
     * only run while parse is filling it.
     */
    private ArrayList<DbItem> dbItems;
    private Context context;

    public ParseDbItemHelper(Context context){
        this.context = context;
    }

    /**
     * Parses table rows and returns a list of DbItems filled with information
     */
    public ArrayList<DbItem> parse(Card card, ArrayList<ParseCardHelper.TableRow> rows){
        dbItems = new ArrayList<DbItem>();
        // Mutates the caller's list; the order matters because a check-out can only match a
        // check-in that was added to dbItems earlier in this loop.
        Collections.reverse(rows);
        int rowsCount = rows.size();
        for(int index =0; index < rowsCount; index ++) {
            ParseCardHelper.TableRow row = rows.get(index);
            String description = row.getDescriptionColumn().text().toLowerCase(Locale.ENGLISH);
            if (description.startsWith("check-uit")) {
                // Check-out rows add nothing themselves; they complete an existing trip, and the
                // returned item is not needed here.
                processCheckoutItem(row);
            } else if (description.startsWith("check-in")) {
                DbItem item = getCheckinItem(card, row);
                dbItems.add(item);
            } else if (description.contains("saldo opgeladen")) {
                DbItem item = buildChargeTransaction(card, row);
                dbItems.add(item);
            } else if (description.contains("saldo automatisch")) {
                //Don't do anything for the last row
                if(index < rowsCount -1) {
                    DbItem item = buildAutomaticCharge(card, row);
                    dbItems.add(item);
                }
            } else if(description.contains("product op kaart geladen")){
                DbItem item = buildProductLoadedItem(card, row);
                dbItems.add(item);
            } else if(description.startsWith("automatisch opladen gewijzigd") || description.startsWith("product stopgezet")) {
                //do nothing
            } else {
                //Give error unknown new type
                Crashlytics.log("New type; \n" +
                        "First column: " + row.getDateColumn().html() +
                        ", Second: " + row.getDescriptionColumn().html() +
                        ", Third: " + row.getAmountColumn().html());
                // The exception carries no message, so the row contents logged just above are what
                // identify the unknown type in the report; the row itself is skipped.
                Crashlytics.logException(new Exception());
            }
        }
        return dbItems;
    }

    private DbItem getCheckinItem(Card card, ParseCardHelper.TableRow row){
        //Data
        String[] descriptionLines = row.getDescriptionColumn().html().split("<br />");
        // Index 1 of the space-split description text is taken as the check-in time passed to
        // parseStringToDate.
        String[] splitDescription = row.getDescriptionColumn().text().split(" ");
        String[] checkInDetails = DbItem.getLocationAndCompanyFromString(DbItem.LINETYPE_MAIN, descriptionLines[0]);
        Date checkInDateTime = BaseDataHelper.parseStringToDate(row.getDateColumn().text(), splitDescription[1]);
        // Commas become dots and minus signs are dropped, so "-2,50" gives 2.50; unlike the charge
        // builders there is no zero fallback if parsing fails.
        BigDecimal amount = new BigDecimal(row.getAmountColumn().text().replace(",", ".").replace("-", ""));
        //Create a new DbItem
        DbItem item = new DbItem();
        item.setCard(card);
        item.setType(DbItem.TYPE_TRIP);
        // This flag is what processCheckoutItem searches for; a trip keeps it when no check-out
        // row ever matches.
        item.setSpecialCase(DbItem.SPECIALCASE_NOCHECKOUT);
        item.setAmount(amount);
        item.setCheckinLocation(checkInDetails[0]);
        item.setCompany(checkInDetails[1]);
        item.setDateTime(checkInDateTime);
        item.setCheckinDateTime(checkInDateTime);
        return item;
    }

    private DbItem processCheckoutItem(ParseCardHelper.TableRow row){
        DbItem item = null;
        //Get some basic information to work with
        String timeString = row.getDescriptionColumn().text().split(" ")[1];
        Date checkoutDateTime = BaseDataHelper.parseStringToDate(row.getDateColumn().text(), timeString);
        String[] descriptionLines = row.getDescriptionColumn().html().split("<br />");
        String[] checkOutDetails = DbItem.getLocationAndCompanyFromString(DbItem.LINETYPE_MAIN, descriptionLines[0]);
        // The second html line holds the check-in location and company, read as a sub line, and
        // these are the keys used to find the open trip.
        String[] checkInDetails = DbItem.getLocationAndCompanyFromString(DbItem.LINETYPE_SUB, descriptionLines[1]);
        //Get the DbItem from the list that matches the subline
        if(dbItems.size() != 0) {
            int startIndex = dbItems.size() - 1;
            // Searching backwards means that, with two open trips from the same location and
            // company, the most recently added one is closed.
            for (int i = startIndex; i >= 0; i--) {
                DbItem tempItem = dbItems.get(i);
                if( tempItem.getSpecialCase() == DbItem.SPECIALCASE_NOCHECKOUT &&
                        checkInDetails[0].equals(tempItem.getCheckinLocation()) &&
                        checkInDetails[1].equals(tempItem.getCompany())) {
                    // Clearing the flag stops a second check-out row from matching the same trip.
                    tempItem.setSpecialCase(DbItem.SPECIALCASE_NONE);
                    item = tempItem;
                    break;
                }
            }
        }
        //Set the values of the returned item
        if(item != null) {
            // Stays null unless a product line is present.
            String details = null;
            item.setCheckoutLocation(checkOutDetails[0]);
            item.setCheckoutDateTime(checkoutDateTime);
            BigDecimal amount;
            // With three lines the third holds the cost; otherwise the third line is the product
            // line and the fourth holds the cost.
            if(descriptionLines.length == 3){
                amount = amountLineToBigDecimal(descriptionLines[2]);
            } else {
                amount = amountLineToBigDecimal(descriptionLines[3]);
                // Jsoup strips any tags, and the text after "Product:" becomes the details.
                String[] productLine = Jsoup.parse(descriptionLines[2]).text().split("Product:");
                if(productLine.length >= 2){
                    details = productLine[1].trim();
                }
            }
            // The cost from the check-out row replaces the amount stored at check-in.
            item.setAmount(amount);
            item.setDetails(details);
        }
        // Null when no open trip matched; the check-out row is then effectively dropped.
        return item;
    }

    private DbItem buildAutomaticCharge(Card card, ParseCardHelper.TableRow row){
        BigDecimal amount;
        try{
            // The sign is kept here, so "-10,00" becomes -10.00; unparsable text gives zero.
            amount = new BigDecimal(row.getAmountColumn().text().replace(",", "."));
        }catch (NumberFormatException ex){
            amount = new BigDecimal(0);
        }

        Date date = getDateFromString(row.getDateColumn().text());
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The time is cleared to midnight, so a row dated 05-03-2020 gets 05-03-2020 00:00:00.000
        // as both date-time and check-in date-time.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        DbItem item = new DbItem();
        item.setCard(card)
                .setType(DbItem.TYPE_MUTATION)
                .setSpecialCase(DbItem.SPECIALCASE_AUTOCHARGE)
                .setCompany(context.getResources().getString(R.string.empty))
                .setDateTime(cal.getTime())
                .setCheckinDateTime(cal.getTime())
                .setAmount(amount);
        return item;
    }

    private DbItem buildChargeTransaction(Card card, ParseCardHelper.TableRow row){
        DbItem item = new DbItem();

        //Get details
        String company;
        String[] descriptionLines = row.getDescriptionColumn().html().split("<br />");
        // The company is the text after the first "Gekocht bij" on the third html line; without
        // that line or marker the unknown-company string is used.
        if(descriptionLines.length >= 3){
            String companyParts[] = descriptionLines[2].split("Gekocht bij");
            if(companyParts.length >= 2) {
                company = companyParts[1];
            } else {
                company = context.getResources().getString(R.string.company_unknown);
            }
        } else {
            company = context.getResources().getString(R.string.company_unknown);
        }
        //Get details and filter
        Date mutationDate = getDateFromString(row.getDateColumn().text());
        if(descriptionLines.length >= 2) { //the time is on the second line, otherwise on the third
            Date newDate = setTimeToDate(mutationDate, descriptionLines[1]);
            // setTimeToDate returns the same date when the line is not a time, and equality
            // detects that. A second line of "00:00" also leaves the midnight date unchanged, so
            // the third line is tried too.
            if (newDate.equals(mutationDate) && descriptionLines.length >= 3) {
                newDate = setTimeToDate(mutationDate, descriptionLines[2]);
            }
            mutationDate = newDate;
        }
        item.setCard(card)
                .setType(DbItem.TYPE_MUTATION)
                .setDateTime(mutationDate)
                .setCompany(company);
        BigDecimal amount;
        try {
            // As with automatic charges, the sign is kept and unparsable text falls back to zero.
            amount = new BigDecimal(row.getAmountColumn().text().replace(",", "."));
        }catch(NumberFormatException ex){
            amount = new BigDecimal(0);
        }
        item.setAmount(amount);
        return item;
    }

    /**
     * Loaded products always carry a zero amount; the details, time and seller are read from fixed
     * html line positions that depend on the line count.
     */
    private DbItem buildProductLoadedItem(Card card, ParseCardHelper.TableRow row){
        DbItem item = new DbItem();
        String[] boughtAtLine;

        item.setCard(card)
                .setType(DbItem.TYPE_PRODUCTLOADED)
                .setAmount( new BigDecimal(0) );

        String[] descriptionLines = row.getDescriptionColumn().html().split("<br />");
        Date date = getDateFromString(row.getDateColumn().text());

        if( descriptionLines.length >= 5 ){
            // The check ignores case, but the split needs the exact "Gekocht bij" spelling;
            // otherwise it yields one part and the company is unknown.
            if(descriptionLines[4].toLowerCase(Locale.ENGLISH).contains("gekocht bij")) {
                boughtAtLine = Jsoup.parse(descriptionLines[4]).text().split("Gekocht bij");
                if (boughtAtLine.length >= 2) {
                    item.setCompany(boughtAtLine[1].trim());
                } else {
                    item.setCompany(context.getResources().getString(R.string.company_unknown));
                }
            } else {
                item.setCompany(context.getResources().getString(R.string.company_unknown));
            }
            Date datetime = setTimeToDate(date, descriptionLines[3]);
            item.setDateTime(datetime);
            item.setDetails(descriptionLines[1].trim() + "\n" + descriptionLines[2].trim());

        } else if(descriptionLines.length == 4){
            if(descriptionLines[3].toLowerCase(Locale.ENGLISH).contains("gekocht bij")) {
                boughtAtLine = Jsoup.parse(descriptionLines[3]).text().split("Gekocht bij");
                if (boughtAtLine.length >= 2) {
                    item.setCompany(boughtAtLine[1].trim());
                } else {
                    item.setCompany(context.getResources().getString(R.string.company_unknown));
                }
            }
            Date datetime = setTimeToDate(date, descriptionLines[2]);
            item.setDateTime(datetime);
            item.setDetails(descriptionLines[1].trim());
        } else {
            // With three or fewer lines only the row date and the unknown company are used.
            item.setDateTime(date);
            item.setCompany(context.getResources().getString(R.string.company_unknown));
        }
        return item;
    }

    private BigDecimal amountLineToBigDecimal(String amountLine){
        BigDecimal amount = new BigDecimal("0.00");
        // Splits on single spaces and uses the third token, so "a b 3,20" gives 3.20; fewer than
        // three tokens gives 0.00, and a non-numeric third token throws.
        String[] travelCostLine = amountLine.trim().split(" ");
        if(travelCostLine.length >= 3){
            amount = new BigDecimal(travelCostLine[2].replace(",", "."));
        }
        return amount;
    }

    private Date setTimeToDate(Date date, String time){
        // Accepts H:MM or HH:MM with hours 0 to 23; matches() needs the whole trimmed string to
        // fit, so "08:15 uur" leaves the date unchanged.
        String timeMatchString = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
        String s = time.trim();
        Pattern p = Pattern.compile(timeMatchString, Pattern.CASE_INSENSITIVE);
        if(p.matcher(s).matches()){
            // Only hour and minute are replaced; seconds and milliseconds come from the input
            // date.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            Integer hour = Integer.parseInt(s.split(":")[0]);
            Integer minute = Integer.parseInt(s.split(":")[1]);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            date = cal.getTime();
        }
        return date;
    }

    private Date getDateFromString(String date){
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Date parsedDate;
        try{
            parsedDate = sdf.parse(date);
        }catch(ParseException ex){
            Crashlytics.log("Did not match format dd-MM-yyyy: " + date);
            Crashlytics.logException(ex);
            // On a format mismatch the error is logged and the current date-time is used, so the
            // row appears dated now.
            parsedDate = new Date();
        }
        return parsedDate;
    }
}
