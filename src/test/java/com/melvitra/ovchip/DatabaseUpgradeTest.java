/*
 * Checks DatabaseHelper's upgrade path for old schema versions 1 to 3. For each version,
 * writeOldDatabase writes a SQLite file at the app's ovchip_db path with that version's tables and
 * one row per table. A new DatabaseHelper then opens the file, which must upgrade it to version 5.
 * The test reads the rows back through the DAOs, writes to the added columns, and checks
 * pass_encrypted and the final version.
 */
package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    /**
     * Writes the database as the app at this version left it: the tables of the version-5
     * classes without the columns that onUpgrade adds, a row in each, and the version number.
     */
    private static void writeOldDatabase(File file, int version) {
        // The old file is deleted first so tables from the previous loop pass do not remain, since
        // the CREATE TABLE statements would fail on an existing table.
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // balance_hidden and lowBalanceAlerted exist from version 2 on; a version-1 card table
        // lacks them.
        String since2 = version > 1 ? "`balance_hidden` BOOLEAN DEFAULT 0, `lowBalanceAlerted` BOOLEAN DEFAULT 0, " : "";
        // Only version 3 has pass_encrypted, with default 1. For versions 1 and 2 the upgrade has
        // to add it, and the test later expects 1 for all three.
        db.execSQL("CREATE TABLE `user` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `username` VARCHAR, `password` VARCHAR"
                + (version == 3 ? ", `pass_encrypted` BOOLEAN DEFAULT 1)" : ")"));
        db.execSQL("CREATE TABLE `card` (`cardnumber` VARCHAR, `user_id` INTEGER NOT NULL, `balance` VARCHAR, " + since2
                + "`last_update` VARCHAR, PRIMARY KEY (`cardnumber`))");
        db.execSQL("CREATE TABLE `ovchipTransactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `hash` VARCHAR, `type` INTEGER, "
                + "`special_case` INTEGER, `user_notified` BOOLEAN, `amount` VARCHAR, `company` VARCHAR, "
                + (version > 1 ? "`details` VARCHAR, " : "") + "`datetime` VARCHAR, `checkin_location` VARCHAR, "
                + "`checkout_location` VARCHAR, `checkin_datetime` VARCHAR, `checkout_datetime` VARCHAR, `card_id` VARCHAR)");
        db.execSQL("INSERT INTO `user` (`username`, `password`) VALUES ('reiziger', 'geheim123')");
        db.execSQL("INSERT INTO `card` (`cardnumber`, `user_id`, `balance`, `last_update`) VALUES ('3528 0123', 1, '12.50', '2024-03-05 14:30')");
        db.execSQL("INSERT INTO `ovchipTransactions` (`type`, `special_case`, `user_notified`, `amount`, `company`, `datetime`, "
                + "`card_id`) VALUES (0, 0, 0, '20.00', 'Kiosk', '2024-03-05 14:30', '3528 0123')");
        // Stores SQLite's user_version, which the helper compares with its own version to decide
        // that onUpgrade must run.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void oldDatabasesGainTheNewColumnsAndKeepTheirRows() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (int version = 1; version <= 3; version++) {
            writeOldDatabase(app.getDatabasePath("ovchip_db"), version);
            DatabaseHelper helper = new DatabaseHelper(app);
            Card card = helper.getCardDao().queryForId("3528 0123");
            DbItem item = helper.getItemDao().queryForAll().get(0);
            // After the upgrade, the balance, user and transaction are kept. The card has no
            // stored name, so it reads as *0123, with weight -1 and balance not hidden, and the
            // new details value is null.
            assertEquals("12.50 *0123 -1 false reiziger Kiosk null", card.getBalance() + " " + card.getName() + " " + card.getWeight()
                    + " " + card.isBalanceHidden() + " " + helper.getUserDao().queryForId(1).getUsername() + " " + item.getCompany()
                    + " " + item.getDetails());

            // Writing the name and details shows the added columns accept updates, not just that
            // they exist.
            card.setName("Work");
            helper.getCardDao().update(card);
            item.setDetails("Dal Voordeel");
            helper.getItemDao().update(item);
            assertEquals("Work", helper.getCardDao().queryForId("3528 0123").getName());
            assertEquals("1", helper.getReadableDatabase().compileStatement("SELECT pass_encrypted FROM user").simpleQueryForString());
            assertEquals(5, helper.getReadableDatabase().getVersion());
            // Closing releases the file so the next pass can delete and rewrite it.
            helper.close();
        }
    }
}
