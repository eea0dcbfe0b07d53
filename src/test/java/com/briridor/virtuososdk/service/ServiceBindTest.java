package com.briridor.virtuososdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.Virtuoso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceBindTest {

	@Test
	public void clientBindsAndPausesAndResumesTheEngine() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent started = ServiceTestSupport.sendToStarter(new Intent("virtuoso.intent.action.START_SERVICE"));
		VirtuosoService service = ServiceTestSupport.startService(started);
		// the system hands the client the binder the service returns from onBind
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VirtuosoService.class),
				service.onBind(new Intent(app, VirtuosoService.class)));

		IService client = new Virtuoso(app).getService();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(client.isBound());
		int before = awaitStatus(client, -1);

		client.pauseDownloads();
		assertEquals(2, awaitStatus(client, 2));

		client.resumeDownloads();
		int after = awaitStatus(client, 1);
		assertTrue("resumed engine left the paused status: " + before + " -> " + after, after != 2);
	}

	private static int awaitStatus(IService client, int wanted) throws Exception {
		int status = client.getStatus();
		for (int i = 0; i < 100 && status != wanted && wanted != -1; i++) {
			Thread.sleep(50);
			status = client.getStatus();
		}
		return status;
	}
}
