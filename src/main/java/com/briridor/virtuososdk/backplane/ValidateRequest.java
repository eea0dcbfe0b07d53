package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * contains the request logic for validation
 *
 */

public class ValidateRequest extends Request {

    /**
     * Instantiates a new validate request.
     *
     * @param c the context
     * @param aClient the client
     */
    public ValidateRequest(Context c, String aClient) {
        super(c,aClient);
    }

    @Override
    protected String getContextName() {
        return "Subscriptions";
    }

    @Override
    protected String getPath() {
        return "client/validate";
    }

    @Override
    public Response execute(Context context, Bundle callbackInfo) {
        // The push token is sent along with the request header.
        flags = requestHeaderFlag | pushTokenFlag;
        return super.execute(context, callbackInfo);
    }

    @Override
    protected boolean handleResponse(Context context, JSONObject response) {
        boolean didFail = !isSuccess(response);
        Bundle data = new Bundle();
        data.putBoolean("did_fail", didFail);
        data.putInt("failure_reason_code", getResponseCode(response));
        // Type 3 marks a validation callback.
        data.putInt("backplane_callback_type", 3);
        String intent = "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE";
        if (!didFail) {
            try {
                CnCLogger.Log.d("backplane validate Response: " + response.toString(1));
            } catch (JSONException e) {
                // if we can't print the error causing it to the log, we can't do much about that now can we
                CnCLogger.Log.e( "json issue in request response", e);
            }
        } else {
            logResponse(response, true);
        }
        // Only the client receiver gets this broadcast; the service receiver is not listed, unlike
        // the other requests. It is sent on both success and failure.
        sendBroadcast(context, intent, data, VirtuosoContentBox.ClientMessageReceiver.class);
        // Always reports handled; a failure is only logged and broadcast.
        return true;
    }
}
