/*
 * Callback that receives which direction a backup task ran and whether its copy succeeded.
 */
package com.melvitra.ovchip.helpers;

public interface BackupResultListener {
    void onBackupResult(boolean backup, boolean success);
}
