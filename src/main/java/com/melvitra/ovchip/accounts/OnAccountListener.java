/*
 * Callback for reacting to a User account being added, removed or edited.
 */
package com.melvitra.ovchip.accounts;

import com.melvitra.ovchip.database.User;

public interface OnAccountListener {
    public void onAccountAdded(User user);

    public void onAccountRemoved(User user);

    public void onAccountEdited(User user);
}
