package com.briridor.virtuososdk.internal.interfaces;

/**
 * Static class to hold values supplied during manifest parsing.
 */
public final class ManifestParserError {
	/**
	 * Parsing was cancelled.
	 */
	public static final int CANCEL_ERROR = 1;
	/**
	 * Input couldn't be read.
	 */
	public static final int IO_ERROR = 2;
	/**
	 * Input couldn't be parsed.
	 */
	public static final int PARSE_ERROR = 3;
	/**
	 * Possible error with the content thrown during the parsing process.
	 */
	public static final int CONTENT_ERROR = 4;
	/**
	 * The manifest url was invalid.
	 */
	public static final int INVALID_URL_ERROR = 5;

	/**
	 * Catch all for unknown errors.
	 */
	public static final int UNKNOWN_ERROR = 6;

	/**
	 * Private so the class is never instantiated; it only holds the error codes 1 to 6 as int
	 * constants.
	 */
	private ManifestParserError()
	{
		// noop for static class
	}
}
