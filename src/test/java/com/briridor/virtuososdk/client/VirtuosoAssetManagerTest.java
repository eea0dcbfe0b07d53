/*
 * Creates two file assets on port 1 of loopback and checks lookup by id, uuid and asset id,
 * queueing, a metadata update, then expiring one asset and deleting the other. Expiry and deletion
 * reach the observer asynchronously, so the test waits for each callback before reading the
 * provider.
 */
package com.briridor.virtuososdk.client;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: getAssetManager() creates, queues, finds, updates, expires and deletes a file asset through the
 * provider and the service, and the app's observer hears of the expiry and the deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtuosoAssetManagerTest {

	@Test
	public void fileAssetLifecycleThroughTheAssetManager() throws Exception {
		Virtuoso virtuoso = new Virtuoso(VirtuosoTestHost.createService());
		// Lets the service connection settle before the asset manager is used.
		VirtuosoTestHost.idle();
		final List<String> heard = new CopyOnWriteArrayList<String>();
		// Only expiry and deletion are recorded, as "expired <id>" and "deleted <id>"; the other
		// callbacks are the adapter's no-ops.
		virtuoso.addObserver(new VirtuosoObserverTest.AssetObserver() {
			@Override
			public void assetExpired(int id) {
				heard.add("expired " + id);
			}
			@Override
			public void assetDeleted(int id) {
				heard.add("deleted " + id);
			}
		});
		IAssetManager assets = virtuoso.getAssetManager();

		IFile file = assets.createFileAsset("http://127.0.0.1:1/a.mp4", "asset1", "video/mp4", "meta");
		// A second asset keeps the expired one apart from the deleted one.
		IFile other = assets.createFileAsset("http://127.0.0.1:1/b.mp4", "asset2", "video/mp4", "meta");
		assertEquals(file.getUuid(), assets.get(file.getId()).getUuid());
		assertEquals(file.getId(), assets.get(file.getUuid()).getId());
		assertEquals(1, assets.getByAssetId("asset1").size());

		assets.getQueue().add(file);
		assertEquals(1, assets.getQueue().size());

		file.setMetadata("meta2");
		assertTrue(assets.update(file));
		assertEquals("meta2", ((IAsset) assets.get(file.getId())).getMetadata());

		assets.expire(other);
		assertTrue(VirtuosoTestHost.waitFor(() -> heard.contains("expired " + other.getId())));
		assets.delete(file);
		assertTrue(VirtuosoTestHost.waitFor(() -> heard.contains("deleted " + file.getId())));
		assertNull(assets.get(file.getId()));
		// Deleting the queued asset also removes it from the queue: the size goes from 1 to 0.
		assertEquals(0, assets.getQueue().size());
	}
}
