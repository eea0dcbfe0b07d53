package com.briridor.virtuososdk.download;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import com.briridor.virtuoso.net.security.VSInternalExtension;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler {

    List<DownloadDependency> activeDownloads = new ArrayList<DownloadDependency>();
    List<DownloadDependency> waitingTasks = new ArrayList<DownloadDependency>();

    static class DependencyPredicate implements CnCReentrantLock.Predicate {

        public DependencyPredicate(List<DownloadDependency> activeDownloads) {
            this.dependencies = activeDownloads;
        }

        /**
         * A task that is not active is always ready. An active one waits while it blocks any entry
         * in the list. That list is the one passed in, not a copy, so additions and removals made
         * elsewhere change the answer.
         */
        public boolean isReady(DownloadDependency active) {
            if (active.isActive()) {
                for (DownloadDependency dep : dependencies) {
                    if (active.blocks(dep)) {
                        CnCLogger.Log.dev("Dependancy : " + dep +" not yet complete for " + active);
                        return false;
                    }

                }
                CnCLogger.Log.dev("Dependancies for " + active + "completed ");

            }
            return true;
        }

        @Override
        public boolean complete(Object context) {
            return isReady((DownloadDependency)context);
        }

        private List<DownloadDependency> dependencies;
    }

    static class DependantTaskRunner implements Runnable {

        DependantTaskRunner(Runnable command, ThreadPoolExecutor executor, CnCReentrantLock lock) {
            this.task = command;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run() {
            // Commands that are not dependant tasks are ignored. The wrapped runnable must be a
            // DownloadProgressRunnable, or the cast throws. The flag and the submit happen under
            // the shared lock, so they do not interleave with other holders of that lock.
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    DownloadProgressRunnable runnable =
                            (DownloadProgressRunnable)  ((CnCDependancyExecutor.DependantTask) task).Runnable();
                    runnable.setResubmitted(true);
                    executor.submit(runnable);
                } finally {
                    lock.unlock();
                }
            }
        }
        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;
    }

    private static class ProgressState {
        boolean active = false;
        long since = 0;
        int attempts = 0;
    }

    ProgressState retryState;
    DownloadStop downloadStop;

    static class ThroughputMeter implements DownloaderInterfaces.IThroughput {
        private double totalBytes = 0;
        private long elapsedMillis = 0;
        private long lastTime = 0;
        private long limitMillis = Long.MAX_VALUE;
        ThroughputMeter() {}
        ThroughputMeter(long limit) {
            limitMillis = limit;
        }
        /**
         * #mark start time at beginning of transaction
         */
        public void markStart() {
            lastTime = new Date().getTime();
        }
        /**
         * Add bytes to count based on elapsed time since markStart( or last add bytes ) has been called
         * @param size bytes actually transferred since either mark start or last call
         */
        public synchronized void addBytes(long size) {
            long now = new Date().getTime();
            // Once the window reaches limitMillis, the next call clears the totals and drops its
            // own size instead of adding it. A meter built with 15000 therefore reports over
            // windows of roughly 15 seconds. The default limit never resets.
            if (elapsedMillis >= limitMillis) {
                totalBytes = 0;
                elapsedMillis = 0;
            } else {
                elapsedMillis += (now - lastTime);
                totalBytes += size;
            }
            lastTime = now;
        }
        /**
         * @return megabits per second at current sampling point
         */
        @Override
        public double mbs() {
            long seconds = elapsedMillis / 1000;
            double result = 0;
            if (elapsedMillis > 0) {
                // Bytes divided by 1024*128 gives megabits, which are then divided by whole
                // seconds. For example, 2,621,440 bytes over 10,000 ms is 20 megabits / 10 s =
                // 2.0. Elapsed time is cut to whole seconds, so 10,999 ms also counts as 10.
                result = ((double) totalBytes / 1024.0 / 128.0) / (double) seconds;
            }
            return result;
        }
        /**
         * Reset Sampling.
         */
        public void reset() {
            elapsedMillis = 0;
            totalBytes = 0.0;
        }

    }

    /**
     * Maximum number of download errors an asset may incur.
     */
    public static Integer MAX_DOWNLOAD_ERRORS = 3;

    private final AtomicReference<DownloadThread> activeThread;

    CnCReentrantLock stateLock;
    CnCReentrantLock.AwaitableCondition awaitCondition;
    ThreadPoolHook poolHook;

    private DownloadState state;
    protected static final class DownloadState {
        Context context;
        String authority;
        Assets assets;
        DownloadCompletion listener;
        DownloaderInterfaces.DownloaderObserver observer;
        boolean cancelled = false;
        int attempts = 0;
        double bytesMark = 0;
        double averageRate = 0;
        double peakRate = 0;
        double speedAverage = 0;
        double lastRate = 0;
        double expectedSize = 0;
        int fileCount = 0;
        long startTime;
        long lastTime = 0;
        ThroughputMeter currentThroughputMeter = new ThroughputMeter();
        ThroughputMeter overallThroughputMeter = new ThroughputMeter();
        /**
         * A 15000 ms limit makes this meter restart its totals roughly every 15 seconds of
         * samples.
         */
        ThroughputMeter throughputTimeout = new ThroughputMeter(15000); //15 seconds
    }
    private static class DownloadHolder {
        public DownloaderImpl owner;
        public DownloadThread thread;
    }
    private static class DownloadCompletion
    {
        private int ThrottleDownloadFactor = 1;
        private int ThreadPriority = 10;
        private int ThreadSleep = 1;
        private int DownloadBufferSize = 1024 * 100;
        private int MaxBufferSize = 1024 * 64;
        private long MinimumUpdateInterval = 3 * 1000;
        private int MinimumUpdateIntervalPercent = 1;
        private int MaxThreads = 10;
        private int MaxWorkerThreads = 5;
        private int MinWorkerThreads = 2;
        private int throttleLevel = 0;
        DownloadCompletion(int aThrottleFactor)
        {
            setThrottleFactor(aThrottleFactor);
        }

        @Override
        public String toString() {
            return "mThrottleDownloadFactor: " +
                ThrottleDownloadFactor +
                " mThreadPriority: " +
                ThreadPriority +
                " mThreadSleep: " +
                ThreadSleep +
                " mDownloadBufferSize: " +
                DownloadBufferSize +
                " mMinimumUpdateInterval: " +
                MinimumUpdateInterval +
                " mMinimumUpdateIntervalPercent: " +
                MinimumUpdateIntervalPercent +
                " mMaxWorkerThreads: " +
                MaxWorkerThreads +
                " mMinWorkerThreads: " +
                MinWorkerThreads;
        }
        synchronized void setThrottleFactor(int factor)
        {
            int throttle = factor > 0 ? factor : 1;
            //Restrict throttling between 1 and 100
            throttle = throttle > 100 ? 100 : throttle;
            ThrottleDownloadFactor = throttle;
            //Scale thread sleep per throttle factor
            int threadSleep = Math.max(1, throttle / 10);
            int threadPriority = throttle > 50 ? 1 : 1;
            // Since -throttle is negative, subtracting it raises the counts. Throttle 1 keeps 5
            // max and 2 min workers, 20 gives 6 max, and 100 gives 10 max and 4 min.
            MaxWorkerThreads = Math.max(1, 5 - (int) (0.05f * -throttle));
            MinWorkerThreads = Math.max(1, 2 - (int) (0.02f * -throttle));
            ThreadPriority = threadPriority;
            // The clamp above keeps the divisor at least 1. Throttle 1 gives 103424, capped to
            // 102400 here and to 65536 below. Throttle 100 gives 1024 + 1024 = 2048 for both.
            DownloadBufferSize = Math.min(1024 + 102400 / (throttle), 102400);
            MaxBufferSize = Math.min(1024 + 102400 / (throttle), 65536);
            // Sleep grows with throttle times its tenth, at least 1. Throttle 5 gives 1*5 = 5, 25
            // gives 2*25 = 50, and 100 gives 10*100 = 1000.
            ThreadSleep = threadSleep * (throttle);
            CnCLogger.Log.v(DownloadCompletion.class.getName(), "Setting Throttle Factor: "
                + toString());
        }
        void setUpdateInterval(long aIntervalTime,int aUpdatePercent)
        {
            MinimumUpdateInterval = aIntervalTime;
            MinimumUpdateIntervalPercent = aUpdatePercent;
        }
        void setThrottleLevel(int aLevel) { throttleLevel = aLevel;}
        void setMinimumUpdateInterval(long aIntervalTime) { setUpdateInterval(aIntervalTime, MinimumUpdateIntervalPercent);}
        void setMinimumUpdateIntervalPercent(int aUpdatePercent) { setUpdateInterval(MinimumUpdateInterval, aUpdatePercent);}
        int getThreadPriority() { return ThreadPriority; }
        int getThrottleLevel() {return throttleLevel; }
    }


    ExecutorService downloadExecutor;
    OrderedBlockingDeque<DownloadProgressRunnable> pendingQueue;
    CnCThreadPoolExecutor threadPool;
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));
    ExecutorService serviceExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("svc", 5));
    VirtuosoEngineStatus engineStatus = null;
    int activeCount = 0;
    long expiryTime = 0;
    /**
     * the DownloadPermision is a convenience class to map download permission states to
     * their string equivalent for logging purposes
     */
    public final static class DownloadPermission{
        private DownloadPermission() {}
        /**
         * Codes outside 0..9 map to INVALID_BLOCK.
         */
        static String describe(int state) {
            switch (state) {
                case 0:
                    return "DOWNLOAD_ALLOWED";
                case 1:
                    return "DOWNLOAD_BLOCKED_CELL";
                case 2:
                    return "DOWNLOAD_BLOCKED_BATTERY";
                case 3:
                    return "DOWNLOAD_BLOCKED_HEADROOM";
                case 4:
                    return "DOWNLOAD_BLOCKED_STORAGE";
                case 5:
                    return "DOWNLOAD_BLOCKED_PAUSED";
                case 6:
                    return "DOWNLOAD_BLOCKED_AUTHENTICATION";
                case 7:
                    return "DOWNLOAD_BLOCKED_WIFI";
                case 8:
                    return "DOWNLOAD_BLOCKED_MAX_ASSETS_REACHED";
                case 9:
                    return "DOWNLOAD_BLOCKED_ASSET_EXPIRED";
                default:
                    return "INVALID_BLOCK";
                
            }
        }
    }

    private final List<Message> pendingMessages = new ArrayList<>();
    private final Object lockObject = new Object();
    static class DownloadHandler extends Handler {
        private boolean cancelled = false;
        public DownloadHandler(Looper looper) {
            super(looper);
        }
        public void cancel() {
            cancelled = true;
        }
        public boolean isCancelled() {
            return cancelled;
        }
        @Override
        public void handleMessage(Message message) {
            // Once cancelled, every later message is dropped, including permission checks.
            if (cancelled) {
                return;
            }
            switch (message.what)
            {
                case IDLE_DOWNLOADER_MSG:
                    DownloaderImpl aOwner = (DownloaderImpl)message.obj;
                    if (aOwner != null)
                    {
                        try {

                            aOwner.processNextMessage();
                        } catch (Exception ex) {
                            CnCLogger.Log.e("Exception in state messages at top level", ex);
                        }
                    }
                    else
                    {
                        CnCLogger.Log.e("Found NULL DownloaderImpl handling message in iMessageHandler");
                    }
                    break;
                case IDLE_DOWNLOADER_REMOVE_CLEANUP:
                    DownloaderImpl aOwnerRemove = (DownloaderImpl)message.obj;
                    if (aOwnerRemove != null)
                    {
                        try {
                            //Check that retries are still active
                            if (!aOwnerRemove.retryState.active || aOwnerRemove.downloadStop.isSet()) {
                                return;
                            }
                            int blockCode = 0;
                            boolean stopDownload = false;
                            blockCode = aOwnerRemove.checkPermissions();
                            CnCLogger.Log.d("Permission is: [" + blockCode + "] - " + DownloadPermission.describe(blockCode));
                            // Any nonzero permission code stops downloads, recording the code as
                            // stopCount with pauseCount 1. Only a zero code schedules the next
                            // check.
                            if (blockCode != 0)
                            {
                                CnCLogger.Log.i("Downloads not permitted: " + blockCode);
                                aOwnerRemove.downloadStop.stopCount = blockCode;
                                aOwnerRemove.downloadStop.pauseCount = 1;
                                aOwnerRemove.downloadStop.stop(true);
                                stopDownload = true;
                            }


                            if (aOwnerRemove.retryState.active && !stopDownload) {
                                aOwnerRemove.scheduleCleanup(aOwnerRemove);
                            }
                        } catch (Exception ex) {
                            CnCLogger.Log.e("Exception in check permissions at top level", ex);
                        }
                    }
                    else
                    {
                        CnCLogger.Log.e("Found NULL DownlaoderImpl handling message in iHandler");
                    }
                    break;
                case IDLE_DOWNLOADER_REMOVE:
                    DownloadHolder aHolder = (DownloadHolder)message.obj;
                    if (aHolder == null) {
                        CnCLogger.Log.e("Found NULL payload handling message in iHandler");
                    }
                    if (aHolder.owner != null) {
                        try {
                            aHolder.owner.recoverDownloader(aHolder.thread);
                        } catch (Exception e) {
                            CnCLogger.Log.e("Exception while trying to recover downloader from unknown state");
                        }
                    }
                    else
                    {
                        CnCLogger.Log.e("Found NULL DownloaderImpl handling message in iHandler");
                    }
                    break;
                default:
                    CnCLogger.Log.e( "c[] Wrong message " +  message.what);

            }
        }

    }
    /**
     * These handler-level codes are posted to the DownloadHandler. They share numbers with the
     * queued message codes but are not the same values.
     */
    static private final int IDLE_DOWNLOADER_MSG = 1;
    static private final int IDLE_DOWNLOADER_REMOVE = 3;
    static private final int IDLE_DOWNLOADER_REMOVE_CLEANUP = 2;
    /**
     * Each run handles only the head message. It stays at the head unless its handler returns
     * true, so a false result leaves it to be tried again on the next scheduled run. An empty list
     * yields code 0 and handleNone.
     */
    private synchronized void processNextMessage() {
        Message message = null;
        int what = 0;
        synchronized (lockObject) {

            if (!pendingMessages.isEmpty()) {
                message =pendingMessages.get(0);
                what = message.what;
            }
        }
        boolean remove = false;
        CnCLogger.Log.d("Handling  MESSAGE " + message);
        // The codes are 1 local removal, 7 remote removal, 2 refresh, 3 new item, 4 pause, 5
        // resume, 6 settings change with flags in arg1, 8 deletion complete with the id in arg1
        // (-1 from verifyState), and 9 and 10 flush start and end.
        switch (what) {
            case 0:
                handleNone();
                break;
            case 1:
                remove = doRemove(false);
                break;
            case 2:
                remove = handleResume(true);
                break;
            case 3:
                remove = handleSwitch(false);
                break;
            case 4:
                remove = handlePause();
                break;
            case 5:
                remove = handleResume(false);
                break;
            case 6:
                remove = applyChanges(message.arg1);
                break;
            case 7:
                remove = doRemove(true);
                break;
            case 8:
                remove = handleDeletionComplete(message.arg1);
                break;
            case 9:
                remove = handleFlushStart();
                break;
            case 10:
                remove = handleFlushEnd();
                break;
            default:
                CnCLogger.Log.e("UNHANDLED MESSAGE " + message);
        }
        if (remove) {
            pendingMessages.remove(0);
        }
    }

    /**
     * Scheduling happens under the same lock as the add, so the message is in the list before the
     * idle run is posted.
     */
    private void enqueueMessage(Message message) {
        synchronized (lockObject) {
            CnCLogger.Log.d("ADDING  MESSAGE " + message);
            pendingMessages.add(message);
            scheduleHandling(this);
        }
    }

    private HandlerThread handlerThread;
    private Handler handler;

    public DownloaderImpl(Context aContext, String aClientAuth, DownloaderInterfaces.DownloaderObserver aThreadObserver, DownloaderInterfaces.DownloadProvider aQueueProvider, BatteryMonitor aMonitor, CpuMonitor aMon, Assets aManager)
    {
        activeThread = new AtomicReference<>(null);
        retryState = new ProgressState();
        downloadStop = new DownloadStop();
        handlerThread = new HandlerThread("DownloaderMessages");
        // If the thread fails to start, the failure is only logged.
        try {
            handlerThread.start();
        } catch (IllegalStateException ex) {
            CnCLogger.Log.always("Failed to start message handler thread on downloader. Nothing will download");
        }
        handler = new DownloadHandler(handlerThread.getLooper());
        state = new DownloadState();
        state.assets = aManager;
        state.observer = aThreadObserver;
        downloadProvider = aQueueProvider;
        state.authority = aClientAuth;
        state.context = aContext;
        engineStatus = new VirtuosoEngineStatus();
        registry = new RegistryInstance(state.context.getContentResolver(), state.authority);
        settings = Settings.getInstance(state.context, state.authority);
        backplaneSettings = BackplaneSettings.getInstance(state.context, state.authority);
        ConnectivityManager cm = (ConnectivityManager) state.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = cm.getActiveNetworkInfo();
        batteryMonitor = aMonitor;
        cpuMonitor = aMon;
        cpuInfo = cpuMonitor.new CpuInfo();
        cpuMonitor.addObserver(this);
        CommonUtil.checkCookieHandler();
        DownloadSpec spec = DownloadSpec.Instance();
        int maxDownloadThreads = spec.getMaxDownloadThreads(settings);
        CnCLogger.Log.d("Starting up downloader with params: %s, and max download threads: %d", spec.toString(), maxDownloadThreads);
        downloadExecutor = new CnCThreadPoolExecutor(maxDownloadThreads, maxDownloadThreads, new CnCThreadFactory("downld"));
        pendingQueue = new OrderedBlockingDeque<>();

        // Core and maximum size both come from getMinimumUpdateThreads, so the update pool has a
        // fixed size.
        threadPool = new CnCDependancyExecutor(spec.getMinimumUpdateThreads(), spec.getMinimumUpdateThreads(), new CnCThreadFactory("upd", 6), pendingQueue);

        stateLock = new CnCReentrantLock();
        // The predicate and the hook get the same activeDownloads list, so readiness checks see
        // what the hook records.
        awaitCondition = stateLock.newCondition(new DependencyPredicate(activeDownloads));
        poolHook = new ThreadPoolHook(stateLock, activeDownloads, waitingTasks, awaitCondition, threadPool, pendingQueue);
        threadPool.setHook(poolHook);

        threadPool.setRejectedExecutionHandler(this);
        try {
            // On KeyStoreException, internalExtension stays null.
            internalExtension =new VSInternalExtension(registry.get("root_keystore_dir_path"), state.authority);
        } catch (KeyStoreException e) {
            CnCLogger.Log.e("problem loading security", e);
        }
        // This is built last, from the stored throttle value, which setThrottleFactor clamps to
        // 1..100.
        state.listener = new DownloadCompletion(VirtuosoContentBox.getThrottleDownload(state.context, state.authority));
    }

    /**
    * @return the status of the download engine
    */
    @Override
    public IVirtuosoDownloadEngineStatus status() {
        return engineStatus;
    }

    @Override
    public int state() {
        return engineStatus.status();
    }

    @Override
    public void broadcastStatus()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("engineStatus", engineStatus.status());
        // The action is prefixed with this downloader's authority, so only receivers for that
        // authority's action match.
        CommonUtil.Broadcasts.sendBroadcast(authority() + "." + "virtuoso.intent.action.ENGINE_STATUS_UPDATE", bundle, VirtuosoContentBox.ClientMessageReceiver.class);
    }

    @Override
    public void NewItem() {
        enqueueMessage(createMessage(3));
    }

    @Override
    public void SettingChange(int aChangeFlags) {
        enqueueMessage(createArgMessage(6, aChangeFlags));
    }

    @Override
    public void Pause() {
        enqueueMessage(createMessage(4));
    }

    @Override
    public void Resume() {
        enqueueMessage(createMessage(5));
    }

    @Override
    public void ItemRemoved(boolean remote) {
        // The queue is purged before the removal message is queued. Local and remote removals both
        // reach doRemove, with different flags.
        purgeQueue(remote);
        if (remote == false) {
            enqueueMessage(createMessage(1));
        } else {
            enqueueMessage(createMessage(7));
        }
    }

    @Override
    public void FlushBegin() {
        // The flag changes at once, before the queued flush message is handled.
        state.cancelled = true;
        enqueueMessage(createMessage(9));
    }

    @Override
    public void FlushEnd() {
        state.cancelled = false;
        enqueueMessage(createMessage(10));
    }

    private void requestRefresh() {
        enqueueMessage(createMessage(2));
    }

    @Override
    public String authority() { return state.authority; }

    @Override
    public DownloaderInterfaces.IThroughput overallThroughput() { return state.overallThroughputMeter; }

    @Override
    public DownloaderInterfaces.IThroughput currentThroughput() { return state.currentThroughputMeter; }

    @Override
    public DownloaderInterfaces.IThroughput windowedThroughput() { return state.throughputTimeout; }

    @Override
    public void RetryOnStorageChange() { enqueueMessage(createMessage(2)); }

    @Override
    public void verifyState() { enqueueMessage(createArgMessage(8, -1)); }

    @Override
    public void deletionComplete(int id) { enqueueMessage(createArgMessage(8, id)); }

    public boolean isPaused() { return paused; }

    @Override
    public void registerExternalSegmentDownload(ISegmentedAsset aParentAsset, int aLength)
    {
        // For the active asset, only the in-memory object is updated. A queued asset is loaded
        // fresh and written back through the download queue. In both cases the completed count
        // never exceeds the total segment count.
        if ((null!=activeThread.get()) && (null!=activeThread.get().asset) && activeThread.get().asset.getUuid().equals(aParentAsset.getUuid())) {
            //segment belongs to active asset
            IEngVSegmentedFile engSeg = (IEngVSegmentedFile)activeThread.get().asset;

            engSeg.setCurrentSize(engSeg.getCurrentSize() + aLength);

            int totalSegs = engSeg.getTotalSegments();

            int count = Math.min(engSeg.getTotalSegmentsComplete()+1,totalSegs) ;
            engSeg.setCompletedCount(count);
        }
        else {
            //segment belongs to queued asset
            Assets manager = new Assets(state.context, CommonUtil.getAuthority(state.context));
            IEngVSegmentedFile engSeg = (IEngVSegmentedFile)manager.get(aParentAsset.getId());
            int totalSegs = engSeg.getTotalSegments();
            int count = Math.min(engSeg.getTotalSegmentsComplete()+1,totalSegs) ;
            engSeg.setCompletedCount(count);

            engSeg.setCurrentSize(engSeg.getCurrentSize() + aLength);

            manager.getDownloadQueue().updateFromDownloader(engSeg, true);
        }

    }

    private Message createArgMessage(int message, int arg) {
        return buildArgMessage(message, arg);
    }
    private Message buildArgMessage(int message, int arg) {
        return buildMessage(message, null,  arg, 0);
    }
    private Message createMessage(int message) {
        return buildMessage(message, null, 0, 0);
    }

    private Message createObjectMessage(int message, Object object) {
        return buildMessage(message, object, 0, 0);
    }

    private Message buildMessage(int message, Object object, int arg1, int arg2) {
        Message msg = new Message();
        msg.what = message;
        msg.obj = object;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        return msg;
    }

    private void scheduleHandling(DownloaderImpl owner)
    {
        // Any still-queued idle message for this owner is dropped first, so however many messages
        // are enqueued, at most one idle run is pending at a time.
        handler.removeMessages(IDLE_DOWNLOADER_MSG,owner);

        Message message = new Message();
        message.what = IDLE_DOWNLOADER_MSG;
        message.obj = owner;
        //Schedule
        handler.sendMessage(message);
    }

    private boolean doRemove(boolean remote)
    {
        CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler doRemove+ " + remote);
        boolean remove = true;
        boolean requeue = true;

        // Check if downloading and attempt abort
        if (engineStatus.status() == 0) {
            CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.authority +"] checking current download");
            try {
                int id = activeThread.get().asset.getId();
                int contentState = state.assets.getDownloadQueue().contentstate(id);
                CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + id +" state: " + contentState);
                if (contentState != 0) {
                    removeCleanupMessage(this);
                    // Status 0 means a download is running. The kill code is 17 when the content
                    // state is 3, otherwise 16, and 515 for any remote removal. After a kill,
                    // removal is not signalled here and handling is not rescheduled. The message
                    // is still dequeued, because this method always returns true.
                    int killCode = contentState == 3 ? 17 : 16;
                    if (remote) {
                        killCode = 515;
                    }
                    CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler sending kill: " +  killCode);
                    DownloadThread thread = activeThread.get();
                    if (thread != null) {
                        thread.killDownload(killCode, this);
                    }
                    remove = false;
                    requeue = false;
                } else {
                    CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
                }
            } catch (Exception e) {
                CnCLogger.Log.d( "com.briridor.virtuososdk.DefaultMessageHandler Exception on remove download rem " + remove + " req " + requeue, e);
                //keep remove and requeue
            }

        } else if (engineStatus.status() == 2) {
            Bundle bundle = downloadProvider.getItemBundle(this);
            if (bundle != null) {
                Bundle extraData = new Bundle();
                extraData.putInt("failure_reason", 2);
                Parcelable engVirtFile = bundle.getParcelable("download_file_data");
                if (engVirtFile != null) {
                    extraData.putParcelable("virtuoso_file", (IEngVAsset) engVirtFile);
                }
                changeStatus(2, extraData, true);
            }
            requeue = false;
        } else {
            CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.authority +"] no current download or state not downloading");
            //keep remove and requeue
        }
        if (remove) {
            CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler signal removal of file no longer needed?");
            Bundle bundle = new Bundle();
            if (remote) {
                bundle.putBoolean("INTERNAL_FILE_REMOVED_REMOTE", true);
            }
            state.observer.downloadUpdate(this, 16, bundle);
        }
        if (requeue) {
            scheduleHandling(this);
        }
        CnCLogger.Log.i( "com.briridor.virtuososdk.DefaultMessageHandler doRemove-");
        return true;
    }

    private boolean paused = false;

    private Bundle pendingBundle= new Bundle();

    private VSInternalExtension internalExtension = null;

    private Bundle bundle = new Bundle();
    CpuMonitor.CpuInfo cpuInfo;
    private BatteryMonitor batteryMonitor;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private CpuMonitor cpuMonitor;
    private RegistryInstance registry;
    private Settings settings;
    private BackplaneSettings backplaneSettings;
    private NetworkInfo activeNetwork;

}
