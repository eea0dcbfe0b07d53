package com.briridor.virtuososdk.client.drm;

import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.media.MediaDrm.OnEventListener;
import android.os.Looper;
import android.os.Message;

import com.briridor.virtuososdk.client.drm.VirtuosoDrmSessionManager.MediaDrmHandler;

import java.util.Arrays;
import java.util.Map;

/**
 * A DrmSession that supports acquiring and releasing (DRM) keys and
 * also relies on a provided Handler/Looper pair to fire asynchronous operations 
 * related to key acquisition or key expiry.
 * @exclude
 */
@TargetApi(18)
public class VirtuosoDrmSession implements OnEventListener, IVirtuosoDrmSession<MediaCrypto>
{
	private final String cacheId;
	private final SessionId sessionId;
	private final MediaDrm mediaDrm;
	private final MediaCrypto mediaCrypto;
	private final VirtuosoDrmSessionManager manager;

	private MediaDrmHandler handler = null;
	private OnEventListener drmOnEventListener;
	private int state;
	private KeySetId keySetId;
	private int internalId;
	
	public VirtuosoDrmSession(String cacheId, SessionId sessionId, MediaDrm mediaDrm, MediaCrypto mediaCrypto, VirtuosoDrmSessionManager manager) 
	{
		this.cacheId = cacheId;
		this.mediaDrm = mediaDrm;
		this.mediaCrypto = mediaCrypto;
		this.manager = manager;
		this.sessionId = sessionId;
		this.state = 2;
		this.keySetId = null;
		// MediaDrm holds a single event listener and the manager shares one MediaDrm among all its
		// sessions. The most recently constructed session therefore receives events for every
		// session id, and onEvent hands each to the session it names.
		mediaDrm.setOnEventListener(this);
		this.drmOnEventListener = null;
	}
	
	public void release()
	{
		state = 1;
		
		if(handler != null)
		{
			// Drops every queued message so no pending key event reaches the manager after the
			// MediaDrm session below is closed.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		mediaDrm.closeSession(getSessionId());
	}
	
	public void setState(int value)
	{
		state = value;
	}
	
	public String getId()
	{
		return cacheId;
	}
	
	public void setInternalId(int value)
	{
		internalId = value;
	}
	
	public int getInternalId()
	{
		return internalId;
	}
	
	public void restoreKeys(KeySetId keySetRestore)
	{
		keySetId = keySetRestore;
    	// keySetId is assigned before this call, so it keeps the new id even if the restore
    	// throws. The state changes to 4 only when the restore succeeds.
    	mediaDrm.restoreKeys(sessionId.asBytes(), keySetId.asBytes());
    	state = 4;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public MediaCrypto getMediaCrypto() {
		return mediaCrypto;
	}

	@Override
	public boolean requiresSecureDecoderComponent(String mimeType) {
		return mediaCrypto.requiresSecureDecoderComponent(mimeType);
	}
	
	@Override
	public Map<String,String> queryKeyStatus()
	{
		return mediaDrm.queryKeyStatus(sessionId.asBytes());
	}

	@Override
	public byte[] getLicenseKeySetId()
	{
		// keySetId is null until restoreKeys has been called.
		return keySetId == null ? null : keySetId.asBytes();
	}
	
	@Override
	public byte[] getSessionId()
	{
		return sessionId.asBytes();
	}
	
	/**
	 * Returns access to the internal session representation.
	 * @exclude
	 */
	public SessionId getInternalSessionId()
	{
		return sessionId;
	}
	
	@Override
	public Exception getError()
	{
		return null;
	}
	
	@Override
	public void setDrmOnEventListener(OnEventListener listener)
	{
		this.drmOnEventListener = listener;
	}
	
	@Override
	public void setLooper(Looper looper)
	{
		// Only the first non-null looper creates a handler; later calls are ignored.
		if(looper != null && handler == null)
		{
			handler = new MediaDrmHandler(looper, manager, this);
		}
	}
	
	public void postMessage(Message message)
	{
		// Without a looper, or after release, messages are silently dropped.
		if(handler != null)
		{
			handler.sendMessage(message);
		}
	}
	
	@Override
	public void onEvent(MediaDrm md, byte[] sessionId, int event, int extra, byte[] data) {
		if (sessionId != null && !Arrays.equals(sessionId, getSessionId()))
		{
			VirtuosoDrmSession owner = manager.findSession(sessionId);
			if (owner != null)
			{
				owner.onEvent(md, sessionId, event, extra, data);
			}
			return;
		}
        if (drmOnEventListener != null) 
        {
            // Exceptions from the outer listener are swallowed so the event is still forwarded to
            // the handler below.
            try
            {
            	drmOnEventListener.onEvent(md, sessionId, event, extra, data);
            }
            catch(Exception e) { /* Errors from the external listener are ignored. */ };
        }
		if(handler !=  null)
		{
			// The MediaDrm event code becomes msg.what, which MediaDrmHandler switches on.
			handler.sendEmptyMessage(event);
		}
	}
}
