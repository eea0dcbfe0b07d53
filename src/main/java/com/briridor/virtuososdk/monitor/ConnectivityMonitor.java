/*
 * Relays connectivity-change broadcasts to registered observers through one shared receiver, kept
 * behind a soft reference so it can be rebuilt after collection. The receiver is registered with
 * the application context on an add that finds the observer list empty, and unregistered when a
 * removal empties it. Each broadcast is logged and its NetworkInfo and no-connectivity flag are
 * passed to every observer.
 */
package com.briridor.virtuososdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public final class ConnectivityMonitor extends BroadcastReceiver {

	private List<IOnConnectivityChangeObserver> observers = null;
	
	private static SoftReference<ConnectivityMonitor> instance = null;
	
	/**
	 * Returns the cached monitor while the soft reference still holds it; otherwise builds a new
	 * one with an empty observer list.
	 */
	public static synchronized ConnectivityMonitor getInstance() {
		ConnectivityMonitor cm = null;
		if (instance != null)
			cm = instance.get();
		if (cm == null) {
			cm = new ConnectivityMonitor();
			instance = new SoftReference<ConnectivityMonitor>(cm);
		}
		return cm;
	}
	
	private ConnectivityMonitor () {
		observers = new ArrayList<IOnConnectivityChangeObserver>();
	}
	
	public synchronized void addObserver(IOnConnectivityChangeObserver observer) {
		// The emptiness check runs before the add, so the first add registers the receiver.
		if (observers.isEmpty())
			CommonUtil.getApplicationContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Null and duplicate observers are not stored, so each stored observer gets one callback
		// per broadcast.
		if (observer != null && !observers.contains(observer))
			observers.add(observer);
	}
	
	public synchronized void removeObserver(IOnConnectivityChangeObserver observer) {
		observers.remove(observer);
		// When the last observer leaves, the receiver is unregistered; unregistering a receiver
		// that is not registered throws IllegalArgumentException, which is only logged here.
		if (observers.isEmpty()) {
			try {
				CommonUtil.getApplicationContext().unregisterReceiver(this);
			} catch (IllegalArgumentException ex) {
				CnCLogger.Log.w("Connectivity monitor receiver was not registered");
			}
		}
	}
	
	
	public synchronized void release() {
		try {
			CommonUtil.Broadcasts.unregisterLocalReceiver(this);
			CommonUtil.Broadcasts.unregisterReceiver(this);
			observers.clear();
		}catch (Exception ex) {
			CnCLogger.Log.w("Issue in releasing Connectivity monitor");
		}		
	}
	

	@Override
	protected void finalize() throws Throwable {
		observers.clear();
		super.finalize();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// The flag defaults to false when the broadcast carries no such extra.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	        CnCLogger.Log.d("Monitor Connectivity " + info.getState().name() + " type: " + info.getType() + " connected: " + info.isConnected() + " available: " + info.isAvailable());
	        notifyObservers(info, noConnectivity);
        }
	}
	
	/**
	 * Synchronized like add and remove, so the list cannot change while it is being iterated.
	 */
	private synchronized void notifyObservers(NetworkInfo info, boolean noconnection) {
		for (IOnConnectivityChangeObserver observer : observers)
			if (observer != null)
				observer.onConnectivityChange(info, noconnection);
	}
	 
	public interface IOnConnectivityChangeObserver {
		void onConnectivityChange(NetworkInfo info, boolean noconnection);
	}
}
