package com.bravira.common.exception;

/** Base exception class carrying one of the {@link ErrorCodes}. */
public class BraviraException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The error code. */
    private final int errorCode;

    /**
     * Instantiates a new Bravira exception.
     *
     * @param error the errorcode
     * @param msg the error description
     */
    public BraviraException(int error, String msg) {
        // getMessage returns msg; the code is kept apart and not checked against ErrorCodes.
        super(msg);
        this.errorCode = error;
    }

    /**
     * Gets the error code.
     *
     * @return the error code, one of {@link ErrorCodes}
     */
    public int getErrorCode() {
        return errorCode;
    }
}
