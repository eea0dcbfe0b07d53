/*
 * Describes one downloadable piece of a segmented asset: its sizes, status, type and subtype,
 * remote and local paths, encryption data and completion flag. A segment may instead carry raw
 * data, read through a tag, data, attributes, a parent and an id. updatevalues builds a
 * ContentValues row and update takes a Context; both take a forceAll flag. percentWeighting and
 * FractionCompleteOfParent return doubles relating the segment to its parent's progress, and
 * saveOnCompleteMessage reports success as a boolean.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentValues;
import android.content.Context;

import com.briridor.virtuososdk.client.ISegment;

/**
 * @hide
 */
public abstract interface IEngVirtuosoFileSegment extends ISegment, IDownloadable {

    public void setExpectedSize(double size);

    public void setCurrentSize(double size);

    public void setContentLength(double size);


    public void setPending(boolean pending);

    public void setDownloadStatus(int downloadStatus);
    public void setType(int type);
    public void setSubtype(String subtype);
    public void setMarkedComplete(boolean markedComplete);
    public void setRemotePath(String remotePath);
    public ContentValues updatevalues(boolean forceAll);
    public void markComplete();
    public boolean update(Context c, boolean forceAll);
    public boolean saveOnCompleteMessage(Context aContext);
    public void setFilePath(String filePath);
    public void generateFilePath();

    public int getDuration();

    public int getType();

    public String getSubtype();

    public String encryptData();
    public String encryptMethod();

    public String internalFilePath();
    public void setStatusCode(int code);
    public boolean isRawDataSegment();
    public String getRawTag();
    public String getRawData();
    public int getRawParent();
    public int getRawId();
    public String getRawAttribs();
    public boolean isMarkedComplete();

    public String getMimeType();
	public void setMimeType(String mimeType);
	public String getTemplatedSubtypeSub();
	public String getTemplatedSubtypeSubTag();

    double percentWeighting();

    double FractionCompleteOfParent();
}
