package com.briridor.virtuososdk.utility.logger;

/**
 * Logging interface with one method per log level.
 */
public interface ILogger
{
	/**
	 * Log a verbose message
	 * @param verbose
	 * @param extras
	 */
	void v(String verbose, Object... extras);

	/**
	 * Log a debug message
	 * @param debug
	 * @param extras
	 */
	void d(String debug, Object... extras);

	/**
	 * Log an info message
	 * @param info
	 * @param extras
	 */
	void i(String info, Object... extras);

	/**
	 * Log a warn message
	 * @param warn
	 * @param extras
	 */
	void w(String warn, Object... extras);

	/**
	 * Log an error message
	 * @param error
	 * @param extras
	 */
	void e(String error, Object... extras);

	/**
	 * Log a severe message
	 * @param severe
	 * @param extras
	 */
	void severe(String severe, Object... extras);

}
