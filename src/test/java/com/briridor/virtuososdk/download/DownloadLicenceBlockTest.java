package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job: without a licence, the engine that VirtuosoService creates takes a queued file asset on a
 * download-enabled device and stops at its licence block (status 6), fetching nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadLicenceBlockTest {

	private final MockWebServer content = new MockWebServer();

	@After
	public void tearDown() throws Exception {
		content.shutdown();
	}

	@Test
	public void queuedFileMeetsTheLicenceBlock() throws Exception {
		// A body is queued, so a fetch would have been answered had one been made.
		content.enqueue(new MockResponse().setBody("movie"));
		// Port 0 lets the system choose a free port.
		content.start(InetAddress.getByName("127.0.0.1"), 0);
		Virtuoso virtuoso = EngineTestHost.startApp();
		// A copy-on-write list, since statuses may arrive on a thread other than the test's.
		final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
		virtuoso.addObserver(new Observers.IEngineObserver() {
			@Override
			public void engineStatusChanged(int status) {
				statuses.add(status);
			}
		});
		// download enablement as a sync answer stores it
		BackplaneSettings.getInstance(RuntimeEnvironment.getApplication(), EngineTestHost.AUTHORITY).setDownloadEnabled(true).save();

		IFile file = virtuoso.getAssetManager().createFileAsset(EngineTestHost.url(content, "/movie.mp4"), "movie", "video/mp4", null);
		virtuoso.getAssetManager().getQueue().add(file);

		// waitFor runs the main looper between checks, so work posted there can reach state 6
		// within 20 s.
		assertTrue(EngineTestHost.waitFor(() -> EngineTestHost.engine.state() == 6));
		assertTrue(EngineTestHost.waitFor(() -> statuses.contains(6)));
		assertEquals(6, virtuoso.getService().getStatus());
		assertEquals(0, content.getRequestCount());
	}
}
