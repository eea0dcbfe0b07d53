package com.briridor.virtuososdk.monitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches the network after a host could not be resolved while the device reported a connection, or after a
 * connection reset was requested. The network is checked again by an alarm; once a connected network is reported
 * the observers are told that the network is okay again, so that they retry.
 *<p>
 * The receiver is declared in the manifest: it receives the explicit
 * <code>CommonUtil.Broadcasts.ACTION_UNKNOWN_HOST</code> broadcast and its own
 * <code>CommonUtil.Broadcasts.ACTION_WIFI_MONITOR_ALARM</code> alarm, and hands both to the single instance.
 * The wifi connection itself is not switched off and on.
 */
public class LocalWifiMonitor extends BroadcastReceiver {

	/**
	 * Delay before the network is checked again.
	 */
	private static final long CHECK_DELAY = 30000L;

	private static LocalWifiMonitor instance = null;

	private final List<IWifiCheckObserver> observers = new ArrayList<IWifiCheckObserver>();

	private final AtomicBoolean checking = new AtomicBoolean(false);

	/**
	 * Used by the system to deliver the manifest broadcasts; these are passed on to the single instance.
	 */
	public LocalWifiMonitor() {
	}

	public static synchronized LocalWifiMonitor instance() {
		if (instance == null)
			instance = new LocalWifiMonitor();
		return instance;
	}

	/**
	 * Requests a reset of the connection: the network is checked again after a delay and the observers are
	 * told once it is connected.
	 */
	public static void reset() {
		CnCLogger.Log.d("Wifi monitor reset requested");
		instance().startCheck(CommonUtil.getApplicationContext());
	}

	public void addObserver(IWifiCheckObserver observer) {
		synchronized (observers) {
			if (observer != null && !observers.contains(observer))
				observers.add(observer);
		}
	}

	public void removeObserver(IWifiCheckObserver observer) {
		synchronized (observers) {
			observers.remove(observer);
		}
	}

	public void release() {
		synchronized (observers) {
			observers.clear();
		}
		Context context = CommonUtil.getApplicationContext();
		if (context != null && checking.getAndSet(false)) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (am != null)
				am.cancel(alarmIntent(context));
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (CommonUtil.Broadcasts.ACTION_UNKNOWN_HOST.equals(action)) {
			CnCLogger.Log.d("Wifi monitor received unknown host");
			instance().startCheck(context.getApplicationContext());
		} else if (CommonUtil.Broadcasts.ACTION_WIFI_MONITOR_ALARM.equals(action)) {
			instance().check(context.getApplicationContext());
		}
	}

	/**
	 * Arms the check alarm unless a check is already pending.
	 */
	private void startCheck(Context context) {
		if (context == null || !checking.compareAndSet(false, true))
			return;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			checking.set(false);
			return;
		}
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + CHECK_DELAY, alarmIntent(context));
	}

	/**
	 * Tells the observers when a connected network is reported, else checks again later.
	 */
	private void check(Context context) {
		checking.set(false);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info != null && info.isConnected()) {
			CnCLogger.Log.d("Wifi monitor: network is okay");
			List<IWifiCheckObserver> current;
			synchronized (observers) {
				current = new ArrayList<IWifiCheckObserver>(observers);
			}
			for (IWifiCheckObserver observer : current)
				observer.isOkay(true);
		} else {
			CnCLogger.Log.d("Wifi monitor: no connected network, checking again later");
			startCheck(context);
		}
	}

	private static PendingIntent alarmIntent(Context context) {
		Intent intent = new Intent(CommonUtil.Broadcasts.ACTION_WIFI_MONITOR_ALARM);
		intent.setClass(context, LocalWifiMonitor.class);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public interface IWifiCheckObserver {
		void isOkay(boolean isOkay);
	}
}
