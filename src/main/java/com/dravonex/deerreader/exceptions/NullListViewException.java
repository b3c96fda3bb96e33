package com.dravonex.deerreader.exceptions;

/**
 * An exception indicates that an expected listview is null.
 */
public class NullListViewException extends NullPointerException {

    /**
     * Constructs a {@code NullListViewException} with the current stack trace
     * and the specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public NullListViewException(String detailMessage) {
        // Extends NullPointerException, so a catch of NullPointerException also catches this.
        super(detailMessage);
    }
}
