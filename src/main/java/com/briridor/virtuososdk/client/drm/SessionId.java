package com.briridor.virtuososdk.client.drm;

/**
 * The id of an open DRM session, as returned by the DRM module.
 */
public final class SessionId
{
	private final byte[] id;

	private SessionId(byte[] id)
	{
		this.id = id;
	}

	/**
	 * @param id The raw session id.
	 * @return The session id, or null for a null id.
	 */
	public static SessionId from(byte[] id)
	{
		return id == null ? null : new SessionId(id);
	}

	public byte[] asBytes()
	{
		return id;
	}
}
