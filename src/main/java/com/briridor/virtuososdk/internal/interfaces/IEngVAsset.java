/*
 * Extends the client asset with the state the engine writes on it: download status, completion and
 * first-play times, content state, pending and retry values, feed link, sizes and permission data.
 * Because it joins IDownloadable and IEngVIdentifier, one asset object can be handed to both
 * download code and identifier code. getContentValues exposes that state as a ContentValues row
 * for use with a ContentResolver.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentValues;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetPermission;

/**
 * @hide
 */
public abstract interface IEngVAsset extends IAsset, IDownloadable, IEngVIdentifier {
    /**
     * Reserved value -1 for getDownloadPermissionCode when no code has been set.
     */
    static final int DOWNLOAD_PERMISSION_NOT_SET = -1;

    public void setDownloadStatus(int downloadStatus);

    public void setCompletionTime(long completedTime);

    public void setAssetId(String assetId);


    public void setFirstPlayTime(long firstPlaybackTime);

    public void setContentState(int esState);
    public int getContentState();

    public void setPending(boolean pending);
    public boolean isPending();
    public void setStatusCode(int code);

    public String customHeaderString();
    public void setFeedUuid(String feedUuid);
    public String feedUuid();

    public int retryCount();
    public void setCurrentSize(double size);
    public void setContentLength(double size);
    public void setRetryCount(int retryCount);


    public void setAutoCreated(boolean autoCreated);
    public boolean autoCreated();
    public void setSubscribed(boolean subscribed);
    public boolean subscribed();
    public void setErrorCount(long count);
    public void setExpectedSize(double size);

    public ContentValues getContentValues();

    public void setDownloadPermissionCode(int downloadPermissionCode);

    public int getDownloadPermissionCode();

    /**
     * The permission is set as an object but read back only as a string, either plain or in
     * Base64.
     */
    public void setPermissionResponse(IAssetPermission permissionResponse);

    public String getPermissionResponseString();

    public String getBase64AssetPermission();

    double percentWeighting();
}
