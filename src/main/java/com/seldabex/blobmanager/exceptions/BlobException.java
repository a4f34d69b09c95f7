package com.seldabex.blobmanager.exceptions;

/**
 * This is a general BlobException class used for most BLOB server problems.
 */
public class BlobException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Constructs a BlobException with the specified detail message.
     *
     * @param message the detailed message
     */
    public BlobException(String message) {
        super(message);
    }

    /**
     * Instantiates a new blob exception from a cause, printing its stack trace.
     *
     * @param t the cause
     */
    public BlobException(Throwable t) {
        super(t.toString());
        t.printStackTrace();
    }
}
