package com.briridor.virtuososdk.client;

import android.os.Bundle;

/**
 * One segment of a segmented asset.
 */
public interface ISegment {

    /**
     * @return the row id of the segment
     */
    public int getId();

    /**
     * @return the local path of the segment
     */
    public String getFilePath();

    /**
     * @return the remote URL of the segment
     */
    public String getRemotePath();

    /**
     * @return the expected size in bytes
     */
    public double getExpectedSize();

    /**
     * @return the bytes downloaded so far
     */
    public double getCurrentSize();

    /**
     * @return the content length reported by the server, -1 if unknown
     */
    public double getContentLength();

    /**
     * @return true while the segment is still to be downloaded
     */
    public boolean isPending();

    /**
     * @return the download status of the segment
     */
    public int getDownloadStatus();

    /**
     * @return true if the segment is an encryption key
     */
    public boolean isEncryptionSegment();

    /**
     * @param headers the request headers to send with the segment's download
     */
    public void setCustomHeaders(Bundle headers);

    /**
     * @return the last HTTP status code of a download attempt
     */
    public int getLastStatusCode();

    /**
     * @return the uuid of the asset the segment belongs to
     */
    public String getParentUuid();
}
