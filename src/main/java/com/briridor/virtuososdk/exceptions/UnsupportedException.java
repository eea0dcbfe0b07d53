package com.briridor.virtuososdk.exceptions;

import android.annotation.SuppressLint;
import android.os.RemoteException;

/**
 * Not supported in this build
 */
public class UnsupportedException extends RemoteException
{

	/**
	 * Fixed so serialized instances stay compatible while the class shape changes.
	 */
	private static final long serialVersionUID = 4243703336977104237L;

	/**
	 * Checked like its RemoteException parent, so it can cross binder interfaces that declare
	 * RemoteException.
	 */
	@SuppressLint("NewApi")
	/**
	 * Construct an unsupported exception with a custom message. 
	 */
	public UnsupportedException( String aMessage )
	{ super( aMessage ); }

	/**
	 * Both constructors call RemoteException's message constructor, hence the same lint
	 * suppression.
	 */
	@SuppressLint("NewApi")
	/**
	 * Construct an unsupported exception using default message
	 */
	public UnsupportedException()
	{ super("Functionality not supported in this build."); }
}
