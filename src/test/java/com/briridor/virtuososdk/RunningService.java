package com.briridor.virtuososdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.service.VirtuosoService;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The download service as the app's bind creates it (Robolectric creates no bound service), on a device
 * registered with a backplane on 127.0.0.1 that gave no licence, so the engine stays behind the licence check.
 * The network is off, so the service's clock asks no time server.
 */
public final class RunningService {

	public static final String AUTHORITY = "com.briridor.virtuososdk.test";

	private RunningService() {
	}

	public static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState("mounted");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		return app;
	}

	/**
	 * @return a backplane answering as the dispatcher does, or with success to every request when it is null;
	 * the device's settings point at it
	 */
	public static MockWebServer backplane(Dispatcher aDispatcher) throws Exception {
		MockWebServer server = new MockWebServer();
		server.setDispatcher(aDispatcher != null ? aDispatcher : new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().setBody("{\"response_header\":{\"response_code\":0}}");
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		BackplaneSettings settings = BackplaneSettings.getInstance(app(), AUTHORITY);
		settings.setURL(server.url("/").url()).setPublicKey("publicKey").setPrivateKey("privateKey").save();
		return server;
	}

	public static ServiceController<VirtuosoService> create() {
		Application app = app();
		Intent intent = new Intent(app, VirtuosoService.class).setAction(Common.START_VIRTUOSO_SERVICE);
		ServiceController<VirtuosoService> service = Robolectric.buildService(VirtuosoService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VirtuosoService.class), service.get().onBind(intent));
		BackplaneSettings.getInstance(app, AUTHORITY).setAuthenticatedWithInvalidLicense();
		idle();
		return service;
	}

	/** @return what an asset observer added to the app's Virtuoso hears: "deleted id" and "expired id" */
	public static List<String> assetNotices(Virtuoso aVirtuoso) {
		final List<String> heard = new CopyOnWriteArrayList<String>();
		aVirtuoso.addObserver(new Observers.IAssetObserver() {
			public void downloadStarted(IIdentifier asset) {}
			public void downloadProgress(IIdentifier asset) {}
			public void downloadComplete(IIdentifier asset) {}
			public void downloadStopped(IIdentifier asset, int stopReason) {}
			public void assetExpired(int id) {
				heard.add("expired " + id);
			}
			public void assetDeleted(int id) {
				heard.add("deleted " + id);
			}
		});
		return heard;
	}

	/** @return the number of rows of content://AUTHORITY/aPath that the selection picks */
	public static int count(String aPath, String aSelection, String... aArgs) {
		Cursor c = app().getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + aPath), null, aSelection, aArgs, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** @return a private member of the service (its engine, its download provider) */
	@SuppressWarnings("unchecked")
	public static <T> T field(VirtuosoService aService, String aName) throws Exception {
		Field field = VirtuosoService.class.getDeclaredField(aName);
		field.setAccessible(true);
		return (T) field.get(aService);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, where the receivers run, until the condition holds (at most 10 s). */
	public static boolean waitFor(BooleanSupplier aCondition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			if (aCondition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
