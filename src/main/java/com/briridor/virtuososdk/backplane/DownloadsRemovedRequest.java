/*
 * Reports locally removed assets to the backplane and clears the local queue once the server
 * acknowledges them. getHeader reads every row of the OutstandingDownloadsRemoved provider through
 * buildRemovedPayload, which records the highest row id seen in lastId, and adds the asset ids to
 * the request as two arrays. An empty queue cancels the request. On a successful reply,
 * handleResponse deletes rows up to lastId, so getHeader must run before handleResponse for
 * anything to be removed.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadsRemoved;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Request to inform the backplane that assets have been locally removed.
 *
 */
public class DownloadsRemovedRequest extends Request {

    /**
     * Highest _id read from the provider; -1 means none was read, and handleResponse then deletes
     * nothing.
     */
    private int lastId = -1;

    /**
     * Instantiates a new Downloads Removed Request instance.
     *
     * @param c The context to use for the request.
     * @param aClient The string for the content authority
     */
	public DownloadsRemovedRequest(Context c, String aClient) {
		super(c, aClient);
	}

    @Override
	protected String getPath() {
		return "client/downloadsRemoved";
	}

    @Override
    protected String getContextName() {
        return "Subscriptions";
    }

    @Override
    public Response execute(Context c, Bundle params) {
        // Only the base header flag is sent with this request.
        flags = requestHeaderFlag;
        return super.execute(c, params);
    }

    @Override
    public JSONObject getHeader(Context c, Bundle params) {
        JSONObject jsonParams = super.getHeader(c, params);
        JSONObject removedAssets = buildRemovedPayload(c);
        JSONArray assetArray = null;
        JSONArray assetDetailed= null;
        try {
            assetArray = (JSONArray) removedAssets.get("assets");
            assetDetailed = (JSONArray) removedAssets.get("assets_detailed");
            // With nothing outstanding, the request is cancelled instead of sending empty arrays.
            if(assetArray.length()==0) {
                cancelled = true;
            } else {
                jsonParams.put("assets", assetArray);
                jsonParams.put("assets_detailed", assetDetailed);
            }
        } catch (JSONException e) {
            CnCLogger.Log.e(DownloadsRemovedRequest.class.getName(), "could not add assets", e);
            // If buildRemovedPayload failed before adding its keys, get throws here. The request
            // is then cancelled just as if the list were empty.
            cancelled = true;
        }
        return jsonParams;
    }

    /**
     * Builds two parallel arrays from the same rows: assets holds the bare asset ids, and
     * assets_detailed holds objects with asset and uuid. For rows with ids 3 and 7, lastId ends at
     * 7. Both keys are added only after the loop, so an exception inside the loop leaves the
     * returned object empty.
     */
    private JSONObject buildRemovedPayload(Context c) {
        JSONObject params = new JSONObject();
        JSONArray jsonAssetList = new JSONArray();
        JSONArray jsonDetailedAssetList = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = c.getContentResolver().query(OutstandingDownloadsRemoved.Columns.CONTENT_URI(clientPackage), null, null, null, null);
            int idxId = cursor.getColumnIndex("_id");
            int idxAsset = cursor.getColumnIndex("assetId");
            int idxUuid = cursor.getColumnIndex("uuid");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int eventid = cursor.getInt(idxId);
                    String assetid = cursor.getString(idxAsset) ;
                    String uuid = cursor.getString(idxUuid) ;
                    // Tracking the maximum id lets the later delete remove every sent row with a
                    // single range condition.
                    if (eventid > lastId) lastId = eventid;
                    jsonAssetList.put(assetid);
                    JSONObject assetObject = new JSONObject();
                    assetObject.put("asset", assetid);
                    assetObject.put("uuid", uuid);
                    jsonDetailedAssetList.put(assetObject);
                }
            }
            params.put("assets", jsonAssetList);
            params.put("assets_detailed", jsonDetailedAssetList);
        } catch (Exception e) {
            CnCLogger.Log.e(DownloadsRemovedRequest.class.getName(), "Could not process outstanding downloads removed.", e);
        } finally {
            if (cursor != null && cursor.isClosed() == false) cursor.close();
        }

        CnCLogger.Log.d(DownloadsRemovedRequest.class.getName(), "Retrieved " + jsonAssetList.length() + " outstanding assets");
        return params;
    }

    @Override
    protected boolean handleResponse(Context c, JSONObject response) {
        if (isSuccess(response)) {
            try {
                CnCLogger.Log.d("backplane downloads removed Response: " + (response.toString(1)));
            } catch (JSONException e) {
                CnCLogger.Log.e("json issue in request response", e);
            }
            /**
             * The server successfully acknowledged the response.
             * Delete the local record
             */
            if (lastId>-1) {
                try {
                    // Deleting by _id <= lastId removes only rows that were read for this request;
                    // rows inserted after the query get higher ids and stay queued for the next
                    // request.
                    int removed = c.getContentResolver().delete(OutstandingDownloadsRemoved.Columns.CONTENT_URI(clientPackage),
                            "_id<= ?", new String[]{""+lastId});
                    CnCLogger.Log.d(DownloadsRemovedRequest.class.getName(), "Removed " + removed + " outstanding assets");
                } catch (Exception e) {
                    CnCLogger.Log.e(DownloadsRemovedRequest.class.getName(), "Could not remove assets", e);
                }
            }
        } else {
            // On failure no rows are deleted, so the next request sends them again.
            logResponse(response, true);
        }
        return true;
    }

}
