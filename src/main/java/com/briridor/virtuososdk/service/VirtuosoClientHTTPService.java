package com.briridor.virtuososdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.interfaces.IClientHTTPService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.concurrent.Semaphore;

import okhttp3.mockwebserver.MockWebServer;

/**
 *  This  Service Receives any incoming connections from the proxy server. The port used is not fixed
 *  and is stored so the last used port is tried first on the next start.
 *  <p>
 *  Clients retrieve the server address through the binder.
 */
public class VirtuosoClientHTTPService extends Service
{
	/**
	 * The port the Service is running on, this will probably be variable and chosen dynamically.
	 */
	public int getPort()
	{
		return port;
	}
	
	//The Server socket for local connections
	private volatile MockWebServer server;
	
	// server for public connections
	private MockWebServer publicServer;
	
	//for getting prefs 
	private Context context;
	
	/**
	 * These are static, so every instance of this service shares the same dispatchers.
	 */
	static final VirtuosoProxyDispatcher dispatcher = new VirtuosoProxyDispatcher();
	static final VirtuosoProxyDispatcher publicDispatcher = new VirtuosoProxyDispatcher();
	
	// current port
	volatile int port = 0;
	
	private int publicPort = 0;
	
	// can be local host or other
	volatile InetAddress localAddress = null;		
	
	// public address. If available, will be used. Both external and local will be open.
	InetAddress publicAddress = null;
	
	private final Object lock = new Object();

	// Stub implementation for retrieving the webserver address.
	// see IClientHTTPService for details of interface.
	private final IClientHTTPService.Stub binder = new IClientHTTPService.Stub()
	{
		/**
		 * Accessor for retrieving the details of the Web Server running locally as a serrvice
		 */
		@Override
		public String getServer() throws RemoteException
		{
			// This waits for startServer to publish the address and port: at most 50 polls of 100
			// ms, about 5 seconds. Interrupts are ignored and the wait continues. If no usable
			// address and port appear in time, null is returned.
			if( server == null || localAddress == null || port <= 0 )
				for( int i = 0; (server == null || localAddress == null || port <= 0) && i < 50; i++ )
				{
					CnCLogger.Log.d( "WAITING FOR SERVICE THREAD TO START" );

					try
					{
						Thread.sleep( 100 );
					} catch( InterruptedException e )
					{
					}
				}

			if( localAddress != null && port > 0 )
			{
				return "http://" + localAddress.getHostAddress() + ":" + port + "/";
			}

			return null;
		}

	};


	@Override
	public IBinder onBind(Intent intent)
	{
		return this.binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The context is only set when no application context is stored yet.
		if( CommonUtil.getApplicationContext() == null )
		{
			CommonUtil.setApplicationContext( this.getApplicationContext() );
		}
	}
	
	/**
	 * Stop the local server and release resources
	 */
	@Override
	public void onDestroy() 
	{
		CnCLogger.Log.d("onDestroy(): Entering the onDestroy method");
		if (server != null)
		{
			try 
			{
				server.close();
			} catch( IOException e ) {}
		}
		if (publicServer != null)
		{
			try 
			{
				publicServer.close();
			} catch( IOException e ) {}
		}
		super.onDestroy();		
	}

	@Override
	public void onLowMemory()
	{
		CnCLogger.Log.w("Service: OnLowMemory()");
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) 
	{
		// Returning false means onRebind is not called; later binds go to onBind.
		return false;
	}

	@Override
	public void onRebind(Intent intent) 
	{
		CnCLogger.Log.d("onRebind");
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{	
		startServer(intent);
		
		// A sticky restart delivers a null intent, which startServer only logs.
		return START_STICKY;
	}

	/**
	 * This method is deprecated in favor of OnStartCommand in higher API levels, but we keep it here
	 * for older API support.
	 */
	public void onStart(Intent intent, int startId) 
	{
		startServer(intent);	

	}

	private void startServer( Intent intent )
	{
		CnCLogger.Log.d("onStart(): Entering the onStart method");
		if (intent == null)
		{
			CnCLogger.Log.e("c): Intent is null - system restart");
		}
		else
		{
			String action = intent.getAction();
			if (action != null)
			{
				CnCLogger.Log.i("c): Intent is action: " + action);
			}
			else
			{
				CnCLogger.Log.i("c): Intent action is null");
			}
		}
		synchronized( lock )
		{
			// Under the lock, only the first start command creates servers; later ones, including
			// sticky restarts, only log.
			if(server == null)
			{
				Exception exception = null;
				
				// create the local server
				server = new MockWebServer();
				context = this.getApplicationContext();
				
				// get last used port
				SharedPreferences prefs = context.getSharedPreferences("VirtuosoProxy", 0);
				// 0 means no port was saved before, and starting on 0 lets the OS pick one.
				int lastPort = prefs.getInt("port", 0);
				
				// set up the mock web server with the dispatcher
				dispatcher.setContext(context);
				server.setDispatcher(dispatcher);
				
				String  authority = CommonUtil.getAuthority(context);
				// if reference app, get ip address an listen to external network 
				if(authority.equals("com.briridor.virtuososdk.provider.reference")) 
				{
					try {
						for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
							NetworkInterface intf = en.nextElement();
							if(!intf.isUp())
								continue;
							if(intf.isLoopback())
								continue;
							if(intf.isVirtual())
								continue;
							
							// use the first IPv4 address of the interface
							for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
								InetAddress inetAddress = enumIpAddr.nextElement();
								if (inetAddress instanceof Inet4Address) {
									publicAddress = inetAddress;
									break;
								}
							}
							if(publicAddress != null)
								break;
						}
						
					} catch (Exception e1) {
						 // no public address if it can't be resolved
						 exception = e1;
						 publicAddress=null;
					}
				}
				
				final Semaphore available = new Semaphore( 0 );
				// resolve the local address on a separate thread and wait for it
				Thread t = new Thread( new Runnable(){

					@Override
					public void run()
					{
						try
						{
							localAddress = InetAddress.getLocalHost(); 
						} catch( UnknownHostException e )
						{

							try
							{
								//get local address. As a last resort use the loopback
								localAddress = InetAddress.getByAddress( new byte[]{127,0, 0, 1} );
							} catch( UnknownHostException uhe )
							{
								localAddress = null;
							}
						}
						try
						{
							// The semaphore is released on every path so the waiting thread always
							// wakes.
							available.release();
						} catch( Exception e )
						{
							
						}
					}
				} );
				t.start();
				try
				{
					// If the wait is interrupted, startup goes on and localAddress may still be
					// null, in which case no local server starts.
					available.acquire();
				} catch( Exception e )
				{
					
				}
				
				if( localAddress != null )
				{
					try
					{
						CnCLogger.Log.d("Trying to bind");	

						// try the desired port (will be last used port
						try 
						{
							server.start(localAddress, lastPort);
						}
						catch (IOException e)
						{
							CnCLogger.Log.d("Connection on port "+lastPort+" failed, trying OS assigned");	
							// the port is blocked. find another one!
							server = new MockWebServer();
							server.setDispatcher(dispatcher);
							server.start(localAddress, 0);
						}

						//keep track
						port = server.getPort(); 
						dispatcher.setPort(port);
						dispatcher.setAddress(localAddress);
						CnCLogger.Log.d("port "+port +" obtained on " + localAddress.getHostAddress() );

						// update last used port.
						if (lastPort != port)
						{
							// The port is saved only when it changed, so the next start tries the
							// same port first.
							prefs.edit().putInt("port", port).apply();
						}
						// was there a change?
						if (lastPort != 0 && lastPort != port)
						{
							// broadcast to the world!
							CnCLogger.Log.d("Sending broadcast for changed port");	
							CommonUtil.Broadcasts.sendLocalBroadcast(authority + ".PROXY_PORT_UPDATE");
						}
						CnCLogger.Log.d("Ready, Waiting for requests...");	
					}
					catch (IOException e)
					{
						exception = e;
					}
				}
				
				
				if (publicAddress!= null )
				{
					// then we listen to local port + 2
					publicServer = new MockWebServer();
					publicDispatcher.setContext(context);
					publicServer.setDispatcher(publicDispatcher);
					try 
					{
						CnCLogger.Log.d("Trying to bind on public");	
						// try the desired port
						try 
						{
							// The public port is the local port plus 2, so 8080 gives 8082, with
							// an OS-assigned port as the fallback.
							publicServer.start(publicAddress, port+2);
						}
						catch (IOException e)
						{
							CnCLogger.Log.d("Connection on public port "+ (port+2)+" failed, trying OS assigned");	
							// the port is blocked. find another one!
							publicServer = new MockWebServer();
							publicServer.setDispatcher(publicDispatcher);
							publicServer.start(publicAddress, 0);
						}

						//keep track
						publicPort = publicServer.getPort(); 
						publicDispatcher.setPort(publicPort);
						publicDispatcher.setAddress(publicAddress);
						CnCLogger.Log.d("port "+publicPort +" obtained on " + publicAddress.getHostAddress() );
					
						CnCLogger.Log.d("Ready, Waiting for requests...");	
					}
					catch (IOException e)
					{
						exception = e;
					}
				}
			
				// Only the last failure is kept and logged; an earlier one is overwritten.
				if(null != exception)
				{
					CnCLogger.Log.e("Exception starting VirtuosoClientHttpService: "+exception.toString());
				}
			}
		}

	}

}
