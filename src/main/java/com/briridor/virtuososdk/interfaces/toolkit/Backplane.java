/*
 * Exposes backplane operations by checking locally held settings and then broadcasting action
 * intents, prefixed with the authority, to the service's message receiver, which does the actual
 * work. The settings object comes from BackplaneSettings.getInstance in the constructor. startup
 * checks the URL and both keys before sending its request. Every other request first calls
 * ensureStarted, which also requires an authentication status of at least 1. getDevices fetches
 * its result on a new thread and hands it to an observer.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.backplane.DeviceRequest;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IBackplane;
import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.client.IBackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Implementation of {@link IBackplane} class.
 *
 */
public class Backplane implements IBackplane
{
	/**
	 * Used only by getDevices, which passes it to DeviceRequest.
	 */
	private final Context context;
	/**
	 * Prefixed to every broadcast action, so authority a.b gives
	 * a.b.virtuoso.intent.action.BACKPLANE_SYNC_DEVICE.
	 */
	private final String authority;
	/**
	 * Obtained once in the constructor and read by the guards and the getters.
	 */
	private final BackplaneSettings settings;
	
	/**
	 * Constructor.
	 * @param aContext the context.
	 * @param aAuthority the authority.
	 */
	public Backplane(Context aContext, String aAuthority)
	{
		context = aContext;
		authority = aAuthority;
		settings = BackplaneSettings.getInstance(context, aAuthority);
	}
	
	@Override
    public IBackplaneSettings getSettings()
	{
		return settings;
	}
	
	/**
	 * Returns the same object as getSettings, but typed as the concrete class.
	 */
	BackplaneSettings getBackplaneSettings()
	{
	    return settings;
	}

    @Override
    public void changeNickname( String aNewNickname ) throws BackplaneException
    {
        // Passing null leaves backplane_device out of the bundle.
        changeNickname( aNewNickname, null ); 
    }

    @Override
    public void changeDownloadEnablement( boolean aEnable ) throws BackplaneException
    {
        changeDownloadEnablement( aEnable, null );
    }

    @Override
    public void changeNickname( String aNewNickname, IBackplaneDevice aDevice ) throws BackplaneException
	{
        // Throws before any broadcast is sent if the authentication status, URL or keys fail the
        // checks.
        ensureStarted();
        Bundle bundle = new Bundle();
        bundle.putString( "nickname", aNewNickname );
        if ( null != aDevice )
            bundle.putParcelable( "backplane_device", aDevice );
        // The broadcast returns nothing here, so the rename's outcome is not reported to this
        // method's caller.
        CommonUtil.Broadcasts.sendBroadcast(authority + "." + "virtuoso.intent.action.NAME_CHANGE_REQUEST", bundle, VirtuosoService.ServiceMessageReceiver.class);	    
	}

    @Override
	public void changeDownloadEnablement(boolean aEnable, IBackplaneDevice aDevice ) throws BackplaneException
	{
        ensureStarted();
        Bundle bundle = new Bundle();
	    if ( null != aDevice )
            bundle.putParcelable( "backplane_device", aDevice );
        // The flag picks one of two actions instead of travelling in the bundle.
        String id = aEnable ? "virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST" : "virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST";
        CommonUtil.Broadcasts.sendBroadcast(authority + "." + id, bundle, VirtuosoService.ServiceMessageReceiver.class);
	}

	@Override
	public void unregisterDevice(IBackplaneDevice aDevice ) throws BackplaneException
	{
        ensureStarted();
        // The current device is refused and must go through unregister(), which sends a different
        // action with no bundle.
        if ( aDevice.isCurrentDevice() )
        {
           throw new BackplaneException( "To unregister current device use the unregister() api" );
        }
        
        Bundle bundle = new Bundle();
        if ( null != aDevice )
            bundle.putParcelable( "backplane_device", aDevice );
        CommonUtil.Broadcasts.sendBroadcast(authority + "." + "virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST", bundle, VirtuosoService.ServiceMessageReceiver.class);   
	}

	@Override
	public void sync() throws BackplaneException
	{
	    ensureStarted();
        Bundle bundle = new Bundle();
        // Every call sets force_backplane_sync to true.
        bundle.putBoolean( "force_backplane_sync", true );
        CommonUtil.Broadcasts.sendBroadcast(authority + "." + "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE", bundle, VirtuosoService.ServiceMessageReceiver.class);       
	}

	@Override
	public void unregister() throws BackplaneException
	{
	    ensureStarted();
        // Unlike the other requests, this one sends no bundle.
        CommonUtil.Broadcasts.sendBroadcast(authority + "." + "virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST", VirtuosoService.ServiceMessageReceiver.class);
	}

	/**
	 * Unlike ensureStarted, this does not check the authentication status; the other requests are
	 * rejected while that status is below 1.
	 */
	public void startup() throws BackplaneException
	{
	    if ( null == settings.getURL() )
	        throw new BackplaneException( "no backplane url" );
	    
	    if ( TextUtils.isEmpty( settings.getPrivateKey() ) || TextUtils.isEmpty( settings.getPublicKey() ) )
	        throw new BackplaneException( "invalid application keys" );
	    
        CommonUtil.Broadcasts.sendBroadcast(authority + "." + "virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST", VirtuosoService.ServiceMessageReceiver.class);
	}

    private void ensureStarted() throws BackplaneException
	{
	    // A status of 0 or any negative value counts as not registered; the URL and key checks
	    // from startup follow.
	    if ( settings.getAuthenticationStatus() < 1 )
	        throw new BackplaneException( "Not registered - called startup method?" );
	    if ( null == settings.getURL() )
	        throw new BackplaneException( "no backplane url - called startup method?" );
	    if ( TextUtils.isEmpty( settings.getPrivateKey() ) || TextUtils.isEmpty( settings.getPublicKey() ) )
	        throw new BackplaneException( "invalid application keys - called startup method?" );
	}

	@Override
	public long getLastAuthentication()
	{
        return settings.getLastAuthentication();
	}

	@Override
	public int getAuthenticationStatus()
	{
        return settings.getAuthenticationStatus();
	}

	@Override
	public void getDevices( final IBackplaneDevicesObserver aObserver ) throws BackplaneException
	{
		ensureStarted();
		// The fetch runs on a new thread so the caller is not blocked, and the observer is called
		// on that thread.
		new Thread( new Runnable()
            
			{
				
				@Override
				public void run()
				{
					// An exception from DeviceRequest is logged and leaves retval null.
					IBackplaneDevice[] retval = null;
					try
					{
						retval = DeviceRequest.devices(context, authority);
					}
					catch (Exception e) 
					{
						CnCLogger.Log.e(Backplane.class.getName(), "caught exception retrieving device listing", e);
					}
					try
					{
						if ( null != aObserver )
						{
							// A failed fetch is reported as a zero-length array, so a non-null
							// observer never receives null.
							if ( null == retval )
								retval = new IBackplaneDevice[0];
							aObserver.backplaneDevicesComplete(retval);
						}
					} 
					catch ( Throwable t)
					{
						// Throwables from the observer are logged so they do not escape the
						// thread.
						CnCLogger.Log.e(Backplane.class.getName(), "caught exception reporting device listing", t);
					}
	
					
				}
			}).start();
    				
	}
}
