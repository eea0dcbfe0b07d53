package com.briridor.virtuososdk.client.drm;

/**
 * The id of a set of offline keys, as returned by the DRM module.
 */
public final class KeySetId
{
	private final byte[] id;

	private KeySetId(byte[] id)
	{
		this.id = id;
	}

	/**
	 * @param id The raw key set id.
	 * @return The key set id, or null for a null id.
	 */
	public static KeySetId from(byte[] id)
	{
		return id == null ? null : new KeySetId(id);
	}

	public byte[] asBytes()
	{
		return id;
	}
}
