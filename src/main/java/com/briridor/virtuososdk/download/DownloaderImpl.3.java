/*
 * Turns download events into ProgressMessage objects: asset updates, segment updates and
 * completions, asset sanity checks and asset completions. Each message is wrapped in a
 * DownloadProgressRunnable and handed to a dependency-aware thread pool. Each message code
 * declares which other codes for the same id must finish first, and DependencyPredicate tests a
 * task against those still pending. All runnables share the engine's DownloadState, whose
 * cancelled flag lets only sanity checks and asset completions through, both at enqueue time and
 * at run time. A sanity check's completion handler queues the asset completion with the check's
 * result, and the completion step finishes the download thread. Tasks the pool rejects are
 * resubmitted as suspended from one background thread unless the handler reports cancellation.
 */
package com.briridor.virtuososdk.download;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.internal.interfaces.concurrent.RunnableHook;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves as the downloader, a CPU observer and the rejection handler for its own pool;
 * rejectedExecution below handles that last role.
 */
public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {

    /*
     * cache of settings shared with the progress tasks of this engine instance
     */
    protected static final class DownloadState {
        Context context;
        String authority;
        Assets assets;
        /**
         * Receives the segmentsComplete and hlsProgressUpdate callbacks issued by the runnables.
         */
        DownloaderInterfaces.DownloaderObserver observer;
        /**
         * Supplies minUpdateInterval, minUpdateIntervalPercent and the throttle level that pace
         * the progress callbacks.
         */
        DownloadCompletion listener;
        /**
         * Set when the engine flushes; enqueueTask and run then pass only codes 20 and 30.
         */
        boolean cancelled = false;
        /**
         * Passed to both SanityChecker checks, the fragment count and the content lengths.
         */
        int attempts = 0;
        double bytesMark = 0.0;
        double averageRate = 0.0;
        double peakRate = 0.0;
        double speedAverage = 0.0;
        double lastRate = 0.0;
        double expectedSize = 0.0;
        int fileCount = 0;
        long startTime;
        long lastTime = 0L;
        ThroughputMeter currentThroughputMeter = new ThroughputMeter();
        ThroughputMeter overallThroughputMeter = new ThroughputMeter();
        ThroughputMeter throughputTimeout = new ThroughputMeter(15000L);
    }
    /**
     * Every runnable built by this instance reads this same object through its message's
     * downloader, so the flag and settings are seen as they stand at run time.
     */
    private DownloadState state;
    ThreadPoolHook poolHook;
    private HandlerThread handlerThread;
    private Handler handler;

    List<DownloadDependency> activeDownloads = new ArrayList<>();

    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private CpuMonitor cpuMonitor;
    private RegistryInstance registry;
    private Settings settings;

    /**
     * Thread pool which runs the progress tasks.
     */
    CnCThreadPoolExecutor threadPool;

    /**
     * Queue which holds tasks pending execution.
     */
    OrderedBlockingDeque<DownloadProgressRunnable> pendingQueue;

    /** Thread used to reexecute rejected requests */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));

    /**
     * Lock held while tasks are handed to the thread pool.
     */
    CnCReentrantLock stateLock;
    VirtuosoEngineStatus engineStatus = null;

    /**
     * Cleared by completeAsset once an asset's completion has been handled.
     */
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
    private boolean paused = false;
    int counter = 0;

    private static class ProgressState {
        boolean active = false;
        long since = 0L;
        int attempts = 0;
    }
    ProgressState retryState = new ProgressState();

    DownloadStop downloadStop = new DownloadStop();

    private static class ThreadHolder {
        public DownloaderImpl downloader;
        public DownloadThread thread;
    }

    /**
     * A useful message wrapping object.
     */
    static final class ProgressMessage {
        /**
         * Message code, one of those named in statusName; it also serves as the dependency
         * priority when prerequisites are looked up.
         */
        final int what;
        final IEngVAsset asset;
        /**
         * Set only when the asset reports type 4; otherwise null.
         */
        final IEngVSegmentedFile file;
        final IEngVirtuosoFileSegment segment;

        final DownloadThread thread;
        final DownloaderImpl downloader;
        /**
         * Extra argument: a cancel or completion reason for codes 30 and 20, and -1 for asset
         * updates and segment messages.
         */
        int arg;
        /**
         * Asset-level message with no segment.
         */
        ProgressMessage(int _what, IEngVAsset _asset, int _arg, DownloadThread _thread, DownloaderImpl _downloader) {
            this(_what, _asset, null, _arg, _thread, _downloader);
        }
        /**
         * Segment-level message; arg is fixed at -1.
         */
        ProgressMessage(int _what, IEngVSegmentedFile _file, IEngVirtuosoFileSegment _segment, DownloadThread _thread, DownloaderImpl _downloader) {
            this(_what, _file, _segment, -1, _thread, _downloader);
        }
        ProgressMessage(int _what, IEngVAsset _asset, IEngVirtuosoFileSegment _segment, int _arg, DownloadThread _thread, DownloaderImpl _downloader) {
            what = _what;
            // type 4 is a segmented asset
            file = _asset.getType() == 4 ? (IEngVSegmentedFile)_asset : null;
            asset = _asset;
            segment = _segment;
            arg = _arg;
            thread = _thread;
            downloader = _downloader;
        }
        /**
         * Keys the message by the segment id when a segment is set and by the asset id otherwise,
         * and pairs that id with the message code to look up prerequisites.
         */
        DownloadDependency[] dependencies() {
            return dependenciesFor(new DownloadDependency(segment == null ? asset.getId() : segment.getId(), what));
        }

        // message codes are the ones named in statusName
        DownloadDependency[] dependenciesFor(final DownloadDependency dep) {
            // Example: a code 9 message for id 42 waits for the code 8 message of id 42. Codes -1,
            // 0, 7, 8 and 10 wait for nothing. Code 30 waits for 8, 9, 10, 7 and 15 of the same
            // id, and code 20 waits for all of those plus 30, so an asset completes only after its
            // sanity check.
            switch (dep.priority) {
                case -1:
                case 0:
                    return new DownloadDependency[0];
                case 7:
                    return new DownloadDependency[0];
                case 8:
                    return new DownloadDependency[0];
                case 9:
                    return new DownloadDependency[]{new DownloadDependency(dep.id, 8)};
                case 10:
                    return new DownloadDependency[0];
                case 20:
                    return new DownloadDependency[]{
                            new DownloadDependency(dep.id, 8),
                            new DownloadDependency(dep.id, 9),
                            new DownloadDependency(dep.id, 10),
                            new DownloadDependency(dep.id, 7),
                            new DownloadDependency(dep.id, 15),
                            new DownloadDependency(dep.id, 30),
                    };
                case 30:
                    return new DownloadDependency[]{
                            new DownloadDependency(dep.id, 8),
                            new DownloadDependency(dep.id, 9),
                            new DownloadDependency(dep.id, 10),
                            new DownloadDependency(dep.id, 7),
                            new DownloadDependency(dep.id, 15),
                    };
                default:
                    // Any other code throws, so a message with such a code cannot become a task.
                    throw new IllegalArgumentException("Not  A DownloadMessage Type");
            }
        }

    }

    /**
     * A runnable task for handling file download messages. These are stored in {@link DownloaderImpl#pendingQueue}
     * where ready tasks can be given to the {@link DownloaderImpl#threadPool} for execution,
     */
    static class DownloadProgressRunnable extends CnCDependancyExecutor.DependantRunnable implements RunnableHook.Hookable {
        final ProgressMessage message;
        final int what;
        private RunnableHook hook;
        private final String name;
        private final INamedRunnable.AssetDescriptor assetDescriptor;
        /**
         * Taken from the creating downloader, so the cancelled flag and listener settings are read
         * from shared state when the task runs.
         */
        private final DownloadState downloadState;
        /**
         * Set by DependantTaskRunner when a rejected task is resubmitted.
         */
        private boolean suspended = false;

        public <T> Result<T> getResult() {
            return (Result<T>) result;
        }

        /**
         * Assigned by run; stays null until a step returns or the flush branch sets it.
         */
        Result result;

        /**
         * The task identifier uses the descriptor's asset id with the message code, while the
         * prerequisites come from the ProgressMessage itself. statusName and dependenciesFor both
         * throw for an unknown code, so such a message fails here.
         */
        public DownloadProgressRunnable(Message ms, INamedRunnable.AssetDescriptor ad, CnCDependancyExecutor.ITaskExecutionCompleteHandler oncomplete) {
            super(ms.what, oncomplete, new DownloadDependency(ad.Asset_Id, ms.what), ((ProgressMessage) ms.obj).dependencies());
            this.assetDescriptor = ad;
            this.name = "update_" + ad.Asset_Id + "_" + ad.Parent_Id + "_" + ms.what + "_" + statusName(ms.what);
            CnCLogger.Log.dev("Created  : DownloadMessage: " + Name() + "with _id " + TaskIdentifier());
            what = ms.what;
            message = (ProgressMessage) ms.obj;
            this.downloadState = message.downloader.state;
        }

        public void setSuspended(boolean suspended) {
            this.suspended = suspended;
        }

        public boolean isSuspended() {
            return this.suspended;
        }


        /**
         * Pairs the task identifier with a step's return value and, when the run threw, the
         * throwable.
         */
        public static class Result<T> {
            DownloadDependency identifier;
            T result;
            Throwable throwable;

            Result(DownloadDependency identifier, T result) {
                this.identifier = identifier;
                this.result = result;
            }
            public DownloadDependency identifier() {
                return identifier;
            }

            public T result() {
                return result;
            }

            public Throwable throwable() {
                return throwable;
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("{ super={ ");
            sb.append(super.toString());
            sb.append(" },\r\nDownloadProgressRunnable={");
            sb.append(", name='").append(name).append('\'');
            sb.append(", assetDescriptor=").append(assetDescriptor);
            sb.append("}}");
            return sb.toString();
        }

        @Override
        public void setRunnableHook(RunnableHook hook) {
            this.hook = hook;
        }

        @Override
        public String Name() {
            return name;
        }

        @Override
        public INamedRunnable.AssetDescriptor AssetDescriptor() {
            return assetDescriptor;
        }

        public DownloadProgressRunnable self() {
            return this;
        }

        @Override
        public boolean requiresHook() {
            return true;
        }

        @Override
        public void run() {
            // Holds any throwable from the body until the end hook decides whether to swallow it.
            Throwable ex = null;
            try {
                // Apply hook
                if (hook != null) hook.onStartRun(this, Thread.currentThread());
                CnCLogger.Log.dev("DownloadMessage: " + Name());
                // while flushing only sanity checks (30) and asset completions (20) still run
                if (this.downloadState.cancelled && this.what != 30 && this.what != 20) {
                    CnCLogger.Log.dev("DownloadMessage: " + Name() + " not running because of flush :" + this.downloadState.cancelled + " and Message: " + statusName(this.what));
                    // A flushed task still gets a result of -1, so result is not left null for it.
                    result = new Result<>((DownloadDependency) TaskIdentifier(), -1);
                } else {
                    CnCLogger.Log.dev("DownloadMessage: " + Name() + " Starting " + statusName(this.what));

                    switch (this.what) {
                        case 7:
                            result = new Result<>((DownloadDependency) TaskIdentifier(), updateAsset());
                            break;
                        case 8:
                            result = new Result<>((DownloadDependency) TaskIdentifier(), updateSegment());
                            break;
                        case 9:
                            result = new Result<>((DownloadDependency) TaskIdentifier(), segmentProgress());
                            break;
                        case 10:
                            {
                                // only update the asset once the minimum update interval has passed
                                long elapsed = System.currentTimeMillis() - message.thread.lastProgressTime;
                                boolean updated = false;
                                // Example: with minUpdateInterval 500 and the last update 300 ms
                                // ago, nothing is written and the result is false.
                                // updateSegmentedAsset restamps lastProgressTime whenever it does
                                // run.
                                if (elapsed >= downloadState.listener.minUpdateInterval) {
                                    updated = updateSegmentedAsset();
                                }
                                result = new Result<>((DownloadDependency) TaskIdentifier(), updated);
                                break;
                            }
                        case 20:
                            result = new Result<>((DownloadDependency) TaskIdentifier(), completeAsset());
                            break;
                        case 30:
                            result = new Result<>((DownloadDependency) TaskIdentifier(), sanityCheck());
                            break;
                        default:
                            // Codes -1 and 0 pass the constructor's checks and land here with a
                            // result of -1.
                            result = new Result<>((DownloadDependency) TaskIdentifier(), -1);
                            CnCLogger.Log.e("UNHANDLED DOWNLOAD MESSAGE " + message);
                            break;
                    }
                    CnCLogger.Log.dev("DownloadMessage: " + Name() + " completed " + statusName(this.what));
                }

            } catch (Throwable e) {
                ex = e;
            } finally {
                // Call end of run hook
                if (hook != null && hook.onEndRun(this, ex) && ex != null) ex = null;
                hook = null;
                // The throwable is recorded only when result already holds a value; a throw inside
                // a step method leaves result as it was before the call.
                if (ex != null) {
                    if (result != null) result.throwable = ex;
                }
            }
        }

        /**
         * Code 9 runs once per completed segment and always returns true. It can fire a throttled
         * segmentsComplete, a percentage-based asset update, or, when neither applies, a plain
         * progress notice.
         */
        private boolean segmentProgress() {

            boolean fileProgress = false;
            int callbackCount = message.file.getTotalSegments();
            // Capped at the segment total so the modulo tests below never see a count past the
            // end.
            int progress = Math.min(message.file.getTotalSegmentsComplete(), callbackCount);

            // Persists the segment's completion before any callback fires.
            message.segment.saveOnCompleteMessage(CommonUtil.getApplicationContext());

            // Check if we should do a progress update to the observer
            int throttleLevel = downloadState.listener.getThrottleLevel();
            // Example: with a throttle level of 10, the 20th completed segment fires a progress
            // notice and segmentsComplete, and the 25th does not. A level of 0 turns this off.
            if( throttleLevel > 0 && progress % throttleLevel == 0 ) {
                Bundle extras = new Bundle();
                if(message.file != null) {
                    extras.putInt("virtuoso_file_id", message.file.getId());
                    extras.putInt("virtuoso_file_status", message.file.getDownloadStatus());
                    extras.putDouble("virtuoso_file_expected", message.file.getExpectedSize());
                    extras.putDouble("virtuoso_file_current", message.file.getCurrentSize());
                    extras.putInt("virtuoso_file_count", message.file.getTotalSegmentsComplete());
                }
                this.notifyProgress(message.file, true);
                downloadState.observer.segmentsComplete(message.downloader, extras);
                fileProgress = true;
            }
            // Also, check for percentage progress messages
            int pCount = callbackCount * downloadState.listener.minUpdateIntervalPercent / 100;
            if (downloadState.listener.minUpdateIntervalPercent < 100 && pCount > 0 && progress % pCount == 0) {
                int cp = (int) (message.file.getFractionComplete() * 100.0);
                // Fires only when the file's whole-percent completion has moved by at least the
                // configured percent since the last fire, for example from 25 to 30 with a 5
                // percent step. The new value is then stored on the thread.
                if((cp - message.thread.lastProgressPercent) >= downloadState.listener.minUpdateIntervalPercent ) {
                    message.thread.lastProgressPercent = cp;
                    updateSegmentedAsset();
                    fileProgress = true;
                }
            }
            // if no event fired, fire a notification
            if( !fileProgress ) {
                this.notifyProgress(message.file, true);
            }
            return true;
        }

        /**
         * Code 8 hands the segment to the file to record, then reports progress.
         */
        private boolean updateSegment() {
            message.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), message.segment);
            this.notifyProgress(message.file, true);
            return true;
        }

        /**
         * Stamps lastProgressTime first so the code 10 interval check measures from this update.
         * The notice's progress flag follows whether the thread has marked its file completed.
         */
        private boolean updateSegmentedAsset() {
            message.thread.lastProgressTime = System.currentTimeMillis();
            message.file.downloaderUpdateSegment(CommonUtil.getApplicationContext(), message.segment);
            this.notifyProgress(message.file, message.thread.fileCompleted);
            return true;
        }

        /**
         * Code 7 delegates to the thread's own status notification.
         */
        private boolean updateAsset() {
            message.thread.notifyStatus();
            return true;
        }

        /**
         * Code 30: arg carries an incoming cancel reason. The checks run only when that reason is
         * 0 and the thread is not cancelled; otherwise the reason is returned unchanged. The
         * returned value becomes the arg of the ASSET_COMPLETE message queued by the handler in
         * enqueueAssetSanityCheck.
         */
        private int sanityCheck() {
            CnCLogger.Log.d("++ doNewAssetSanityCheck");
            int cancelReason = message.arg;
            if (cancelReason == 0 && !message.thread.isCancelled()) {
                SanityChecker checker = new SanityChecker(message.asset, downloadState);
                boolean passed = false;
                // The fragment count is checked first, then the content lengths; the first failure
                // skips the rest.
                if (!checker.checkCount(downloadState.attempts)) {
                    // we must be missing some fragments
                    CnCLogger.Log.w("Error manifest incomplete");
                } else if (!checker.validateContentLengths(downloadState.attempts)) {
                    CnCLogger.Log.w("Error invalid content length");
                } else {
                    passed = true;
                    CnCLogger.Log.d(" doNewAssetSanityCheck passed");
                    if (message.asset.getType() == 4) {
                        // Only a passed check on a segmented asset records the checker's computed
                        // final size.
                        double finalSize = checker.finalSize();
                        ((IEngVSegmentedFile) message.asset).setValidatedFinalSize(finalSize);
                    }
                }

                // Do error handling if required
                if (!passed) {
                    CnCLogger.Log.d(" doNewAssetSanityCheck failed handling invalid content");
                    // The checker's handling sets the new cancel reason. A nonzero value skips the
                    // segment cleanup and license fetching below.
                    cancelReason = checker.handleInvalidContent(message.thread.owner);
                }

                if (cancelReason == 0 && message.asset.getType() == 4) {
                    // flush any bad segments in a segmented asset
                    IEngVSegmentedFile hlrf = (IEngVSegmentedFile) message.asset;
                    if (hlrf.getSegmentErrorCount() > 0) {
                        CnCLogger.Log.d(" doNewAssetSanityCheck has errored segments - removing them...");
                        int flushed = checker.removeIncompleteFragments(message.thread.owner);
                        CnCLogger.Log.w("Removed incomplete Segments : " + flushed);
                    }

                    CnCLogger.Log.d("fetching licenses if needed");
                    // if the file is protected, we should make sure we have a license before continuing.
                    boolean isProtected = hlrf.isContentProtected();
                    boolean supported = hlrf.contentProtectionTypeIsSupported();
                    boolean hasLicense = hlrf.hasLicenses(downloadState.context);
                    // Licenses are fetched only for protected content of a supported protection
                    // type that holds none yet. A failed fetch is only logged and leaves the
                    // cancel reason at 0.
                    if (isProtected && supported && !hasLicense) {
                        if (!hlrf.fetchLicenses(downloadState.context)) {
                            CnCLogger.Log.w("fetch failed for protected content. supported Protection: " + hlrf.contentProtectionTypeIsSupported());
                        } else {
                            CnCLogger.Log.d("Licenses Fetched");
                        }
                    } else {
                        CnCLogger.Log.d("Not fetching licenses protected: " + isProtected + ", supportedProtection:" + supported + ", hasLicenses:" + hasLicense);
                    }
                }
            }
            CnCLogger.Log.d("-- doNewAssetSanityCheck passed");
            return cancelReason;
        }

        /**
         * Code 20 runs while holding the thread's killLock. It handles file completion and kill
         * codes with arg as the reason. It then clears the active thread, releases the segment
         * provider of a segmented asset and calls finish, even when the handling threw. Always
         * returns true.
         */
        private boolean completeAsset() {
            CnCLogger.Log.dev("c[ " + downloadState.authority + "] ++ doNewAssetComplete");
            synchronized (message.thread.killLock)
            {
                try {
                    // type 1 is a single file, type 4 a segmented asset
                    if (message.asset.getType() == 1
                            || message.asset.getType() == 4)
                        {
                            CnCLogger.Log.dev("c[ " + downloadState.authority + "]  doNewAssetComplete handle completion");
                            message.thread.handleFileCompletion(message.arg, message.asset);
                        } else {
                            // should never get here
                            CnCLogger.Log.e("c[ " + downloadState.authority + "] doAssetComplete invalid contentType[" + message.asset.getType() + "] completion reason -> " + message.arg);
                        }
                        CnCLogger.Log.dev("c[ " + downloadState.authority + "]  doNewAssetComplete handle kill");
                        message.thread.handleKillCodes(message.arg, message.thread.owner);
                } catch (Exception e) {
                    CnCLogger.Log.e("c[ " + downloadState.authority + "] Uncaught exception in Download Completion: ", e);
                } finally {
                    // The expected value is the one just read, so whichever thread is currently
                    // active is cleared.
                    message.downloader.activeThread.compareAndSet( message.downloader.activeThread.get(), null);
                    if(message.file!=null) message.file.finalizeDownloadSegmentProvider();
                    CnCLogger.Log.dev("c[ " + downloadState.authority + "]  doNewAssetComplete requesting next");
                    // Called from finally, so the thread is finished even if completion handling
                    // threw.
                    message.thread.finish();
                }
            }
            CnCLogger.Log.dev("c[ " + downloadState.authority + "] -- doNewAssetComplete");
            return true;
        }

        // Sends the file's progress to the observer.
        private void notifyProgress(IEngVSegmentedFile data, boolean progress) {
            // The whole file goes in as a parcelable under virtuoso_file; the progress flag is
            // passed through to the observer unchanged.
            Bundle extras = new Bundle();
            extras.putParcelable("virtuoso_file", data);
            downloadState.observer.hlsProgressUpdate(message.downloader, extras, progress);
        }

        @Override
        public Object Runnable() {
            return self();
        }
    }

    /**
     * Tells whether all the given dependencies of a task are complete.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate {
        /**
         * Identifiers of tasks not yet complete, held by reference rather than copied, so changes
         * the caller makes to the list are seen on the next check.
         */
        private List<DownloadDependency> pending;

        public DependencyPredicate(List<DownloadDependency> pending) {
            this.pending = pending;
        }

        /**
         * A task with no declared dependencies is ready at once; otherwise the first pending task
         * it depends on makes it wait. Example: a code 9 task for id 42 is not ready while the
         * code 8 task for id 42 is still pending.
         */
        public boolean isReady(DownloadDependency dependency) {
            if (dependency.hasDependencies()) {
                for (DownloadDependency other : pending) {
                    if (dependency.dependsOn(other)) {
                        CnCLogger.Log.dev("Dependancy : " + other + " not yet complete for " + dependency);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + dependency + "completed ");
            }
            return true;
        }

        @Override
        public boolean complete(Object o) {
            return isReady((DownloadDependency) o);
        }
    }

    /**
     * Maps each supported message code to a label used in task names and logs. Any other code
     * throws, which also guards the task constructor.
     */
    final static String statusName(final int msg) {
        switch (msg) {
            case -1:
                return "NOT_SET";
            case 0:
                return "NO_MESSAGE";
            case 7:
                return "ASSET_UPDATE";
            case 8:
                return "SEGMENT_UPDATE";
            case 9:
                return "SEGMENT_COMPLETE";
            case 10:
                return "SEGMENTED_ASSET_UPDATE";
            case 20:
                return "ASSET_COMPLETE";
            case 30:
                return "ASSET_SANITY_CHECK";
            default:
                throw new IllegalArgumentException("Not  A DownloadMessage Type");
        }
    }

    /**
     * Segment update messages carry no download thread.
     */
    protected void enqueueSegmentUpdate(final IEngVSegmentedFile reader, final IEngVirtuosoFileSegment segment) {
        enqueueTask(new ProgressMessage(8, reader, segment, null, this));
    }

    private void enqueueSegmentComplete(final IEngVSegmentedFile reader, final IEngVirtuosoFileSegment segment, final DownloadThread dt) {
        enqueueTask( new ProgressMessage(9, reader, segment, dt, this) );
    }

    private void enqueueSegmentedAssetUpdate(final IEngVSegmentedFile reader, final IEngVirtuosoFileSegment segment, final DownloadThread dt) {
        enqueueTask(new ProgressMessage(10, reader, segment, dt, this));
    }

    /**
     * Asset updates carry arg -1.
     */
    private void enqueueAssetUpdate(final IEngVAsset asset, final DownloadThread dt) {
        enqueueTask(new ProgressMessage(7, asset, -1, dt, this));
    }

    /**
     * Called by the completion handler in enqueueAssetSanityCheck, with the check's result or 517
     * as arg.
     */
    private void enqueueAssetComplete(final IEngVAsset asset, final int arg, final DownloadThread dt) {
        enqueueTask(new ProgressMessage(20, asset, arg, dt, this));
    }

    private void enqueueAssetSanityCheck(final IEngVAsset asset, final int arg, final DownloadThread dt) {
        // Runs when the sanity check task finishes and queues ASSET_COMPLETE for the same asset
        // and thread.
        CnCDependancyExecutor.ITaskExecutionCompleteHandler handler = new CnCDependancyExecutor.ITaskExecutionCompleteHandler() {
            @Override
            public <T, E> void onCompleted(T taskIdentifier, E data) {
                CnCLogger.Log.dev("COMPLETION CALLBACK - add asset sanity check");
                if(taskIdentifier instanceof DownloadProgressRunnable) {
                    try {
                        // Holding stateLock keeps this enqueue from interleaving with a
                        // resubmission by DependantTaskRunner, which takes the same lock.
                        stateLock.lock();
                        // result.result() holds the Integer cancel reason returned by sanityCheck.
                        DownloadProgressRunnable.Result result  = ((DownloadProgressRunnable) taskIdentifier).getResult();
                        CnCLogger.Log.dev("ADD ASSET COMPLETE");
                        // a flushed download completes with code 517 instead of the sanity check result
                        enqueueAssetComplete(asset, (state.cancelled ? 517 : ((Integer) result.result()).intValue()), dt);
                    } finally {
                        stateLock.unlock();
                    }
                }
            }
        };
        // Only the code 30 task gets a completion handler.
        enqueueTask(new ProgressMessage(30, asset, arg, dt, this), handler);
    }

    private void enqueueTask(final ProgressMessage message, final CnCDependancyExecutor.ITaskExecutionCompleteHandler handler) {
        if (message != null) {
            // While cancelled, only ASSET_COMPLETE and ASSET_SANITY_CHECK are queued, and every
            // other message is dropped without notice. A null message is ignored.
            if (!this.state.cancelled || message.what == 20 || message.what == 30) {
                submitProgressTask(createObjectMessage(message.what, message), handler);
            }
        }
    }

    private void enqueueTask(final ProgressMessage message) {
        enqueueTask(message, null);
    }

    /**
     * Example: a content length of 1000 with 999 bytes present fails and logs both sizes. The
     * comparison goes through DoubleCompare rather than ==.
     */
    private boolean verifySegmentSize(IEngVirtuosoFileSegment segment) {
        boolean ok = true;
        double expected = segment.getContentLength();
        double size = segment.getCurrentSize();
        if( !CommonUtil.DoubleCompare.equals(size,expected) ) {
            CnCLogger.Log.w("Current size does not match content length: " +
                    "current size: " + size +
                    ", content length: " + expected);
            ok = false;
        }
        return ok;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        CnCLogger.Log.dev("Rejected Execution for " + r.toString());
        if(((DownloadHandler) handler).isCancelled()) {
            CnCLogger.Log.dev("Shutting down so not rescheduling");
        } else {
            rejectExecutor.submit(new DependantTaskRunner(r, executor, stateLock));
        }
    }

    /**
     * Resubmits a rejected task to its executor, marked as suspended.
     */
    static class DependantTaskRunner implements Runnable {

        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        DependantTaskRunner(final Runnable task, final ThreadPoolExecutor executor, final CnCReentrantLock lock) {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run() {
            // Only dependency-wrapped tasks are resubmitted; any other rejected runnable is
            // dropped.
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    DownloadProgressRunnable runnable = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
                    // Marked suspended before it goes back to the executor, under the same lock
                    // the sanity check completion handler holds.
                    runnable.setSuspended(true);
                    executor.submit(runnable);
                } finally {
                    lock.unlock();
                }
            }
        }
    }
}
