package com.briridor.virtuososdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.service.VirtuosoService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the device for the example app inside the Robolectric sandbox: launches
 * {@link ExampleActivity}, runs the main looper, creates and starts the services the app starts
 * and binds, and ends the activity once the SDK has reported registration, the queued asset and
 * the engine's licence block (or the time is up).
 */
@Config(sdk = 35)
public class ExampleLaunch {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private int startId = 0;

    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a device with its storage mounted and its own id
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c6f1e2d3a4b7980");

        // The SDK binds the download service with this intent; as the system would on a bind, the
        // service is created and its binder handed to the connection.
        Intent bind = new Intent(app, VirtuosoService.class).setAction(Common.START_VIRTUOSO_SERVICE);
        Service engine = service(VirtuosoService.class.getName()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, VirtuosoService.class), engine.onBind(bind));

        Intent intent = new Intent(app, ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_BACKPLANE, System.getProperty("backplane"))
                .putExtra(ExampleActivity.EXTRA_ASSET, System.getProperty("asset"));
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();

        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 90L);
        long settle = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(end, settle)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // a bind that creates the service is listed with the starts: it is no start command
                if (started.getComponent() != null && !started.filterEquals(bind)) {
                    service(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
                }
            }
            if (settle == Long.MAX_VALUE && controller.get().reportedAll()) {
                // a little longer for the reports already on their way
                settle = System.currentTimeMillis() + 3000L;
            }
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className) throws ClassNotFoundException {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            services.put(className, controller);
        }
        return controller;
    }
}
