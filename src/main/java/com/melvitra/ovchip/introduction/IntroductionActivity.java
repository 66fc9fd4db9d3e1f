package com.melvitra.ovchip.introduction;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melvitra.ovchip.R;

/**
 * Hosts the introduction; all content comes from the layout.
 */
public class IntroductionActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.introduction_activity_title);
		setContentView(R.layout.activity_introduction);
	}

}
