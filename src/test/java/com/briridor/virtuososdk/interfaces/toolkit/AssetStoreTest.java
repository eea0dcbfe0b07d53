/*
 * Exercises the asset store through an IAssetManager from ManifestJobs: file assets are created,
 * then looked up by database id, UUID and asset id, and three of them are passed through the
 * download queue. VSdkDb is released after every test. The ids helpers reduce assets to lists of
 * integer ids, so plain list equality checks both membership and order.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import static org.junit.Assert.*;

import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.client.IIdentifier;

import com.briridor.virtuososdk.database.impl.VSdkDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs: an app keeps assets through IAssetManager and the provider, and the queue answers in its order.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetStoreTest {

	@After
	public void releaseDatabase() {
		// JUnit runs this after every test, including one whose assertions failed.
		VSdkDb.release();
	}

	@Test
	public void createdFileAssetIsFoundByIdUuidAndAssetId() {
		IAssetManager manager = ManifestJobs.assetManager();
		IFile file = manager.createFileAsset("http://127.0.0.1/movie.mp4", "movie-1", "video/mp4", "meta");

		// A positive id shows that a row was stored. That id is the key for the get call below.
		assertTrue(file.getId() > 0);
		// get(int) returns an IIdentifier. The cast holds because the asset was created by
		// createFileAsset.
		IFile byId = (IFile) manager.get(file.getId());
		assertEquals(file.getUuid(), byId.getUuid());
		assertEquals("http://127.0.0.1/movie.mp4", byId.getAssetURL());
		assertEquals("meta", byId.getMetadata());
		// get also accepts the UUID string, and it must resolve to the same row as the numeric id.
		assertEquals(file.getId(), manager.get(file.getUuid()).getId());
		List<IIdentifier> byAssetId = manager.getByAssetId("movie-1");
		assertEquals(1, byAssetId.size());
		assertEquals(file.getId(), byAssetId.get(0).getId());
	}

	@Test
	public void assetIdsHoldingUriCharactersAreFoundByAssetId() {
		IAssetManager manager = ManifestJobs.assetManager();
		// The asset ids hold '/' and '?', which have meaning inside a URI. The third asset, "ep",
		// is a prefix of "ep?1", so a lookup that dropped the text after '?' would match it as
		// well.
		IFile episode = manager.createFileAsset("http://127.0.0.1/ep1.mp4", "show/ep1", "video/mp4", null);
		IFile query = manager.createFileAsset("http://127.0.0.1/ep.mp4", "ep?1", "video/mp4", null);
		manager.createFileAsset("http://127.0.0.1/ep0.mp4", "ep", "video/mp4", null);

		// Each lookup must return exactly the one asset with that id, not the "ep" asset.
		assertEquals(ids(episode), ids(manager.getByAssetId("show/ep1")));
		assertEquals(ids(query), ids(manager.getByAssetId("ep?1")));
	}

	@Test
	public void queueAddMoveFlushAndNextDownloadFollowQueueOrder() {
		IAssetManager manager = ManifestJobs.assetManager();
		// The cast gives access to add, move, flush and getNextDownload on the toolkit's
		// Assets.Queue.
		Assets.Queue queue = (Assets.Queue) manager.getQueue();
		IFile a = manager.createFileAsset("http://127.0.0.1/a.mp4", "a", "video/mp4", null);
		IFile b = manager.createFileAsset("http://127.0.0.1/b.mp4", "b", "video/mp4", null);
		IFile c = manager.createFileAsset("http://127.0.0.1/c.mp4", "c", "video/mp4", null);
		queue.add(a);
		queue.add(b);
		queue.add(c);
		assertEquals(ids(a, b, c), ids(queue.getList()));
		// The next download is the head of the queue, in insertion order.
		assertEquals(a.getId(), queue.getNextDownload().getId());

		// Moving c to position 0 turns [a, b, c] into [c, a, b], and c becomes the next download.
		queue.move(c, 0);
		assertEquals(ids(c, a, b), ids(queue.getList()));
		assertEquals(c.getId(), queue.getNextDownload().getId());
		// This overload takes the id. A position past the end (5 with three entries) puts c last,
		// so [c, a, b] becomes [a, b, c].
		queue.move(c.getId(), 5);
		assertEquals(ids(a, b, c), ids(queue.getList()));

		// flush empties the queue but keeps the assets. All three remain as deferred rows, which
		// the cursor count below shows.
		queue.flush();
		assertEquals(0, queue.size());
		assertNull(queue.getNextDownload());
		assertEquals(3, manager.getDeferred().getCursor().getCount());
	}

	/**
	 * Ids are collected in argument order, so the comparison checks queue order as well as
	 * membership.
	 */
	private static List<Integer> ids(IIdentifier... assets) {
		List<Integer> ids = new ArrayList<Integer>();
		for (IIdentifier asset : assets) {
			ids.add(asset.getId());
		}
		return ids;
	}

	/**
	 * Adapts the lists returned by the manager and the queue to the varargs form.
	 */
	private static List<Integer> ids(List<IIdentifier> assets) {
		return ids(assets.toArray(new IIdentifier[0]));
	}
}
