/*
 * Stands in for the device's DRM module (the native part of android.media.MediaDrm), which the
 * host does not have: under Robolectric MediaDrm opens no session and makes no key request.
 */
package com.briridor.stubs.drm;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This module opens sessions, makes a key request whose data is the init data it was given, and
 * turns a non-empty key response into keys of the session. For an offline request it keeps the
 * key set under a new key set id, which restoreKeys loads into a session and removeKeys drops.
 * Like a device's store, the key sets outlive the MediaDrm objects and last for the process.
 * Nothing is decrypted; the device counts as provisioned.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm
{
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static final AtomicInteger nextId = new AtomicInteger(1);
	/** Offline key sets by key set id; the value is the init data the keys were requested for. */
	private static final Map<ByteBuffer, byte[]> keySets = new ConcurrentHashMap<>();

	/** The open sessions of this MediaDrm by session id. */
	private final Map<ByteBuffer, Session> sessions = new ConcurrentHashMap<>();

	private static final class Session
	{
		/** The key type and init data of the last key request, or -1 before any. */
		int requestedKeyType = -1;
		byte[] requestedInitData;
		/** The key type of the keys loaded in the session, or -1 when it has none. */
		int loadedKeyType = -1;
	}

	@Implementation
	protected byte[] openSession()
	{
		byte[] sessionId = ("session-" + nextId.getAndIncrement()).getBytes(UTF_8);
		sessions.put(ByteBuffer.wrap(sessionId), new Session());
		return sessionId;
	}

	@Implementation
	protected byte[] openSession(int level)
	{
		return openSession();
	}

	@Implementation
	protected void closeSession(byte[] sessionId)
	{
		sessions.remove(ByteBuffer.wrap(sessionId));
	}

	@Implementation
	protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType, HashMap<String, String> optionalParameters)
	{
		Session session = openSessionOf(scope);
		session.requestedKeyType = keyType;
		session.requestedInitData = init;
		MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
		ReflectionHelpers.setField(request, "mData", init);
		ReflectionHelpers.setField(request, "mDefaultUrl", "");
		ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
		return request;
	}

	@Implementation
	protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException
	{
		Session session = openSessionOf(scope);
		if (session.requestedKeyType == -1)
		{
			throw new IllegalStateException("No key request was made in this session");
		}
		if (response == null || response.length == 0)
		{
			throw new DeniedByServerException("Empty key response");
		}
		session.loadedKeyType = session.requestedKeyType;
		if (session.requestedKeyType != MediaDrm.KEY_TYPE_OFFLINE)
		{
			return new byte[0];
		}
		byte[] keySetId = ("keyset-" + nextId.getAndIncrement()).getBytes(UTF_8);
		keySets.put(ByteBuffer.wrap(keySetId), session.requestedInitData);
		return keySetId;
	}

	@Implementation
	protected void restoreKeys(byte[] sessionId, byte[] keySetId)
	{
		Session session = openSessionOf(sessionId);
		if (keySetId == null || !keySets.containsKey(ByteBuffer.wrap(keySetId)))
		{
			throw new IllegalStateException("Unknown key set id");
		}
		session.loadedKeyType = MediaDrm.KEY_TYPE_OFFLINE;
	}

	/**
	 * Drops the keys of a session, or the stored key set when given a key set id.
	 */
	@Implementation
	protected void removeKeys(byte[] sessionIdOrKeySetId)
	{
		Session session = sessions.get(ByteBuffer.wrap(sessionIdOrKeySetId));
		if (session != null)
		{
			session.loadedKeyType = -1;
		}
		else if (keySets.remove(ByteBuffer.wrap(sessionIdOrKeySetId)) == null)
		{
			throw new IllegalStateException("Unknown session or key set id");
		}
	}

	/**
	 * The status of the keys in a session; empty when it has none.
	 */
	@Implementation
	protected HashMap<String, String> queryKeyStatus(byte[] sessionId)
	{
		Session session = openSessionOf(sessionId);
		HashMap<String, String> status = new HashMap<>();
		if (session.loadedKeyType != -1)
		{
			status.put("LicenseType", session.loadedKeyType == MediaDrm.KEY_TYPE_OFFLINE ? "Offline" : "Streaming");
			status.put("PlayAllowed", "True");
			status.put("PersistAllowed", session.loadedKeyType == MediaDrm.KEY_TYPE_OFFLINE ? "True" : "False");
			status.put("RenewAllowed", "False");
		}
		return status;
	}

	private Session openSessionOf(byte[] sessionId)
	{
		Session session = sessionId == null ? null : sessions.get(ByteBuffer.wrap(sessionId));
		if (session == null)
		{
			throw new IllegalStateException("Session is not open");
		}
		return session;
	}
}
