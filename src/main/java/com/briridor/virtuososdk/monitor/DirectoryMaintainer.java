package com.briridor.virtuososdk.monitor;

import android.os.FileObserver;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is used to ensure that indicated directory (and its children) are always available and being watched for deletion.
 *
 */
public class DirectoryMaintainer {
	private static int instanceCount=0;
	/**
	 * One FileObserver per directory. Each child path has its own observer in children, keyed by
	 * path, so a duplicate child path keeps a single entry.
	 */
	private class DirectoryObserver extends FileObserver {
		String path;
		ConcurrentHashMap<String, DirectoryObserver> children = new ConcurrentHashMap<String, DirectoryMaintainer.DirectoryObserver>();
		AtomicBoolean watching = new AtomicBoolean(false);
		AtomicBoolean verified = new AtomicBoolean(false);
		AtomicInteger eventCount = new AtomicInteger(0);
		ReentrantLock lock = new ReentrantLock();
		String label = "0";
		
		public DirectoryObserver(String path, String... childPaths) {
			// The root watches DELETE_SELF and DELETE, but onEvent only acts on DELETE_SELF. It
			// starts watching before the constructor returns.
			super(path, FileObserver.DELETE_SELF | FileObserver.DELETE);
			this.path=path;
			for(int i=0; i< childPaths.length; i++)
				this.children.put(childPaths[i], new DirectoryObserver(i, childPaths[i]));
			
			ensureWatching();
		}
		
		/**
		 * Child observers do not start themselves. The parent's startWatching starts them through
		 * ensureWatching.
		 */
		private DirectoryObserver(int labelNum, String path, String... childPaths) {
			super(path, FileObserver.DELETE_SELF);
			this.path=path;
			// A child's label becomes "0_" plus its index.
			this.label += "_" + labelNum;
			for(int i=0; i< childPaths.length; i++)
				this.children.put(childPaths[i], new DirectoryObserver(i, childPaths[i]));
		}
		
		/**
		 * Checks to ensure that the directory is being watched and verified.  If not it refreshes and tries again until it is.
		 */
		void ensureWatching() {
			CnCLogger.Log.d("+ %s with path: %s", label, this.path);
			try {
				lock.lock();
				boolean keepGoing = true;
				// Refreshes again while the directory vanished after its watch started. A directory
				// that cannot be made is left unwatched.
				while(keepGoing) {
					refresh();
					keepGoing = watching.get() && !verified.get();
				}
			}finally {
				lock.unlock();
			}
		}
		
		/**
		 * Refreshes the directory
		 */
		void refresh() {
			CnCLogger.Log.d("+ %s with path: %s", label, this.path);
			// Order matters. Stopping clears the watching flag, verify recreates the directories,
			// and startWatching refuses to run while either the flag is set or verification
			// failed.
			this.stopWatching();
			verify(label);
			this.startWatching();
			CnCLogger.Log.d("- %s with path: %s", label, this.path);
		}
		
		@Override
		public void startWatching() {
			CnCLogger.Log.d(" %s with path: %s", label, this.path);
			if (watching.get()) {
				CnCLogger.Log.d("Already watching %s with path: %s will return NOOP.", label, this.path);
				return;
			}
			if(!verified.get()) {
				CnCLogger.Log.d("Cannot watch - not verified %s with path: %s will return NOOP.", label, this.path);
				return;
			}
			super.startWatching();
			watching.set(true);
			// Children are brought up only after this directory's own watch has started.
			for (Enumeration<DirectoryObserver> e = children.elements(); e.hasMoreElements() ;) {
				DirectoryObserver observer = e.nextElement();
				if(!observer.watching.get() || !observer.verified.get()) {
					observer.ensureWatching();
				}
			}
			// Existence is re-checked after starting, so a directory removed in the meantime makes
			// ensureWatching refresh again.
			File file = new File(path);
			verified.set(file.exists());
		}
		
		@Override
		public void stopWatching() {
			if (!watching.get()) {
				CnCLogger.Log.d("Already not watching %s with path: %s will return NOOP.", label, this.path);
				return;
			}
			CnCLogger.Log.d("stopwatching %s with path: %s", label, this.path);
			super.stopWatching();
			watching.set(false);
			for (Enumeration<DirectoryObserver> e = children.elements(); e.hasMoreElements() ;) {
				e.nextElement().stopWatching();
			}
		}
		
		/**
		 * We check to ensure that all the expected directories are present.  If they aren't we try to fix it by immediately creating the directories.
		 * The subfolders MUST be created first, then they will return true.
		 * @param caller String.  Label for caller
		 * @return true if the directory and all its children are present, false otherwise
		 */
		private boolean verify(String caller) {
			CnCLogger.Log.d("Verification request from %s for %s with path: %s", TextUtils.isEmpty(caller) ? "null" : caller, this.label, this.path);
			boolean valid = true;            
			CnCLogger.Log.d("Verifying dependants for: %s", this.label);
			// Every child is verified even after one fails, so each missing child gets a creation
			// attempt before this directory is checked.
			for (Enumeration<DirectoryObserver> e = children.elements(); e.hasMoreElements() ;) {
				DirectoryObserver dependant = e.nextElement();
				if (!dependant.verify(this.label)){
					valid = false;
					CnCLogger.Log.e("Verification of dependant %s with path:  %s  FAILED", dependant.label, dependant.path);
				}
			}
			                 
			File file = new File(this.path);
			if (!file.exists()) {
				CnCLogger.Log.d("path for %s does not exist creating", this.label);
				boolean m = CommonUtil.Directory.mkdirs(this.path);
				CnCLogger.Log.d("main path creation returned: %s", m);
				if (!m)
					valid = false;
			}
			verified.set(valid);
			return valid;
		}                  

		@Override
		public void onEvent(int event, String path) {
			CnCLogger.Log.d("%s Received event %s for %s", this.label, event, path);
			// Only self-deletion triggers recovery. The recreate-and-rewatch loop then runs on the
			// thread delivering the event.
			if (event == FileObserver.DELETE_SELF) {
				CnCLogger.Log.d("%s Received a Self Deletion event for %s", this.label, path);
				ensureWatching();
			}
		}
	}
	
	
	/********************************************************************************
	 * 
	 * DirectoryMaintainer code
	 * 
	 ********************************************************************************/
	
	ReentrantLock mapLock = new ReentrantLock();
	ReentrantLock lock = new ReentrantLock();
	private ConcurrentHashMap<String, DirectoryObserver> monitors;
	
	private DirectoryMaintainer(){
		super();
		// Counts constructions for logging. The holder below normally yields a single instance.
		instanceCount++;
		CnCLogger.Log.d("Instantiated %s times", instanceCount);
		monitors = new ConcurrentHashMap<String, DirectoryObserver>();
	}
	
	/**
	 * Class initialization creates the instance lazily on the first getInstance call, and does it
	 * once even across threads.
	 */
	private static class InstanceHolder {
        public static final DirectoryMaintainer instance = new DirectoryMaintainer();
    }
	
    public static DirectoryMaintainer getInstance() {
        return InstanceHolder.instance;
    }
    
    /**
     * Adds directory for monitoring, ensures that it and its dependants are present.  If it or its children are not present then they
     * are created and will be continuously monitored for deletion so that they can be recreated.
     * @param path - the root level directory for this monitor
     * @param childPaths - a list of the directories under the first directory which also need to be present
     * @return true if the path is a directory, the dependants exist and the monitor was registered, false otherwise
     */
    public boolean addandCreateDirectoryWithDependants(String path, String... childPaths) {
    	try {
    		mapLock.lock();
    		// An already monitored path returns here, keeping its existing observer.
    		if (isMonitored(path)) {
    			CnCLogger.Log.d("The path '%s' already monitored. return true", path);
    			return true;
    		}
    		// ensure that path is a directory
    		File f = new File(path);
    		// isDirectory is false for a path that does not exist, so the root must already exist
    		// as a directory to get past this check.
    		if (!f.isDirectory()) {
    			CnCLogger.Log.d("The path '%s' is not for a directory. return false", path );
    			return false;
    		}
    		
    		// A failure here is only logged, and the method continues.
    		if (!createDirectory(f)) {
    			CnCLogger.Log.d("Could not create main file path. return false");
    		}
    		for(int i =0; i< childPaths.length; i++) {
    			File cf = new File(childPaths[i]);
    			// The first child that cannot be created returns false without registering.
    			// Children created before it remain.
    			if (!createDirectory(cf)) {
    				CnCLogger.Log.d("Could not create dependant path '%s'. returning false",childPaths[i]);
    				return false;
    			}
    		}
    		registerMonitor(path, childPaths);
    	}
    	finally {
    		mapLock.unlock();
    	}
    	return true;
    }
    
    /**
     * Checks to determine whether or not the directory is already monitored
     * @param path - the path to check if already monitored(will be a key)
     * @return true if the path is a key for the directory map otherwise false.  Note - doesn't check children since children
     * have keys based on their own paths.  If path is a child path it doesn't interact with its parents.  If path is a parent path it 
     * automatically checks on its children as part of it's maintenance cycle since those children should never be independent monitors.
     */
    public boolean isMonitored(String path) {
    	try {
    		mapLock.lock();
    		// Taking mapLock here keeps the check consistent with registrations. The lock is
    		// reentrant, so calling this from the add method works.
    		return monitors.keySet().contains(path);
    	}finally{
    		mapLock.unlock();
    	}
    }
    
    private boolean createDirectory(File directory) {
    	boolean result = directory.exists();
    	if (!result) {
    		CnCLogger.Log.d("The path '%s' does not yet exist - creating", directory.getAbsolutePath());
    		// Also succeeds when mkdirs reports false but the directory exists afterwards, for
    		// example when it was created concurrently.
    		result = CommonUtil.Directory.mkdirs(directory) || directory.exists();
    		if (!result) {
    			CnCLogger.Log.d("The path '%s' does not exist after creation - create failed", directory.getAbsolutePath());
    		}
    	}
    	return result;
    }
    
    private void registerMonitor(String path, String... childPaths) {
    	// Building the observer verifies, creates and starts watching synchronously before the
    	// entry is stored.
    	monitors.put( path, new DirectoryObserver(path, childPaths));
    }
}
