/*
 * Checked exception with an optional message for missing user login details; it carries no extra
 * state.
 */
package com.melvitra.ovchip.data.exceptions;

public class NoUserCredentialsException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public NoUserCredentialsException() {
        // Default constructor
    }

    public NoUserCredentialsException(String message) {
        super(message);
    }

}
