/*
 * Dialog that lets the user pick a period of data to import and passes the chosen period to
 * MainActivity.update. A tapped list position is mapped to a value through
 * UpdateHelper.UPDATE_PERIODS. On Wi-Fi the update starts at once; otherwise the period is kept in
 * mPeriodClicked and a confirmation dialog is shown, and its positive answer starts the update.
 * mPeriodClicked is kept in the saved state so it survives recreation, and the fragment refuses
 * any activity other than MainActivity.
 */
package com.melvitra.ovchip.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.melvitra.ovchip.MainActivity;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.data.UpdateHelper;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ImportDataFragment extends SherlockDialogFragment implements ISimpleDialogListener {
	public static final String TAG = "ImportDataFragment";
	private static final String ARG_PERIOD = "arg_period";
	private static final int REQUEST_CONFIRM_SYNC = 101;
	/**
	 * A value of -1 means no period is waiting for confirmation; onPositiveButtonClicked ignores
	 * any negative value.
	 */
	private int mPeriodClicked = -1;

	private MainActivity mActivity;

	public static ImportDataFragment newInstance() {
		return new ImportDataFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.ovchip_dialog);
		if (savedInstanceState != null) {
			mPeriodClicked = savedInstanceState.getInt(ARG_PERIOD, -1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(ARG_PERIOD, mPeriodClicked);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Failing here at attach time lets update() call MainActivity.update later without another
		// check or cast.
		if (!(activity instanceof MainActivity)) {
			throw new IllegalArgumentException("Activity must be instance of MainActivity");
		}
		mActivity = (MainActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that update() does nothing once the fragment is detached.
		mActivity = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.importdata_fragment, null);

		ListAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.importdata_listitem, android.R.id.text1, getItems());

		ListView list = (view != null) ? (ListView) view.findViewById(R.id.list) : null;
		if (list != null) {
			list.setHeaderDividersEnabled(true);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
					// The list position indexes UPDATE_PERIODS directly, so getItems must list its
					// labels in the same order as that array.
					requestUpdate(getItemValues()[pos]);
				}
			});
			list.setAdapter(adapter);
		}

		return view;
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// REQUEST_CONFIRM_SYNC is the only request code handled; whatever the code, this dialog is
		// dismissed afterwards.
		switch (requestCode) {
			case REQUEST_CONFIRM_SYNC:
				if (mPeriodClicked >= 0) {
					update(mPeriodClicked);
				}
				break;
		}
		dismiss();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		dismiss();
	}

	private void requestUpdate(int period) {
		if (!isWiFiConnected()) {
			mPeriodClicked = period;
			// The confirmation uses the child fragment manager, and its answers reach this
			// fragment through the ISimpleDialogListener methods, matched by REQUEST_CONFIRM_SYNC.
			SimpleDialogFragment.createBuilder(getActivity(), getChildFragmentManager()).setTitle(R.string.importdata_confirm_title).setMessage(R.string.importdata_confirm_message)
					.setPositiveButtonText(R.string.importdata_confirm_download).setNegativeButtonText(R.string.importdata_confirm_cancel).setRequestCode(REQUEST_CONFIRM_SYNC).show();
		} else {
			update(period);
		}
	}

	private void update(int period) {
		if (mActivity != null) {
			mActivity.update(period);
			dismiss();
		}
	}

	private boolean isWiFiConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device without Wi-Fi has no Wi-Fi network info.
		return wifi != null && wifi.isConnected();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * Each label is built from the current time. cal is reset to now before each shift, so every
	 * offset counts from today; for example, in January the -2 month step gives November of the
	 * previous year, since Calendar rolls the year back.
	 */
	private String[] getItems() {
		String[] options = new String[7];
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());

		// This is read before any shift, so it gives the current year.
		options[0] = getString(R.string.importdata_optn_year_this, cal.get(Calendar.YEAR));

		cal.setTime(now);
		cal.add(Calendar.YEAR, -1);
		options[1] = getString(R.string.importdata_optn_year_past, cal.get(Calendar.YEAR));

		cal.setTime(now);
		options[2] = getString(R.string.importdata_optn_month_this, monthFormat.format(cal.getTime()));

		cal.setTime(now);
		cal.add(Calendar.MONTH, -1);
		options[3] = getString(R.string.importdata_optn_month_past, monthFormat.format(cal.getTime()));

		cal.setTime(now);
		cal.add(Calendar.MONTH, -2);
		options[4] = getString(R.string.importdata_optn_month_past, monthFormat.format(cal.getTime()));

		// The last two labels are fixed strings with no date part.
		options[5] = getString(R.string.importdata_optn_week_past);

		options[6] = getString(R.string.importdata_optn_limit_10);

		return options;
	}

	private int[] getItemValues() {
		return UpdateHelper.UPDATE_PERIODS;
	}
}
