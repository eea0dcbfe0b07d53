package com.briridor.virtuososdk.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A clock that uses NTP to get a 'true' time if available
 * and falls back to System.currentTimeMillis() if not.
 */
public final class VirtuosoClock {
	
	private static SoftReference<VirtuosoClock> cachedInstance = null;

    public static synchronized VirtuosoClock getInstance(Context context, String authority)
    {
        VirtuosoClock instance = null;

        if (cachedInstance != null) {
            instance = cachedInstance.get();
        }

        if (instance == null) {
            instance = new VirtuosoClock(context, authority);
            cachedInstance = new SoftReference<VirtuosoClock>(instance);
        }

        return instance;
    }

    private long networkTime = 0;
	
	private long networkElapsed = 0;
	
	private long systemTime = 0;
	private long serverTime = 0;
	private long serverElapsed = 0;
	private long syncStartElapsed = 0;
		
	// set when the stored times were adjusted after a reboot or could not be trusted
	private boolean adjustedOnReboot = false;

	private final AtomicBoolean connected = new AtomicBoolean(false);
	
	private final Object lock = new Object();

    private final NtpClient ntpClient;

    private final Context context;
    
    // local copy of settings provider
    private final RegistryInstance registry;

    // runs the connection checks and time syncs
    private final AtomicReference<ScheduledExecutorService> executor;

    private final AtomicReference<ScheduledFuture> connectionFutureRef;

    private final AtomicReference<ScheduledFuture> syncFutureRef;
    
    // the most recently scheduled time sync
    private ScheduledFuture syncFuture;

    // checks for when connection comes back after being lost
    private ScheduledFuture connectionFuture;

	private VirtuosoClock(Context context, String contentAuthority) {		
		this.context = context;
        registry = new RegistryInstance(context.getContentResolver(), contentAuthority);
        executor = new AtomicReference<ScheduledExecutorService>(Executors.newScheduledThreadPool(1));
        connectionFutureRef = new AtomicReference<ScheduledFuture>(null);
        syncFutureRef = new AtomicReference<ScheduledFuture>(null);
        ntpClient = new NtpClient();
        // Load off our saved time from the last session
        loadStoredTime();
        scheduleConnectionCheck();
	}

    /**
     * Schedule connection checks
     */
    private void scheduleConnectionCheck() {
        scheduleConnectionCheckIn(2);
    }

    /**
     * Schedule a connection check in the specified time
     * @param seconds number of seconds to schedule in.  Values
     *                below 2 are raised to 2
     */
    private void scheduleConnectionCheckIn(long seconds) {
        // check if need to schedule connectionCheck
        if (connectionFutureRef.get() == null) {
            // only interested in scheduling here if time sync is needed
            if (needsTimeSync()) {
                ScheduledExecutorService ex = executor.get();
                if (ex != null) {
                    long delay = seconds < 2 ? 2 : seconds;
                    ScheduledFuture future = ex.schedule(new ConnectionCheckTask(), delay, TimeUnit.SECONDS);
                    if (!connectionFutureRef.compareAndSet(null, future)) {
                        future.cancel(false);
                    }
                    else
                    {
                        connectionFuture = future;
                    }
                }
            }
        }
    }

    /**
     * Schedule a time sync
     */
    private void scheduleTimeSync() {
    	scheduleTimeSyncIn(1);
    }

    /**
     * Schedule a time sync in a certain number of seconds
     * @param seconds number of seconds in which to schedule.
     */
    private void scheduleTimeSyncIn(long seconds) {

        //check for stale future
        if (syncFutureRef.get() != null) {
        	if (needsTimeSync())
        	{
        		if (syncTaskStale())
        		{
        			CnCLogger.Log.d("time sync stale - reseting");
        			syncFutureRef.set(null);
        		}
        	}
        }
        
        // check if need to schedule timeSync
        if (syncFutureRef.get() == null) {
            ScheduledExecutorService ex = executor.get();
            if (ex != null)
            {
                ScheduledFuture future = ex.schedule(new TimeSyncTask(), seconds, TimeUnit.SECONDS);
                if (!syncFutureRef.compareAndSet(null, future)) {
                    future.cancel(false);
                }
                else
                {
                	CnCLogger.Log.d( "scheduling new time sync");
                    syncFuture = future;
                    // store off when we scheduled so we know if we are stuck
                    syncStartElapsed = SystemClock.elapsedRealtime();
                }
            }
        }
    }

    // when connection status changes
    public void setConnected(boolean connected)
    {
        this.connected.set(connected);
        connectionFutureRef.compareAndSet(connectionFuture, null);
        if(connected && needsTimeSync())
            scheduleTimeSync();
        else
            scheduleConnectionCheckIn(5);
    }

	public long timeInSeconds() {
		return toSeconds(time());
	}

    /**
	 * ideally call this when the time is changed so we can 
	 * update the system time and not have to do a network query
	 */
	public void timeChanged() {
		CnCLogger.Log.d("timeChanged"); 
		synchronized(lock)
		{
			if (networkTime > 0 || serverTime > 0)
			{
				CnCLogger.Log.d( "timeChanged - storing new system time"); 
				// we really want to use the last system time marker since we don't know when the system time was set on the real one 
				saveTimes(System.currentTimeMillis(), networkTime, networkElapsed, serverTime, serverElapsed);
			}
		}
	}
	
	/*
	 * reloads the stored times if states is not good
	 */
	public VirtuosoClock reloadIfNeeded()
	{
		if (syncFutureRef.get() != null)
		{
			if (needsTimeSync())
			{
				if (syncTaskStale())
				{
					CnCLogger.Log.d("time sync stale - reseting in reload");
					syncFutureRef.set(null);
					scheduleTimeSync();
				}
			}
		}	
		if (networkTime <= 0 || serverTime <= 0) {

			loadStoredTime();
			if (networkTime <= 0) {

				scheduleConnectionCheckIn(4);
			}
		}
		return this;
	}
	
    /**
     * The current time 
     * 
     * First will use the NTP time if it has been set
     * 
     * else will use the time given by the Server if it has been loaded 
     * 
     * else will use the device system time
     * 
     * 
     * This call will block if there is currently another call reading or writing of stored times
     * 
     * @return current time in millis
     */
    public long time() {
	    synchronized(lock) {
	    	if (networkTime > 0)
	    	{
	    		return networkTime + SystemClock.elapsedRealtime() - networkElapsed;
	    	}
	    	if (serverTime > 0)
	    	{
	    		CnCLogger.Log.d( "Using server time"); 
	    		return serverTime + SystemClock.elapsedRealtime() - serverElapsed;
	    	}
	    }
	    CnCLogger.Log.d( "Using System time"); 
        return System.currentTimeMillis();    	
    }

    /*
     * is currently time we can trust?
     */
    public boolean trusted() {
        boolean isTrusted = networkTime > 0 || (serverTime > 0 && !adjustedOnReboot);
        if (networkTime <= 0) {
            // don't have a network time yet
            scheduleConnectionCheckIn(5);
        }
        return isTrusted;
    }
    
    /*
     * Called to take a time from a server
     * @param request_time (Unix time millis)
     * @param response_time (Unix milis)
     * @param request_ticks (SystemClock based millis)
     * @param response_ticks (SystemClock based millis)
     * @param serverValue
     */
    public void server(long request_time, long response_time, long request_ticks, long response_ticks, long serverValue) {
        long latency = serverValue - request_time;
        long errorBound = serverValue - response_time;
        long errorEstimate = (latency + errorBound) / (long)2;
        long serverImplTime = response_time + errorEstimate;
        long internalImplTime = SystemClock.elapsedRealtime();
        long serverEstimateInternal = serverImplTime + (internalImplTime - response_ticks);
        saveTimes(System.currentTimeMillis(), networkTime, networkElapsed, serverEstimateInternal, response_ticks);
    }
    
    // convenience method
    private long toSeconds(long milliSeconds) {
        return milliSeconds / 1000;
    }

    private void saveTimes(long s, long n, long r, long st, long sr)
    {
    	boolean shouldStore = true;
    	applyTimes(s, n, r, st, sr, shouldStore);
    }
    
    /**
     * apply a new set of times and, if store is set, persist them in the settings 
     */
    private void applyTimes(long s, long n, long r, long st, long sr, boolean store)
    {

    	//applying update lock section while it is going on
    	synchronized(lock)
    	{
    		if (store)
    			adjustedOnReboot = false;
    		
    		networkElapsed = r;
    		
    		networkTime = n;
    		
    		systemTime = s;
    		
    		serverTime = st;
        	serverElapsed = sr;

    		CnCLogger.Log.d( "updating s:" + s + " n:" + n + " r:" + r + "svr:" + st + " sref::" + sr); 
    		
    		Date sd = new Date(s);
    		CnCLogger.Log.d( "system: " + sd); 
    		
    		Object nd = networkTime > 0 ? new Date(networkTime + SystemClock.elapsedRealtime() - networkElapsed) : Integer.valueOf(0);
    		CnCLogger.Log.d( "network: " + nd); 

    		Object srv = serverTime > 0 ? new Date(serverTime + SystemClock.elapsedRealtime() - serverElapsed) : Integer.valueOf(0);
    		CnCLogger.Log.d( "server: " + srv); 
    	}
    	
    	if (store)
    	{
    		persistTimes(s, n, r, st, sr);
    	}
    }
    
    /**
     * Store the times in the settings
     */
    private void persistTimes(long s, long n, long r, long st, long sr) 
    {
		CnCLogger.Log.d( "Storing s:" + s + " n:" + n + " r:" + r + "svr:" + st + " sref::" + sr);
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(Long.toString(s));
        sb.append(":");
        sb.append(Long.toString(n));
        sb.append(":");
        sb.append(Long.toString(r));
		sb.append(":");
        sb.append(Long.toString(st));
        sb.append(":");
        sb.append(Long.toString(sr));
        
		String toStore = sb.toString();

		sb.append(":");
		sb.append(computeSignature(toStore));
		
        registry.set("stime", sb.toString());
    }
    
    private String computeSignature(String raw)
    {
        String signature = "0"; //$NON-NLS-1$ 
        try
        {
            raw = Base64.encodeToString(raw.getBytes(), Base64.NO_WRAP);
            MessageDigest md = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$ 
            md.reset();
            signature = new BigInteger(1, md.digest(raw.getBytes())).toString(16);
        } 
            catch (NoSuchAlgorithmException e1) 
            { 
            	CnCLogger.Log.e("Caught NoSuchAlgorithmException during ids validation"); 
            }
        
        return signature;
    }    


    /**
     * Load the times from the registry and init
     * the values held in memory.
     * 
     * Will adjust for any reboot if that has occured so we can use these times as a fallback
     */
    private void loadStoredTime() {
    	
        String timeString = registry.get("stime");
        if (!TextUtils.isEmpty(timeString))
        {
            // load time out of the registry
        	String[] timeBits = timeString.split(":");

        	if (timeBits.length != 4 && timeBits.length !=6) {
        		CnCLogger.Log.w("cannot set time insufficient values " + timeBits.length);
        		return;
        	}
        	try {
        		// Last entry is signature
        		int validIndex = timeString.lastIndexOf(":");
        		String validInput = timeString.substring(0, validIndex);
        		String validSig = timeBits[timeBits.length - 1];
        		String computedSig = computeSignature(validInput);
        		if (computedSig.equals(validSig))
        		{	            		
        			long systemValue = Long.parseLong(timeBits[0]);
                    long networkValue = Long.parseLong(timeBits[1]);
                    long elapsedValue = Long.parseLong(timeBits[2]);
                    long serverValue = 0;
                    long serverElapsedValue = 0;
                    if (timeBits.length == 6) {
                        serverValue = Long.parseLong(timeBits[3]);
                        serverElapsedValue = Long.parseLong(timeBits[4]);
                    }

                    long newElapsedValue = SystemClock.elapsedRealtime();
                    // assuming the clock was not changed forward by the user over reboot
                    long newSystemValue = System.currentTimeMillis();
                    if (newSystemValue >= systemValue) {
                	
                        if (newElapsedValue < elapsedValue) {
                        	CnCLogger.Log.d( "Adjusting Time on Reboot.");
                            // assume on reboot if the elapsed time value is less than the stored value 
                            adjustedOnReboot = true;
                            long difference = newSystemValue - systemValue;
                            systemValue += difference;
                            elapsedValue = newElapsedValue;
                            networkValue += difference;
                            if (serverValue > 0) {
                                serverValue += difference;
                                serverElapsedValue = newElapsedValue;
                            }
                        }
                        applyTimes(systemValue, networkValue, elapsedValue, serverValue, serverElapsedValue, false);
                    } else {
                    	CnCLogger.Log.e("Invalid system time {system:" + systemValue + ",now:" + newSystemValue + "}"); 
                        if (newSystemValue < networkValue)
                        {
                        	CnCLogger.Log.e("Invalid now time {network:" + networkValue + ",now:" + newSystemValue + "}"); 
                        }
                        if (newSystemValue < serverValue)
                        {
                        	CnCLogger.Log.e("Invalid now time {server:" + serverValue + ",now:" + newSystemValue + "}"); 
                        }
                        CnCLogger.Log.e("Not init"); 
                        adjustedOnReboot = true;
                    }
                } else {
                    CnCLogger.Log.e("Invalid Signature - cannot trust");
                }
        	} catch (NumberFormatException e) {
        		CnCLogger.Log.e("cannot init time NumberFormatException:  " + timeString); 
        	}
        }
    }

    
    /**
     * Quick check to see is we need to update the clock
     * @return true if we do a sync is needed based on stored time
     */
    private boolean needsTimeSync() {
	    synchronized(lock) {
		    // test for a sync needed
		    long now = System.currentTimeMillis();
		    long sTime = systemTime;
		    long eTime = SystemClock.elapsedRealtime();
		    long replayElapsed = networkElapsed;
		    long replayTime = networkTime;
		    return adjustedOnReboot || replayTime == 0 || sTime == 0 || replayElapsed == 0 || (now-sTime) > 40000 || eTime < replayElapsed || eTime - replayElapsed > 40000;
	    }
    }

    /**
     * Check for when a sync task gets killed by Android and never run 
     * leaving themselves in a bad state
     * @return true if the task is stuck
     */
    public boolean syncTaskStale() {
    	long eTime = SystemClock.elapsedRealtime();
        return eTime - syncStartElapsed > 120000;
    }

    
    /*
     * Task to check there is connection to the Network
     */
    private class ConnectionCheckTask implements Runnable {

    	@Override
    	public void run() {
            boolean connected = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                connected = (networkInfo != null && networkInfo.isAvailable());
            }

            setConnected(connected);
        }

    }
    
    /**
     * Syncs the time with an NTP server
     */
    private class TimeSyncTask implements Runnable {

        @Override
		public void run() {
            if(connected.get() && needsTimeSync()) {

	        	boolean wrkDone = false;

	    		if (ntpClient.query("pool.ntp.org", 30000)) {
	    			long systemValue = System.currentTimeMillis();
	    			long atTime = SystemClock.elapsedRealtime();
	    			long triggerTime = ntpClient.getReceivedElapsed();
	    			long expectedValue = ntpClient.getOffset() + atTime - triggerTime; 
	    			long timeDifferential = systemValue - expectedValue;
	    			if (timeDifferential > 10 * 1000 * 60)
	    			{
	    				CnCLogger.Log.w("system time is out by more than 10 min: " + timeDifferential / (1000 * 60) + ", system: " + new Date(systemValue) + ", internal: " + new Date(expectedValue)); 
	    			}
	    			saveTimes(System.currentTimeMillis(), ntpClient.getOffset() + SystemClock.elapsedRealtime() - ntpClient.getReceivedElapsed(), ntpClient.getReceivedElapsed(), serverTime, serverElapsed);
		    		wrkDone = true;
	    		}

	        	if (wrkDone)
	        	{
	                syncFutureRef.compareAndSet(syncFuture, null);        		
	        	}
	        	else
	        	{
	        		syncFutureRef.compareAndSet(syncFuture, null);        				
	        		// have not done the work so cycle int a few seconds
	        		CnCLogger.Log.w("Could not update Network time reschedule to try in 4 seconds"); 
	        		scheduleTimeSyncIn(4);
	        	}
            } else {
            	CnCLogger.Log.w("Not connected or sync not needed");
                syncFutureRef.compareAndSet(syncFuture, null);
                if(!connected.get()) {
                	CnCLogger.Log.d("Not connected scheduling connection check");
                    // not connected, schedule a check for connection
                    scheduleConnectionCheckIn(5);
                }
            }
        }

    }

    public synchronized void terminate() {
        ScheduledExecutorService ex = executor.getAndSet(null);
        if(ex != null) {
            ex.shutdownNow();
        }
    }
        
    @Override
    protected void finalize() throws Throwable {
        terminate();
        super.finalize();
    }

}
