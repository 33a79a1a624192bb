/*
 * Checked exception with no message, optionally wrapping an underlying cause.
 */
package de.melsanix.android.exception;

public class LemonadeException extends Exception {


    public LemonadeException() {

    }

    public LemonadeException(Throwable e) {
        super(e);
    }
}
