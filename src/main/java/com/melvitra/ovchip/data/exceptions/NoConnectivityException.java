/*
 * Checked exception with an optional message for a missing network connection; it carries no extra
 * state.
 */
package com.melvitra.ovchip.data.exceptions;

public class NoConnectivityException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public NoConnectivityException() {
        // Default constructor
    }

    public NoConnectivityException(String message) {
        super(message);
    }

}
