package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * contains the request logic for unsubscribing from a feed
 *
 */

public class UnsubscribeRequest extends Request {
    /**
     * Sent in the header and returned as the uuid in the broadcast.
     */
    private String feed;

    /**
     * Instantiates a new unsubscribe request.
     *
     * @param c the context
     * @param aClient the client
     * @param aFeed The feed to unsubscribe
     */
    public UnsubscribeRequest(Context c, String aClient, String aFeed) {
        super(c,aClient);
        feed = aFeed;
    }

    @Override
    protected String getContextName() {
        return "Subscriptions";
    }

    @Override
    protected String getPath() {
        return "client/unsubscribe";
    }

    @Override
    protected boolean handleResponse(Context context, JSONObject response) {
        boolean didFail = !isSuccess(response);
        Bundle data = new Bundle();
        data.putBoolean("did_fail", didFail);
        data.putInt("failure_reason_code", getResponseCode(response));
        data.putString("uuid", feed);
        // Type 1 is shared with SyncRequest; receivers tell the two apart by the broadcast action.
        data.putInt("backplane_callback_type", 1);
        // verbose logging
        if (!didFail) {
            try {
                CnCLogger.Log.d("backplane unsubscribe Response: " + response.toString(1));
            } catch (JSONException e) {
                // if we can't print the error causing it to the log, we can't do much about that now can we
                CnCLogger.Log.e( "json issue in request response", e);
            }
        } else {
            logResponse(response, true);
        }
        // Broadcast on both success and failure.
        sendBroadcast(context, "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE", data, VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class);
        return true;
    }

    @Override
    public JSONObject getHeader(Context context, Bundle params) {
        JSONObject header = super.getHeader(context, params);
        try {
            // On a JSON error the header is returned without the feed.
            header.put("feed",feed);
        } catch (JSONException e) {
            e.printStackTrace();
        } 
        return header;
    }

    @Override
    public Response execute(Context context, Bundle callbackInfo) {
        // Only the request header flag, unlike subscribe, which also sends the push token.
        flags = requestHeaderFlag;
        return super.execute(context, callbackInfo);
    }
}
