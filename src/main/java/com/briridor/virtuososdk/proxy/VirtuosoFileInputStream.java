/*
 * A FileInputStream that remembers the path it was opened from and hands it back through
 * attachedFile(), so code holding only the stream can tell which file it reads.
 */
package com.briridor.virtuososdk.proxy;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * VirtuosoFileInputStream - a FileInputStream class variant that keeps track of attaching
 * file.
 */
public class VirtuosoFileInputStream extends FileInputStream 
{
	String filePath = null;
			
	public VirtuosoFileInputStream(File file) throws FileNotFoundException
	{
		super(file);
		
		if ( file != null )
			filePath = new String ( file.getPath() );
	}
	
	/**
	 * No path is known for a descriptor, so attachedFile() returns null for streams opened this
	 * way.
	 */
	public VirtuosoFileInputStream(FileDescriptor fd)
	{
		super(fd);
	}

	public VirtuosoFileInputStream(String fileName) throws FileNotFoundException
	{
		super(fileName);
		
		filePath = new String ( fileName );
	}
	
	public String attachedFile()
	{
		return filePath;
	}
}
