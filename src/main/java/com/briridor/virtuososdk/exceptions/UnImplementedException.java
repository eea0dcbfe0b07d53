package com.briridor.virtuososdk.exceptions;

/**
 * Intended for unimplemented methods and features
 */
public class UnImplementedException extends RuntimeException 
{
	/**
	 * Fixed so serialized instances stay compatible while the class shape changes.
	 */
	private static final long serialVersionUID = 192840355437740867L;

	/**
	 * Construct an exception with a custom message 
	 */
	public UnImplementedException( String aMessage )
	{ super( aMessage ); }

	/**
	 * Construct an exception with the default message 
	 */
	public UnImplementedException()
	{ super("Not Implmeneted in this version"); }
}
