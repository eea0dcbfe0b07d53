package com.briridor.virtuososdk.client.drm;

import java.util.UUID;

/**
 * Constant values needed for DRM.
 */
public final class UUIDS
{
	// disable construction
	private UUIDS()
	{}
	
	/** UUID of the Widevine DRM scheme. */
	public static final UUID WIDEVINE_UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
}
