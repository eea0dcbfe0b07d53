/*
 * Runs the download engine as an Android service and connects it to the content provider, the
 * system monitors, client broadcasts and backplane server requests. onCreate reads the authority
 * from manifest metadata and builds the settings, assets, registry and storage helpers. It then
 * creates DownloaderImpl with DownloadObserver, which turns engine callbacks into queue writes,
 * events and client broadcasts, and DownloadProvider, which hands out the next item and the quota
 * limits. EnvironmentObserver relays battery, connectivity and wifi checks to the engine, and
 * content observers plus broadcast handlers, reached through the static dispatcher behind
 * ServiceMessageReceiver, drive it from outside. Foreground state lives in static foregroundActive
 * and foregroundCount: start, resume and handler paths add holds and idle paths release them.
 * onDestroy unregisters receivers before releaseResources nulls the fields they use, and after
 * that the binder stub answers with defaults.
 */
package com.briridor.virtuososdk.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.briridor.VirtuosoSDK;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.backplane.DeregisterDeviceRequest;
import com.briridor.virtuososdk.backplane.DeviceRequest;
import com.briridor.virtuososdk.backplane.DownloadEndPermissionRequest;
import com.briridor.virtuososdk.backplane.LogEvents;
import com.briridor.virtuososdk.backplane.RegisterRequest;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.backplane.SubscribeRequest;
import com.briridor.virtuososdk.backplane.SubscriptionsRequest;
import com.briridor.virtuososdk.backplane.SyncRequest;
import com.briridor.virtuososdk.backplane.UnsubscribeRequest;
import com.briridor.virtuososdk.backplane.ValidateRequest;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.EventInstance;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadEnds;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.download.DownloaderInterfaces;
import com.briridor.virtuososdk.download.DownloaderInterfaces.IDownloader;
import com.briridor.virtuososdk.download.DownloaderInterfaces.IDownloaderCleanupObserver;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.interfaces.toolkit.Assets;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFeed;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.manager.FileManager;
import com.briridor.virtuososdk.manager.IntegrityManager;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.BatteryMonitor.IBatteryObserver;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor;
import com.briridor.virtuososdk.monitor.ConnectivityMonitor.IOnConnectivityChangeObserver;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor;
import com.briridor.virtuososdk.monitor.LocalWifiMonitor.IWifiCheckObserver;
import com.briridor.virtuososdk.queue.QueueManager;
import com.briridor.virtuososdk.service.BroadcastReceiverMessageHandler.BaseBroadcastHandler;
import com.briridor.virtuososdk.subscriptions.SubscriptionsManager;
import com.briridor.virtuososdk.utility.ClientStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.Pinger;
import com.briridor.virtuososdk.utility.VirtuosoClock;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Main Virtuoso SDK Service
 * 
 */
public class VirtuosoService extends Service {
	
	/**
	 * onBind hands this single stub to every client. onCreate links it to this service and
	 * releaseResources unlinks it, so calls that arrive outside that window reach the null guards
	 * in each stub method.
	 */
	private final VirtuosoServiceStub binder = new VirtuosoServiceStub();
	
	/**
	 * Static nested class, so it keeps no implicit reference to the service; the only link is
	 * iService, which setService replaces. While iService is null, every method returns 0 or does
	 * nothing.
	 */
	private static class VirtuosoServiceStub extends IVirtuosoService.Stub {
		private VirtuosoService iService;
		public void setService(final VirtuosoService service) {
			iService = service;
		}
        @Override
        public int state() {
            if (iService == null)
                return 0;
            return iService.downloader.state();
        }

        @Override
        public void pauseDownloads() throws RemoteException {
            if (iService == null) {
                return;
            }
            CnCLogger.Log.d("pauseDownloads");
            // leaveForegroundOnPause runs before the engine pauses, so the foreground hold can be
            // dropped as part of the same call. The registry then stores "2" under
            // downloader_init_state, the same key that resumeDownloads sets to "1", so the chosen
            // state persists in the provider.
            iService.leaveForegroundOnPause();
            iService.downloader.Pause();
            RegistryInstance reg = new RegistryInstance(iService.contentResolver, iService.authority);
            reg.set("downloader_init_state", "2");
        }

        @Override
        public void resumeDownloads() throws RemoteException {
            if (iService == null) {
                return;
            }
            CnCLogger.Log.d("resumeDownloads");
            final BackplaneSettings settings = BackplaneSettings.getInstance(CommonUtil.getApplicationContext(), iService.authority);
            // The foreground hold comes back only when authentication status is 1 and downloads
            // are enabled. A forced backplane sync without a wake lock is started only when
            // backplane status is 3 and the feature is not disabled. After that the engine resumes
            // and "1" is stored.
            if (settings.getAuthenticationStatus() == 1 && settings.getDownloadEnabled()) {
                iService.resumeForegroundOnResume();
            }
            if (settings.getBackplaneAuthenticationStatus() == 3 && !settings.getBackplaneFeatureDisabled()) {
                iService.startBackplaneSync(false, true);
            }
            iService.downloader.Resume();
            RegistryInstance reg = new RegistryInstance(iService.contentResolver, iService.authority);
            reg.set("downloader_init_state", "1");
		}

        @Override
        public double getCurrentThroughput() throws RemoteException {
            if (iService == null) {
                return 0;
            }
            // The three throughput getters differ only in which engine measure they read, and each
            // converts it with mbs(); unbound stubs report 0.
            return iService.downloader.currentThroughput().mbs();
        }

        @Override
        public double getWindowedThroughput() throws RemoteException {
            if (iService == null) {
                return 0;
            }
            return iService.downloader.windowedThroughput().mbs();
        }

        @Override
        public double getOverallThroughput() throws RemoteException {
            if (iService == null) {
                return 0;
            }
            return iService.downloader.overallThroughput().mbs();
        }

        @Override
        public void setTestSettings(Bundle settings) throws RemoteException {
            if (iService == null) {
                return;
            }
            // The bundle goes to the engine unchanged, and resetTestSettings below clears it again
            // through clearTestSettings.
            iService.downloader.setTestSettings(settings);
            
        }

        @Override
        public void resetTestSettings() throws RemoteException {
            if (iService == null) {
                return;
            }
            iService.downloader.clearTestSettings();
        }
		
	}

    /**
     * One clock is shared by every instance and by the static system receiver. mClock creates it
     * lazily, and compareAndSet keeps only the first clock when two threads race on the first
     * call.
     */
    private static AtomicReference<VirtuosoClock> clockRef = new AtomicReference<VirtuosoClock>(null);
    private ConnectivityMonitor connectivityMonitor;
    private BatteryMonitor batteryMonitor;
    private DownloaderInterfaces.IDownloader downloader;
    private LocalWifiMonitor wifiMonitor = null;
    private Pinger pinger;
    private String provider = null;
    private CpuMonitor cpuMonitor = null;
    /**
     * Set by handleStartIntent. onBind reads it to decide whether to broadcast to the app's
     * service starter class first.
     */
    private boolean started = false;
    /**
     * Counts BackplaneSync runs across instances. A run that sees 12 or more syncs regardless of
     * subscriptions and sets the count back to 0.
     */
    private static long syncCounter = 0;

    /**
     * Engine callback sink. It writes the engine's copy of an asset into the download queue,
     * records events, sends end-permission reports and rebroadcasts progress to the client
     * receiver class.
     */
    class DownloadObserver implements DownloaderInterfaces.DownloaderObserver {

        @Override
        public void downloadUpdate(IDownloader aDownloader, int aType, Parcelable aParcel) {
            // aType picks the callback kind as handled below: 0 engine status, 1 start, 2 and 37
            // progress, 3 completion, 16 removal. Types 4 and 6 through 15 are ignored, and any
            // other type is logged.
            switch(aType) {
            case 0: {
                // engine status update
                Bundle statusBundle = (Bundle)aParcel;
                VirtuosoEngineStatus engineStatus = (VirtuosoEngineStatus) statusBundle.getParcelable("download_update_data");
                CnCLogger.Log.d("Got status " + engineStatus.status());
                boolean reportFile = false;
                switch (engineStatus.status()) {
                case 1:
                    // Status 1 with this extra returns at once, so neither broadcastStatus nor the
                    // stop notification below is sent for it.
                    if (engineStatus.extras().getBoolean("forceIdleOnNewItemAfterDeleteDuringIdle")) {
                        CnCLogger.Log.d("Got EXTRA_DELETION_DURING_IDLE_FORCED_NEW_IDLE");
                        return;
                    }
                    break;
                case 4: {
                    Bundle failureExtras = engineStatus.extras();
                    if (failureExtras != null) {
                        int reason = failureExtras.getInt("failure_reason");
                        // Failure reasons 4 and 5 post a storage retry message. It fires after
                        // MESSAGE_DELAY_STORAGE_RETRY (5000 ms) and keeps re-posting until storage
                        // reports free space.
                        if (reason == 5 || reason == 4) {
                            scheduleStorageRetry();
                        }
                    }
                    // Statuses 4 and 5 both go through the per-file reporting block below. Status
                    // 5 takes the errored path and status 4 the blocked path.
                    reportFile = true;
                    break;
                }
                case 5:
                    reportFile = true;
                    break;
                default:
                    break;
                }

                if (reportFile) {
                    CnCLogger.Log.d("Got error status");
                    IAsset statusAsset = (IAsset) engineStatus.extras().getParcelable("virtuoso_file");
                    IIdentifier current = null;
                    if (statusAsset == null) {
                        CnCLogger.Log.v("Null File sent when reporting update");
                    } else {
                        // A file at status 5 with nothing written gets its stored location
                        // cleared: the file path for type 1 and the base directory for type 4.
                        // getItemBundle regenerates the path before the item is handed out again.
                        if (statusAsset.getDownloadStatus() == 5 && statusAsset.getCurrentSize() <= 0.0) {
                            CnCLogger.Log.d("***** Resetting file path");
                            if (statusAsset.getType() == 1) {
                                ((IEngVFile) statusAsset).setFilePath("");
                            } else if (statusAsset.getType() == 4) {
                                ((IEngVSegmentedFile) statusAsset).setLocalBaseDir("");
                            }
                        }
                        // A null result means the asset is no longer stored. Error handling is
                        // then skipped, and the extra is overwritten with null before the
                        // broadcast.
                        current = assets.get(statusAsset.getId());
                    }
                    if (current != null) {
                        if (5 == engineStatus.status()) {
                            handleFileErrored(aDownloader, (IEngVAsset) statusAsset);
                        } else {
                            handleFileBlocked(aDownloader, (IEngVAsset) statusAsset);
                            // A blocked file is saved non-silently after its event is recorded,
                            // while errored files are saved inside handleFileErrored through
                            // markErrored.
                            saveFileState((IEngVIdentifier) statusAsset, false);
                        }
                        // The asset is read again after handling, so the status bundle carries the
                        // stored copy, including a raised error count, rather than the engine's
                        // copy.
                        current = assets.get(statusAsset.getId());
                    }
                    engineStatus.extras().putParcelable("virtuoso_file", current);
                    statusBundle.putParcelable("download_update_data", engineStatus);
                }

                aDownloader.broadcastStatus();

                // Status 6 re-verifies the license. A non-zero error marks the license invalid,
                // unless the backplane feature is disabled, and hands the error to
                // handleLicenseError, which schedules a retry for errors 10 and 4. A zero error
                // asks the engine for a new item.
                if (engineStatus.status() == 6) {
                    Common.LicenseError licenseState = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();
                    if (licenseState.getError() != 0) {
                        if (!backplaneSettings.getBackplaneFeatureDisabled()) {
                            backplaneSettings.setInvalidLicense();
                        }
                        handleLicenseError(licenseState.getError());
                    } else {
                        downloader.NewItem();
                    }
                }

                // Statuses 1 to 6 send a client notification and every branch of this switch
                // returns. Status 2 uses the .NOTIFICATION_DOWNLOADS_PAUSED suffix and the others
                // use .NOTIFICATION_DOWNLOAD_STOPPED.
                switch (engineStatus.status()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6: {
                    Bundle notification = new Bundle();
                    Bundle stopExtras = engineStatus.extras();
                    String uuid = "";
                    boolean issueNotification = true;
                    if (stopExtras != null) {
                        // The DO_NOT_ISSUE_STOP_NOTIFICATON key suppresses the broadcast. With no
                        // extras at all, the notification is still sent, but without a file or a
                        // stop reason.
                        issueNotification = !stopExtras.containsKey("DO_NOT_ISSUE_STOP_NOTIFICATON");
                        if (issueNotification) {
                            IIdentifier stoppedFile = (IIdentifier) stopExtras.getParcelable("virtuoso_file");
                            if (stoppedFile != null) {
                                uuid = stoppedFile.getUuid();
                                notification.putParcelable("notification_file", stoppedFile);
                            }
                            notification.putInt("notification_download_stop_reason", stopExtras.getInt("failure_reason"));
                        }
                    }
                    if (issueNotification) {
                        // The queue size is read at send time, so it reflects any errored or
                        // removed items handled earlier in this callback.
                        notification.putInt("notification_num_queued_files", assets.getDownloadQueue().size());
                        notification.putInt("notification_engine_status", engineStatus.status());
                        String suffix = ".NOTIFICATION_DOWNLOAD_STOPPED";
                        if (engineStatus.status() == 2) {
                            suffix = ".NOTIFICATION_DOWNLOADS_PAUSED";
                        }
                        CnCLogger.Log.v("com.briridor.virtuososdk.NOTIFICATION SEND notification: ["
                                + aDownloader.authority() + suffix + "] for file [" + uuid + "]");
                        CommonUtil.Broadcasts.sendBroadcast(aDownloader.authority() + suffix, notification, VirtuosoContentBox.ClientMessageReceiver.class);
                    }
                    return;
                }
                default:
                    return;
                }
            }
            // Start handling updates the queue only when the asset still exists, but the start
            // broadcast goes out either way with the engine's parcel.
            case 1:
                Bundle bundle = (Bundle)aParcel;
                Parcelable parcel = bundle.getParcelable("download_update_data");
                IIdentifier file = (IIdentifier)parcel;
                IIdentifier f = assets.get(file.getId());
                if (f != null) {
                    // dont do this if the file is gone.
                    doDownloadStart(file, bundle, aDownloader);
                }
                int qsize = assets.getDownloadQueue().size();
                Bundle b = new Bundle();
                b.putParcelable("notification_file", parcel);
                b.putInt("notification_num_queued_files", qsize);
                CommonUtil.Broadcasts.sendBroadcast(aDownloader.authority() + ".NOTIFICATION_DOWNLOAD_START", b, VirtuosoContentBox.ClientMessageReceiver.class);
                break;
            case 2:
            case 37:
                bundle = (Bundle)aParcel;
                parcel = bundle.getParcelable("download_update_data");
                file = (IIdentifier)parcel;
                boolean shouldUpdate = true;
                // contentstate is read from the queue by id. The null check comes first, so a
                // missing file never reaches the lookup.
                if (file == null || ((Assets.Queue)assets.getQueue()).contentstate(file.getId())!= 0) {
                    // The file is in process of being removed.
                    shouldUpdate = false;
                }
                if (shouldUpdate) {
                    // Type 37 saves even while the engine is in state 2 (the save is then silent)
                    // and sends no broadcast. Type 2 saves and broadcasts only outside state 2.
                    if (37 == aType) {
                        doDownloadUpdate(file, false, bundle, aDownloader, true);
                    }
                    else if (aDownloader.state() != 2) {
                        // Only save and notify when the downloader is not paused.
                        doDownloadUpdate(file, false, bundle, aDownloader, true);
                        int qsize2 = assets.getDownloadQueue().size();
                        Bundle b2 = new Bundle();
                        b2.putParcelable("notification_file", parcel);
                        b2.putInt("notification_num_queued_files", qsize2);
                        CommonUtil.Broadcasts.sendBroadcast(aDownloader.authority() + ".NOTIFICATION_DOWNLOAD_UPDATE", b2, VirtuosoContentBox.ClientMessageReceiver.class);
                    }
                }
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                break;
            case 3:
                bundle = (Bundle)aParcel;
                parcel = bundle.getParcelable("download_update_data");
                IAsset a = (IAsset)parcel;
                // Completion is handled only for stored assets. When the stored or incoming status
                // is 11, the incoming copy is forced to 11, a type 1 size is zeroed and the file
                // is removed from disk with content state 3, yet it is still saved through the
                // completion path and broadcast as complete.
                IIdentifier current = assets.get(a.getId());
                if (current != null) {
                    if (((IEngVAsset)current).getDownloadStatus() == 11 || a.getDownloadStatus() == 11) {
                        ((IEngVAsset)a).setDownloadStatus(11);
                        if (a.getType() == 1)
                            ((IEngVFile)a).setCurrentSize(0.0);
                        doRemoveFileFromDisk(a, aDownloader.authority(), true, false, true, 3);
                    }
                    doDownloadUpdate(a, true, bundle, aDownloader);
                    b = new Bundle();
                    b.putParcelable("notification_file", parcel);
                    CommonUtil.Broadcasts.sendBroadcast(aDownloader.authority() + ".NOTIFICATION_DOWNLOAD_COMPLETE", b, VirtuosoContentBox.ClientMessageReceiver.class);
                }
                break;
            case 16:
                bundle = (Bundle)aParcel;
                IIdentifier vf = (IIdentifier) bundle.getParcelable("virtuoso_file");
                // Without a file there is nothing to delete directly. Notifying /assets/deletion
                // wakes PermissionCheckObserver, which resets MAD permissions and resumes the
                // engine.
                if (null == vf) {
                    CnCLogger.Log.w("EItemDownloadRemoved called with no file as extra data. signalling deletion run");
                    contentResolver.notifyChange(Uri.parse("content://"+ authority + "/assets/deletion"), null);
                    break;
                }
                IEngVAsset eva = (IEngVAsset) vf;
                // Content state is 2 for a remote removal and 1 otherwise, and status 11 overrides
                // it to 3. A status outside the listed cases returns before anything is removed
                // from disk.
                int contentState = bundle.containsKey("INTERNAL_FILE_REMOVED_REMOTE") ? 2 : 1;
                
                switch (eva.getDownloadStatus()) {
                case 5:
                case 6:
                case 7:
                case 3:
                case 4:
                    //keep the error code for extra information
                    CnCLogger.Log.i("Download Completed with error removing file as requested");
                    break;
                case 10:
                    //keep the completed status and remove the file set as removed
                    CnCLogger.Log.i("Download Completed removing file on disk");
                    break;
                case 1:
                case 2:
                case 15:
                    CnCLogger.Log.i("no error on file removing it from disk");
                    break;
                case 11:
                    contentState = 3;
                    CnCLogger.Log.i("expired file removing it only from disk");
                    break;
                case 17:
                case 14:
                case 13:
                case 16:
                    CnCLogger.Log.i("asset permission denied on file removing it from disk");
                    break;
                default:
                    CnCLogger.Log.e("ILLEGAL STATE: unhandled file error condition.");
                    return;
                }
                
                // Remove the file from disk.
                doRemoveFileFromDisk(vf, aDownloader.authority(), true, bundle.containsKey("INTERNAL_FILE_REMOVED_REMOTE"), true, contentState);
                
                break;
            default:
                CnCLogger.Log.e("unhandled download callback type " + aType);
            }
        }

        @Override
        public synchronized void quotaUpdate(IDownloader aDownloader, Bundle aBundle) {
            // Usage data is taken from the bundle.
            
            if (aBundle == null) {
                return;
            }

            // Only bearer 2 updates the quota; a missing bearer key reads as 0 and is ignored.
            int bearer = aBundle.getInt("bearer", 0);
            // Cellular not always involved.
            if (2 == bearer) {
                // Add in the usage provided to storage and update to UI
                double currentQuota = CommonUtil.usedCellQuota(registry);
                int incrementBy = aBundle.getInt("bearer_data_usage", 0);
                double newTotal = currentQuota + incrementBy;      
                registry.set("cell_quota_used", ""+ newTotal);
                CnCLogger.Log.dev("UPDATED CELLQUOTA USAGE");
                storageInfo.update();
            }
        }

        @Override
        public void segmentsComplete(IDownloader downloader, Bundle bundle) {
            // Segment completion is not broadcast while the engine is in state 2. Otherwise the
            // bundle is stamped with the authority under the client package key and sent to the
            // client receiver.
            if (downloader.state() == 2) {
                return;
            }
            
            bundle.putString("com.briridor.virtuososdk.client.pckg", downloader.authority());
            CommonUtil.Broadcasts.sendBroadcast(downloader.authority()+ "." + "virtuoso.intent.action.INTENT_SEGMENT_COMPLETE_CALLBACK", bundle, VirtuosoContentBox.ClientMessageReceiver.class);
        }

        @Override
        public void hlsProgressUpdate(IDownloader downloader, Bundle b, boolean silent) {

            // Progress for an asset no longer stored is dropped. The save is silent when the
            // engine is in state 2 or the caller asked for silence, and the broadcast is sent only
            // when neither holds.
            IEngVSegmentedFile vf = (IEngVSegmentedFile) b.getParcelable("virtuoso_file");
            IIdentifier f = assets.get(vf.getId());
            if (f != null) {
                saveFileState(vf, (downloader.state() == 2 || silent));
                if (downloader.state() != 2 && !silent) {
                    int qsize = assets.getDownloadQueue().size();
                    Bundle bnd = new Bundle();
                    bnd.putParcelable("notification_file", vf);
                    bnd.putInt("notification_num_queued_files", qsize);
                    CommonUtil.Broadcasts.sendBroadcast(downloader.authority() + ".NOTIFICATION_DOWNLOAD_UPDATE", bnd, VirtuosoContentBox.ClientMessageReceiver.class);
                }
            }
        }
        
        @Override
        public void saveFileState(IDownloader downloader, Bundle bundle, boolean silent) {
            // Engine-facing entry point: it takes the file from the "virtuoso_file" extra and
            // delegates to the private overload.
            IEngVIdentifier file = (IEngVIdentifier)bundle.getParcelable("virtuoso_file");
            saveFileState(file, silent);
        }
        
        /**
         * updateFromDownloader writes the engine's copy into the download queue, and silent is
         * passed through to it unchanged.
         */
        private void saveFileState(IEngVIdentifier file, boolean silent) {
            // This is really a download progress update. 
            assets.getDownloadQueue().updateFromDownloader((IEngVAsset)file, silent);
        }
                
        private void doDownloadUpdate(IIdentifier file, boolean complete, Bundle bundle, IDownloader aDownloader) {
            doDownloadUpdate(file, complete, bundle, aDownloader, false);
        }
        
        /**
         * Three outcomes. A completed file goes through handleFileComplete. A forced save writes
         * the file, silently when the engine is in state 2. Otherwise only the queue URI is
         * notified, so observers refresh without a write.
         */
        private void doDownloadUpdate(IIdentifier file, boolean complete, Bundle bundle, IDownloader aDownloader, boolean forceSave) {
            if (complete) {
                handleFileComplete(aDownloader, (IEngVAsset)file, bundle);
            } else if (forceSave) {
            	saveFileState((IEngVIdentifier) file, (aDownloader.state() == 2));
            } else {
                // this is just a state change
                VirtuosoService.this.getApplicationContext().
                getContentResolver().notifyChange(assets.getQueue().CONTENT_URI(), null);
            }
        }

        /**
         * Completion time is stored in seconds, for example 1700000000123 ms becomes 1700000000.
         * After markComplete, ACTION_PROCESS_EXPIRY is broadcast to the service receiver so expiry
         * and alarms are recomputed with the new completion time.
         */
        private void handleFileComplete(IDownloader aDownloader, IEngVAsset file, Bundle bundle) {
            file.setPending(false);
            final Date d  = new Date();
            file.setCompletionTime(d.getTime()/1000);
            assets.getDownloadQueue().markComplete(file);
            CommonUtil.Broadcasts.sendBroadcast(aDownloader.authority() + "." + "virtuoso.intent.action.ACTION_PROCESS_EXPIRY", ServiceMessageReceiver.class);
            // A permission code of 0 or more means a "COMPLETE" end report is due. The request
            // runs on a new thread while this thread waits on the latch, so the rest of completion
            // handling continues only after the request, and any fallback insert, has finished.
            if (file.getDownloadPermissionCode() >=0) {
                final CountDownLatch cdl = new CountDownLatch(1);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        DownloadEndPermissionRequest dlr = new DownloadEndPermissionRequest(getApplicationContext(), authority, file.getAssetId(), file.getUuid(), "COMPLETE");
                        dlr.executeToJson(getApplicationContext(), new Bundle());
                        // A failed report is stored in OutstandingDownloadEnds with asset id, uuid
                        // and reason; an insert failure is only logged. An interrupt while waiting
                        // is swallowed and processing goes on.
                        if (!dlr.requestSuccessful()) {
                            try {
                                ContentValues cv = new ContentValues();
                                cv.put("assetId", file.getAssetId());
                                cv.put("uuid", file.getUuid());
                                cv.put("reason", dlr.getReason());
                                getContentResolver().insert(OutstandingDownloadEnds.Columns.CONTENT_URI(authority), cv);
                            } catch (Exception e)
                            {
                                CnCLogger.Log.e("could not add a Download End Permission request for " + file.getAssetId());
                            }
                        }
                        cdl.countDown();
                    }}).start();
                try {
                    cdl.await();
                } catch (InterruptedException e) {
                    // ignored
                }
            }
            CnCLogger.Log.dev("+handleFileComplete");
            // Auto-created files trigger a QueueManager scan once they complete.
            if (file.autoCreated()) {
                CnCLogger.Log.dev("+handleFileComplete + file is autocreated, starting scan.");
                QueueManager qm = new QueueManager(VirtuosoService.this.getApplicationContext(), authority);
                qm.scan();
            }
        }

        private void doDownloadStart(IIdentifier file, Bundle bundle, IDownloader aDownloader) {
            handleFileStart(aDownloader, (IEngVAsset)file);
        }

        /**
         * Marks the file status 2 and saves it non-silently. The boolean result is always false.
         */
        private boolean handleFileStart(IDownloader aDownloader, IEngVAsset file) {
            file.setDownloadStatus(2);
            assets.getDownloadQueue().updateFromDownloader(file, false);
            return false;
        }
        
        
        /**
         * Statuses 12, 13, 14, 16 and 17 record a download_limit_reached event tagged cellular or
         * wifi. Through getBlockedEventReason, 13 becomes account, 14 asset, 17 copies, and 12 and
         * 16 become external.
         */
        private void handleFileBlocked(IDownloader aDownloader, IEngVAsset file) {

            int status = file.getDownloadStatus();
            if ( 13 == status || 17 == status
                    || 14 == status || 16 == status
                    || 12 == status ) {
                EventInstance instance = new EventInstance(getApplicationContext(), authority);
                String type = CommonUtil.NetworkHelpers.isCell(getApplicationContext()) ? "cellular" : "wifi";
                IEngVEvent event = InterfaceFactory.virtuosoEvent("download_limit_reached", file.getAssetId(), type);
                event.setData(getBlockedEventReason(status));
                instance.addEvent(event);
            }
        }
        
        /**
         * Error counting covers only types 1 and 4. Example: count 1 becomes 2, but permission
         * codes -62 and -64 jump straight to MAX_DOWNLOAD_ERRORS, so the item counts as maxed at
         * once.
         */
        private void handleFileErrored(IDownloader aDownloader, IEngVAsset file) {
            // If this file has a permission code, it originates from Backplane and must be reported
            int downloadPermissionCode = file.getDownloadPermissionCode();

            // For Files and HLS increment the error count, except for the Backplane codes
            // which max out the error count instead.
            if (file.getType() == 1 || file.getType() == 4) {
                if (downloadPermissionCode != -62 &&
                        downloadPermissionCode != -64
                        ) {
                    file.setErrorCount(file.getErrorCount() + 1);
                } else {
                    file.setErrorCount(DownloaderImpl.MAX_DOWNLOAD_ERRORS.intValue());
                }
            }

            final int filestatus = file.getDownloadStatus();
            // The same end report as on completion, with reason "DOWNLOAD ERROR:" plus the status,
            // for example "DOWNLOAD ERROR:5". Setting the code to -1 afterwards keeps a later
            // failure of the same file from sending it again.
            if (downloadPermissionCode >=0) {
                final CountDownLatch cdl = new CountDownLatch(1);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        DownloadEndPermissionRequest dlr = new DownloadEndPermissionRequest(getApplicationContext(), authority, file.getAssetId(), file.getUuid(), "DOWNLOAD ERROR:" + filestatus);
                        dlr.executeToJson(getApplicationContext(), new Bundle());
                        if (!dlr.requestSuccessful()) {
                            try {
                                ContentValues cv = new ContentValues();
                                cv.put("assetId", file.getAssetId());
                                cv.put("uuid", file.getUuid());
                                cv.put("reason", dlr.getReason());
                                getContentResolver().insert(OutstandingDownloadEnds.Columns.CONTENT_URI(authority), cv);
                            } catch (Exception e)
                            {
                                CnCLogger.Log.e("could not add a Download End Permission request for " + file.getAssetId());
                            }
                        }
                        cdl.countDown();
                    }}).start();
                try {
                    cdl.await();
                } catch (InterruptedException e) {
                    // ignored
                }
                file.setDownloadPermissionCode(-1);
            }

            // markErrored saves the file first. The error event is recorded only once the count
            // reaches MAX_DOWNLOAD_ERRORS.
            assets.getDownloadQueue().markErrored(file);
            if (file.getErrorCount() >= DownloaderImpl.MAX_DOWNLOAD_ERRORS.intValue()) {
                EventInstance instance = new EventInstance(getApplicationContext(), authority);
                String id = "download_error";
                final String type = CommonUtil.NetworkHelpers.isCell(getApplicationContext()) ? "cellular" : "wifi";
                IEngVEvent event = InterfaceFactory.virtuosoEvent(id, file.getAssetId(), type);
                // The switch only picks the event text from the status. Statuses 13, 14, 16 and 17
                // replace the event with download_limit_reached and its blocked reason, and 12 or
                // any unlisted status gets no text. The current size, cast to long, is then passed
                // to setData before the event is added.
                switch (filestatus) {
                case 1:
                    event.setData("Download Pending: VirtuosoService(" + Long.toString(filestatus) + ")");
                    break;
                case 0:
                    event.setData("Download Not Pending: VirtuosoService(" + Long.toString(filestatus) + ")");
                    break;
                case 2:
                    event.setData("Downloading: VirtuosoService(" + Long.toString(filestatus) + ")");
                    break;
                case 3:
                    event.setData("Network Error: VirtuosoService(" + Long.toString(filestatus) + ")");
                    break;
                case 4:
                    event.setData("Reachability Error(File or Network Not Reachable): VirtuosoService(" + Long.toString(filestatus) + ")");
                    break;
                case 5:
                    event.setData("File Copy Error: VirtuosoService(" + Long.toString(filestatus) + ")");
                    break;
                case 6:
                    event.setData("MIME Mismatch: VirtuosoService(" + Long.toString(filestatus) + ")");
                    break;
                case 7:
                    event.setData("File Size Mismatch: VirtuosoService(" + Long.toString(filestatus) + ")");
                    break;
                case 11:
                    event.setData("Asset Expired: VirtuosoService(" + Long.toString(filestatus) + ")");
                    break;
                case 10:
                    event.setData("Download Complete: VirtuosoService(" + Long.toString(filestatus) + ")");
                    break;
                case 17:
                case 14:
                case 13:
                case 16:
                	id = "download_limit_reached";
                	event = InterfaceFactory.virtuosoEvent(id, file.getAssetId(), type);
                	event.setData(getBlockedEventReason(filestatus));
                	break;
                default:
                    break;
                }

                event.setData((long)file.getCurrentSize());
                instance.addEvent(event);
            }
        }

        /**
         * Builds a deletion request and hands it to the file manager, which carries out the
         * removal.
         */
        private void doRemoveFileFromDisk(IIdentifier vfile, String authority, boolean notify, boolean isRemote,
                boolean markRemoved, int contentState) {
            fileManager.remove(FileDeletionObject(vfile, authority, notify, isRemote, markRemoved, contentState));
        }

        /**
         * Returns null for a null item. The path is the base directory for type 4, the internal
         * file path for type 1 and null for anything else. The item is cast to IAsset for the
         * asset id, so it must be an asset.
         */
        private FileManager.FileDeletionObject FileDeletionObject(IIdentifier aItem, String authority, boolean notify,
                boolean isRemote, boolean markRemoved, int contentState) {
            if (aItem == null) {
                return null;
            }
            String path = null;
            if (aItem.getType() == 4) {
                path = ((IEngVSegmentedFile) aItem).getLocalBaseDir();
            } else if (aItem.getType() == 1) {
                path = ((IEngVFile) aItem).internalFilePath();
            }
            FileManager.FileDeletionObject deletion = fileManager.new FileDeletionObject();
            deletion.mAuthority = authority;
            deletion.mContext = getApplicationContext();
            deletion.mFileName = path;
            deletion.mId = aItem.getId();
            deletion.mNotify = notify;
            deletion.mUuid = aItem.getUuid();
            // isRemote selects the remote deletion reason; every other caller's removal counts as
            // a user deletion.
            deletion.mDeleteReason = isRemote ? FileManager.DELETION_REASON_REMOTE : FileManager.DELETION_REASON_USER;
            deletion.mState = contentState;
            deletion.mOnCompleteSetRemoved = markRemoved;
            deletion.mAssetId = ((IAsset) aItem).getAssetId();
            return deletion;
        }

	}

    private DownloadObserver downloadObserver;
    
    /**
     * Maps a blocked status to the event text: 13 account, 14 asset, 17 copies, and any other
     * status, such as 12 or 16, external.
     */
    private String getBlockedEventReason(int filestatus) {
        String reason = "external";
        switch (filestatus) {
        case 13:
            reason = "account";
            break;
        case 14:
            reason = "asset";
            break;
        case 17:
            reason = "copies";
            break;
        }

        return reason;
    }
    
	/**
	 * The engine's source for the next item, quotas and progress settings. Its collaborators come
	 * from onCreate and are kept for the life of the provider, so a recreated engine reuses the
	 * same provider.
	 */
	class DownloadProvider implements DownloaderInterfaces.DownloadProvider {

	    DownloadProvider(Settings settings, RegistryInstance registry, Assets asset, ContentResolver resolver, ClientStorageInfo storage) {
	        mResolver = resolver;
	        mSettings = settings;
	        mRegistry = registry;
	        mAssetManager = asset;
	        mStorageInfo = storage;
	    }
	    
        @Override
        public void SetExpired() {
            expireContent();
        }

        @Override
        public double getAllowedStorageQuota(IDownloader aDownloader) {
            return getAllowedStorageQuota();
        }

        @Override
        public double getAllowedCellQuota(IDownloader aDownloader) {
            return getAllowedCellQuota();
        }
        
        /**
         * Storage info is refreshed before each read, so the quota reflects free space at the
         * moment of the call.
         */
        public double getAllowedStorageQuota() {
            // The storage may have changed, update it
            mStorageInfo.update();
            return mStorageInfo.getAvailable();
        }

        public double getAllowedCellQuota() {
            CnCLogger.Log.v("getAllowedCellQuota.");
            mStorageInfo.update();
            // A negative configured cellular quota means none is set, so available storage is the
            // limit. Otherwise availableCellQuota derives it from the registry's used amount and
            // the settings.
            if (mSettings.getCellularDataQuota() < 0) {
                // Has not been set so simply use the storage value
                return mStorageInfo.getAvailable();
            } else {
                // Base it on the quota.
                return CommonUtil.availableCellQuota(mRegistry, mSettings);
            }
        }

        @Override
        public Bundle getItemBundle(IDownloader aDownloader) {
            return getItemBundle();
        }
        
        /**
         * Asks the queue for the next download. When there is none, the bundle either stays null
         * or flags that only blocked items remain, and the foreground hold is released. When there
         * is one, the bundle carries the item, its limits and progress settings, and the
         * foreground hold may be taken.
         */
        public Bundle getItemBundle() {
            IIdentifier file = mAssetManager.getDownloadQueue().getNextDownload();
            Bundle bundle = null;
            boolean shouldExitForeground = false;
            if (file == null) {
                int qSize = mAssetManager.getDownloadQueue().size();
                int erroredFiles = mAssetManager.getDownloadQueue().maxErroredCount();
                int noAccountCount = mAssetManager.getDownloadQueue().deniedAccountCount();
                int noAssetCount = mAssetManager.getDownloadQueue().deniedAssetCount();
                int noCopiesCount = mAssetManager.getDownloadQueue().deniedAssetCopiesCount();

                // Example: qSize 3, errored 2, denied by account 1 gives 3 <= 3, so
                // JUST_MAX_ERRED_ITEMS and the _WITH_MDA key are set. An empty queue (qSize 0) or
                // a queue with other waiting items returns null.
                if ( (qSize <= erroredFiles + noAccountCount + noAssetCount + noCopiesCount) && qSize != 0) {
                    // the queue only holds errored or permission blocked items
                    CnCLogger.Log.w("no downloads or all errored, qsize: " + qSize + " errored: " + erroredFiles);
                    bundle = new Bundle();
                    bundle.putBoolean("JUST_MAX_ERRED_ITEMS", true);
                    if (noAccountCount>0) {
                        bundle.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MDA", true);
                    }
                    if (noAssetCount>0) {
                        bundle.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MAD", true);
                    }
                    if (noCopiesCount>0) {
                        bundle.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MAC", true);
                    }
                }
                shouldExitForeground = true;
            } else {
                // The storage path is regenerated every time an item is handed out, and the result
                // is saved silently so the queue holds the path the engine will write to.
                if (file.getType() == 1) {
                    IEngVFile ffile = (IEngVFile) file;
                    CnCLogger.Log.v("updating file path.");
                    ffile.regenerateFilePath(mResolver, authority, getApplicationContext());
                    // Save what we just did.
                    mAssetManager.getDownloadQueue().updateFromDownloader(ffile, true);
                } else if (file.getType() == 4) {
                    IEngVSegmentedFile ffile = (IEngVSegmentedFile) file;
                    CnCLogger.Log.v("updating file path hls.");
                    ffile.regenerateFilePath(mResolver, authority, getApplicationContext());
                    // Save what we just did.
                    mAssetManager.getDownloadQueue().updateFromDownloader(ffile, true);
                }
               
                mStorageInfo.update();
                bundle = new Bundle();
                bundle.putAll(getProgressUpdateConfiguration());
                bundle.putInt("segment_download_progress_rate", mSettings.getProgressUpdatesPerSegment());
                bundle.putParcelable("download_file_data", file);
                // Same rule as getAllowedCellQuota, reusing the storage figure refreshed just
                // above.
                bundle.putDouble("max_download_size_cellular",
                        (mSettings.getCellularDataQuota() < 0) ? mStorageInfo.getAvailable() : CommonUtil.availableCellQuota(mRegistry, mSettings));
                bundle.putDouble("max_download_size", mStorageInfo.getAvailable());
            }
            CnCLogger.Log.d("-getItemBundle: done " + shouldExitForeground);
            // Foreground changes apply only on API 21 and up with a start notification. The exit
            // path releases the hold only if foregroundActive flips from true to false, and stops
            // the foreground at a count of 0 or less, clamping -1 back to 0.
            if (Build.VERSION.SDK_INT >= 21 && foregroundNotification != null) {
                CnCLogger.Log.d("-getItemBundle: in foreground check");
                if (shouldExitForeground) {
                    if (foregroundActive.compareAndSet(true, false)) {
                        int count = foregroundCount.decrementAndGet();
                        if (count <= 0) {
                            foregroundCount.compareAndSet(-1, 0);
                            stopForeground(true);
                            CnCLogger.Log.d("-getItemBundle: stop foreground");
                        }
                    }
                } else {
                    // The hold is taken only when authenticated (status 1) with downloads enabled,
                    // and either the engine is not in status 2 or the notification is kept on
                    // pause. Example: count 0 returns 0 from getAndIncrement, so startForeground
                    // runs and the count becomes 1.
                    if (backplaneSettings.getAuthenticationStatus() == 1 && backplaneSettings.getDownloadEnabled()) {
                        if (downloader.status().status() != 2 || !mSettings.getRemoveNotificationOnPause()) {
                            if (foregroundActive.compareAndSet(false, true)) {
                                int count1 = foregroundCount.getAndIncrement();
                                if (count1 == 0) {
                                    startForeground(FOREGROUND_NOTIFICATION_ID, foregroundNotification);
                                    CnCLogger.Log.d("-getItemBundle: start foreground");
                                }
                            }
                        }
                    }
                }
            }
            return bundle;
        }

        @Override
        public Bundle getProgressUpdateConfiguration(IDownloader aDownloader) {
            return getProgressUpdateConfiguration();
        }
        
        /**
         * Time interval in milliseconds and percent step, under the keys the engine reads;
         * getItemBundle merges these into each item bundle.
         */
        public Bundle getProgressUpdateConfiguration() {
            Bundle bundle = new Bundle();
            bundle.putLong("virtuososdk.progressupdate.onMillisecond", mSettings.getProgressUpdateByTime());
            bundle.putInt("virtuososdk.progressupdate.onPercent", mSettings.getProgressUpdateByPercent());
            return bundle;
        }

        @Override
        public int getMaxSegmentErrors() {
            return mSettings.getMaxPermittedSegmentErrors();
        }
	    
        final private ContentResolver mResolver;
        final private Settings mSettings;
        final private RegistryInstance mRegistry;
        final private Assets mAssetManager;

        final private ClientStorageInfo mStorageInfo;

	}
    
    
    private DownloadProvider downloadProvider;
    private ClientStorageInfo storageInfo;
    
    /**
     * Relays monitor events to the engine it was built with. handleSettingChanged builds a new one
     * when the engine is replaced and detaches the old one from all three monitors.
     */
    class EnvironmentObserver implements IBatteryObserver, IOnConnectivityChangeObserver, IWifiCheckObserver {

        EnvironmentObserver(Context c, IDownloader downloader, RegistryInstance registry) {
            mContext = c.getApplicationContext();
            mRegistry = registry;
            mDownloader = downloader;
        }
        
        @Override
        public void onPowerConnected() {
            CnCLogger.Log.d("sending onPowerConnected to downloader");
            mDownloader.onPowerConnected();
            
        }

        @Override
        public void onPowerDisconnected() {
            CnCLogger.Log.d("sending onPowerDisconnected to downloader");
            mDownloader.onPowerDisconnected();
        }

        @Override
        public void onBatteryLevelChanged(int currentCharge) {
            CnCLogger.Log.d("sending onBatteryLevelChanged to downloader");
            mDownloader.onBatteryLevelChanged(currentCharge);
        }

        @Override
        public void isOkay(boolean isOkay) {
            CnCLogger.Log.v("received is okay from monitor ["+(isOkay ? "true]" : "false]"));
            if (isOkay) {
                ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            	if (connManager == null) {
            		return; // we can't continue if there is no system service.
            	}
            	
                NetworkInfo aActiveInfo = connManager.getActiveNetworkInfo();
            	onConnectivityChange(aActiveInfo, !aActiveInfo.isAvailable());
                if (backplaneSyncFlags > 0) {
                    CnCLogger.Log.i("retrying sync due to previous failure");
                    startBackplaneSync(((backplaneSyncFlags & BACKPLANE_SYNC_WITH_LOCK) == BACKPLANE_SYNC_WITH_LOCK), ((backplaneSyncFlags & BACKPLANE_SYNC_FAILURE) == BACKPLANE_SYNC_FAILURE));
                }
            }
        }

        @Override
        public void onConnectivityChange(NetworkInfo aActiveNetworkInfo, boolean aNoConnectivity) {
            CnCLogger.Log.v("sending onConnectivityChange to downloader");
            mDownloader.onConnectivityChange(aActiveNetworkInfo, aNoConnectivity);
            updateProvider(aActiveNetworkInfo);
            mClock(getApplicationContext()).setConnected(!(aNoConnectivity || aActiveNetworkInfo == null || !aActiveNetworkInfo.isAvailable()));
            
            if (!aNoConnectivity && (null != aActiveNetworkInfo && aActiveNetworkInfo.isAvailable())) {
                if (backplaneSyncFlags == 0) {
                    if (backplaneSettings.getBackplaneAuthenticationStatus() == 3) {
                        startBackplaneSync(false, true);
                    }
                }
            }
        }
        
        private Context mContext;
        private RegistryInstance mRegistry;
        private DownloaderInterfaces.IDownloader mDownloader;
    }

    /**
     * Watches /downloads/flush and starts an engine flush. The null handler means onChange runs
     * directly on the thread the resolver delivers the change on.
     */
    private static class ContentFlushObserver extends ContentObserver {
        private Context iContext;
        private DownloaderInterfaces.IDownloader iDownloader;
        private String iAuthority;

        public ContentFlushObserver(Context context, DownloaderInterfaces.IDownloader downloader, String authority) {
            super(null);
            iContext = context;
            iDownloader = downloader;
            iAuthority = authority;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            iDownloader.FlushBegin();
        }

        @Override
        public void onChange(boolean selfChange) {
            // The older callback delegates to the URI form, so both signatures behave the same.
            onChange(selfChange, null);
        }

        void register() {
            // notifyForDescendants is true, so changes to any URI under the path also trigger the
            // flush.
            iContext.getContentResolver().registerContentObserver(Uri.parse("content://" + iAuthority + "/downloads/flush"), true, this);
        }

        void unregister() {
            iContext.getContentResolver().unregisterContentObserver(this);
        }
    }

    /**
     * Watches /downloads/flush_complete. It ends the engine flush and then releases one foreground
     * hold through stopForegroundIfIdle.
     */
    private static class ContentFlushCompleteObserver extends ContentObserver {
        private Context iContext;
        private DownloaderInterfaces.IDownloader iDownloader;
        private String iAuthority;
        private VirtuosoService iService;

        public ContentFlushCompleteObserver(Context context, DownloaderInterfaces.IDownloader downloader, String authority, VirtuosoService service) {
            super(null);
            iContext = context;
            iDownloader = downloader;
            iAuthority = authority;
            iService = service;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            iDownloader.FlushEnd();
            iService.stopForegroundIfIdle();
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        void register() {
            iContext.getContentResolver().registerContentObserver(Uri.parse("content://" + iAuthority + "/downloads/flush_complete"), true, this);
        }

        void unregister() {
            iContext.getContentResolver().unregisterContentObserver(this);
        }
    }

    /**
     * Watches /dq/removal and tells the engine an item was removed locally (ItemRemoved(false));
     * the next class does the same for remote removals on /dq/remoteremoval with true.
     */
    private static class ContentRemovalObserver extends ContentObserver {
        private Context iContext;
        private DownloaderInterfaces.IDownloader iDownloader;
        private String iAuthority;

        public ContentRemovalObserver(Context context, DownloaderInterfaces.IDownloader downloader, String authority) {
            super(null);
            iContext = context;
            iDownloader = downloader;
            iAuthority = authority;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            iDownloader.ItemRemoved(false);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        void register() {
            iContext.getContentResolver().registerContentObserver(Uri.parse("content://" + iAuthority + "/dq/removal"), true, this);
        }

        void unregister() {
            iContext.getContentResolver().unregisterContentObserver(this);
        }
    }

    private static class ContentRemoteRemovalObserver extends ContentObserver {
        private Context iContext;
        private DownloaderInterfaces.IDownloader iDownloader;
        private String iAuthority;

        public ContentRemoteRemovalObserver(Context context, DownloaderInterfaces.IDownloader downloader, String authority) {
            super(null);
            iContext = context;
            iDownloader = downloader;
            iAuthority = authority;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            iDownloader.ItemRemoved(true);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        void register() {
            iContext.getContentResolver().registerContentObserver(Uri.parse("content://" + iAuthority + "/dq/remoteremoval"), true, this);
        }

        void unregister() {
            iContext.getContentResolver().unregisterContentObserver(this);
        }
    }

    /**
     * Watches /dq/switch. When backplane status is 3 it starts a forced sync without a lock on a
     * new thread, and it always asks the engine for a new item.
     */
    private static class ContentSwitchObserver extends ContentObserver {
        private Context iContext;
        private DownloaderInterfaces.IDownloader iDownloader;
        private String iAuthority;
        private VirtuosoService iService;

        public ContentSwitchObserver(Context context, DownloaderInterfaces.IDownloader downloader, String authority, VirtuosoService service) {
            super(null);
            iContext = context;
            iDownloader = downloader;
            iAuthority = authority;
            iService = service;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (BackplaneSettings.getInstance(iContext, iAuthority).getBackplaneAuthenticationStatus() == 3) {
                CnCLogger.Log.dev("backplaneSync usingLock: false force: true");
                new Thread(new BackplaneSync(false, true, iContext, iAuthority, iService)).start();
            }
            iDownloader.NewItem();
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        void register() {
            iContext.getContentResolver().registerContentObserver(Uri.parse("content://" + iAuthority + "/dq/switch"), true, this);
        }

        void unregister() {
            iContext.getContentResolver().unregisterContentObserver(this);
        }
    }

    /**
     * Watches both /assets/downloaded and /assets/deletion. A change resets MAD permissions on the
     * queued assets and resumes the engine unless it is in state 2.
     */
    private static class PermissionCheckObserver extends ContentObserver {
        private Context iContext;
        private String iAuthority;
        private VirtuosoService iService;
        private DownloaderInterfaces.IDownloader iDownloader;

        public PermissionCheckObserver(Context aContext, DownloaderInterfaces.IDownloader downloader, String aAuthority, VirtuosoService aService) {
            super(null);
            iContext = aContext;
            iDownloader = downloader;
            iAuthority = aAuthority;
            iService = aService;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            iService.resetMadPermissions();
            iService.resetMadPermissions();
            if (iDownloader.state() != 2) {
                iDownloader.Resume();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        void register() {
            iContext.getContentResolver().registerContentObserver(Uri.parse("content://" + iAuthority + "/assets/downloaded"), true, this);
            // One observer holds both registrations, and unregisterContentObserver removes it from
            // every URI in a single call.
            iContext.getContentResolver().registerContentObserver(Uri.parse("content://" + iAuthority + "/assets/deletion"), true, this);
        }

        void unregister() {
            iContext.getContentResolver().unregisterContentObserver(this);
        }
    }
    
    private EnvironmentObserver environmentObserver;
    private ContentSwitchObserver contentSwitchObserver;
    private ContentRemoteRemovalObserver remoteRemovalObserver;
    private ContentRemovalObserver removalObserver;
    private ContentFlushObserver flushObserver;
    private ContentFlushCompleteObserver flushCompleteObserver;
    private PermissionCheckObserver permissionCheckObserver;

    /**
     * Must run after unregisterReceivers, which still uses the observer fields nulled here. Quota
     * callbacks are removed before quotaResetter is nulled, and pending messages are cancelled
     * before internalHandler is nulled, because the reverse order would pass null or dereference
     * it. The binder is unlinked last.
     */
    private void releaseResources() {
		wifiMonitor.release();
		connectivityMonitor.release();
        batteryMonitor.release();
        cpuMonitor.dispose();
        downloader.cleanup(null);
        
        wifiMonitor = null;
        connectivityMonitor =null;
        batteryMonitor =null;
        cpuMonitor = null;
        downloader = null;
        environmentObserver =null;
        handler.removeCallbacks(quotaResetter);
        cancelPendingMessage();
        internalHandler = null;
        quotaResetter = null;
        downloadObserver = null;
        downloadProvider = null;
        contentSwitchObserver = null;
        remoteRemovalObserver = null;
        removalObserver = null;
        flushObserver = null;
        flushCompleteObserver = null;
        permissionCheckObserver = null;
        backplaneReceiverHandler = null;
        binder.setService(null);
	}
	
	@Override
	public void onLowMemory() {
		CnCLogger.Log.w("Service: OnLowMemory()");
		super.onLowMemory();
	}

    /**
     * Order matters here. The handler comes first because scheduleQuotaReset posts to it, and
     * logging and the shared application context are set before any component reads them. The
     * authority must resolve, or a RuntimeException aborts creation.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        VirtuosoSDK.initVersionInfo(getApplicationContext());
        CommonUtil.setApplicationContext(getApplicationContext());
        CnCLogger.Log.initialise(getApplicationContext());
        apiReceiverHandler = new ApiReceiverHandler();
        notificationReceiverHandler = new ServiceNotificationReceiverHandler();
        subscriptionsReceiverHandler = new ServiceSubscriptionsReceiverHandler();

        binder.setService(this);

        try {
            ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(
                    getApplicationContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            // A missing metadata bundle throws inside the try and is rethrown as "cannot retrieve
            // authority". A missing key yields an empty authority, which the next check rejects.
            authority = aBundle.getString("com.briridor.virtuososdk.client.pckg");
        } catch (Exception e) {
            throw new RuntimeException("cannot retrieve authority", e);
        }
        if (TextUtils.isEmpty(authority)) {
            throw new RuntimeException(
                    "cannot retrieve client. was the metadata for com.briridor.virtuososdk.client.pckg specified in the manifest under application?");
        }
        
        backplaneSettings = BackplaneSettings.getInstance(getApplicationContext(), authority);

        fileManager = new FileManager(getApplicationContext(), authority);
        
        assets = new Assets(getApplicationContext(), authority);
        settings = Settings.getInstance(getApplicationContext(), authority);
        contentResolver = getApplicationContext().getContentResolver();
        registry = new RegistryInstance(contentResolver, authority);
        storageInfo = new ClientStorageInfo(authority, getApplicationContext(), registry, settings);

        connectivityMonitor = ConnectivityMonitor.getInstance();
        batteryMonitor = BatteryMonitor.getInstance();
        cpuMonitor = CpuMonitor.instance();
        // CPU monitoring starts before the engine is built, because DownloaderImpl receives the
        // monitor.
        cpuMonitor.startMonitoring();
        pinger = new Pinger(); 

        // Both calls start work early. The network lookup runs on its own thread, and the clock is
        // created now so later callers find it.
        refreshNetworkInfo(); // Ensure we start with the correct network info         
        mClock(getApplicationContext()); // Ensure we get the clock started.
        
        final Context appContext = getApplicationContext();
        downloadObserver = new DownloadObserver();
        // Observer and provider must exist before DownloaderImpl, which takes both.
        // EnvironmentObserver is bound to this engine instance.
        downloadProvider = new DownloadProvider(settings, registry, assets, contentResolver, storageInfo);

        downloader = new DownloaderImpl(appContext, authority, downloadObserver, downloadProvider, batteryMonitor, cpuMonitor, assets);
        environmentObserver = new EnvironmentObserver(appContext, downloader, registry);
        
        downloader.InitiliazationComplete();
        
        // Monitors get the observer only after InitiliazationComplete, so the first relayed events
        // reach an initialised engine.
        connectivityMonitor.addObserver(environmentObserver);
        batteryMonitor.addObserver(environmentObserver);
        wifiMonitor = LocalWifiMonitor.instance();
        wifiMonitor.addObserver(environmentObserver);
        
        // The backplane handler must exist before registerReceivers registers its intents.
        backplaneReceiverHandler = new BackplaneApiReceiverHandler(authority, assets, contentResolver, this);

        contentSwitchObserver = new ContentSwitchObserver(appContext, downloader, authority, this);
        remoteRemovalObserver = new ContentRemoteRemovalObserver(appContext, downloader, authority);
        removalObserver = new ContentRemovalObserver(appContext, downloader, authority);
        flushObserver = new ContentFlushObserver(appContext, downloader, authority);
        flushCompleteObserver = new ContentFlushCompleteObserver(appContext, downloader, authority, this);
        // These observers are only constructed here; registerReceivers registers them.
        permissionCheckObserver = new PermissionCheckObserver(appContext, downloader, authority, this);
        // Runs after the engine exists because an expired period calls downloader.SettingChange.
        scheduleQuotaReset();

        // Handler() binds to the looper of the thread running onCreate, so storage retries run on
        // that thread. The handler is static and shared, so releaseResources clears it.
        internalHandler = new InternalHandler();

        CnCLogger.Log.v("In VirtuosoService onCreate");
        registerReceivers();

        CommonUtil.Directory.createRoot(CommonUtil.getApplicationContext());
        
        // Creates the repeating sync alarm only if no matching one exists.
        scheduleBackplaneSyncAlarm();
        
        // Start an integrity manager which checks and repairs the stored state.
        new IntegrityManager(getApplicationContext(), authority).start();

        verifyNoPrivateIntentFilter();
        
        // A stored since value of 0 or less is seeded on a background thread, so onCreate does not
        // wait for it.
        if (SubscriptionsManager.getSince(getApplicationContext(), authority) <= 0) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    SubscriptionsManager.seedSince(getApplicationContext(), authority);
                }
                
            }).start();
        }
    }


    /*
     * A service that is not exported must not declare the public start action;
     * the process exits if it does.
     */
    private void verifyNoPrivateIntentFilter() {
        // Runs on a new thread so the package manager query stays off the onCreate path. Only
        // non-exported apps are checked; entries with a null package are skipped, and any service
        // in this package that answers the start action ends the process through System.exit(0).
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!CommonUtil.isExported(getApplicationContext())) {
                    final Intent intent = new Intent();
                    intent.setAction(Common.START_VIRTUOSO_SERVICE);
                    final List<ResolveInfo> services = getApplicationContext()
                            .getPackageManager()
                            .queryIntentServices(intent, 0);
                    for (final ResolveInfo resolveInfo : services) {
                        final String name = resolveInfo.serviceInfo.packageName;
                        if (name == null) {
                            continue;
                        }

                        if (name.equals(getApplicationContext().getPackageName())) {
                            CnCLogger.Log.i("Illegal: private virtuoso must not declare intent filter action + : "
                                    + Common.START_VIRTUOSO_SERVICE);
                            System.exit(0);
                        }
                    }
                }
            }
        };
        
        new Thread(r).start();
    }
        
    /*
     * Handler which handles internal messages.
     * 
     */
    private static class InternalHandler extends Handler {
        
        /**
         * Static, so queued messages do not hold the service through the handler. The service
         * travels in msg.obj, and only the storage retry id is handled; any other id is logged.
         */
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MESSAGE_ID_RETRY_ON_STORAGE:
                if (msg.obj != null && msg.obj instanceof VirtuosoService) {
                    ((VirtuosoService)msg.obj).handleStorageRetry(msg);
                }
                break;
            default:
                CnCLogger.Log.e("c[] Wrong message " + msg.what);
                break;
            }
        }

    }

    /**
     * Retries every 5 seconds while storage is missing or reports no free space. The first check
     * that finds free space triggers RetryOnStorageChange, and the loop stops there.
     */
    private void handleStorageRetry(Message msg) {
        if (storageInfo == null) {
            scheduleStorageRetry();
            return;
        }
        storageInfo.update();
        if (storageInfo.getAvailable() > 0) {
            downloader.RetryOnStorageChange();  
        } else {
            scheduleStorageRetry();
        }
    }
    
    /**
     * A missing connectivity service or no active network leaves the stored provider as it was.
     * Otherwise updateProvider records the provider for the active network.
     */
    private void refreshNetworkInfo() {

        Runnable r = new Runnable() {
            public void run() {
                final ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                // We can't continue if there is no system service.
                if (cm == null) {
                    return;
                }

                final NetworkInfo info = cm.getActiveNetworkInfo();
                if (null == info) {
                    return;
                }

               updateProvider(info);
            }
        };

        new Thread(r).start();

    }

    /**
     * AsyncTask.execute uses the serial executor, so lookups run one at a time in submission
     * order. The provider is reset to null first, so an unavailable or disconnected network stores
     * null; mobile networks use the operator name and others a ping lookup.
     */
    private void updateProvider(final NetworkInfo info) {
            // Look up the provider off the calling thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    provider = null;
                    if (info != null) {
	                    if (info.isConnectedOrConnecting() && info.isAvailable()) {
		                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
		                        TelephonyManager manager = (TelephonyManager) getApplicationContext().getSystemService(
		                                Context.TELEPHONY_SERVICE);
		                        provider = manager.getNetworkOperatorName();
		                    } else {
		                        provider = pinger.providerfromPing();
		                    }
		                    CnCLogger.Log.d("Updated provider to: " + provider);
	                    }
                    }
                    registry.set("provider", provider);
                }
            });
    }

    /**
     * process true reads this process's usage or threshold, and false reads the system's.
     */
    public float CpuLoad(boolean process) {
        return (process ? cpuMonitor.processUsage() : cpuMonitor.systemUsage());
    }
    
    public int CpuThreshold(boolean process) {  	
        return (process ? cpuMonitor.processThreshold() : cpuMonitor.systemThreshold());
    }
 
    /**
     * Removes every queued storage retry from the shared static handler.
     */
    private void cancelPendingMessage() {
        
      // Remove any existing queued message
      internalHandler.removeMessages(MESSAGE_ID_RETRY_ON_STORAGE);
      
    }
    
    /**
     * Cancel-then-send leaves exactly one retry pending at the new delay. scheduleStorageRetry
     * does not cancel, so repeated calls to it can queue several retries.
     */
    private void restartMessageDelay(long delay) {
        cancelPendingMessage();
        sendStorageMessage(delay);
    }
    
    private void scheduleStorageRetry() {
        sendStorageMessage(MESSAGE_DELAY_STORAGE_RETRY);
    }

    /**
     * The service rides in msg.obj so the static handler can route the message back to this
     * instance.
     */
    private void sendStorageMessage(long delay) {
        Message msg = new Message();
        msg.what = MESSAGE_ID_RETRY_ON_STORAGE;
        msg.obj = this;
        
        internalHandler.sendMessageDelayed(msg, delay);
    }
	
	@Override
	public void onDestroy() {
	    // Receivers are unregistered before releaseResources nulls the observer fields they
	    // unregister.
	    CnCLogger.Log.v("onDestroy(): Entering the onDestroy method");
	    unregisterReceivers();
	    releaseResources();
	    super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
	    return false;
	}

	@Override
	public void onRebind(Intent intent) {
	    // Rebinding rebroadcasts engine status and runs an expiry pass on a new thread, like
	    // onBind.
	    CnCLogger.Log.v("onRebind");
	    super.onRebind(intent);
	    downloader.broadcastStatus();
	    Runnable r = new Runnable() {

	        @Override
	        public void run() {
	            expireContent();
	        }
	        
	    };
	    new Thread(r).start();
	}

	/**
	 * START_STICKY lets the system recreate the service with a null intent, which
	 * handleStartIntent logs and otherwise treats like any other start.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		handleStartIntent(intent);
		return START_STICKY;
	}

	/**
	 * The legacy start callback routes to the same handling.
	 */
	public void onStart(Intent intent, int startid) {
		handleStartIntent(intent);
	}
	
	/**
	 * The notification is rebuilt from every start intent and replaces the static one. On API 21
	 * and up with a notification, a hold is counted only when foregroundActive flips to true, but
	 * startForeground is called on every start.
	 */
	private void handleStartIntent(Intent intent) {
	    CnCLogger.Log.v("onStart(): Entering the onStart method");      
	    foregroundNotification = CnCForegroundServiceHandler.notificationFromIntent(intent);   
	    started = true;
	    if ( Build.VERSION.SDK_INT >= 21 && foregroundNotification != null) {
			CnCLogger.Log.v("+ onStart(): starting the Foreground service with notifications");
	        if (foregroundActive.compareAndSet(false, true)) {
                foregroundCount.incrementAndGet();
	        }
	        startForeground(FOREGROUND_NOTIFICATION_ID, foregroundNotification);
            CnCLogger.Log.d("- onStart(): started the Foreground service with notifications");
	    } else if (Build.VERSION.SDK_INT >= 26) {
	    	CnCLogger.Log.e("- onStart(): Called to start service, but mForegroundNotice is null.  Can't call startForeground!");
	    } else if (Build.VERSION.SDK_INT >= 21) {
	    	CnCLogger.Log.w("- onStart(): Could not start foreground service, mForegroundNotice is null.");
	    }

	    // Status is rebroadcast, then expiry runs on one thread while alarm scheduling and
	    // settings refresh run on another. The integrity check starts again, and a thread start
	    // failure is swallowed.
	    downloader.broadcastStatus();
	    // Expire content and schedule alarms off the main thread.
	    try {
	        Runnable r = new Runnable() {

	            @Override
	            public void run() {
	                expireContent();
	            }
	            
	        };
	        new Thread(r).start();
	    
	        Runnable r2 = new Runnable() {

	            @Override
	            public void run() {
	            	scheduleExpiryAlarm();
	                settings.refresh();
	                backplaneSettings.refresh();
	            }
	            
	        };
	        new Thread(r2).start();
	        
	        new IntegrityManager(getApplicationContext(), authority).start();
	    } catch(IllegalThreadStateException  e) {
	        // ignored
	    }
	    
	    if (intent == null) {
			CnCLogger.Log.e("c): Intent is null: not starting service");
	    } else {
	        String action = intent.getAction();
	        if (null == action) {
	            CnCLogger.Log.w("onStart(): No Action: not starting service");
	        } else {
	            CnCLogger.Log.d("onStart(): action is " + action);

	            // Logging configuration is rebroadcast as an internal action to both the client
	            // receiver class and the service receiver class.
	            if (action.equals("virtuoso.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING")) {
	                CnCLogger.Log.always("setting log level");
	                CommonUtil.Broadcasts.sendBroadcast("virtuoso.internal.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING",
	                        intent.getExtras(), VirtuosoContentBox.ClientMessageReceiver.class,  ServiceMessageReceiver.class);

	            }

	            // A download_available extra resets MDA and MAC permissions and resumes the engine
	            // unless it is in state 2. A locked sync runs when analytics_sync is present or
	            // the intent has no extras, as with the repeating alarm's intent; otherwise the
	            // starter's wake lock is released here.
	            if (action.equals("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE")) {
	                String downloadAvail = intent.getStringExtra("download_available");
	                if (downloadAvail != null) {
	                    CnCLogger.Log.d("Push Download Available");
	                    resetMdaPermissions();
	                    resetMacPermissions();
	                    if (downloader.state() != 2) {
	                        downloader.Resume();
	                    }
	                }

	                String anaylticsSync = intent.getStringExtra("analytics_sync");

	                boolean sync =  (anaylticsSync != null) || (intent.getExtras() == null || intent.getExtras().size() == 0);
	                if(sync)
	                {
	                    requestBackplaneSync(true);
	                }
	                else
	                {
	                    releaseWakeLock(getApplicationContext(), "VirtuosoServiceStarter:handleDownloadAvailable");
	                }
	            }

	            // Any non-null action, known or not, announces that the service started.
	            broadcastServiceStarted();
	        }
	    }

        // Engine status decides the foreground hold after start handling. Statuses 0 and 4 leave
        // it as is, and 2 may drop it on pause. With downloads allowed, status 1 lets
        // getItemBundle decide and other statuses release a hold. With downloads disabled, the
        // active flag is cleared and a hold released.
        int state = downloader.status().status();
        CnCLogger.Log.d("-onStart(): status is " + state);
        if (state == 0
                || state == 4) {
            return;
        }
        
        if (state == 2) {
            CnCLogger.Log.d("-onStart(): run leaveForegroundOnPause");
            leaveForegroundOnPause();
	        return;
        }

        if (backplaneSettings.getAuthenticationStatus() == 1 && backplaneSettings.getDownloadEnabled()) {
            if (state == 1) {
                CnCLogger.Log.d("-onStart(): check getItemBundle on idle");
                downloadProvider.getItemBundle();
            } 
            else if (stopForegroundIfIdle()) {
                CnCLogger.Log.d("-onStart(): stop foreground");
            }
        } 
        else {
            // download is disabled
            foregroundActive.compareAndSet(true, false);
            if (stopForegroundIfIdle()) {
                CnCLogger.Log.d("-onStart(): download disabled stop foreground");
            }               
        }

	}
	
    /**
     * Example: count 2 becomes 1 and the foreground stays; count 1 becomes 0 and stops it; count 0
     * becomes -1, stops it and is clamped back to 0. Below API 21 the count is untouched and false
     * is returned.
     */
    private boolean stopForegroundIfIdle() {
        if (Build.VERSION.SDK_INT >= 21) {
            int count = foregroundCount.decrementAndGet();
            if (count <= 0) {
                foregroundCount.compareAndSet(-1, 0); 
                stopForeground(true);
                return true;
            }
        }
        return false;
    }
    
    private void leaveForegroundOnPause() {
        CnCLogger.Log.d("-leaveForegroundOnPause");
        // A hold is released only when the notification is removed on pause and the active flag
        // was set, so repeated pauses release at most one hold.
        if (settings.getRemoveNotificationOnPause() && foregroundActive.compareAndSet(true, false)) {
            if (stopForegroundIfIdle()) {
                CnCLogger.Log.d("-leaveForegroundOnPause: stop foreground");
            }
        }        
    }

    /**
     * Mirror of leaveForegroundOnPause: the hold returns only when the active flag flips to true,
     * and startForeground runs only if the count was 0.
     */
    private void resumeForegroundOnResume() {
        if (settings.getRemoveNotificationOnPause() && Build.VERSION.SDK_INT >= 21 && foregroundNotification != null) {
            if (foregroundActive.compareAndSet(false, true)) {
                int count = foregroundCount.getAndIncrement();
                if (count == 0) {
                    startForeground(FOREGROUND_NOTIFICATION_ID, foregroundNotification);
                    CnCLogger.Log.d("-resumeForegroundOnResume: start foreground");
                }
            }
        }        
    }
	
	private void broadcastServiceStarted() {
        // The started broadcast action is prefixed with the authority.
        CommonUtil.Broadcasts.sendBroadcast(authority + "." + "virtuosos.intent.action.SERVICE_STARTED");
	}
	
    /**
     * The static dispatcher is cleared first, so handlers from an earlier registration, such as
     * before the engine was recreated, stop receiving messages. Each handler registers its
     * authority-prefixed actions before the dispatcher is told about all four.
     */
    private void registerReceivers() {
        CnCLogger.Log.d("Register Receivers");

        receiverMessageHandler.clear();

        notificationReceiverHandler.registerIntent(new Intent("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE"));

        apiReceiverHandler.registerIntent(
                new Intent(authority + "." + "virtuoso.intent.action.SETTING_CHANGED"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_UPDATED"),
                new Intent(authority + "." + "virtuoso.intent.action.ASSET_DELETED"),
                new Intent(authority + "." + "virtuoso.intent.action.ASSET_EXPIRED"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE"),
                new Intent(authority + "." + "virtuoso.intent.action.ACTION_PROCESS_EXPIRY"),
                new Intent(authority + "." + "virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST"),
                new Intent(authority + "." + "virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST"),
                new Intent(authority + "." + "virtuoso.intent.action.NAME_CHANGE_REQUEST"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST"),
                new Intent(authority + "." + "virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST"),
                new Intent(authority + "." + "virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE")
        );

        backplaneReceiverHandler.registerIntent(
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_UNREGISTRATION_COMPLETE"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE"),
                new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE")
        );

        subscriptionsReceiverHandler.registerIntent(
                new Intent(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE"),
                new Intent(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE"),
                new Intent(authority + "." + "virtuoso.intent.action._SUBSCRIPTIONS"),
                new Intent(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE_REQUEST"),
                new Intent(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST"),
                new Intent(authority + "." + "virtuoso.intent.action._SUBSCRIPTIONS_REQUEST"),
                new Intent(authority + "." + "virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS")
        );
        
        receiverMessageHandler.registerMessageHandler(apiReceiverHandler,
                backplaneReceiverHandler, subscriptionsReceiverHandler, notificationReceiverHandler);

        CnCLogger.Log.dev("Register Receivers complete");

        fileManager.registerContentObserver();
        // Assets marked for removal while no service ran (nothing heard their notices) go now.
        fileManager.remove();
        contentSwitchObserver.register();
        remoteRemovalObserver.register();
        removalObserver.register();
        flushObserver.register();
        flushCompleteObserver.register();
        permissionCheckObserver.register();
    }
    
    /**
     * Each unregister sits in its own try, so one failure, such as an observer that was never
     * registered, does not skip the rest. Pending storage retries are cancelled last.
     */
    private void unregisterReceivers() {
        receiverMessageHandler.clear();
        
        try {
            fileManager.unregisterContentObserver();
        } catch (Exception e) {
            // keep unregistering
        }

        try {
            contentSwitchObserver.unregister();
        } catch (Exception e) {
            // keep unregistering
        }

        try {
            remoteRemovalObserver.unregister();
        } catch (Exception e) {
            // keep unregistering
        }

        try {
            removalObserver.unregister();
        } catch (Exception e) {
            // keep unregistering
        }

        try {
            flushObserver.unregister();
        } catch (Exception e) {
            // keep unregistering
        }

        try {
            flushCompleteObserver.unregister();
        } catch (Exception e) {
            // keep unregistering
        }

        try {
            permissionCheckObserver.unregister();
        } catch (Exception e) {
            // keep unregistering
        }

        cancelPendingMessage();
    }
    
    /**
     * Restarts the one-week reset timer, 604800 s * 1000 = 604800000 ms from now, and tells the
     * engine with SettingChange(4).
     */
    public void clientResetCellQuotaStart(String aClientAuth) {
        handler.removeCallbacks(quotaResetter);
        long millis = SECONDS_PER_WEEK * 1000;
        handler.postDelayed(quotaResetter, millis);
        downloader.SettingChange(4);
    }
    
    private void resetMadPermissions() {
        assets.getDownloadQueue().resetMADPermissionsOnAssets();
        
    }
    private void resetMdaPermissions() {
        assets.getDownloadQueue().resetMDAPermissionsOnAssets();
        
    }
    private void resetAllPermissions() {
        assets.getDownloadQueue().resetAllPermissionsOnAssets();
        
    }
    private void resetMacPermissions() {
        assets.getDownloadQueue().resetMACPermissionsOnAssets();
        
    }

    /**
     * Storage counts as available only when external storage is mounted and free space, converted
     * by CommonUtil.toMbytes, exceeds LOW_SPACE_THRESHOLD. Storage info is refreshed first.
     */
    private boolean isStorageAvailable(String aAuthority) {
        final String diskStatus = Environment.getExternalStorageState();
        CnCLogger.Log.d("diskStatus is " + diskStatus);
        storageInfo.update();
      
        return (diskStatus.equals(Environment.MEDIA_MOUNTED) && CommonUtil.toMbytes(storageInfo.getAvailable()) > LOW_SPACE_THRESHOLD);
       
    }

    /**
     * Returns the earliest expiry strictly after now plus 5 seconds, or Long.MAX_VALUE when none
     * is found. Example: expiries at now+100 and now+50 give now+55. A SecurityException is logged
     * and whatever was found so far is returned.
     */
    private long findNextContentExpiry() {
        long expiry = Long.MAX_VALUE;
        long currentTime = mClock(getApplicationContext()).reloadIfNeeded().timeInSeconds();
        ContentResolver resolver = getApplicationContext().getContentResolver();
        
        Uri query = File.FileColumns.CONTENT_URI(authority);
        String[] projection = {"_id",
                "completeTime",
                "firstPlayTime",
                "ead",
                "eap",
                "startWindow",
                "endWindow",
                "errorType",
                "expectedSize",
                "contentLength",
                "filePath"
        };
        
        // Excludes errorType 11 and keeps rows whose window ends in the future, or whose play or
        // download expiry applies because first play or completion has happened.
        String selection = "errorType" + "<>" + 11 +
                " AND (" + "endWindow" + ">" + currentTime +
                " OR (" + "eap" + ">= 0" + " AND " + "firstPlayTime" + "> 0)" + 
                " OR (" + "ead" + ">= 0" + " AND " + "completeTime" + "> 0))";
        
        int pageSize = 250;
        int offset = 0;
        String limit = offset+", "+pageSize;
        // The LIMIT clause rides in the sort order argument in "offset, count" form, so the second
        // page reads "_id LIMIT 250, 250"; the loop ends on the first empty page.
        String sortOrder = "_id" + " LIMIT " + limit;
        Cursor cursor = null;
        try
        {
          cursor = resolver.query(query, projection, selection, null, sortOrder);
          while (cursor != null && cursor.getCount() > 0)
          {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
              final long completeTime = cursor.getLong(cursor.getColumnIndex("completeTime"));
              final long firstPlayTime = cursor.getLong(cursor.getColumnIndex("firstPlayTime"));
              // effectiveExpiry combines the download and play expiries, the window end and the
              // two timestamps into one expiry time for the row.
              long eap = PermissionManager.effectiveExpiry(cursor.getLong(cursor.getColumnIndex("ead")), 
                      cursor.getLong(cursor.getColumnIndex("eap")), 
                      cursor.getLong(cursor.getColumnIndex("endWindow")), completeTime, firstPlayTime);
              if (eap > currentTime && eap < expiry) 
              {
                  expiry = eap;
              }
              cursor.moveToNext();
            }
            offset += pageSize;
            limit = offset+", "+pageSize;
            sortOrder = "_id" + " LIMIT " + limit;
            
            cursor.close();
            cursor = resolver.query(query, projection, selection, null, sortOrder);
          }
        } 
        catch (SecurityException ex)
        {
          CnCLogger.Log.w("Security exception in nextExpiry");
        } finally {
          if (cursor != null)
          { 
            cursor.close();
            cursor = null;
          }
        }
        
        if (expiry < Long.MAX_VALUE) {
            // wake up 5 seconds after the expiry
            expiry += 5;
            CnCLogger.Log.d("Found next content expiry of " + Long.toString(expiry));
        }

    return expiry;
    }
    
    /**
     * Rows with errorType 11, with startWindow equal to creationTime, or with a window that opened
     * more than 10 seconds ago are excluded. Rows come in ascending window order, so the first
     * future window found is the earliest and ends the scan.
     */
    private long findNextStartWindow() {
        long startWindow = Long.MAX_VALUE;

        final long currentTime = mClock(getApplicationContext()).reloadIfNeeded().timeInSeconds();

        // Get the content provider
        ContentResolver resolver = getApplicationContext().getContentResolver();
        Uri query = File.FileColumns.CONTENT_URI(authority);

        final String[] projection = {"_id", "startWindow",
                "errorType" // we need it to tell if the download
                            // is waiting for window or
                            // completed
        };

        final String selection = "errorType" + "<>" + 11
                + " AND " + "startWindow" + "<>" + "creationTime"
                + " AND " + "startWindow" + ">" + (currentTime - 10);

        final int pageSize = 250;
        int offset = 0;
        String limit = offset + ", " + pageSize;
        String sortOrder = "startWindow" + " ASC LIMIT " + limit;

        boolean moreItems = true;
        boolean notifyQueue = false;
        boolean notifyDeferred = false;
        boolean notifyDownloaded = false;

        Cursor cursor = null;
        try {
            cursor = resolver.query(query, projection, selection, null, sortOrder);
            while (cursor != null && cursor.getCount() > 0 && moreItems) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast() && moreItems) {
                    // Columns 1 and 2 follow the projection order of startWindow and errorType.
                    final long sw = cursor.getLong(1); // 1 is for startWindow
                    final int errType = cursor.getInt(2);

                    // Windows already open flag which list to notify: errType 0 the deferred list,
                    // 10 the downloaded list, any other the queue. Example: now 1000 with rows at
                    // 995 (errType 0) and 1200 gives a deferred notification and returns 1205.
                    if (sw <= currentTime) {
                        // handle previous windows with a different state depending
                        // what the state of the download is

                        if (0 == errType) {
                            notifyDeferred = true;
                        } else if (10 == errType) {
                            notifyDownloaded = true;
                        } else {
                            notifyQueue = true;
                        }
                    }

                    if (sw > currentTime && sw < startWindow) {
                        // exit the loop if we find another window in the future
                        startWindow = sw;
                        moreItems = false;
                    }

                    cursor.moveToNext();
                }

                if (moreItems) {
                    // load  with sorted asc window start
                    offset += pageSize;
                    limit = offset + ", " + pageSize;
                    sortOrder = "startWindow" + " ASC LIMIT " + limit;

                    cursor.close();
                    cursor = null;
                    cursor = resolver.query(query, projection, selection, null, sortOrder);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        if (startWindow < Long.MAX_VALUE) {
            // wake up 5 seconds after the start window
            startWindow += 5;
            CnCLogger.Log.d("Found next start window of " + startWindow + " will ret "
                    + Long.toString(startWindow) + "current time is: " + currentTime);
        }

        CnCLogger.Log.d("will notify queue: " + notifyQueue + " downloaded: "
                + notifyDownloaded + " deferred: " + notifyDeferred);
        // Notifications are sent after the scan, once per list, so observers re-evaluate items
        // whose window has opened.
        if (notifyQueue) {
            resolver.notifyChange(assets.getQueue().CONTENT_URI(), null);
        }

        if (notifyDeferred) {
            resolver.notifyChange(assets.getDeferred().CONTENT_URI(), null);
        }

        if (notifyDownloaded) {
            resolver.notifyChange(assets.getDownloaded().CONTENT_URI(), null);
        }
        return startWindow;
    }
	
	/**
	 * Same filter as findNextContentExpiry except that the window end must be in the past. Rows
	 * that canPlay reports as 4 are expired through assets.expire; a failure on one row is logged
	 * and the scan continues.
	 */
	private void expireContent() {
	    ContentResolver resolver = getApplicationContext().getContentResolver();
	      
	    Uri query = File.FileColumns.CONTENT_URI(authority);
	    String[] projection = {"_id", 
	            "errorType",
	            "uuid",
	            "completeTime",
	            "firstPlayTime",
	            "ead",
	            "eap",
	            "startWindow",
	            "endWindow",
	            "expectedSize",
	            "contentLength",
	            "filePath",
	            "downloadPermissionCode",
	            "assetId"
	    };
	    
	    Cursor cursor = null;
	    try {
	        final int pageSize = 250;
	        int offset = 0;
	        String limit = offset+", "+pageSize;
	        long currentTime = mClock(getApplicationContext()).reloadIfNeeded().timeInSeconds();

	        String sortOrder = "_id" + " LIMIT " + limit;
	        String selection = "errorType" + "<>" + 11 +
	                " AND (" + "endWindow" + "<" + currentTime +
	                " OR (" + "eap" + ">= 0" + " AND " + "firstPlayTime" + "> 0)" + 
	                " OR (" + "ead" + ">= 0" + " AND " + "completeTime" + "> 0))";

	        cursor = resolver.query(query, projection, selection, null, sortOrder);
	        while (cursor != null && cursor.getCount() > 0) {
	            
    	        // The cursor starts before the first row, so moveToNext visits every row of the
    	        // page, starting with the first.
    	        while(cursor!= null && cursor.moveToNext()) {

    	            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
    	            long completeTime = cursor.getLong(cursor.getColumnIndex("completeTime"));
    	            long firstPlayTime = cursor.getLong(cursor.getColumnIndex("firstPlayTime"));
    	            long ead = cursor.getLong(cursor.getColumnIndex("ead"));
    	            long eap = cursor.getLong(cursor.getColumnIndex("eap"));
    	            long startWindow = cursor.getLong(cursor.getColumnIndex("startWindow"));
    	            long endWindow = cursor.getLong(cursor.getColumnIndex("endWindow"));
    	      
    	            PermissionManager pm = new PermissionManager();
                    int errorType = (int)cursor.getLong(cursor.getColumnIndex("errorType"));
                    double expectedSize = cursor.getDouble(cursor.getColumnIndex("expectedSize"));
                    double fileLength = cursor.getDouble(cursor.getColumnIndex("contentLength"));
                    // The size passed to canPlay is chosen by PermissionManager from the error
                    // type, expected size and content length.
                    double size = pm.getFileSize(errorType, expectedSize, fileLength);
                    String path  = cursor.getString(cursor.getColumnIndex("filePath"));
    	            if (pm.canPlay(getApplicationContext(), authority, ead, eap, startWindow, endWindow, completeTime, firstPlayTime, size, path) == 4) {
    	                try {
    	                    CnCLogger.Log.d("Found expired content("+ uuid + ")");
    	                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
    	                    assets.expire(id);
    	                } catch (Exception e1) {
    	                    CnCLogger.Log.e("Could no expire content("+ uuid + ")");
                        }
    	            }
    	        }

                offset += pageSize;
                limit = offset + ", " + pageSize;
                sortOrder = "_id" + " LIMIT " + limit;

                cursor.close();
                cursor = resolver.query(query, projection, selection, null, sortOrder);
	        }
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	            cursor = null;
	        }
	    }
	}
	
	
	/**
	 * Only time and time zone changes matter; they tell the shared clock, which is created from
	 * the receiver's context if needed.
	 */
	public final static class SystemBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent aIntent) {
            String action = aIntent.getAction();
            if (null == action) {
                CnCLogger.Log.e("VirtuosoService-SystemApiReceiver onReceive(): null action");
                return;
            }

            CnCLogger.Log.d("VirtuosoService-SystemApiReceiver got action [" + action + "]");
            if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                mClock(context).timeChanged();
            }
        } 
	}
	
    /**
     * A non-forced sync; lock says whether the caller holds a wake lock that the sync must
     * release.
     */
    private void requestBackplaneSync(final boolean lock) {
        startBackplaneSync(lock, false);
    }
    
    private void startBackplaneSync(final boolean lock, final boolean force) {
        CnCLogger.Log.dev("backplaneSync usingLock: " + lock + " force: " + force);
        // Each sync runs on its own new thread.
        new Thread(new BackplaneSync(lock, force, getApplicationContext(), authority, this)).start();
	}

    /**
     * Only types 33 (subscribe) and 34 (unsubscribe) with extras are recorded, and only when the
     * request did not fail, or failed with code 0, and carries a non-empty uuid.
     */
    private void recordSubscriptionEvent(final String auth, int type, Parcelable parcel) {
        if (null == parcel || !(type == 33 || type == 34)) {
            return;
        }

        Bundle extras = (Bundle) parcel;
        boolean failed = extras.getBoolean("did_fail");
        int reason = failed ? extras.getInt("failure_reason_code") : 0;
        // Only record events for requests that did not fail
        if (reason == 0) {
            if (extras.containsKey("uuid")) {
                String uuid = extras.getString("uuid");
                if (!TextUtils.isEmpty(uuid)) {
                    IEngVEvent evt = InterfaceFactory.virtuosoEvent(type == 33 ? "subscribe" : "unsubscribe", uuid, null);
                    evt.save(getApplicationContext(), auth);
                }
            }
        }        
    }
	
	/**
	 * One sync pass. It does nothing, except releasing any wake lock, when the backplane feature
	 * is disabled. Failures are recorded in the service's backplaneSyncFlags for isOkay to retry.
	 */
	private static class BackplaneSync implements Runnable {

        private boolean iUsesWakeLock;
        private boolean iForce;
        private Context iContext;
        private String iAuthority;
        private VirtuosoService iService;
        
        BackplaneSync(boolean usesWakeLock, boolean force, Context context, String authority, VirtuosoService service){
            iUsesWakeLock = usesWakeLock;
            iForce = force;
            iContext = context;
            iAuthority = authority;
            iService = service;
        }
        
        @Override
        public void run() {
            VirtuosoService.syncCounter++;
            try {
                if (BackplaneSettings.getInstance(iContext, iAuthority).getBackplaneFeatureDisabled()) {
                    CnCLogger.Log.d("Backplane Disabled - no need to sync.");
                    if (iUsesWakeLock) {
                        releaseWakeLock(iContext, "");
                    }
                    return;
                }
                // Example: with no subscriptions, lock or force, runs 1 to 11 skip the request and
                // the 12th syncs and resets the counter to 0.
                Boolean doRegister =  iService.assets.getFeeds().hasSubscriptions() 
                            || (VirtuosoService.syncCounter >= 12)
                            || iUsesWakeLock
                            || iForce;
                
                if (VirtuosoService.syncCounter >= 12) {
                    VirtuosoService.syncCounter = 0; // reset
                }
                
                if (doRegister) {
                    SyncRequest sr = new SyncRequest(iContext, iAuthority);
                    JSONObject jsonResponse = sr.executeToJson(iContext, new Bundle());
                    if (!Request.isSuccess(jsonResponse)) {
                        CnCLogger.Log.w("Backplane sync failed: " + Request.getResponseString(jsonResponse));
                        // Failure stores FAILURE and, with a lock, acquires it again and adds
                        // WITH_LOCK. This run's release then leaves one hold outstanding for the
                        // retry to release. The wifi reset forces a fresh connectivity check,
                        // which leads to isOkay and the retry.
                        iService.backplaneSyncFlags = BACKPLANE_SYNC_FAILURE;
                        if (iUsesWakeLock) {
                            CnCLogger.Log.i("will re-acquire wakelock and retry");
                            acquireWakeLock(iService, "VirtuosoService:BackplaneSync");
                            iService.backplaneSyncFlags |= BACKPLANE_SYNC_WITH_LOCK;
                        } else {
                            CnCLogger.Log.i("will retry on connection gain");
                        }
                        // Reset the connection so that the retry isn't pointless.
                        CommonUtil.Broadcasts.sendLocalBroadcast("virtuoso.intent.action.WIFI_RESET");
                        LocalWifiMonitor.reset();                        
                    } else {
                        // if there was an outstanding wakelock reacquire then we need to retain it.
                        if ((iService.backplaneSyncFlags & BACKPLANE_SYNC_WITH_LOCK) == BACKPLANE_SYNC_WITH_LOCK && !iUsesWakeLock) {
                           iUsesWakeLock = true;
                        } 
                        // cleared the flags and processed the wakelock.
                        iService.backplaneSyncFlags = 0;
                        sr.commit(iContext, iAuthority, jsonResponse);

                        // Subscriptions are synced unless the response asks for a remote wipe.
                        if (!jsonResponse.optBoolean("remote_wipe", false)) {
                            syncSubscriptions(iAuthority);
                        }
                    }
                    
                    // With a lock, doRegister is always true, so every locked run that gets here
                    // releases the lock here.
                    if (iUsesWakeLock) {
                        // Locked runs also run an expiry pass before releasing.
                        iService.expireContent();
                        releaseWakeLock(iContext, "");
                    }
                }
            } finally {
                // The service reference is dropped after one run, so the runnable does not keep
                // the service reachable; each instance therefore supports a single run.
                iService = null;
            }
        }
	    
	    /**
	     * Starts the app's subscription service with action package + ".CATALOG_UPDATE" and
	     * subscription_sync 1. It returns quietly when the app has no such service.
	     */
	    private void syncSubscriptions(String authority2) {
	        final Context c = iContext;
	        final String action = c.getPackageName() + ".CATALOG_UPDATE";
	        Class serviceClass = CommonUtil.appsSubscriptionServiceClass(c);
	        
	        if (serviceClass == null) {
	            CnCLogger.Log.i("No Subscriptions Service - exiting");
	            return;
	        }
	        final Intent i = new Intent(c, serviceClass);
	        i.setAction(action);
	        i.putExtra("subscription_sync", 1);
	        CnCLogger.Log.d("sending " + action);
	        c.startService(i);
	    }
	}

	     
    /**
     * Created by the system without a service instance, so it reaches the handlers through the
     * static dispatcher. goAsync hands the broadcast's pending result along so it can finish after
     * onReceive returns.
     */
    public static final class ServiceMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            CnCLogger.Log.v("received message, handler is null = %s", receiverMessageHandler == null);
            receiverMessageHandler.onReceive(context, intent, goAsync());
        }
    }

    /**
     * Handles the authority-prefixed API actions. While a foreground notification exists, each
     * message takes a foreground hold and the finally block releases it, so the service stays in
     * the foreground for the duration of the work.
     */
    private final class ApiReceiverHandler extends BaseBroadcastHandler {

        public ApiReceiverHandler() {
            super(CommonUtil.getApplicationContext(), VirtuosoService.ServiceMessageReceiver.class);
        }

        @Override
        public void handleMessage(Context context, Intent aIntent) {
            boolean needToStop = false;
            String action = aIntent.getAction();
            if (null == action) {
                CnCLogger.Log.e("onReceive(): null action");
                return;
            }

            CnCLogger.Log.d("got action [" + action + "]");

            if (foregroundNotification != null) {
                needToStop = true;
                int count = foregroundCount.getAndIncrement();
                if (count == 0) {
                    startForeground(FOREGROUND_NOTIFICATION_ID, foregroundNotification);
                    CnCLogger.Log.d("+ApiReceiverHandler: start foreground");
                }
            }

            try {
                if (action.equals(authority
                        + "."
                        + "virtuoso.intent.action.ACTION_PROCESS_EXPIRY")) {
                    expireContent();
                    scheduleExpiryAlarm();
                } else if (action.equals(authority + "." + "virtuoso.intent.action.SETTING_CHANGED")) {
                    Bundle bundle = aIntent.getExtras();
                    handleSettingChanged(bundle);
                } else if (action.equals(authority
                        + "."
                        + "virtuoso.intent.action.BACKPLANE_UPDATED")) {
                    Bundle bundle = aIntent.getExtras();
                    handleBackplaneUpdate(bundle);
                } else if (action.equals(authority + "." + "virtuoso.intent.action.ASSET_EXPIRED") ||
                        action.equals(authority +  "." + "virtuoso.intent.action.ASSET_DELETED")) {
                    Bundle bundle = aIntent.getExtras();
                    handleDeletionComplete(bundle);
                } else if (action.equals(authority + "." + "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE")) {
                    boolean force = false;
                    Bundle bundle = aIntent.getExtras();
                    if (null != bundle) {
                        // force defaults to false when the extra is missing or the intent has no
                        // extras.
                        force = bundle.getBoolean("force_backplane_sync");
                    }
                    startBackplaneSync(false, force);
                } else if (action.equals(authority
                        + "."
                        + "virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST")) {
                    registerClient0();
                } else if (action.equals(authority
                        + "."
                        + "virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST")) {
                    validateAndRegister();
                } else if (action.equals(authority
                        + "."
                        + "virtuoso.intent.action.NAME_CHANGE_REQUEST")) {
                    updateDeviceNickname(aIntent.getExtras());
                } else if (action.equals(authority + "." + "virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST")
                        || action.equals(authority + "." + "virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST")) {
                    setDeviceEnabled(action.equals(authority + "." + "virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST"), aIntent.getExtras());
                } else if (action.equals(authority
                        + "."
                        + "virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST")) {
                    deregisterDevice(aIntent.getExtras());
                } else if (action.equals(authority
                        + "."
                        + "virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE")) {
                    ISegmentedAsset file = (ISegmentedAsset) aIntent.getParcelableExtra("virtuoso_file_group");
                    int size = aIntent.getIntExtra("virtuoso_file_segment_size", 0);
                    // The external segment is registered only with a file group and a positive
                    // size.
                    if (file != null && size > 0) {
                        downloader.registerExternalSegmentDownload(file, size);
                    }
                } else {
                    CnCLogger.Log.w("onReceive(): unknown action: " + action);
                }
            } finally {
                if (needToStop && stopForegroundIfIdle()) {
                    CnCLogger.Log.d("-ApiReceiverHandler: stop foreground");
                }
            }
        }
    }

    private BackplaneApiReceiverHandler backplaneReceiverHandler;
    private ApiReceiverHandler apiReceiverHandler;
    private ServiceNotificationReceiverHandler notificationReceiverHandler;
    private ServiceSubscriptionsReceiverHandler subscriptionsReceiverHandler;

    /**
     * Static final so the static receiver class can reach it. registerReceivers clears and refills
     * it on every registration.
     */
    private final static BroadcastReceiverMessageHandler receiverMessageHandler = new BroadcastReceiverMessageHandler();
    
    /**
     * Static handler with explicit references to the authority, assets and service. Every action
     * needs the client package extra, and without extras nothing happens.
     */
    private final static class BackplaneApiReceiverHandler extends BaseBroadcastHandler {
        private final String iAuthority;
        private final VirtuosoService iService;
        private final Assets iAssetManager;
        private final ContentResolver iContentResolver;
        private final Context iContext = CommonUtil.getApplicationContext();
        
        public BackplaneApiReceiverHandler(final String authority, Assets assetManager, ContentResolver resolver, final VirtuosoService service) {
            super(CommonUtil.getApplicationContext(), VirtuosoService.ServiceMessageReceiver.class);
            iAuthority = authority;
            iAssetManager = assetManager;
            iContentResolver = resolver;
            iService = service;
        }

        
        @Override
        public void handleMessage(final Context context, final Intent aIntent) {
            final String action = aIntent.getAction();
            if (null == action) {
                CnCLogger.Log.e("VirtuosoService-BackplaneApiReceiver onReceive(): null action");
                return;
            }
            
            CnCLogger.Log.d("VirtuosoService-BackplaneApiReceiver got action [" + action + "]");
            final Bundle extras = aIntent.getExtras();
            
            if (null != extras) {
                final String auth = extras.getString("com.briridor.virtuososdk.client.pckg");
                if (null != auth) {                    
                    // Already registered: sync on a new thread and commit the response.
                    if (action.equals(iAuthority + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY")) {
                        Runnable r = new Runnable() {

                            @Override
                            public void run() {                              
                                SyncRequest sr = new SyncRequest(iContext, auth);
                                JSONObject jresponse = sr.executeToJson(iContext, new Bundle());
                                sr.commit(iContext, auth, jresponse);
                            }                            
                        };
                        new Thread(r).start();
                        
                    } else if (action.equals(iAuthority + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE")) {
                        // Success marks the client authenticated. The registration broadcast goes
                        // to the client either way, a sync runs either way, and the since value is
                        // seeded if it has not been set.
                        boolean failure = extras.getBoolean("did_fail");
                        if (!failure) {
                            // we are now registered
                            BackplaneSettings.getInstance(iContext, auth).setAuthenticated();
                        }

                        CommonUtil.Broadcasts.sendBroadcast(iAuthority + "." + "virtuoso.intent.action.DEVICE_REGISTRATION", extras, VirtuosoContentBox.ClientMessageReceiver.class);

                       
                        final String clientAuth = auth;
                        Runnable syncTask = new Runnable() {

                            @Override
                            public void run() {
                                SyncRequest sr = new SyncRequest(iContext, clientAuth);
                                JSONObject jresponse = sr.executeToJson(iContext, new Bundle());
                                sr.commit(iContext, clientAuth, jresponse);
                            }
                            
                        };
                        // Proceeed with sync
                        new Thread(syncTask).start();
                        
                        final boolean subs = SubscriptionsManager.getSince(iContext, iAuthority) > 0;
                        if (!subs) {
                            Runnable r = new Runnable() {

                                @Override
                                public void run() {
                                    SubscriptionsManager.seedSince(iContext, iAuthority);
                                }
                                
                            };
                            new Thread(r).start();
                          }
                        

                    } else if (action.equals(iAuthority + "." + "virtuoso.intent.action.BACKPLANE_UNREGISTRATION_COMPLETE")) {
                        handleUnregistrationComplete(extras);
                    } else if (action.equals(iAuthority + "." + "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE")) {
                        // Any failed sync returns here, and failure reason 5 also passes the
                        // license failure reason to handleLicenseError. Success marks
                        // authentication, records a sync event and uploads events on a new thread.
                        boolean failure = extras.getBoolean("did_fail");
                        if (failure) {
                            int reason = extras.getInt("failure_reason_code");
                            if (reason == 5) {
                                CnCLogger.Log.d("Backplane Sync failed due to license failure.");
                                iService.handleLicenseError(extras.getInt("license_failure_reason"));
                            }
                            return;
                        }
                        // Set authenticated end of process, this must be ok.
                        BackplaneSettings.getInstance(context, auth).setAuthenticated();
                        EventInstance ei = new EventInstance(iContext, auth);
                        ei.addEvent(InterfaceFactory.virtuosoEvent("sync_with_server", null));

                        Runnable r = new Runnable() {

                            @Override
                            public void run() {
                                LogEvents logEventsRequest = new LogEvents(iContext, auth);
                                logEventsRequest.executeToJson(iContext, new Bundle());
                            }                              
                        };
                        new Thread(r).start();

                        // Every stored file for each listed asset id is deleted remotely.
                        if (extras.containsKey("delete_asset_arr")) {
                            String[] assetIds = extras.getStringArray("delete_asset_arr");
                            for (String id: assetIds) {
                                List<IIdentifier> files = iAssetManager.getByAssetId(id);
                                for (IIdentifier one: files) {
                                   iAssetManager.remotedelete((IAsset) one); 
                                }
                            }
                        }
                    }
                    else if (action.equals(iAuthority + "." + "virtuoso.intent.action.BACKPLANE_REQUEST_FAILURE")) {
                        // Nothing to do here.
                    } else if (action.equals(iAuthority + "." + "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE")) {
                        // A remote wipe uploads events and then sends an unregister
                        // RegisterRequest for the client in the extras, all on one new thread, so
                        // the event upload happens before the unregister.
                        Runnable r = new Runnable() {

                            @Override
                            public void run() {
                                    String client = extras.getString("com.briridor.virtuososdk.client.pckg");
                                    final LogEvents logEventsRequest = new LogEvents(iContext, client);
                                    logEventsRequest.executeToJson(iContext, new Bundle());
                                    
                                    final RegisterRequest unregisterRequest = new RegisterRequest(iContext, client, false, true);
                                    unregisterRequest.executeToJson(iContext, new Bundle());
                            }
                        };
                        new Thread(r).start();
                    } else {
                            CnCLogger.Log.e("unhandled backplane action");
                    }
                } else {
                    CnCLogger.Log.e("no client in extras");
                }
            }
        }


        /**
         * On a new thread. A failed plain unregistration tells the client so it can register
         * again, and a failed remote one is silent. Success deletes all assets, resets both
         * settings stores and the used cell quota, and stores status -1 for a remote wipe or -2
         * otherwise.
         */
        private void handleUnregistrationComplete(final Bundle bundle) {

            Runnable r = new Runnable() {

                @Override
                public void run() {
           
                        String client = bundle.getString("com.briridor.virtuososdk.client.pckg");
                        final boolean curedeath = bundle.getBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote");
                        if (bundle.getBoolean("did_fail", false)) {
                            if (!curedeath) {
                                // let the client know so it can reregister
                                CommonUtil.Broadcasts.sendBroadcast(iAuthority + "." + "virtuoso.intent.action.DEVICE_UNREGISTRATION", bundle, VirtuosoContentBox.ClientMessageReceiver.class);
                            }
                        } else {
                            // Just delete all data for all accounts here
                            iAssetManager.deleteAll();
                            BackplaneSettings b = BackplaneSettings.getInstance(iContext, client);
                            ((BackplaneSettings) b.reset()).setAuthenticationStatus(curedeath ? -1 : -2).save();
                            Settings c = Settings.getInstance(iContext, client);
                            c.reset();
                            RegistryInstance r1 = new RegistryInstance(iContentResolver, client);
                            r1.set("cell_quota_used", "0");
                            
                            // remote wipe or plain unregistration
                            if (curedeath) {
                                CommonUtil.Broadcasts.sendBroadcast(iAuthority + "." + "virtuoso.intent.action.REMOTE_KILL", VirtuosoContentBox.ClientMessageReceiver.class);
                            } else {
                                CommonUtil.Broadcasts.sendBroadcast(iAuthority + "." + "virtuoso.intent.action.DEVICE_UNREGISTRATION", bundle, VirtuosoContentBox.ClientMessageReceiver.class);     
                            }
                        }
                    
                }
                
            };
            
            new Thread(r).start();

        }
    }
    
    /**
     * Only the listed flags act. Example: 0x1000040 resets MDA permissions (0x40 allows permission
     * resets) and passes all flags to SettingChange, while 0x8 alone passes the first test but
     * does nothing.
     */
    private void handleBackplaneUpdate(Bundle bundle) {
        int flags = bundle.getInt("flags");
        if ( (flags & 0x20) > 0 
                || (flags & 0x8) > 0 
                || (flags & 0x4) > 0
                || (flags & 0x2) > 0
                || (flags & 0x1) > 0
                || (flags & 0x10) > 0
                || (flags & 0x40) > 0
                || (flags & 0x100) > 0
                || (flags & 0x80) > 0
                || (flags & 0x200) > 0
                || (flags & 0x800000) > 0) {
            if ((flags & 0x80) > 0 || 
                    (flags & 0x40)  > 0 || 
                    (flags & 0x200)   > 0 || 
                    (flags & 0x100)  > 0
                    ) 
                {
                    // All three permission bits together reset every permission at once; otherwise
                    // each set bit resets its own kind.
                    if (((flags & 0x1000000) > 0) 
                            && ((flags & 0x2000000) > 0)
                            && ((flags & 0x4000000) > 0)) 
                        {
                            resetAllPermissions();
                        } else {

                        // any of the mda, mad mac flags reset their respective stuff
                        if ((flags & 0x1000000) > 0) {
                            resetMdaPermissions();
                        }
                        if ((flags & 0x2000000) > 0) {
                            resetMadPermissions();
                        }
                        if ((flags & 0x4000000) > 0) {
                            resetMacPermissions();
                        }
                    }
                }
            
            CnCLogger.Log.d("doInterruptOnSettingChange");
            if ((flags & 0x20) > 0 
                    || (flags & 0x10) > 0 
                    || (flags & 0x40) > 0
                    || (flags & 0x80) > 0
                    || (flags & 0x200) > 0
                    || (flags & 0x800000) > 0) {
                downloader.SettingChange(flags);
            }                             
        }
    }
    
    
    /**
     * Guards against starting a registration or unregistration while one is in flight. Each
     * runnable clears it as its first step, so a new request is accepted as soon as the previous
     * thread starts running.
     */
    private volatile Thread registrationThread;

    protected void registerClient0() {
        
        if (null != registrationThread) {
            CnCLogger.Log.w("registration requst outstanding");
            return;
        }
        
        
        // Deregistering client - if we are not registered might as well just exit
        if (backplaneSettings.getAuthenticationStatus() <= 0) {
            CnCLogger.Log.d("deregistering client not registered no point in going further");
            return;
        }
        
        // The event upload runs before the unregister request on the same thread, and the outcome
        // is only logged.
        final Runnable r = new Runnable() {

            @Override
            public void run() {
                registrationThread = null;
            
                LogEvents logEventsRequest = new LogEvents(CommonUtil.getApplicationContext(), authority);
                logEventsRequest.executeToJson(getApplicationContext(), new Bundle());
                RegisterRequest rr = new RegisterRequest( CommonUtil.getApplicationContext(), authority, false, false);
                JSONObject jresp = rr.executeToJson(getApplicationContext(), new Bundle());
                
                if (Request.isSuccess(jresp)) {
                    CnCLogger.Log.i("unregistration complete");
                } else {
                    CnCLogger.Log.w("unregistration failure: " + Request.getResponseString(jresp));
                }           
            }
        };
        registrationThread = new Thread(r);
        registrationThread.start();
    }
    
    
    protected void validateAndRegister() {

         if (null != registrationThread) {
            CnCLogger.Log.w("registration requst outstanding");
            return;
        }
        
        int status = backplaneSettings.getBackplaneAuthenticationStatus();
        // An already registered device answers itself with REGISTRATION_ALREADY, sent to the
        // service receiver, which makes the backplane handler sync.
        if (status > 0) {
            //device is already registered
            CnCLogger.Log.d("client already registered");
            Intent intent = new Intent(authority + "." + "virtuoso.intent.action.BACKPLANE_REGISTRATION_ALREADY")
                .putExtra("com.briridor.virtuososdk.client.pckg", authority)
                .setComponent(new ComponentName(getApplicationContext(), ServiceMessageReceiver.class));
            getApplicationContext().sendBroadcast(intent);
            return;
            
        }
        // Every status except -2 records a reset event: data install when the status is 0,
        // otherwise remote_wipe.
        if (status != -2) {
            EventInstance ei = new EventInstance(getApplicationContext(), authority);
            IEngVEvent ee = InterfaceFactory.virtuosoEvent("reset", null);
            ee.setData(status == 0 ? "install" : "remote_wipe");
            ei.addEvent(ee);
        }

           
        Runnable r1 = new Runnable() {

            @Override
            public void run() {
                registrationThread = null;
                ValidateRequest req = new ValidateRequest(CommonUtil.getApplicationContext(), authority);
                JSONObject jresp = req.executeToJson(getApplicationContext(), new Bundle());
                // Registration is attempted only after validation succeeds; both outcomes are only
                // logged.
                if (Request.isSuccess(jresp)) {
                    CnCLogger.Log.i("validation complete");
                    RegisterRequest rr = new RegisterRequest( CommonUtil.getApplicationContext(), authority, true, false);
                    JSONObject jresp2 = rr.executeToJson(getApplicationContext(), new Bundle());
                    if (Request.isSuccess(jresp2)) {
                        CnCLogger.Log.i("registration complete");
                    } else {
                        CnCLogger.Log.w("registration failure: " + Request.getResponseString(jresp2));
                    }
                } else {
                    CnCLogger.Log.w("validation failure: " + Request.getResponseString(jresp));
                }
            }
            
        };
        registrationThread = new Thread(r1);
        registrationThread.start();
    }
    
    protected void deregisterDevice(Bundle bundle ) {
        // A missing bundle or device leaves the id null, and the request is still sent.
        final Parcelable dev = bundle == null ? null : (Parcelable)bundle.getParcelable("backplane_device");

        Runnable r = new Runnable() {

            @Override
            public void run() {
                String id = null;
                if (dev != null) {
                    IBackplaneDevice device = (IBackplaneDevice) dev;
                    id = device.id();
                } 
                DeregisterDeviceRequest rr = new DeregisterDeviceRequest(CommonUtil.getApplicationContext(), authority, id);
                rr.executeToJson(getApplicationContext(), new Bundle());
            }
            
        };
        new Thread(r).start();
    }
    
    protected void updateDeviceNickname(Bundle bundle) {
        // Nothing is sent without a nickname key. An empty nickname falls back to the device id,
        // either the given device's or this device's.
        if (bundle == null || !bundle.containsKey("nickname")) {
            return;
        }

        final String newNickname = bundle.getString("nickname");
        final Parcelable dev = bundle.getParcelable("backplane_device");
        
        Runnable r = new Runnable() {

            @Override
            public void run() {
                DeviceRequest req = new DeviceRequest(CommonUtil.getApplicationContext(), authority, 0);
                Bundle params = new Bundle();
                if (dev != null) {
                    IBackplaneDevice device = (IBackplaneDevice) dev;
                    params.putString("device_id", device.id());
                    params.putString("device_model", device.deviceModel());
                    params.putString("device_version", device.deviceVersion());
                    params.putString("client_version", device.clientVersion());
                    params.putString("protocol_version", device.deviceProtocol());
                    params.putString("external_device_id", device.externalId());
                    params.putString("nick_name", TextUtils.isEmpty(newNickname) ? device.id() : newNickname);
                } else {
                    params.putString("device_id", backplaneSettings.getDeviceId());
                    params.putString("nick_name", TextUtils.isEmpty(newNickname) ? backplaneSettings.getDeviceId() : newNickname);
                }

                req.executeToJson(getApplicationContext(), params);
            }
            
        };
        
        new Thread(r).start();
    }
    
    /**
     * The id comes from the device extra, or from this device when the extra is missing or its id
     * is empty. It is placed in the enabled list or the disabled list.
     */
    protected void setDeviceEnabled(final boolean aEnable, final Bundle extras) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                String id = null;
                if (extras != null && extras.containsKey("backplane_device")) {
                    IBackplaneDevice device = (IBackplaneDevice) extras.getParcelable("backplane_device");
                    id = device.id();
                } 
                if (TextUtils.isEmpty(id)) {
                    id = backplaneSettings.getDeviceId();
                }
                
                DeviceRequest req = new DeviceRequest(CommonUtil.getApplicationContext(), authority, 1);
                ArrayList<String> en = new ArrayList<String>();
                ArrayList<String> dis = new ArrayList<String>();
                
                if (aEnable) {
                    en.add(id);
                } else {
                    dis.add(id);
                }
                
                Bundle b = new Bundle();
                b.putStringArrayList("devices_enabled", en);
                b.putStringArrayList("devices_disabled", dis);

                req.executeToJson(getApplicationContext(), b);
            }
            
        };
        
        new Thread(r).start();
    }

    private void handleSettingChanged(Bundle extras) {
        String clientAuth = extras.getString("com.briridor.virtuososdk.client.pckg");
        
        // flag bits describe which settings changed
        int flags = extras.getInt("flags");
        // Inside this group, flag 0x10 takes the battery path instead of SettingChange; example:
        // flags 0x11 calls only BatterySettingChanged.
        if ( (flags & 0x2) > 0 
                || (flags & 0x1) > 0 
                || (flags & 0x8) > 0
                || (flags & 0x40) > 0
                || (flags & 0x10) > 0
                || (flags & 0x8000) > 0
                || (flags & 0x1000) > 0
                || (flags & 0x100) > 0
                || (flags & 0x200) > 0 ) {    
            CnCLogger.Log.d("doInterruptOnSettingChange");
            if ((flags & 0x10) > 0) {
                downloader.BatterySettingChanged();
            } else {
                downloader.SettingChange(flags);
            }
        }
        
        // Header or timeout changes push the current headers and both timeouts to the engine.
        if ((flags & 0x400) > 0 
                || (flags & 0x2000) > 0
                || (flags & 0x800) > 0) {
            downloader.setClientConfiguration(settings.getGlobalRequestHeaders(), settings.getHTTPConnectionTimeout(), settings.getHTTPSocketTimeout());
        }
        
        if ( (flags & 0x4) > 0) {
            clientResetCellQuotaStart(clientAuth);
        }
        
        // Engine recreation waits for the cleanup callback. The old environment observer leaves
        // all monitors before the new engine and observer are attached.
        if ( (flags & 0x200000) > 0) {
            // recreate the downloader once the current one has cleaned up
            downloader.cleanup(new IDownloaderCleanupObserver() {

                @Override
                public void cleanupComplete() {
                    final Context c = getApplicationContext();
                    connectivityMonitor.removeObserver(environmentObserver);
                    batteryMonitor.removeObserver(environmentObserver);
                    wifiMonitor.removeObserver(environmentObserver);
                    
                    downloader = new DownloaderImpl(c, authority, downloadObserver, downloadProvider, batteryMonitor, cpuMonitor, assets);
                    environmentObserver = new EnvironmentObserver(c, downloader, registry);
                    connectivityMonitor.addObserver(environmentObserver);
                    batteryMonitor.addObserver(environmentObserver);
                    wifiMonitor.addObserver(environmentObserver);
                    downloader.InitiliazationComplete();
                    
                    // The content observers hold the old engine, so they are unregistered, rebuilt
                    // for the new one and registered again. This also cancels any pending storage
                    // retry and runs pending file removals once more.
                    unregisterReceivers();
                    contentSwitchObserver = new ContentSwitchObserver(c, downloader, authority, VirtuosoService.this);
                    remoteRemovalObserver = new ContentRemoteRemovalObserver(c, downloader, authority);
                    removalObserver = new ContentRemovalObserver(c, downloader, authority);
                    flushObserver = new ContentFlushObserver(c, downloader, authority);
                    flushCompleteObserver = new ContentFlushCompleteObserver(c, downloader, authority, VirtuosoService.this);
                    permissionCheckObserver = new PermissionCheckObserver(c, downloader, authority, VirtuosoService.this);
                    registerReceivers();
                }
            });
	      }
            
        }
	
	protected void handleDeletionComplete(Bundle extras) {
	    // we now need to handle previous file removals.
	    if (extras != null && extras.containsKey("_id")) {
	        // Requires _id. Missing storage schedules a retry after 1 second that replaces any
	        // pending one, and the engine is told about the deletion either way.
	        int id = extras.getInt("_id");

	        if (!isStorageAvailable(authority)) {
	            // retry once storage becomes available
	            restartMessageDelay(MESSAGE_DELAY_QUEUE_APPEARS_EMPTY);
	        }

	        downloader.deletionComplete(id);
	    }

	}

    /**
     * One reference-counted partial wake lock is shared by all callers. wakeLockCount mirrors
     * acquires minus releases for logging only.
     */
    public static PowerManager.WakeLock iWakeLock = null;
    private static int wakeLockCount = 0;

    /**
     * Created lazily on first use, with a tag that includes the creation time.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context){
        if (iWakeLock == null){
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            iWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VirtuosoService:WakeLock:" + System.currentTimeMillis());
            iWakeLock.setReferenceCounted(true);        
        }
        return(iWakeLock);
    }

    public static synchronized void acquireWakeLock(Context context, final String id) {
        getWakeLock(context).acquire();
        wakeLockCount++;
        CnCLogger.Log.i("acquireWakeLock(): id = " + id + ", count = " + wakeLockCount);
        CnCLogger.Log.dev(iWakeLock.toString());
    }

    public static synchronized void releaseWakeLock(Context context, final String id) {
        try {
            PowerManager.WakeLock wakeLock = getWakeLock(context);
            // Releasing only while held skips surplus releases instead of letting a
            // reference-counted lock throw, and any other exception is logged.
            if (wakeLock.isHeld()){
                wakeLock.release();
                wakeLockCount--;
            }
            CnCLogger.Log.i("releaseWakeLock(): id = " + id + ", count = " + wakeLockCount);
            CnCLogger.Log.dev(iWakeLock.toString());
        } catch (Exception e) {
            CnCLogger.Log.e("Caught exception releasing wakelock: " + e.getMessage());
        }
    }
    
    // The scheduler and timer task runner
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    
    /*
     * Re-verifies the license after a non-trusted time error and
     * reschedules itself while that error persists.
     */
    class LicenseVerificationRunnable implements Runnable {
        
        /**
         * Runs only while backplane status is 3. Error 10 reschedules another check in 20 seconds,
         * error 0 marks authentication and asks for a new item unless the engine is gone or in
         * state 2, and any other error ends the retries.
         */
        LicenseVerificationRunnable(Context c, String a) {
            context = c;
            authority = a;
        }
        Context context;
        String authority;

        @Override
        public void run() {
            
            CnCLogger.Log.d("Verifying license due to previous license error :LICENSE_FAIL_NON_TRUSTED_TIME");
            if (backplaneSettings.getBackplaneAuthenticationStatus() == 3) {
                Common.LicenseError error = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();
                if (error.getError() == 10) {
                    CnCLogger.Log.d("VSame error [LICENSE_FAIL_NON_TRUSTED_TIME] will reverify in 20");
                    scheduler.schedule(new LicenseVerificationRunnable(getApplicationContext(), VirtuosoService.this.authority), 20, TimeUnit.SECONDS);
                } else if (error.getError() == 0) {
                    backplaneSettings.setAuthenticated();
                    // Now we are authenticated we can consider downloads
                    if (downloader != null) {
                        if (downloader.state() != 2) {
                            downloader.NewItem();
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Error 10 schedules a license check in 20 seconds and error 4 a forced sync without a lock in
     * 40 seconds; others are logged only.
     */
    private void handleLicenseError(int res){
        CnCLogger.Log.d("Handling the license error: " + res);
        switch (res) {
            case 10:
                scheduler.schedule(new LicenseVerificationRunnable(getApplicationContext(), authority), 20, TimeUnit.SECONDS);
                break;
            case 4:
                CnCLogger.Log.d("Forcing a sync in 40 seconds due to previous license error :LICENSE_NO_LICENSE");
                scheduler.schedule(new BackplaneSync(false, true, getApplicationContext(), authority, this), 40, TimeUnit.SECONDS);
                break;
            default:
                CnCLogger.Log.w("SDK cannot handle license error: " + res);
        }
    }

	/**
	 * FLAG_NO_CREATE returns null when no matching pending intent exists, so the alarm is created
	 * only once. It repeats every 2*60*60*1000 = 7200000 ms of elapsed time, first firing one
	 * interval from now, and targets the starter class with no extras.
	 */
	private void scheduleBackplaneSyncAlarm() {
		
		final Context context = getApplicationContext();
		final Intent alarmReceiver = new Intent(context, CommonUtil.appsServiceStarterClass(getApplicationContext()));
		alarmReceiver.setAction("virtuoso.intent.action.BACKPLANE_SYNC_DEVICE");
	    final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    
		// check to see if it is already set
		boolean alarmUp = (PendingIntent.getBroadcast(context, 0, alarmReceiver, PendingIntent.FLAG_NO_CREATE) != null);

		if (alarmMgr != null){
			if (alarmUp == false) {

				PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmReceiver, PendingIntent.FLAG_UPDATE_CURRENT);

				alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + BACKPLANE_SYNC_REPEAT_INTERVAL, 
						BACKPLANE_SYNC_REPEAT_INTERVAL, pi); 
			}
		}
	}

	
	/**
	 * Sets one alarm for the earlier of the next expiry and the next window opening, and only when
	 * at least one lies in the future. Example: expiry now+3605 and no window fires at the expiry
	 * with no extra; an earlier window adds startwindow_processing; equal times count as expiry.
	 */
	private void scheduleExpiryAlarm() {

		final Context context = getApplicationContext();
		final long expiryTime = findNextContentExpiry();
		final long startWindow = findNextStartWindow();
        final long currentTime = mClock(getApplicationContext()).reloadIfNeeded().timeInSeconds();
		
		// we might have found nothing so the search could be pointless
		if ( (expiryTime < Long.MAX_VALUE && expiryTime > currentTime)
		        || (startWindow < Long.MAX_VALUE && startWindow > currentTime)) {
			final Intent alarmReceiver = new Intent(authority + "." + "virtuoso.intent.action.ACTION_PROCESS_EXPIRY");
            alarmReceiver.setComponent(new ComponentName(context, ServiceMessageReceiver.class));

            long nextTime = startWindow < expiryTime ? startWindow : expiryTime;
            if (startWindow < expiryTime) {
                alarmReceiver.putExtra("startwindow_processing", true);
            }
			            
			CnCLogger.Log.d("creating alarm for " + nextTime + "current time is: " + currentTime);
			final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (alarmMgr != null) {
				// Times are kept in seconds, so they are multiplied by 1000 for the RTC wakeup
				// alarm.
				alarmMgr.set(AlarmManager.RTC_WAKEUP, nextTime*1000, 
						PendingIntent.getBroadcast(context, 0, alarmReceiver, PendingIntent.FLAG_ONE_SHOT));
			}
		}
	}
		
    @SuppressLint("NewApi")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        
        // On API 19 only, removing the task sets a one-shot alarm 4 seconds later that sends
        // START_SERVICE to the starter class. Its request code 1 keeps it apart from the sync
        // alarm's 0.
        if (android.os.Build.VERSION.SDK_INT == 19) {            
            final Context context = getApplicationContext();
            final Intent alarmReceiver = new Intent(context, CommonUtil.appsServiceStarterClass(getApplicationContext()));
            alarmReceiver.setPackage(getPackageName());
            alarmReceiver.setAction("virtuoso.intent.action.START_SERVICE");

            final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmMgr != null) {
                PendingIntent pi = PendingIntent.getBroadcast(context, 1, alarmReceiver, PendingIntent.FLAG_ONE_SHOT);
                alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME, 
                        SystemClock.elapsedRealtime() + 4000, pi);                
            }
        }
        
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            super.onTaskRemoved(rootIntent);
        }
    }

    /**
     * Static so receivers without a service instance can use it. A null context falls back to the
     * shared application context, and only the first clock created is kept.
     */
    public static VirtuosoClock mClock(Context ctx) {
        if (VirtuosoService.clockRef.get() == null) {
            // Fall back to the application context when none is given
            ctx = ctx == null ? CommonUtil.getApplicationContext() : ctx;
            clockRef.compareAndSet(null, VirtuosoClock.getInstance(ctx, CommonUtil.getAuthority(ctx)));
        }
        return clockRef.get();
    }

    /**
     * The cellular quota resets weekly from getCellularDataQuotaStart, in seconds. Example: now
     * 1000000 and start 900000 gives 395200 < 900000, so the reset is posted 504800000 ms ahead;
     * with start 300000 the period has passed and it resets now.
     */
    private void scheduleQuotaReset() {
        if (quotaResetter == null) {
            quotaResetter = new QuotaResetter();
        }
        
        long currentTime = new Date().getTime() / 1000;
        long reset = settings.getCellularDataQuotaStart();

        if (currentTime - SECONDS_PER_WEEK < reset) {
            // we need to schedule it, else set now
            handler.removeCallbacks(quotaResetter);
            long nextTime = reset + SECONDS_PER_WEEK;
            long delta = (nextTime - currentTime) * 1000;
            handler.postDelayed(quotaResetter, delta);
        } else {
            // Period passed set now
            resetCellQuotaPeriod(quotaResetter, true);
        }
    }

    /**
     * Cancels any pending reset, starts a new period in the held settings and in the shared
     * instance, zeroes the used amount, optionally notifies the engine, and posts the next reset
     * one week later.
     */
    private void resetCellQuotaPeriod(QuotaResetter quotaResetter, boolean notify) {
        handler.removeCallbacks(quotaResetter);
        settings.resetCellularDataQuotaStart().save();
        Settings.getInstance(getApplicationContext(), authority).resetCellularDataQuotaStart();
        new RegistryInstance(contentResolver, authority).set("cell_quota_used", "0");
        if (notify) {
            downloader.SettingChange(4);
        }
        handler.postDelayed(quotaResetter, SECONDS_PER_WEEK * 1000);
    }


    /**
     * Runs on the service handler; each run resets the period and posts the next one.
     */
    private class QuotaResetter implements Runnable {


        @Override
        public void run() {
            resetCellQuotaPeriod(this, true);
            
        }

    }

    /**
     * If no start has happened yet, the starter class is poked first. Each bind rebroadcasts
     * status and runs an expiry pass on a new thread before returning the shared stub.
     */
    public IBinder onBind(Intent intent) {
        if (!started){
            // Not started yet, poke the service starter.
            CommonUtil.Broadcasts.sendBroadcast("virtuoso.intent.action.DOWNLOAD_UPDATE", CommonUtil.appsServiceStarterClass(getApplicationContext()));
        }
        downloader.broadcastStatus();
        Runnable r = new Runnable() {

            @Override
            public void run() {
                expireContent();
            }
            
        };
        new Thread(r).start();
        return binder;
    }
    
    /**
     * Two hours in milliseconds: 2*60*60*1000 = 7200000.
     */
    public static final long BACKPLANE_SYNC_REPEAT_INTERVAL = 2 * 60 * 60 * 1000;
    /**
     * Bits combined in backplaneSyncFlags; for example FAILURE | WITH_LOCK = 3 makes the retry use
     * a lock.
     */
    public static final int BACKPLANE_SYNC_FAILURE = 0x1;
    public static final int BACKPLANE_SYNC_WITH_LOCK = 0x2;
	private static final int FOREGROUND_NOTIFICATION_ID = 101;

    private static final int MESSAGE_ID_RETRY_ON_STORAGE = 1;
    /**
     * Both delays are in milliseconds: 5 seconds between storage retries and 1 second after a
     * deletion finds no storage.
     */
    private static final long MESSAGE_DELAY_STORAGE_RETRY = 5 * 1000;
    private static final long MESSAGE_DELAY_QUEUE_APPEARS_EMPTY = 1000;
    
    private static final long SECONDS_PER_WEEK = 604800;

	/**
	 * Compared against free space after CommonUtil.toMbytes conversion in isStorageAvailable.
	 */
	private static final double LOW_SPACE_THRESHOLD = 0.008;

    private QuotaResetter quotaResetter;
    private Settings settings;
	private RegistryInstance registry;
	/**
	 * Package-visible, so BackplaneSync reads subscriptions through its service reference.
	 */
	Assets assets;
	private FileManager fileManager = null;
    private Handler handler = null;
	String authority;
    ContentResolver contentResolver;
    private BackplaneSettings backplaneSettings = null;
    /**
     * Written by sync threads and read by EnvironmentObserver; 0 means no retry is pending.
     */
    private int backplaneSyncFlags = 0;
    
    private static Handler internalHandler = null;

    /**
     * Static and replaced by every start intent; notification updates modify or replace it in
     * place.
     */
    private static Notification foregroundNotification = null;
    /**
     * Records whether the pause, resume and item paths currently hold a foreground count. API
     * handlers add holds without touching it.
     */
    private final static AtomicBoolean foregroundActive = new AtomicBoolean(false);
    /**
     * Counts foreground holders: startForeground runs when it rises from 0, and the foreground
     * stops when it falls to 0 or below.
     */
    private final static AtomicInteger foregroundCount = new AtomicInteger(0);

    /**
     * Handles only SERVICE_NOTIFICATION_UPDATE, and only while some foreground hold exists and a
     * new notification can be built. On API 26 and up the channel must match or be unset before
     * content views are copied; if none was copied, the whole notification is replaced and posted
     * under the same id.
     */
    private final class ServiceNotificationReceiverHandler extends BaseBroadcastHandler {

        public ServiceNotificationReceiverHandler() {
            super(CommonUtil.getApplicationContext(),VirtuosoService.ServiceMessageReceiver.class);
        }

        @Override
        public void handleMessage(Context context, Intent aIntent) {
            String action = aIntent.getAction();
            if (null == action) {
                CnCLogger.Log.e(" VirtuosoService-ClientMessageReceiver onReceive(): null action");
                return;
            }

            CnCLogger.Log.d("VirtuosoService-ClientMessageReceiver got action [" + action + "]");

            if (action.equals("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE")) {
                Notification notMessage = CnCForegroundServiceHandler.notificationFromIntent(aIntent);
                if (null != notMessage && VirtuosoService.foregroundCount.get() > 0) {
                    final NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (VirtuosoService.foregroundNotification != null && mgr != null) {
                        boolean contentChanged = false;
                        int sdk = Build.VERSION.SDK_INT;
                        boolean canUpdate = VirtuosoService.foregroundNotification != null;
                        if (sdk >= 26) {
                            canUpdate = canUpdate && (notMessage.getChannelId() == null || VirtuosoService.foregroundNotification == null
                                    || notMessage.getChannelId().equalsIgnoreCase(VirtuosoService.foregroundNotification.getChannelId()));
                        }

                        if (canUpdate) {
                            if (notMessage.contentView != null) {
                                VirtuosoService.foregroundNotification.contentView = notMessage.contentView;
                                contentChanged = true;
                            }

                            if (Build.VERSION.SDK_INT >= 16 && notMessage.bigContentView != null) {
                                VirtuosoService.foregroundNotification.bigContentView = notMessage.bigContentView;
                                contentChanged = true;
                            }

                            if (Build.VERSION.SDK_INT >= 21 && notMessage.headsUpContentView != null) {
                                VirtuosoService.foregroundNotification.headsUpContentView = notMessage.headsUpContentView;
                                contentChanged = true;
                            }
                        }

                        if (!contentChanged) {
                            VirtuosoService.foregroundNotification = notMessage;
                            CnCLogger.Log.v("Copying new notification");
                        }

                        CnCLogger.Log.d("Updating notification in service");
                        mgr.notify(VirtuosoService.FOREGROUND_NOTIFICATION_ID, VirtuosoService.foregroundNotification);
                    }

                }
            } else {
                CnCLogger.Log.w("onReceive(): unknown action: " + action);
            }
        }

    }

    /**
     * Needs the client package extra. Subscribe and unsubscribe results become events, feed and
     * subscribe requests run on new threads, and deferred subscriptions trigger a queue scan and
     * resume the engine unless it is in state 2.
     */
    private final class ServiceSubscriptionsReceiverHandler extends BaseBroadcastHandler {

        public ServiceSubscriptionsReceiverHandler() {
            super(CommonUtil.getApplicationContext(),VirtuosoService.ServiceMessageReceiver.class);
        }

        @Override
        public void handleMessage(Context context, Intent aIntent) {
            final String action = aIntent.getAction();
            if (null == action) {
                CnCLogger.Log.e("VirtuosoService-SubsApiReceiver onReceive(): null action");
                return;
            }

            CnCLogger.Log.d("VirtuosoService-SubsApiReceiver got action [" + action + "]");
            final Bundle extras = aIntent.getExtras();
            if (null != extras) {
                final String auth = extras.getString("com.briridor.virtuososdk.client.pckg");
                if (null == auth) {
                    return;
                }

                if (action.equals(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE")) {
                    recordSubscriptionEvent(auth, 33, extras);
                } else if (action.equals(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE")) {
                    recordSubscriptionEvent(auth, 34, extras);
                } else if (action.equals(authority + "." + "virtuoso.intent.action._SUBSCRIPTIONS")) {
                    // Nothing to do for the feed list.
                } 
                else if (action.equals(authority + "." + "virtuoso.intent.action._SUBSCRIPTIONS_REQUEST")) {
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            SubscriptionsRequest sr = new SubscriptionsRequest(CommonUtil.getApplicationContext(), authority);
                            Bundle params = new Bundle();
                            sr.executeToJson(getApplicationContext(), params);
                        }
                    });
                    t.start();
                } 
                else if (action.equals(authority + "." + "virtuoso.intent.action.PROCESS_DEFERRED_SUBSCRIPTIONS")) {
                    QueueManager qm = new QueueManager(getApplicationContext(), authority);
                    qm.scan();
                    if (downloader.state()!= 2) {
                       downloader.Resume();
                    }
                }
                else if (action.equals(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE_REQUEST")) {
                    final VirtuosoFeed feed = (VirtuosoFeed) extras.getParcelable("virtuoso_feed");
                    if (null == feed) {
                        return;
                    }

                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            SubscribeRequest sr = new SubscribeRequest(getApplicationContext(), authority, feed.getUuid());
                            Bundle params = new Bundle();
                            params.putBoolean("auto_delete", feed.getAutoDelete());
                            params.putBoolean("sequential_download", feed.getDownloadInSequence());
                            params.putInt("max_assets", feed.getMaxItems());
                            long mbr = feed.getMaxBitRate();
                            // A negative max bitrate means no limit and is sent as
                            // Integer.MAX_VALUE; for example -1 becomes 2147483647. The feed is
                            // saved only after a successful request, and save errors are ignored.
                            params.putLong("max_bitrate", mbr < 0? Integer.MAX_VALUE: mbr);
                            JSONObject json = sr.executeToJson(getApplicationContext(), params);
                            if (Request.isSuccess(json)) {
                                try {
                                    assets.getFeeds().save(feed);
                                } catch (Exception e) {
                                    // ignored
                                }
                            }
                        }
                    });
                    t.start();
                } else if (action.equals(authority + "." + "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE_REQUEST")) {
                    // Needs a non-empty feedUuid. On success, each asset of the stored feed is
                    // deleted before the feed record itself.
                    final String uuid = extras.getString("feedUuid");
                    if (TextUtils.isEmpty(uuid)) {
                        return;
                    }

                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Context appContext = CommonUtil.getApplicationContext();
                            UnsubscribeRequest ur = new UnsubscribeRequest(appContext, authority, uuid);
                            Bundle params = new Bundle();
                            JSONObject json = ur.executeToJson(getApplicationContext(), params);
                            if (Request.isSuccess(json)) {
                                CnCLogger.Log.i("unsubscribe success");
                                VirtuosoFeed oldfeed = assets.getFeeds().get(uuid);
                                if (oldfeed != null) {
                                    List<IIdentifier> files = assets.getFeeds().getAssets(oldfeed);
                                    for (IIdentifier one: files) {
                                        assets.delete(one.getId());
                                    }
                                }
                                SubscriptionsManager.deleteFeed(appContext, authority, uuid);
                            } else {
                                CnCLogger.Log.i("unsubscribe failure");
                            }
                        }
                    });
                    t.start();
                }
            }
        }
    }

}
