/*
 * Checked exception for a failed reset, built without a message, with a message, or around a
 * causing throwable.
 */
package com.melvitra.ovchip.data.exceptions;

public class ResetFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResetFailedException() {
        // Default constructor
    }

    public ResetFailedException(String message) {
        super(message);
    }

    public ResetFailedException(Throwable cause) {
        super(cause);
    }

}
