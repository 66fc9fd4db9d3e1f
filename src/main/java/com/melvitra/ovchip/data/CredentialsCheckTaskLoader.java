/*
 * Checks a user's stored credentials off the main thread by running a full login through
 * LoginHelper and reporting only whether the resulting session is logged in. The listener is
 * handed to the login, which calls it with the result once a request has been tried.
 */
package com.melvitra.ovchip.data;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.melvitra.ovchip.accounts.OnUserCredentialsCheckListener;
import com.melvitra.ovchip.data.exceptions.NoConnectivityException;
import com.melvitra.ovchip.data.exceptions.NoUserCredentialsException;
import com.melvitra.ovchip.database.User;

public class CredentialsCheckTaskLoader extends AsyncTaskLoader<Boolean> {
    public static final String TAG = "CredentialsCheckTaskLoader";
    private OnUserCredentialsCheckListener credentialsCheckListener;
    private Context context;
    private User user;

    public CredentialsCheckTaskLoader(Context context, User user, OnUserCredentialsCheckListener credentialsCheckListener) {
        super(context);
        this.context = context;
        this.credentialsCheckListener = credentialsCheckListener;
        this.user = user;
    }

    @Override
    public Boolean loadInBackground() {
        LoginHelper loginHelper = new LoginHelper(context);
        Boolean loggedIn;
        try {
            OvSession session = loginHelper.login(user, credentialsCheckListener);
            loggedIn = session.isLoggedIn();
        } catch (NoConnectivityException | NoUserCredentialsException exception) {
            loggedIn = false;
        }
        return loggedIn;
    }
}
