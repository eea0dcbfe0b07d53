package com.briridor.virtuososdk.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.VSdkDb;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.service.VirtuosoService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The download engine as the service creates it, and its guarded parts reached in the form the engine calls
 * them. DownloadThread and the engine's members are private, so they are reached by reflection. The network
 * is off, so the service's clock asks no time server; the content servers are on 127.0.0.1.
 */
final class EngineTestHost {

	static final String AUTHORITY = "com.briridor.virtuososdk.test";

	private EngineTestHost() {
	}

	/** Creates VirtuosoService (which creates its DownloaderImpl) and an app's Virtuoso bound to it. */
	static Virtuoso startApp() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState("mounted");
		// a device disk with 4 GB free, above the settings' headroom
		ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent intent = new Intent(app, VirtuosoService.class).setAction(Common.START_VIRTUOSO_SERVICE);
		controller = Robolectric.buildService(VirtuosoService.class, intent).create();
		VirtuosoService service = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VirtuosoService.class), service.onBind(intent));
		Virtuoso virtuoso = new Virtuoso(app);
		idle();
		engine = (DownloaderImpl) field(service, "downloader");
		return virtuoso;
	}

	/** the engine of the service that startApp created */
	static DownloaderImpl engine;
	private static ServiceController<VirtuosoService> controller;

	/** Ends the service (and its engine) and closes the database, so the next test starts afresh. */
	static void stop() {
		// the engine's update tasks may still be writing: let its pools finish first
		ExecutorService updates = engine.threadPool;
		controller.destroy();
		try {
			updates.awaitTermination(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		idle();
		VSdkDb.release();
	}

	static String url(MockWebServer aServer, String aPath) {
		return "http://127.0.0.1:" + aServer.getPort() + aPath;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, at most 20 s. */
	static boolean waitFor(Callable<Boolean> aCondition) throws Exception {
		for (int i = 0; i < 400; i++) {
			idle();
			if (aCondition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** An app's createHLSSegmentedAsset, queued; run off the main thread while the main looper runs. */
	static ISegmentedAsset createQueuedHls(final Virtuoso aVirtuoso, final URL aManifest) throws Exception {
		ExecutorService app = Executors.newSingleThreadExecutor();
		try {
			Future<ISegmentedAsset> created = app.submit(() -> aVirtuoso.getAssetManager().createHLSSegmentedAsset(aManifest, 1, "hls", null, false, true, null));
			waitFor(created::isDone);
			return created.get();
		} finally {
			app.shutdown();
		}
	}

	/** The asset the engine is handed for its next download: the provider's item bundle. */
	static IEngVAsset nextDownload() {
		return provider().getItemBundle(engine).getParcelable("download_file_data");
	}

	static DownloaderImpl.DownloadState state() {
		return (DownloaderImpl.DownloadState) field(engine, "state");
	}

	/**
	 * What requestDownload does for the asset it is handed once its checks pass: the quotas from the provider,
	 * the counters reset, then a new DownloadThread(asset, engine, state).
	 */
	static Object newThread(IEngVAsset aAsset) throws Exception {
		DownloaderInterfaces.DownloadProvider provider = provider();
		DownloaderImpl.DownloadState state = state();
		state.bytesMark = provider.getAllowedStorageQuota(engine);
		state.startTime = System.nanoTime();
		state.averageRate = provider.getAllowedCellQuota(engine);
		state.peakRate = 0.0;
		state.speedAverage = 0.0;
		state.lastRate = 0.0;
		state.expectedSize = 0.0;
		state.attempts = provider.getMaxSegmentErrors();
		Constructor<?> constructor = Class.forName(DownloaderImpl.class.getName() + "$DownloadThread")
				.getDeclaredConstructor(IEngVAsset.class, DownloaderImpl.class, DownloaderImpl.DownloadState.class);
		constructor.setAccessible(true);
		return constructor.newInstance(aAsset, engine, state);
	}

	/** handleAssetResult as run() calls it (sanity check, then completion); waits until completion finished the thread. */
	static void complete(Object aThread, IEngVAsset aAsset, int aResult) throws Exception {
		call(engine, "handleAssetResult", aAsset, aResult, aThread);
		final CountDownLatch started = (CountDownLatch) call(aThread, "getStartLatch");
		if (!waitFor(() -> started.getCount() == 1)) {
			throw new AssertionError("completion did not run");
		}
	}

	/** Calls a private method of the engine or its thread by name (the one with that many parameters). */
	static Object call(Object aTarget, String aName, Object... aArgs) throws Exception {
		for (Method method : aTarget.getClass().getDeclaredMethods()) {
			if (method.getName().equals(aName) && method.getParameterTypes().length == aArgs.length) {
				method.setAccessible(true);
				try {
					return method.invoke(aTarget, aArgs);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(aName);
	}

	static Object field(Object aTarget, String aName) {
		try {
			Field field = aTarget.getClass().getDeclaredField(aName);
			field.setAccessible(true);
			return field.get(aTarget);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(aName, e);
		}
	}

	/** the service's DownloadProvider that the engine asks */
	static DownloaderInterfaces.DownloadProvider provider() {
		return (DownloaderInterfaces.DownloadProvider) field(engine, "downloadProvider");
	}
}
