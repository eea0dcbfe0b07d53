package com.briridor;

import android.content.Context;
import android.content.res.Resources;

import com.briridor.virtuososdk.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilities for general SDK information.
 * <p>
 * Version information is provided as static members in this class.
 * <p>
 */
public final class VirtuosoSDK {

    /**
     * Version of the connect and cache SDK (which may differ from the version of the client app).
     */
    public static String VERSION = null;

    /**
     * Code to distinguish between builds of the SDK.
     */
    public static int CODE;

    /**
     * A full version string for the SDK.
     */
    public static String FULL_VERSION;

    /**
     * A build version identifier for the SDK.
     * If this is omitted during version initialisation then relevant default values will be assigned.
     */
    public static String BUILD_VERSION;

    /**
     * The build date for the specific build of the SDK
     */
    public static String BUILD_DATE;

    /**
     * Release comment, loaded by {@link #initVersionInfo}
     */
    public static String COMMENT;
    /**
     * The name of the SDK.
     */
    private static String SDK_NAME = "CnC Android SDK";


    /**
     * Fills the static version fields once per process. Each value comes from a resource in the
     * host app's package when one exists, otherwise from the SDK's default resource. The method is
     * not synchronized, so concurrent first calls may both run the lookups.
     */
    public static void initVersionInfo(Context context)
    {
        if(versionInitialized)
            return;
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no such resource exists, and that selects the default
        // below.
        int id = resources.getIdentifier("release_version", "string", context.getPackageName());
        if(id <= 0)
        {
            id = R.string.default_version;
        }
        VERSION = resources.getString(id);
        id = resources.getIdentifier("release_version_code", "integer", context.getPackageName());
        if(id <= 0)
        {
            id = R.integer.default_version_code;
        }
        CODE = resources.getInteger(id);
        id = resources.getIdentifier("release_full_version", "string", context.getPackageName());
        if(id <= 0)
        {
            id = R.string.default_full_version;
        }
        FULL_VERSION = resources.getString(id);
        id = resources.getIdentifier("release_build_version", "string", context.getPackageName());
        if(id <= 0)
        {
            id = R.string.default_build_version;
        }
        BUILD_VERSION = resources.getString(id);
        id = resources.getIdentifier("release_build_date", "string", context.getPackageName());
        if(id > 0)
        {
            BUILD_DATE = resources.getString(id);
        }
        else
        {
            // There is no default resource for the build date, so it falls back to today's date in
            // the device locale and can differ between runs.
            BUILD_DATE = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(new Date(System.currentTimeMillis()));
        }

        id = resources.getIdentifier("release_comment", "string", context.getPackageName());
        if(id <= 0)
        {
            id = R.string.default_comment;
        }
        COMMENT = resources.getString(id);

        // Set only after every lookup succeeds, so a call that throws part way leaves the next
        // call to run again.
        versionInitialized = true;
    }
    private static boolean versionInitialized = false;
    private VirtuosoSDK()
    {
    }
}
