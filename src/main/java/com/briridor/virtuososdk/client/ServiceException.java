package com.briridor.virtuososdk.client;

/**
 * Thrown when a call to the download service cannot be made.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     * @param cause the cause
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
