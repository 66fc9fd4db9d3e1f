/*
 * Copies a database file to or from a folder named ovchipchecker on external storage on a
 * background thread, then reports to a BackupResultListener on the main thread. The constructor's
 * flag picks the direction, and execute must receive the database path as its first argument. Both
 * directions go through copyFile and turn any IOException into a false result.
 */
package com.melvitra.ovchip.helpers;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Backup asynctask
 */
public class BackupDatabaseTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Must not be null, since onPostExecute calls it without a check.
     */
    private BackupResultListener backupListener;

    /**
     * Direction flag: true copies the database out, false copies the backup in. It is also passed
     * back to the listener so one callback can tell the two apart.
     */
    private boolean backup;

    /**
     * Creates a database backup task instance
     * @param listener The BackupResultListener instance that will receive the result
     * @param backup If true, a backup will be created, if false, the data will be loaded from a backup file
     */
    public BackupDatabaseTask(BackupResultListener listener, boolean backup){
        this.backup = backup;
        this.backupListener = listener;
    }

    protected Boolean doInBackground(final String... args) {
        // Only args[0] is read, so execute needs at least one argument or this throws
        // ArrayIndexOutOfBoundsException.
        return backup ? backupDatabase(args[0]) : restoreDatabase(args[0]);
    }

    protected Boolean backupDatabase(String databasePath){

        Boolean result = false;
        File data = new File(databasePath);
        File exportDir = new File(Environment.getExternalStorageDirectory() + "/ovchipchecker", "");
        if (!exportDir.exists()){
            exportDir.mkdirs();
        }
        // The backup keeps the database file's own name: a path ending in /databases/ovchip_db
        // yields ovchipchecker/ovchip_db.
        File file = new File(exportDir, data.getName());
        try {
            file.createNewFile();
            copyFile(data, file);
            result = true;
        } catch (IOException e) {
            Log.e("ovchip", e.getMessage(), e);
            result = false;
        }
        return result;
    }

    protected Boolean restoreDatabase(String databasePath){
        Boolean result = false;
        File data = new File(databasePath);
        // The restore source is a fixed name, not derived from databasePath, and the copy
        // overwrites whatever file is at databasePath.
        File datafile = new File(Environment.getExternalStorageDirectory() + "/ovchipchecker/ovchip_db");
        try {
            copyFile(datafile, data);
            result = true;
        } catch (IOException e) {
            Log.e("ovchip", e.getMessage(), e);
            result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, so the listener may touch the UI.
        backupListener.onBackupResult(backup, success);
    }

    /**
     * Copies the whole source in one FileChannel.transferTo call. If opening the destination
     * fails, the already-open input stream is closed before the exception is rethrown.
     */
    void copyFile(File src, File dst) throws IOException {
        FileInputStream fis = new FileInputStream(src);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(dst);
        } catch (IOException e) {
            fis.close();
            throw e;
        }
        FileChannel inChannel = fis.getChannel();
        FileChannel outChannel = fos.getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally {
            if (fis != null){
                fis.close();
            }
            if (fos != null){
                fos.close();
            }
            if (inChannel != null){
                inChannel.close();
            }
            if (outChannel != null){
                outChannel.close();
            }
        }

    }
}
