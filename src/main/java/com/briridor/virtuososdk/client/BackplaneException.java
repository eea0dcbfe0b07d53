package com.briridor.virtuososdk.client;

/**
 * Thrown when a backplane request cannot be made.
 */
public class BackplaneException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public BackplaneException(String message) {
        super(message);
    }
}
