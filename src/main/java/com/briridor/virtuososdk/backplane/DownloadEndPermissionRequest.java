package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadEnds;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Request to inform the backplane that assets were complete or failed
 *
 */
public class DownloadEndPermissionRequest extends Request {


    final String reason;
    final String asset;
    final String uuid;
	/**
	 * Highest _id among the outstanding rows in this request. It stays -1 in the single-asset
	 * form, so handleResponse then deletes nothing.
	 */
	int lastId = -1;
	int responseCode;

    /**
     * Instantiates a new Download End Permission Request instance.
     *
     * @param c The context to use for the request.
     * @param aClient The string for the content authority
     * @param assetId the asset id of the completed or failed asset
     * @param xpackageUUID the package uuid of the asset
     * @param aReason the reason for the end type
     */
	public DownloadEndPermissionRequest(Context c, String aClient, String assetId, String xpackageUUID, String aReason) {
		super(c, aClient);
		asset = assetId ;
		uuid = xpackageUUID ;
        // The reason is upper-cased, e.g. "complete" becomes "COMPLETE". A null reason stays null.
        reason = (aReason!=null)?aReason.toUpperCase():null ;
	}

    /**
     * Instantiates a new Download End Permission Request instance.
     *
     * @param c       The context to use for the request.
     * @param aClient The string for the content authority
     */
    public DownloadEndPermissionRequest(Context c, String aClient) {
        // With no asset, buildCompletionList sends every row in the outstanding table instead of
        // one asset.
        this(c, aClient, null, null, null);
    }

    @Override
	protected String getPath() {
		return "client/checkPermissionOnDownloadComplete";
	}

    @Override
    protected String getContextName() {
        return "Subscriptions";
    }

    @Override
    public Response execute(Context c, Bundle params) {
        flags = requestHeaderFlag;
        return super.execute(c, params);
    }

    @Override
    public JSONObject getHeader(Context c, Bundle params) {
        JSONObject jsonParams = super.getHeader(c, params);
        JSONArray assetArray = buildCompletionList(c);
        // An empty list cancels the request instead of adding an empty completion_list.
        // RegisterPushRequest cancels the same way to skip its call.
        if (assetArray.length() == 0) {
            cancelled = true;
        } else {
            try {
                jsonParams.put("completion_list", assetArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonParams;
    }

    private JSONArray buildCompletionList(Context c) {
        JSONArray jsonAssetList = new JSONArray();

        if (asset == null) {
            Cursor cursor = null;
            try {
                cursor = c.getContentResolver().query(OutstandingDownloadEnds.Columns.CONTENT_URI(clientPackage), null, null, null, null);
                if (cursor != null) {
                    int idxAssetId = cursor.getColumnIndex("assetId");
                    int idxUuid = cursor.getColumnIndex("uuid");
                    int idxReason = cursor.getColumnIndex("reason");
                    int idxId = cursor.getColumnIndex("_id");
                    while (cursor.moveToNext()) {
                        JSONObject assetObject = new JSONObject();
                        assetObject.put("asset", cursor.getString(idxAssetId));
                        assetObject.put("uuid", cursor.getString(idxUuid));
                        assetObject.put("reason", cursor.getString(idxReason));
                        int eventid = cursor.getInt(idxId);
                        // Tracks the highest _id actually read, so the later delete covers only
                        // rows that were sent.
                        if (eventid > lastId) lastId = eventid;
                        jsonAssetList.put(assetObject);
                    }
                }
            } catch (Exception e) {
                // Rows added before the exception stay in the list, and lastId covers only those
                // rows.
                CnCLogger.Log.e(DownloadEndPermissionRequest.class.getName(), "Could not process outstanding downloads end.", e);
            } finally {
                if (cursor != null && cursor.isClosed() == false)
                    cursor.close();
            }
        } else {
            try {
                JSONObject assetObject = new JSONObject();
                assetObject.put("asset", asset);
                // uuid is left out when null. A null reason makes JSONObject.put drop the "reason"
                // key.
                if (uuid != null) assetObject.put("uuid", uuid);
                assetObject.put("reason", reason);
                jsonAssetList.put(assetObject);
            } catch (Exception e) {
                CnCLogger.Log.e(DownloadEndPermissionRequest.class.getName(), "Could not process outstanding downloads end.", e);
            }
        }

        CnCLogger.Log.d(DownloadsRemovedRequest.class.getName(), "Retrieved " + jsonAssetList.length() + " outstanding assets");
        return jsonAssetList;
    }

    /**
     * The reason why the download ended, i.e. completed or failed.
     *
     * @return the reason for ending provided in the constructor
     */
    public String getReason() {
        return reason;
    }

    /**
     * Checks if the backplane accepted the request
     * @return true if the response code is one of the accepted codes
     * */
    public boolean requestSuccessful() {
        // Accepted codes are 0, -61, -62 and -64. The start request also accepts -63; this one
        // does not.
        return  responseCode == 0 ||
                responseCode == -61 ||
                responseCode == -62 ||
                responseCode == -64
                ;
    }

    @Override
    protected boolean handleResponse(Context c, JSONObject response) {
        // Stored before the success check, so requestSuccessful also reflects a failed reply.
        responseCode  = getResponseCode(response) ;
        if (isSuccess(response)) {
            try {
                CnCLogger.Log.d("backplane permission end Response: " + (response.toString(1)));
            } catch (JSONException e) {
                CnCLogger.Log.e("json issue in request response", e);
            }
            /**
             * The server successfully acknowledged the response.
             * Delete the local record
             */
            if (lastId>-1) {

                try {
                    // Deletes every row with _id up to lastId. With lastId 12, rows 1 to 12 go,
                    // and a row 13 added after the query stays for the next request.
                    int removed = c.getContentResolver().delete(OutstandingDownloadEnds.Columns.CONTENT_URI(clientPackage), "_id<= ?",
                            new String[]{""+lastId});
                    CnCLogger.Log.d(DownloadEndPermissionRequest.class.getName(), "Removed " + removed + " outstanding assets");
                } catch (Exception e) {
                    CnCLogger.Log.e(DownloadEndPermissionRequest.class.getName(), "Could not remove assets", e);
                }
            }
        } else {
            logResponse(response, true);
        }
        return true;
    }

}
