package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * contains the request logic for unregistering push token from the backplane
 */
public class UnregisterPushRequest extends Request {

    /**
     * Instantiates a new unregister push request.
     *
     * @param c  the context
     * @param aClient the client
     */
    public UnregisterPushRequest(Context c, String aClient) {
        super(c,aClient);
    }

    @Override
    protected String getPath() {
        return "client/unregisterPush";
    }

    @Override
    protected String getContextName() {
        return "Subscriptions";
    }

    @Override
    public Response execute(Context context, Bundle callbackInfo) {
        // Only the request header flag; the push token is not sent with this call.
        flags = requestHeaderFlag;
        return super.execute(context, callbackInfo);
    }

    @Override
    protected boolean handleResponse(Context context, JSONObject response) {
        // No broadcast is sent. Callers such as SyncRequest check the JSON result themselves
        // through isSuccess.
        boolean didFail = !isSuccess(response);
        Bundle data = new Bundle();
        data.putBoolean("did_fail", didFail);
        // verbose logging
        if (!didFail) {
            try {
                CnCLogger.Log.d("backplane unregisterPush Response: " + response.toString(1));
            } catch (JSONException e) {
                // if we can't print the error causing it to the log, we can't do much about that now can we
                CnCLogger.Log.e( "json issue in request response", e);
            }
        } else {
            // Failure is only logged here. A retry is up to the next sync, when the server still
            // reports a token.
            logResponse(response, true);
        }
        return true;
    }
}
