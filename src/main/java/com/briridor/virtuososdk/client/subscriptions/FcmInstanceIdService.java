/*
 * Handles Firebase Cloud Messaging token refreshes. It reads the current token, stores it under
 * the app's authority through PushTokenManager and then registers it with the server, the same
 * path ADMService takes for a new registration id.
 */
package com.briridor.virtuososdk.client.subscriptions;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.briridor.virtuososdk.subscriptions.PushTokenManager;
import com.briridor.virtuososdk.utility.CommonUtil;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

/**
 * Class for receiving FCM (Firebase Cloud Messaging) token refreshes and registering the new token for Virtuoso
 */
public class FcmInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        handleTokenRefresh();
    }

    private void handleTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Received device token: " + refreshedToken);
        PushTokenManager tokenMgr = PushTokenManager.getInstance();
        Context context = getApplicationContext();
        String authority = CommonUtil.getAuthority(context);
        // The token must be stored first, since registerTokenWithServer receives only the context
        // and authority.
        tokenMgr.storeRegistrationId(context, authority, refreshedToken);
        tokenMgr.registerTokenWithServer(context, authority);
    }
}
