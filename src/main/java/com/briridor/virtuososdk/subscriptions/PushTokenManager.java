/*
 * Picks one push messaging service for the process, either Amazon Device Messaging or Firebase
 * Cloud Messaging. It registers the device with that service, caches the token for each client
 * package in BackplaneSettings and reports the token to the backend. The choice is made once in a
 * static block, and every method branches on it. getRegistrationId returns the stored token and
 * only asks the push service when that token is empty, storing any non-empty token it gets. Static
 * wake lock bookkeeping lets a started service keep the CPU awake: startWakefulService tags the
 * Intent with an id, and completeWakefulIntent releases the lock filed under that id.
 */
package com.briridor.virtuososdk.subscriptions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.briridor.virtuososdk.backplane.RegisterPushRequest;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import org.json.JSONObject;

import java.lang.ref.SoftReference;

public class PushTokenManager {
	/**
	 * Held softly, so the singleton can be reclaimed under memory pressure, and getInstance then
	 * builds a new one.
	 */
	private static SoftReference<PushTokenManager> instance;
	final static private int SERVICE_NONE = 0;
	final static private int SERVICE_ADM = 1;
	final static private int SERVICE_GCM = 2;
	final static private int serviceType;
	static {
		// ADM is tried first, so when ADM is supported and Firebase classes are present, ADM wins. FCM
		// needs both Firebase and Play Services classes.
		int set = SERVICE_NONE;
		try {
			// Class.forName checks that the library class is present; if it is missing, control
			// drops into the FCM check.
			Class.forName("com.amazon.device.messaging.ADM");
			// The ADM classes can be present where ADM is not supported: FCM is looked for then.
			if (!new ADM(CommonUtil.getApplicationContext()).isSupported()) throw new ClassNotFoundException("ADM not supported");
			set = SERVICE_ADM;
		} catch ( ClassNotFoundException e ) {
			try {
				// Both the Firebase and the Play Services classes must load for FCM; if either is
				// missing, no push service is used.
				Class.forName("com.google.firebase.iid.FirebaseInstanceId");
				Class.forName("com.google.android.gms.common.GoogleApiAvailability");
				set = SERVICE_GCM;
			} catch (ClassNotFoundException e1) {
				set = SERVICE_NONE;
			}
		}
		serviceType = set;
		CnCLogger.Log.d("Setting Manager as type as : " + (serviceType == SERVICE_GCM ? "FCM" : (serviceType == SERVICE_ADM ? "ADM" : "NONE")));
	}

	private PushTokenManager() {
	}

	static public PushTokenManager getInstance() {
		PushTokenManager i = null;
		if (instance != null) i = instance.get();
		if (i == null) {
			i = new PushTokenManager();
			instance = new SoftReference<>(i);
		}
		return i;
	}

	public int register(Context ctx, final IPushRegistrationObserver callback) {
		// Stays -1 when no push service was chosen or when ADM reports that it is unsupported.
		int status = -1;

		switch (serviceType) {
			case SERVICE_ADM:
				ADM adm = new ADM(ctx);
				if ( adm.isSupported()) {
					if ( adm.getRegistrationId() == null ) {
						CnCLogger.Log.d("Registering with ADM");
						adm.startRegister();
					}
					// ADM counts as available as soon as it is supported, even if registration was
					// only started here and its id arrives later.
					status = ConnectionResult.SUCCESS;
				}
				break;
			case SERVICE_GCM:
				// For FCM the result is the Play Services availability code, which equals
				// ConnectionResult.SUCCESS only when the services are usable.
				status = getPlayServicesStatus(ctx);
				break;

			default:
				CnCLogger.Log.d("no registration process " + serviceType);
				break;
		}
		if (callback != null)
			callback.onServiceAvailabilityResponse(serviceType, status);
		return status;
	}

	private int getPlayServicesStatus(Context ctx) {
		final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		return api.isGooglePlayServicesAvailable(ctx);
	}

	public String tokenType() {
		if (serviceType == SERVICE_GCM) {
			return "gcm";
		} else if (serviceType == SERVICE_ADM) {
			return "adm";
		}
		// Null when neither service was selected.
		return null;
	}

	public String getRegistrationId(Context ctx, String clientPackageName) {
		BackplaneSettings backplaneSettings = BackplaneSettings.getInstance(ctx, clientPackageName);
		String registrationId = backplaneSettings.getDevicePushToken();
		if ( TextUtils.isEmpty(registrationId)) {
			switch (serviceType) {
				case SERVICE_GCM:
					try {
						// getInstance throws IllegalStateException when the default FirebaseApp
						// has not been set up in this process, which triggers initialisation from
						// the app's resources.
						FirebaseApp.getInstance();
					} catch ( IllegalStateException ex ) {

						CnCLogger.Log.d("Firebase not initialised in process attempting initialization");
						Context appContext = ctx.getApplicationContext();
						try {
							FirebaseApp.initializeApp(appContext, FirebaseOptions.fromResource(appContext == null ? ctx : appContext));
						} catch( Exception e ) {
							CnCLogger.Log.w("Could not initialize firebase trying list", e);
							// Only logs the apps that exist; the token request below runs whether
							// or not initialisation succeeded.
							for ( FirebaseApp a : FirebaseApp.getApps(ctx)) {
								CnCLogger.Log.w("Found app " + a.getName());
							}
						}

					}
					FirebaseInstanceId iid = FirebaseInstanceId.getInstance();
					registrationId = iid.getToken();
					break;
				case SERVICE_ADM:
					final ADM adm = new ADM(ctx);
					if ( adm.isSupported()) {
						registrationId = adm.getRegistrationId();
						// ADM registration is asynchronous, so this call returns null, and a later
						// call may find the id.
						if ( registrationId == null ) {
							CnCLogger.Log.d("no registration token for ADM attempting to register");
							adm.startRegister();
						}
					}
					break;
			}
			// Only a non-empty token is cached, so after an empty result the next call asks the
			// push service again.
			if ( !TextUtils.isEmpty(registrationId)) {
				storeRegistrationId(ctx, clientPackageName, registrationId);
			}
		}
		return registrationId;
	}

	private static int getAppVersionCode(Context ctx) {
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch ( PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public void storeRegistrationId(final Context ctx, final String clientPackageName, String registrationId) {
		BackplaneSettings backplaneSettings = BackplaneSettings.getInstance(ctx, clientPackageName);
		int appVersion = getAppVersionCode(ctx);
		// The app's version code is saved together with the token; if the package lookup fails,
		// getAppVersionCode throws a RuntimeException before anything is saved.
		backplaneSettings.setApplicationVersion(appVersion).setDevicePushToken(registrationId).save();
	}

	public void registerTokenWithServer(final Context ctx, final String clientPackageName) {

		// The request runs on its own thread so the caller does not wait for network work; a
		// failure is only logged, and no retry is scheduled here.
		Thread registrationThread = new Thread(new Runnable() {
			@Override
			public void run() {
				RegisterPushRequest client = new RegisterPushRequest(ctx, clientPackageName);
				Bundle b = new Bundle();
				JSONObject orb = client.executeToJson(ctx, b);

				if (Request.isSuccess(orb)) {
					CnCLogger.Log.i("GCM resgistraton ID successfully delivered to server");
				} else {

					CnCLogger.Log.w("GCM resgistraton ID cannot be delivered to server -- retry later");
				}
			}
		});
		registrationThread.start();
	}

	/**
	 * The array of active locks. This is keyed on an integer that is used to track each
	 * WakeLock through the wake lock id extra in Intents.
	 */
	final private static SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();

	/**
	 * Used to track WakeLock requests' ID field. Contains the ID of the next WakeLock (which
	 * has not yet been created).
	 */
	private static int wakeLockId = 1;
	public static ComponentName startWakefulService(Context ctx, Intent i) {
		synchronized (wakeLocks) {
			// We track the ID for the lock so we know when we can release it.
			// Its also passed in the Intent.
			int id = wakeLockId++;
			// Overflow and use IDs greater than 0.
			if (wakeLockId <= 0) {
				wakeLockId = 1;
			}
			i.putExtra("virtuoso.push.management.service.wakelockId", id);
			ComponentName cn = ctx.startService(i);
			// When the service cannot be started, no lock is taken, although the id extra has
			// already been added to the Intent.
			if (cn == null) {
				return null;
			}

			PowerManager pm = (PowerManager) ctx
					.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"wake:" + cn.flattenToShortString());
			// Without reference counting, a single release frees the lock however many times
			// acquire was called.
			wl.setReferenceCounted(false);

			// If the CPU does not begin to execute within 60s, kill this
			// WakeLock.
			wl.acquire(60000);
			wakeLocks.put(id, wl);
			return (cn);
		}
	}

	/**
	 * Complete a wakeful Intent by calling release() on the appropriate
	 * WakeLock.
	 *
	 * @param i
	 *            The Intent that was passed to startWakefulService.
	 */
	public static boolean completeWakefulIntent(Intent i) {
		// 0 is the default for an Intent without the extra, so such an Intent did not come from
		// startWakefulService.
		int id = i.getIntExtra("virtuoso.push.management.service.wakelockId", 0);
		if (id == 0) {
			return false;
		}
		synchronized (wakeLocks) {
			PowerManager.WakeLock existing = wakeLocks.get(id);
			if (existing != null) {
				existing.release();
				wakeLocks.remove(id);
				return true;
			}
			CnCLogger.Log.w("No active wake lock id #" + id);
			// Returns true when the Intent carries an id but no lock is on file under it, for
			// example after the process restarted and the static map started empty.
			return true;
		}
	}
}
