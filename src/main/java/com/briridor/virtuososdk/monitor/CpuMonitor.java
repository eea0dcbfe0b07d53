/*
 * Samples system and process CPU usage on a background HandlerThread and reports changes to
 * observers. Each cycle reads system and process stats, sleeps one second, reads again, turns the
 * pairs into percentages with MonitorUtil.StatUtil and feeds each into a CpuData, whose update
 * result picks the callbacks. After the fourth consecutive empty system reading the monitor marks
 * itself unsupported, stops and calls notSupported on every observer. Later adds then get
 * notSupported at once.
 */
package com.briridor.virtuososdk.monitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CpuMonitor {

	/**
	 * Levels set by CpuData.update: LOW below 20, NORMAL below 60, HIGH below 90, CRITICAL at 90
	 * or more.
	 */
	public final static class Threshold {
		public final static int LOW = 0;
		public final static int NORMAL = 1;
		public final static int HIGH = 2;
		public final static int CRITICAL = 3;
		
		private Threshold(){}
	}
	
	private static SoftReference<CpuMonitor> instance=null;
	
	public static synchronized CpuMonitor instance() {
		CpuMonitor cm = null;
		if (instance != null)
			cm = instance.get();
		if (cm == null) {
			cm = new CpuMonitor();
			instance = new SoftReference<CpuMonitor>(cm);
		}
		return cm;
	}
	
	/**
	 * Per cycle an observer gets at most one process and one system callback; a threshold change
	 * replaces the plain load callback.
	 */
	public interface ICpUObserver {
		void systemThresholdChange( int thresh, float usage );
		void processThresholdChange( int thresh, float usage );
		void processLoadChange( float usage );
		void systemLoadChange( float usage );
		void notSupported();
	}
	
	private volatile HandlerThread monitorThread;
	private List<ICpUObserver> observers = null;
	private boolean monitoring = false;
	private int pid;
	
	public class CpuData {
		private float usage = 0.0f;
		private float peakUsage = 0.0f;
		private int peakThreshold = Threshold.LOW;
		private int threshold = Threshold.LOW;
		
		/**
		 * Get the current usage.
		 */
		public float getUsage() { return usage; }
		
		/**
		 * Get the current threshold
		 */
		public int getThreshold() { return threshold; }
		
		/**
		 * update
		 * @param usage
		 * update with new usage value.  returns
		 * 0 if nothing has changed.
		 * 1 if the threshold has changed.
		 * 2 if the usage has changed.
		 * 3 if the threshold and the usage have changed.
		 */
		public synchronized int update(float usage) {
			// Example: usage 15 then 55 moves LOW to NORMAL and changes usage, so bits 1 and 2
			// give 3.
			int retval = 0;
			float cusage = this.usage;
			this.usage = usage;
			int pthresh = this.threshold;
			if( usage < 20.0f )
				this.threshold = Threshold.LOW;
			else if( usage < 60.0f )
				this.threshold = Threshold.NORMAL;
			else if( usage < 90.0f )
				this.threshold = Threshold.HIGH;
			else
				this.threshold = Threshold.CRITICAL;
			if( pthresh != this.threshold )
				retval |= 1;
			// Exact float comparison, so any difference sets bit 2.
			if( cusage != this.usage )
				retval |= 2;
			
			//update peaks
			if(this.usage > peakUsage)
				peakUsage = this.usage;
			// The peak threshold only rises: LOW takes any level, NORMAL ignores LOW, HIGH moves
			// only to CRITICAL, and CRITICAL stays until cleared or reset.
			switch(peakThreshold) {
			case Threshold.LOW:
				peakThreshold = this.threshold;
				break;
			case Threshold.NORMAL:
				if (this.threshold != Threshold.LOW)
					peakThreshold = this.threshold;
				break;
			case Threshold.HIGH:
				if (this.threshold == Threshold.CRITICAL)
					peakThreshold = this.threshold;
				break;
			default:
				break;
			}
			return retval;
		}
		
		/**
		 * Get the peak usage value.
		 */
		synchronized public float getPeakUsage() { return peakUsage; }
		
		/**
		 * Get the peak threshold.
		 */
		synchronized public int getPeakThreshold() { return peakThreshold; }
		
		/**
		 * Clear the peak threshold and usage
		 */
		synchronized public void clearPeak() {
			// Sets peaks to the current values, whereas resetPeak drops them to zero and LOW.
			peakUsage = usage;
			peakThreshold = threshold;
		}
		
		/**
		 * Reset the peak threshold and usage
		 */
		synchronized public void resetPeak() {
			peakUsage = 0.0f;
			peakThreshold = Threshold.LOW;
		}
	}
	
	public class CpuInfo {
		private CpuData systemInfo;
		private CpuData processInfo;
		
		public CpuInfo() {
			systemInfo = new CpuData();
			processInfo = new CpuData();
		}
		public CpuData getSystemInfo() { return systemInfo; }
		public CpuData getProcessInfo() { return processInfo; }
		
		/**
		 * clear peak threshold and usage data to the current values.
		 */
		synchronized public void clearPeakData() {
			systemInfo.clearPeak();
			processInfo.clearPeak();
		}
		
		synchronized public void resetPeakData() {
			systemInfo.resetPeak();
			processInfo.resetPeak();
		}
	}
	
	private CpuInfo cpuInfo;
	
	/**
	 * Only ever switched from true to false, by the monitoring loop.
	 */
	private final AtomicBoolean supported = new AtomicBoolean(true);
	
	private CpuMonitor() {
		observers = new ArrayList<CpuMonitor.ICpUObserver>();
		cpuInfo = new CpuInfo();	
		pid = android.os.Process.myPid();
	}
	
	/**
	 * A null argument still starts monitoring; an unsupported monitor answers with notSupported
	 * and starts nothing.
	 */
	public synchronized void addObserver( ICpUObserver o ) {
		if( o != null ) {
			if( !supported.get() ) {
				o.notSupported();
				return;
			}
			if( !observers.contains(o) )
				observers.add(o);
		}
		startMonitoring();
	}
	
	public synchronized void removeObserver( ICpUObserver o ) {
		if( o != null )
			observers.remove(o);
	}
	
	public boolean supported() { return supported.get(); }
	
	private synchronized void notifyObservers( int change, int sysChange ) {
		for( ICpUObserver o : observers ) {
			// Bit 1 of each change value is a threshold change, bit 2 a usage change.
			int usage = change & 1;
			if( usage >= 1 ) {
				// update threshold.
				o.processThresholdChange(cpuInfo.processInfo.threshold, cpuInfo.processInfo.usage);
			}
			else {
				usage = change & 2;
				if( usage == 2 )
					o.processLoadChange(cpuInfo.processInfo.usage);
			}
			
			usage = sysChange & 1;
			if( usage >= 1 ) {
				// update threshold.
				o.systemThresholdChange(cpuInfo.systemInfo.threshold, cpuInfo.systemInfo.usage);
			}
			else {
				usage = sysChange & 2;
				if( usage == 2 )
					o.systemLoadChange(cpuInfo.systemInfo.usage);
			}
			
		}
	}
	
	private synchronized void disableMonitoring() {
		stopMonitoring();
		// notify observers
		for( ICpUObserver o : observers )
			o.notSupported();
	}

	public boolean startMonitoring() {
		if( !supported.get() )
			return false;
		// Not synchronized; the flag alone keeps repeated calls from starting a second thread.
		if( monitoring )
			return monitoring;
		monitoring = true;
		
			
		final HandlerThread thread = new HandlerThread("CPU monitoring");
		monitorThread = thread;
		thread.start();
		new Handler(thread.getLooper()).post(
			new Runnable() {
				int fail = 0;
				public void run() {
					// The loop ends when monitoring is cleared or a newer thread replaces this
					// one; a cycle spans the one-second sleep plus the two-second wait.
					while( monitoring && monitorThread == thread ) {
						int usageChange = 0; 
						int sysUsageChange = 0; 
						MonitorUtil.StatUtil su = new MonitorUtil.StatUtil();
						String cpuStat1 = su.readSystem();
						String pidStat1 = su.readProcess(pid);
						
						try { Thread.sleep(1000); }
						catch (Exception e) {
							CnCLogger.Log.d("This exception has been caught and ignored.  It is logged for tracking purposes.", e);
						}
						
						String cpuStat2 = su.readSystem();
						String pidStat2 = su.readProcess(pid);
						
						// Only the system readings are checked here; empty process readings reach
						// the calculation.
						if (TextUtils.isEmpty(cpuStat1) || TextUtils.isEmpty(cpuStat2)) {
							fail++;
			            	// compareAndSet lets only one failing cycle run disableMonitoring.
			            	if (fail > 3 && supported.compareAndSet(true, false))
			            		disableMonitoring();
						}
						else {
							try {
								CnCLogger.Log.d("CPU Stat 1("+cpuStat1+") CPU Stat 2("+cpuStat2+")");
								// A usable system reading resets the count, so only consecutive
								// empty readings accumulate.
								fail = 0;
								float sysUsage = su.calcSystemCpuUsage(cpuStat1, cpuStat2);
								// A negative result leaves the stored data unchanged.
								if( sysUsage >= 0.0f )
									sysUsageChange = cpuInfo.systemInfo.update( sysUsage );
								long uptime1 = su.getSystemUptime(cpuStat1.split(" "));
								// The difference of getSystemUptime over the two system readings
								// serves as the interval for the process calculation.
								float proUsage = su.calcProcessCpuUsage(pidStat1, pidStat2, su.getSystemUptime(cpuStat2.split(" "))-uptime1 );
								if( proUsage >= 0.0f )
									usageChange = cpuInfo.processInfo.update(proUsage);
								// update returns 0 when nothing changed, so observers are called
								// only on change.
								if( usageChange > 0 || sysUsageChange > 0 )
									notifyObservers( usageChange, sysUsageChange );
							} catch( Exception ex ) {
								fail++;
				            	if (fail > 3 && supported.compareAndSet(true, false))
				            		disableMonitoring();
							}
						}
						
						// sleep for 2 secs
						try { synchronized(this) { wait(2000); } }
						catch( InterruptedException ex ) { 
							CnCLogger.Log.d("This exception was caught and gracefully handled.  It is logged for reporting purposes.", ex);
							// An interrupt during the wait ends the runnable.
							return;
						}
					}
				}
			}
		);
		
		return monitoring;
	}
	
	public void stopMonitoring() {
		if( monitorThread != null ) {
			// Clearing monitorThread also makes a running loop fail its check and exit.
			monitorThread.quit();
			monitorThread=null;
		}
		monitoring=false;
	}
	
	public void dispose() {
		if( monitoring )
			stopMonitoring();
		// Observers are dropped even when monitoring was already stopped.
		observers.clear();
	}
	
	/**
	 * These read the shared CpuData fields without locking.
	 */
	public float processUsage() { return cpuInfo.processInfo.usage; }
	public float systemUsage() { return cpuInfo.systemInfo.usage; }
	public int processThreshold() { return cpuInfo.processInfo.threshold; }
	public int systemThreshold() { return cpuInfo.systemInfo.threshold; }
	
}
