package com.briridor.virtuososdk.client;

/**
 * Thrown when the download engine is asked for a download it cannot handle.
 */
public class UnhandledDownloadException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public UnhandledDownloadException(String message) {
        super(message);
    }
}
