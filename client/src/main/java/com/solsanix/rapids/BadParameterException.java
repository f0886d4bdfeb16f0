/*
 * Checked exception holding only a message; Job throws it when a template's type doesn't suit the
 * requested job operation.
 */
package com.solsanix.rapids;

public class BadParameterException extends Exception {
    private static final long serialVersionUID = 1L;
	
    public BadParameterException(String message) {
        super(message);
    }
}
