package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.subscriptions.PushTokenManager;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to register push tokens for the client context
 *
 */
public class RegisterPushRequest extends Request {
	
	/**
	 * Initializes a new register push request with the supplied arguments
	 * @param c The context to use for the request
	 * @param aClient the content authority
	 */
	public RegisterPushRequest(Context c, String aClient) {
		super(c, aClient);	
	}

	/**
	 * @return The path for this request
	 */
	@Override
	protected String getPath() {
		return "client/registerPush";
	}

    /**
     *
     * @return The name of the context for this request
     */
    @Override
    protected String getContextName() {
        return "Subscriptions";
    }

    /**
	 * Executes the actual request and obtains the response
	 * @param c The Context to use for the request
	 * @param params Any query parameters
	 * @return The response object
	 */
    @Override
    public Response execute(Context c, Bundle params) {
        // pushTokenFlag is added on top of the header flag so the request carries the push token.
        flags = requestHeaderFlag|pushTokenFlag;
        return super.execute(c, params);
    }

	/**
	 * Overrides the get header method to skip the request when there is no push token
	 * @param c The Context to use for the request
	 * @param params Any query parameters
	 * @return The header JSON object
	 */
    @Override
    public JSONObject getHeader(Context c, Bundle params) {
        JSONObject jsonParams = super.getHeader(c, params);
        // avoid calling the API if there is no token
        if (TextUtils.isEmpty(PushTokenManager.getInstance().getRegistrationId(c, clientPackage))) {
            cancelled = true;
        }

        return jsonParams;
    }

	/**
	 * Called back when the request completes. Logs the response.
	 * @param c the Context to use
     * @param response the response object
	 */
	@Override 
	protected boolean handleResponse(Context c, JSONObject response) {
        Bundle responseBundle = new Bundle();
        // Only did_fail is recorded here; no failure_reason_code is added.
        responseBundle.putBoolean("did_fail", !isSuccess(response));
		if (isSuccess(response)) {
			try {
				CnCLogger.Log.d("backplane regpush Response: " + (response.toString(1)));
			} catch (JSONException e) {
				CnCLogger.Log.e("json issue in request response", e); 
			} 
		} else {
            // Every failure code is logged here, unlike LogEvents, which logs only -8 and -9.
            logResponse(response, true);
		}
		return true;
	}

}
