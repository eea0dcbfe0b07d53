package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deregister device from Backplane.
 */

public class DeregisterDeviceRequest extends Request {

	final String deviceId;

    /**
     * DeregisterDeviceRequest constructor.
     * @param aDeviceId the id of the device to deregister
     */
    public DeregisterDeviceRequest(Context ctx, String aClient, String aDeviceId) {
		super(ctx, aClient);
		deviceId = aDeviceId;
	}

    @Override
    protected String getPath() {
        return "client/deregisterDevice";
    }

    @Override
    protected String getContextName() {
        return "Analytics";
    }

    @Override
    public Response execute(Context ctx, Bundle args) {
        flags = requestHeaderFlag;
        return super.execute(ctx, args);
    }

    @Override
    public JSONObject getHeader(Context ctx, Bundle args) {
        JSONObject json = super.getHeader(ctx, args);

        // A null or empty device id cancels the request instead of sending it without one.
        if(TextUtils.isEmpty(deviceId)) {
            cancelled = true;
        } else {
            try {
                json.put("device_id", deviceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    @Override
    protected boolean handleResponse(Context ctx, JSONObject response) {
        Bundle extras = new Bundle();
        // The failure flag and reason code are set on success as well as on failure.
        extras.putBoolean("did_fail", !isSuccess(response));
        extras.putInt("failure_reason_code", getResponseCode(response));
        // The callback type is fixed at 7 for this request.
        extras.putInt("backplane_callback_type", 7);

        // if the request was successful then log the response and attach the devices
        if (isSuccess(response)) {
            try {
                CnCLogger.Log.d("backplane deregdevice Response: " + response.toString(1));
            } catch (JSONException e) {
                CnCLogger.Log.e("json issue in request response", e);
            }
            // The device array is attached only on success; on failure the broadcast carries no
            // device array.
            IBackplaneDevice[] parsedDevices = parseDevices(ctx, response);
            extras.putParcelableArray("backplane_device_array", parsedDevices);
        } else {
            logResponse(response, true);
        }

        // Broadcast in every case, so receivers also learn of failures.
        sendBroadcast(ctx, "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED", extras, VirtuosoContentBox.ClientMessageReceiver.class);
        return true;
    }

    /**
     * Helper method to parse a device json object.
     * @param aResponse the device json object
     * @return returns the Device, or null if there is no object
     */
    private IBackplaneDevice parseDevice(Context ctx, JSONObject aResponse) {
        if (aResponse == null) {
            return null;
        }
        Device dev = new Device(aResponse);
        // The device id from JSON is never null (optString gives ""), so calling equals on it is
        // fine.
        if (dev.id().equals(settings.getDeviceId())) {
            dev.markCurrent();
        }
        return dev;
    }

    /**
     * Helper to extract the devices from the response.
     * @param aResponse the response json
     * @return returns the Device response array
     */
    private IBackplaneDevice[] parseDevices(Context ctx, JSONObject aResponse) {

        if (aResponse != null && aResponse.has("devices")) {
            JSONArray ja = aResponse.optJSONArray("devices");
            if (ja != null) {
                // One slot per JSON element; non-object elements leave null slots in the array.
                IBackplaneDevice[] answer = new IBackplaneDevice[ja.length()];
                for (int x = 0; x < ja.length(); x++) {
                    answer[x] = parseDevice(ctx, ja.optJSONObject(x));
                }
                return answer;
            }
        }
        // Returns an empty array, never null, when the response has no device list.
        return new IBackplaneDevice[0];
    }
}
