package com.bravira.common.exception;

/** Builder interface for BraviraException objects. */
public abstract class BraviraExceptionBuilder {
    /** The BraviraException object to be built. */
    protected BraviraException exception;

    /**
     * Gets the built BraviraException object.
     *
     * @return the BraviraException.
     */
    public BraviraException getException() {
        // Returns null until a subclass's createException has assigned the field, and keeps
        // returning the last exception built after that.
        return exception;
    }


    /**
     * Creates a BraviraException object from the given error code.
     *
     * @param errorCode the error code.
     */
    public abstract void createException(int errorCode);
}
