/*
 * Reads device memory figures from the Android ActivityManager when constructed and on each
 * updateTotals call, and keeps them in fields until the next call. The runtime getters instead
 * read the JVM heap again on every call. Process figures are in Kb, except the large memory class,
 * which is in Mb. toString joins both sets into a JSON-like string.
 */
package com.briridor.virtuososdk.monitor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class MemoryMonitor {
	
	
	private int totalProcessIndicatorMb = 0; // passed Mb
 	private long processTotal = 0; // passed Kb
	private long processFreeKb = 0; // passed Kb
	private Runtime runtime = null;

	public MemoryMonitor(Context context) {
        runtime = Runtime.getRuntime();
        updateTotals(context);
    }

	public int getTotalProcessIndicatorMb() {
		return totalProcessIndicatorMb;
	}
	
	public long getProcessTotal() {
		return processTotal;
	}
	
	public long getProcessFreeKb() {
		return processFreeKb;
	}
	
	public long getProcessUsedKb() {
		// If updateTotals has never succeeded, both fields are still 0, so this returns 0.
		return getProcessTotal() - getProcessFreeKb(); 
	}
	
	public long getRuntimeTotalAvailableKb() {
		return Runtime.getRuntime().totalMemory() / 1024;
	}
	public long getRuntimeMaxAvailableKb() {
		return Runtime.getRuntime().maxMemory() / 1024;
	}
	public long getRuntimeCurrentAvailableKb() {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.maxMemory();
		// maxMemory reports Long.MAX_VALUE when the heap has no limit, so the current heap size is
		// used as the ceiling instead.
		if (total == Long.MAX_VALUE) {
			total = runtime.totalMemory();
		}
		// Headroom is the ceiling minus the used heap. For example, max 256 MB, total 64 MB and
		// free 16 MB give (256 - 48) MB = 212992 Kb.
		return (total - (runtime.totalMemory() - runtime.freeMemory())) / 1024;
	}
	
	public long getRuntimeFreeKb() {
		return Runtime.getRuntime().freeMemory() / 1024;
	}
	
	public long getRuntimeUsedKb() {
		return getRuntimeTotalAvailableKb() - getRuntimeFreeKb();
	}
	
	@Override
	public String toString() {
		return "{ " +
				"\"runtimeFreeKb\": " + getRuntimeFreeKb() +  ", " +
				"\"runtimeAvailableKb\": " + getRuntimeTotalAvailableKb() + ", " +
				"\"runtimeMaxKb\": " + getRuntimeMaxAvailableKb() + ", " +
				"\"totalMem\": " + getProcessTotal() +  ", " +
				"\"freeMem\": " + getProcessFreeKb() +  ", " +
				"\"used\": " + getProcessUsedKb() + ", " +
				"\"process maxMb\": " + getTotalProcessIndicatorMb() + " " +
				"}";
	}
	
	@SuppressLint("NewApi")
	public void updateTotals(Context context) 
	{
		try
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);        
			activityManager.getMemoryInfo(mi);
			// getLargeMemoryClass is given in Mb, not Kb.
			totalProcessIndicatorMb = activityManager.getLargeMemoryClass();
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		        processTotal = -1; //	not available until api 16
			}
			else {
		        processTotal = mi.totalMem / 1024;
			}
	        processFreeKb = mi.availMem / 1024;
	        
		}catch(Exception ex){
            // On any failure, the fields set before the failing step keep their new values and the
            // rest keep their earlier ones.
            CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", ex.getClass().getCanonicalName());
		}
	}

}
