package com.briridor.virtuososdk.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.briridor.virtuososdk.TestServiceStarter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts VirtuosoService the way the app does: a broadcast to the app's starter, then the service intent the
 * starter hands to the system. The network is off, so the service's clock contacts no time server.
 */
final class ServiceTestSupport {

	private ServiceTestSupport() {
	}

	static Application offlineApp() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState("mounted");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		return app;
	}

	static Intent sendToStarter(Intent broadcast) {
		Application app = offlineApp();
		new TestServiceStarter().onReceive(app, broadcast);
		return shadowOf(app).getNextStartedService();
	}

	static VirtuosoService startService(Intent serviceIntent) {
		return start(Robolectric.buildService(VirtuosoService.class, serviceIntent).create(), serviceIntent);
	}

	static VirtuosoService start(ServiceController<VirtuosoService> created, Intent serviceIntent) {
		VirtuosoService service = created.withIntent(serviceIntent).startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}
}
