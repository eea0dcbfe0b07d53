/*
 * Builds the request header for the client/settings backplane call. The "action" and the fields
 * sent depend on the request type fixed at construction. For SYNC_TO, each setting comes from its
 * "_override" bundle entry when that key exists, or otherwise from the stored Settings. Values
 * equal to the -1000 sentinel, and empty paths, are left out. SHOW and SYNC_FROM send only "show",
 * while DEREGISTER marks all five settings true. Failed responses are logged and nothing else is
 * done with the response.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the request logic for settings registration
 */

public class SettingsRequest extends Request {
	/**
	 * Holds one of the RequestType constants. getHeader switches on it, so a value outside 0–3
	 * leaves only the superclass header fields.
	 */
	int mRequestType;
	
	public SettingsRequest(Context c, String aClient, int requestType) {
		super(c, aClient);
		mRequestType = requestType;
	}
	
    /**
     * The Class RequestType.
     */
    public static final class RequestType {
		public static final int SYNC_TO = 0;
		public static final int SHOW = 1;
		public static final int DEREGISTER = 2;
		public static final int SYNC_FROM = 3;

		/**
		 * Instantiates a new request type.
		 */
		private RequestType() {
		}
	}

	@Override
	protected String getPath() {
		return "client/settings";
	}

	@Override
	protected String getContextName() {
		return "Analytics";
	}

	@Override
	public Response execute(Context context, Bundle callbackInfo) {
		// Only requestHeaderFlag is set here, unlike the subscribe call, which also sets
		// pushTokenFlag.
		flags = requestHeaderFlag;
		return super.execute(context, callbackInfo);
	}

	@Override
	public JSONObject getHeader(Context context, Bundle params) {
		JSONObject header = super.getHeader(context, params);

		try {

			switch (mRequestType) {
			case RequestType.SYNC_TO : {
				// we check for overrides and fill in any missing ones from the Settings data.
				// If there are no values in a request -- we skip it and let the server determine what it wants to do
				// with the setting in that case.
				int numParams = 0;

				Settings s = Settings.getInstance(context, clientPackage);
				// -1000 means "no value". If the override key is present but holds a non-double,
				// getDouble returns the -1000 default, so the setting is skipped rather than
				// falling back to the stored value. For example, an override of 15.0 sends
				// battery_threshold 15.0, while with no key the stored threshold is sent.
				double bt = params != null && params.containsKey("battery_threshold_override") ? params.getDouble("battery_threshold_override", -1000) : s.getBatteryThreshold();
				if (bt != -1000) {
					header.put("battery_threshold", bt);
					numParams++;				
				}
				long cellQuota = params != null && params.containsKey("cell_data_quota_override") ? params.getLong("cell_data_quota_override", -1000) : s.getCellularDataQuota(); 
				if (cellQuota != -1000) {
					header.put("cell_data_quota", cellQuota);
					numParams++;				
				}
				// getString with no default returns null when the value is missing or not a
				// String, and TextUtils.isEmpty treats null as empty, so no path is sent in that
				// case.
				String destPath = params != null && params.containsKey("destination_path_override") ? params.getString("destination_path_override") : s.getDestinationPath(); 
				if (!TextUtils.isEmpty(destPath)) {
					header.put("destination_path", destPath);
					numParams++;				
				}
				long headroom = params != null && params.containsKey("headroom_override") ? params.getLong("headroom_override", -1000) : s.getHeadroom(); 
				if (headroom != -1000) {
					header.put("headroom", headroom);
					numParams++;				
				}
				long maxStorage = params != null && params.containsKey("max_storage_override") ? params.getLong("max_storage_override", -1000) : s.getMaxStorageAllowed(); 
				if (maxStorage != -1000) {
					header.put("max_storage", maxStorage);
					numParams++;				
				}
				
				header.put("action", "register");
				
				// A zero count only logs a warning; the register action is still sent with no
				// setting fields.
				if (numParams == 0) {
					CnCLogger.Log.w(SettingsRequest.class.getName(), "registration with no overrides will result in error");
				}
				break;
			}
			case RequestType.SYNC_FROM :
			case RequestType.SHOW : {
				header.put("action", "show");
				break;
			}
				case RequestType.DEREGISTER: {
					header.put("action", "deregister");
					// Each of the five settings is sent as the boolean true, not as a value.
					header.put("headroom", true);
					header.put("max_storage", true);
					header.put("cell_data_quota", true);
					header.put("battery_threshold", true);
					header.put("destination_path", true);
					break;
				    }
			}
		} catch (JSONException e) {
			// A JSONException is only printed, and the header is returned with whatever was added
			// before it.
			e.printStackTrace();
		} 
		return header;
	}

	@Override
	protected boolean handleResponse(Context context, JSONObject response) {
		boolean didFail = !isSuccess(response);

		if (didFail) {
			logResponse(response, true);
		}
		// Returns true whether or not the response succeeded.
		return true;
	}
}
