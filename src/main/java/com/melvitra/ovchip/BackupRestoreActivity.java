package com.melvitra.ovchip;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts the backup and restore screen; all content comes from the layout.
 */
public class BackupRestoreActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backuprestore);
	}

}
