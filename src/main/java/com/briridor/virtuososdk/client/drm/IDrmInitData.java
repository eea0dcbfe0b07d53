package com.briridor.virtuososdk.client.drm;

import java.util.UUID;

/**
 * The DRM init data of a piece of content, keyed by the UUID of the DRM scheme.
 */
public interface IDrmInitData
{
	/**
	 * Returns the init data of the given scheme.
	 * 
	 * @param schemeUuid The UUID of the DRM scheme.
	 * @return The init data of the scheme, or null if the content carries none for it.
	 */
	SchemeInitData get(UUID schemeUuid);

	/**
	 * The init data of one DRM scheme.
	 */
	final class SchemeInitData
	{
		/** The mime type of the content the data belongs to. */
		public final String mimeType;
		/** The init data: the whole pssh box. */
		public final byte[] data;

		/**
		 * @param mimeType The mime type of the content.
		 * @param data The init data: the whole pssh box.
		 */
		public SchemeInitData(String mimeType, byte[] data)
		{
			this.mimeType = mimeType;
			this.data = data;
		}
	}
}
