/*
 * Sends a client/subscribe call for the one feed given at construction. The push registration id
 * is looked up once in the constructor and added to the callback bundle in execute. The header
 * carries the feed plus auto-delete, sequential-download, max-assets and max-bitrate values read
 * from the params bundle. handleResponse packs the success flag, response code, feed and callback
 * type 0 into a bundle. It broadcasts that bundle as SUBSCRIPTIONS_SUBSCRIBE to the client and
 * service receivers, whether the call succeeded or failed.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.subscriptions.PushTokenManager;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the request logic for subscriptions
 */

public class SubscribeRequest extends Request {
    public static final String MAX_ASSETS = "max_assets";
    public static final String AUTO_DELETE = "auto_delete";
    public static final String MAX_BITRATE = "max_bitrate";
    public static final String SEQUENTIAL_DOWNLOAD = "sequential_download";
    private String feed;
    private String registrationToken;

    public SubscribeRequest(Context c, String aClient, String aFeed) {
        super(c, aClient);
        feed = aFeed;
        // Read once here, so a token that changes after construction is not seen by this instance.
        registrationToken = PushTokenManager.getInstance().getRegistrationId(c,aClient);
    }

    @Override
    protected String getContextName() {
        return "Subscriptions";
    }

    @Override
    protected String getPath() {
        return "client/subscribe";
    }

    @Override
    public Response execute(Context context, Bundle callbackInfo) {
        flags = requestHeaderFlag | pushTokenFlag;
        // callbackInfo must be non-null, or putString throws before the request runs.
        callbackInfo.putString("token", registrationToken);
        return super.execute(context, callbackInfo);
    }

    @Override
    public JSONObject getHeader(Context context, Bundle params) {
        CnCLogger.Log.i("","");
        JSONObject header = super.getHeader(context, params);
        try {
            header.put("feed", feed);
            // params must be non-null. Missing keys give false for the booleans and 0 for
            // max_assets and max_bitrate.
            header.put(AUTO_DELETE, params.getBoolean(AUTO_DELETE));
            header.put(SEQUENTIAL_DOWNLOAD, params.getBoolean(SEQUENTIAL_DOWNLOAD));
            header.put(MAX_ASSETS, params.getInt(MAX_ASSETS));
            long mbr = params.getLong(MAX_BITRATE);
            // Any negative bitrate, for example -1, becomes Integer.MAX_VALUE (2147483647), while
            // 0 is sent unchanged.
            mbr = mbr < 0 ? Integer.MAX_VALUE : mbr;
            header.put(MAX_BITRATE, mbr);
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        return header;
    }

    @Override
    protected boolean handleResponse(Context context, JSONObject response) {
        boolean didFail = !isSuccess(response);
        Bundle data = new Bundle();
        data.putBoolean("did_fail", didFail);
        // The response code is included even when the call succeeded.
        data.putInt("failure_reason_code", getResponseCode(response));
        data.putString("uuid", feed);
        data.putInt("backplane_callback_type", 0);
        // verbose logging
        if (!didFail) {
            try {
                CnCLogger.Log.d("backplane subscribe Response: " + response.toString(1));
            } catch (JSONException e) {
                // if we can't print the error causing it to the log, we can't do much about that now can we
                CnCLogger.Log.e( "json issue in request response", e);
            }
        } else {
            logResponse(response, true);
        }
        sendBroadcast(context, "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE", data, VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class);
        return true;
    }
}
