package com.obmelia.dasland;

/**
 * A class to provide in-library detailed exception specification
 */
public class DaslandException extends Exception {

    /**
     * @param msg exception message
     */
    public DaslandException(String msg){
        // Dasland's nested exceptions extend this type, so callers can catch every library failure
        // at once.
        super(msg);
    }

    /**
     *
     * @param msg exception message
     * @param t cause
     */
    public DaslandException(String msg, Throwable t){
        super(msg, t);
    }
}
