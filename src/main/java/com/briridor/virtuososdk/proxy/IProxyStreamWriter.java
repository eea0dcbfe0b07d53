package com.briridor.virtuososdk.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface defines custom mechanism for writing local stream contents into proxy server output stream.
 */
public interface IProxyStreamWriter
{
	/**
	 * Copies the contents of is into os. Any IOException reaches the caller.
	 */
	public void write(InputStream is, OutputStream os) throws IOException;
}
