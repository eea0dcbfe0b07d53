package com.briridor.virtuososdk.monitor;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Namespace for monitor utilities
 */
public final class MonitorUtil
{
	///////////////////////// CONSTRUCTOR /////////////////////////
	/**
	 * Constructor - namespace
	 */
	private MonitorUtil() {}

	/**
	 * This class reads cpu stats and calculates cpu usage from them
	 */
	public final static class StatUtil
	{		
		//////////////////////////// METHODS //////////////////////////////

		/**
		 * Read the systems stats from /proc/stat
		 * @return a string containing the system stats
		 */
		public String readSystem()
		{
			RandomAccessFile reader = null;
			String load = null;
			
			try
			{
				reader = new RandomAccessFile("/proc/stat", "r");
				// Only the first line is read. In /proc/stat that is the aggregate "cpu" line, so
				// the result covers all cores together.
				load = reader.readLine();
			}
			catch (IOException ex)
			{
				// not much we can do here
				CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", ex.getClass().getCanonicalName());
			}
			finally
			{
				if (reader != null)
				{
					try { reader.close(); } catch (IOException ex)
					{
						CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", ex.getClass().getCanonicalName());
					}
				}
			}
			
			// Returns null when the file cannot be opened or read. Callers turn null into -1.
			return load;
		}
		
		/**
		 * Synchronously calculate the system cpu usage
		 * @param elapse the time to elapse between gathering the system stats
		 * @return the cpu usage as a percentage
		 */
		public float syncGetSystemCpuUsage(long elapse)
		{
			String before = readSystem();

			// -1 means the stats could not be read.
			if (before == null)
				return -1;

			try
			{
				// An interrupted sleep is only logged and the second sample is still taken, so the
				// measured window can be shorter than elapse.
				Thread.sleep(elapse);
			}
			catch (Exception ex)
			{
				CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", ex.getClass().getCanonicalName());
			}

			String after  = readSystem();

			if (after == null)
				return -1;

			return calcSystemCpuUsage(before, after);
		}
		
		/**
		 * Calculate the system cpu usage based on two sets of stats passed in
		 * @param before the first cpu stats
		 * @param after the stats after the period passed in PARAM 1 in syncGetSystemCpuUsage()
		 * @return the cpu usage as a percentage
		 */
		public float calcSystemCpuUsage(String before, String after)
		{
			if (before == null || after == null)
				return -1;

			// The "cpu" label is followed by two spaces, so splitting on one space gives an empty
			// token at index 1. The counters therefore start at index 2.
			String[] toks = before.split(" ");

			long idle1 = getSystemIdleTime(toks);
			long cpu1  = getSystemUptime(toks);

			toks = after.split(" ");

			long idle2 = getSystemIdleTime(toks);
			long cpu2  = getSystemUptime(toks);

			float load = -1;

			if (idle1 >= 0 && cpu1 >= 0 && idle2 >= 0 && cpu2 >= 0)
			{
				// The total ticks must have grown and the busy ticks must not have gone backwards.
				// Otherwise load stays -1, which also avoids dividing by zero.
				if ((cpu2 + idle2) > (cpu1 + idle1) && cpu2 >= cpu1)
				{
					// Example: busy 100 to 160 and idle 900 to 940 give a total change of 1100 -
					// 1000 = 100, so load is 60 / 100 * 100 = 60.
					load = (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));
					load *= 100;
				}
			}

			return load;
		}
		
		/**
		 * Gets the system idle time
		 * @param toks the time tokens
		 * @return the idle time
		 */
		public long getSystemIdleTime(String[] toks) 
		{
			try
			{
				// Index 5 is the idle counter (label, empty token, user, nice, system, idle).
				return Long.parseLong(toks[5]);
			}
			catch (NumberFormatException ex)
			{
				CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", ex.getClass().getCanonicalName());
				return -1;
			}
		}
		
		/**
		 * Gets the system uptime
		 * @param toks the time tokens
		 * @return the system uptime
		 */
		public long getSystemUptime(String[] toks) 
		{
			long time = 0;

			// Starts at 2 to skip the label and the empty token. Every counter except idle counts
			// as busy time.
			for (int i = 2; i < toks.length; i++)
			{
				if (i == 5)
					continue;

				try
				{
					long num = Long.parseLong(toks[i]);
					time += num;
				}
				catch (NumberFormatException ex)
				{
					CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", ex.getClass().getCanonicalName());
					// One non-numeric token makes the whole result -1 rather than a partial sum.
					return -1;
				}
			}

			return time;
		}
		
		/**
		 * Reads the process stats as stored in the /proc filesystem
		 * @param pid the process id
		 * @return the process stats
		 */
		public String readProcess(int pid)
		{
			RandomAccessFile reader = null;
			String load = null;

			try
			{
				// Only the first line of /proc/<pid>/stat is read.
				reader = new RandomAccessFile("/proc/" + pid + "/stat", "r");
				load   = reader.readLine();
			}
			catch (IOException ex) 
			{
				// not much we can do here
				CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", ex.getClass().getCanonicalName());
			}
			finally
			{
				if (reader != null)
				{
					try { reader.close(); } catch (IOException ex)
					{
						CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", ex.getClass().getCanonicalName());
					}
				}
			}
			
			return load;
		}

		/**
		 * Calculates the process CPU usage between before and after stats passed in
		 * @param before the stats before the time period when the stats are taken
		 * @param after the stats after the time period when the stats are taken
		 * @param totalTime the time elapsed between taking the two stats captures
		 * @return the cpu usage as a percentage
		 */
		public float calcProcessCpuUsage(String before, String after, long totalTime)
		{
			// Neither before nor after may be null here, because split is called on them directly.
			String[]  toks = before.split(" ");
			long cpu1 = getProcessUptime(toks);

			toks = after.split(" ");
			long cpu2 = getProcessUptime(toks);

			float load = -1;

			// If the counter went backwards, or either tick count is negative, the result is -1.
			if (cpu1 >= 0 && cpu2 >= cpu1)
			{
				if (totalTime > 0)
				{
					// Example: the process gains 30 ticks while totalTime is 120, giving 100 * 30
					// / 120 = 25.
					load = 100 * (float)(cpu2 - cpu1) / totalTime;
				}
			}

			return load;
		}
		
		/**
		 * Gets the process uptime
		 * @param toks the tokens
		 * @return the uptime
		 */
		public long getProcessUptime(String[] toks)
		{
			// Sums the tokens at positions 13 and 14 of the space-split line. A non-numeric or
			// missing token throws instead of returning -1.
			return (Long.parseLong(toks[13]) + Long.parseLong(toks[14]));
		}
		
		/**
		 * Gets the process idle time
		 * @param toks the tokens
		 * @return the idle time
		 */
		public long getProcessIdleTime(String[] toks)
		{
			return (Long.parseLong(toks[16]) + Long.parseLong(toks[17]));
		}
		
		/**
		 * Synchronously calculates the Process CPU usage by elapsing the time specified before
		 * collecting the necessary stats to calculate the usage.
		 * @param pid the process id
		 * @param elapse the time to elapse
		 * @return the process cpu usage as a percentage
		 */
		public float syncGetProcessCpuUsage(int pid, long elapse)
		{
			// Each process read is paired with a system read taken right after it, so both deltas
			// cover nearly the same window.
			String procBefore = readProcess(pid);
			String sysBefore  = readSystem();

			if (procBefore == null || sysBefore == null)
				return -1;

			try
			{
				Thread.sleep(elapse);
			}
			catch (Exception ex)
			{
				CnCLogger.Log.d("This exception [%s] was gracefully handled and is being logged for tracking purposes.", ex.getClass().getCanonicalName());
				// Unlike the system variant, an interrupted sleep here gives -1.
				return -1;
			}

			String procAfter = readProcess(pid);
			String sysAfter  = readSystem();

			if (procAfter == null || sysAfter == null)
				return -1;

			String[] toks = sysBefore.split(" ");
			long    cpuBefore = getSystemUptime(toks);

			toks = sysAfter.split(" ");
			long    cpuAfter = getSystemUptime(toks);
			// This total excludes idle ticks, so the result is the process's share of busy CPU
			// time, not of all elapsed time.
			long    total = cpuAfter - cpuBefore;

			return calcProcessCpuUsage(procBefore, procAfter, total);
		}
	}
}
