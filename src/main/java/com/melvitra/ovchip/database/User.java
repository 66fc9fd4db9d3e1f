package com.melvitra.ovchip.database;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An account on the card site. Its cards refer to it through their user_id column.
 */
@DatabaseTable(tableName = User.TABLE)
public class User {

    public final static String TABLE = "user";
    public final static String ID = "id";
    public final static String USERNAME = "username";
    public final static String PASSWORD = "password";

    @DatabaseField(generatedId = true, columnName = ID)
    private Integer id;
    @DatabaseField(columnName = USERNAME)
    private String username;
    @DatabaseField(columnName = PASSWORD)
    private String password;
    @ForeignCollectionField(eager = false)
    private ForeignCollection<Card> cards;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Lazy collection: iterating it keeps a database cursor open, so close its iterator when done.
     */
    public ForeignCollection<Card> getCards() {
        return cards;
    }
}
