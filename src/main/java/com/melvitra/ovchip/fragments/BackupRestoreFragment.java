/*
 * Shows the backup and restore screen for the app database, with both actions gated by the premium
 * check in Statics. Each action hands the path from getDatabasePath("ovchip_db") to a
 * BackupDatabaseTask, passing this fragment as the BackupResultListener and a flag that is true
 * for backup and false for restore. onBackupResult turns that flag and the outcome into a toast
 * and refreshes the indicator. A restore must first be confirmed in a dialog. updateStatus reports
 * whether a backup file exists on external storage.
 */
package com.melvitra.ovchip.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melvitra.ovchip.MainActivity;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.Statics;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.helpers.BackupDatabaseTask;
import com.melvitra.ovchip.helpers.BackupResultListener;

import java.io.File;

public class BackupRestoreFragment extends SherlockFragment implements BackupResultListener {
    /**
     * Set in onCreateView and null until then, which is why updateStatus checks it before use.
     */
    private TextView fileIndicator;
    private DatabaseHelper databaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSherlockActivity().setTitle(R.string.backuprestore_activity_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_backuprestore, null);
        // Premium users never see the upgrade button; everyone else gets it wired to open
        // UpgradeDialogFragment.
        if (Statics.hasPremium(getActivity())) {
            layout.findViewById(R.id.btn_premium).setVisibility(View.GONE);
        } else {
            layout.findViewById(R.id.btn_premium).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment f = UpgradeDialogFragment.newInstance();
                    f.show(getActivity().getSupportFragmentManager(), "dialog");
                }
            });
        }

        fileIndicator = (TextView) layout.findViewById(R.id.backupIndicator);
        updateStatus();

        // Premium is checked again on each click rather than only when the view is built, so the
        // answer reflects the state at the moment of the click.
        layout.findViewById(R.id.btn_backup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Statics.hasPremium(getActivity())) {
                    backupDatabase();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_onlyforplus), Toast.LENGTH_SHORT).show();
                }
            }
        });
        layout.findViewById(R.id.btn_restore).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Statics.hasPremium(getActivity())) {
                    final View view = View.inflate(getActivity(), R.layout.dialog_base, null);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    // From Honeycomb on, the dialog shows its title and message through the
                    // dialog_base layout; older versions use the builder's own title and message
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.backuprestore_restore_dialog_title);
                        ((TextView) view.findViewById(R.id.dialog_message)).setText(R.string.backuprestore_restore_dialog_message);
                        dialogBuilder.setView(view);
                    } else {
                        dialogBuilder.setMessage(R.string.backuprestore_restore_dialog_message);
                        dialogBuilder.setTitle(R.string.backuprestore_restore_dialog_title);
                    }
                    AlertDialog dialog = dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            restoreDatabase();
                        }
                    }).setNegativeButton(getResources().getString(R.string.dialog_no), null).create();
                    dialog.show();
                    // The buttons are looked up only after show(), because AlertDialog creates
                    // them when it is shown; the null checks cover a dialog that lacks one of
                    // them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (btn != null) {
                            btn.setBackgroundResource(R.drawable.item_background_holo_light);
                        }
                        btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        if (btn != null) {
                            btn.setBackgroundResource(R.drawable.item_background_holo_light);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_onlyforplus), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return layout;
    }

    @Override
    public void onDestroy() {
        // The helper is released only when this fragment holds one, and the field is cleared so it
        // cannot be released twice.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    private void backupDatabase() {
        // The true flag marks this task as a backup, and the same flag comes back as the backup
        // argument of onBackupResult.
        BackupDatabaseTask dbTask = new BackupDatabaseTask(this, true);
        dbTask.execute(getActivity().getDatabasePath("ovchip_db").getPath());
    }

    @Override
    public void onBackupResult(boolean backup, boolean success) {
        int message;
        if (success) {
            if (backup) {
                message = R.string.backuprestore_backup_success;
            } else {
                message = R.string.backuprestore_restore_success;
            }
        } else {
            if (backup) {
                message = R.string.backuprestore_backup_failed;
            } else {
                message = R.string.backuprestore_restore_failed;
            }
        }
        updateStatus();
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void restoreDatabase() {
        // Any held helper is released and cleared before the restore task starts, so this fragment
        // keeps no reference to the database being restored.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        BackupDatabaseTask dbTask = new BackupDatabaseTask(this, false);
        dbTask.execute(getActivity().getDatabasePath("ovchip_db").getPath());

        // RESULT_RESTORED is set as soon as the task is started, whether or not the restore later
        // succeeds.
        getActivity().setResult(MainActivity.RESULT_RESTORED);
    }

    private void updateStatus() {
        if (fileIndicator != null) {
            // Only the presence of this file on external storage is checked, not its content or
            // age.
            File datafile = new File(Environment.getExternalStorageDirectory() + "/ovchipchecker/ovchip_db");
            if (datafile.exists()) {
                fileIndicator.setText(R.string.backuprestore_backup_available);
            } else {
                fileIndicator.setText(R.string.backuprestore_backup_unavailable);
            }
        }
    }
}
