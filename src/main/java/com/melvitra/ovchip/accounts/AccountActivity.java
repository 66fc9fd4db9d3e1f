/*
 * Hosts the account screen: it only inflates activity_account and keeps no state or logic of its
 * own.
 */
package com.melvitra.ovchip.accounts;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melvitra.ovchip.R;

public class AccountActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
	}
	
}
