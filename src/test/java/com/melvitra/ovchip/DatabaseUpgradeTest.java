package com.melvitra.ovchip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;
import com.melvitra.ovchip.database.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    /**
     * Writes the database as the app at this version left it: the tables of the version-5
     * classes without the columns that onUpgrade adds, one row in each, and the version number.
     */
    private static void writeOldDatabase(File file, int version) {
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE `user` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `username` VARCHAR, `password` VARCHAR"
                + (version == 3 ? ", `pass_encrypted` BOOLEAN DEFAULT 1)" : ")"));
        db.execSQL("CREATE TABLE `card` (`cardnumber` VARCHAR, `user_id` INTEGER NOT NULL, `balance` VARCHAR, "
                + (version > 1 ? "`balance_hidden` BOOLEAN, `lowBalanceAlerted` BOOLEAN, " : "")
                + "`last_update` VARCHAR, PRIMARY KEY (`cardnumber`))");
        db.execSQL("CREATE TABLE `ovchipTransactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `hash` VARCHAR, `type` INTEGER, "
                + "`special_case` INTEGER, `user_notified` BOOLEAN, `amount` VARCHAR, `company` VARCHAR, "
                + (version > 1 ? "`details` VARCHAR, " : "")
                + "`datetime` VARCHAR, `checkin_location` VARCHAR, `checkout_location` VARCHAR, `checkin_datetime` VARCHAR, "
                + "`checkout_datetime` VARCHAR, `card_id` VARCHAR)");
        db.execSQL("INSERT INTO `user` (`username`, `password`) VALUES (?, ?)", new Object[]{"reiziger", "geheim123"});
        db.execSQL("INSERT INTO `card` (`cardnumber`, `user_id`, `balance`, `last_update`) VALUES (?, 1, ?, ?)",
                new Object[]{"3528 0123 4567 8901", "12.50", "2024-03-05 14:30"});
        if (version > 1) {
            db.execSQL("UPDATE `card` SET `balance_hidden` = 0, `lowBalanceAlerted` = 0");
        }
        db.execSQL("INSERT INTO `ovchipTransactions` (`type`, `special_case`, `user_notified`, `amount`, `company`, `datetime`, "
                + "`checkin_location`, `card_id`) VALUES (0, 0, 0, ?, ?, ?, ?, ?)",
                new Object[]{"20.00", "Kiosk", "2024-03-05 14:30", "", "3528 0123 4567 8901"});
        db.setVersion(version);
        db.close();
    }

    @Test
    public void oldDatabasesGainTheNewColumnsAndKeepTheirRows() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (int version = 1; version <= 3; version++) {
            writeOldDatabase(app.getDatabasePath("ovchip_db"), version);
            DatabaseHelper helper = new DatabaseHelper(app);

            Card card = helper.getCardDao().queryForId("3528 0123 4567 8901");
            assertEquals(new BigDecimal("12.50"), card.getBalance());
            assertEquals("*8901", card.getName());
            assertEquals(-1, card.getWeight());
            assertFalse(card.isBalanceHidden());
            assertEquals("reiziger", helper.getUserDao().queryForId(1).getUsername());
            DbItem item = helper.getItemDao().queryForAll().get(0);
            assertEquals("Kiosk", item.getCompany());
            assertNull(item.getDetails());

            card.setName("Work");
            card.setWeight(1);
            helper.getCardDao().update(card);
            item.setDetails("Dal Voordeel");
            helper.getItemDao().update(item);
            assertEquals("Work", helper.getCardDao().queryForId("3528 0123 4567 8901").getName());
            assertEquals("1", helper.getReadableDatabase().compileStatement("SELECT pass_encrypted FROM user").simpleQueryForString());
            assertEquals(5, helper.getReadableDatabase().getVersion());
            helper.close();
        }
    }
}
