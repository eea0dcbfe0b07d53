package com.briridor.virtuososdk.client.drm;

/**
 * Thrown when the DRM scheme of the content cannot be used on this device.
 */
public class UnsupportedDrmException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Why the scheme cannot be used: 1 when the device does not support the scheme, 2 when the
	 * DRM module could not be created.
	 */
	public final int reason;

	/**
	 * @param reason 1 for an unsupported scheme, 2 for a failure creating the DRM module.
	 * @param cause The underlying failure.
	 */
	public UnsupportedDrmException(int reason, Exception cause)
	{
		super(cause);
		this.reason = reason;
	}
}
