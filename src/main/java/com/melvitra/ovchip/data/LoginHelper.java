/*
 * Logs a user in to the card site by scraping it. It fetches the transactions page, reads the
 * login form from it, and posts the form back with the user's name and password. The final page,
 * the JSESSIONID cookie, all collected cookies and a logged-in flag are wrapped in an OvSession.
 * parseLoginForm supplies the form's target and prefilled fields, and checkLoginSuccess sets the
 * flag by inspecting the header navigation of whichever page was fetched last.
 */
package com.melvitra.ovchip.data;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.melvitra.ovchip.accounts.OnUserCredentialsCheckListener;
import com.melvitra.ovchip.data.exceptions.NoConnectivityException;
import com.melvitra.ovchip.data.exceptions.NoUserCredentialsException;
import com.melvitra.ovchip.database.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This data helper deals with login.
 */
public class LoginHelper extends BaseDataHelper {
    private static final String TAG = "LoginHelper";
    private final static String POST_USERNAME = "gebruikersnaam:input";
    private final static String POST_PASSWORD = "wachtwoord:input";
    private static final String ELEM_FORM = "form.inloggen";
    /**
     * Timeout in milliseconds, applied to the first GET only; the login POST uses Jsoup's default.
     */
    private static final int CONN_TIMEOUT = 30000;

    public LoginHelper(Context context) {
        super(context);
    }

    /**
     * Throws before touching the network if there is no active connection or if either credential
     * is null or empty; in those cases the listener is not called.
     */
    public OvSession login(User user, OnUserCredentialsCheckListener listener) throws NoConnectivityException, NoUserCredentialsException {
        if(!this.hasNetworkConnection()) {
            throw new NoConnectivityException();
        }
        if(user.getUsername() == null || user.getUsername().length() == 0 || user.getPassword() == null || user.getPassword().length() == 0) {
            throw new NoUserCredentialsException("No user credentials set.");
        }

        boolean updateFailed = false;
        Document doc = null;
        String sessionId = null;
        OvSession session = new OvSession();

        try {
            Connection conn = Jsoup.connect(URL_TRANSACTIONS).timeout(CONN_TIMEOUT);
            Connection.Response response = conn.method(Connection.Method.GET).execute();
            doc = response.parse();
            // The session id is taken from the GET response only, while the cookie map is filled
            // from both responses, so the POST carries what the GET set.
            sessionId = response.cookie("JSESSIONID");
            session.putCookies(response.cookies());

            Object[] loginParams = parseLoginForm(doc);
            // With no login form on the page no POST is made, and the GET page itself is judged by
            // checkLoginSuccess.
            if (loginParams != null) {
                HashMap<String,String> postData = (HashMap<String, String>) loginParams[1];
                // The credentials are added after the form's own fields, so they replace any field
                // with the same name that the form carried.
                postData.put(POST_USERNAME, user.getUsername());
                postData.put(POST_PASSWORD, user.getPassword());

                String action = (String) loginParams[0];
                String url = SITE + action.replaceAll("../", "");

                response = Jsoup.connect(url)
                        .method(Connection.Method.POST)
                        .cookies(session.getCookies())
                        .data(postData)
                        .execute();
                doc = response.parse();
                session.putCookies(response.cookies());
            }
        } catch (IOException e) {
            updateFailed = true;
            Crashlytics.logException(e);
        }

        // The short-circuit matters here: after an IOException doc may still be null, and
        // checkLoginSuccess is then skipped rather than called on it.
        boolean loggedIn = !updateFailed && checkLoginSuccess(doc);

        session.setDocument(doc);
        session.setSessionId(sessionId);
        session.setLoggedIn(loggedIn);

        if(listener != null) {
            listener.onUserCredentialsCheckComplete(user, loggedIn);
        }

        return session;
    }

    /**
     * Returns true only when some navigation item matches the logout strings and the page does not
     * show both a login item and a registration item; a logout item plus a login item without a
     * registration item still counts as logged in.
     */
    private boolean checkLoginSuccess(Document document) {
        boolean foundLogoutHref = false;
        boolean foundLoginHref = false;
        boolean foundRegistrationHref = false;

        Elements listItems = document.select("header nav.global > ul > li");

        for(Element el : listItems){
            if(el.attr("href").toLowerCase(Locale.ENGLISH).contains("loguit") || el.text().toLowerCase(Locale.ENGLISH).contains("uitloggen")) {
                foundLogoutHref = true;
            }
            if(el.attr("href").toLowerCase(Locale.ENGLISH).contains("login") || el.text().toLowerCase(Locale.ENGLISH).contains("inloggen")) {
                foundLoginHref = true;
            }
            if(el.text().toLowerCase(Locale.ENGLISH).contains("registreren")) {
                foundRegistrationHref = true;
            }
        }

        return foundLogoutHref && !(foundLoginHref && foundRegistrationHref);
    }

    /**
     * Returns null when no form matches ELEM_FORM. Otherwise it returns a two-element array
     * holding the form's action attribute and a map of the submit button's name and value plus
     * every hidden input; a later input with the same name overwrites an earlier one.
     */
    private Object[] parseLoginForm(Document document) {
        Object[] params = null;
        Element loginForm = document.select(ELEM_FORM).first();

        if (loginForm != null) {
            HashMap<String, String> postData = new HashMap<>();
            Element submitButton = loginForm.select("button[type=submit]").first();
            postData.put(submitButton.attr("name"), submitButton.val());
            Elements hiddenInputs = loginForm.select("input[type=hidden]");
            for (Element input : hiddenInputs) {
                postData.put(input.attr("name"), input.val());
            }
            params = new Object[]{loginForm.attr("action"), postData};
        }
        return params;
    }
}
