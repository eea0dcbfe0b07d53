package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.subscriptions.PushTokenManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.VirtuosoClock;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * contains the request logic for syncing with the backplane.
 *
 */
public class SyncRequest extends Request {

    /**
     * Handed to the license verifier after each successful sync.
     */
    private final RegistryInstance registryInstance;

    /**
     * Instantiates a new sync request.
     *
     * @param c  the context
     * @param aClient the client
     */
    public SyncRequest(Context c, String aClient) {
        super(c,aClient);
        registryInstance = new RegistryInstance(c.getContentResolver(), aClient);
    }

    @Override
    protected String getPath() {
        return "client/sync";
    }

    @Override
    protected String getContextName() {
        return "Analytics";
    }

    @Override
    public Response execute(Context context, Bundle callbackInfo) {
        // Sync sends content and the push token along with the request header.
        flags = requestHeaderFlag | assetsFlag |pushTokenFlag;
        return super.execute(context, callbackInfo);
    }

    /**
     * Apply a response from the backplane to our local store
     *
     * @param context
     * @param clientPackage
     * @param response
     */
    public void commit(Context context, String clientPackage, JSONObject response)
    {

        // Each value is written only when its key is present, so absent keys keep the stored
        // setting. A present but non-numeric value is stored as 0.
        if (response.has("ead"))
        {
            settings.setEAD(response.optLong("ead"));
        }
        if (response.has("eap"))
        {
            settings.setEAP(response.optLong("eap"));
        }
        if (response.has("mdd"))
        {
            settings.setMDD(response.optLong("mdd"));
        }
        if (response.has("moff"))
        {
            settings.setMOFF(response.optLong("moff") );
        }
        if (response.has("usedMddQuota"))
        {
            settings.setUsedDownloadQouta(response.optLong("usedMddQuota"));
        }
        if (response.has("mpd"))
        {
            settings.setMPD(response.optLong("mpd"));
        }
        if (response.has("mda"))
        {
            settings.setMaxDownloadsPerAccount(response.optLong("mda"));
        }
        if (response.has("mad"))
        {
            settings.setMaxDownloadsPerAsset(response.optLong("mad"));
        }
        if (response.has("mca"))
        {
            settings.setMaxCopiesPerAsset(response.optLong("mca"));
        }
        // A missing "rpq" keeps the current value.
        settings.setRequirePermissionWhenQueued(response.optBoolean("rpq", settings.getRequirePermissionWhenQueued()));
        // One save after all setters, so the values are stored together.
        settings.save();
    }

    private void applyLicense(JSONObject response) {
        // Saves at once, so the verifier reads the license from this response.
        storeLicense(response, true);
    }

    private void storeLicense(JSONObject response, boolean commit)
    {
        // A response without these keys stores empty strings over the previous license.
        settings.setLicenseKey(response.optString("license_key"));
        settings.setLicenseSignature(response.optString("license_signature"));
        if (commit) {
            settings.save();
        }
    }

    @Override
    protected boolean handleResponse(final Context context, JSONObject response) {
        // A body that is not JSON comes as null: it is handled as a failed sync.
        if (response == null) response = new JSONObject();
        boolean didFail = !isSuccess(response);
        VirtuosoClock clock = clockRef.get();
        // The clock is corrected only for an OK response and only while clockRef still holds a
        // clock. It uses the wall and elapsed times taken around the request plus the server
        // timestamp.
        if (responseOk && clock != null) {
            clock.server(startWallClock, endWallClock, startElapsed, endElapsed, getTimestampMillis(response));
        }
        Bundle data = new Bundle();
        // Type 1 is also used by UnsubscribeRequest; the broadcast actions tell them apart.
        data.putInt("backplane_callback_type", 1);
        data.putBoolean("did_fail", didFail);
        data.putInt("failure_reason_code", getResponseCode(response));

        // Remote wipe is checked even when the sync failed. It sends only the wipe broadcast, with
        // no data, and skips deletes, the push token check, the license check and the
        // sync-complete broadcast.
        if (response.optBoolean("remote_wipe", false)) {
            sendBroadcast(context, "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE", null, VirtuosoService.ServiceMessageReceiver.class);
            // do not process any further just wipe and exit. do not validate license, send downloads complete.
            // nothing.
        }
        else {
            // verbose logging
            if (!didFail) {
                try {
                    CnCLogger.Log.d("backplane Sync Response: " + response.toString(1));
                } catch (JSONException e) {
                    // if we can't print the error causing it to the log, we can't do much about that now can we
                    CnCLogger.Log.e("json issue in request response", e);
                }

                // populate a string array to store Asset IDs to be deleted
                JSONArray deleteArray = response.optJSONArray("delete_asset");

                // A missing or empty array adds no "delete_asset_arr" key.
                if (deleteArray != null && deleteArray.length() > 0) {
                    String[] deletableAssets = new String[deleteArray.length()];
                    for (int i = 0; i < deleteArray.length(); i++) {
                        // .optString returns an empty string if non found, or a String, here we should always have a String
                        deletableAssets[i] = deleteArray.optString(i);
                    }
                    data.putStringArray("delete_asset_arr", deletableAssets);
                }

                // check if the backplane returned device information with a push_token.
                // If it differs from the one we have, deliver our token to the server again. If we have
                // no token but the server still has one, unregister it on the server.
                try {
                    if (response.has("device_information")) {
                        JSONObject deviceInfo = response.getJSONObject("device_information");
                        // A missing server token compares as "", so it matches a device that also
                        // has none.
                        String storedPushToken = deviceInfo.optString("push_token", "");
                        // Before we do a comparaison, check if we have an internal push token
                        String pushToken = PushTokenManager.getInstance().getRegistrationId(context, clientPackage);
                        // Nothing is sent when the tokens match or both are empty. An empty local
                        // token with a server token unregisters; any other mismatch registers
                        // again.
                        if (TextUtils.isEmpty(pushToken) || storedPushToken.equals(pushToken)) {
                            if(TextUtils.isEmpty(pushToken) && !TextUtils.isEmpty(storedPushToken)) {
                                // in this case we locally removed the push token, we should call the unregister endpoint.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject unregisterResponse = new UnregisterPushRequest(context, clientPackage).executeToJson(context, new Bundle());
                                        if(Request.isSuccess(unregisterResponse)) {
                                            CnCLogger.Log.i("token unregistration successfully delivered to server");
                                        } else {
                                            CnCLogger.Log.w("token unregistration cannot be delivered to server -- retry later");
                                        }
                                    }
                                }).start();
                            }
                        }
                        else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject registerResponse = new RegisterPushRequest(context, clientPackage).executeToJson(context, new Bundle());
                                    if(Request.isSuccess(registerResponse)) {
                                        CnCLogger.Log.i("registration ID successfully delivered to server");
                                    } else {
                                        CnCLogger.Log.w("registration ID cannot be delivered to server -- retry later");
                                    }
                                }
                            }).start();
                        }
                    }
                } catch (Exception e) {
                    // Any error in the token check is logged, and the rest of the sync still runs.
                    CnCLogger.Log.w( "Caught Exception " + e.getClass().getSimpleName() + "handled but logged for tracking.", e);
                }

                // If we have a last event timestamp, we can delete everything up to this value
                if (response.has("last_event_timestamp")) {
                    long lastEventTimestamp = response.optLong("last_event_timestamp");
                    EventInstance event = new EventInstance(context, clientPackage);
                    event.deleteEventsToTimeStamp(lastEventTimestamp);
                }

                JSONObject lastLogEventResponse = null;
                // Check if we have errors in the response queue from a LogEvents services call
                if(response.has("lastLogEventResponse"))
                {
                    try
                    {
                        // The value is a JSON string nested in the response, so it is parsed on
                        // its own.
                        lastLogEventResponse = new JSONObject(response.optString("lastLogEventResponse"));
                        JSONObject logEventResponseHeader = lastLogEventResponse.getJSONObject("response_header");
                        // A negative response code from the log events call is only logged.
                        if (logEventResponseHeader.optLong("response_code") < 0)
                        {
                            // The request failed
                            CnCLogger.Log.e("\n\n\n!!!!!!!!!!!!!!! ERROR !!!!!!!!!!!!!!!"+lastLogEventResponse.toString()+"\n\n\n");
                        }
                    }
                    catch (Exception e)
                    {
                        CnCLogger.Log.w( "Caught Exception " + e.getClass().getSimpleName() +"handled but logged for tracking.", e);
                    }
                }

                // The license must be stored before verify() runs, or the verifier would check the
                // old key.
                applyLicense(response);
                CommonUtil.LicenseVerifier verifier = new CommonUtil.LicenseVerifier(settings, registryInstance);
                Common.LicenseError state = verifier.verify().getLicenseState();
                // A non-zero license error turns a successful sync into a failure with reason 5.
                // The event is still broadcast and the license is marked invalid.
                if (state.getError() != 0)
                {
                    // set the error field and log this at error level...but carry on as if nothing happened
                    data.putBoolean("did_fail", true);
                    data.putInt("failure_reason_code", 5);
                    data.putInt("license_failure_reason", state.getError());
                    CnCLogger.Log.e("INVALIDATING LICENSE WITH " + state);
                    settings.setAuthenticatedWithInvalidLicense();
                }
            } else {
                logResponse(response, true);
            }
            // Sent on success and failure, but never after a remote wipe.
            sendBroadcast(context, "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE", data, VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
        }
        // Always reports handled, including after a wipe.
        return true;
    }
}
