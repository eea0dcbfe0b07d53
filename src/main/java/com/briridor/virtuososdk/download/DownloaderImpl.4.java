/*
 * Runs downloads and the progress work they produce. requestDownload passes a series of gates:
 * flush, backplane, a still-registered thread, block reason and licence. It then reads the
 * provider's item bundle, applies progress settings, and starts a single DownloadThread for the
 * asset it supplies. Progress messages become DownloadProgressRunnable tasks on threadPool, whose
 * queue is pendingQueue. ThreadPoolHook filters each submission against a shared dependency list,
 * makes workers wait on a condition until a task's dependencies finish, and removes finished tasks
 * before signalling again. purgeQueue and checkRecoverDownloader clean up this shared state when
 * assets leave the queue or a download thread hangs.
 */
package com.briridor.virtuososdk.download;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.UnhandledDownloadException;
import com.briridor.virtuososdk.database.impl.provider.BackplaneSettings;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.Filter;
import com.briridor.virtuososdk.internal.interfaces.concurrent.IDependancyRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.INamedRunnable;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.monitor.BatteryMonitor;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

final public class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler
{
	ExecutorService downloadExecutor;
	/**
	 * Ordered queue behind threadPool; checkRecoverDownloader creates a new one and hands it to
	 * the new executor, so the two are always replaced together.
	 */
	OrderedBlockingDeque<DownloadProgressRunnable> pendingQueue;
	CnCThreadPoolExecutor threadPool;
	/**
	 * Single worker thread, so tasks handed to it run one at a time in submission order.
	 */
	ExecutorService rejectionExecutor = Executors.newSingleThreadExecutor(new CnCThreadFactory("rej", 5));
	VirtuosoEngineStatus engineStatus = null;
	private Bundle pendingBundle = new Bundle();
	private Bundle bundle = new Bundle();
	/**
	 * At most one download thread is registered here; requestDownload only installs a new one by
	 * compareAndSet from null.
	 */
	private final AtomicReference<DownloadThread> activeThread = new AtomicReference<>(null);
	private boolean paused = false;
	int counter = 0;
	CnCReentrantLock stateLock;
	ThreadPoolHook poolHook;
	CnCReentrantLock.AwaitableCondition awaitCondition;
	long expiryTime = 0L;
	private DownloadState state;
	private BatteryMonitor batteryMonitor;
	private DownloaderInterfaces.DownloadProvider downloadProvider;
	private RegistryInstance registry;
	private Settings settings;
	private BackplaneSettings backplaneSettings;

	/**
	 * Identifiers of progress tasks that purgeQueue must remove together with the tasks it drains
	 * from pendingQueue.
	 */
	List<DownloadDependency> dependencies = new ArrayList<>();
	List<DownloadDependency> waitingTasks = new ArrayList<>();

	// Holds a task back while any dependency it is blocked by is still pending.
	static class DependencyPredicate implements CnCReentrantLock.Predicate
	{
		private List<DownloadDependency> dependencies;

		public DependencyPredicate(List<DownloadDependency> dependencies)
		{
			this.dependencies = dependencies;
		}

		/**
		 * Inactive tasks are always ready; an active task is held back as soon as it blocks any
		 * entry in the list, so one unfinished blocker is enough to make it wait.
		 */
		public boolean isReady(DownloadDependency task)
		{
			if(task.isActive())
			{
				for(DownloadDependency existing : dependencies)
					if(task.blocks(existing))
					{
						CnCLogger.Log.dev("Dependancy : " + existing + " not yet complete for " + task);
						return false;
					}

				CnCLogger.Log.dev("Dependancies for " + task + "completed ");
			}

			return true;
		}

		/**
		 * Adapts the lock's generic predicate call to isReady; the object must be a
		 * DownloadDependency or the cast throws.
		 */
		@Override public boolean complete(Object object)
		{
			return isReady((DownloadDependency) object);
		}
	}

	// Resubmits a rejected progress task to another executor, marked as a retry.
	static class ResubmitRunnable implements Runnable
	{
		private final Runnable task;
		private final ThreadPoolExecutor executor;
		private final CnCReentrantLock lock;

		ResubmitRunnable(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock)
		{
			this.task = task;
			this.executor = executor;
			this.lock = lock;
		}

		/**
		 * Only DependantTask wrappers are handled; the inner progress task is unwrapped and
		 * flagged as a retry, which lets shouldSubmit accept it even though its identifier sits in
		 * the retry list.
		 */
		@Override public void run()
		{
			if(task instanceof CnCDependancyExecutor.DependantTask)
			{
				try
				{
					// The lock is held across the submit so the hook's checks see the retry flag
					// and the shared lists in one consistent state.
					lock.lock();
					DownloadProgressRunnable runnable = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) task).Runnable();
					runnable.setRetry(true);
					executor.submit(runnable);
				} finally
				{
					lock.unlock();
				}
			}
		}
	}

	private static class ProgressState
	{
		boolean active = false;
		long since = 0L;
		int attempts = 0;
	}

	private static class DownloadHolder
	{
		public DownloaderImpl owner;
		public DownloadThread thread;
	}

	ProgressState retryState = new ProgressState();

	static class ThroughputMeter implements DownloaderInterfaces.IThroughput
	{
		private double totalBytes = 0.0;
		private long elapsedMillis = 0L;
		private long lastTime = 0L;
		private long limitMillis = Long.MAX_VALUE;

		ThroughputMeter() {}

		ThroughputMeter(long milliseconds)
		{
			limitMillis = milliseconds;
		}

		public void markStart()
		{
			lastTime = new Date().getTime();
		}

		// Once the measuring window is full the totals start again from zero.
		public synchronized void addBytes(long bytes)
		{
			long thisTime = new Date().getTime();
			if(elapsedMillis >= limitMillis)
			{
				totalBytes = 0.0;
				elapsedMillis = 0L;
			} else
			{
				// The first call measures from markStart, so markStart must be called before the
				// first addBytes or the gap is taken from time zero.
				elapsedMillis += (thisTime - lastTime);
				totalBytes += (double) bytes;
			}
			lastTime = thisTime;
		}

		@Override public double mbs()
		{
			// Integer division truncates to whole seconds: under 1000 ms gives 0 and the rate is
			// 0.0. For 262144 bytes over 2500 ms, 2500/1000 = 2 and the result is 262144/131072/2
			// = 1.0.
			long currentMillis = (elapsedMillis/1000L);
			return currentMillis > 0L ? (totalBytes/131072.0)/currentMillis : 0.0;
		}

		/**
		 * lastTime is left alone, so the next addBytes still measures from the last recorded time.
		 */
		public void reset()
		{
			elapsedMillis = 0L;
			totalBytes = 0.0;
		}
	}

	/**
	 * Hooks into the update pool's lifecycle, sharing one lock, the dependency list, the retry
	 * list and a condition with the submission and completion paths.
	 */
	private static class ThreadPoolHook implements CnCThreadPoolExecutor.Hook
	{
		private CnCReentrantLock lock;
		private List<DownloadDependency> dependencies;
		private CnCReentrantLock.AwaitableCondition dependencyCondition;
		private List<DownloadDependency> retryTasks;
		private CnCThreadPoolExecutor executor;
		private OrderedBlockingDeque<DownloadProgressRunnable> queue;
		private boolean shuttingDown = false;

		public ThreadPoolHook(CnCReentrantLock lock, List<DownloadDependency> dependencies, List<DownloadDependency> retryTasks,
				CnCReentrantLock.AwaitableCondition dependencyCondition, CnCThreadPoolExecutor executor, OrderedBlockingDeque<DownloadProgressRunnable> queue)
		{
			this.lock = lock;
			this.dependencies = dependencies;
			this.retryTasks = retryTasks;
			this.dependencyCondition = dependencyCondition;
			this.executor = executor;
			this.queue = queue;
		}

		public void markShuttingDown()
		{
			shuttingDown = true;
		}

		/**
		 * Drops the references to the executor and queue, which replaceTask relies on.
		 */
		public void release2()
		{
			executor = null;
			queue = null;
		}

		@Override public void onStartRun(Runnable r, Thread t)
		{
			if(r instanceof INamedRunnable)
				CnCLogger.Log.dev(threadTag() + "Starting Run for " + ((INamedRunnable)r).Name() + " thread : "  + t.getName());
		}

		@Override public boolean onEndRun(Runnable r, Throwable t)
		{
			if(r instanceof INamedRunnable)
				CnCLogger.Log.dev(threadTag() + "Ending Run for " + ((INamedRunnable)r).Name());

			return false;
		}

		// Blocks the worker until the task's dependencies have completed.
		@Override public boolean allowExecution(Runnable r)
		{
			if(r instanceof CnCDependancyExecutor.DependantTask)
			{
				boolean allow = true;
				String idString = threadTag();

				try
				{
					lock.lock();
					DownloadProgressRunnable progRun = (DownloadProgressRunnable) ((CnCDependancyExecutor.DependantTask) r).Runnable();
					CnCLogger.Log.dev(idString + " - Permit Execution request for " + progRun);
					CnCLogger.Log.dev(idString + " - Permit Execution dependencies list :  " + dependencies);
					CnCLogger.Log.dev(idString + "awaiting dependancyCondition");

					dependencyCondition.awaitUntil(progRun.TaskIdentifier());

					CnCLogger.Log.dev(idString + "dependancyCondition okay");

					if(!allow)
					{
						throw new RuntimeException("Execution not allowed");
					}
				} catch(InterruptedException ex)
				{
					// An interrupt during shutdown still returns true so the worker can move on;
					// any other interrupt refuses execution.
					if(!shuttingDown)
					{
						CnCLogger.Log.e(idString + " Permit Execution request interrupted .");
						ex.printStackTrace();
						allow = false;
					} else
					{
						CnCLogger.Log.v(idString + " Permit execution request interrupted for shutdown");
						allow = true;
					}
				} finally
				{
					lock.unlock();
				}

				CnCLogger.Log.dev(idString + " Permit Execution request okay = " + allow);

				return allow;
			}

			return true;
		}

		@Override public void onBeforeExecute(Thread t, Runnable r)
		{
			if(r instanceof CnCDependancyExecutor.DependantTask)
			{
				CnCDependancyExecutor.DependantTask task = (CnCDependancyExecutor.DependantTask) r;
				CnCLogger.Log.dev(threadTag() + "Starting Execution for " + task.TaskIdentifier() + " named: "  + ((INamedRunnable)task.Runnable()).Name() + " in thread : "  + t.getName());
			}
		}

		/**
		 * Completion path: the finished task's identifier is taken out of the dependency list and
		 * the condition is signalled, which wakes workers blocked in allowExecution to check their
		 * dependencies again.
		 */
		@Override public void onAfterExecute(Runnable r, Throwable t)
		{
			if(r instanceof CnCDependancyExecutor.DependantTask)
			{
				try
				{
					lock.lock();

					Runnable wrapped = ((CnCDependancyExecutor.DependantTask) r).Runnable();

					if(wrapped instanceof DownloadProgressRunnable)
					{
						DownloadProgressRunnable progRun = (DownloadProgressRunnable) wrapped;
						if(progRun.request.file != null)
						{
							CnCLogger.Log.dev(threadTag() + "Ending Execution  for " + progRun.TaskIdentifier() + " named: "  + progRun.Name() +  " of type "+ DownloaderImpl.describeStatus(progRun.messageType));
							int index = dependencies.indexOf(progRun.TaskIdentifier());

							if(index >= 0)
							{
								dependencies.remove(index);
								CnCLogger.Log.dev(threadTag() + " Removed "  + progRun.TaskIdentifier() + " from dependency list.");
							} else
								CnCLogger.Log.w(threadTag() + " could NOT remove "  + progRun.TaskIdentifier() + " from dependency list index less than 0.");

							// For message type 9 that carries a segment and a result, the
							// segment's stored size is checked against its content length, and
							// only a mismatch is logged.
							if(progRun.messageType == 9 && progRun.request.segment != null && progRun.request.segmentResult != null)
							{
								CnCLogger.Log.dev(threadTag() + "onEndRun Unregistering  " + progRun.request.segment.getId() + " from loaded set");

								if(!isSegmentComplete(progRun.request.segment))
								{
									CnCLogger.Log.e(threadTag() + "onEndRun of  SEGMENT_COMPLETE " + progRun.request.segment.getId() + " is not  correct size");
								}
							}

							CnCLogger.Log.dev(threadTag() + " onAfterExecute Removing tracker of  " + progRun.Name());
							CnCLogger.Log.dev(threadTag() + "onAfterExecute Tracking Progress Runnables  " + dependencies.size());
						}

						CnCLogger.Log.dev(threadTag() + "onAfterExecute Signalling conditions for continue");

						// Signalled for every finished progress task, even one without a file, so
						// waiters are never left stalled behind it.
						dependencyCondition.signalAwaitableConditon();
					}
				} finally
				{
					lock.unlock();
				}
			}
		}

		private boolean isSegmentComplete(IEngVirtuosoFileSegment segment)
		{
			boolean isComplete = true;
			double contentLength = segment.getContentLength();
			double currentSize = segment.getCurrentSize();

			// Sizes are compared through DoubleCompare rather than ==, since both values are
			// doubles.
			if(!CommonUtil.DoubleCompare.equals(currentSize, contentLength))
			{
				CnCLogger.Log.w("Current size does not match content length: current size: " + currentSize + ", content length: " + contentLength);
				isComplete = false;
			}

			return isComplete;
		}

		// Swaps a queued task with the same identifier for the newer one.
		private boolean replaceTask(final DownloadProgressRunnable task, final DownloadDependency dependency)
		{
			boolean replaceOkay = false;
			try
			{
				lock.lock();

				replaceOkay = queue.replace(task, new Filter() {
					public Runnable replacementFor(Runnable existing)
					{
						if(((IDependancyRunnable)existing).TaskIdentifier().equals(dependency))
						{
							return executor.createReplacementTask((FutureTask) existing, task);
						}

						return null;
					}

					@Override public Object apply(Object matched)
					{
						return replacementFor((Runnable) matched);
					}
				});
			}
			finally
			{
				lock.unlock();
			}

			return replaceOkay;
		}

		private String threadTag()
		{
			return " ThreadId: (" + Thread.currentThread().getId() + ") ";
		}

		/**
		 * Checks run in order: an identifier already tracked is replaced in the queue; one
		 * awaiting retry is accepted only from a retry; a replaceable task upgrades a tracked task
		 * of its replacement form. Only accepted submissions add a copy of their identifier to the
		 * dependency list.
		 */
		@Override public boolean shouldSubmit(Runnable r)
		{
			String idString = threadTag();
			boolean allow = true;

			try
			{
				lock.lock();

				if(!(r instanceof DownloadProgressRunnable))
				{
					return allow;
				}

				DownloadProgressRunnable progRun = (DownloadProgressRunnable) r;

				if(progRun.request.file != null)
				{
					if(dependencies.contains(progRun.TaskIdentifier()))
					{
						boolean replaced = replaceTask(progRun, (DownloadDependency) progRun.TaskIdentifier());
						// Submission is needed only when no queued task could be swapped; a
						// successful swap means the newer work is already queued.
						allow = !replaced;

						CnCLogger.Log.dev(idString + "NOT Storing submission of " + progRun.Name() + " one already submitted for processing. Tried replace with result " + replaced);
					} else if(retryTasks.contains(progRun.TaskIdentifier()))
					{
						if(progRun.isRetry())
						{
							CnCLogger.Log.dev(idString + " Storing submission of Retry : " + progRun.Name());
							// The retry consumes its retry entry, so a second retry with the same
							// identifier is treated as a new task.
							retryTasks.remove(progRun.TaskIdentifier());
							allow = true;
						} else
						{
							CnCLogger.Log.dev(idString + "NOT Storing submission of " + progRun.Name() + " one already awaiting retry.");
							allow = false;
						}
					} else if(((DownloadDependency) progRun.TaskIdentifier()).isReplaceable() && dependencies.contains(((DownloadDependency) progRun.TaskIdentifier()).asReplacement()))
					{
						boolean replaced = replaceTask(progRun, ((DownloadDependency) progRun.TaskIdentifier()).asReplacement());
						allow = !replaced;
						CnCLogger.Log.dev(idString + "NOT Storing submission of " + progRun.Name() + " upgrading already submitted task for processing. Tried replace with result " + replaced);
					} else
					{
						CnCLogger.Log.dev(idString + " Storing submission of : " + progRun.Name());
					}

					if(allow)
					{
						dependencies.add(new DownloadDependency((DownloadDependency) progRun.TaskIdentifier()));
					}
					return allow;
				}
				// Progress tasks without a file pass through without being tracked, so they never
				// wait on or block dependencies.
				return true;
			} finally
			{
				lock.unlock();
			}
		}

		@Override public void onSubmitted(Runnable original, Future<?> future)
		{
			if(original instanceof INamedRunnable)
				CnCLogger.Log.dev(threadTag() + "Submitted " + ((INamedRunnable)original).Name() + " for Execution");
		}
	}

	// Drains queued progress tasks of assets that have left the download queue; tasks that are kept get a new result state.
	private void purgeQueue(boolean forced)
	{
		try
		{
			stateLock.lock();
			ArrayList list = new ArrayList<>(pendingQueue.size());
			pendingQueue.drainToConditonally(list, new Filter() {
				public Boolean shouldDrain(DownloadProgressRunnable runnable)
				{
					AcceptAllHostnameVerifier request = runnable.request;
					int contentstate = DownloaderImpl.this.state.assets.getDownloadQueue().contentstate(request.asset.getId());
					if(contentstate != 0)
					{
						if(request.action != 30 && request.action != 20)
						{
							Iterator iterator = DownloaderImpl.this.dependencies.iterator();
							while(iterator.hasNext())
							{
								if(runnable.TaskIdentifier().equals(iterator.next()))
								{
									iterator.remove();
									break;
								}
							}
							return true;
						}
						// State 3 maps to 17 and the other states to 16; forced overrides both
						// with 515. The value is stored only for states -1, 1, 2 and 3, and any
						// other state is only logged.
						int resultState = contentstate == 3 ? 17 : 16;
						if(forced)
						{
							resultState = 515;
						}
						switch(contentstate)
						{
							case -1:
							case 1:
							case 2:
							case 3:
								request.resultState = resultState;
								break;
							default:
								CnCLogger.Log.e("invalid purge");
								break;
						}
					}
					return false;
				}

				@Override public Object apply(Object o)
				{
					return shouldDrain((DownloadProgressRunnable) o);
				}
			});
		} finally
		{
			// Signalled in finally so workers waiting on dependencies that were just removed wake
			// up, even when draining throws.
			awaitCondition.signalAwaitableConditon();
			stateLock.unlock();
		}
	}

	/**
	 * The task identifier uses the most specific id available: segment, then file, then asset. The
	 * asset id is always recorded alongside it. A null message or payload submits nothing.
	 */
	private void submitProgressMessage(Message message, CnCDependancyExecutor.ITaskExecutionCompleteHandler handler)
	{
		if(message != null && message.obj != null)
		{
			AcceptAllHostnameVerifier request = (AcceptAllHostnameVerifier) message.obj;
			int id;
			if(request.segment != null)
			{
				id = request.segment.getId();
			} else if(request.file != null)
			{
				id = request.file.getId();
			} else
			{
				id = request.asset.getId();
			}
			int assetId = request.asset.getId();
			threadPool.submit(new DownloadProgressRunnable(message, new INamedRunnable.AssetDescriptor(id, assetId), handler));
		}
	}

	// Replaces the thread pools if the given download thread is still registered as the active one.
	private void checkRecoverDownloader(DownloadThread thread)
	{
		CnCLogger.Log.i("+checkRecoverDownloader");
		if(engineStatus.status() == 1)
		{
			DownloadThread current = activeThread.get();
			if(current != null && current.getId() == thread.getId())
			{
				CnCLogger.Log.w("Trying to clean up hanging download thread");
				try
				{
					// compareAndSet clears the slot only if no other thread was registered in the
					// meantime.
					activeThread.compareAndSet(current, null);
					downloadExecutor.shutdownNow();
					threadPool.shutdownNow();
					current.interrupt();
				} catch(Exception e)
				{
					CnCLogger.Log.e("checkRecoverDownload: Issue closing down old threadpools", e);
				}
				try
				{
					DownloadSpec spec = DownloadSpec.Instance();
					int maxDownloadThreads = spec.getMaxDownloadThreads(settings);
					// The download pool uses the same core and maximum size, so its thread count
					// stays fixed at the configured maximum.
					downloadExecutor = new CnCThreadPoolExecutor(maxDownloadThreads, maxDownloadThreads, new CnCThreadFactory("downld"));
					pendingQueue = new OrderedBlockingDeque<>();
					threadPool = new CnCDependancyExecutor(spec.getMinimumUpdateThreads(), spec.getMinimumUpdateThreads(), new CnCThreadFactory("upd", 6), pendingQueue);
				} catch(Exception e)
				{
					CnCLogger.Log.e("checkRecoverDownload: Issue restarting threadpools. Downloader will not operate.", e);
				}
				scheduleHandling(this);
			}
		}
		CnCLogger.Log.i("-checkRecoverDownloader");
	}

	/**
	 * Returns true only when a new download thread was started. Every gate that fails returns
	 * false without starting one.
	 */
	private boolean requestDownload()
	{
		CnCLogger.Log.i("requestDownload+");
		if(state.flushInProgress)
		{
			CnCLogger.Log.d("requestDownload- flush in progress: will wait..");
			return false;
		}
		if(!backplaneSettings.getBackplaneFeatureDisabled() && !backplaneSettings.getDownloadEnabled())
		{
			CnCLogger.Log.d("requestDownload- device is not download enabled.");
			return false;
		}
		DownloadThread current = activeThread.get();
		if(current != null)
		{
			// An earlier thread still registered forces a restart: a live thread is killed and a
			// recovery check is scheduled, while a dead one is cleared and handling is
			// rescheduled.
			CnCLogger.Log.e("requestDownload- Download Request while current download in progress. Forcing restart!!");
			if(current.isAlive())
			{
				CnCLogger.Log.d("requestDownload- thread still appears to be alive");
				prepareRestart(this);
				current.killDownload(15, this);
				scheduleRecoveryCheck(this, current);
			} else
			{
				CnCLogger.Log.d("requestDownload- thread dead, resetting state");
				prepareRestart(this);
				activeThread.compareAndSet(activeThread.get(), null);
				scheduleHandling(this);
			}
			return false;
		}
		double allowedCellQuota = downloadProvider.getAllowedCellQuota(this);
		double allowedStorageQuota = downloadProvider.getAllowedStorageQuota(this);
		CnCLogger.Log.d("c[ " + state.authority + "] New Storage Settings received store_usage[ "
				+ String.format(Locale.US, "%1$,.2f", Double.valueOf(allowedStorageQuota)) + " ] cell_usage[ "
				+ String.format(Locale.US, "%1$,.2f", Double.valueOf(allowedCellQuota)) + " ]");
		// When blocked, reason 0 always unblocks, reason 1 needs a positive cell quota, reason 4
		// needs a positive storage quota, and any other reason keeps the download blocked.
		if(engineStatus.status() == 4)
		{
			boolean unblocked = false;
			int reason = blockedReason();
			switch(reason)
			{
				case 0:
					unblocked = true;
					break;
				case 1:
					unblocked = allowedCellQuota > 0.0;
					break;
				case 4:
					unblocked = allowedStorageQuota > 0.0;
					break;
				default:
					break;
			}
			if(!unblocked)
			{
				CnCLogger.Log.d("requestDownload- still blocked " + reason);
				return false;
			}
		}
		if(engineStatus.status() == 6)
		{
			Common.LicenseError licenseState = new CommonUtil.LicenseVerifier(backplaneSettings, registry).verify().getLicenseState();
			if(licenseState.getError() != 0)
			{
				CnCLogger.Log.d("requestDownload- still blocked " + licenseState);
				return false;
			}
		}
		// Progress settings from the bundle are applied even when it carries no file.
		Bundle itemBundle = downloadProvider.getItemBundle(this);
		if(itemBundle != null)
		{
			if(itemBundle.containsKey("segment_download_progress_rate"))
			{
				state.progressConfig.setSegmentProgressRate(itemBundle.getInt("segment_download_progress_rate"));
			}
			if(itemBundle.containsKey("virtuososdk.progressupdate.onMillisecond"))
			{
				state.progressConfig.setProgressUpdateMillis(itemBundle.getLong("virtuososdk.progressupdate.onMillisecond"));
			}
			if(itemBundle.containsKey("virtuososdk.progressupdate.onPercent"))
			{
				state.progressConfig.setProgressUpdatePercent(itemBundle.getInt("virtuososdk.progressupdate.onPercent"));
			}
			Parcelable parcelable = itemBundle.getParcelable("download_file_data");
			if(parcelable != null)
			{
				// Quotas are captured and usage counters zeroed before the thread exists, so the
				// new download starts from a fresh accounting state.
				state.storageQuota = allowedStorageQuota;
				state.startNanos = System.nanoTime();
				state.cellQuota = allowedCellQuota;
				state.storageUsed = 0.0;
				state.storageDelta = 0.0;
				state.cellUsed = 0.0;
				state.cellDelta = 0.0;
				state.maxSegmentErrors = downloadProvider.getMaxSegmentErrors();
				IEngVAsset asset = (IEngVAsset) parcelable;
				CnCLogger.Log.i("c[ " + state.authority + "] Creating download thread for " + asset.getUuid());
				// Throws rather than overwrite a thread registered between the earlier check and
				// now.
				if(!activeThread.compareAndSet(null, new DownloadThread(asset, this, state)))
				{
					throw new UnhandledDownloadException("Download thread is still active");
				}
				postEvent(0);
				expiryTime = Long.MAX_VALUE;
				// The provisional Long.MAX_VALUE is replaced at once by the expiry derived from
				// the asset's time limits.
				expiryTime = PermissionManager.effectiveExpiry(asset.getEad(), asset.getEap(), asset.getEndWindow(),
						asset.getCompletionTime(), asset.getFirstPlayTime());
				// Priority is set before start so the thread runs at it from the beginning.
				activeThread.get().setPriority(state.progressConfig.threadPriority());
				activeThread.get().start();
				CnCLogger.Log.i("requestDownload-");
				return true;
			}
			// With no file, the three variants of erred items post event 4, erred items alone post
			// 5, and any other bundle posts nothing. The keys are checked in this order.
			if(itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MDA"))
			{
				CnCLogger.Log.d("c[" + state.authority + "] no file provided as queue only has erred and mda items.");
				postEvent(4);
			} else if(itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAD"))
			{
				CnCLogger.Log.d("c[" + state.authority + "] no file provided as queue only has erred and mad items.");
				postEvent(4);
			} else if(itemBundle.containsKey("JUST_MAX_ERRED_ITEMS_WITH_MAC"))
			{
				CnCLogger.Log.d("c[" + state.authority + "] no file provided as queue only has erred and mac items.");
				postEvent(4);
			} else if(itemBundle.containsKey("JUST_MAX_ERRED_ITEMS"))
			{
				CnCLogger.Log.d("c[" + state.authority + "] no file provided as queue only has erred items.");
				postEvent(5);
			} else
			{
				CnCLogger.Log.d("c[" + state.authority + "] no file provided.");
			}
		}
		CnCLogger.Log.i("requestDownload-");
		return false;
	}

	/**
	 * Posts the event with no extra bundle.
	 */
	private void postEvent(int code)
	{
		postEventWithBundle(code, null);
	}

	private void postEventWithBundle(int code, Bundle toPost)
	{
		changeStatus(code, toPost, false);
	}
}
