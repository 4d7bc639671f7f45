package com.bravira.common.exception;

/** Exception class for license exception. */
public class LicenseException extends BraviraException {
    /**
     * Fixed serial id, so serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 4328751863292331779L;

    /**
     * Instantiates a new license exception.
     *
     * @param error the errorcode
     * @param msg the error description
     */
    public LicenseException(int error, String msg) {
        // The error code and message are passed unchanged to the BraviraException base class.
        super(error, msg);
    }
}
