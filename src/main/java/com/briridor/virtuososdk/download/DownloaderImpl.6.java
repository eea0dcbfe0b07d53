/*
 * Holds the downloader's shared state: executors, a progress queue, a lock, dependency lists,
 * monitors, settings and the stop and retry records that every download thread of one owner
 * reuses. Queued dependant tasks pass a predicate that blocks an active dependency while anything
 * it blocks is still listed, and rejected tasks are flagged and resubmitted under the lock. Each
 * DownloadThread works on one asset and shares the owner's retry state, stop flag, headers and
 * security extension. When a file ends, the thread turns the reason code into an asset status and
 * a bundle for the owner, and it queues kill codes to handle after the file completes.
 */
package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.monitor.MemoryMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {
    ExecutorService executorService;
    OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
    CnCThreadPoolExecutor threadPool;
    /**
     * Single-thread executor with its own thread factory, kept apart from the main pool.
     */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));
    VirtuosoEngineStatus engineStatus = null;
    private Bundle pendingBundle = new Bundle();
    private Bundle bundle = new Bundle();
    /**
     * Holds at most one download thread; being atomic, a swap can be checked and made in one step.
     */
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    private boolean paused = false;
    int activeCount = 0;
    CnCReentrantLock stateLock;
    ThreadPoolHook poolHook;
    CnCReentrantLock.AwaitableCondition awaitCondition;
    private DownloadState state;
    private BatteryMonitor batteryMonitor;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    /**
     * CPU monitor helper object
     */
    private CpuMonitor cpuMonitor;
    private RegistryInstance registry;
    private Settings settings;
    private BackplaneSettings backplaneSettings;
    /**
     * Filled in by the first DownloadThread that loads it, so later threads share one instance
     * rather than reloading the keystore.
     */
    private VSInternalExtension internalExtension = null;
    private final Object lockObject = new Object();
    /**
     * Dependencies of running downloads; DependencyPredicate is built over a list like this to
     * decide whether a queued task may start.
     */
    List<DownloadDependency> activeDownloads = new ArrayList<>();
    List<DownloadDependency> waitingTasks = new ArrayList<>();
    /**
     * Handed to each new DownloadThread as its starting headers; a thread can replace its own copy
     * through setBundle without changing this one.
     */
    private Bundle clientHeaders = null;
    /**
     * One object passed by reference to every DownloadThread this owner creates, so retry progress
     * outlives any single thread.
     */
    ProgressState retryState = new ProgressState();
    CpuMonitor.CpuInfo cpuInfo;
    /**
     * Shared by reference with every DownloadThread, so a stop set here is visible to all of them.
     */
    DownloadStop downloadStop = new DownloadStop();

    /**
     * Resubmits a rejected dependant task to the given executor under the lock
     */
    static class DependantTaskRunner implements Runnable {

        /**
         * The wrapped task; only a CnCDependancyExecutor.DependantTask is acted on, anything else
         * is dropped without effect.
         */
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        DependantTaskRunner(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock) {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        /**
         * Unwraps the dependant task, flags its inner runnable as resubmitted and hands it back to
         * the executor while the lock is held, so the resubmit cannot interleave with other locked
         * work.
         */
        @Override
        public void run() {
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    // The inner runnable must be a DownloadProgressRunnable; any other type makes
                    // this cast throw ClassCastException.
                    DownloadProgressRunnable runnable = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
                    runnable.setResubmitted(true);
                    executor.submit(runnable);
                }
                finally {
                    // Runs in finally so the lock is released even when submit throws, for example
                    // on rejection.
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Pairs an owner with one of its download threads.
     */
    private static class DownloadHolder {
        public DownloaderImpl owner;
        public DownloadThread thread;
    }

    public static class DownloadStop {
        /**
         * Volatile as well as read under synchronization, so the current value is seen across
         * threads.
         */
        private volatile boolean stopRequested = false;
        int requestCount = 0;
        int attemptCount = 0;

        public synchronized void stop(boolean stop) {
            stopRequested = stop;
        }

        public synchronized boolean isSet() {
            return stopRequested;
        }

        /**
         * Clears the stop flag and zeroes both counters together, so a reused instance starts from
         * a clean count.
         */
        synchronized void reset() {
            stopRequested = false;
            requestCount = 0;
            attemptCount = 0;
        }
    }

    /**
     * Internal predicate class to test if a runnable can be executed or must be blocked by an existing dependency
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate {

        private List<DownloadDependency> dependencies;

        public DependencyPredicate(List<DownloadDependency> dependencies) {
            this.dependencies = dependencies;
        }

        /**
         * An inactive value is always ready. An active value is ready only when it blocks none of
         * the listed dependencies, so an empty list lets it through at once.
         */
        public boolean isReady(DownloadDependency value) {
            if (value.isActive()) {
                for (DownloadDependency dep : dependencies) {
                    // The first blocking dependency found ends the scan with false; the rest are
                    // not checked.
                    if (value.blocks(dep)) {
                        CnCLogger.Log.dev("Dependancy : " + dep + " not yet complete for " + value);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + value + "completed ");
            }
            return true;
        }

        /**
         * Lock predicate entry point; the value must be a DownloadDependency or the cast throws
         * ClassCastException.
         */
        @Override
        public boolean complete(Object value) {
            return isReady((DownloadDependency) value);
        }

    }

    /**
     * Accumulates downloaded bytes over elapsed time; restarts once the window is exceeded
     */
    static class ThroughputMeter implements DownloaderInterfaces.IThroughput {
        /**
         * Bytes counted in the current window.
         */
        private double bytes = 0.0;
        /**
         * Milliseconds added up across updates since the last restart.
         */
        private long elapsed = 0L;
        /**
         * Wall-clock time of the previous start or update; each update measures its interval from
         * here.
         */
        private long lastTime = 0L;
        /**
         * Window length; the default of Long.MAX_VALUE means the window never restarts.
         */
        private long maxElapsed = Long.MAX_VALUE;

        ThroughputMeter() {}

        ThroughputMeter(long maxElapsed) {
            this.maxElapsed = maxElapsed;
        }

        /**
         * Must run before the first update, or the first interval counts from time zero and
         * elapsed jumps by the whole epoch time.
         */
        public void start() {
            lastTime = new Date().getTime();
        }

        /**
         * Adds the bytes and the time since the last call. Once elapsed has reached the window,
         * the call zeroes both totals instead, and the bytes passed on that call are dropped.
         */
        public synchronized void update(long bytesRead) {
            long time = new Date().getTime();
            // With a 15000 ms window, an update made when elapsed stands at 15200 zeroes the
            // totals, and counting starts again from the next call.
            if (elapsed >= maxElapsed) {
                bytes = 0.0;
                elapsed = 0L;
            } else {
                elapsed += time - lastTime;
                bytes += (double) bytesRead;
            }
            // Updated on both branches, so the next interval never includes time spent before a
            // restart.
            lastTime = time;
        }

        @Override
        public double mbs() {
            // Whole seconds only: 1999 ms counts as 1 second, and anything under 1000 ms returns
            // 0.0.
            long seconds = elapsed / 1000L;
            if (seconds > 0L) {
                // Example: 1,310,720 bytes over 10000 ms gives 1310720 / 131072 / 10 = 1.0.
                return bytes / 131072.0 / seconds;
            }
            return 0.0;
        }

        /**
         * Leaves lastTime alone, so the next update still measures from the previous call.
         */
        public void reset() {
            elapsed = 0L;
            bytes = 0.0;
        }
    }

    /**
     * basic structure for the download state in the background
     */
    protected static final class DownloadState {
        DownloadCompletion listener;
        Context context;
        /**
         * cancellation flag for stopping everything
         */
        boolean cancelled = false;
        /**
         * reference to the assets being downloaded
         */
        Assets assets;
        int attempts = 0;
        /**
         * Rate and size figures the download loop keeps in this state; all start at zero.
         */
        double bytesMark = 0, averageRate = 0, peakRate = 0, speedAverage = 0, lastRate = 0, expectedSize = 0;
        ThroughputMeter currentThroughputMeter, overallThroughputMeter, throughputTimeout;
        {
            // Per-state meters. The first two never restart their window; throughputTimeout
            // restarts once 15000 ms have built up.
            currentThroughputMeter = new ThroughputMeter();
            overallThroughputMeter = new ThroughputMeter();
            throughputTimeout = new ThroughputMeter(15000L);
        }
        /**
         * handle to the observer object
         */
        DownloaderInterfaces.DownloaderObserver observer;
        /**
         * Timing marks for the download; lastTime starts at zero.
         */
        long startTime, lastTime = 0;
        int fileCount = 0;
        String authority;
    }

    /**
     * small private class to store the retry state and count
     */
    private static class ProgressState {
        /**
         * Retry record shared through the owner's retryState: whether a retry is active, since
         * when, and how many attempts.
         */
        boolean active = false;
        long since = 0;
        int attempts = 0;
    }

    /**
     * thread that downloads a single asset
     */
    private static class DownloadThread extends Thread {

        /**
         * Delegates every check to the platform's default hostname verifier, captured once when
         * the class loads, so the answer is whatever the default gives.
         */
        private static class AcceptAllHostnameVerifier implements HostnameVerifier {
            private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return PLATFORM_VERIFIER.verify(s, sslSession);
            }
        }
        /**
         * The owner's bundle as it stood when this thread was built.
         */
        private final Bundle initialBundle;
        private final BackplaneSettings backplane;
        /**
         * Per-thread counter, separate from the owner's activeCount field.
         */
        private AtomicInteger activeCount = new AtomicInteger();
        private Object monitor = new Object();
        private CountDownLatch startLatch;
        private final DownloadState state;
        private final ProgressState progress;
        private final DownloadStop stop;
        private Bundle bundle;
        private VSInternalExtension internalExtension;
        private EventInstance eventInstance;
        private CpuMonitor.CpuInfo cpuInfo;
        private MemoryMonitor memoryMonitor;
        private DownloaderImpl owner;
        private IEngVAsset asset;
        /**
         * Set by killDownload before file completion; once true, later kills leave abortCode
         * alone.
         */
        private AtomicBoolean aborted = new AtomicBoolean(false);
        /**
         * Set by handleFileCompletion; after that, killDownload handles codes at once instead of
         * only queueing them.
         */
        private boolean fileCompleted = false;
        private Settings settings;
        private String contentType;
        /**
         * First non-zero kill reason seen before any abort, or the latest reason once the file has
         * completed; stays null otherwise.
         */
        private Integer abortCode = null;
        /**
         * Kill codes queued by killDownload, drained and cleared by handleKillCodes.
         */
        private List<Integer> retryCodes = new ArrayList<Integer>();
        private long lastProgressTime = 0;
        private int errorCount = 0;
        private final Object killLock = new Object();
        private boolean throttled = false;
        private SSLSocketFactory socketFactory = null;
        private HostnameVerifier hostnameVerifier = null;
        /**
         * Set by markResumePending and cleared when completion reason 3 uses it to try a resume.
         */
        volatile boolean paused = false;
        /**
         * When true, finish neither schedules handling on the owner nor drops the owner reference.
         */
        private boolean suspended = false;

        /**
         * Copies the owner's shared stop, retry, header and settings objects and builds per-thread
         * monitors; the owner's registry and context must be set first, or the keystore path
         * lookup and the settings lookups fail.
         */
        DownloadThread(IEngVAsset asset, DownloaderImpl owner, DownloadState state) {
            super("VirtuosoDownloadThread-" + asset.getId());
            // Starts at two while finish counts down once, so a wait on this latch also needs a
            // second count-down from elsewhere.
            this.startLatch = new CountDownLatch(2);
            this.owner = owner;
            this.state = state;
            this.progress = owner.retryState;
            this.stop = owner.downloadStop;
            this.bundle = owner.clientHeaders;
            this.backplane = this.owner.backplaneSettings;
            this.settings = Settings.getInstance(this.state.context, this.state.authority);
            this.cpuInfo = owner.cpuInfo;
            this.initialBundle = owner.bundle;
            this.eventInstance = new EventInstance(this.state.context, this.state.authority);
            this.lastProgressTime = 0;
            this.errorCount = 0;
            this.asset = asset;
            this.fileCompleted = false;
            this.memoryMonitor = new MemoryMonitor(this.state.context);
            // The first thread to load the security extension stores it on the owner; later
            // threads reuse that one.
            if (this.owner.internalExtension == null) {
                try {
                    this.internalExtension = new VSInternalExtension(this.owner.registry.get("root_keystore_dir_path"), this.state.authority);
                    this.owner.internalExtension = this.internalExtension;
                }
                catch (KeyStoreException e) {
                    // On failure the extension stays null here and on the owner, so the next
                    // thread tries the load again.
                    CnCLogger.Log.e("problem loading security for downloader", e);
                }
            }
            else this.internalExtension = owner.internalExtension;

        }

        /**
         * is this downloader cancelled
         *
         * @return true if this downloader has been stopped manually
         */
        public boolean isCancelled() {
            return state.cancelled;
        }

        public CountDownLatch getStartLatch() {
            return startLatch;
        }

        /**
         * If not suspended, passes the owner to scheduleHandling and then drops the reference, so
         * owner-based calls on this thread fail with a null owner afterwards. The latch is counted
         * down in both cases.
         */
        public void finish() {
            if (!suspended) {
                owner.scheduleHandling(owner);
                owner = null;
            }
            startLatch.countDown();
        }

        public void setBundle(Bundle newBundle) {
            this.bundle = newBundle;
        }

        public void markResumePending() {
            paused = true;
        }

        public void setSuspended(boolean value) {
            this.suspended = value;
        }

        /**
         * Drops the references to the owner, asset and helpers; the methods that use them fail
         * with a null pointer after this call.
         */
        public void clearReferences() {
            owner = null;
            asset = null;
            memoryMonitor = null;
            settings = null;
        }

        /**
         * Turns a completion reason into a status on the asset plus a bundle or event for the
         * owner, and for network reasons it may resume or ask for a wifi reset. Reasons 515, 518,
         * 519 and 520 are reported under the codes 16, 7, 15 and 23.
         */
        private void handleFileCompletion(int reason, IEngVAsset asset) {

            CnCLogger.Log.i("c[ " + state.authority + "] HandleFileCompletion (HLS): url -> " + asset.getAssetURL() + " uuid -> " + asset.getUuid() + " Reason -> " + reason + " [" + CommonUtil.FileDownloadCompletion.FriendlyReason(reason) + "]");
            memoryMonitor.updateTotals(state.context);
            CnCLogger.Log.i("HandleFileCompletion Memory on " + asset.getUuid() + "  " + memoryMonitor.toString());

            // Returns before fileCompleted is set, so later kills on this thread are still only
            // queued.
            if (state.cancelled || 517 == reason) {
                return;
            }
            // Set for every reason past the early return, including ones that fall to default.
            fileCompleted = true;

            IEngVFile file = null;
            IEngVSegmentedFile segmentedFile = null;
            // Type 1 is handled as a single file and any other type as a segmented file; a
            // mismatched type fails the cast.
            boolean isFile = asset.getType() == 1;

            if (isFile) {
                file = (IEngVFile) asset;
            }
            else {
                segmentedFile = (IEngVSegmentedFile) asset;
            }

            switch (reason) {
                case 0:
                case 13:
                case 17:
                    if (reason == 13)
                        CnCLogger.Log.e("Expired File should not have appeared in the downloader - marking as complete");
                    if (isFile) {
                        // an unusual extension length means the path gives no usable type
                        int startExtension = file.internalFilePath().lastIndexOf(".");
                        // Example: "a/b.mp4" has its dot at 3 and length 7, so length is 4 and the
                        // path is left alone. With no dot, lastIndexOf gives -1, so "video" yields
                        // 5 + 1 = 6 and the response's content type is used if no mime type was
                        // expected.
                        int length = file.internalFilePath().length() - startExtension;
                        if ((length > 5 || length < 2) && TextUtils.isEmpty(file.getExpectedMimeType())) {
                            if (!TextUtils.isEmpty(this.contentType))
                                file.setMimeType(this.contentType);
                        }
                    }
                    asset.setPending(false);
                    // Reason 0 sets status 10; reasons 13 and 17 set status 11.
                    asset.setDownloadStatus(reason == 0 ? 10 : 11);
                    if (!isFile)
                        segmentedFile.setCompletedCount(segmentedFile.getTotalSegments());
                    // Only a true completion, reason 0, sends the completion event; 13 and 17 are
                    // still marked complete without it.
                    if (reason == 0)
                        sendCompleteEvent(reason);

                    owner.createObjectMessage(3, asset);
                    owner.sendStopNotification();
                    break;
                case 1:
                case 4:
                case 5:
                case 14: {
                    setStatusAndNotify(1);
                    Bundle stopBundle = new Bundle();
                    stopBundle.putInt("failure_reason", reason);
                    stopBundle.putParcelable("virtuoso_file", asset);
                    owner.postEventWithBundle(4, stopBundle);
                    break;
                }
                case 2: {
                    // Calls startDownload before the owner gets event 2 with the reason.
                    startDownload();
                    Bundle stopBundle = new Bundle();
                    stopBundle.putInt("failure_reason", reason);
                    stopBundle.putParcelable("virtuoso_file", asset);
                    owner.postEventWithBundle(2, stopBundle);
                    break;
                }
                case 3: {
                    setStatusAndNotify(1);
                    Bundle stopBundle = new Bundle();
                    stopBundle.putInt("failure_reason", reason);
                    stopBundle.putParcelable("virtuoso_file", asset);
                    owner.postEventWithBundle(4, stopBundle);
                    // A pending resume from markResumePending is used once, and the owner resumes
                    // only when checkPermissions returns 0.
                    if (paused) {
                        paused = false;
                        if (owner.checkPermissions() == 0) {
                            owner.internalResume();
                        }
                    }
                    break;
                }
                case 6:
                case 8:
                case 9:
                case 10:
                case 518: {
                    // The owner is told 7 for reason 518, while the status is still mapped from
                    // 518, which gives 4.
                    int reportedReason = reason == 518 ? 7 : reason;
                    asset.setDownloadStatus(mapReasonToStatus(reason, false));

                    Bundle failBundle = new Bundle();
                    failBundle.putInt("failure_reason", reportedReason);
                    failBundle.putParcelable("virtuoso_file", asset);
                    owner.setStatusFromFeatures(failBundle);

                    break;
                }
                case 7:
                case 12: {
                    asset.setDownloadStatus(mapReasonToStatus(reason, false));
                    Bundle failBundle = new Bundle();
                    failBundle.putInt("failure_reason", reason);
                    failBundle.putParcelable("virtuoso_file", asset);
                    owner.postEventWithBundle(4, failBundle);
                    // Checks are tried in order: no connected network does nothing; a connected
                    // system network while the owner's network isn't tries a resume; otherwise, if
                    // more than 30000 ms have passed since the owner's last check, a wifi reset is
                    // requested; failing all that, a resume is tried.
                    ConnectivityManager cm = (ConnectivityManager) state.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni == null || !ni.isConnected()) {
                        CnCLogger.Log.d("Completion with network block and unavailable network - no action taken");
                    }
                    else if (owner.activeNetwork != null && !owner.activeNetwork.isConnected()) {
                        // The first branch already ruled out a disconnected network, so only the
                        // permission result decides here.
                        if (ni.isConnected() && owner.checkPermissions() == 0) {
                            CnCLogger.Log.d("Completion with network block and available network - trying internal resume");
                            owner.internalResume();
                        }
                    }
                    else if ((ni.isConnected() || ni.isAvailable()) && (System.currentTimeMillis() - owner.lastCheckTime) > 30000L) {
                        // Sends a local broadcast and resets the wifi monitor; no resume is
                        // attempted on this path.
                        CnCLogger.Log.d("Long term network availability issue - requesting wifi reset on eng file");
                        CommonUtil.Broadcasts.sendLocalBroadcast("virtuoso.intent.action.WIFI_RESET");
                        LocalWifiMonitor.reset();
                    }
                    else {
                        CnCLogger.Log.d("Completion with network block and working network - trying internal resume");
                        owner.internalResume();
                    }
                    break;
                }
                case 15:
                case 514:
                case 519: {
                    setStatusAndNotify(1);
                    Bundle failBundle = new Bundle();
                    failBundle.putParcelable("virtuoso_file", asset);
                    // The state is saved before failure_reason is put in, so the bundle passed to
                    // saveFileState carries only the asset at that point.
                    state.observer.saveFileState(owner, failBundle, true);
                    // Reason 519 is reported as 15.
                    failBundle.putInt("failure_reason", reason == 519 ? 15 : reason);
                    owner.postEventWithBundle(1, failBundle);
                    break;
                }
                case 16:
                case 515: {
                    Bundle failBundle = new Bundle();
                    failBundle.putParcelable("virtuoso_file", asset);
                    // Reason 515 is reported as 16 and flagged as removed remotely; the asset's
                    // status is not changed on this path.
                    failBundle.putInt("failure_reason", reason == 515 ? 16 : reason);
                    if (reason == 515) {
                        failBundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                    }
                    state.observer.downloadUpdate(owner, 16, failBundle);
                    owner.postEventWithBundle(1, failBundle);
                    break;
                }
                case 18: {
                    setStatusAndNotify(1);
                    Bundle expiredBundle = new Bundle();
                    expiredBundle.putParcelable("virtuoso_file", asset);
                    state.observer.saveFileState(owner, expiredBundle, true);
                    expiredBundle.putInt("failure_reason", reason);
                    // Same path as 15 and 514, but posted as event 6.
                    owner.postEventWithBundle(6, expiredBundle);
                    break;
                }
                case 19:
                case 20: {
                    asset.setDownloadStatus(mapReasonToStatus(reason, false));
                    Bundle failBundle = new Bundle();
                    failBundle.putInt("failure_reason", reason);
                    failBundle.putParcelable("virtuoso_file", asset);
                    owner.postEventWithBundle(4, failBundle);
                    break;
                }
                case 21:
                case 23:
                case 24: {
                    asset.setDownloadStatus(mapReasonToStatus(reason, false));
                    Bundle failBundle = new Bundle();
                    failBundle.putInt("failure_reason", reason);
                    failBundle.putParcelable("virtuoso_file", asset);
                    owner.setStatusFromFeatures(failBundle);
                    break;
                }
                case 22: {
                    setStatusAndNotify(1);
                    Bundle failBundle = new Bundle();
                    failBundle.putInt("failure_reason", reason);
                    failBundle.putParcelable("virtuoso_file", asset);
                    owner.postEventWithBundle(4, failBundle);
                    // Resumes without the permission check used for reason 3.
                    owner.internalResume();
                    break;
                }
                case 520: {
                    setStatusAndNotify(1);
                    // Reason 520 is treated as 23 for both status and report, which maps the
                    // status to 16.
                    asset.setDownloadStatus(mapReasonToStatus(23, false));
                    Bundle failBundle = new Bundle();
                    failBundle.putInt("failure_reason", 23);
                    failBundle.putParcelable("virtuoso_file", asset);
                    owner.setStatusFromFeatures(failBundle);
                    break;
                }
                // An unknown reason changes nothing, but fileCompleted has already been set.
                default:
                    break;
            }
        }

        /**
         * Acts on the queued kill codes, then clears the queue. A first code equal to reason is
         * dropped as already handled, unless the queue is exactly [0] with reason 0. Example:
         * after completion, kill(2) leaves [2]; called with 0, nothing is dropped and event 2 is
         * posted.
         */
        private void handleKillCodes(int reason, DownloaderImpl owner) {
            CnCLogger.Log.d("c[ " + state.authority + "] ++ handleKillCodes");
            // The queue is left as it is on this return, so the codes stay for a later call.
            if (state.cancelled || reason == 517) {
                return;
            }
            CnCLogger.Log.i("c[ " + state.authority + "] handleKillCodes:  size -> " + retryCodes.size());

            List<Integer> codes = retryCodes;
            if (!codes.isEmpty()) {
                // a lone completion code is kept so that it is still handled
                if (codes.get(0) == reason && !(codes.size() == 1 && reason == 0 && codes.get(0) == 0)) {
                    // Removal happens before the loop, so the list is not changed while it is
                    // being iterated.
                    codes.remove(0);
                }
            }
            for (Integer code : codes) {
                CnCLogger.Log.i("c[ " + state.authority + "] handlecode:  " + code);
                switch (code) {
                    case 0:
                        // A queued 0 resumes the owner only when it is paused.
                        if (owner.isPaused()) {
                            owner.Resume();
                            CnCLogger.Log.i("c[ " + state.authority + "] requesting resume");
                        }
                        else
                            CnCLogger.Log.i("c[ " + state.authority + "] do nada");
                        break;
                    case 2:
                        CnCLogger.Log.i("c[ " + state.authority + "] setting paused state");
                        owner.postEvent(2);
                        break;
                    case 15:
                    case 517:
                    case 519:
                        CnCLogger.Log.i("c[ " + state.authority + "] do nada");
                        break;
                    case 16:
                    case 17:
                    case 515:
                        // The remove is reported only while the asset is still listed in
                        // state.assets; otherwise it is only logged.
                        boolean contains = state.assets.get(asset.getId()) != null;
                        if (contains) {
                            CnCLogger.Log.i("c[ " + state.authority + "] download thread completed remove requested");
                            Bundle bundle = new Bundle();
                            // Code 17 first marks the asset not pending with status 11 and saves
                            // it, then is reported like 16.
                            if (code == 17) {
                                asset.setPending(false);
                                asset.setDownloadStatus(11);
                                Bundle failBundle = new Bundle();
                                failBundle.putParcelable("virtuoso_file", asset);
                                state.observer.saveFileState(owner, failBundle, true);
                            }

                            bundle.putParcelable("virtuoso_file", asset);
                            // Code 515 is reported as 16 and flagged as removed remotely.
                            bundle.putInt("failure_reason", code == 515 ? 16 : code);
                            if (code == 515) {
                                bundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
                            }
                            state.observer.downloadUpdate(owner, 16, bundle);
                        }
                        else
                            CnCLogger.Log.i("c[ " + state.authority + "] download thread completed remove requested - file not found");
                        break;
                    case 18:
                        CnCLogger.Log.i("c[ " + state.authority + "] setting paused state");
                        owner.postEvent(6);
                        break;
                    // killDownload only queues the codes listed above, so this is reached only by
                    // a code added some other way.
                    default:
                        throw new IllegalArgumentException("Invalid kill code " + code);
                }
            }
            CnCLogger.Log.i("c[ " + state.authority + "] handleKillCodes clear");
            // Clears every code, including one kept back by the [0] rule above.
            retryCodes.clear();

        }

        /**
         * Accepts only the listed codes and throws for any other. Before completion it queues the
         * code and marks the thread aborted; after completion it queues the code and handles the
         * queue at once.
         */
        void killDownload(int reason, DownloaderImpl owner) {
            // Serializes kills so the check of fileCompleted and the queue update happen as one
            // step per call.
            synchronized (killLock) {
                CnCLogger.Log.i("c[ " + state.authority + "] kill Download:  uuid -> " + asset.getUuid() + " Reason -> " + reason);
                switch (reason) {
                    case 0:
                    case 2:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 515:
                    case 517:
                    case 519:
                        boolean cancelled = aborted.get();
                        // After completion, handleKillCodes is called with 0, so a queued non-zero
                        // code is acted on at once while a lone 0 is kept by its exception.
                        if (fileCompleted) {
                            CnCLogger.Log.i("c[ " + state.authority + "] kill file completion already run received code " + reason);
                            retryCodes.add(reason);
                            handleKillCodes(0, owner);
                            abortCode = reason;
                        }
                        else {
                            // Only the first kill before an abort can set abortCode, and not when
                            // it is 0. Example: kill(0) then kill(2) leaves abortCode null and the
                            // queue [0, 2].
                            if (!cancelled && reason != 0) {
                                abortCode = reason;
                            }

                            retryCodes.add(reason);
                            // Set after queueing, so from the second kill on the aborted check
                            // sees true.
                            aborted.set(true);
                        }
                        CnCLogger.Log.i("c[ " + state.authority + "] kill Download: code -> " + abortCode);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid kill code " + reason);
                }
            }
        }

        /**
         * Maps a reason code to an asset status code; any reason not listed, such as 11, 22 or
         * 514, maps to 1.
         */
        private int mapReasonToStatus(int reason, boolean overwrite) {
            int retStatus;
            switch (reason) {
                case 0:
                    retStatus = 10;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 14:
                case 18:
                    retStatus = 1;
                    break;
                case 6:
                case 518:
                    retStatus = 4;
                    break;
                case 7:
                case 12:
                    retStatus = 3;
                    break;
                case 8:
                case 16:
                case 515:
                    retStatus = 5;
                    break;
                case 9:
                    retStatus = 6;
                    break;
                case 10:
                    retStatus = 7;
                    break;
                case 13:
                case 17:
                    retStatus = 11;
                    break;
                case 15:
                    retStatus = 1;
                    break;
                case 19:
                    retStatus = 12;
                    break;
                case 20:
                    retStatus = 13;
                    break;
                case 21:
                    retStatus = 14;
                    break;
                case 23:
                    retStatus = 16;
                    break;
                case 24:
                    retStatus = 17;
                    break;
                default:
                    retStatus = 1;
                    break;
            }
            return retStatus;
        }

        /**
         * True when any backplane limit is zero or more, or when settings always require a
         * permission request; a limit of -1 or less counts as unset.
         */
        private boolean hasDownloadLimits() {
            return (backplane.getMaxDownloadsPerAccount() > -1L ||
                    backplane.getMaxDownloadsPerAsset() > -1L ||
                    backplane.getMaxCopiesPerAsset() > -1L || settings.alwaysRequestPermission());
        }
    }
}
