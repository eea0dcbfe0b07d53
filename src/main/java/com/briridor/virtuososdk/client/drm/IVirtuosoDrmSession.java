package com.briridor.virtuososdk.client.drm;

import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.os.Looper;

import java.util.Map;

/**
 * A container for a MediaDrm session.
 */
public interface IVirtuosoDrmSession<T extends MediaCrypto> {

	/**
     * The session has encountered an error.
     */
    int STATE_ERROR = 0;
    /**
     * The session has not yet been opened.
     */
    int STATE_CLOSED = 1;
    /**
     * The session is being opened.
     */
    int STATE_OPENING = 2;
    /**
     * The session is open, but does not have keys for decryption.
     */
    int STATE_OPENED = 3;
    /**
     * The session is open and has keys for decryption.
     */
    int STATE_OPENED_WITH_KEYS = 4;
    
    /**
     * Get the current session state.
     * @return The state indicator of either error, closed, opening, or opened.
     */
    int getState();
    
    /**
     * Set the looper used by the session.
     * @param looper The looper to use
     */
    void setLooper(Looper looper);

    /**
     * Get the media crypto associated with the session.
     * @return The MediaCrypto object
     */
    T getMediaCrypto();

    /**
     * Whether a secure decoder component is required for the given mime type.
     */
    boolean requiresSecureDecoderComponent(String arg1);

    /**
     * See {@link MediaDrm.OnEventListener} for details on events.
     * @param listener the listener to use
     */
    void setDrmOnEventListener(MediaDrm.OnEventListener listener);

    /**
     * See {@link MediaDrm} for more details.
     * @return the key status
     */
    Map<String, String> queryKeyStatus();

    /**
     * @return the license key set id
     */
    byte[] getLicenseKeySetId();

    /**
     * @return the session id
     */
    byte[] getSessionId();

    /**
     * @return the error of the session, if any
     */
    Exception getError();
}
