package com.briridor.virtuososdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServiceBindTest {

	@Test
	public void clientBindsAndPausesAndResumesTheEngine() throws Exception {
		Application app = ServiceTestSupport.offlineApp();
		// the client's bind creates the service and gets the binder its onBind returns
		Intent bind = new Intent(app, VirtuosoService.class);
		ServiceController<VirtuosoService> created = Robolectric.buildService(VirtuosoService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VirtuosoService.class),
				created.get().onBind(bind));
		// the device is registered and its backplane gave no licence: the engine stays behind the licence check
		BackplaneSettings.getInstance(app, "com.briridor.virtuososdk.test").setAuthenticatedWithInvalidLicense();

		IService client = new Virtuoso(app).getService();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(client.isBound());

		// bound before any start, the service had the app's starter start it
		Intent started = shadowOf(app).getNextStartedService();
		while (started != null && !"virtuoso.intent.action.DOWNLOAD_UPDATE".equals(started.getAction())) {
			started = shadowOf(app).getNextStartedService();
		}
		assertNotNull(CnCForegroundServiceHandler.notificationFromIntent(started));
		ServiceTestSupport.start(created, started);

		client.pauseDownloads();
		assertEquals(2, awaitStatus(client, 2));

		// resumed, the engine leaves the pause and reports the licence block
		client.resumeDownloads();
		assertEquals(6, awaitStatus(client, 6));
	}

	private static int awaitStatus(IService client, int wanted) throws Exception {
		int status = client.getStatus();
		for (int i = 0; i < 100 && status != wanted; i++) {
			Thread.sleep(50);
			status = client.getStatus();
		}
		return status;
	}
}
