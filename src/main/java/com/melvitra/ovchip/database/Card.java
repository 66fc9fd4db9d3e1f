/*
 * Represents one stored travel card, mapped by OrmLite to the card table and keyed by its card
 * number, with balance, display name, sort weight and alert flags. A card belongs to a User and
 * owns a lazily loaded collection of DbItem rows. The same object can be passed between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must keep the same field
 * order, and only scalar fields travel, so user and items are null on the receiving side.
 */
package com.melvitra.ovchip.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

@DatabaseTable(tableName = Card.TABLE)
public class Card implements Parcelable {

    public Card() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The balance comes back through
     * a double and is set to two decimals, and boolean flags travel as ints where 1 means true.
     */
    @SuppressWarnings( "deprecation" )
    public Card(Parcel in) {

        this.cardnumber = in.readString();
        this.balance = BigDecimal.valueOf(in.readDouble())
                .setScale(2);
        this.balanceHidden = (in.readInt() == 1);
        this.lowBalanceAlerted = (in.readInt() == 1);
        long lastUpdate = in.readLong();
        // -1 stands for a card without a last update.
        this.lastUpdate = lastUpdate == -1 ? null : new Date(lastUpdate);
        this.name = in.readString();
        this.weight = in.readInt();
        this.isNew = (in.readInt() == 1);
    }

    /**
     * Table and column names, shared by the annotations below and by the raw ALTER TABLE
     * statements in DatabaseHelper, so renaming one changes the schema.
     */
    public final static String TABLE = "card";
    public final static String CARDNUMBER = "cardnumber";
    public final static String USER = "user_id";
    public final static String BALANCE = "balance";
    public final static String LASTUPDATE = "last_update";
    public final static String NAME = "name";
    public final static String WEIGHT = "weight";
    public final static String BALANCE_HIDDEN = "balance_hidden";
    public final static String BALANCE_ALERTED_LOW = "lowBalanceAlerted";

    /**
     * The card number, spaces included, is the primary key, and equals and getId both depend on
     * it.
     */
    @DatabaseField(columnName = CARDNUMBER, id = true)
    private String cardnumber;
    @DatabaseField(canBeNull = false, columnName = USER, foreign = true)
    private User user;
    @DatabaseField(columnName = BALANCE)
    private BigDecimal balance = new BigDecimal(0);
    @DatabaseField(columnName = BALANCE_HIDDEN)
    private Boolean balanceHidden = false;
    @DatabaseField(columnName = BALANCE_ALERTED_LOW)
    private Boolean lowBalanceAlerted = false;
    /**
     * Filled by OrmLite from DbItem rows whose card column points here. It is not loaded until
     * accessed, and it is not parcelled.
     */
    @ForeignCollectionField(eager = false)
    private Collection<DbItem> items;
    @DatabaseField(canBeNull = true, columnName = LASTUPDATE, format = "yyyy-MM-dd HH:mm", dataType = DataType.DATE_STRING)
    private Date lastUpdate;
    @DatabaseField(canBeNull = true, columnName = NAME)
    private String name;
    /**
     * Freshly created tables default this column to 50, while DatabaseHelper's upgrade adds it
     * with default -1 for existing rows.
     */
    @DatabaseField(canBeNull = true, columnName = WEIGHT, defaultValue = "50")
    private Integer weight = 50;
    /**
     * Not a database column, so it lives only in memory and in parcels.
     */
    private Boolean isNew = false;

    /**
     * Strips the spaces and parses the rest as a number, e.g. "3528 0000 1234 5678" gives
     * 3528000012345678.
     */
    public Long getId() {
        return Long.valueOf(cardnumber.replace(" ", ""));
    }

    public String getCardnumber() {
        return this.cardnumber;
    }

    /**
     * Masks all but the last space-separated group, e.g. "3528 0000 1234 5678" gives "*5678". A
     * number without spaces is returned whole after the star, and a missing number gives "*0000".
     */
    public String getPublicCardNumber() {
        String number;
        if (this.cardnumber == null) {
            number = "*0000";
        } else {
            String[] cardNumber = this.cardnumber.split(" ");
            if (cardNumber.length > 0) {
                number = "*" + cardNumber[(cardNumber.length) - 1];
            } else {
                number = "*0000";
            }
        }

        return number;
    }

    public Card setCardnumber(String cardnumber) {
        this.cardnumber = cardnumber;

        return this;
    }

    public User getUser() {
        return this.user;
    }

    public Card setUser(User user) {
        this.user = user;

        return this;
    }

    public BigDecimal getBalance() {
        return this.balance;
    }

    public Card setBalance(BigDecimal balance) {
        this.balance = balance;

        return this;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public Card setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;

        return this;
    }

    /**
     * Since getPublicCardNumber never returns null, neither does this method.
     */
    public String getName() {

        // Return card number when there is no name
        return (this.name == null || this.name.length() == 0) ? getPublicCardNumber() : this.name;
    }

    public void setName(String cardName) {
        this.name = cardName;
    }

    /**
     * A null weight is replaced by -1 and stored back in the field, so the unboxing in the return
     * cannot hit null.
     */
    public int getWeight() {
        if (this.weight == null) { //Just to make sure
            this.weight = -1;
        }

        return this.weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public Collection<DbItem> getItems() {
        return this.items;
    }

    /**
     * Two cards are equal when their card numbers match, whatever their balance or name.
     */
    @Override
    public boolean equals(Object another) {
        if (another == null || !(another instanceof Card)) {
            return false;
        } else {
            return this.cardnumber.equals(((Card) another).cardnumber);
        }
    }

    public Boolean isBalanceHidden() {
        return balanceHidden;
    }

    public void setBalanceHidden(Boolean balanceHidden) {
        this.balanceHidden = balanceHidden;
    }

    public Boolean isLowBalanceAlerted() {
        return lowBalanceAlerted;
    }

    public void setLowBalanceAlerted(Boolean lowBalanceAlerted) {
        this.lowBalanceAlerted = lowBalanceAlerted;
    }

    public Boolean isNew() {
        return isNew;
    }

    /**
     * Fluent setter for the in-memory new flag, returning this for chaining.
     */
    public Card isNew(Boolean isNew) {
        this.isNew = isNew;

        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The last update is written as -1 when absent, which the Parcel constructor turns back into
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cardnumber);
        dest.writeDouble(this.balance.doubleValue());
        dest.writeInt(this.balanceHidden ? 1 : 0);
        dest.writeInt(this.lowBalanceAlerted ? 1 : 0);
        dest.writeLong(this.lastUpdate == null ? -1 : this.lastUpdate.getTime());
        dest.writeString(this.name);
        dest.writeInt(this.weight);
        dest.writeInt(this.isNew ? 1 : 0);
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
