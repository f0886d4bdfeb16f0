/*
 * Checked exception holding only a message; Job throws it when its job doesn't exist.
 */
package com.solsanix.rapids;

public class JobNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public JobNotFoundException(String message) {
        super(message);
    }
}
