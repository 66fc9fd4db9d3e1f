/*
 * Models one card transaction, either a balance change, a trip or a loaded product, stored by
 * OrmLite in the transactions table and linked to its Card. Trip details arrive as HTML lines. The
 * static parser strips the markup with Jsoup and splits the text into a location and a company,
 * and setLocationAndCompany stores them as check-in or check-out data. The object also travels as
 * a Parcelable, where each optional field is preceded by a presence byte and the card is nested as
 * its own parcel.
 */
package com.melvitra.ovchip.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Date;

import org.jsoup.Jsoup;

@DatabaseTable(tableName = DbItem.TABLE)
public class DbItem implements Parcelable {

	public DbItem() {

	}
	
	/**
	 * Reads values in the same order writeToParcel writes them. Each optional field is read only
	 * when its preceding byte is 1, so both methods must change together.
	 */
	public DbItem(Parcel in) {

		this.id = in.readInt();
		this.hash = in.readString();
		this.type = in.readInt();
		this.specialCase = in.readInt();
		this.notified = (in.readInt() == 1) ? true:false;
		// The amount returns from a double and is given a scale of two decimals.
		this.amount = BigDecimal.valueOf(in.readDouble()).setScale(2);
		this.company = in.readString();
		this.details = in.readString();
		this.dateTime = new Date(in.readLong());
		
		if (in.readByte() == 1) {
            this.checkinLocation = in.readString();
        }
		
		if (in.readByte() == 1) {
            this.checkoutLocation = in.readString();
		}
		
		if (in.readByte() == 1) {
            this.checkinDateTime = new Date(in.readLong());
		}

		if (in.readByte() == 1) {
            this.checkoutDateTime = new Date(in.readLong());
        }

		if (in.readByte() == 1) {
			this.card = in.readParcelable(Card.class.getClassLoader());
		}
	}
	
	public final static String TABLE = "ovchipTransactions";
	public final static String ID = "id";
	public final static String HASH = "hash";
	public final static String TYPE = "type";
	public final static String SPECIALCASE = "special_case";
	public final static String NOTIFIED = "user_notified";
	public final static String AMOUNT = "amount";
	public final static String DATETIME = "datetime";
	public final static String COMPANY = "company";
	public final static String DETAILS = "details";
	public final static String CARD = "card_id";
	public final static String CHECKIN_LOCATION = "checkin_location";
	public final static String CHECKOUT_LOCATION = "checkout_location";
	public final static String CHECKIN_DATETIME = "checkin_datetime";
	public final static String CHECKOUT_DATETIME = "checkout_datetime";
	
	/**
	 * Values for the type column; hasCheckin and isCheckedOut answer true only for TYPE_TRIP.
	 */
	public final static int TYPE_MUTATION = 0;
	public final static int TYPE_TRIP = 1;
	public final static int TYPE_PRODUCTLOADED = 2;

    // Special cases
    public final static Integer SPECIALCASE_NONE = 0;
    public final static Integer SPECIALCASE_NOCHECKIN = 1;
    public final static Integer SPECIALCASE_AUTOCHARGE = 2;
    public final static Integer SPECIALCASE_NOCHECKOUT = 3;

    // Line types in transaction line
	public static int LINETYPE_MAIN = 0;
	public static int LINETYPE_SUB = 1;
	
	// Line type to differ checkin information from checkout information
	public static int LINE_CHECKOUT = 2;
	public static int LINE_CHECKIN = 3;

	/**
	 * Generated by the database on insert, so it stays null until the row is saved.
	 */
	@DatabaseField(generatedId = true, columnName = ID)
	private Integer id;
	@DatabaseField(columnName = HASH)
	private String hash;
	@DatabaseField(columnName = TYPE)
	private Integer type;
	@DatabaseField(columnName = SPECIALCASE)
	private Integer specialCase = SPECIALCASE_NONE;
    @DatabaseField(columnName = NOTIFIED)
    private Boolean notified = false;
	@DatabaseField(columnName = AMOUNT)
	private BigDecimal amount;
	@DatabaseField(columnName = COMPANY)
	private String company;
	@DatabaseField(canBeNull = true, columnName = DETAILS)
	private String details;
	/**
	 * Dates are stored as text with minute precision, so seconds are lost on a save and reload.
	 */
	@DatabaseField(columnName = DATETIME, format="yyyy-MM-dd HH:mm", dataType = DataType.DATE_STRING) 
	private Date dateTime;
	@DatabaseField(columnName = CHECKIN_LOCATION)
	private String checkinLocation;
	@DatabaseField(canBeNull = true, columnName = CHECKOUT_LOCATION)
	private String checkoutLocation;
	@DatabaseField(columnName = CHECKIN_DATETIME, format="yyyy-MM-dd HH:mm", dataType = DataType.DATE_STRING)
	private Date checkinDateTime;
	@DatabaseField(canBeNull = true, columnName = CHECKOUT_DATETIME, format="yyyy-MM-dd HH:mm", dataType = DataType.DATE_STRING)
	private Date checkoutDateTime;
	/**
	 * Loading an item also loads its card row, because this foreign field refreshes itself.
	 */
	@DatabaseField(foreign = true, columnName = CARD, foreignAutoRefresh = true)
	private Card card;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	public String getHash() {
		return hash;
	}

	public DbItem setHash(String hash) {
		this.hash = hash;

		return this;
	}

	public Integer getType() {
		return type;
	}

	public DbItem setType(Integer type) {
		this.type = type;

		return this;
	}
	
	public int getSpecialCase() {
		return specialCase;
	}

	public DbItem setSpecialCase(int specialCase) {
		this.specialCase = specialCase;

		return this;
	}

    public Boolean getNotified() {
		return notified;
	}

	public DbItem setNotified(Boolean notified) {
		this.notified = notified;

		return this;
	}

	public Card getCard() {
		return card;
	}

	public DbItem setCard(Card card) {
		this.card = card;

		return this;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public DbItem setAmount(BigDecimal amount) {
		this.amount = amount;
		
		return this;
	}
	
	/**
	 * Takes the third space-separated token as the amount, turning a decimal comma into a point,
	 * e.g. "Reis kosten 2,35" gives 2.35. With fewer than three tokens the amount is 0.00.
	 * Repeated spaces create empty tokens and shift the position.
	 */
	public void setAmount(String amountLine) {
		BigDecimal amount = new BigDecimal("0.00");
		
		// Slice up the travel cost line
		String[] travelCostLine = amountLine.trim().split(" ");

		// Only a line with at least three elements carries an amount
		if (travelCostLine.length >= 3) {
			amount = new BigDecimal(travelCostLine[2].replace(",", "."));
		}
		
		this.setAmount(amount);
	}

	public String getCompany() {
		return company;
	}

	/**
	 * A null company leaves the current value in place instead of clearing it; the detail and
	 * location setters follow the same rule.
	 */
	public DbItem setCompany(String company) {
		if (company != null) {
			this.company = company.trim();
		}
		
		return this;
	}
	
	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		if (details != null) {
			this.details = details.trim();
		}
	}

	public Date getDateTime() {
		return dateTime;
	}

	public DbItem setDateTime(Date dateTime) {
		this.dateTime = dateTime;
		
		return this;
	}
	
	/**
	 * True only for trips that have a check-in time; hasCheckout delegates to isCheckedOut, which
	 * makes the same check on the check-out time.
	 */
	public boolean hasCheckin() {
		return (this.type == TYPE_TRIP && this.checkinDateTime != null);
	}
	
	public boolean hasCheckout() {
		return this.isCheckedOut();
	}
	
	public boolean isCheckedOut() {
		return (this.type == TYPE_TRIP && this.checkoutDateTime != null);
	}

	public String getCheckinLocation() {
		return checkinLocation;
	}

	public DbItem setCheckinLocation(String checkinLocation) {
		if (checkinLocation != null) {
			this.checkinLocation = checkinLocation.trim();
		}
		
		return this;
	}

	public String getCheckoutLocation() {
		return checkoutLocation;
	}

	public DbItem setCheckoutLocation(String checkoutLocation) {
		if (checkoutLocation != null) {
			this.checkoutLocation = checkoutLocation.trim();
		}
		
		return this;
	}

	public Date getCheckinDateTime() {
		return checkinDateTime;
	}

	public DbItem setCheckinDateTime(Date checkinDateTime) {
		this.checkinDateTime = checkinDateTime;
		
		return this;
	}

	public Date getCheckoutDateTime() {
		return checkoutDateTime;
	}
	
	public DbItem setCheckoutDateTime(Date checkoutDateTime) {
		this.checkoutDateTime = checkoutDateTime;
		
		return this;
	}
	
	/*
	 * Takes an HTML line, parses its HTML away and returns only the location and company of the line
	 * @return String array with location and company (on their respective places)
	 */
	public static String[] getLocationAndCompanyFromString(int linetype, String wrapped_line) {
		
		// Parse HTML line
		String line = Jsoup.parse(wrapped_line).text();
		
		// After Jsoup turns the HTML into plain text, shielded lines get two fixed placeholders.
		// Otherwise the leading words are dropped and the rest is split on "bij". For example, a
		// main line "Check-in 08:15 Utrecht Centraal bij NS" keeps "Utrecht Centraal bij NS" and
		// yields {"Utrecht Centraal", "NS"}.
		String[] line_location_company;
		
		// Send back placeholders when the line is shielded ('afgeschermd')
		if (line.contains("afgeschermd")) {
			line_location_company = new String[] {"Locatie afgeschermd", "Vervoerder afgeschermd"};
		} else {

			String[] words = line.trim().split(" ");
			
			// Use a stringbuilder to join all parts from the "words" together
			StringBuilder sb = new StringBuilder();
			// Main lines carry two words before the location and sub lines one, so joining starts
			// after them.
			int firstWord = (linetype == LINETYPE_MAIN ? 2 : 1);
			
			for (int j = firstWord; j < words.length; j++) {
				// Puts a single space between kept words, none before the first.
				if (j > firstWord) {
					sb.append(" ");
				}

				sb.append(words[j]);
			}

			// Split by "bij", this way we know that the company is behind 'bij' and destination comes first
			line_location_company = sb.toString().split("bij");
			
			// Trim whitespace of all elements in the location array
			for (int i = 0; i < line_location_company.length; i++) {
				// Removes the spaces left around each part of the split on "bij".
				line_location_company[i] = line_location_company[i].trim();
			}
		}
		

		return line_location_company;
	}

	/*
	 * Takes an HTML line and stores its location and company as checkin or checkout information
	 */
	public DbItem setLocationAndCompany(int linetype, int type, String line) {

        // Expects the parsed array to hold a location at index 0 and a company at index 1. A type
        // other than the two line constants leaves the item unchanged.
        String[] locationAndCompany = getLocationAndCompanyFromString(linetype, line);

		// Adds company and location to the DB item
		if (type == LINE_CHECKIN) {
			this.setCheckinLocation(locationAndCompany[0]);
			this.setCompany(locationAndCompany[1]);
		} else if (type == LINE_CHECKOUT) {
			this.setCheckoutLocation(locationAndCompany[0]);
			this.setCompany(locationAndCompany[1]);
		}
        
		return this;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Fixed fields come first, then for each optional field a byte of 1 or 0, followed by the
		// value only when it is present. The order must match the Parcel constructor.
		dest.writeInt(this.id);
		dest.writeString(this.hash);
		dest.writeInt(this.type);
		dest.writeInt(this.specialCase);
		dest.writeInt(this.notified ? 1 : 0);
		dest.writeDouble(this.amount.doubleValue());
		dest.writeString(this.company);
		dest.writeString(this.details);
		dest.writeLong(this.dateTime.getTime());
		
		dest.writeByte((byte) (checkinLocation == null ? 0 : 1));

		if (checkinLocation != null) {
            dest.writeString(this.checkinLocation);
        }
		
		dest.writeByte((byte) (checkoutLocation == null ? 0 : 1));

		if (checkoutLocation != null) {
            dest.writeString(this.checkoutLocation);
		}
		
		dest.writeByte((byte) (checkinDateTime == null ? 0 : 1));

		if (checkinDateTime != null) {
            dest.writeLong(this.checkinDateTime.getTime());
		}
		
		dest.writeByte((byte) (checkoutDateTime == null ? 0 : 1));

		if (checkoutDateTime != null) {
            dest.writeLong(this.checkoutDateTime.getTime());
        }
		
		dest.writeByte((byte) (card == null ? 0 : 1));

		if (card != null) {
            // The card is written as a nested parcel carrying only its scalar fields, not its user
            // or items.
            dest.writeParcelable(this.card, flags);
        }
	}
	
    /**
     * Used by Android to rebuild single items and item arrays from a parcel.
     */
    public static final Parcelable.Creator CREATOR
	= new Parcelable.Creator<DbItem>() {
		@Override
		public DbItem createFromParcel(Parcel in) {
		    return new DbItem(in);
		}
		
		@Override
		public DbItem[] newArray(int size) {
		    return new DbItem[size];
		}
	};
}
