package com.briridor.virtuososdk.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Monitors the battery charge and the power connection, and reports changes to its observers.
 */
public final class BatteryMonitor extends BroadcastReceiver {

	private List<IBatteryObserver> observers = null;

	private static SoftReference<BatteryMonitor> instance = null;

	private boolean registered = false;

	/**
	 * Charge in percent, -1 while unknown.
	 */
	private int level = -1;

	private boolean charging = false;

	public static synchronized BatteryMonitor getInstance() {
		BatteryMonitor bm = null;
		if (instance != null)
			bm = instance.get();
		if (bm == null) {
			bm = new BatteryMonitor();
			instance = new SoftReference<BatteryMonitor>(bm);
		}
		return bm;
	}

	private BatteryMonitor() {
		observers = new ArrayList<IBatteryObserver>();
	}

	public synchronized void addObserver(IBatteryObserver observer) {
		// The receiver is registered with the application context when the first observer arrives.
		// ACTION_BATTERY_CHANGED is sticky, so the current state is returned at once.
		if (!registered) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			Intent current = CommonUtil.getApplicationContext().registerReceiver(this, filter);
			registered = true;
			if (current != null)
				updateState(current);
		}
		if (observer != null && !observers.contains(observer))
			observers.add(observer);
	}

	public synchronized void removeObserver(IBatteryObserver observer) {
		observers.remove(observer);
		// The receiver is unregistered as soon as the last observer is removed.
		if (observers.isEmpty())
			unregister();
	}

	public synchronized void release() {
		try {
			observers.clear();
			unregister();
		} catch (Exception ex) {
			CnCLogger.Log.w("Issue in releasing Battery monitor");
		}
	}

	private void unregister() {
		if (registered) {
			registered = false;
			CommonUtil.Broadcasts.unregisterReceiver(this);
		}
	}

	/**
	 * Whether the device is charging.
	 * @return true if the device is charging or fully charged on power
	 */
	public synchronized boolean isCharging() {
		readStickyState();
		return charging;
	}

	/**
	 * The battery charge.
	 * @return the charge in percent, or a negative value if it is not known
	 */
	public synchronized int getLevel() {
		readStickyState();
		return level;
	}

	/**
	 * While the receiver is not registered the state is read from the sticky battery broadcast.
	 */
	private void readStickyState() {
		if (!registered && CommonUtil.getApplicationContext() != null) {
			Intent current = CommonUtil.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (current != null)
				updateState(current);
		}
	}

	/**
	 * Reads charge and charging state from a battery broadcast.
	 * @return true if the charge in percent changed
	 */
	private boolean updateState(Intent intent) {
		int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
		int newLevel = (rawLevel >= 0 && scale > 0) ? (rawLevel * 100) / scale : -1;
		boolean changed = newLevel != level;
		level = newLevel;
		return changed;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			int currentCharge;
			synchronized (this) {
				if (!updateState(intent) || level < 0)
					return;
				currentCharge = level;
			}
			CnCLogger.Log.d("Monitor Battery level " + currentCharge);
			for (IBatteryObserver observer : observers())
				observer.onBatteryLevelChanged(currentCharge);
		} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
			synchronized (this) {
				charging = true;
			}
			CnCLogger.Log.d("Monitor Battery power connected");
			for (IBatteryObserver observer : observers())
				observer.onPowerConnected();
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			synchronized (this) {
				charging = false;
			}
			CnCLogger.Log.d("Monitor Battery power disconnected");
			for (IBatteryObserver observer : observers())
				observer.onPowerDisconnected();
		}
	}

	private synchronized List<IBatteryObserver> observers() {
		return new ArrayList<IBatteryObserver>(observers);
	}

	public interface IBatteryObserver {
		void onPowerConnected();
		void onPowerDisconnected();
		void onBatteryLevelChanged(int currentCharge);
	}
}
