/*
 * Stands in for com.google.firebase.FirebaseApp of the Firebase SDK, which no registry serves in a
 * form this code can use. Only the members the SDK calls: the apps initialised in this process.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    /** @throws IllegalStateException when initializeApp has not run in this process */
    public static synchronized FirebaseApp getInstance() {
        for (FirebaseApp app : apps) {
            if (DEFAULT_APP_NAME.equals(app.name)) {
                return app;
            }
        }
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (options == null) {
            throw new NullPointerException("FirebaseOptions");
        }
        FirebaseApp app = new FirebaseApp(DEFAULT_APP_NAME);
        apps.add(app);
        return app;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    public String getName() {
        return name;
    }
}
