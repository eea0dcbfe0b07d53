package com.briridor.virtuososdk.client.drm;

/**
 * Reported when the keys of a session have expired and could not be renewed.
 */
public class KeysExpiredException extends Exception
{
	private static final long serialVersionUID = 1L;

	public KeysExpiredException()
	{
		super("DRM keys expired");
	}
}
