/*
 * Runs one pass of the SDK from the activity lifecycle. onCreate creates the Virtuoso instance,
 * registers the activity as its observer, starts it with the backplane URL and asks the asset
 * manager to build an HLS asset from the manifest URL. ParserObserver.complete stores the new
 * asset and adds it to the download queue. The observer callbacks log backplane, engine and
 * download events and set the three flags that reportedAll combines. onDestroy reloads the asset
 * by id to print its final state and playback URL, then unregisters the activity.
 */
package com.briridor.virtuososdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;

import java.lang.reflect.Field;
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

    private Virtuoso virtuoso;
    /**
     * Written in SDK callbacks and read by whoever polls reportedAll or by onDestroy, so it is
     * volatile like the flags below; each flag only ever goes from false to true.
     */
    private volatile IAsset asset;
    private volatile boolean registered = false;
    private volatile boolean queued = false;
    private volatile boolean licenceBlock = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        virtuoso = new Virtuoso(this);
        // The observer is added before startup so that any callback the startup causes can reach
        // this activity.
        virtuoso.addObserver(this);
        try {
            // A missing extra gives new URL(null), which throws MalformedURLException. Both URLs
            // are parsed before startup, so a bad manifest URL also stops the run before the SDK
            // starts.
            URL backplane = new URL(getIntent().getStringExtra(EXTRA_BACKPLANE));
            URL manifest = new URL(getIntent().getStringExtra(EXTRA_ASSET));
            virtuoso.startup(backplane, "example-user", null, "example-public-key", "example-private-key", null);
            print("started up with the backplane at " + backplane);
            // Creation is asynchronous; its result arrives in ParserObserver.complete, and
            // queueing happens there.
            virtuoso.getAssetManager().createHLSSegmentedAssetAsync(new ParserObserver(), manifest, Integer.MAX_VALUE,
                    "example-asset", "{\"title\":\"Example\"}", false, false, null);
            print("creating an HLS asset from " + manifest);
        } catch (MalformedURLException e) {
            print("bad URL: " + e.getMessage());
            // Nothing was started, so the activity ends at once.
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
        // The volatile field is read once so that the null check and the lookup see the same
        // asset.
        IAsset current = asset;
        if (current != null) {
            // The asset is looked up again by id so that the printed status and segment counts are
            // the current ones, not the snapshot from creation.
            current = (IAsset) virtuoso.getAssetManager().get(current.getId());
            printAsset("at the end", current);
            if (current instanceof ISegmentedAsset) {
                try {
                    // getPlaylist can throw MalformedURLException, which is caught and printed
                    // instead of failing the destroy.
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
     * its licence block
     */
    public boolean reportedAll() {
        // True only after all three reports have arrived; nothing resets the flags.
        return registered && queued && licenceBlock;
    }

    /**
     * Follows the parsing of the manifest, then queues the asset.
     */
    private class ParserObserver implements ISegmentedAssetFromParserObserver {

        @Override
        public String didParseSegment(ISegment segment) {
            // Each segment's remote path is handed back unchanged.
            return segment.getRemotePath();
        }

        @Override
        public void willAddToQueue(ISegmentedAsset segmentedAsset) {
        }

        @Override
        public void complete(ISegmentedAsset segmentedAsset, int error, boolean addedToQueue) {
            // A null asset means parsing failed. The error is printed and nothing is queued, so
            // asset stays null and onDestroy prints nothing.
            if (segmentedAsset == null) {
                print("asset not created, parser error " + error);
                return;
            }
            // Stored before queueing so that onDestroy can report the asset even if queueing
            // fails.
            asset = segmentedAsset;
            printAsset("created (parser error " + error + ")", segmentedAsset);
            // The queue add is done here explicitly; the addedToQueue argument of complete is not
            // used.
            virtuoso.getAssetManager().getQueue().add(segmentedAsset, new IQueue.IQueuedAssetPermissionObserver() {
                @Override
                public void onQueuedWithAssetPermission(boolean addedToQueue, boolean permitted, IAsset queuedAsset, int permissionCode) {
                    print("queued: " + addedToQueue + ", permitted: " + permitted + ", permission code " + permissionCode
                            + ", queue size " + virtuoso.getAssetManager().getQueue().size());
                    // Only the queue's own answer marks the asset as queued.
                    queued = addedToQueue;
                }
            });
        }
    }

    @Override
    public void backplaneCallback(int callbackType, int result) {
        print("backplane " + name(Common.BackplaneCallbackType.class, callbackType) + ": " + name(Common.BackplaneResult.class, result));
        // Registered only when a REGISTER callback reports SUCCESS; every other callback is only
        // logged.
        if (callbackType == Common.BackplaneCallbackType.REGISTER && result == Common.BackplaneResult.SUCCESS) {
            registered = true;
        }
    }

    @Override
    public void engineStatusChanged(int status) {
        print("engine status " + name(Common.EngineStatus.class, status));
        // Only AUTH_FAILURE sets licenceBlock; every other status is only printed.
        if (status == Common.EngineStatus.AUTH_FAILURE) {
            licenceBlock = true;
        }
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
        printAsset("downloads stopped, " + name(Common.Notifications.DownloadStopReason.class, stopReason), identifier);
    }

    @Override
    public void assetExpired(int id) {
        print("asset " + id + " expired");
    }

    @Override
    public void assetDeleted(int id) {
        print("asset " + id + " deleted");
    }

    /**
     * @return the name of the SDK's constant that has the value, with the value
     */
    private static String name(Class<?> constants, int value) {
        // getFields lists public fields, inherited ones included, and the first int field with the
        // value wins. For example, value 3 with no matching field gives "3", and a match on a
        // field named READY gives "READY (3)".
        for (Field field : constants.getFields()) {
            try {
                if (field.getType() == int.class && field.getInt(null) == value) {
                    return field.getName() + " (" + value + ")";
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read stops the search and falls back to the bare number.
                break;
            }
        }
        return String.valueOf(value);
    }

    private static void printAsset(String what, IIdentifier identifier) {
        // Callbacks may pass an identifier that is not an IAsset; then only the label is printed.
        if (!(identifier instanceof IAsset)) {
            print(what);
            return;
        }
        IAsset current = (IAsset) identifier;
        // The output reads like "download progress: asset A id 7 uuid U, STATUS (2), segments
        // 3/10", and the segment part appears only for segmented assets.
        StringBuilder text = new StringBuilder(what).append(": asset ").append(current.getAssetId())
                .append(" id ").append(current.getId()).append(" uuid ").append(current.getUuid())
                .append(", ").append(name(Common.AssetStatus.class, current.getDownloadStatus()));
        if (current instanceof ISegmentedAsset) {
            ISegmentedAsset segmented = (ISegmentedAsset) current;
            text.append(", segments ").append(segmented.getTotalSegmentsComplete()).append('/').append(segmented.getTotalSegments());
        }
        print(text.toString());
    }

    /**
     * Prints on the stream of the SDK's log and Robolectric's messages, so that lines don't mix.
     */
    static void print(String line) {
        // The prefix marks the example's own lines on a stream other output shares.
        System.err.println("[example] " + line);
    }
}
