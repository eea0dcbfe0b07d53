package com.briridor.virtuososdk.example;

import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.TestClass;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Runs the example app under Robolectric, outside any test run: it loads {@link ExampleLaunch}
 * into a Robolectric sandbox with the example's manifest and calls its launch method.
 * <p>
 * System properties: backplane (the backplane URL), asset (the HLS manifest URL), seconds (how
 * long to wait for the SDK's reports, 90 by default), example.manifest and example.resources (the
 * manifest and the resource apk built from it; the pom's example profile gives all of them).
 * </p>
 */
public class ExampleRunner extends RobolectricTestRunner {

    public ExampleRunner() throws InitializationError {
        super(ExampleLaunch.class);
    }

    private static List<FrameworkMethod> launchMethod(TestClass launchClass) {
        try {
            return Collections.singletonList(new FrameworkMethod(launchClass.getJavaClass().getMethod("launch")));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected List<FrameworkMethod> computeTestMethods() {
        return launchMethod(getTestClass());
    }

    @Override
    protected HelperTestRunner getHelperTestRunner(Class<?> bootstrappedLaunchClass) throws InitializationError {
        return new HelperTestRunner(bootstrappedLaunchClass) {
            @Override
            protected List<FrameworkMethod> computeTestMethods() {
                return launchMethod(getTestClass());
            }
        };
    }

    /**
     * The example's own manifest, merged with the SDK's, and the resource apk built from it with the
     * SDK's resources.
     */
    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = new Properties();
        properties.setProperty("android_merged_manifest", System.getProperty("example.manifest"));
        properties.setProperty("android_resource_apk", System.getProperty("example.resources"));
        return properties;
    }

    public static void main(String[] args) throws Exception {
        final boolean[] failed = {false};
        RunNotifier notifier = new RunNotifier();
        notifier.addListener(new RunListener() {
            @Override
            public void testFailure(Failure failure) {
                failed[0] = true;
                failure.getException().printStackTrace();
            }
        });
        new ExampleRunner().run(notifier);
        // the SDK's threads outlive the launch
        System.exit(failed[0] ? 1 : 0);
    }
}
