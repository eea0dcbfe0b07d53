package com.briridor.virtuososdk.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.RunningService;
import com.briridor.virtuososdk.service.VirtuosoService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The test host app's start: Robolectric does not create a bound service, so the service that
 * Virtuoso's bind (BIND_AUTO_CREATE) would create is created here and its binder handed to the bind.
 */
final class VirtuosoTestHost {

	static ServiceController<VirtuosoService> service;

	private VirtuosoTestHost() {
	}

	/**
	 * Creates the download service and makes the next bind to it get its binder.
	 */
	static Application createService() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState("mounted");
		Intent intent = new Intent(app, VirtuosoService.class).setAction(Common.START_VIRTUOSO_SERVICE);
		service = Robolectric.buildService(VirtuosoService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VirtuosoService.class), service.get().onBind(intent));
		return app;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, where the receivers run, until the condition holds (at most 10 s).
	 */
	static boolean waitFor(BooleanSupplier aCondition) throws InterruptedException {
		return RunningService.waitFor(aCondition);
	}
}
