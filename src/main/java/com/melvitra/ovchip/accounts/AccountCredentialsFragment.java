/*
 * Dialog that collects a username and password, checks them in the background and stores the
 * account. Whether it adds or edits is fixed by setUser: a null user, which is also the state of a
 * freshly constructed fragment, means add; otherwise the given User is edited in place with its
 * username locked. Submitting copies the fields into that User and restarts loader 0 on the
 * activity's loader manager. onLoadFinished then saves on a worker thread and reports to the
 * listener, or restores the form. The progress bar's visibility doubles as the check-in-progress
 * flag that onStart reads.
 */
package com.melvitra.ovchip.accounts;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.data.CredentialsCheckTaskLoader;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.User;

import java.sql.SQLException;

public class AccountCredentialsFragment extends SherlockDialogFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Boolean>  {

	public static final String TAG = "AccountAddDialogFragment";

	/**
	 * Toast messages for empty fields; onClick treats 0 as no error, which works because Android
	 * resource ids are never 0.
	 */
	private static final int ERROR_USERNAME_PASSWORD = R.string.settings_account_add_error_username_pass,
			ERROR_USERNAME = R.string.settings_account_add_error_username,
			ERROR_PASSWORD = R.string.settings_account_add_error_pass;
	
	/**
	 * These defaults make a fragment built with the plain constructor behave as an add dialog.
	 */
	private User user = new User();
	private boolean newUser = true;
	
	private DatabaseHelper databaseHelper;
	private EditText usernameField, passwordField;
	private Button submitButton;
	private ProgressBar progressBar;
	private OnAccountListener listener;

	public static AccountCredentialsFragment newInstance() {
		// Null user and null listener: an add dialog that reports to no one.
		return newInstance(null, null);
	}

	public static AccountCredentialsFragment newInstance(User user, OnAccountListener listener) {
		AccountCredentialsFragment f = new AccountCredentialsFragment();
		f.setUser(user);
		f.setOnAccountListener(listener);
		return f;
	}
	
	public void setOnAccountListener(OnAccountListener listener) {
		this.listener = listener;
	}

	public void setUser(User user) {
		// Must be called before onCreateView, which reads newUser to pick the title and to lock
		// the username.
		newUser = (user == null);
		this.user = (user == null ? new User() : user);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(SherlockDialogFragment.STYLE_NO_TITLE, R.style.ovchip_dialog);
		
		// Registers this fragment for loader 0's results, reusing an existing loader with that id.
		getActivity().getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_create_fragment, null);
		
		TextView title = (TextView) view.findViewById(R.id.settings_account_title);
		
		if (newUser) title.setText(R.string.settings_account_createtitle);
		else title.setText(R.string.settings_account_editpass);

		usernameField = (EditText) view.findViewById(R.id.settings_account_username);
		passwordField = (EditText) view.findViewById(R.id.settings_account_password);
		submitButton = (Button) view.findViewById(R.id.settings_account_submit);
		progressBar = (ProgressBar) view.findViewById(R.id.settings_account_validate_progress);
		
		submitButton.setOnClickListener(this);
		
		// Editing: the username is fixed and the stored password is prefilled, so only the
		// password can change.
		if (!newUser) {
			usernameField.setEnabled(false);
			usernameField.setText(user.getUsername());
			passwordField.setText(user.getPassword());
			passwordField.requestFocus();
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		String username, password;

		// Missing text counts as an empty string, so it falls into the empty-field checks below.
		if (usernameField.getText() != null) username = usernameField.getText().toString();
		else username = new String();
		if (passwordField.getText() != null) password = passwordField.getText().toString();
		else password = new String();

		// Checking if user accidentally left fields empty
		int msg = 0;

		// Both fields empty gets its own message; otherwise the username is checked before the
		// password.
		if (username.length() == 0 && password.length() == 0) msg = ERROR_USERNAME_PASSWORD;
		else if (username.length() == 0) msg = ERROR_USERNAME;
		else if (password.length() == 0) msg = ERROR_PASSWORD;
		
		if (msg != 0) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		} else {
			// The shared User is changed before the check runs; if validation fails,
			// onLoadFinished reloads an edited user from the database.
			user.setUsername(username);
			user.setPassword(password);
			checkUserCredentials();
		}
	}

	/**
	 * Checks credentials in the background
	 */
	private void checkUserCredentials() {
		// Inputs are locked and the spinner shown while the check runs; onLoadFinished undoes this
		// only on failure, since success dismisses the dialog.
		if (newUser) usernameField.setEnabled(false);
		passwordField.setEnabled(false);
		submitButton.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		// restartLoader drops any earlier loader 0 so a new one is built from the current user,
		// and forceLoad starts the check.
		getActivity().getSupportLoaderManager().restartLoader(0, null, this).forceLoad();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A check that onStop dropped while it ran (the spinner still shows) runs again.
		if (progressBar.getVisibility() == View.VISIBLE) checkUserCredentials();
	}

	@Override
	public void onStop() {
		// Destroying the loader on stop means a check still running delivers no result to this
		// dialog; onStart runs it again.
		getActivity().getSupportLoaderManager().destroyLoader(0);
		super.onStop();
	}
	
	// Loader Callbacks

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle bundle) {
		// The loader gets the User that onClick filled in; the third argument is passed as null.
		return new CredentialsCheckTaskLoader(getActivity(), user, null);
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean credentialsAreValid) {
		// The Boolean is unboxed: true saves the account, false returns the form to an editable
		// state.
		if (credentialsAreValid) {
			saveAccount(user);
		} else {
			if (newUser) usernameField.setEnabled(true);
			passwordField.setEnabled(true);
			submitButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			
			Toast.makeText(getActivity(), R.string.settings_account_validation_failed, Toast.LENGTH_SHORT).show();
			// The edited account, shared with the list, gets its stored password back.
			try {
				if (!newUser) getHelper().getUserDao().refresh(user);
			} catch (SQLException ignored) {
			}
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
		// Nothing happens on reset
	}
	
	// Saving account data
	
	private void saveAccount(final User user) {
		// Database writes run on a new thread; the dialog and listener are touched only back on
		// the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					Dao<User, Integer> userDao = getHelper().getUserDao();

					// A new user is inserted, while an existing one is updated in place.
					if (newUser) userDao.create(user);
					else userDao.update(user);
					
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// Guarded because the dialog may already be gone by the time this
							// runs.
							if (getDialog() != null) getDialog().dismiss();
							if (listener != null) {
								if (newUser) listener.onAccountAdded(user);
								else listener.onAccountEdited(user);
							}
						}
					});
				} catch (SQLException e) {
					// A failed save leaves the spinner showing and only reports the error.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(),
									R.string.settings_account_savefailed,
									Toast.LENGTH_SHORT).show();
						}
					});
				}

			}
		}).start();

	}
	
	/**
	 * Open database to read user info
	 */
	private DatabaseHelper getHelper() {
		// Opened lazily on first use and shared by the UI and worker threads until onDestroy.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Close database
	 */
	@Override
	public void onDestroy() {
		if (databaseHelper != null) {
			// Released only if it was ever obtained, keeping getHelper and releaseHelper calls
			// paired.
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		// Clearing the listener means a save that finishes after destruction skips the callback.
		listener = null;
		super.onDestroy();
	}

}
