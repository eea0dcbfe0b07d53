/*
 * Reports locally recorded asset views to the backplane and then clears them. getHeader reads
 * every row of the client's viewed-assets table into a completion_list array, remembers the
 * highest row id, and cancels the request when there is nothing to send. After a successful
 * response, handleResponse deletes rows only up to that id, so rows inserted after the query
 * remain for a later request. The id is recorded only by getHeader, so handleResponse deletes
 * nothing on an instance whose getHeader has not run.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.AssetViewed;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsViewedRequest extends Request
{
    /**
     * -1 means no row has been read, in which case handleResponse deletes nothing. The value only
     * grows across repeated queries on the same instance.
     */
    private int highestViewedId = -1;

	public AssetsViewedRequest(Context ctx, String aClient) {
		super(ctx, aClient);
		
	}

    @Override
    protected String getPath()
    {
        return "client/logAssetsViewed";
    }

    @Override
    protected String getContextName()
    {
        return "Subscriptions";
    }

    @Override
    public Response execute(Context ctx, Bundle args)
    {
        // Sets the inherited header flag before the base class executes.
        flags = requestHeaderFlag;
        return super.execute(ctx, args);
    }

    /**
     * Helper method to collect the outstanding viewed assets into a json array.
     * Also records the highest row id read.
     *
     * @return returns the json array
     */
    private JSONArray queryViewedAssets(Context ctx)
    {
        Cursor cursor = null;
        JSONArray ja = new JSONArray();
        try {
            // Passes no projection, selection or sort order, so every row comes back in the
            // provider's default order.
            cursor = ctx.getContentResolver().query(
                    AssetViewed.Columns.CONTENT_URI(clientPackage),
                    null, null, null, null);

            int idIndex = cursor.getColumnIndex("_id");
            int assetIdIndex = cursor.getColumnIndex("assetId");
            int uuidIndex = cursor.getColumnIndex("uuid");
            if(cursor != null) {
                while(cursor.moveToNext()) {
                    int id = cursor.getInt(idIndex);
                    String assetId = cursor.getString(assetIdIndex);
                    String uuid = cursor.getString(uuidIndex);
                    // Keeping the maximum rather than the last id read makes the delete bound
                    // independent of the cursor's order.
                    if (id > highestViewedId) {
                        highestViewedId = id;
                    }
                    JSONObject json = new JSONObject();
                    json.put("asset", assetId);
                    json.put("uuid", uuid);
                    ja.put(json);
                }
            }
        } catch (Exception e) {
            // Any exception while reading is logged, and rows collected before it are still
            // returned.
            CnCLogger.Log.e(AssetsViewedRequest.class.getName(), "Could not process outstanding assets viewed.", e);
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        CnCLogger.Log.d(AssetsViewedRequest.class.getName(), "Retrieved " + ja.length() + " outstanding assets viewed");
        return ja;
    }

    @Override
    protected boolean handleResponse(Context ctx, JSONObject aResponse)
    {
        // if the request was successful then log the response
        if (isSuccess(aResponse)) {
            try {
                CnCLogger.Log.d(
                        "backplane assets viewed Response: "
                                + aResponse.toString(1)
                );
            } catch (JSONException e) {
                CnCLogger.Log.e("json issue in request response", e);
            }

            // outstanding assets viewed were logged successfully, 
            // so clear the outstanding assets viewed table
            if (highestViewedId > -1) {
                try {
                    // Removes every row whose _id is at most the recorded maximum. For example, a
                    // maximum of 42 deletes ids up to 42 and keeps any row added later with id 43.
                    int deleted = ctx.getContentResolver().delete(
                            AssetViewed.Columns.CONTENT_URI(clientPackage), 
                            "_id<= ?",
                            new String[] {"" + highestViewedId});
                    CnCLogger.Log.d(AssetsViewedRequest.class.getName(), "Removed " + deleted + " outstanding assets viewed");
                } catch (Exception e) {
                    CnCLogger.Log.e(AssetsViewedRequest.class.getName(), "Could not remove assets viewed", e);
                }
            }

        } else {
            // Failures are only logged here and the table is left as it was.
            logResponse(aResponse, true);
        }
        // Returns true whether or not the request succeeded.
        return true;
    }

    @Override
    public JSONObject getHeader(Context ctx, Bundle args)
    {
        JSONObject json = super.getHeader(ctx, args);
        JSONArray ja = queryViewedAssets(ctx);
        // An empty table cancels the request instead of sending an empty list.
        if(ja.length() == 0)
        {
            cancelled = true;
        }
        else
        {
            try
            {
                json.put("completion_list", ja);
            }
            catch (JSONException e)
            {
                CnCLogger.Log.e("could not add assets", e);
                // A failure to attach the list also cancels the request.
                cancelled = true;
            }
        }
        return json;

    }

}
