/*
 * Checked exception with an optional message for an action that needs a logged-in user; it carries
 * no extra state.
 */
package com.melvitra.ovchip.data.exceptions;

public class UserNotLoggedInException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public UserNotLoggedInException() {
        // Default constructor
    }

    public UserNotLoggedInException(String message) {
        super(message);
    }

}
