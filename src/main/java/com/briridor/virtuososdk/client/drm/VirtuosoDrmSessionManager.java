package com.briridor.virtuososdk.client.drm;

import static com.briridor.virtuososdk.client.drm.UUIDS.WIDEVINE_UUID;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.briridor.exoplayer.com.google.android.exoplayer.extractor.PsshAtomUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.util.Util;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.drm.IDrmInitData.SchemeInitData;
import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.drm.KeyFetcher.KeyResponseHandler;
import com.briridor.virtuososdk.drm.KeyFetcher.RequestObject;
import com.briridor.virtuososdk.drm.KeyFetcher.SessionProvisioner;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ConcurrentHashSet;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class manages the acquisition of keys from the licensing server as well
 * as provisioning a device to access a particular content type.
 * 
 * Acquisition of keys is asynchronous. The results are delivered using
 * callback methods. A key fetcher is shared by all requests for the
 * same cache id.
 * 
 * @exclude
 */
@TargetApi(18)
public class VirtuosoDrmSessionManager implements KeyResponseHandler
{
    /**
     * Callbacks are posted on eventHandler, and only when both the handler and the listener are
     * non-null.
     */
    public static interface EventListener
	{
		void onDrmKeysLoaded();
		
		void onDrmSessionManagerError(Exception e);
	}
	
	private final UUID schemeUuid; // The UUID of the DRM scheme
	private final Map<String, KeySessionData> keySessionData = new ConcurrentHashMap<>();
	private final Map<String,Map<Integer,VirtuosoDrmSession>> sessionsByCacheId = new ConcurrentHashMap<>();
	private final Map<String, FetcherEntry> fetchersByCacheId = new ConcurrentHashMap<>();
	private final Handler eventHandler; // To post events to. May be null
	private final MediaDrm mediaDrm; // The MediaDrm. Never null.
	private final HashMap<String, String> keyRequestParameters; // Key request parameters. May be null.
	private final ILicenseManager licenseManager; // Mechanism to manage the storing of the license keys.
	private final EventListener eventListener; // To post events to. May be null	
	private final Context context;
	private final ConcurrentHashSet<String> fetchingCacheIds = new ConcurrentHashSet<>(); // Use to pause restore on license until fetch completes.

	private Looper playbackLooper = null;
	private SessionProvisioner sessionProvisioner; // Provisions the device when the DRM requires it. Created on demand.
    /**
     * Counts open calls that returned a session minus close calls. MediaDrmHandler ignores messages while it is zero.
     */
    private int sessionCount;
	
	private static class FetcherEntry
	{
		public KeyFetcher fetcher; 
		/**
		 * Number of acquireFetcher calls not yet matched by releaseFetcher. The fetcher is closed
		 * when this reaches zero.
		 */
		public AtomicInteger refCount = new AtomicInteger(0);
	}
	
	/**
	 * @param schemeUuid The UUID of the DRM creation data.
	 * @param uri The asset whose license is managed.
	 * @param optionalKeyRequestParameters The key request parameters. May be null.
	 * @param eventHandler A handler to use when delivering events to eventListener.
	 * @param eventListener An object to which events are delivered.
	 * @throws UnsupportedDrmException If the specified DRM scheme is not supported.
	 */
	public VirtuosoDrmSessionManager(Context context, UUID schemeUuid, IAsset uri, HashMap<String, String> optionalKeyRequestParameters, Looper playbackLooper, Handler eventHandler, EventListener eventListener) 
	throws UnsupportedDrmException 
	{
		this(context, schemeUuid, LicenseManager.buildWithAsset(context, uri), optionalKeyRequestParameters, playbackLooper, eventHandler, eventListener);
	}
	
	/**
	 * @param schemeUuid The UUID of the DRM creation data.
	 * @param assetId The remote id of the asset whose license is managed.
	 * @param optionalKeyRequestParameters The key request parameters. May be null.
	 * @param eventHandler A handler to use when delivering events to eventListener.
	 * @param eventListener An object to which events are delivered.
	 * @throws UnsupportedDrmException If the specified DRM scheme is not supported.
	 */
	public VirtuosoDrmSessionManager(Context context, UUID schemeUuid, String assetId, HashMap<String, String> optionalKeyRequestParameters, Looper playbackLooper, Handler eventHandler, EventListener eventListener) 
	throws UnsupportedDrmException 
	{
		this(context, schemeUuid, LicenseManager.buildWithAssetId(context, assetId), optionalKeyRequestParameters, playbackLooper, eventHandler, eventListener);
	}
	
	private VirtuosoDrmSessionManager(Context context, UUID schemeUuid, ILicenseManager licMngr, HashMap<String, String> optionalKeyRequestParameters, Looper playbackLooper, Handler eventHandler, EventListener eventListener) 
	throws UnsupportedDrmException 
	{
		this.schemeUuid = schemeUuid;
		this.keyRequestParameters = optionalKeyRequestParameters;
		this.licenseManager = licMngr;
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
		this.context = context;
		this.playbackLooper = playbackLooper;
		try
		{
			mediaDrm = new MediaDrm(schemeUuid);
		} 
		catch (UnsupportedSchemeException e) 
		{
			// An unsupported scheme and any other construction failure are reported with distinct
			// reason codes.
			throw new UnsupportedDrmException(1, e);
		} 
		catch (Exception e) 
		{
		    throw new UnsupportedDrmException(2, e);
		}
	}

	public boolean canOpen(IDrmInitData initData) 
	{
		SchemeInitData schemeData = initData.get(schemeUuid);
		if (schemeData == null || schemeData.data == null) 
		{
			CnCLogger.Log.d("Media does not support uuid: " + schemeUuid);
			return false;
		}

		return MediaCrypto.isCryptoSchemeSupported(schemeUuid);		
	}
	
	/**
	 * Opens a DRM session for the given init data and starts loading its keys.
	 * 
	 * @param initData The DRM init data of the content.
	 * @return The opened session, or null if it could not be opened.
	 */
	public IVirtuosoDrmSession<MediaCrypto> open(IDrmInitData initData)
	{
		// This runs outside the try, so an IllegalStateException for missing scheme data reaches
		// the caller instead of notifyError. sessionCount is incremented only after it.
		String cacheId = buildCacheId(initData);
	    sessionCount++;
	    // The first open for a cache id keeps its init data; later opens with the same cache id
	    // reuse it.
	    if(!keySessionData.containsKey(cacheId))
	    {
	        KeySessionData item = new KeySessionData(cacheId, initData);
	        keySessionData.put(cacheId, item); 
	    }
	    
	    VirtuosoDrmSession virtSession = null;
		try
		{
			CnCLogger.Log.i("+++Creating MediaCrypto");
			
			// Open the session and associate it with a MediaCrypto object
			SessionId sessionId = SessionId.from(mediaDrm.openSession());
		    // Binds MediaCrypto to the new session id so decoders use this session's keys.
		    MediaCrypto mediaCrypto;
		    try
		    {
		        mediaCrypto = new MediaCrypto(schemeUuid, sessionId.asBytes());
		    }
		    catch (Exception e)
		    {
		        mediaDrm.closeSession(sessionId.asBytes());
		        throw e;
		    }
		    virtSession = new VirtuosoDrmSession(cacheId, sessionId, mediaDrm, mediaCrypto, this);
		    
		    if(playbackLooper != null)
		    {
		    	virtSession.setLooper(playbackLooper);
		    }
		    
			Map<Integer, VirtuosoDrmSession> sessions = sessionsByCacheId.get(cacheId);
			if(sessions == null)
			{
				sessions = new ConcurrentHashMap<>();
				sessionsByCacheId.put(cacheId, sessions);
			}
			boolean id_assigned = false;
			int count = 0;
			// Takes the lowest unused internal id within this cache id. For example, with 0 and 2
			// in use the new session gets 1.
			while(!id_assigned)
			{
			    if(!sessions.containsKey(count))
			    {
			        virtSession.setInternalId(count);
    				sessions.put(count, virtSession);
			        id_assigned = true;
			    }
			    count++;
			}
		    // This either restores stored keys synchronously or starts an asynchronous fetch that
		    // ends in onKeyResponse.
		    loadKeys(cacheId, virtSession);
		} 
		catch (NotProvisionedException e) 
		{
			// onProvisioned later reloads keys for sessions in state 3 or 2. The return value is
			// null if openSession threw; otherwise it is the registered session.
			getProvisioner().requestProvisioning();
		}
		catch (Exception e)
		{
			notifyError(e);
		}
	    if(virtSession == null)
	    {
	        sessionCount--;
	    }
	    
		return virtSession;
	}
	
	/*
	 * Releases the session. Once no sessions remain open, all key fetchers
	 * and the provisioner are closed and the key session data is cleared.
	 */
	public void close(IVirtuosoDrmSession session) {
	    VirtuosoDrmSession drmSession = (VirtuosoDrmSession)session;
	    String cacheId = drmSession.getId();
	    int sessionId = drmSession.getInternalId();
	    drmSession.release();
	    Map<Integer, VirtuosoDrmSession> sessions = sessionsByCacheId.get(cacheId);
	    if(sessions != null)
        {
            sessions.remove(sessionId);
            // When the last session of a cache id closes, its key data is dropped, so a later open
            // starts again from the license manager.
            if(sessions.size() == 0)
            {
                sessionsByCacheId.remove(cacheId);
                keySessionData.remove(cacheId);
            }
        }
	    sessionCount--;
	  //wind down if open session count hits zero
        if(sessionCount <= 0)
        {
            //close fetchers
        	if(fetchersByCacheId.size() > 0)
        	{
        		// Once the count reaches zero, every fetcher is closed regardless of its refCount.
        		for(FetcherEntry element: fetchersByCacheId.values())
        		{
        			element.fetcher.close();
        		}
        	}
    		fetchersByCacheId.clear();
            //close provisioner if there is one
            if(sessionProvisioner != null)
            {
            	sessionProvisioner.close();
            	sessionProvisioner = null;
            }
            //wipe sessiondata map
            keySessionData.clear();
        }
	}
	
	/**
	 * @return the open session with the given MediaDrm session id, or null
	 */
	VirtuosoDrmSession findSession(byte[] sessionId) {
		for (Map<Integer, VirtuosoDrmSession> sessions : sessionsByCacheId.values())
		{
			for (VirtuosoDrmSession session : sessions.values())
			{
				if (Arrays.equals(session.getSessionId(), sessionId))
				{
					return session;
				}
			}
		}
		return null;
	}

	/**
	 * Runs on the playback looper. msg.what carries a MediaDrm event code.
	 */
	protected static class MediaDrmHandler extends Handler {

		private final VirtuosoDrmSessionManager sessionManager;
		private final VirtuosoDrmSession session;

		MediaDrmHandler(Looper looper, VirtuosoDrmSessionManager betterSessionManager, VirtuosoDrmSession tmpSession) {
			super(looper);
			sessionManager = betterSessionManager;
			session = tmpSession;
		}

		@Override
		public void handleMessage(Message msg) {
			/*
			 * only process if sessions are established.
			 */
			if (sessionManager.sessionCount == 0) {
				return;
			}
			try {
				CnCLogger.Log.d("MediaDrmHandler event:" + msg.what);
				switch (msg.what) {

					case MediaDrm.EVENT_PROVISION_REQUIRED: {
						CnCLogger.Log.d("MediaDrmHandler EVENT_PROVISION_REQUIRED");
						// State 3 is one of the states onProvisioned retries.
						session.setState(3);
						break;
					}

					case MediaDrm.EVENT_KEY_REQUIRED: {
						CnCLogger.Log.d("MediaDrmHandler EVENT_KEY_REQUIRED");
						// Update the session
						sessionManager.loadKeys(session.getId(), session);
						break;
					}

					case MediaDrm.EVENT_KEY_EXPIRED: {
						//licence expired so delete key from storage and
						// re-invoke key retrieval
						CnCLogger.Log.d("MediaDrmHandler EVENT_KEY_EXPIRED");
						try {
							// Renewal acts only on sessions in state 4. Any failure is reported as
							// KeysExpiredException.
							sessionManager.renewExpiredSession(session);
						} catch (Exception e) {
							CnCLogger.Log.e("Caught Exception from onExpiry()", e);
							sessionManager.notifyError(new KeysExpiredException());
						}
						break;
					}
				}
			} catch (Exception e) {
				sessionManager.notifyError(e);
			}
		}
	}
	
	@Override
	public synchronized void onKeyResponse(String assetId, byte[] key, Exception error) 
	{
		// A fetch error marks every session of assetId with state 0.
		if(error != null)
		{
			//failed to fetch. Mark the sessions of this cache id as failed and report the error.
			Map<Integer, VirtuosoDrmSession> sessions = assetId != null ? sessionsByCacheId.get(assetId) : null;
			if(sessions != null)
			{
				for(VirtuosoDrmSession session: sessions.values())
				{
					session.setState(0);
				}
			}
			notifyError(error);
		}
		else
		{
			KeySetId ksid = KeySetId.from(key);
			KeySessionData session_data = keySessionData.get(assetId);
			if(session_data != null)
			{
				// The fetched key set id is cached first so later loadKeys calls restore from it
				// directly.
				session_data.setOfflineKeySetId(ksid);
			}
	        Map<Integer, VirtuosoDrmSession> sessions = sessionsByCacheId.get(assetId);
	        if(session_data == null || sessions == null || sessions.size() == 0)
	        {
	        	CnCLogger.Log.w("Received keyfetcher response for missing cache id.");
	        }
	        else
	        {
    			for(VirtuosoDrmSession session: sessions.values())
    			{
					// Every session of the cache id restores the same key set, and each success
					// posts its own keys-loaded event.
					if (tryRestoreKeys(assetId, session, ksid)) {
						notifyDrmKeysLoaded(assetId); // notify new keys registered
					} else {
						CnCLogger.Log.w("Failed to restore keys after fetching");
						session.setState(0);
						Exception e = new Exception("Cannot restore keys. License renew failed."); 
						notifyError(e);
					}
    			}	        		
	        }
		}
		// Runs after both success and error. Clearing fetchingCacheIds lets loadKeys start a new
		// fetch.
		if(assetId != null)
		{
		    releaseFetcher(assetId);
			fetchingCacheIds.remove(assetId);
		}
	}

	@Override
	public void onProvisioned() 
	{
		if(sessionProvisioner != null)
		{
			sessionProvisioner.close();
			sessionProvisioner = null;
		}
		Map<Integer, VirtuosoDrmSession> sessions;
		for (String cacheId: sessionsByCacheId.keySet()) 
		{
			sessions = sessionsByCacheId.get(cacheId);
			for(VirtuosoDrmSession session: sessions.values())
			{
				// Failures here set state 0 and are only logged, not passed to notifyError.
				if(session.getState() == 3 || session.getState() == 2)
				{
					try
					{
						loadKeys(cacheId, session);
					}
					catch(Exception e)
					{
						CnCLogger.Log.e("Could not fetch keys after provisioning", e);
						session.setState(0);
					}
				}
			}
		}
	}
	
	private synchronized void notifyDrmKeysLoaded(String cacheId)
	{
	    if(eventHandler != null && eventListener != null) 
	    {
	        eventHandler.post(
	        		new Runnable() {
	                    @Override
	                    public void run() {
	                    	eventListener.onDrmKeysLoaded();
	                    }
	                });
	       }
	   }

    private RequestObject buildRequestObject(IDrmInitData initData) throws IllegalStateException
	{
		SchemeInitData schemeData = initData.get(schemeUuid);
		if (schemeData == null || schemeData.data == null) 
		{
			throw new IllegalStateException("Media does not support uuid: " + schemeUuid);
		}

		byte[] data = schemeData.data;
	
		if (Util.SDK_INT < 21)
		{
			// Before Android 21 the scheme specific data is read from the pssh box.
			CnCLogger.Log.i("+++Android version<21, Reading pssh header");
			// Before Android 21 only the scheme-specific payload is sent. It is parsed with the
			// Widevine UUID whatever schemeUuid is. If parsing returns null, the whole atom is
			// used.
			byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeData.data, WIDEVINE_UUID);
			if(psshData != null)
			{
				data = psshData;
			}
		}
        return new RequestObject(data, schemeData.mimeType);
	}
	
	private String buildCacheId(IDrmInitData initData) throws IllegalStateException
	{
	    String cacheId = null;
	    RequestObject req = buildRequestObject(initData);
        if(req != null)
        {
            // Identical request data gives the same cache id, so such content shares key data,
            // fetcher and session map.
            cacheId = Base64.encodeToString(req.mAtomData, Base64.NO_WRAP);
        }
		CnCLogger.Log.d("Atom Data { " + new String(req.mAtomData) + ", " + cacheId);
        return cacheId;

	}
	
	private void renewExpiredSession(VirtuosoDrmSession session) throws Exception
	{
		// Sessions in other states are already loading keys, so nothing is done for them.
		if (session.getState() != 4)
		{
			CnCLogger.Log.d("Keys expired. Still loading keys");
			return;
		}
		
		session.setState(3);
		
		String assetId = session.getId();
		KeySessionData session_data = this.keySessionData.get(assetId);
		
		CnCLogger.Log.d("Keys expired. Removing and requesting new for:" + assetId);
		// The stored key is removed before fetching so restoreOfflineKeys cannot restore the
		// expired key again.
		licenseManager.removeKey(context, assetId);
		acquireFetcher(session_data.getId()).drmInitData(session_data.drmInitData);		
	}
		
	private synchronized void loadKeys(String cacheId, VirtuosoDrmSession session) throws Exception 
    {
      // While a fetch is in flight, onKeyResponse will restore keys for every session of this
      // cache id.
      if(fetchingCacheIds.contains(cacheId))
      {
    	  CnCLogger.Log.d("Skipping restore on license, awaiting fetch existing fetch");
    	  return;
      }
    			
	  if(restoreOfflineKeys(cacheId, session))
	  {
		  //notify of keys loaded
		  notifyDrmKeysLoaded(cacheId);
	  }
	  else
	  {
		// Start an asynchronous key fetch unless one is already running for this cache id.
		if(!fetchingCacheIds.contains(cacheId))
		{
			// Marked before the fetch starts so concurrent loadKeys calls skip. onKeyResponse
			// removes the mark.
			fetchingCacheIds.add(cacheId);	
			try
			{
				KeySessionData session_data = this.keySessionData.get(cacheId);
				KeyFetcher fetcher = acquireFetcher(session_data.getId());
				fetcher.drmInitData(session_data.drmInitData);
			}
			catch (Exception e)
			{
				fetchingCacheIds.remove(cacheId);
				throw e;
			}
		}
  	}
    }
	    	
	private SessionProvisioner getProvisioner()
	{
		if(sessionProvisioner == null)
		{
			sessionProvisioner = new SessionProvisioner(context, mediaDrm, this);
		}
		return sessionProvisioner;
	}
	
	private KeyFetcher acquireFetcher(String assetId) throws Exception {
		KeyFetcher fetcher = null;
		// Locks the map so lookup, insert and refCount changes stay consistent with
		// releaseFetcher.
		synchronized (fetchersByCacheId) {
			FetcherEntry entry = fetchersByCacheId.get(assetId);
			if (entry != null) {
				entry.refCount.incrementAndGet();
				fetcher = entry.fetcher;
			} else {
				fetcher = new KeyFetcher(context, schemeUuid, licenseManager, this, keyRequestParameters);
				entry = new FetcherEntry();
				entry.refCount.incrementAndGet();
				entry.fetcher = fetcher;
				fetchersByCacheId.put(assetId, entry);
			}
		}
		return fetcher;
	}

	private void releaseFetcher(String assetId) {
		synchronized (fetchersByCacheId) {
			FetcherEntry entry = fetchersByCacheId.get(assetId);
			if (entry != null) {
				if (entry.refCount.decrementAndGet() == 0) {
					entry.fetcher.close();
					fetchersByCacheId.remove(assetId);					
				}
			}
		}
	}
	
	/**
	 * Used after a fetch. A false result leaves the session in state 0 (restore threw) or state 3
	 * (no key, or renewal needed).
	 */
	private boolean tryRestoreKeys(String assetId, VirtuosoDrmSession session, KeySetId ksid)
	{
		KeySessionData session_data = this.keySessionData.get(assetId);
		if(ksid != null)
		{
			try
			{
				session.restoreKeys(ksid);
				session_data.markLoaded();

				session_data.copyRenewalProperties(session.queryKeyStatus());
			}
			catch(IllegalStateException e)
			{
				CnCLogger.Log.e("restoring keys caught " + e.getClass().getSimpleName() + " with " + e.getMessage() + " - will try to fetch", e);
				session_data.clearLoaded();
				session.setState(0);
				return false;		            
			}

			// The keys are restored but renewal is due, so this counts as a failure and the
			// session moves to state 3.
			if (session_data.needsRenewal()) {
				CnCLogger.Log.d("Should Attempt to Renew License");
				session.setState(3);
				return false;
			}

			return true;
		}
		else
		{
			session.setState(3);
			return false;
		}
	}
	
	/**
	 * Prefers the cached key set id unless it is missing or due for renewal; in that case the key
	 * is read from the license manager's storage.
	 */
	private synchronized boolean restoreOfflineKeys(String assetId, VirtuosoDrmSession session)
	{
		KeySessionData session_data = this.keySessionData.get(assetId);
		KeySetId ksid = session_data.getOfflineKeySetId();
		if(ksid == null || session_data.needsRenewal())
		{
			ksid = KeySetId.from(licenseManager.getKey(context, assetId));
		}

		if(ksid != null)
		{
			try
			{
				session.restoreKeys(ksid);
				session_data.markLoaded();
            	
				session_data.copyRenewalProperties(session.queryKeyStatus());
			}
			catch(IllegalStateException e)
			{
				CnCLogger.Log.e("restoring keys caught " + e.getClass().getSimpleName() + " with " + e.getMessage() + " - will try to fetch", e);
				session_data.clearLoaded();
				session.setState(0);
				return false;		            
			}

			if (session_data.needsRenewal()) {
				CnCLogger.Log.d("Should Attempt to Renew License");
				session.setState(3);
				return false;
			}

			// The id is cached only after a successful restore that needs no renewal.
			session_data.setOfflineKeySetId(ksid);
			return true;
		}
		else
		{
			session.setState(3);
			return false;
		}
	}
	
	/**
	 * Errors are posted to the eventHandler thread and dropped if the handler or listener is null.
	 */
	private void notifyError(final Exception e)
	{
		if (eventHandler != null && eventListener != null)
		{
			eventHandler.post(
				new Runnable() {
					@Override
					public void run() {
						eventListener.onDrmSessionManagerError(e);
					}
				});
		}
	}

	/**
     * Forwards the call to {@link MediaDrm#getPropertyString(String)}.
     *
     * @param key
     * @return A property String value 
     */
	public final String getPropertyString(String key) {
		return mediaDrm.getPropertyString(key);
	}
	
	/**
     * Forwards the call to {@link MediaDrm#setPropertyString(String, String)}.
     *
     * @param key
     * @param value
     */
	public final void setPropertyString(String key, String value) {
		mediaDrm.setPropertyString(key, value);
	}
	
	/**
     * Forwards the call to {@link MediaDrm#getPropertyByteArray(String)}.
     *
     * @param key
     * @return A property byte array value
     */
	public final byte[] getPropertyByteArray(String key) {
		return mediaDrm.getPropertyByteArray(key);
	}
	
	/**
     * Forwards the call to {@link MediaDrm#setPropertyByteArray(String, byte[])}.
     *
     * @param key
     * @param value
     */
	public final void setPropertyByteArray(String key, byte[] value) {
		mediaDrm.setPropertyByteArray(key, value);
	}
}
