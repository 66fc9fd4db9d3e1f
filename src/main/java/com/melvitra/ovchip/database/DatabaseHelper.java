/*
 * Opens the app's SQLite database through OrmLite, creating the item, card and user tables on
 * first use. It brings older schemas up to the current version with ALTER TABLE statements. The
 * three DAO getters create their DAO on first call and cache it in a field, and onUpgrade uses the
 * same getters to run its raw SQL. Any SQLException during create or upgrade is rethrown
 * unchecked.
 */
package com.melvitra.ovchip.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static String DB_NAME = "ovchip_db";
    /**
     * Raising this number makes Android call onUpgrade with the old and new values on the next
     * open.
     */
    private static int DB_VERSION = 5;

    // Database tables
    private Dao<DbItem, Integer> itemDao = null;
    private Dao<Card, String> cardDao = null;
    private Dao<User, Integer> userDao = null;

    // Construct parent class
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
	public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
		try {
            TableUtils.createTable(connectionSource, DbItem.class);
            TableUtils.createTable(connectionSource, Card.class);
            TableUtils.createTable(connectionSource, User.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
	}

    /**
     * The steps add up according to the old version. From 1 it adds the balance flags, item
     * details, card name and weight, then the user pass column. From 2 it adds name, weight and
     * the pass column. From 3 it adds only name and weight, and from 4 nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Upgrades from version 3 and lower
            if (oldVersion < 4) {

                Dao<Card, String> cdao = getCardDao();

                if (oldVersion == 1) {
                    // Upgrade version <= 1
                    cdao.executeRaw("ALTER TABLE `" + Card.TABLE + "` ADD COLUMN " + Card.BALANCE_HIDDEN + " BOOLEAN DEFAULT 0;");
                    cdao.executeRaw("ALTER TABLE `" + Card.TABLE + "` ADD COLUMN " + Card.BALANCE_ALERTED_LOW + " BOOLEAN DEFAULT 0;");

                    Dao<DbItem, Integer> idao = getItemDao();
                    idao.executeRaw("ALTER TABLE `" + DbItem.TABLE + "` ADD COLUMN " + DbItem.DETAILS + " TEXT;");
                }

                cdao.executeRaw("ALTER TABLE `" + Card.TABLE + "` ADD COLUMN " + Card.NAME + " TEXT");
                cdao.executeRaw("ALTER TABLE `" + Card.TABLE + "` ADD COLUMN " + Card.WEIGHT + " INT DEFAULT -1");
            }

            // Upgrades version 2 and lower              
            if (oldVersion < 3) {
                // Upgrade version < 3
                Dao<User, Integer> udao = getUserDao();
                udao.executeRaw("ALTER TABLE `user` ADD COLUMN pass_encrypted BOOLEAN DEFAULT 1");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the card DAO on the first call and returns the same instance afterwards; the item
     * and user getters below work the same way.
     */
    public Dao<Card, String> getCardDao() throws SQLException {
        if (cardDao == null) {
            cardDao = getDao(Card.class);
        }
        return cardDao;
    }

    public Dao<DbItem, Integer> getItemDao() throws SQLException {
        if (itemDao == null) {
            itemDao = getDao(DbItem.class);
        }
        return itemDao;
    }

    public Dao<User, Integer> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = getDao(User.class);
        }
        return userDao;
    }
}
