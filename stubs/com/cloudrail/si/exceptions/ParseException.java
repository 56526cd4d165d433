/* Stand-in for the cloud sign-in library's error for a saved session it cannot read. */
package com.cloudrail.si.exceptions;

public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
