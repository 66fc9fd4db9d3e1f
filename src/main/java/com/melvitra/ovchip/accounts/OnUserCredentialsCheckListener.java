/*
 * Callback receiving a User and whether its credentials check succeeded.
 */
package com.melvitra.ovchip.accounts;

import com.melvitra.ovchip.database.User;

public interface OnUserCredentialsCheckListener {
    public void onUserCredentialsCheckComplete(User user, boolean success);
}
