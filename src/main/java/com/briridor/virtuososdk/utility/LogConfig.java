package com.briridor.virtuososdk.utility;

import java.util.logging.Level;

/**
 * Build time logging configuration.
 */
public final class LogConfig {

	/**
	 * The log level used until a level has been stored through a logging configuration broadcast.
	 */
	public static final Level LEVEL = CommonUtil.CnCLogLevel.WARN;

	/**
	 * Private constructor to prevent instantiation
	 */
	private LogConfig() { }
}
