/*
 * Stands in for com.amazon.device.messaging.ADM of Amazon Device Messaging, which no registry
 * serves. ADM exists only on Amazon devices, not on this host: isSupported answers false, there
 * is no registration id, and startRegister has nothing to register with.
 */
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {

    public ADM(Context context) {
    }

    public boolean isSupported() {
        return false;
    }

    public String getRegistrationId() {
        return null;
    }

    public void startRegister() {
    }
}
