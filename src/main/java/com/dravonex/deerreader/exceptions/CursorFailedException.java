package com.dravonex.deerreader.exceptions;

/**
 * Unchecked, since it extends IllegalStateException; thrown when a cursor cannot be used.
 */
public class CursorFailedException extends IllegalStateException {

    /**
     * Constructs a {@code CursorFailedException} with the current stack trace
     * and the specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public CursorFailedException(String detailMessage) {
        super(detailMessage);
    }
}
