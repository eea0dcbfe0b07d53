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
 * contains the request logic for subscriptions
 */

public class SubscriptionsRequest extends Request {

	/**
	 * Instantiates a new subscriptions request.
	 * 
	 * @param c
	 *          the context
	 * @param aClient
	 *          the client
	 */
	public SubscriptionsRequest(Context c, String aClient) {
		super(c, aClient);
	}

	@Override
	protected String getContextName() {
		return "Subscriptions";
	}

	@Override
	protected String getPath() {
		return "client/subscriptions";
	}

	@Override
	public Response execute(Context context, Bundle callbackInfo) {
		flags = requestHeaderFlag;
		return super.execute(context, callbackInfo);
	}

	@Override
	protected boolean handleResponse(Context context, JSONObject response) {
		boolean didFail = !isSuccess(response);
		Bundle data = new Bundle();
		data.putBoolean("did_fail", didFail);
		data.putInt("failure_reason_code", getResponseCode(response));
		// Type 2 marks the subscriptions list callback.
		data.putInt("backplane_callback_type", 2);
		// A response with no "subscriptions" key leaves uuid empty and is logged at info level,
		// not treated as a failure.
		String uuid = "";
		try {
			uuid = response.getString("subscriptions");
		} catch (JSONException e) {
			CnCLogger.Log.i(SubscriptionsRequest.class.getName(), "No Subscriptions", e);
		}
		data.putString("uuid", uuid);

		// verbose logging
		if (!didFail) {
			try {
				CnCLogger.Log.d("backplane subscriptions Response: " + response.toString(1));
			} catch (JSONException e) {
				// if we can't print the error causing it to the log, we can't do much about that now can we
				CnCLogger.Log.e( "json issue in request response", e);
			}
		} else {
			logResponse(response, true);
		}
		// Broadcast on both success and failure.
		sendBroadcast(context, "virtuoso.intent.action._SUBSCRIPTIONS", data, VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class);
		return true;
	}
}
