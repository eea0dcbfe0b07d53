package com.briridor.virtuososdk.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * The base class for handling service messages from the SDK
 * <p>
 * The {@link CnCForegroundServiceHandler} implements an Android BroadcastReceiver.
 * Clients extend this class in order to provide the notification used when the
 * service runs in the foreground and to receive the intents broadcast by the SDK.
 * </p>
 * <p>
 * On Android 8.x (API 26) and above the service is started as a foreground service
 * when a notification is available. Clients provide the notification to be used by implementing
 * {@link CnCForegroundServiceHandler#getForegroundServiceNotification(Context, Intent)}.
 * </p>
 * <p>
 * All other received intents are passed to
 * {@link CnCForegroundServiceHandler#internalHandleReceivedIntent(Context, Intent)} and then to
 * {@link CnCForegroundServiceHandler#handleReceivedIntent(Context, Intent)}.
 * </p>
 */
public abstract class CnCForegroundServiceHandler extends BroadcastReceiver {

	/**
	 * Extracts the notification from an intent that has been passed internally in order
	 * to start the service in the foreground.
	 *
	 * @param anIntent the intent from which to extract the notification
	 * @return A notification object or null if one has not been provided
	 */
	public static Notification notificationFromIntent(@NonNull Intent anIntent)
	{
		// A null intent returns null despite the annotation.
		if (anIntent == null) {
			return null;
		}

		return anIntent.getParcelableExtra("com.briridor.virtuoso.ForegroundNotice");
	}

	/**
	 * Requests an update of the service notification by sending the given intent, as the
	 * reason for the update, to the client's receiver.
	 *
	 * @param aContext the context used to send the broadcast
	 * @param aIntent the intent describing the reason for the update
	 * @param clientReceiverClass the client's receiver class
	 */
	protected static void updateNotification(Context aContext, Intent aIntent, Class<? extends CnCForegroundServiceHandler> clientReceiverClass)
	{
		// The broadcast is sent explicitly to the client's receiver class. The original intent
		// travels as an extra, which onReceive passes on as the reason for the update.
		Intent intent = new Intent("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE");
		intent.setComponent(new ComponentName(aContext, clientReceiverClass));
		intent.putExtra("com.briridor.virtuoso.ForegroundNotificationReason", aIntent);
		aContext.sendBroadcast(intent);
	}

	@Override
	public void onReceive(final Context context, final Intent anIntent) {

		// This runs on every broadcast, with the application context, before any handler is
		// called.
		CnCLogger.Log.initialise(context.getApplicationContext());

		String action = anIntent.getAction();
		if(null == action)
		{
			return;
		}
		// Update requests go only to updateServiceNotification and never reach the two intent
		// handlers below.
		if(action.equals("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE"))
			updateServiceNotification(context, anIntent.getParcelableExtra("com.briridor.virtuoso.ForegroundNotificationReason"));
		else
		{
			// Internal handling always runs before the client's handleReceivedIntent.
			internalHandleReceivedIntent(context, anIntent);


			handleReceivedIntent(context, anIntent);
		}

	}

	/**
	 * This method provides the notice displayed in the notification panel while the service
	 * runs in the foreground. It is called whenever the service notification is updated.
	 * 
	 * @param context The context object if you need to query any application resources.
	 * @param anIntent The intent describing the reason for the update.
	 * @return the android notification object or null if you do not wish to display one
	 */
	protected abstract Notification getForegroundServiceNotification(Context context, Intent anIntent);


	/**
	 * This is the intent handler method where you would capture and deal with any callback messages created by the service.
	 * It is called after {@link CnCForegroundServiceHandler#internalHandleReceivedIntent}.
	 * 
	 * @param context The context object if you need to query any application resources.
	 * @param anIntent The intent containing the request
	 */
	protected abstract void handleReceivedIntent(Context context, Intent anIntent);

	/**
	 * Similar to {@link CnCForegroundServiceHandler#handleReceivedIntent}, however this method is called first
	 * for each received intent.
	 * 
	 * @param context
	 *            - The context object if you need to query any application
	 *            resources.
	 * @param anIntent
	 *            - The intent containing the request.
	 */
	protected abstract void internalHandleReceivedIntent(Context context, Intent anIntent);


	void attachNotification(@NonNull Notification n, @NonNull Intent serviceIntent)
	{
		// This uses the same key that notificationFromIntent reads.
		serviceIntent.putExtra("com.briridor.virtuoso.ForegroundNotice", n);
	}

	/**
	 * Launches the service, as a foreground service on Android 8.x and above when a notification is given.
	 * 
	 * @param context
	 *            The context for the application
	 */
	void startServiceWithNotification(final Context context, Intent anIntent, Notification n) {
		ComponentName serviceName = null;
		try {
			serviceName = new ComponentName(context.getPackageName(),
					VirtuosoService.class.getName());

			anIntent.setComponent(serviceName);

			// On Lollipop and above the notification is attached whatever its value, so the
			// service reads it with notificationFromIntent.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				attachNotification(n, anIntent);
			}

			// On O and above the service is only started when a notification is given; with none,
			// nothing is started.
			if(n != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
				CnCLogger.Log.i("Start foreground service");
				context.startForegroundService(anIntent);
			}
			else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
			{
				CnCLogger.Log.i("Start legacy service");
				context.startService(anIntent);
			}

			

			CnCLogger.Log.i("ComponentName:PackageName= %s , ComponentName:toString= %s ", serviceName.getPackageName(), serviceName.toString());
		} catch (SecurityException e) {
			CnCLogger.Log.e("Download service could not be started due to security exception. Downloads will not progress", e);
			final String failureReason = e.getLocalizedMessage();
			
			try {
				// Create the handler if it is null.
				if (handler == null) {
					handler = new Handler(Looper.getMainLooper());
				}
				// The failure broadcast carries the exception message under failure_reason. It is
				// posted to the main looper and sent one second later. The Handler is created once
				// and reused.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						String authority = CommonUtil.getAuthority(context);
						Bundle bundle = new Bundle();
						bundle.putString("failure_reason", failureReason);
						CommonUtil.Broadcasts.sendBroadcast(authority + "."
								+ "virtuoso.intent.action.SEVICE_STARTUP_FAILED",
								bundle, VirtuosoContentBox.ClientMessageReceiver.class);
	
					}
				}, 1000);
			} catch (Exception e2) {
				
			}
		}

	}

	private void updateServiceNotification( Context context, Intent anIntent)
	{
		CnCLogger.Log.i("updating service notification");

		// This is set before the client reads the extras, so values put there by the SDK can be
		// unparcelled with its class loader. The reason extra is expected to be present.
		anIntent.setExtrasClassLoader(VirtuosoServiceStarter.class.getClassLoader());
		Notification n = getForegroundServiceNotification(context,anIntent);


		Intent intent = new Intent(context, VirtuosoService.ServiceMessageReceiver.class);
		intent.setAction("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE");

		// Without a notification, or below Lollipop, no update is sent to the service.
		if(n != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			attachNotification(n, intent);
			context.sendBroadcast(intent);
		}

	}




	private Handler handler = null;

}
