/*
 * Binds to VirtuosoService, keeps the IVirtuosoService proxy it receives and forwards control and
 * throughput calls to it. bind sends the request, the ServiceConnection callback later stores the
 * proxy and notifies the observer, and unbind releases the binding; the connected and bound flags
 * link these steps. Each forwarded call turns a RemoteException or a missing proxy into a
 * ServiceException. Those calls therefore succeed only after the proxy has arrived, which the
 * observer's connected callback reports.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Concrete helper class for connecting and disconnecting to the Virtuoso service. 
 */
class ServiceConnector implements IService {

	/**
	 * @param aContext	the {@link Context} to use when connecting
	 */
	ServiceConnector(Context aContext) {
		if(aContext==null)
			throw new IllegalArgumentException("Context is invalid");

		// Keeping the application context stops the binding from holding on to the Activity or
		// Service that was passed in.
		context = aContext.getApplicationContext();
		
		serviceConnection = new ServiceConnection() {
			/*
			 * Receive the service object on connection
			 * and save it for later.
			 */
			public void onServiceConnected(ComponentName className, IBinder service) {

				CnCLogger.Log.d("Service Connected: " +className.getClassName());
				// Callbacks for any other component are logged and otherwise ignored.
				if(VirtuosoService.class.getName().equals(className.getClassName()))
				{
					virtuosoService = IVirtuosoService.Stub.asInterface(service);

					if(virtuosoService==null)
					{
						CnCLogger.Log.e("service null");
					}
					else
					{
						connected = true;
						
						if (connectionObserver != null)
						{
							connectionObserver.connected();
						}
					}
				}
			}

			/**
			 * Handle unexpected disconnect.
			 */
			public void onServiceDisconnected(ComponentName className) {

				CnCLogger.Log.d("Service Disconnected: " +className.getClassName());
				
				// bound stays true, so a later unbind still releases the binding, which remains
				// registered after the service process goes away.
				virtuosoService = null;
				connected = false;
				
				if (connectionObserver != null)
				{
					connectionObserver.disconnected();
				}
			}
		};
	}

	@Override
	public synchronized boolean bind() {
		if(!connected || virtuosoService==null)
		{
			Intent intent = new Intent(context, VirtuosoService.class);
			intent.setAction(Common.START_VIRTUOSO_SERVICE);
			// connect to service
			connected =  context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			// bindService returns true once the request is accepted, before the proxy arrives; the
			// |= keeps bound true after any accepted request, so unbind still runs if a later bind
			// is refused.
			bound |= connected;
		}
		return connected;
	}
	
	@Override
	public synchronized void unbind() {
		// Unbinds only once a bind request has been accepted.
		if(bound) {
			context.unbindService(serviceConnection);
			bound = false;
			virtuosoService = null;
			connected = false;
		}
	}

	@Override
	public boolean isBound() {
		// True as soon as a bind request is accepted, so it does not guarantee that a proxy is
		// available yet.
		return connected;
	}
	
	@Override
	public synchronized int getStatus() throws ServiceException
	{
		try {
			// Example: after onServiceDisconnected this returns 1 without touching the proxy;
			// after bind but before the callback, connected is true with a null proxy, so the call
			// below throws NullPointerException and it is reported as a ServiceException.
			if(!connected) {
				// status reported while not connected
				return 1;
			}			
			return virtuosoService.state();
		} catch (RemoteException e) {
			CnCLogger.Log.e("rpc failure",e);
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException np){
			CnCLogger.Log.e("service null",np);
			throw new ServiceException("Service is not connected", np);
		}
	}

	@Override
	public void pauseDownloads() throws ServiceException {
		try {
			// Not synchronized, so a disconnect can clear the proxy at any moment; a null proxy
			// surfaces as the NullPointerException caught below.
			virtuosoService.pauseDownloads();
		} catch (RemoteException e) {
			CnCLogger.Log.e("rpc failure",e);
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException np){
			CnCLogger.Log.e("service null",np);
			throw new ServiceException("Service is not connected", np);
		}
	}

	@Override
	public void resumeDownloads() throws ServiceException {
		try {
			virtuosoService.resumeDownloads();
		} catch (RemoteException e) {
			CnCLogger.Log.e("rpc failure",e);
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException np){
			CnCLogger.Log.e("service null",np);
			throw new ServiceException("Service is not connected", np);
		}		
	}

	@Override
	public double getOverallThroughput() throws ServiceException {
		try {
			return virtuosoService.getOverallThroughput();
		} catch (RemoteException e) {
			CnCLogger.Log.e("rpc failure",e);
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException np){
			CnCLogger.Log.e("service null",np);
			throw new ServiceException("Service is not connected", np);
		}
	}

	@Override
	public double getWindowedThroughput() throws ServiceException {
		try {
			return virtuosoService.getWindowedThroughput();
		} catch (RemoteException e) {
			CnCLogger.Log.e("rpc failure",e);
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException np){
			CnCLogger.Log.e("service null",np);
			throw new ServiceException("Service is not connected", np);
		}
	}

	@Override
	public double getCurrentThroughput() throws ServiceException {
		try {
			return virtuosoService.getCurrentThroughput();
		} catch (RemoteException e) {
			CnCLogger.Log.e("rpc failure",e);
			throw new ServiceException(e.getMessage(), e);
		} catch (NullPointerException np){
			CnCLogger.Log.e("service null",np);
			throw new ServiceException("Service is not connected", np);
		}
	}
	
	@Override
	public void setConnectionObserver(IConnectionObserver aObserver)
	{
		// The observer is read inside the connection callbacks, so it must be set before bind for
		// the first connected event to be reported.
		connectionObserver = aObserver;
	}

	/** Class for interacting with the main interface of the service. */
	protected IVirtuosoService virtuosoService=null;

	/**The application context**/
	private final Context context;
	/**Are we connected**/
	private boolean connected;
	/**Is a binding held**/
	private boolean bound;
	
	private final ServiceConnection serviceConnection;
	
	private IConnectionObserver connectionObserver;
}
