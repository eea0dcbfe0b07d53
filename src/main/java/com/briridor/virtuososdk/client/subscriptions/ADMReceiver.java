package com.briridor.virtuososdk.client.subscriptions;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

/**
 * The <code>ADMReceiver</code> class allows an application to
 * specify which class will be used to handle messages sent by ADM.
 */
public class ADMReceiver extends ADMMessageReceiver {

    /**
     * Constructs an <code>ADMReceiver</code> which will handle messages it receives with {@link ADMService}.
     */
    public ADMReceiver() {
        // ADMService is the default handler, so an app can declare this receiver without writing
        // its own handler subclass.
        this(ADMService.class);
    }

    /**
     * Constructs a <code>ADMReceiver</code> which will handle messages it receives with the given subclass of <code>ADMMessageHandlerBase</code>.
     *
     * @param aClass The subclass of <code>ADMMessageHandlerBase</code> used to handle ADM messages.
     */
    public ADMReceiver(final Class<? extends ADMMessageHandlerBase> aClass) {
        // ADM delivers the messages this receiver gets to the given handler class.
        super(aClass);
    }

}
