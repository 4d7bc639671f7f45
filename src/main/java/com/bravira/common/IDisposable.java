package com.bravira.common;

/** Interface for disposing. */
public interface IDisposable {
    /** Disposes the object. */
    void dispose();
}
