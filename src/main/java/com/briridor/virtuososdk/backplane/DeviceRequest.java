/*
 * Sends a device request to the backplane whose header flags depend on the request type, then
 * turns the JSON reply into Device objects. For nickname and enablement requests, handleResponse
 * packs the parsed result, a fail flag and the response code into a Bundle and broadcasts it to
 * VirtuosoContentBox.ClientMessageReceiver. Listing requests broadcast nothing; the static devices
 * method runs them through executeToJson and parses the reply itself.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to trigger device nickname, download enablement and listing operations
 *
 */
public class DeviceRequest extends Request {
	/**
	 * Holds one of the RequestType constants, which chooses the extra header flag in execute and
	 * the branch taken in handleResponse.
	 */
	int requestType;
	
	public final static class RequestType {
		public final static int NICKNAME = 0;
		public final static int ENABLEMENT = 1;
		public final static int LISTING = 2;
		
		private RequestType() {}
	}

    /**
     * Instantiates a new Device Request instance.
     *
     * @param c            The context to use for the request.
     * @param aClient      The string for the content authority
     * @param type         The request type, one of {@link RequestType}
     */
	public DeviceRequest(Context c, String aClient, int type) {
		super(c, aClient);
		requestType = type;
	}
	
	@Override
	protected String getPath() {
		return "client/device";
	}

    @Override
    protected String getContextName() {
        return "Analytics";
    }

    /**
     * Runs a listing request and parses the returned devices; a null reply, or one without a
     * devices array, yields an empty array.
     */
    public static IBackplaneDevice[] devices(Context ctx, String clientId) {
        DeviceRequest request = new DeviceRequest(ctx, clientId, RequestType.LISTING);
        JSONObject res = request.executeToJson(ctx, new Bundle());
        IBackplaneDevice[] toReturn = request.parseDevices(ctx, res);
        return toReturn;
    }

	@Override
	public Response execute(Context c, Bundle params) {
		// Every type gets requestHeaderFlag. Nickname adds nickNameFlag, enablement adds
		// downloadSettingsFlag, and listing adds nothing. The result is stored in the inherited
		// flags field before super.execute runs.
		int flags = requestHeaderFlag;
		if (requestType == RequestType.NICKNAME) flags = flags|nickNameFlag;
		if (requestType == RequestType.ENABLEMENT) flags = flags|downloadSettingsFlag;
		this.flags = flags;
		return super.execute(c, params);
	}
	
	@Override 
	protected boolean handleResponse(Context c, JSONObject response) {
        Bundle responseBundle = new Bundle();
        responseBundle.putBoolean("did_fail", !isSuccess(response));
        responseBundle.putInt("failure_reason_code", getResponseCode(response));
        if (isSuccess(response)) {
            try {
                CnCLogger.Log.d("backplane Device Response: " + (response.toString(1)));
            } catch (JSONException e) {
                CnCLogger.Log.e("json issue in request response", e);
            }
        }
        String action;
        //The request type defines which processing steps we should take
        switch (requestType) {
            case RequestType.ENABLEMENT:
                // Enablement replies are broadcast with callback type 6 and the full list parsed
                // from the devices array.
                responseBundle.putInt("backplane_callback_type", 6);
                action = "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE";
                responseBundle.putParcelableArray("backplane_device_array", parseDevices(c, response));
                break;
            case RequestType.NICKNAME:
                responseBundle.putInt("backplane_callback_type", 5);
                action = "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE";
                // Nickname replies carry a single device under device_information; with a null
                // reply or a missing key, the broadcast carries a null device.
                JSONObject dev = null;
                if (response != null) {
                    dev = response.optJSONObject("device_information");
                }
                IBackplaneDevice device = parseDevice(c, dev);
                responseBundle.putParcelable("backplane_device", device);
                break;
            case RequestType.LISTING:
            default:
                // Listing results are returned by devices instead, so no broadcast is sent.
                return true;
        }

        sendBroadcast(c, action, responseBundle, VirtuosoContentBox.ClientMessageReceiver.class);
		
		return true;
	}
	
	private IBackplaneDevice parseDevice(Context c, JSONObject object) {
		IBackplaneDevice device = null;
		if (object != null) {
			device = new Device(object);
			// Marks the device as current when its id matches the device id held in settings.
			if (device.id().equals(settings.getDeviceId())) ((Device)device).markCurrent();
		}
		return device;
	}
	
	
	private IBackplaneDevice[] parseDevices(Context c, JSONObject response) {
		IBackplaneDevice[] devices;
		if (response != null && response.has("devices")) {
			JSONArray array = response.optJSONArray("devices");
			if (array != null) {
				// The array length follows the JSON array. An entry that is not an object leaves
				// null at its index, so [{...}, 5] gives a Device followed by null.
				devices = new IBackplaneDevice[array.length()];
				for (int i = 0; i < devices.length; i++) {
					devices[i] = parseDevice(c, array.optJSONObject(i));
				}
				return devices;
			}
		}

		return new IBackplaneDevice[0];
	}

}
