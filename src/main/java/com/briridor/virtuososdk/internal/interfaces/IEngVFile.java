/*
 * Adds local path handling to a file asset: set the path, read the internal path, or rebuild it
 * from a resolver, base directory and Context, plus MIME type and expected size.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentResolver;
import android.content.Context;

import com.briridor.virtuososdk.client.IFile;

/**
 * @hide
 */
public abstract interface IEngVFile extends IFile, IEngVAsset {

    public void setFilePath(String filePath);

	
    public String internalFilePath();

    public void regenerateFilePath(ContentResolver resolver, String localBaseDir,  Context context);

    public void setExpectedSize(double size);

	public void setMimeType(String mimeType);

}
