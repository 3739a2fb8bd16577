package com.nordelia.dandy;

/**
 * Thrown when the cache directory has less free space than a temp file needs.
 */
public class OutOfSpaceException extends Exception {
    public OutOfSpaceException() {
        super("Not enough free space");
    }
}
