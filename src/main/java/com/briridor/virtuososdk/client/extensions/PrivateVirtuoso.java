package com.briridor.virtuososdk.client.extensions;

import android.content.Context;

import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;

/**
 * Extension of {@link Virtuoso} with methods to set and read the download throttle.
 */
final public class PrivateVirtuoso extends Virtuoso
{

    /**
     * Value that can be sent to {@link #setDownloadThrottle(int)}.
     */
    public static final int DOWNLOAD_THROTTLE_FULL_AHEAD = 1;

    /**
     * Send to {@link #setDownloadThrottle(int)} when you want to throttle the downloads to a slow speed.
     */
    public static final int DOWNLOAD_THROTTLE_SLOW = 75;


    /**
     * Takes the same context as Virtuoso. Both throttle methods below work through the content box
     * that Virtuoso exposes.
     */
    public PrivateVirtuoso(Context context)
    {
        super(context);
    }

    /**
     * Sets the throttle factor applied to downloads on the device.
     *
     * @param pValue    the throttle factor
     */
    public void setDownloadThrottle(int pValue) throws ServiceException{
        ((VirtuosoContentBox)getContentBox()).throttleDownload(pValue);
    }

    /**
     * Returns the current value of the download throttle.
     *
     * @return the throttle factor
     */
    public int getDownloadThrottle() throws ServiceException
    {
        // The cast assumes getContentBox() returns a VirtuosoContentBox. Any other type throws
        // ClassCastException, here and in setDownloadThrottle.
        return ((VirtuosoContentBox)getContentBox()).getThrottleDownload();
    }

}
