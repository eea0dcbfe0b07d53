/*
 * A single file asset of the download cache, created new with type 1, rebuilt from a parcel, or
 * loaded from a database row. loadFromCursor and getContentValues map the same column names in
 * both directions. readFromParcel and writeToParcel add the path and mime type after the
 * superclass fields, so a change to either side must be matched on the other. regenerateFilePath
 * asks VirtuosoContentBox for a fresh path under the current destination folder and keeps the
 * file's extension.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;

import java.io.File;

/**
 * <b>NON-PUBLIC API CLASS</b>
 * <p>
 * A single file asset within the Virtuoso SDK download/storage cache.
 * </p>
 * @hide
 */
class VirtuosoFile extends AbstractVirtuosoAsset implements IEngVFile {

    /** The local path of the file, a direct child of the destination folder **/
    String filePath;
    /** The mime type the download must have, none if empty **/
    String mimeType;

    /**
     * Create a new file asset of content type 1
     */
    VirtuosoFile(String aAssetUrl, String aAssetId, double aExpectedSize, String aMimeType, String aMetadata) {
        // Type 1 marks a file asset, so VirtuosoContentBox.getAssetDirectory gives it a plain file
        // path named by the uuid; only type 4 gets a folder.
        super(1, 1);
        setAssetUrl(aAssetUrl);
        setAssetId(aAssetId);
        setExpectedSize(aExpectedSize);
        mimeType = aMimeType;
        metadata = aMetadata;
    }

    // CREATOR
    VirtuosoFile(Parcel in) {
        // Type, id and uuid come from the parcel, where VirtuosoRecord writes the type first so
        // the creator can pick this class before reading.
        readFromParcel(in);
    }

    /**
     * Load an existing asset from the database
     * @param cursor the database cursor from loading an existing file from the database
     */
    VirtuosoFile(Cursor cursor) {
        // Type and sub content type stay as set here because loadFromCursor reads neither the
        // contentType nor the subContentType column; the uuid column replaces the uuid.
        super(1, 1);
        loadFromCursor(cursor);
    }

    /**
     * Reads the columns getContentValues writes.
     */
    void loadFromCursor(Cursor cursor) {
        setAssetId(cursor.getString(cursor.getColumnIndex("assetId")));
        setCurrentSize(cursor.getLong(cursor.getColumnIndex("currentSize")));
        setExpectedSize(cursor.getLong(cursor.getColumnIndex("expectedSize")));
        setContentLength(cursor.getLong(cursor.getColumnIndex("contentLength")));
        this.metadata = cursor.getString(cursor.getColumnIndex("description"));
        this.assetUrl = cursor.getString(cursor.getColumnIndex("assetUrl"));
        // The errorType column holds the download status that getContentValues writes from
        // getDownloadStatus.
        setDownloadStatus((int) cursor.getLong(cursor.getColumnIndex("errorType")));
        this.filePath = cursor.getString(cursor.getColumnIndex("filePath"));
        this.mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
        setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        // Only a stored 1 reads as pending; any other value, including 0, reads as not pending.
        setPending(cursor.getShort(cursor.getColumnIndex("pending")) == 1);
        setId(cursor.getInt(cursor.getColumnIndex("_id")));
        setCompletionTime(cursor.getLong(cursor.getColumnIndex("completeTime")));
        setClientProviderAuth(cursor.getString(cursor.getColumnIndex("clientAuthority")));
        setContentState(cursor.getInt(cursor.getColumnIndex("contentState")));
        setErrorCount(cursor.getLong(cursor.getColumnIndex("errorCount")));
        setStartWindow(cursor.getLong(cursor.getColumnIndex("startWindow")));
        setEndWindow(cursor.getLong(cursor.getColumnIndex("endWindow")));
        setEap(cursor.getLong(cursor.getColumnIndex("eap")));
        setEad(cursor.getLong(cursor.getColumnIndex("ead")));
        setFirstPlayTime(cursor.getLong(cursor.getColumnIndex("firstPlayTime")));
        customHeaders = cursor.getString(cursor.getColumnIndex("customHeaders"));
        setStatusCode(cursor.getInt(cursor.getColumnIndex("httpStatusCode")));
        setFeedUuid(cursor.getString(cursor.getColumnIndex("feedUuid")));
        setAutoCreated(cursor.getInt(cursor.getColumnIndex("autoCreated")) == 1);
        setSubscribed(cursor.getInt(cursor.getColumnIndex("subscribed")) == 1);
        retryCount = cursor.getInt(cursor.getColumnIndex("hlsRetryCount"));
        downloadPermissionCode = cursor.getInt(cursor.getColumnIndex("downloadPermissionCode"));
        this.assetDownloadLimit = cursor.getInt(cursor.getColumnIndex("assetDownloadLimit"));
        // The permission response is stored as the Base64 string that getContentValues writes with
        // Common.Base64Serialization.serialize.
        this.permissionResponse = (IAssetPermission) Common.Base64Serialization.deserialize(cursor.getString(cursor.getColumnIndex("downloadPermissionResponse")));
    }

    /**
     * Must mirror writeToParcel, after the superclass part.
     */
    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        filePath = readStringProperty(parcel);
        mimeType = readStringProperty(parcel);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        writeStringProperty(out, filePath);
        writeStringProperty(out, mimeType);
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public String internalFilePath() {
        return filePath;
    }

    @Override
    public void setFilePath(String aFilePath) {
        filePath = aFilePath;
    }

    @Override
    public String getExpectedMimeType() {
        return mimeType;
    }

    @Override
    public void setMimeType(String aMimeType) {
        mimeType = aMimeType;
    }

    /**
     * Rebuild the path of this asset. An extension the downloader gave the file is kept, so a
     * partial download is found again.
     */
    @Override
    public void regenerateFilePath(ContentResolver cr, String clientProvider, Context context) {
        // For a file asset this is the destination folder plus the uuid with no extension, or null
        // when the media folder cannot be made.
        String path = VirtuosoContentBox.generateLocalBaseDir(this, cr, clientProvider, context);
        // With no stored path there is no extension to keep, so the fresh path is used as it is.
        if (path != null && filePath != null) {
            String name = new File(filePath).getName();
            int dot = name.lastIndexOf('.');
            // Example: a stored path "/old/abc.mp4" and a fresh path "/new/abc" give
            // "/new/abc.mp4". A name with no dot, or one starting with its only dot such as
            // ".mp4", adds nothing because dot is then -1 or 0.
            if (dot > 0) {
                path = path + name.substring(dot);
            }
        }
        // When generateLocalBaseDir returns null, the stored path becomes null as well.
        filePath = path;
    }

    /**
     * The file is downloaded in one piece, so it carries the whole weight.
     */
    @Override
    public double percentWeighting() {
        return 1.0;
    }

    /**
     * Mirrors the columns read by loadFromCursor.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("assetId", getAssetId());
        values.put("currentSize", getCurrentSize());
        values.put("assetUrl", getAssetURL());
        values.put("description", getMetadata());
        values.put("firstPlayTime", getFirstPlayTime());
        values.put("endWindow", getEndWindow());
        values.put("startWindow", getStartWindow());
        values.put("eap", getEap());
        values.put("ead", getEad());
        values.put("customHeaders", customHeaderString());
        // loadFromCursor reads these two flags back as true only when the stored value is 1.
        values.put("subscribed", subscribed());
        values.put("autoCreated", autoCreated());
        values.put("errorType", getDownloadStatus());
        values.put("expectedSize", getExpectedSize());
        values.put("contentLength", getContentLength());
        values.put("filePath", filePath);
        values.put("mimeType", mimeType);
        values.put("uuid", getUuid());
        values.put("pending", isPending());
        values.put("contentType", getType());
        // contentType and subContentType are written for the row but are not read back by
        // loadFromCursor, which relies on the cursor constructor's super(1, 1).
        values.put("subContentType", subContentType);
        values.put("completeTime", getCompletionTime());
        values.put("feedUuid", feedUuid());
        values.put("clientAuthority", clientProviderAuth());
        values.put("errorCount", getErrorCount());
        values.put("hlsRetryCount", retryCount());
        values.put("httpStatusCode", getLastStatusCode());
        values.put("downloadPermissionCode", downloadPermissionCode);
        // Stored as a Base64 string so that the response object fits in a text column.
        values.put("downloadPermissionResponse", Common.Base64Serialization.serialize(permissionResponse));
        values.put("assetDownloadLimit", getAssetDownloadLimit());

        return values;
    }
}
