/*
 * Handles downloader control events (setting changes, queue switch, pause, resume, deletion
 * completion, flush start and end, and an idle check) by reading engineStatus.status() and, for
 * each status, killing the active download thread with a reason code, requesting a resume or
 * scheduling the handling executor. Each handler reads the shared state, registry, settings and
 * activeThread fields, and most end by calling scheduleHandlingExecutor so the next step is picked
 * up there. DownloadDependency and DependencyPredicate decide when a queued task may run, based on
 * which priorities block others. DependantTaskRunner resubmits a dependent progress task to a pool
 * under a lock, and ThroughputMeter measures download rate in megabits per second.
 */
package com.briridor.virtuososdk.download;
import android.os.Bundle;
import android.os.Parcelable;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * {@Hide <p>An implementation of the IDownloader interface.</p>}
 */
public final class DownloaderImpl
        implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver,
        RejectedExecutionHandler {

    /**
     * Shared per-downloader state; applyChanges overwrites bytesMark, startTime, attempts and
     * averageRate from the provider, and the handlers read its assets queue, listener, context,
     * authority and cancelled flag.
     */
    private DownloadState state;
    private DownloaderInterfaces.DownloadProvider downloadProvider;
    private RegistryInstance registry;

    private Settings settings;
    private BackplaneSettings backplaneSettings;

    /**
     * Holds the download thread that kill requests are sent to; the handlers re-read it with get()
     * right before each kill and check for null, because it may be empty when no download is
     * running.
     */
    private final AtomicReference<DownloadThread> activeThread = new AtomicReference<DownloadThread>(
            null);

    /**
     * Set by handlePause and cleared only in handleResume; while it is set, a resume arriving
     * during an active download sends a kill with code 0 to the thread.
     */
    private boolean paused = false;


    int activeCount = 0;

    /**
     * Pairs a download thread with the downloader that owns it, so both can be passed around as
     * one object.
     */
    private static class DownloadHolder {
        public DownloadThread thread;
        public DownloaderImpl owner;
    }

    /**
     * Dependency calculator, used with the dependency executor to determine if a dependency is complete
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate {


        private List<DownloadDependency> dependencies;


        public DependencyPredicate(List<DownloadDependency> deps) {
            dependencies = deps;
        }

        /**
         * An inactive dependency is always ready. An active one is ready only if it blocks none of
         * the entries in the list. For example, t with priority 20 is not ready while the list
         * holds any entry of priority 7, 8, 9, 10 or 30, whatever its id.
         */
        public boolean isReady(DownloadDependency t) {
            if (t.isActive()) {
                for (DownloadDependency d : dependencies) {
                    if (t.blocks(d)) {
                        CnCLogger.Log.dev("Dependancy : " + d + " not yet complete for " + t );
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + t + "completed ");
                return true;
            } else return true;
        }

        @Override
        public boolean complete(Object t) {
            // The lock passes plain Objects, so anything other than a DownloadDependency fails
            // here with a ClassCastException.
            return isReady((DownloadDependency) t);
        }

    }

    /**
     * Runnable that puts a dependent task back onto a thread pool once it may run, marking it as
     * resubmitted so the progress runnable can tell it apart from a first submission.
     */
    static class DependantTaskRunner implements Runnable {

        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        DependantTaskRunner(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock) {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run() {
            // Tasks of any other type are ignored, and nothing is submitted for them.
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    // The wrapped Runnable must be a DownloadProgressRunnable; any other type
                    // throws ClassCastException, and the finally block still releases the lock.
                    DownloadProgressRunnable progressRunnable = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
                    progressRunnable.setResubmitted(true);
                    // The submit happens while the lock is held, so it cannot interleave with
                    // other code that takes the same lock.
                    executor.submit(progressRunnable);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * The threadpool executor used to manage download threads.
     */
    CnCThreadPoolExecutor threadPool;

    ThreadPoolHook poolHook;

    OrderedBlockingDeque<DownloadProgressRunnable> pendingQueue;

    CnCReentrantLock.AwaitableCondition awaitCondition;

    /**
     * A single-threaded executor, so work handed to it runs one task at a time in submission
     * order.
     */
    ExecutorService rejectExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));

    /**
     * Tracks one retry episode: whether it is in progress, when it started, and how many attempts
     * have been made.
     */
    private static class ProgressState {

        boolean active = false;
        long since = 0;
        int attempts = 0;
    }

    ProgressState retryState = new ProgressState();

    DownloadStop downloadStop = new DownloadStop();


    /**
     * Applies a bitmask of changed settings. Each group of bits refreshes one value from the
     * provider, then the engine status decides what follows: a resume request, a kill for
     * enablement or license checks, or nothing extra. It always schedules the handling executor
     * and returns true, and exceptions thrown during the kill path are swallowed.
     */
    private boolean applyChanges(int changes)
    {
        // Either bit 1 or bit 2 triggers the storage reset; for example, changes = 0x21 refreshes
        // bytesMark and startTime here, and later may send a kill because of bit 0x20.
        if((changes & 2) > 0 || (changes & 1) > 0)
        {
            //Reset storage usage
            state.bytesMark = downloadProvider.getAllowedStorageQuota(this);
            state.startTime = System.nanoTime();
        }
        
        // Bit 0x8000 refills the attempts counter with the provider's maximum segment error count.
        if ((changes & 0x8000) > 0) {
            state.attempts = downloadProvider.getMaxSegmentErrors();
        }

        // Bit 4 or bit 8 reloads the cellular quota into averageRate; it is logged before and
        // after so both values can be compared.
        if((changes & 8) > 0 || (changes & 4) > 0)
        {
            //Reset cellular usage
            CnCLogger.Log.d(String.format(Locale.US,"Setting quota changed. Updating allowed usage from %.0f", state.averageRate ));
            state.averageRate = downloadProvider.getAllowedCellQuota(this);
            CnCLogger.Log.d(String.format(Locale.US,"Setting quota changed. Updating allowed usage to %.0f", state.averageRate));
        }

        // Bit 0x100 or 0x200 reloads the progress update interval: a time period in milliseconds
        // and a percentage step, both read from the provider bundle.
        if (((changes & 0x200) > 0)
                || ((changes & 0x100) > 0)) {
            Bundle options = downloadProvider.getProgressUpdateConfiguration(this);
            state.listener.setUpdateInterval(options
                            .getLong("virtuososdk.progressupdate.onMillisecond"),
                    options.getInt("virtuososdk.progressupdate.onPercent"));
        }
        
        // Bit 0x1000 reads the download throttle value for this context and authority and passes
        // it to the listener.
        if ((changes & 0x1000) > 0) {
            int throttleVal = VirtuosoContentBox.getThrottleDownload(state.context, state.authority);
            state.listener.setThrottleFactor(throttleVal);
        }
        
        /* If not currently downloading then any change in configuration requests a resume */
        if(engineStatus.status() != 0) {
            requestResume();
        }
        else if(((changes & 0x20) > 0) || ((changes & 0x800000) > 0))
        {
            // licenseOk starts as true, so when only bit 0x20 is set no verification runs and the
            // kill below uses code 15.
            try { boolean licenseOk = true; // assume okay for enablement checking
                if((changes & 0x800000) > 0)
                {
                    // only check for license problems if needed.
                    Common.LicenseError error = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();
                    // A license error value of 0 counts as valid; any other value forces the kill
                    // even when bit 0x20 is not set.
                    licenseOk = error.getError() == 0;
                    if (!licenseOk) CnCLogger.Log.i("Sending kill because of license failure " + error);
                }
                if(((changes & 0x20) > 0) || !licenseOk)
                {
                    CnCLogger.Log.i("Sending kill so enablement is rechecked");

                    removeCleanupMessage(this);
                    // The thread is read again after removeCleanupMessage, and a null thread means
                    // there is nothing to kill.
                    DownloadThread thread = activeThread.get();
                    if (thread != null) {
                        // use no license code if relevant
                        thread.killDownload(!licenseOk ? 18 : 15, this);
                    }
                }
            }
            catch (Exception e)
            {
                // ignored
            }
        }
        // Reached on every path, including after a swallowed exception.
        scheduleHandlingExecutor(this);
        return true;

    }

    /**
     * Reacts to a request to move to another queue item. While status is 0 it compares the active
     * asset's uuid with the next queued one and kills the thread with code 15 if they differ, if
     * the queue is empty, or if force is set. Statuses 4, 5 and 6 request a resume, status 2
     * refreshes the notification, and any other status schedules the executor. The status 0 path
     * does not schedule the executor itself.
     */
    private boolean handleSwitch(boolean force) {
        CnCLogger.Log.i("doSwitch+ " + force);
        if(engineStatus.status() == 0) {

            try {
                String authority = activeThread.get().asset.getUuid();
                IIdentifier bndl = state.assets.getDownloadQueue().getNextDownload();
                // The uuid comparison ignores case; a null next item also counts as a mismatch.
                boolean sendKill = bndl == null || !bndl.getUuid().equalsIgnoreCase(authority);

                if (sendKill || force) {
                    CnCLogger.Log.i("Sending kill");

                    removeCleanupMessage(this);
                    DownloadThread thread = activeThread.get();
                    if (thread != null) {
                        thread.killDownload(15, this);
                    }
                }

            } catch (Exception e) {
                // Any failure here, including no active thread or asset, is only logged, and no
                // kill is sent.
                CnCLogger.Log.dev("Exception on switch", e);
            }
        } else if(engineStatus.status() == 4) {
            CnCLogger.Log.d("Currently blocked requesting resume");
            requestResume();
        } else if(engineStatus.status() == 5) {
            CnCLogger.Log.d("Currently errored requesting resume");
            requestResume();
        } else if(engineStatus.status() == 6) {
            CnCLogger.Log.d("Currently no license requesting resume");
            requestResume();
        } else if(engineStatus.status() == 2) {
            // The paused status is re-announced with failure_reason 2 only when the provider
            // returns an item bundle; the executor is scheduled either way.
            CnCLogger.Log.d("Currently paused updating notification");
            Bundle notification = downloadProvider.getItemBundle(this);
            if(notification != null) {
                Bundle ntfBundle = new Bundle();
                ntfBundle.putInt("failure_reason", 2);
                // The file parcel is copied into the new bundle under a different key only if
                // present, and it is cast to IEngVAsset on the way.
                Parcelable holder = notification.getParcelable("download_file_data");
                if(holder != null){
                    ntfBundle.putParcelable("virtuoso_file", (IEngVAsset ) holder);
                }
                changeStatus(2, ntfBundle, true);
            }
            scheduleHandlingExecutor(this);
        } else {
            CnCLogger.Log.i("requesting next");
            scheduleHandlingExecutor(this);
        }
        CnCLogger.Log.i("doSwitch-");
        return true;
    }

    /**
     * Sets paused first, so the flag holds even when nothing else changes. A status other than 0
     * or 2 moves straight to 2. While downloading (status 0) the thread is killed with code 2, and
     * if that throws the status is set to 2 directly. If the status is already 2 only the flag
     * changes.
     */
    private boolean handlePause() {
        CnCLogger.Log.i("doPause+");
        paused = true;
        if(engineStatus.status() != 0 && engineStatus.status() != 2) {
            updateStatus(2);
        } else if (engineStatus.status() == 0) {
            try {
                DownloadThread thread = activeThread.get();

                if (thread != null) {
                    // A null thread sends no kill and leaves the status as it is.
                    thread.killDownload(2, this);
                }
            } catch (Exception e) {
                CnCLogger.Log.dev("Exception on pause download", e);
                updateStatus(2);
            }
        }
        CnCLogger.Log.i("doPause-");
        return true;
    }

    /**
     * Decides whether a stopped downloader may start again. It takes the permission reason from
     * checkPermissions, then lets blocked, unlicensed and errored statuses override it to 0 when
     * their own checks pass. A reason of 0 leads to sendStopNotification; otherwise the reason is
     * logged and may raise an auth failure. When not downloading it always schedules the executor.
     */
    private boolean handleResume(boolean force) {
        CnCLogger.Log.i("doResume+ " + force);
        if(engineStatus.status() != 0) {

            int reason = checkPermissions();
            if(engineStatus.status() == 4){
                boolean canResume = false;
                double cell = downloadProvider.getAllowedCellQuota(this);
                double media = downloadProvider.getAllowedStorageQuota(this);
                CnCLogger.Log.d("c[ " + state.authority + "] New Storage Settings received " +
                        "store_usage[ " + String.format(Locale.US,"%1$,.2f", media ) + " ] cell_usage"+
                        "[ " + String.format(Locale.US,"%1$,.2f", cell ) + " ]");
                // Reason 1 can be lifted only by a positive cellular quota and reason 4 only by a
                // positive storage quota; for example, reason 4 with a storage quota of 0.00 stays
                // 4.
                switch (reason) {
                    case 0:
                        canResume = true;
                        break;
                    case 1:
                        canResume = cell > 0;
                        break;
                    case 4:
                        canResume = media > 0;
                        break;
                    default:
                        break;
                }
                if (canResume) {
                    reason = 0;
                }
            }
            //Check for license error
            if(engineStatus.status() == 6)
            {
                // License verification runs again on every resume in status 6, and a zero error
                // clears the reason.
                Common.LicenseError error = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();

                if(error.getError() == 0)
                {
                    reason = 0;
                }
                else
                {
                    CnCLogger.Log.d("AUTH FAILURE " + error);
                }
            }

            //If current state is errored then check that
            //there are more queue entries than max errored ones
            if(engineStatus.status() == 5
                    && state.assets.getDownloadQueue().maxErroredCount() < state.assets.getDownloadQueue().size())
            {
                // An errored downloader may resume when the queue holds more entries than are
                // counted as max-errored; for example, size 3 with 2 max-errored entries gives 2 <
                // 3, so the reason becomes 0.
                reason = 0;
            }

            // Unless forced, reason 5 is treated as allowed and also clears the paused flag.
            if (!force && reason == 5) {
                paused = false;
                reason = 0;
            }

            // if allowed to download, send stop
            if(reason == 0)
            {
                CnCLogger.Log.i("on resume changing to idle");
                sendStopNotification();
            }
            else
            {
                // Only report the auth failure when the backplane authentication status is set.
                if(reason == 6 && backplaneSettings.getBackplaneAuthenticationStatus() > 0)
                {
                    // Auth failure is reported only for reason 6 and a positive backplane
                    // authentication status; paused is cleared here only for a request that is not
                    // forced.
                    if (!force && paused) paused = false;
                    setAuthFailure();
                }
                CnCLogger.Log.d("Cannot resume permissions do not allow " + reason);
            }
            scheduleHandlingExecutor(this);
        } else {
            // With status 0, a paused downloader sends kill code 0 to the running thread; if that
            // throws, Resume() is called instead.
            if(paused) {
                try {
                    DownloadThread thread = activeThread.get();

                    if (thread != null) {
                        thread.killDownload(0, this);
                    }
                } catch (Exception e) {
                    CnCLogger.Log.dev("Exception on pause download", e);
                    Resume();
                }
            }
            CnCLogger.Log.w("Currently downloading resume is pointless!");
        }
        CnCLogger.Log.d("doResume-");
        return true;
    }

    /**
     * Reacts to a finished deletion based on status. While downloading, only a deletion of the
     * active asset matters: a non-zero content state ends that download with an error code taken
     * from the state. Statuses 1, 2, 3 and 6 only schedule the executor, 4 and 5 consult the item
     * bundle, and any other status does nothing.
     */
    private boolean handleDeletionComplete(int deletionId) {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete+" +
                " status: " + engineStatus.status() + " received deletion for id: " + deletionId);
        switch (engineStatus.status())
        {
            case 0:
            {
                CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler currently downloading");
                int currentDownloadId = activeThread.get().asset.getId();
                if (deletionId == currentDownloadId) {
                    CnCLogger.Log.w("com.briridor.virtuososdk.DefaultMessageHandler Downloader is still downloading asset " + currentDownloadId + " performing state check");
                    int currentDownloadState = state.assets.getDownloadQueue().contentstate(currentDownloadId);
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler checking current download id: " + currentDownloadId + " state: " + currentDownloadState);

                    if (currentDownloadState != 0) {
                        removeCleanupMessage(this);
                        // The content state maps to a kill code: 3 gives 17, 2 gives 515, and any
                        // other non-zero state gives 16; for example, state 1 sends 16.
                        int downloadError = currentDownloadState == 3 ? 17 : 16;
                        if (currentDownloadState == 2) {
                            downloadError = 515;
                        }
                        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler sending kill: " + downloadError);
                        DownloadThread thread = activeThread.get();
                        if (thread != null) {
                            thread.killDownload(downloadError, this);
                        }
                    } else {
                        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Not sending kill");
                    }
                } else {
                    CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler Delete not for current download, not sending kill");
                }

                break;
            }
            // These statuses need no action here apart from scheduling the executor.
            case 1:
                //fallthrough
            case 2:
                //fallthrough
            case 3:
                //fallthrough
            case 6:
                CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler state does not need handling " +
                        "doStateVerification:" + engineStatus.status());
                scheduleHandlingExecutor(this);
                break;
            case 4:
            {
                Bundle b = downloadProvider.getItemBundle(this);
                // With only max-errored items left a resume is requested; otherwise the status
                // changes to 1 with an empty bundle. The executor is scheduled in both cases.
                if (b != null && b.containsKey("JUST_MAX_ERRED_ITEMS")) {
                    requestResume();
                } else {
                    CnCLogger.Log.dev("do deletionComplete in blocked " +
                            "state does not have valid items in queue.");
                    changeStatus(1, new Bundle(), true);
                }
                scheduleHandlingExecutor(this);
                break;
            }
            case 5:
            {
                Bundle b = downloadProvider.getItemBundle(this);
                if (b != null && b.containsKey("JUST_MAX_ERRED_ITEMS")) {
                    // With only max-errored items left, the errored status is kept and the
                    // executor is not scheduled.
                    break;
                }
                CnCLogger.Log.dev("do deletionComplete in error " +
                        "state does not have valid items to download");
                sendStopNotification();
                scheduleHandlingExecutor(this);
                break;
            }
            default:
                break;
        }
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler doDeletionComplete-");
        return true;
    }

    /**
     * At the end of a flush, statuses 0, 4 and 5 send the stop notification and schedule the
     * executor; other statuses are left unchanged.
     */
    private boolean handleFlushEnd()
    {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.authority + "] doFlushEnd+");
        switch(engineStatus.status()) {
            case 0:
                //fallthrough
            case 4:
                //fallthrough
            case 5:
                sendStopNotification();
                scheduleHandlingExecutor(this);
                break;
            default:
                break;
        }

        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.authority + "] doFlushEnd-");
        return true;
    }

    /**
     * At the start of a flush, a running download is killed with code 517, and the executor is not
     * scheduled, since send becomes false. If the kill throws, send stays true and the executor is
     * scheduled as it is for every other status.
     */
    private boolean handleFlushStart()
    {
        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.authority + "] doFlushStart+");
        boolean send = true;
        switch (engineStatus.status()) {
            case 0:
                try {
                    removeCleanupMessage(this);
                    DownloadThread th = activeThread.get();

                    if (th != null) th.killDownload(517, this);
                    send = false;

                } catch (Exception x) {
                    CnCLogger.Log.d("com.briridor.virtuososdk.DefaultMessageHandler Exception on sending kill", x);

                }
            // otherwise fallthrough
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                CnCLogger.Log.i("Not a valid state for requesting sending kill:" + engineStatus.status());

                break;
            default:
                break;
        }

        CnCLogger.Log.i("com.briridor.virtuososdk.DefaultMessageHandler c[ " + state.authority + "] doFlushStart-");

        if (send) {
            scheduleHandlingExecutor(this);
        }
        return true;
    }


    /**
     * Idle tick: permission requests go out unless the state is cancelled, and a download is
     * requested only in status 1; every other status is logged and ignored.
     */
    private void handleNone() {

        CnCLogger.Log.i("doNone+ status:" + engineStatus.status());
        if(!state.cancelled) sendPermissionRequests();

        switch (engineStatus.status()) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                CnCLogger.Log.i("Not a valid state for requesting download. state:" + engineStatus.status());
                break;
            case 1:
                if(!requestDownload()) {
                    CnCLogger.Log.i("No file provided for download or still blocked");
                }
                break;
            default:
                break;
        }
        CnCLogger.Log.i("doNone-");
    }

    /**
     * Describes one queue entry's pending work as an id plus a priority code; the code decides
     * whether the entry is active, which other entries it blocks, and whether it can be replaced.
     */
    static class DownloadDependency
    {


        public final int id;
        public final int priority;


        /**
         * Clones a download dependency.
         * @param clone The object to clone
         */
        DownloadDependency(DownloadDependency clone) {
            this(clone.id, clone.priority);
        }

        /**
         * Constructor given the id of the entry and the priority for the queue entry
         * @param id The id of the queue entry
         * @param priority The priority value for the queue entry
         */
        DownloadDependency(int id, int priority)
        {
            this.id = id;
            this.priority = priority;
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality uses both id and priority, matching hashCode, so list lookups such as
            // contains or remove on activeDownloads and waitingTasks compare entries by value.
            if (this == o) return true;
            if (o == null) return false;
            return (o instanceof  DownloadDependency) &&
                    (id == ((DownloadDependency) o).id) &&
                    (priority == ((DownloadDependency) o).priority);
        }

        /**
         * Inactive priorities are exactly those for which blocks returns false without checking
         * the other entry, so DependencyPredicate only calls blocks for the remaining priorities.
         */
        public boolean isActive()
        {
            switch(priority)
            {
                case -1:
                    //fallthrough
                case 0:
                    //fallthrough
                case 7:
                    //fallthrough
                case 8:
                    //fallthrough
                case 10:
                    return false;
                default:
                    return true;
            }
        }

        /**
         * Decides whether this entry must wait for other; the switch is on this entry's priority,
         * and other.priority is what gets compared.
         */
        public boolean blocks(DownloadDependency other)
        {
            switch(priority)
            {
                case -1:
                    //fallthrough
                case 0:
                    //fallthrough
                case 7:
                    //fallthrough
                case 8:
                    //fallthrough
                case 10:
                    return false;

                // Priority 9 waits only for a priority 8 entry with the same id; for example,
                // (5,9) is blocked by (5,8) but not by (6,8).
                case 9:
                    return other.priority == 8 && other.id == id;

                // Priority 20 waits for any entry of priority 7, 8, 9, 10 or 30, whatever its id.
                case 20:
                    return other.priority == 8
                            || other.priority == 9
                            || other.priority == 10
                            || other.priority == 7
                            || other.priority == 30;

                // Priority 30 waits for the same set as 20 except other priority 30 entries, so
                // several 30 entries do not block each other.
                case 30:
                    return other.priority == 8
                            || other.priority == 9
                            || other.priority == 10
                            || other.priority == 7;
                default:
                    // Any priority not listed above throws, so an active entry with such a
                    // priority makes DependencyPredicate.isReady throw as well.
                    throw new IllegalArgumentException("Not  A DownloadMessage Type");
            }
        }

        /**
         * Only priority 9 can be replaced; asReplacement must be called only when this returns
         * true.
         */
        public boolean isReplaceable()
        {
            switch(priority)
            {
                case 9:
                    return true;
                default: return false;
            }
        }

        /**
         * The replacement keeps the id and changes priority 9 to 8; for example, (5,9) becomes
         * (5,8), which is exactly the entry that (5,9) itself is blocked by.
         */
        public DownloadDependency asReplacement()
        {
            switch(priority)
            {
                case 9:
                    return new DownloadDependency(id, 8);
                default: throw new IllegalArgumentException("Not a valid replacable identifier: " + priority);

            }
        }


        @Override
        public String toString()
        {
            return "_id : " + Integer.toString(id) + ", " + "Priority : " + Integer.toString(priority);
        }

        @Override
        public int hashCode()
        {
            // Standard 17/31 hash over id and priority, kept consistent with equals.
            int result = 17;
            result = 31 * result + id;
            result = 31 * result + priority;
            return result;
        }

    }

    /**
     * Starts as null, so it must be assigned before any handler runs; every handler dereferences
     * it.
     */
    VirtuosoEngineStatus engineStatus = null;
    
    //Dependency Map
    List<DownloadDependency> activeDownloads = new ArrayList<DownloadDependency>();
    /**
     * Dependencies of running work and of queued work; the equality of DownloadDependency lets
     * entries be found and removed by value.
     */
    List<DownloadDependency> waitingTasks = new ArrayList<DownloadDependency>();

    private Bundle pendingBundle = new Bundle();

    /**
     * Measures throughput as bytes received over time elapsed between calls, with an optional
     * window after which the totals start again.
     */
    static class ThroughputMeter implements DownloaderInterfaces.IThroughput {
        private double totalBytes = 0;
        private long elapsedMillis = 0;
        private long lastTime = 0;
        /**
         * The default of Long.MAX_VALUE means the measurement never restarts unless a limit is
         * given.
         */
        private long limitMillis = Long.MAX_VALUE;

        /**
         * Default constructor, basic
         */
        ThroughputMeter() {}

        /**
         * Construction with a limit to the duration over which throughput will be calculated.  When
         * the limit value is reached, bytes received and elapsed millis are both cleared so the
         * calculation is effectively restarted again for the new range.
         *
         * @param limit The limit period, in milliseconds
         */
        ThroughputMeter(long limit) {
            limitMillis = limit;
        }

        /**
         * Should be called before the first addBytes; while lastTime is still 0, the first
         * interval counts from the epoch.
         */
        public void markStart() {
            lastTime = new Date().getTime();
        }

        synchronized public void addBytes(long bytes) {
            long newTime = new Date().getTime();
            // check whether we need to restart the measurement
            if (elapsedMillis >= limitMillis) {
                totalBytes = 0;
                elapsedMillis = 0;
            } else {
                // Each call adds the time since the previous call or markStart; calls are not
                // required to be evenly spaced.
                elapsedMillis += newTime - lastTime;
                totalBytes += bytes;
            }
            lastTime = newTime;
        }

        @Override
        public double mbs() {
            double secs = elapsedMillis / 1000.0;  // millis to seconds
            if (elapsedMillis > 0) {
                // 131072 bytes is one megabit (1024 x 1024 bits / 8), so 1,310,720 bytes over 2000
                // ms gives 10 / 2.0 = 5.0 Mbit/s.
                return ( totalBytes / 131072 ) / secs; // bytes to Mbits
            }
            return 0;
        }

        /**
         * Clears the totals but not lastTime, so the next addBytes still counts time from the last
         * call or markStart.
         */
        public void reset() {
            elapsedMillis = 0;
            totalBytes = 0;
        }
    }

}
