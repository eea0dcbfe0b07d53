/*
 * Sends a signed registration or deregistration call to the backplane's client/register path under
 * the Analytics context, then reports the outcome by broadcast. execute picks the header sections
 * the base class builds, and getHeader adds the action field. handleResponse, reached through
 * executeToJson and processResponse, packs the result into extras, clears stored events after a
 * successful deregistration, and notifies the service's message receiver. Because it returns true,
 * the base class's default failure handling and broadcast are skipped.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to request registration or deregistration with the backplane.
 */
public class RegisterRequest extends Request {

    // Passed on with the completion broadcast to tell whether the request was made remotely.
    private boolean remote = true;

    // This is used to decide whether this is a registration or deregistration request;
    // true is registration, false is deregistration.
    private boolean register = true;

    /**
     * @param context the application's context.
     */
    public RegisterRequest(Context context, String clientPackage, boolean register, boolean remote) {
        super(context, clientPackage);
        // register chooses both the action string in the body and the completion broadcast; remote
        // is only echoed back in the broadcast extras.
        this.register = register;
        this.remote = remote;
    }

    @Override
    protected String getPath() {
        return "client/register";
    }

    @Override
    protected String getContextName() {
        return WebContext.ANALYTICS;
    }

    @Override
    public Response execute(Context context, Bundle bundle) {
        // Flags must be set before super.execute because getHeader reads them. This request sends
        // the request header, nick name, download settings and push token, but never the current
        // asset list.
        this.flags = super.requestHeaderFlag |
                super.nickNameFlag |
                super.downloadSettingsFlag |
                pushTokenFlag;

        return super.execute(context, bundle);
    }

    @Override
    public JSONObject getHeader(Context context, Bundle bundle) {
        JSONObject obj = super.getHeader(context, bundle);
        try {
            if(this.register) {
                obj.put("action", "register");
            } else {
                obj.put("action", "deregister");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    protected boolean handleResponse(Context context, JSONObject obj) {
        Bundle extras = new Bundle();
        // did_fail and failure_reason_code come from the same response_header, so a success
        // carries code 0 or, when the code is absent, 10000.
        extras.putBoolean("did_fail", !isSuccess(obj));
        extras.putInt("failure_reason_code", getResponseCode(obj));
        extras.putBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote", this.remote);

        // Registration is reported as callback type 2 and deregistration as type 4.
        extras.putInt("backplane_callback_type", (this.register) ? 2 : 4);

        String notifyStr = (this.register) ?
                "virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE" :
                "virtuoso.intent.action.BACKPLANE_UNREGISTRATION_COMPLETE";

        if(isSuccess(obj)) {
            try {
                if(!this.register) {
                    // Stored events are deleted only after the backplane confirms a
                    // deregistration; a failed deregistration keeps them.
                    new EventInstance(context, CommonUtil.getAuthority(context)).deleteAllEvents();
                }
                CnCLogger.Log.d("backplane reg Response: " + obj.toString(1));
            } catch (JSONException e) {
                CnCLogger.Log.e("json issue in request response", e);
            }
        } else {
            logResponse(obj, true);
        }
        // Sent on success and failure alike; sendBroadcast prefixes the action with the client
        // package and adds the package name to the extras.
        sendBroadcast(context, notifyStr, extras, VirtuosoService.ServiceMessageReceiver.class);
        // Returning true tells processResponse that this request handled the response itself.
        return true;
    }
}
