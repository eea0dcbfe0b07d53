/*
 * Stands in for com.amazon.device.messaging.ADMMessageReceiver of Amazon Device Messaging, which
 * no registry serves. It receives nothing by itself; an Intent broadcast to it is handed to the
 * ADMMessageHandlerBase subclass it was built with, as ADM does.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<? extends ADMMessageHandlerBase> handlerClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
        this.handlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, handlerClass));
    }
}
