package com.briridor.virtuososdk.interfaces.toolkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.service.VirtuosoService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the create*SegmentedAsset tests: runs a blocking create call off the main thread, as an app must,
 * while the test thread runs the main looper that the parse tasks report on.
 */
final class ManifestJobs {

	/**
	 * The SDK as an app starts it, with external storage mounted. Robolectric hands the content box's
	 * service binding the VirtuosoService component name (and no binder), as Android names the bound component.
	 */
	static Virtuoso virtuoso() {
		ShadowEnvironment.setExternalStorageState("mounted");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VirtuosoService.class), null);
		return new Virtuoso(app);
	}

	static IAssetManager assetManager() {
		return virtuoso().getAssetManager();
	}

	static ISegmentedAsset run(Callable<ISegmentedAsset> aJob) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<ISegmentedAsset> result = executor.submit(aJob);
			long end = System.currentTimeMillis() + 20000;
			while (!result.isDone() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			return result.get(1, TimeUnit.SECONDS);
		} finally {
			executor.shutdownNow();
		}
	}

	/** The remote paths of the asset's segments (raw rows left out), in row order. */
	static List<String> remotePaths(ISegmentedAsset aAsset) {
		List<String> paths = new ArrayList<>();
		for (ISegment segment : aAsset.getSegments()) {
			paths.add(segment.getRemotePath());
		}
		return paths;
	}
}
