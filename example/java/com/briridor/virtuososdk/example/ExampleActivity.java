package com.briridor.virtuososdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The example app's one activity: it creates the SDK, starts it up with the backplane, creates an
 * HLS asset from the manifest URL, queues it, and prints what the SDK reports.
 * The intent carries the backplane URL (extra "backplane") and the manifest URL (extra "asset").
 */
public class ExampleActivity extends Activity implements Observers.IBackplaneObserver, Observers.IEngineObserver, Observers.IAssetObserver {

    public static final String EXTRA_BACKPLANE = "backplane";
    public static final String EXTRA_ASSET = "asset";

    private static final String[] CALLBACKS = {"remote wipe", "sync", "register", "validate", "unregister",
            "name change", "download enablement", "device unregistered"};
    private static final String[] RESULTS = {"success", "failure", "device not registered",
            "download limit reached", "invalid credentials", "invalid licence"};
    private static final String[] ENGINE = {"downloading", "idle", "paused", "disabled", "blocked", "error",
            "auth failure"};

    private Virtuoso virtuoso;
    private volatile IAsset asset;
    private volatile boolean registered = false;
    private volatile boolean queued = false;
    private volatile int engineStatus = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        virtuoso = new Virtuoso(this);
        virtuoso.addObserver(this);
        try {
            URL backplane = new URL(getIntent().getStringExtra(EXTRA_BACKPLANE));
            URL manifest = new URL(getIntent().getStringExtra(EXTRA_ASSET));
            virtuoso.startup(backplane, "example-user", null, "example-public-key", "example-private-key", null);
            print("started up with the backplane at " + backplane);
            virtuoso.getAssetManager().createHLSSegmentedAssetAsync(new ParserObserver(), manifest, Integer.MAX_VALUE,
                    "example-asset", "{\"title\":\"Example\"}", false, false, null);
            print("creating an HLS asset from " + manifest);
        } catch (MalformedURLException e) {
            print("bad URL: " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        virtuoso.onResume();
    }

    @Override
    protected void onPause() {
        virtuoso.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        IAsset current = asset;
        if (current != null) {
            current = (IAsset) virtuoso.getAssetManager().get(current.getId());
            printAsset("at the end", current);
            if (current instanceof ISegmentedAsset) {
                try {
                    print("playback URL: " + ((ISegmentedAsset) current).getPlaylist());
                } catch (MalformedURLException e) {
                    print("no playback URL: " + e.getMessage());
                }
            }
        }
        virtuoso.removeObserver(this);
        super.onDestroy();
    }

    /**
     * @return true once the device is registered, the asset queued and the engine has reported
     */
    public boolean reportedAll() {
        return registered && queued && engineStatus >= 0;
    }

    /**
     * Follows the parsing of the manifest, then queues the asset.
     */
    private class ParserObserver implements ISegmentedAssetFromParserObserver {

        @Override
        public String didParseSegment(ISegment segment) {
            return segment.getRemotePath();
        }

        @Override
        public void willAddToQueue(ISegmentedAsset segmentedAsset) {
        }

        @Override
        public void complete(ISegmentedAsset segmentedAsset, int error, boolean addedToQueue) {
            if (segmentedAsset == null) {
                print("asset not created, parser error " + error);
                return;
            }
            asset = segmentedAsset;
            printAsset("created (parser error " + error + ")", segmentedAsset);
            virtuoso.getAssetManager().getQueue().add(segmentedAsset, new IQueue.IQueuedAssetPermissionObserver() {
                @Override
                public void onQueuedWithAssetPermission(boolean addedToQueue, boolean permitted, IAsset queuedAsset, int permissionCode) {
                    print("queued: " + addedToQueue + ", permitted: " + permitted + ", permission code " + permissionCode
                            + ", queue size " + virtuoso.getAssetManager().getQueue().size());
                    queued = addedToQueue;
                }
            });
        }
    }

    @Override
    public void backplaneCallback(int callbackType, int result) {
        print("backplane " + name(CALLBACKS, callbackType) + ": " + name(RESULTS, result));
        if (callbackType == 2 && result == 0) {
            registered = true;
        }
    }

    @Override
    public void engineStatusChanged(int status) {
        print("engine status " + name(ENGINE, status));
        engineStatus = status;
    }

    @Override
    public void downloadStarted(IIdentifier identifier) {
        printAsset("download started", identifier);
    }

    @Override
    public void downloadProgress(IIdentifier identifier) {
        printAsset("download progress", identifier);
    }

    @Override
    public void downloadComplete(IIdentifier identifier) {
        printAsset("download complete", identifier);
    }

    @Override
    public void downloadStopped(IIdentifier identifier, int stopReason) {
        printAsset("downloads stopped (reason " + stopReason + ")", identifier);
    }

    @Override
    public void assetExpired(int id) {
        print("asset " + id + " expired");
    }

    @Override
    public void assetDeleted(int id) {
        print("asset " + id + " deleted");
    }

    private static String name(String[] names, int value) {
        return (value >= 0 && value < names.length ? names[value] : "code") + " (" + value + ")";
    }

    private static void printAsset(String what, IIdentifier identifier) {
        if (!(identifier instanceof IAsset)) {
            print(what);
            return;
        }
        IAsset current = (IAsset) identifier;
        StringBuilder text = new StringBuilder(what).append(": asset ").append(current.getAssetId())
                .append(" id ").append(current.getId()).append(" uuid ").append(current.getUuid())
                .append(", download status ").append(current.getDownloadStatus());
        if (current instanceof ISegmentedAsset) {
            ISegmentedAsset segmented = (ISegmentedAsset) current;
            text.append(", segments ").append(segmented.getTotalSegmentsComplete()).append('/').append(segmented.getTotalSegments());
        }
        print(text.toString());
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
