/*
 * Builds, opens and upgrades the SDK's single SQLite database, and controls access to it. init
 * creates one VSdkDb. Its constructor prepares the storage directories and a DatabaseHelper.
 * Callers take the shared static SQLiteDatabase through getReadableDatabase or
 * getWritableDatabase, which lock a process-wide ReentrantLock that they must release with
 * releaseDatabase. SqliteHelper opens the file, and its onCreate and onUpgrade both run migrate, a
 * recursive chain of schema steps ending at DATABASE_VERSION; some steps move registry rows into
 * other tables or re-encrypt fragment files through FragmentCrypto, which keeps its seed and salt
 * as registry rows.
 */
package com.briridor.virtuososdk.database.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.database.impl.provider.Utility;
import com.briridor.virtuososdk.monitor.DirectoryMaintainer;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates and manages builds of Virtuoso's internal database.  Database instance is static
 */
public class VSdkDb {

	// Defines the naming of internal tables used by Virtuoso
	public static final String FILE_TABLE_NAME = "file";
	public static final String REGISTRY_TABLE_NAME = "registry";
	public static final String EVENT_TABLE_NAME = "event";
	public static final String FEED_TABLE_NAME = "feed";
	public static final String FRAGMENT_TABLE_NAME = "fragment";
	public static final String ROOT_MANIFEST_TABLE_NAME = "manifest";
    public static final String PROVIDER_TABLE_NAME = "providers";
	public static final String SETTINGS_TABLE_NAME = "settings";
	public static final String BACKPLANE_TABLE_NAME = "backplane";
	public static final String DOWNLOAD_REMOVED_TABLE_NAME = "downloadRemoved";
	public static final String DOWNLOAD_END_TABLE_NAME = "downloadEnd";
	public static final String ASSET_VIEWED_TABLE_NAME = "assetViewed";
	/**
	 * The constant name and the table name differ. The table holds uuid and key rows plus the
	 * cache_id column added later, so search for both names when tracing this storage.
	 */
	public static final String LICENSE_TABLE_NAME = "asset_keys";
	public static final String COOKIES_TABLE_NAME = "cookies";

	// Database handle
	private DatabaseHelper helper=null;

	/**
	 * Set by init and cleared by release. While it is unset, getInstance and getHelper return
	 * null, so init must run before any database access.
	 */
	private static VSdkDb instance=null;
	// Make this the static handle for the database
	private static SQLiteDatabase database = null;
	// Now make it lockable so we can prevent multiple threads accessing this at once.
	private static Lock databaseLock = new ReentrantLock();
	// The client authority, used for the backplane sync action and the file table migration
	private static String authority;
	// Indicates a migration has been performed and we require a sync event to update the back plane.
	private static boolean backplaneSyncRequested = false;

	// The directory maintainer
	DirectoryMaintainer directoryMaintainer = DirectoryMaintainer.getInstance();

	/**
	 * Init the database object, only a single one of these is required. This method is
	 * thread safe
	 * @param context
	 */
	public synchronized static void init(Context context, final String authority)
	{
	    CnCLogger.Log.d("initialising the db.");
		// init is synchronized on the class, so two threads calling it at once still create one
		// instance. Once the instance exists, later calls are ignored even if they pass a
		// different context or authority.
		if (null == instance) {
		    CnCLogger.Log.d("creating the db instance.");
			instance = new VSdkDb(context, authority);
		}
	}

	/**
	 * Closes the database and drops the instance
	 */
	public static void release() {
	    CnCLogger.Log.d("releasing the db instance.");
	    // release must follow init, because instance is dereferenced with no null check. Closing
	    // the open helper ends the connection that openIfNeeded stored in the static database
	    // field.
	    instance.helper.openHelper.close();
		instance=null;
	}

	/**
	 * Get the database instance
	 * @return a handle to the database
	 */
	public static VSdkDb getInstance() {
		return instance;
	}

	/**
	 * Returns null before init and after release, so callers have to check the result before
	 * asking it for a database.
	 */
	public static DatabaseHelper getHelper() {

		if (null != instance) {
			return instance.helper;
		}
		else {
			return null;
		}
	}

	/**
	 * Create the database object
	 * @param context
	 * @param authority the client authority
	 */
	private VSdkDb(Context context, final String authority) {

		// Registers the expected root, media and KS paths with the directory maintainer before the
		// helper is built. Directory setup therefore comes before any migration that reads or
		// rewrites stored files.
		directoryMaintainer.addandCreateDirectoryWithDependants(CommonUtil.Directory.getExpectedROOTPath(context), CommonUtil.Directory.getExpectedMediaPath(context), CommonUtil.Directory.getExpectedKSPath(context));
		// Writes the static authority field, which must be set before the helper opens the
		// database on the next line. Migrate step 4 copies it into every file row, and onUpgrade
		// uses it to build the broadcast action name.
		this.authority = authority;
		// Building DatabaseHelper opens the database at once. Any pending onCreate or onUpgrade
		// migration therefore runs here, on the thread that called init.
		helper = new DatabaseHelper(context);
	}

	// Internal debug method to dump the db to the log.
	public void dumpDbToLog()
	{
		Cursor dcur = null;

		try {
			// getReadableDatabase takes the shared lock, and releaseDatabase gives it back right
			// after the query returns. The lock is not held while the rows are read and the log
			// text is built.
			SQLiteDatabase drb = helper.getReadableDatabase();

			// Reads every column of every file row. The log text has a header line of column
			// names, then one line per row, with tab separators and CRLF line ends.
			dcur = drb.query(FILE_TABLE_NAME, null, null, null, null, null, null);
			helper.releaseDatabase();
			if (null != dcur)
			{
				StringBuilder csvString = new StringBuilder();
				String[] columnNames = null;

				columnNames = dcur.getColumnNames();
				for (String item : columnNames)
				{
					csvString.append(item).append("\t");
				}
				csvString.append("\r\n");
				while (dcur.moveToNext())
				{
					for (int ik=0; ik<dcur.getColumnCount(); ik++)
					{
						String item = null;
						item = dcur.getString(ik);
						// Null values and empty strings both print as the word null, so the two
						// cannot be told apart in this dump.
						if (TextUtils.isEmpty(item)) item="null";
						csvString.append(item).append("\t");
					}

					csvString.append("\r\n");
				}
				CnCLogger.Log.d(csvString.toString());
			}
		}
		finally {
			// The finally block closes the cursor even when reading a row or logging throws.
			if (null!=dcur && !dcur.isClosed()) dcur.close();
		}
	}

	// Helper class for database access
	public static class DatabaseHelper {

		/**
		 * Owns the SQLiteOpenHelper. The connection it opens is kept in the static database field,
		 * which every DatabaseHelper shares, rather than in this object.
		 */
		private SqliteHelper openHelper = null;

		DatabaseHelper(Context context) {
			openHelper = new SqliteHelper(context);
			// Starts the ten-minute close timer before opening, so even a database that is never
			// used afterwards is on the close schedule.
			resetCloseTimer();
			// Opening in the constructor runs onCreate or onUpgrade on the constructing thread,
			// not on whichever thread first asks for the database.
			openIfNeeded();
		}

		/**
		 * Returns the same writable connection as getWritableDatabase. Each call takes
		 * databaseLock and keeps it after returning. The caller must call releaseDatabase on the
		 * same thread, normally in a finally block, or every other thread blocks. ReentrantLock
		 * lets one thread nest calls, but each nested call needs its own release.
		 */
		public SQLiteDatabase getReadableDatabase() {
			databaseLock.lock();
			// Each access restarts the close timer and clears closeRequested, so any use of the
			// database cancels a pending close request.
			resetCloseTimer();
			// Reopens the connection after the idle timer or closeDatabase has closed it.
			// openIfNeeded checks again under the helper's monitor.
			if (null == database || !database.isOpen()) {
				openIfNeeded();
			}
			return database;
		}

		/**
		 * Same body and lock-pairing rule as getReadableDatabase. The caller holds databaseLock
		 * until it calls releaseDatabase.
		 */
		public SQLiteDatabase getWritableDatabase() {
			databaseLock.lock();
			resetCloseTimer();
			if (null == database || !database.isOpen()) {
				openIfNeeded();
			}
			return database;
		}

		/**
		 * Unlocks databaseLock once. ReentrantLock throws IllegalMonitorStateException when the
		 * calling thread does not hold the lock, for example on a release with no matching get or
		 * on a second release. That exception is caught and logged here, so an unbalanced release
		 * does not reach the caller.
		 */
		public void releaseDatabase() {
			try
			{
				databaseLock.unlock();
			}
			catch(Exception e)
			{
				CnCLogger.Log.e("exception while unlocking database", e);
			}
		}

	    /**
	     * Removes every pending callback on closeHandler and posts closeRunnable again for
	     * 1000*60*10 = 600000 ms, which is ten minutes. The method is synchronized, so when two
	     * threads access at once the removal and the new post do not interleave.
	     */
	    private synchronized void resetCloseTimer() {
	        closeHandler.removeCallbacksAndMessages(null);
	        closeHandler.postDelayed(closeRunnable, 1000*60*10);
	        closeRequested = false;
	    }

	    /**
	     * synchronized, so two threads that both find the connection closed do not both open it.
	     */
	    private synchronized void openIfNeeded() {
	        if ((null == database || !database.isOpen())) {
                // SQLiteOpenHelper.getWritableDatabase runs onCreate for a new file, or onUpgrade
                // when the stored version is below DATABASE_VERSION, before returning the
                // connection.
                database = openHelper.getWritableDatabase();
                CnCLogger.Log.d("Database opened");
            }
	    }
	    
	    /**
	     * The handler is bound to the main looper, so closeRunnable always runs on the main
	     * thread, whichever thread reset the timer.
	     */
	    private Handler closeHandler = new Handler(Looper.getMainLooper());
	    private Runnable closeRunnable = new Runnable() {
	        @Override
	        public void run() {

	            // Closes the database only if setCloseRequested(true) was called and no get call
	            // has run since, because each get clears the flag. Example: a close is requested
	            // at minute 0, an access happens at minute 3, so the flag is cleared, the timer
	            // restarts and nothing closes until a new request is made.
	            if (closeRequested) {
	                closeDatabase();
	            } else {
	                // With no request pending, the runnable posts itself again, so the ten-minute
	                // check repeats until a close actually happens.
	                closeHandler.postDelayed(closeRunnable, 1000*60*10);
	            }
	        }
	    };
        /**
         * Written by setCloseRequested and resetCloseTimer on caller threads and read by
         * closeRunnable on the main thread.
         */
        private boolean closeRequested = false;

        /**
         * Only marks the database for closing. The close happens at the next tick of
         * closeRunnable, up to ten minutes later, and only if no get call clears the flag first.
         */
        public void setCloseRequested(boolean value) {
            closeRequested = value;
        }

	    /**
	     * Takes databaseLock, so it waits for any thread still holding a connection from a get
	     * call, then closes the open helper. The static database field keeps the closed object,
	     * and the isOpen checks in the getters detect it and reopen on the next access.
	     */
	    public void closeDatabase() {

            try
            {
                databaseLock.lock();
                // Closing the helper closes the connection the static database field refers to.
                // That is why the getters test isOpen and not just null.
                openHelper.close();
                CnCLogger.Log.d("Database closed");
                databaseLock.unlock();
            }
            catch(Exception e)
            {
                CnCLogger.Log.e("exception while closing database", e);
            }
	    }

		// private class to handle first time opening of the db and any version upgrades
		private static class SqliteHelper extends SQLiteOpenHelper {

			/** Latest schema database version **/
            private static final int DATABASE_VERSION = 49;

          	/** Context **/
        	Context context;

        	/**
        	 * Uses the file virtuososdk.db with a custom cursor factory. SQLiteOpenHelper compares
        	 * DATABASE_VERSION with the version stored in the file when the connection first
        	 * opens, and chooses onCreate or onUpgrade from that comparison.
        	 */
        	SqliteHelper(Context context) {
        		super(
        				context,
        				/** DB NAME **/
        				"virtuososdk.db",
        				/** CURSOR FACTORY **/
        				new com.briridor.virtuososdk.database.impl.DbCursorFactory(),
        				/** VERSION **/
        				DATABASE_VERSION);
        		// The context is kept only for the broadcast that onUpgrade sends after a
        		// migration that requests a backplane sync.
        		this.context = context;
        	}

        	// Create all of the database tables
        	@Override
        	public void onCreate(SQLiteDatabase db) {
        		// A new file is migrated from version 0. The switch treats 0 like 1 and 2: a full
        		// build that jumps straight to DATABASE_VERSION. Because step 33 never runs on
        		// this path, no backplane sync broadcast is sent for a fresh database.
        		migrate(db, 0, DATABASE_VERSION);
        	}

        	// Uprade the database from an old version
        	@Override
        	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        	    CnCLogger.Log.d("Upgrading database from version " + oldVersion + " to " + newVersion);
        		migrate(db, oldVersion, newVersion);

                // backplaneSyncRequested is a static flag, and only the step from 33 to 34 sets
                // it. The broadcast goes out after the whole chain has finished, so it is sent
                // once however many steps ran.
                if (backplaneSyncRequested)
                {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("force_backplane_sync", true);
                    // The action is the client authority followed by
                    // .virtuoso.intent.action.BACKPLANE_SYNC_DEVICE, with force_backplane_sync set
                    // to true in the extras.
                    CommonUtil.Broadcasts.sendBroadcastWithContext(authority + "." + "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE", bundle, context, VirtuosoService.ServiceMessageReceiver.class);
                }
        	}

        	/**
        	 * Create or update the database tables depending on the current version.  Perform
        	 * any extra tasks as required.
        	 * @param db the database
        	 * @param fromVersion
        	 * @param toVersion
        	 */
        	int migrate(SQLiteDatabase db, int fromVersion, int toVersion) {
        		
        		// 9999 as either version means a reset. Only the file and registry tables are
        		// dropped here, then onCreate runs migrate(db, 0, DATABASE_VERSION), whose full
        		// build drops and recreates the remaining tables. The requested toVersion is
        		// returned unchanged. Example: migrate(db, 40, 9999) drops the file and registry
        		// tables, rebuilds to 49 and returns 9999.
        		if (toVersion == 9999 || fromVersion == 9999) {
        			db.execSQL("DROP TABLE IF EXISTS " + FILE_TABLE_NAME);
    	        	db.execSQL("DROP TABLE IF EXISTS " + REGISTRY_TABLE_NAME);
    	        	onCreate(db);
    	        	return toVersion;
        		}
        		
        		// A downgrade throws a RuntimeException, which aborts the open in progress.
        		if (fromVersion > toVersion)
        		{
        			throw new RuntimeException("Invalid Upgrade - Old version cannot be greater than the new version");
        		}
        		else if (fromVersion == toVersion)
        		{
        			// Equal versions end the recursion. Every chain finishes here once the last
        			// step has set nextVersion to toVersion.
        			return fromVersion;
        		}

        		// Each step names the version it leaves the database at
        		int nextVersion = fromVersion;
        		// Each case applies the schema step for the version it names and sets nextVersion,
        		// and the call at the end recurses from there. Example: an upgrade from 44 to 49
        		// runs cases 44, 45, 46, 47 and 48 in five nested calls, each adding one column or
        		// table. Cases without a break fall through to the next case and then jump further
        		// ahead.
        		switch(fromVersion)
        		{
        		
        		// If there is no previous version, then we can assume fresh build
        		case 0:
        		// Full build: every table is dropped if present and recreated with its latest
        		// columns. nextVersion then jumps straight to DATABASE_VERSION, so none of cases 3
        		// to 48 runs. The create methods must therefore always contain every column those
        		// steps add. Stored versions 1 and 2 also take this path, so their existing rows
        		// are discarded.
        		case 1:
        		case 2:
        			db.execSQL("DROP TABLE IF EXISTS " + FILE_TABLE_NAME);
        			createFileTable(db);
        			db.execSQL("DROP TABLE IF EXISTS " + REGISTRY_TABLE_NAME);
        			createRegistryTable(db);
        			db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
        			createEventTable(db);
        			db.execSQL("DROP TABLE IF EXISTS " + FEED_TABLE_NAME);
        			createFeedTable(db);
        			db.execSQL("DROP TABLE IF EXISTS " + FRAGMENT_TABLE_NAME);
        			createFragmentTable(db);
        			db.execSQL("DROP TABLE IF EXISTS " + ROOT_MANIFEST_TABLE_NAME);
        			createManifestTable(db);
        			// The providers table is dropped and not recreated, which matches what step 22
        			// does on the upgrade path.
        			db.execSQL("DROP TABLE IF EXISTS " + PROVIDER_TABLE_NAME);
        			createSettingsTable(db);
					createBackplaneTable(db);
					createAssetKeysTable(db);
        			createIndexes(db);
					createKeyUuidIndex(db);
        			
        			// Creates the salt and seed registry rows here, after createRegistryTable has
        			// made the table. Later encryption code then reads existing rows instead of
        			// generating them on first use.
        			FragmentCrypto.getSalt(db);
        			FragmentCrypto.getSeed(db);

        			// createAssetKeysTable makes only _id, uuid and key. The cache_id column and
        			// its index are added here exactly as step 35 adds them, so a fresh build and
        			// an upgraded database have the same schema.
        			db.execSQL("ALTER TABLE "+ LICENSE_TABLE_NAME +" ADD cache_id TEXT");
        			db.execSQL("CREATE INDEX IF NOT EXISTS KeyTable_cache_id_idx ON " + LICENSE_TABLE_NAME + "(cache_id);");
					createDownloadRemovedTable(db);
					createDownloadEndTable(db);
					createAssetViewedTable(db);
					createCookiesTable(db);
					// Skips every remaining step, so the next call sees equal versions and
					// returns.
					nextVersion = DATABASE_VERSION;
					break;
        		case 3:
        			// Adds four file columns, then sets contentType to 1 on every existing row,
        			// because the new column starts out null.
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD addedToQueue BOOLEAN DEFAULT 0" );
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD contentType INTEGER" );
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD parentUuid TEXT" );
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD completeTime INTEGER" );
        			Cursor bcur = null;
        			try
        			{
        				ContentValues bUpdate = new ContentValues();
        				bUpdate.put("contentType", 1);
        				// The update has no where clause and touches every file row. No cursor is
        				// opened in this try, so the finally block has nothing to close.
        				db.update(FILE_TABLE_NAME, bUpdate, null, null);
        			}
        			finally
        			{
        				if (null != bcur && !bcur.isClosed())
        					bcur.close();
        			}
        			
        			// Recreate the fragment table
        			db.execSQL("DROP TABLE IF EXISTS " + FRAGMENT_TABLE_NAME);
        			// The fragment table is rebuilt empty, so fragment rows stored before version
        			// 4 are lost.
        			createFragmentTable(db);
        			nextVersion = 4;
        			break;
        		case 4:
        			// Stamps the authority passed to init onto every existing file row. This step
        			// is why the constructor assigns authority before building the helper.
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD clientAuthority TEXT" );
        			ContentValues cValues = new ContentValues();
        			cValues.put("clientAuthority", authority);
        			db.update(FILE_TABLE_NAME, cValues, null, null);
        			nextVersion = 5;
        			break;
        		// Versions 5, 13, 14, 15, 17 and 18 have no schema change. Their cases only
        		// advance nextVersion by one.
        		case 5:
        			nextVersion = 6;
        			break;
        		case 6:
        			// Drops the event table without recreating it. Step 10 creates it again, so a
        			// database stopped at versions 7 to 10 has no event table.
        			db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
        			nextVersion = 7;
        			break;
        		case 7:
        			// New file columns start at 0 on existing rows through their DEFAULT clause,
        			// so no separate update is needed.
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsFragmentCompletedCount INTEGER DEFAULT 0" );
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsFragmentCount INTEGER DEFAULT 0" );
        			nextVersion = 8;
        			break;
        		case 8:
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD contentState INTEGER DEFAULT 0" );
        			nextVersion = 9;
        			break;
        		case 9:
        			db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD contentLength INTEGER DEFAULT -1" );
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD contentLength INTEGER DEFAULT -1" );
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsRetryCount INTEGER DEFAULT 0" );
        			nextVersion = 10;
        			break;
        		case 10:
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD bitrate INTEGER DEFAULT 0" );
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD targetDuration INTEGER DEFAULT 0" );
        			db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD duration INTEGER DEFAULT 0" );
        			db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD enc_method TEXT" );
        			db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD enc_fragment BOOLEAN DEFAULT 0" );
        			db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD enc_data TEXT" );
        			createEventTable(db);
        			nextVersion = 11;
        			break;
        		case 11:
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD firstPlayTime INTEGER DEFAULT 0" );
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD startWindow INTEGER DEFAULT 0" );
        			// The literal is Long.MAX_VALUE written out. It equals the endWindow default
        			// that createFileTable builds from Long.MAX_VALUE, so upgraded and fresh
        			// tables agree.
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD endWindow INTEGER DEFAULT 9223372036854775807");
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD eap INTEGER DEFAULT -1");
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD ead INTEGER DEFAULT -1");
        			nextVersion = 12;
        			break;
        		case 12:
        			// The same two columns are added to the file table and, just below, to the
        			// fragment table, so both tables carry an HTTP status and custom headers.
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD httpStatusCode INTEGER DEFAULT 0" );
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD customHeaders TEXT" );
        			// Add to fragment level too
        			db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD httpStatusCode INTEGER DEFAULT 0" );
        			db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD customHeaders TEXT" );
        			nextVersion = 13;
        			break;

        		case 13:
        			nextVersion = 14;
        			break;

        		case 14:
        			nextVersion = 15;
        			break;

        		case 15:
        			nextVersion = 16;
        			break;

        		// Removing all catalog related tables
            	case 16:
        			// Drops the catalog, catalogType and network tables. None of the create
        			// methods here makes them again.
        			db.execSQL("DROP TABLE IF EXISTS catalog");
        			db.execSQL("DROP TABLE IF EXISTS catalogType");
        			db.execSQL("DROP TABLE IF EXISTS network");
        			nextVersion = 17;
        			break;

        		case 17:
        			nextVersion = 18;
        			break;

        		case 18:
        			nextVersion = 19;
        			break;

        		case 19:
        			CnCLogger.Log.i("creating feed table on upgrade");
        			// createFeedTable has no DROP statement. This step assumes no feed table
        			// exists yet, because SQLite raises an error when a CREATE TABLE names an
        			// existing table.
        			createFeedTable(db);
        			// feedUuid on file rows is the column that createIndexes later indexes as
        			// FileTable_FeedUuid_idx.
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD feedUuid TEXT");
        			nextVersion = 20;
        			break;
        		case 20:
        			CnCLogger.Log.i("modifying file table");
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD subscribed INTEGER DEFAULT 0");
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD subscription_creation_time INTEGER DEFAULT 0");
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD autoCreated INTEGER DEFAULT 0");
        			
        			// isRaw, rawTag and rawData are added to fragments here. Step 28 adds the
        			// further raw columns rawAttribs, rawId and rawParent.
        			db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD isRaw BOOLEAN DEFAULT 0");
        			db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD rawTag TEXT");
        			db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD rawData TEXT");
        			
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsdownloadEncryptionKeys BOOLEAN DEFAULT 1" );
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD playlistType TEXT" );
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsVersion TEXT" );
        			
                    db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsCodecs TEXT" );
        			nextVersion = 21;
        			break;
        		case 21:
        			// convert the registry to the settings table for persistence of configuration.
        			migrateRegistryToSettings(db);
        			nextVersion = 22;
        			break;

				case 22:
					// Drops providers and adds removed. migrateQueue then adds queuePosition and
					// fills it from the registry queue, and only after that are the indexes built.
					// createIndexes uses IF NOT EXISTS, so the full build can run it too.
					db.execSQL("DROP TABLE IF EXISTS " + PROVIDER_TABLE_NAME);
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD removed INTEGER DEFAULT 0");
					migrateQueue(db);
					createIndexes(db);
					nextVersion = 23;
					break;

        		case 23:
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD audio_bitrate INTEGER");
        			db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD manifest_string TEXT" );
        			nextVersion = 24;
        			break;

        		case 24:
        			db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD fileType INTEGER" );
					db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD fileSubtype TEXT" );
					db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD mimeType TEXT" );
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsVideoFragmentCount INTEGER DEFAULT 0" );
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hlsVideoFragmentCompletedCount INTEGER DEFAULT 0" );
					createManifestTable(db);
					nextVersion = 25;
					break;

				case 25:
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD width INTEGER DEFAULT -1" );
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD height INTEGER DEFAULT -1" );
					// Writes -1 into width and height on every existing file row, the same value
					// the DEFAULT clause gives new rows.
					ContentValues bUpdate = new ContentValues();
					bUpdate.put("width", -1);
					bUpdate.put("height", -1);
					db.update(FILE_TABLE_NAME, bUpdate, null, null);
					nextVersion = 26;
					break;

				// steps 26 to 32 fall through to each other
				case 26:
				case 27:
					// Entering at 26 or 27 adds backplaneMpd and then runs every statement down to
					// the step-32 block in one call. All entries end at nextVersion 33. Example:
					// from 28 the raw fragment columns, subContentType, the feed columns, the feed
					// reset and the re-encryption all run, and the next call starts at 33.
					db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD backplaneMpd INTEGER DEFAULT 100");

				case 28:
					db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD rawAttribs TEXT");
					db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD rawId INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD rawParent INTEGER DEFAULT 0");

				case 29:
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD subContentType INTEGER DEFAULT -1");
					// Fills subContentType from contentType for types 4 and 1. The column was
					// added on the line above, so this call must follow it.
					updateSubContentTypes(db);

				case 30:
					// Entering at 30 adds feedType and still runs the steps for 31 and 32, because
					// neither case breaks.
					db.execSQL("ALTER TABLE " + FEED_TABLE_NAME + " ADD feedType TEXT");

				case 31:
					// Both new feed columns default to 1, and resetFeedDefaults below writes 1
					// into every existing feed row as well.
					db.execSQL("ALTER TABLE " + FEED_TABLE_NAME + " ADD deleteItemsAfter INTEGER DEFAULT 1");
					db.execSQL("ALTER TABLE " + FEED_TABLE_NAME + " ADD downloadSequentially INTEGER DEFAULT 1");
					// reset any existing feeds to previous behaviour
					resetFeedDefaults(db);

				case 32:
					// Ensure any stored keys use the secure method rather than the insecure
					dumpRegistry(db);
		    		// dumpRegistry on the line above only logs the registry. This call rewrites
		    		// each encrypted fragment file using a key derived from the stored seed and
		    		// salt.
		    		reencryptInsecureKeys(db);
		    		nextVersion = 33;
		    		break;

				case 33:
					db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD licenseKey TEXT");
					db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD licenseSig TEXT");
					// Adds a fresh ids row. If one already exists, the UNIQUE name column makes
					// the insert fail, and only an error is logged. insertInitialLicense then
					// writes licenseKey and licenseSig, so it must run after the two ALTER
					// statements above.
					insertIdsRegistryRow(db);
					insertInitialLicense(db);
					// Indicate that we want a sync event to fire when we are ready to allow it.
					backplaneSyncRequested = true;
					nextVersion = 34;
					break;

				// falls through to 35
				case 34:
					// Adds the protection columns to file rows. Step 35 follows in the same call,
					// because this case has no break.
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD protected BOOLEAN DEFAULT 0");
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD unsupportedProtection BOOLEAN DEFAULT 0");
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD hasAllLicenses BOOLEAN DEFAULT 0");
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD protectionUuid TEXT");
					// createAssetKeysTable drops the table first, so any key rows from before this
					// step are discarded. The uuid index is then built on the new table.
					createAssetKeysTable(db);
					createKeyUuidIndex(db);

				case 35:
					// Adds cache_id and its index exactly as the full build does, then adds
					// durationSeconds with -1 as its default.
					db.execSQL("ALTER TABLE " + LICENSE_TABLE_NAME + " ADD cache_id TEXT");
					db.execSQL("CREATE INDEX IF NOT EXISTS KeyTable_cache_id_idx ON " + LICENSE_TABLE_NAME + "(cache_id);");
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD durationSeconds INTEGER DEFAULT -1");
					nextVersion = 36;
					break;

				case 36:
					db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD segsMaxDownloadErrors INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD segErrorHttpCode INTEGER DEFAULT 200");
					// These defaults are Long.MAX_VALUE joined into the SQL text, the same values
					// createBackplaneTable uses for backplaneMda and backplaneMad.
					db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD backplaneMda INTEGER DEFAULT " + Long.MAX_VALUE);
					db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD backplaneMad INTEGER DEFAULT " + Long.MAX_VALUE);
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD segmentErrorCount INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD downloadPermissionCode INTEGER DEFAULT -1");
					createDownloadRemovedTable(db);
					createDownloadEndTable(db);
					nextVersion = 37;
					break;

				// migrate the last authentication date into the new start up time field on the backplane table
				// and add the optional user_id to events
				case 37:
					db.execSQL("ALTER TABLE " + EVENT_TABLE_NAME + " ADD user_id TEXT");
					// startup_time is added before the query below, so the update that fills it
					// from last_authentication has a column to write.
					db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD startup_time INTEGER DEFAULT 0");
					Cursor cur = null;
					try {
						cur = db.query(BACKPLANE_TABLE_NAME, new String[]{"_id", "last_authentication", "backplaneUser"},
								null, null,
								null, null, null);
						// Only the first backplane row is read. When its last_authentication is
						// positive, the value is copied into startup_time. A value of 0, or the -1
						// that migrateRegistryToSettings writes when nothing was stored, leaves
						// both startup_time and the events unchanged.
						if (null != cur && cur.moveToFirst()) {
							int id = cur.getInt(cur.getColumnIndex("_id"));
							long last_auth = cur.getLong(cur.getColumnIndex("last_authentication"));
							if (last_auth > 0) {
								ContentValues permVals = new ContentValues();
								permVals.put("startup_time", last_auth);
								// The where clause is built from the integer _id read above, so it
								// matches exactly that row.
								db.update(BACKPLANE_TABLE_NAME, permVals, "_id=" + id, null);
								// and if we have a previous user, update all events with that user_id
								String user_id = cur.getString(cur.getColumnIndex("backplaneUser"));
								if (!TextUtils.isEmpty(user_id)) {
									ContentValues viewVals = new ContentValues();
									viewVals.put("user_id", cur.getString(cur.getColumnIndex("backplaneUser")));
									// Every event row, whatever its age, gets the user id of the
									// first backplane row. This happens only when that id is
									// non-empty.
									db.update(EVENT_TABLE_NAME, viewVals, null, null);
								}
							}
						}
					} finally {
						if (null != cur && !cur.isClosed()) {
							cur.close();
							cur = null;
						}
					}
					nextVersion = 38;
					break;

				case 38:
					// The column name requirePermisionOnQueued is spelled as it stands. Queries
					// must use the same spelling, and createBackplaneTable uses it too.
					db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD requirePermisionOnQueued BOOLEAN DEFAULT 0");
					db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD downloadPermissionResponse TEXT");
					nextVersion = 39;
					break;

				case 39:
				case 40:
				case 41:
					// Steps 39 to 41 share one body that may find columns already present. SQLite
					// rejects a duplicate ADD COLUMN with an SQLiteException, which is caught and
					// logged so the upgrade continues. The two statements in this try form one
					// unit: if the first throws, the file column in the second is not attempted.
					try {
						db.execSQL("ALTER TABLE " + FRAGMENT_TABLE_NAME + " ADD lastPercentContribution INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD activePercentOfDownloads INTEGER DEFAULT 0");
					} catch (SQLiteException e) {
						CnCLogger.Log.d("LAST_PERCENT_CONTRIBUTION upgrade failed. Assume already complete");
					}
					try {
						// assetDownloadLimit has its own try, so it is still added when the two
						// columns above already exist.
						db.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD assetDownloadLimit INTEGER DEFAULT -1");
					} catch (SQLiteException e) {
						CnCLogger.Log.d("ASSET_DOWNLOAD_LIMIT upgrade failed. Assume already complete");
					}
					nextVersion = 42;
					break;
				case 42:
					// Adds uuid to the two download event tables. createAssetViewedTable then
					// drops and recreates that table empty.
					db.execSQL("ALTER TABLE " + DOWNLOAD_REMOVED_TABLE_NAME + " ADD uuid TEXT");
					db.execSQL("ALTER TABLE " + DOWNLOAD_END_TABLE_NAME + " ADD uuid TEXT");
					createAssetViewedTable(db);
					// The settings table gains alwaysRequestPermission with 0 as its default.
					db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD alwaysRequestPermission INTEGER DEFAULT 0");
					nextVersion = 43;
					break;
				case 43:
					// Each of steps 43 to 46 adds one column, to settings or backplane, and
					// advances by one.
					db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD maxDownloadConnections INTEGER DEFAULT 0");
					nextVersion = 44;
					break;
				case 44:
					db.execSQL("ALTER TABLE " + BACKPLANE_TABLE_NAME + " ADD backplaneMca INTEGER DEFAULT " + Long.MAX_VALUE);
					nextVersion = 45;
					break;
				case 45:
					db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD audioCodecsToDL TEXT");
					nextVersion = 46;
					break;
				case 46:
					db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " ADD pauseNotifications INTEGER DEFAULT 0");
					nextVersion = 47;
					break;
				case 47:
					// Paranoid check that we need to rename the pref for audio codecs
					boolean doRename = false;
					Cursor dbCheck = null;

					try {
						// The query asks for all columns only to read their names. A negative
						// index for audioCodecsToDL means the table still has desiredVideoFormats
						// in its place, which settingsColumns(true) names. If the query throws,
						// doRename stays false and no rename is tried.
						dbCheck = db.query(SETTINGS_TABLE_NAME, null, null, null, null, null, null);
						if (null != dbCheck) {
							doRename = dbCheck.getColumnIndex("audioCodecsToDL") < 0;
							}
					}
					catch (Exception e) {
						CnCLogger.Log.w("Exception in audio codes upgrade test ",e);
					}
					finally {
						if (null != dbCheck && !dbCheck.isClosed()) dbCheck.close();
					}
					// Do the column rename
					if (doRename) {
						CnCLogger.Log.d("AUDIO_CODECS column requires renaming");

						// The rebuild runs in its own transaction. The table is renamed to
						// tmp_settings and recreated with current columns; createSettingsTable's
						// DROP finds nothing because of the rename. Rows are copied across with
						// desiredVideoFormats feeding audioCodecsToDL, and the temporary table is
						// dropped. If any statement throws, setTransactionSuccessful is skipped
						// and endTransaction ends the transaction unmarked.
						db.beginTransaction();
						try {
							db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME + " RENAME TO tmp_" + SETTINGS_TABLE_NAME);
							createSettingsTable(db);
							String settingsColumns = settingsColumns(false);
							// settingsColumns(false) lists the target columns and
							// settingsColumns(true) the source columns. INSERT ... SELECT pairs
							// them by position, so both lists must keep the same order.
							db.execSQL("INSERT INTO " + SETTINGS_TABLE_NAME + "(" + settingsColumns + ") SELECT " + settingsColumns(true) + " FROM tmp_" + SETTINGS_TABLE_NAME);
							db.execSQL("DROP TABLE tmp_" + SETTINGS_TABLE_NAME);
							db.setTransactionSuccessful();
							CnCLogger.Log.d("AUDIO_CODECS column rename completed");
						} catch (SQLiteException ex) {
							CnCLogger.Log.d("AUDIO_CODECS column rename upgrade failed. Assume already complete", ex);
						} finally {
							db.endTransaction();
						}
					}
					else {
						CnCLogger.Log.d("Audio codecs does not need rename");
					}
					nextVersion = 48;
					break;
				case 48:
					// createCookiesTable drops first, so this step and the full build both leave
					// an empty cookies table.
					createCookiesTable(db);
					nextVersion = 49;
					break;
                // A fromVersion with no case leaves nextVersion unchanged, so the next call
                // receives the same arguments. Each increase of DATABASE_VERSION therefore needs a
                // case here that advances nextVersion, and a matching change in the create methods
                // for the full build.
                default:
                    break;
        		}

				// Each call handles one step or fall-through group, so the recursion depth is at
				// most the number of steps between the two versions.
				return migrate(db, nextVersion, toVersion);
        	}

        	/** 
        	 * Creates the fragment table.
        	 * @param db the {@link android.database.sqlite.SQLiteDatabase SQLiteDatabase}
        	 * to create the table in
        	 */
        	private void createFragmentTable(SQLiteDatabase db){
        		// Has no DROP of its own, so callers drop the fragment table first. The column
        		// list includes every column that upgrade steps 9 to 41 add to fragments, because
        		// a fresh build skips those steps.
        		CnCLogger.Log.d("Creating fragment table");
        		db.execSQL("CREATE TABLE " + FRAGMENT_TABLE_NAME + " (" 
        				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
        				+ "parentUuid TEXT, " 
        				+ "assetUrl TEXT, "
        				+ "expectedSize INTEGER, "
        				+ "currentSize INTEGER, "
        				+ "filePath TEXT, "
        				+ "errorType INTEGER, "
        				+ "creationTime INTEGER, "
        				+ "modifyTime INTEGER, "
        				+ "completeTime INTEGER, "
        				+ "duration INTEGER DEFAULT 0, "
        				+ "enc_fragment BOOLEAN DEFAULT 0, "
        				+ "enc_method TEXT, "
        				+ "enc_data TEXT, "
        				+ "httpStatusCode INTEGER DEFAULT 0, "
        				+ "customHeaders TEXT, "
        				+ "pending BOOLEAN DEFAULT 1, "
        				+ "contentLength INTEGER DEFAULT -1, "
        				+ "isRaw BOOLEAN DEFAULT 0, "
        				+ "rawTag TEXT, "
        				+ "rawData TEXT, "
        				+ "fileType INTEGER DEFAULT 0,"
						+ "mimeType TEXT, "
						+ "fileSubtype TEXT, "
						+ "rawAttribs TEXT, "
						+ "rawId INTEGER DEFAULT 0, "
						+ "rawParent INTEGER DEFAULT 0, "
						+ "lastPercentContribution INTEGER Default 0);");
        	}

			/**
			 * Creates the root manifest table.
			 * @param db the {@link android.database.sqlite.SQLiteDatabase SQLiteDatabase}
			 * to create the table in
			 */
			private void createManifestTable(SQLiteDatabase db){
				// No DROP here. The full build drops the manifest table first, and step 24 relies
				// on it not existing yet.
				CnCLogger.Log.d("Creating root Manifest table");
				db.execSQL("CREATE TABLE " + ROOT_MANIFEST_TABLE_NAME + " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "uuid TEXT, "
						+ "line TEXT, "
						+ "lang TEXT, "
						+ "type INTEGER, "
						+ "sub_folder TEXT);");
			}

        	/**
        	 * Creates the file table.
        	 * @param db the {@link android.database.sqlite.SQLiteDatabase SQLiteDatabase}
        	 * to create the table in
        	 */
        	void createFileTable(SQLiteDatabase db) {
        		// Contains every file column that the upgrade chain adds, from addedToQueue in
        		// step 3 to assetDownloadLimit in steps 39 to 41, plus queuePosition from
        		// migrateQueue. uuid is UNIQUE, so a second row with the same uuid cannot be
        		// inserted. The endWindow and queuePosition defaults are built from Long.MAX_VALUE
        		// and Integer.MAX_VALUE.
        		CnCLogger.Log.d("Creating file table");
        		db.execSQL("CREATE TABLE " + FILE_TABLE_NAME + " ("
        				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        				+ "uuid TEXT UNIQUE, "
        				+ "parentUuid TEXT, "
        				+ "feedUuid TEXT, "
        				+ "assetUrl TEXT, "
        				+ "description TEXT, "
        				+ "expectedSize INTEGER DEFAULT -1, "
        				+ "contentLength INTEGER DEFAULT -1, "
        				+ "currentSize INTEGER, "
        				+ "filePath TEXT, "
        				+ "errorType INTEGER, "
        				+ "assetId TEXT, "
        				+ "mimeType TEXT, "
        				+ "errorCount INTEGER, "
        				+ "creationTime INTEGER, "
        				+ "modifyTime INTEGER, "
        				+ "completeTime INTEGER, "
        				+ "pending BOOLEAN DEFAULT 1, "
        				+ "addedToQueue BOOLEAN DEFAULT 0, "
        				+ "clientAuthority TEXT, "
        				+ "hlsFragmentCompletedCount INTEGER DEFAULT 0, "
        				+ "hlsVideoFragmentCompletedCount INTEGER DEFAULT 0, "
        				+ "hlsFragmentCount INTEGER DEFAULT 0, "
						+ "hlsVideoFragmentCount INTEGER DEFAULT 0, "
						+ "bitrate INTEGER DEFAULT 0, "
                        + "audio_bitrate INTEGER DEFAULT 0,"
        				+ "targetDuration INTEGER DEFAULT 0, "
        				+ "manifest_string TEXT, "
        				+ "hlsdownloadEncryptionKeys BOOLEAN DEFAULT 1, "
        				+ "hlsVersion TEXT, "
        				+ "playlistType TEXT, "
        				+ "hlsCodecs TEXT, "
        				+ "contentType INTEGER, "
						+ "subContentType INTEGER DEFAULT -1, "
						+ "width INTEGER DEFAULT -1, "
						+ "height INTEGER DEFAULT -1, "
        				+ "contentState INTEGER DEFAULT 0, "
        				+ "firstPlayTime INTEGER DEFAULT 0, "
        				+ "startWindow INTEGER DEFAULT 0, "
        				+ "endWindow INTEGER DEFAULT " + Long.MAX_VALUE + ", "
        				+ "eap INTEGER DEFAULT -1, "
        				+ "ead INTEGER DEFAULT -1, "
        				+ "httpStatusCode INTEGER DEFAULT 0, "
        				+ "customHeaders TEXT, "
        				+ "hlsRetryCount INTEGER DEFAULT 0, "
        				+ "subscribed BOOLEAN DEFAULT 0, "
        				+ "subscription_creation_time INTEGER DEFAULT 0, "
        				+ "removed INTEGER DEFAULT 0, "
        				+ "queuePosition INTEGER DEFAULT " + Integer.MAX_VALUE + ", "
        				+ "protected BOOLEAN DEFAULT 0, "
						+ "unsupportedProtection BOOLEAN DEFAULT 0, "
						+ "hasAllLicenses BOOLEAN DEFAULT 0, "
						+ "protectionUuid TEXT, "
						+ "durationSeconds INTEGER DEFAULT -1, "
						+ "segmentErrorCount INTEGER DEFAULT 0, "
						+ "downloadPermissionCode INTEGER DEFAULT -1, "
						+ "downloadPermissionResponse TEXT, "
						+ "autoCreated BOOLEAN DEFAULT 0, "
						+ "activePercentOfDownloads INTEGER DEFAULT 0, "
						+ "assetDownloadLimit INTEGER DEFAULT -1"
						+ " );");
        	}

        	/**
        	 * Creates the registry table
        	 * @param db The database
        	 */
        	void createRegistryTable(SQLiteDatabase db) {
        		// name is UNIQUE, so each named row, including ids and the seed and salt rows, can
        		// appear only once.
        		db.execSQL("CREATE TABLE " + REGISTRY_TABLE_NAME + " ("
            			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
            			+ "name TEXT UNIQUE, "
            			+ "value TEXT" + " );");
        		// The ids row is written straight after the table is created, so every full build
        		// starts with one.
        		insertIdsRegistryRow(db);
        	}

			// Insert an initial license signed with the backplane keys
			void insertInitialLicense(SQLiteDatabase db)
			{
				Cursor cur = null;
				String publicKey=null, privateKey=null;
				int backplaneId=-1;
				// The license is a fixed JSON text. It is stored as Base64 without line wrapping,
				// and that same Base64 text is the first part of the signed input.
				String lic = "{\"max_sdk\":\"0.0\",\"expire_date\":0,\"expire_days\":0}";
				String jsonEncoded = Base64.encodeToString(lic.getBytes(), Base64.NO_WRAP);
				String inputString = jsonEncoded;
				try {
					cur = db.query(BACKPLANE_TABLE_NAME, new String[]{"_id", "publicKey", "privateKey"}, null, null,
							null, null, null);
					// Only the first backplane row is read. backplaneId stays -1 when the table is
					// empty.
					if (null != cur && cur.moveToFirst()) {
						backplaneId = cur.getInt(cur.getColumnIndex("_id"));
						publicKey = cur.getString(cur.getColumnIndex("publicKey"));
						privateKey = cur.getString(cur.getColumnIndex("privateKey"));
					}
				} finally {
					if (null != cur && !cur.isClosed()) {
						cur.close();
						cur = null;
					}
				}
				// Without both keys nothing is written. This also covers an empty backplane table,
				// where both keys stay null.
				if (TextUtils.isEmpty(privateKey) || TextUtils.isEmpty(publicKey))
				{
					CnCLogger.Log.w("Cannot generate intial license");
					return;
				}
				// The signed text is the Base64 license followed directly by the public key,
				// Base64 encoded once more and passed with the private key to
				// CommonUtil.encodeHmacSHA256. Example: for license text L and public key P, the
				// input is Base64(Base64(L) + P).
				inputString = inputString + publicKey;

				try {
					String encryptedString = CommonUtil.encodeHmacSHA256(privateKey, Base64.encodeToString(inputString.getBytes(), Base64.NO_WRAP));
					// update the database licence and sig
					ContentValues permVals = new ContentValues();
					permVals.put("licenseKey", jsonEncoded);
					permVals.put("licenseSig", encryptedString);
					// The update matches the _id read above. An update count other than 1 is only
					// logged, and nothing is retried.
					int updateSize = db.update(BACKPLANE_TABLE_NAME, permVals, "_id=" + backplaneId, null);
					if (updateSize != 1)
					{
						CnCLogger.Log.w("Problem updating license - not generated");
					}
				}catch(Exception e){
					// Any exception, including one from the HMAC call, leaves licenseKey and
					// licenseSig unset, and only a warning is logged.
					CnCLogger.Log.w("Caught " + e.getClass().getSimpleName() + " cannot generate intial license");
                }

			}

			// Insert new IDs row in registry (format: currentTimeUtc:instanceId)
			void insertIdsRegistryRow(SQLiteDatabase db) {

				// getTime returns milliseconds, and integer division by 1000 keeps whole seconds.
				// For example, 1234567 ms becomes the text 1234.
				Date date = new Date();
				String currentTimeUtc = "" + date.getTime()/1000;

				// create the ID as a SHA256 of the current time wrapped around a fixed word
				String randomNumberHEXStr = "";
				// The digest input is the seconds text, a fixed word, and the seconds text again,
				// so the same creation second always yields the same id.
				String seed = currentTimeUtc + "examplecorp" + currentTimeUtc;
				try {

					MessageDigest md = MessageDigest.getInstance("SHA-256");
					md.reset();
					byte byteData[] = md.digest(seed.getBytes());
					// BigInteger with signum 1 reads the 32 digest bytes as a positive number.
					// toString(16) drops leading zeros, so the text has at most 64 lowercase hex
					// digits, and fewer when the digest starts with zero bits.
					BigInteger number = new BigInteger(1, byteData);
					randomNumberHEXStr = number.toString(16);

				} catch (NoSuchAlgorithmException e) {
					CnCLogger.Log.e("Caught NoSuchAlgorithmException during ids creation");
					// Without SHA-256 the id part becomes 0, so the stored value is the seconds
					// text followed by :0.
					randomNumberHEXStr = "0";
				}

				// write the row with the generated ids: currentTimeUtc:instanceId
				ContentValues cValues = new ContentValues();
				cValues.put("name", "ids");
				cValues.put("value", currentTimeUtc + ":" + randomNumberHEXStr);
				// The stored value is the seconds, a colon, then the hex digest, for example 1234:
				// followed by the hex digits. value is the nullColumnHack. Because name is UNIQUE,
				// a second ids row makes insert return -1, which is only logged.
				long result = db.insert(REGISTRY_TABLE_NAME, "value", cValues);

				if(result == -1){
					CnCLogger.Log.e("Problem inserting ids in registry");
				}

			}

        	/**
        	 * Creats the event table
        	 * @param db The database
        	 */
        	void createEventTable(SQLiteDatabase db) {
        		// No DROP here. The full build drops the event table first, and step 10 recreates
        		// it after step 6 dropped it.
        		db.execSQL("CREATE TABLE " + EVENT_TABLE_NAME + " ("
            			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            			+ "timeStamp INTEGER DEFAULT 0, "
            			+ "eventName TEXT, "
            			+ "assetId TEXT, "
            			+ "stringData TEXT, "
            			+ "numericData INTEGER, "
            			+ "hasNumericData INTEGER, "
            			+ "bearer TEXT, "
            			+ "provider TEXT, "
						+ "user_id TEXT, "
						+ "custom INTEGER" + ");");
        	}
        
        	void createAssetKeysTable(SQLiteDatabase db) {
				// Drops the table first, so running this during an upgrade, as step 34 does,
				// discards existing key rows. cache_id is not part of this definition; it is added
				// by ALTER TABLE in step 35 and in the full build.
				db.execSQL("DROP TABLE IF EXISTS "+LICENSE_TABLE_NAME);
        		db.execSQL("CREATE TABLE " + LICENSE_TABLE_NAME + " ("
        				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "uuid TEXT, "
						+ "key TEXT" + ");");
        	}

			/**
			 * Creates the DOWNLOAD REMOVED table
			 * @param db The database
			 */
			void createDownloadRemovedTable(SQLiteDatabase db) {
				// Drops first, so the full build and step 36 both leave an empty table.
				db.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_REMOVED_TABLE_NAME);
				db.execSQL("CREATE TABLE " + DOWNLOAD_REMOVED_TABLE_NAME + " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "assetId TEXT, "
						+ "uuid TEXT" + ");");
			}

			/**
			 * Creates the DOWNLOAD END table
			 * @param db The database
			 */
			void createDownloadEndTable(SQLiteDatabase db) {
				// Same drop-and-create pattern as the removed table, with an extra reason column.
				db.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_END_TABLE_NAME);
				db.execSQL("CREATE TABLE " + DOWNLOAD_END_TABLE_NAME + " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "assetId TEXT, "
						+ "uuid TEXT, "
						+ "reason TEXT" + ");");
			}

			/**
			 * Creates the COOKIES table: the row _id is the cookie's URI and name, the value the
			 * serialized cookie
			 * @param db The database
			 */
			void createCookiesTable(SQLiteDatabase db) {
				// _id is a TEXT primary key rather than an autoincrement integer. Each key can
				// therefore hold one row, and inserting an existing _id conflicts unless the
				// caller replaces the row.
				db.execSQL("DROP TABLE IF EXISTS " + COOKIES_TABLE_NAME);
				db.execSQL("CREATE TABLE " + COOKIES_TABLE_NAME + " ("
						+ "_id TEXT PRIMARY KEY, "
						+ "value TEXT" + ");");
			}

			/**
			 * Creates the ASSET VIEWED table
			 * @param db The database
			 */
			void createAssetViewedTable(SQLiteDatabase db) {
				// Drops first, so step 42 and the full build both start with an empty table.
				db.execSQL("DROP TABLE IF EXISTS " + ASSET_VIEWED_TABLE_NAME);
				db.execSQL("CREATE TABLE " + ASSET_VIEWED_TABLE_NAME + " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "assetId TEXT, "
						+ "uuid TEXT" + ");");
			}

			/**
        	 * Creates the back plane table
        	 * @param db The database
        	 */
        	void createBackplaneTable(SQLiteDatabase db) {
				// Dropped first, so step 21 (through migrateRegistryToSettings) and the full build
				// start from an empty table. The definition already holds every column that steps
				// 27 to 44 add to backplane.
				db.execSQL("DROP TABLE IF EXISTS " + BACKPLANE_TABLE_NAME);
        		db.execSQL("CREATE TABLE " + BACKPLANE_TABLE_NAME + " ("
            			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            			+ "backplaneMdd INTEGER, "
            			+ "backplaneMoff INTEGER, "
            			+ "backplaneEap INTEGER, "
            			+ "backplaneEad INTEGER, "
            			+ "backplaneUsedMdd INTEGER, "
            			+ "download_enabled BOOLEAN DEFAULT 0, "
            			+ "backplaneDevice TEXT, "
            			+ "backplaneExternalDevice TEXT, "
            			+ "backplaneUser TEXT, "
            			+ "backplaneNickname TEXT, "
            			+ "propertyRegId TEXT, "
            			+ "registration_status INTEGER, "
            			+ "last_authentication INTEGER, "
            			+ "publicKey TEXT, "
            			+ "privateKey TEXT, "
            			+ "backplaneUrl TEXT, "
            			+ "propertySenderId TEXT, "
            			+ "disabled BOOLEAN DEFAULT 0, "
            			+ "propertyAppVersion INTEGER DEFAULT -1, "
                        + "backplaneMpd INTEGER DEFAULT 100, "
						+ "backplaneMda INTEGER DEFAULT " + Long.MAX_VALUE + ", "
						+ "backplaneMad INTEGER DEFAULT " + Long.MAX_VALUE + ", "
						+ "startup_time INTEGER DEFAULT 0, "
						+ "requirePermisionOnQueued BOOLEAN DEFAULT 0, "
						+ "licenseKey TEXT, "
						+ "licenseSig TEXT, "
						+ "backplaneMca INTEGER DEFAULT " + Long.MAX_VALUE + " );");
        	}

        	/**
        	 * Creats the settings table
        	 * @param db The database
        	 */
        	void createSettingsTable(SQLiteDatabase db) {
        		// Dropped first. The columns, in this order, are exactly those listed by
        		// settingsColumns, which the step 47 copy depends on, so a new column must be
        		// added in both places.
        		db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE_NAME);
        		db.execSQL("CREATE TABLE " + SETTINGS_TABLE_NAME + " ("
            			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            			+ "batteryThreshold INTEGER, "
            			+ "cellQuota INTEGER, "
            			+ "cellQuotaStart INTEGER, "
            			+ "destinationPath TEXT, "
            			+ "httpHeaders TEXT, "
            			+ "headroom INTEGER, "
            			+ "httpConnTimeout INTEGER, "
            			+ "httpSocketTimeout INTEGER, "
            			+ "maxStorage INTEGER, "
            			+ "progressUpdatePercent INTEGER, "
            			+ "progressUpdateSegment INTEGER, "
            			+ "progressUpdateTime INTEGER, "
            			+ "subsCanDelete BOOLEAN DEFAULT 0, "
            			+ "subsMaxBitrate INTEGER, "
            			+ "subsMaxEpisodes INTEGER, "
						+ "segsMaxDownloadErrors INTEGER DEFAULT 0, "
						+ "segErrorHttpCode INTEGER DEFAULT 200, "
            			+ "throttleDownload INTEGER DEFAULT 1, "
						+ "alwaysRequestPermission INTEGER DEFAULT 0, "
						+ "maxDownloadConnections INTEGER DEFAULT 0, "
						+ "audioCodecsToDL TEXT, "
						+ "pauseNotifications INTEGER DEFAULT 0);");
        	}

			// Create the table indexes
			void createIndexes(SQLiteDatabase db) {

				// file table indices
				db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_FeedUuid_idx ON " + FILE_TABLE_NAME + "(feedUuid);");
				// Each index uses IF NOT EXISTS, so running this method again from the full build
				// adds nothing that already exists.
				db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_Uuid_idx ON " + FILE_TABLE_NAME + "(uuid);");
				db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_AssetId_idx ON " + FILE_TABLE_NAME + "(assetId);");
				db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_creation_idx ON " + FILE_TABLE_NAME + "(creationTime);");
				db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_modification_idx ON " + FILE_TABLE_NAME + "(modifyTime);");
				db.execSQL("CREATE INDEX IF NOT EXISTS FileTable_completed_idx ON " + FILE_TABLE_NAME + "(completeTime);");

				// registry index
				db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS RegistryTable_name_idx ON " + REGISTRY_TABLE_NAME + "(name);");

				// fragment indices
				db.execSQL("CREATE INDEX IF NOT EXISTS FragmentTable_parentUuid_idx ON " + FRAGMENT_TABLE_NAME + "(parentUuid);");

				// feed index
				db.execSQL("CREATE INDEX IF NOT EXISTS FeedTable_FeedUuid_idx ON " + FEED_TABLE_NAME + "(feedUuid);");
			}

			void createKeyUuidIndex(SQLiteDatabase db) {
				// Built on the uuid column of the asset keys table. It is created again after each
				// createAssetKeysTable call, because dropping a table also drops its indexes.
				db.execSQL("CREATE INDEX IF NOT EXISTS KeyTable_uuid_idx ON " + LICENSE_TABLE_NAME + "(uuid);");
			}
        	/**
        	 * Creates the feed table.
        	 * @param db the {@link android.database.sqlite.SQLiteDatabase SQLiteDatabase}
        	 * to create the table in
        	 */
        	private void createFeedTable(SQLiteDatabase db){
				// No DROP here, so callers rely on the table being absent. The column udpateTime
				// is spelled as it stands, and queries must use that spelling.
				db.execSQL("CREATE TABLE " + FEED_TABLE_NAME + " ("
            			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            			+ "feedUuid TEXT, "
						+ "feedType TEXT, "
            			+ "creationTime INTEGER DEFAULT 0, "
            			+ "udpateTime INTEGER DEFAULT 0, "
            			+ "deleteItemsAfter INTEGER DEFAULT 1, "
            			+ "downloadSequentially INTEGER DEFAULT 1, "
            			+ "bitRate INTEGER DEFAULT -1, "
            			+ "deleteItems INTEGER DEFAULT -1, "
            			+ "maxItems INTEGER DEFAULT -1,"
            			+ "pendingItems INTEGER DEFAULT 0"
                		+ ");");
			}

			// Reset existing feeds to delete items after play and download sequentially
			void resetFeedDefaults(SQLiteDatabase db) {
				// Writes 1 into both flags on every feed row, including rows created before the
				// columns existed.
				ContentValues bUpdate = new ContentValues();
				bUpdate.put("deleteItemsAfter", 1);
				bUpdate.put("downloadSequentially", 1);
				// whereArgs is an empty array because there is no where clause.
				db.update(FEED_TABLE_NAME, bUpdate, null, new String[0]);
			}

			// Internal method to dump the registry for diagnostics
			void dumpRegistry(SQLiteDatabase database) {
				// Logs the column names, then one tab-separated line per registry row, printing
				// null for empty values. Any exception, including one from the query, is caught
				// and logged, so the step 32 upgrade continues.
				Cursor dcur = null;
				try {
					try {
						CnCLogger.Log.d("REGISTRY dump");
						dcur = database.query(VSdkDb.REGISTRY_TABLE_NAME, null, null, null, null, null, null);
						if (null != dcur) {
							StringBuilder csvString = new StringBuilder();
							String[] columnNames = dcur.getColumnNames();
							for (String item : columnNames) {
								csvString.append(item).append("\t");
							}
							CnCLogger.Log.d( csvString.toString());
							while (dcur.moveToNext()) {
								csvString = new StringBuilder();
								for (int ik = 0; ik < dcur.getColumnCount(); ik++) {
									String item = null;
									item = dcur.getString(ik);
									if (TextUtils.isEmpty(item)) item = "null";
									csvString.append(item).append("\t");
								}

								CnCLogger.Log.d( csvString.toString());
							}
						}
					} finally {
						if (null != dcur && !dcur.isClosed()) dcur.close();
					}
				} catch (Exception e) {
					CnCLogger.Log.e("problem dumping registry.");
				}
			}

			/**
			 * Rows with contentType 4 get subContentType 4, and rows with contentType 1 get 1.
			 * Every other row keeps the -1 default from step 29.
			 */
			void updateSubContentTypes(SQLiteDatabase db) {
				ContentValues bUpdate = new ContentValues();
				bUpdate.put("subContentType", 4);
				db.update(FILE_TABLE_NAME, bUpdate, "contentType=?", new String[] { "4" });
				bUpdate = new ContentValues();
				bUpdate.put("subContentType", 1);
				db.update(FILE_TABLE_NAME, bUpdate, "contentType=?", new String[] { "1" });
			}

			// Column list of the settings table; the old table holds desiredVideoFormats in place of audioCodecsToDL
			String settingsColumns(boolean old23SettingsTable)
			{
				// Example: settingsColumns(true) ends with desiredVideoFormats,
				// pauseNotifications, while settingsColumns(false) ends with audioCodecsToDL,
				// pauseNotifications. Every other name is the same in both lists and follows the
				// order of createSettingsTable.
				return "_id, batteryThreshold, cellQuota, cellQuotaStart, destinationPath, httpHeaders, headroom, " +
						"httpConnTimeout, httpSocketTimeout, maxStorage, progressUpdatePercent, progressUpdateSegment, " +
						"progressUpdateTime, subsCanDelete, subsMaxBitrate, subsMaxEpisodes, segsMaxDownloadErrors, " +
						"segErrorHttpCode, throttleDownload, alwaysRequestPermission, maxDownloadConnections, " +
						(old23SettingsTable ? "desiredVideoFormats" : "audioCodecsToDL") + ", " +
						"pauseNotifications";
			}

			void reencryptInsecureKeys(SQLiteDatabase database) {

				CnCLogger.Log.d("reencryptInsecureKeys");

				// getSeed and getSalt both create their registry rows when missing. A database
				// without them gets a new seed and salt stored here.
				String seed = FragmentCrypto.getSeed(database);

				byte[] salt = FragmentCrypto.getSalt(database);
				CnCLogger.Log.d("reencryptInsecureKeys salt length is: " +salt.length);
				// With no seed, no file is touched and only an error is logged. That is the case
				// when getSeed fails and returns null.
				if (!TextUtils.isEmpty(seed))
		        {
		            Cursor fcur = null;
		            try {
		                // Visits every fragment flagged enc_fragment=1, reading its path and
		                // pending flag.
		                fcur = database.query(FRAGMENT_TABLE_NAME,
		                        new String[]{"_id", "filePath", "pending"},
		                        "enc_fragment=1", null, null, null, null);
		                int nEnc = 0;
		                int nPre = 0;
		                if (null != fcur && fcur.moveToFirst()) {
		                    int colPath = fcur.getColumnIndex("filePath");
		                    int colPending = fcur.getColumnIndex("pending");
		                    int colId = fcur.getColumnIndex("_id");
		                    do {
		                        String path = fcur.getString(colPath);
		                        boolean pending = fcur.getInt(colPending) == 1;
		                        // nPre counts pending rows whatever their file state. nEnc counts
		                        // pending rows whose file existed and was deleted. Both only feed
		                        // the final log line.
		                        if (pending)
		                        {
		                            nPre++;
		                        }
		                        // A row without a path is skipped. continue inside a do-while
		                        // jumps to the moveToNext test, so the loop still advances to the
		                        // next row.
		                        if (TextUtils.isEmpty(path)) {
		                            CnCLogger.Log.w("encryption file " + path + " not found");
		                            continue;
		                        }
		                        File file = new File(path);
		                        if (file.exists()) {
		                            // A pending fragment's file is deleted rather than
		                            // re-encrypted. The update after the loop sets its currentSize
		                            // to 0.
		                            if (pending) {
		                                file.delete();
		                                nEnc++;
		                            }
		                            else {

		                                long length = file.length();
		                                // reencryptFile returns the new length, or 0 when it fails
		                                // before writing. A positive result that differs from the
		                                // old length is written to currentSize. Example: a
		                                // 1000-byte file rewritten at 1016 bytes stores 1016,
		                                // while a rewrite that stays at 1000 bytes needs no
		                                // update.
		                                long safeSize = FragmentCrypto.reencryptFile(seed, file, salt);

		                                if (safeSize > 0) {
		                                    CnCLogger.Log.d("reencrypted.");

		                                    if (length != safeSize) {
		                                        CnCLogger.Log.d("updating size.");

		                                        // update length in database
		                                        ContentValues cValues = new ContentValues();
		                                        cValues.put("currentSize", safeSize);

		                                        int cnt = database.update(VSdkDb.FRAGMENT_TABLE_NAME, cValues, "_id=" + fcur.getLong(colId), null);
		                                        if (cnt > 0) {
		                                            CnCLogger.Log.d("updated okay.");
		                                        }
		                                        else {
		                                            CnCLogger.Log.w("updated not okay.");
		                                        }
		                                    }
		                                }
		                                else {
		                                    CnCLogger.Log.e("reencrypt failed for " + path);
		                                }
		                            }
		                        }
		                    } while (fcur.moveToNext());
		                }
		                else {
		                    CnCLogger.Log.w("Did not retreive any encrypted segments.");
		                }
		                ContentValues cValues = new ContentValues();
		                cValues.put("currentSize", 0);
		                // Runs whether or not any rows were found. Every pending encrypted
		                // fragment gets currentSize 0, matching the files deleted above.
		                int cnt = database.update(VSdkDb.FRAGMENT_TABLE_NAME, cValues, "pending=1 AND enc_fragment=1", null);
		                CnCLogger.Log.d("reset " + cnt + " pending encryptions : tracked [ presets: " + nPre + ", presets_file: " + nEnc);
		            }
		            catch(Throwable t)
		            {
		                // Throwable is caught, so any failure during re-encryption is logged, the
		                // cursor is closed, and the upgrade continues at step 33.
		                CnCLogger.Log.e("reencryption failed with Exception " + t.getClass().getSimpleName() + " : " + t.getMessage());
		            }
		            finally {
		                if (null!=fcur && !fcur.isClosed()){ fcur.close(); fcur = null;}
		            }
		        }
				else {
					CnCLogger.Log.e("cannot perform reencryption. No access to vs");
				}
			}

			// Migrate registry values to the new settings and backplane tables AND create
		    // the settings table in the database
		    void migrateRegistryToSettings(SQLiteDatabase database) {

		        // Both calls drop and recreate their table, so settings and backplane start empty
		        // and receive at most one row each from this method.
		        createSettingsTable(database);
		        createBackplaneTable(database);

		        // Get the configuration for all the values

		        String[] columns = new String[] {
		        	"client_configuration_socket_to",
		        	"client_configuration_segment_rate",
		            "default_configuration_segment_rate",
		        	"client_configuration_conn_to",
		        	"client_configuration_headers",
		        	"destination_path",
		        	"max_storage",
		            "headroom",
		            "cell_data_quota",
		            "battery_threshold",
		            "headroom_override",
		            "max_storage_override",
		        	"cell_data_quota_override",
		        	"battery_threshold_override",
		        	"destination_path_override",
		        	"cell_quota_start_date",
		        	"throttle_download",
		        	"backplaneMdd",
		        	"backplaneMoff",
		        	"backplaneEap",
		        	"backplaneEad",
		        	"download_enabled",
		        	"backplaneUsedMdd",
		        	"backplaneDevice",
		        	"backplaneExternalDevice",
		        	"backplaneUser",
		        	"backplaneNickname",
		        	"propertyRegId",
		        	"registration_status",
		        	"last_authentication",
		        	"publicKey",
		        	"privateKey",
		        	"backplaneUrl",
		        	"disabled",
		        	"propertyAppVersion",
		        	"propertySenderId",
		        	"sdkfeatureflags" };
		        
		        // Needs one name=? for each entry of columns, because SQLite binds the array by
		        // position. Adding a name therefore needs both a new array entry and another
		        // name=? here.
		        String selection = "name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=? OR name=?";
		        
		        Cursor qcur = null;
		        ContentValues cValues = new ContentValues();
		        ContentValues bValues = new ContentValues();
		        try {
		        	// Reads only the name and value columns. Each branch below uses getString(0)
		        	// for the name and getString(1) for the value.
		        	qcur = database.query(REGISTRY_TABLE_NAME, new String[]{"name", "value"}, selection, columns, null, null, null);
		        	if (null != qcur) {
		        		// Each row's name is compared, ignoring case, with the branches in turn. A
		        		// row that matches no branch stores nothing and the loop moves on.
		        		qcur.moveToFirst();
		        		while (!qcur.isAfterLast()) {
		        				
		            		// Now put the data in the correct table as we move through
		            		if (qcur.getString(0).equalsIgnoreCase("client_configuration_socket_to")) {
		            				try {
		            					CnCLogger.Log.d("CLIENT_CONFIGURED_SOCKET_TIMEOUT: " + qcur.getString(1));
		                				cValues.put("httpSocketTimeout", Integer.parseInt(qcur.getString(1)));
		            				}
		                			catch (Exception e) {
		                				CnCLogger.Log.e("CLIENT_CONFIGURED_SOCKET_TIMEOUT");
		                			}
		            			}
		            		else if (qcur.getString(0).equalsIgnoreCase("client_configuration_segment_rate")) {
		            				try {
		            					CnCLogger.Log.d("CLIENT_CONFIGURED_SEGMENT_RATE: " + qcur.getString(1));
		                				cValues.put("progressUpdateSegment",  Integer.parseInt(qcur.getString(1)));
		            				}
		            				catch (Exception e) {
		            					CnCLogger.Log.e("CLIENT_CONFIGURED_SEGMENT_RATE");
		            				}
		            			}
		            		else if (!cValues.containsKey("progressUpdateSegment") && qcur.getString(0).equalsIgnoreCase("default_configuration_segment_rate")) {
		        				try {
		        					CnCLogger.Log.d("DEFAULT_CONFIGURED_SEGMENT_RATE: " + qcur.getString(1));
		            				cValues.put("progressUpdateSegment",  Integer.parseInt(qcur.getString(1)));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("DEFAULT_CONFIGURED_SEGMENT_RATE");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("client_configuration_conn_to")) {
		        				try {
		        					CnCLogger.Log.d("CLIENT_CONFIGURED_CONNECTION_TIMEOUT: " + qcur.getString(1));
		            				cValues.put("httpConnTimeout",  Integer.parseInt(qcur.getString(1)));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("CLIENT_CONFIGURED_CONNECTION_TIMEOUT");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("client_configuration_headers")) {
		        				try {
		        					CnCLogger.Log.d("CLIENT_CONFIGURED_HEADERS: " + qcur.getString(1));
		            				cValues.put("httpHeaders", qcur.getString(1));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("CLIENT_CONFIGURED_HEADERS");
		        				}
		        			}
		        			else if (!cValues.containsKey("destinationPath") && qcur.getString(0).equalsIgnoreCase("destination_path")) {
		        				try {
		        					CnCLogger.Log.d("EXTRA_DESTINATION_PATH: " + qcur.getString(1));
		            				cValues.put("destinationPath", qcur.getString(1));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("EXTRA_DESTINATION_PATH");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("destination_path_override")) {
		        				// Plain and override pairs work the same way for destination path,
		        				// max storage, headroom, cell quota and battery threshold. The
		        				// plain value is stored only while the key is absent, and the
		        				// override is always stored, so the override wins in either row
		        				// order.
		        				try {
		        					CnCLogger.Log.d("EXTRA_OVERRIDDEN_DESTINATION_PATH: " + qcur.getString(1));
		            				cValues.put("destinationPath", qcur.getString(1));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("EXTRA_OVERRIDDEN_DESTINATION_PATH");
		        				}
		        			}
		        			else if (!cValues.containsKey("maxStorage") && qcur.getString(0).equalsIgnoreCase("max_storage")) {
		        				try {
		        					CnCLogger.Log.d("EXTRA_MAX_STORAGE: " + qcur.getString(1));
		            				cValues.put("maxStorage",  CommonUtil.toMbytes(Double.parseDouble(qcur.getString(1))));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("EXTRA_MAX_STORAGE");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("max_storage_override")) {
		        				try {
		        					CnCLogger.Log.d("EXTRA_OVERRIDDEN_MAX_STORAGE: " + qcur.getString(1));
		            				cValues.put("maxStorage",  (long)CommonUtil.toMbytes(Double.parseDouble(qcur.getString(1))));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("EXTRA_OVERRIDDEN_MAX_STORAGE");
		        				}
		        			}
		        			else if (!cValues.containsKey("headroom") && qcur.getString(0).equalsIgnoreCase("headroom")) {
		        				try {
		        					CnCLogger.Log.d("EXTRA_HEADROOM: " + qcur.getString(1));
		            				cValues.put("headroom",  (long)CommonUtil.toMbytes(Double.parseDouble(qcur.getString(1))));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("EXTRA_HEADROOM");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("headroom_override")) {
		        				try {
		        					CnCLogger.Log.d("EXTRA_OVERRIDDEN_HEADROOM: " + qcur.getString(1));
		            				cValues.put("headroom",  (long)CommonUtil.toMbytes(Double.parseDouble(qcur.getString(1))));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("EXTRA_OVERRIDDEN_HEADROOM");
		        				}
		        			}
		        			else if (!cValues.containsKey("cellQuota") && qcur.getString(0).equalsIgnoreCase("cell_data_quota")) {
		        				try {
		        					CnCLogger.Log.d("EXTRA_CELL_QUOTA: " + qcur.getString(1));
		            				cValues.put("cellQuota",  (long)CommonUtil.toMbytes(Double.parseDouble(qcur.getString(1))));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("EXTRA_CELL_QUOTA");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("cell_data_quota_override")) {
		        				try {
		        					CnCLogger.Log.d("EXTRA_OVERRIDDEN_CELL_QUOTA: " + qcur.getString(1));
		            				cValues.put("cellQuota",  (long)CommonUtil.toMbytes(Double.parseDouble(qcur.getString(1))));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("EXTRA_OVERRIDDEN_CELL_QUOTA");
		        				}
		        			}
		        			else if (!cValues.containsKey("batteryThreshold") && qcur.getString(0).equalsIgnoreCase("battery_threshold")) {
		        				try {
		        					CnCLogger.Log.d("EXTRA_BATTERY_THRESHOLD: " + qcur.getString(1));
		            				// Stores the fraction times 100, truncated to an int. 0.25
		            				// gives 25, and 0.999 gives (int)99.9 = 99.
		            				cValues.put("batteryThreshold",  (int)(Double.parseDouble(qcur.getString(1)) * 100.0));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("EXTRA_BATTERY_THRESHOLD");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("battery_threshold_override")) {
		        				try {
		        					CnCLogger.Log.d("EXTRA_OVERRIDDEN_BATTERY_THRESHOLD: " + qcur.getString(1));
		            				cValues.put("batteryThreshold",  (int)(Double.parseDouble(qcur.getString(1)) * 100.0));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("EXTRA_OVERRIDDEN_BATTERY_THRESHOLD");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("cell_quota_start_date")) {
		        				try {
		        					CnCLogger.Log.d("CELL_QUOTA_START: " + qcur.getString(1));
		            				cValues.put("cellQuotaStart",  Long.parseLong(qcur.getString(1)));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("CELL_QUOTA_START");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("throttle_download")) {
		        				try {
		        					CnCLogger.Log.d("THROTTLE_DOWNLOAD: " + qcur.getString(1));
		            				cValues.put("throttleDownload",  Integer.parseInt(qcur.getString(1)));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("THROTTLE_DOWNLOAD");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("backplaneMdd")) {
		        				try {
		        					CnCLogger.Log.d("MDD: " + qcur.getString(1));
		            				bValues.put("backplaneMdd",  Long.parseLong(qcur.getString(1)));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("MDD");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("backplaneMoff")) {
		        				try {
		        					CnCLogger.Log.d("MOFF: " + qcur.getString(1));
		            				bValues.put("backplaneMoff",  Long.parseLong(qcur.getString(1)));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("MOFF");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("backplaneEap")) {
		        				try {
		        					CnCLogger.Log.d("EAP: " + qcur.getString(1));
		            				bValues.put("backplaneEap",  Long.parseLong(qcur.getString(1)));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("EAP");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("backplaneEad")) {
		        				try {
		        					CnCLogger.Log.d("EAD: " + qcur.getString(1));
		            				bValues.put("backplaneEad",  Long.parseLong(qcur.getString(1)));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("EAD");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("download_enabled")) {
		        				try {
		        					CnCLogger.Log.d("DEVICE_IS_DOWNLOAD_ENABLED: " + qcur.getString(1));
		            				// Stored as true only when the text parses to exactly 1. Any
		            				// other integer stores false, and text that does not parse
		            				// stores nothing.
		            				bValues.put("download_enabled",  Integer.parseInt(qcur.getString(1)) == 1);
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("DEVICE_IS_DOWNLOAD_ENABLED");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("backplaneUsedMdd")) {
		        				try {
		        					CnCLogger.Log.d("USED_DOWNLOAD_ENABLED_DEVICE_QUOTA: " + qcur.getString(1));
		            				bValues.put("backplaneUsedMdd",  Integer.parseInt(qcur.getString(1)));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("USED_DOWNLOAD_ENABLED_DEVICE_QUOTA");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("backplaneDevice")) {
		        				try {
		        					CnCLogger.Log.d("DEVICE_ID: " + qcur.getString(1));
		            				bValues.put("backplaneDevice",  qcur.getString(1));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("DEVICE_ID");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("backplaneExternalDevice")) {
		        				try {
		        					CnCLogger.Log.d("DEVICE_ID_EXTERNAL: " + qcur.getString(1));
		            				bValues.put("backplaneExternalDevice",  qcur.getString(1));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("DEVICE_ID_EXTERNAL");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("backplaneUser")) {
		        				try {
		        					CnCLogger.Log.d("DEVICE_USER_ID: " + qcur.getString(1));
		            				bValues.put("backplaneUser",  qcur.getString(1));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("DEVICE_USER_ID");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("propertyRegId")) {
		        				try {
		        					CnCLogger.Log.d("DEVICE_NOTIFICATION_TOKEN: " + qcur.getString(1));
		            				bValues.put("propertyRegId",  qcur.getString(1));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("DEVICE_NOTIFICATION_TOKEN");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("backplaneNickname")) {
		        				try {
		        					CnCLogger.Log.d("DEVICE_NICKAME: " + qcur.getString(1));
		            				bValues.put("backplaneNickname",  qcur.getString(1));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("DEVICE_NICKAME");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("registration_status")) {
		        				try {
		        					CnCLogger.Log.d("AUTHENTICATION_STATUS: " + qcur.getString(1));
		            				bValues.put("registration_status",  Integer.parseInt(qcur.getString(1)));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("AUTHENTICATION_STATUS");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("last_authentication")) {
		        				try {
		        					CnCLogger.Log.d("LAST_AUTHENTICATION: " + qcur.getString(1));
		            				bValues.put("last_authentication",  Long.parseLong(qcur.getString(1)));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("LAST_AUTHENTICATION");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("publicKey")) {
		        				try {
		        					CnCLogger.Log.d("PUBLIC_KEY: " + qcur.getString(1));
		            				bValues.put("publicKey",  qcur.getString(1));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("PUBLIC_KEY");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("privateKey")) {
		        				try {
		        					// The private key is copied like the other values, but only
		        					// the word found is logged, not its value.
		        					CnCLogger.Log.d("PRIVATE_KEY: found");
		            				bValues.put("privateKey",  qcur.getString(1));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("PRIVATE_KEY");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("backplaneUrl")) {
		        				try {
		        					CnCLogger.Log.d("BASE_URL: " + qcur.getString(1));
		            				bValues.put("backplaneUrl",  qcur.getString(1));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("BASE_URL");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("propertyAppVersion")) {
		        				try {
		        					CnCLogger.Log.d("APPLICATION_VERSION: " + qcur.getString(1));
		            				bValues.put("propertyAppVersion",  Integer.parseInt(qcur.getString(1)));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("APPLICATION_VERSION");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("propertySenderId")) {
		        				try {
		        					CnCLogger.Log.d("GCM_SENDER_ID: " + qcur.getString(1));
		            				bValues.put("propertySenderId",  qcur.getString(1));
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("GCM_SENDER_ID");
		        				}
		        			}
		        			else if (qcur.getString(0).equalsIgnoreCase("sdkfeatureflags")) {
		        				try {
		        					CnCLogger.Log.d("SDK_FEATURE_FLAGS to BACKPLANE_DISABLED: " + qcur.getString(1));
		            				// Bit 0 of the flag value becomes disabled. 3 gives 3 & 1 = 1,
		            				// so true, and 2 gives 2 & 1 = 0, so false.
		            				bValues.put("disabled",  (Integer.parseInt(qcur.getString(1)) & 1) == 1);
		        				}
		        				catch (Exception e) {
		        					CnCLogger.Log.e("SDK_FEATURE_FLAGS to BACKPLANE_DISABLED");
		        				}
		        			}

		        			// Move to the next record in the registry
		            		qcur.moveToNext();
		        		}
		        	}
			        	
		        	// Defaults fill every setting the registry did not provide or that failed to
		        	// parse. cellQuotaStart defaults to the current time in whole seconds.
		        	if (!cValues.containsKey("cellQuotaStart")) {
		        		CnCLogger.Log.d("CELL_QUOTA_START: setting default");
		        		cValues.put("cellQuotaStart", new Date().getTime() / 1000);
		        	}

		    		if (!cValues.containsKey("maxStorage")) {
		    			CnCLogger.Log.d("MAX_STORAGE: setting default");
		    			cValues.put("maxStorage", 100l);
		    		}

		    		if (!cValues.containsKey("batteryThreshold")) {
		    			CnCLogger.Log.d("BATTERY_THRESHOLD: setting default");
		    			cValues.put("batteryThreshold", 100);
		    		}

		    		if (!cValues.containsKey("cellQuota")) {
		    			CnCLogger.Log.d("CELL_DATA_QUOTA: setting default");
		    			cValues.put("cellQuota", 0l);
		    		}

		    		if (!cValues.containsKey("destinationPath")) {
		    			CnCLogger.Log.d("DESTINATION_PATH: setting default");
		    			cValues.put("destinationPath", "/");
		    		}

		    		if (!cValues.containsKey("headroom")) {
		    			CnCLogger.Log.d("HEADROOM: setting default");
		    			cValues.put("headroom", 100l);
		    		}
		    		
		    		if (!cValues.containsKey("progressUpdateSegment")) {
		    			CnCLogger.Log.d("PROGRESS_UPDATE_SEGMENT: setting default");
		    			cValues.put("progressUpdateSegment", 10);
		    		}
		    		
		    		if (!cValues.containsKey("progressUpdateTime")) {
		    			CnCLogger.Log.d("PROGRESS_UPDATE_TIME: setting default");
		    			cValues.put("progressUpdateTime", 3000l);
		    		}
		    		
		    		if (!cValues.containsKey("progressUpdatePercent")) {
		    			CnCLogger.Log.d("PROGRESS_UPDATE_PERCENT: setting default");
		    			cValues.put("progressUpdatePercent", 1);
		    		}
		    		
		    		if (!cValues.containsKey("httpSocketTimeout")) {
		    			CnCLogger.Log.d("HTTP_SOCKET_TIMEOUT: setting default");
		    			cValues.put("httpSocketTimeout", 30000);
		    		}
		    		
		    		if (!cValues.containsKey("httpConnTimeout")) {
		    			CnCLogger.Log.d("HTTP_CONNECTION_TIMEOUT: setting default");
		    			cValues.put("httpConnTimeout", 60000);
		    		}
		    		
		    		if (!cValues.containsKey("subsCanDelete")) {
		    			CnCLogger.Log.d("SUBSCRIPTIONS_CAN_AUTO_DELETE: setting default");
		    			cValues.put("subsCanDelete", 1);
		    		}

		    		if (!cValues.containsKey("subsMaxEpisodes")) {
		    			CnCLogger.Log.d("SUBSCRIPTIONS_MAX_EPISODES: setting default");
		    			cValues.put("subsMaxEpisodes", Integer.MAX_VALUE);
		    		}

		    		if (!cValues.containsKey("subsMaxBitrate")) {
		    			CnCLogger.Log.d("SUBSCRIPTIONS_MAX_BITRATE: setting default");
		    			cValues.put("subsMaxBitrate", -1);
		    		}

		    		if (!cValues.containsKey("throttleDownload")) {
		    			CnCLogger.Log.d("THROTTLE_DOWNLOAD: setting default");
		    			cValues.put("throttleDownload", 1);
		    		}

		    		CnCLogger.Log.d("Settings migration: " + cValues);

			        // httpHeaders is the nullColumnHack. A failed insert returns -1, which is only
			        // logged, and the backplane part below still runs.
			        if (database.insert(SETTINGS_TABLE_NAME, "httpHeaders", cValues) == -1) {
			        	CnCLogger.Log.e("Problem inserting while migrating registry to settings");
			        }
			        
		        	// The backplane row is written only when publicKey, privateKey, backplaneUser
		        	// and backplaneDevice were all found. Otherwise the backplane table stays
		        	// empty, and at step 33 insertInitialLicense finds no keys and writes no
		        	// license.
		        	boolean doMigration = bValues.containsKey("publicKey") && 
							  			  bValues.containsKey("privateKey") &&
							  			  bValues.containsKey("backplaneUser") &&
							  			  bValues.containsKey("backplaneDevice");

		        	if (doMigration) {
		        		String externalDeviceID = bValues.getAsString("backplaneDevice");
		        		
		        		// Fill in defaults for any values not migrated
		        		if (!bValues.containsKey("backplaneMdd")) {
		        			bValues.put("backplaneMdd", 0);
		        		}

		        		if (!bValues.containsKey("backplaneMoff")) {
		        			bValues.put("backplaneMoff", 0l);
		        		}

		        		if (!bValues.containsKey("backplaneEap")) {
		        			bValues.put("backplaneEap", Long.MAX_VALUE);
		        		}

		        		if (!bValues.containsKey("backplaneEad")) {
		        			bValues.put("backplaneEad", Long.MAX_VALUE);
		        		}

		        		if (!bValues.containsKey("download_enabled")) {
		        			bValues.put("download_enabled", 0);
		        		}

		        		if (!bValues.containsKey("backplaneUsedMdd")) {
		        			bValues.put("backplaneUsedMdd", 0);
		        		}

		        		if (!bValues.containsKey("backplaneNickname")) {
		        			// A missing nickname falls back to the backplaneDevice value read
		        			// above.
		        			bValues.put("backplaneNickname", externalDeviceID);
		        		}

		        		if (!bValues.containsKey("backplaneExternalDevice")) {
		        			bValues.putNull("backplaneExternalDevice");
		        		}

		        		if (!bValues.containsKey("propertyRegId")) {
		        			bValues.putNull("propertyRegId");
		        		}

		        		if (!bValues.containsKey("registration_status")) {
		        			bValues.put("registration_status", 0);
		        		}

		        		if (!bValues.containsKey("last_authentication")) {
		        			bValues.put("last_authentication", -1l);
		        		}

		        		if (!bValues.containsKey("backplaneUrl")) {
		        			bValues.putNull("backplaneUrl");
		        		}

		        		if (!bValues.containsKey("disabled")) {
		        			bValues.put("disabled", 0);
		        		}

		        		if (!bValues.containsKey("propertyAppVersion")) {
		        			bValues.put("propertyAppVersion", -1);
		        		}

		        		if (!bValues.containsKey("propertySenderId")) {
		        			bValues.putNull("propertySenderId");
		        		}

		        		// propertyRegId is the nullColumnHack, and a failed insert is only logged.
		        		if (database.insert(BACKPLANE_TABLE_NAME, "propertyRegId", bValues) == -1) {
		        			CnCLogger.Log.e("Problem inserting while migrating registry to backplane");
		        		}
		        	}
		        	else {
		        		CnCLogger.Log.w("Not migrating backplane");
		        	}
		        }

		        catch (Exception e) {
		        	// Any exception here is logged and not rethrown, and rows already inserted by
		        	// this method stay in place.
		        	CnCLogger.Log.e("Problem migrating registry", e);
		        }
		        finally {
		        	if (null != qcur) {
		            	qcur.close();
		            	qcur = null;
		            }
		        }
			}

			// Migrate the registry based queue to queue positions in the file table
			void migrateQueue(SQLiteDatabase database) {

				CnCLogger.Log.i("queue migration");
				// Adds queuePosition, with Integer.MAX_VALUE as its default, before anything reads
				// it. A second ADD COLUMN of the same name would throw, so this method runs once,
				// from step 22.
				database.execSQL("ALTER TABLE " + FILE_TABLE_NAME + " ADD queuePosition INTEGER DEFAULT " + Integer.MAX_VALUE);

				String selection = "name=? OR name=? ";
				String[] selectionArgs = { "pendingQueue", "pendingQueueActive" };
				Cursor dcur = null;

				try {

					// Dump the registry for diagnostic purposes
					try {
						CnCLogger.Log.d("REGISTRY dump");
						dcur = database.query(VSdkDb.REGISTRY_TABLE_NAME, null, null, null, null, null, null);
						if (null != dcur)
						{
							StringBuilder csvString = new StringBuilder();
							String[] columnNames = null;

							columnNames = dcur.getColumnNames();
							for (String item : columnNames)
							{
								csvString.append(item).append("\t");
							}
							CnCLogger.Log.d(csvString.toString());
							while (dcur.moveToNext())
							{
								csvString = new StringBuilder();
								for (int ik=0; ik<dcur.getColumnCount(); ik++)
								{
									String item = null;
									item = dcur.getString(ik);
									if (TextUtils.isEmpty(item)) item="null";
									csvString.append(item).append("\t");
								}

								CnCLogger.Log.d(csvString.toString());
							}
						}
					}
					finally {
						if (null != dcur && !dcur.isClosed())
						{
							dcur.close();
						}
					}
					dcur=null;

					// Set all items to the last position.
					ContentValues cValues = new ContentValues();
					// Every file goes to the end of the queue first. Only UUIDs found in
					// pendingQueue are then given lower positions.
					cValues.put("queuePosition", Integer.MAX_VALUE);
					database.update(FILE_TABLE_NAME, cValues, null, null);

					// temp list of files to re-position
					List<String> pendingList = null;

					// get the active and pending list UUIDs
					dcur = database.query(REGISTRY_TABLE_NAME,
							new String[] { "name", "value" },
							"name=? OR name=? ",
							selectionArgs, null, null, null);

					// Reads the pendingQueue and pendingQueueActive rows. Only pendingQueue is
					// used; Utility.csvToList turns it into UUIDs in queue order. If that row is
					// absent, pendingList stays null and every file keeps Integer.MAX_VALUE.
					if (null != dcur && dcur.getCount() > 0)
					{
						dcur.moveToFirst();
						while(dcur.isAfterLast()==false)   
						{
							String key = dcur.getString(0);
							String value = dcur.getString(1);

							CnCLogger.Log.i(key + " " +value);

							// The queue is the one we expect positions on
							if ("pendingQueue".equals(key)) {
								pendingList = Utility.csvToList(value);
							}
							
							if ("pendingQueueActive".equals(key) && !TextUtils.isEmpty(value)) {
								// active queue entries are not repositioned
							}
							dcur.moveToNext();
						}

						dcur.close();
					}
					dcur = null;

					// Give each queued item its position in the pending queue
					if (null != pendingList) {

						try {
							// The position updates share one transaction, so they are committed
							// together by setTransactionSuccessful and endTransaction.
							database.beginTransaction();

							// Positions are list indexes, so empty entries leave gaps. A list of
							// a, an empty entry and b gives a position 0 and b position 2. A UUID
							// with no matching file row updates nothing.
							for (int i = 0; i < pendingList.size(); i++) {
								String uuid = pendingList.get(i);
								if (!TextUtils.isEmpty(uuid)) {
									ContentValues cVals = new ContentValues();
									cVals.put("queuePosition", i);
									database.update(FILE_TABLE_NAME, cVals, "uuid=?", new String[] { uuid });
								}
							}

							database.setTransactionSuccessful();
						} finally {
							database.endTransaction();
						}
					}
				} finally {
					if (null !=  dcur && !dcur.isClosed())
						dcur.close();
				}

				// Log the file table for diagnostics
				Cursor fcur = null;
				try {
					// Logs the whole file table after the migration, in the same tab-separated
					// form as the registry dump.
					fcur = database.query(VSdkDb.FILE_TABLE_NAME, null, null, null, null, null, null);
					if (null != fcur)
					{
						StringBuilder csvString = new StringBuilder();
						String[] columnNames = null;

						columnNames = fcur.getColumnNames();
						for (String item : columnNames)
						{
							csvString.append(item).append("\t");
						}
						CnCLogger.Log.d(csvString.toString());
						while (fcur.moveToNext())
						{
							csvString = new StringBuilder();
							for (int ik=0; ik<fcur.getColumnCount(); ik++)
							{
								String item = null;
								item = fcur.getString(ik);
								if (TextUtils.isEmpty(item)) item="null";
								csvString.append(item).append("\t");
							}

							CnCLogger.Log.d(csvString.toString());
						}
					}
				}
				finally {
					if (null != fcur && !fcur.isClosed())
					{
						fcur.close();
					}
				}
			}
        }
	}

	// Encryption of stored fragment keys, with the seed and salt kept in the registry
	private static class FragmentCrypto {

		private static final byte[] ZERO_BLOCK = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

		/**
		 * Derives a key from the password and salt with deriveKey, then encrypts with AES. The
		 * bare AES transformation name leaves mode and padding to the provider's defaults, so
		 * decryption must use the same name with the same key.
		 */
		static byte[] encrypt(String password, byte[] data, byte[] salt) throws Exception {
			CnCLogger.Log.d("encrypt");
			return encryptWithKey(deriveKey(password.toCharArray(), salt), data);
		}

		/**
		 * Reverses encrypt. It needs the same password and salt to derive the same key.
		 */
		static byte[] decrypt(String password, byte[] data, byte[] salt) throws Exception {
			return decryptWithDerivedKey(deriveKey(password.toCharArray(), salt), data);
		}

		/**
		 * Uses the key from insecureKey, which depends only on the seed bytes and keySize; no salt
		 * is involved.
		 */
		static byte[] decryptInsecure(String seed, byte[] data) throws Exception {
			CnCLogger.Log.d("decryptInsecure");
			return decryptWithKey(insecureKey(seed.getBytes()), data);
		}

		static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

		/**
		 * Writes two uppercase hex digits per byte, high nibble first. & 0xff turns the signed
		 * byte into 0 to 255, so byte -1 becomes FF and byte 10 becomes 0A.
		 */
		private static String toHex(byte[] bytes) {
			char[] hex = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++) {
				int value = bytes[i] & 0xff;
				hex[i * 2] = HEX_CHARS[value >>> 4];
				hex[i * 2 + 1] = HEX_CHARS[value & 0xf];
			}
			return new String(hex);
		}

		// Replaces the insecurely encrypted file content with the securely encrypted one, returns the new file length
		static long reencryptFile(String seed, File file, byte[] salt) {
			// The whole file is read into one array whose size is file.length() cast to int.
			int fileLength = (int) file.length();
			byte[] fileData = new byte[fileLength];
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			long newLength = 0L;
			try {
				bis = new BufferedInputStream(new FileInputStream(file));
				// A single read call may return fewer bytes than the array holds. That is only
				// logged, and the unread tail of the array stays zero.
				int read = bis.read(fileData);
				CnCLogger.Log.d("read " + read + " from file of " + fileLength);
				if (fileLength != read) {
					CnCLogger.Log.e("did not read file fully");
				}
				try {
					bis.close();
				} catch (Exception e) {
					CnCLogger.Log.d("caught exception closing bis after reading of file");
				} finally {
					bis = null;
				}
				CnCLogger.Log.d("For File: " + file.getName());
				// Decrypting with the old key and encrypting with the derived key both happen
				// before the file is opened for writing. FileOutputStream truncates the file, so a
				// failure in either step leaves the original content untouched.
				byte[] plainData = decryptInsecure(seed, fileData);
				byte[] encryptedData = encrypt(seed, plainData, salt);
				fos = new FileOutputStream(file);
				fos.write(encryptedData);
				fos.flush();
				try {
					fos.close();
					fos = null;
				} catch (Exception e) {
					CnCLogger.Log.d("caught exception closing fos after writing of file");
				}
				// newLength is set only after the write, so a failure before this line returns 0,
				// which reencryptInsecureKeys treats as failure.
				newLength = file.length();

				// read back and check the result
				File checkFile = new File(file.getAbsolutePath());
				bis = new BufferedInputStream(new FileInputStream(checkFile));
				int checkLength = (int) checkFile.length();
				byte[] checkData = new byte[checkLength];
				if (checkLength != bis.read(checkData)) {
					CnCLogger.Log.e("did not read file fully 2");
				}
				try {
					bis.close();
				} catch (Exception e) {
					CnCLogger.Log.d("caught exception closing bis after reading of file");
				} finally {
					bis = null;
				}
				byte[] decryptedData = decrypt(seed, checkData, salt);
				String oldHex = toHex(plainData);
				String newHex = toHex(decryptedData);
				if (!oldHex.equals(newHex)) {
					CnCLogger.Log.e("re-encrypt results in different data");
				}
				CnCLogger.Log.d("reencrypted file is: " + newLength);
			} catch (Exception e) {
				CnCLogger.Log.e("caught exception [" + e.getClass().getSimpleName() + "]performing rencrypt: "
						+ e.getMessage());
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (Exception e) {
						CnCLogger.Log.d("caught exception closing bis in reencrypt");
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						CnCLogger.Log.d("caught exception closing fos in reencrypt");
					}
				}
			}
			// After a successful write, newLength is returned even when the check afterwards
			// throws.
			return newLength;
		}

		// Reads the seed from the registry, creating it when missing
		static String getSeed(SQLiteDatabase database) {
			// The seed lives in the registry row named simpleWidgetLineLength. Any failure is
			// logged, and the method returns whatever seed held at that point, possibly null.
			Cursor cur = null;
			String seed = null;
			try {
				cur = database.query(REGISTRY_TABLE_NAME, new String[]{"name", "value"}, "name=?",
						new String[]{"simpleWidgetLineLength"}, null, null, null);
				if (null != cur && cur.moveToFirst()) {
					seed = cur.getString(cur.getColumnIndex("value"));
				} else {
					CnCLogger.Log.e("Could not retrieve seed Generating new");
					// A new seed is the most significant 64 bits of a random UUID written as a
					// decimal string. It may start with a minus sign, and it is inserted so later
					// calls read the same value.
					seed = Long.toString(UUID.randomUUID().getMostSignificantBits());
					ContentValues cValues = new ContentValues();
					cValues.put("name", "simpleWidgetLineLength");
					cValues.put("value", seed);
					database.insert(REGISTRY_TABLE_NAME, null, cValues);
				}
			} catch (Throwable t) {
				CnCLogger.Log.e("Failed to retrieve seed" + t.getMessage());
			} finally {
				if (null != cur && !cur.isClosed()) {
					cur.close();
				}
			}
			return seed;
		}

		// Largest AES key size in bytes that the platform supports
		private static int keySize() throws NoSuchAlgorithmException {
			// Tries AES key sizes from 256 down to 128 bits and returns, in bytes, the first size
			// KeyGenerator.init accepts: 32, 24 or 16. If 128 bits also fails, that exception
			// propagates.
			SecureRandom random = new SecureRandom();
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			int size;
			try {
				generator.init(256, random);
				size = 32;
			} catch (Exception e) {
				try {
					generator.init(192, random);
					size = 24;
				} catch (Exception e1) {
					generator.init(128, random);
					size = 16;
				}
			}
			return size;
		}

		// Legacy key derived from the seed with a SHA-1 based generator
		private static byte[] insecureKey(byte[] seed) throws Exception {
			// Sha1Prng turns the seed bytes into keySize() bytes. Wrapping them in SecretKeySpec
			// and calling getEncoded returns those same bytes.
			return new SecretKeySpec(Sha1Prng.generate(seed, keySize()), "AES").getEncoded();
		}

		/**
		 * The salt has as many random bytes as the AES key size, and deriveKey later sizes the key
		 * from the salt's length. A 32-byte salt encodes to 43 Base64 characters, because
		 * NO_PADDING drops the trailing equals sign.
		 */
		private static String generateSalt() throws NoSuchAlgorithmException {
			byte[] salt = new byte[keySize()];
			new SecureRandom().nextBytes(salt);
			CnCLogger.Log.d("salt length: " + salt.length);
			CnCLogger.Log.d("salt Content Hex: " + toHex(salt));
			return Base64.encodeToString(salt, Base64.NO_PADDING);
		}

		// Reads the salt from the registry, creating it when missing
		private static byte[] getSalt(SQLiteDatabase database) {
			// The salt is stored as Base64 text in the registry row named simpleWidgetTextLength
			// and created on first use. The key length follows the stored salt's length, so a salt
			// created at 32 bytes keeps keys at 256 bits later on.
			Cursor cur = null;
			String salt = null;
			try {
				cur = database.query(REGISTRY_TABLE_NAME, new String[]{"name", "value"}, "name=?",
						new String[]{"simpleWidgetTextLength"}, null, null, null);
				if (null != cur && cur.moveToFirst()) {
					salt = cur.getString(cur.getColumnIndex("value"));
				} else {
					CnCLogger.Log.d("Generating salt");
					salt = generateSalt();
					ContentValues cValues = new ContentValues();
					cValues.put("name", "simpleWidgetTextLength");
					cValues.put("value", salt);
					database.insert(REGISTRY_TABLE_NAME, null, cValues);
				}
			} catch (Throwable t) {
				CnCLogger.Log.e("Failed to retrieve salt: " + t.getMessage());
			} finally {
				if (null != cur && !cur.isClosed()) {
					cur.close();
				}
			}
			// Decoded with the same NO_PADDING flag used by generateSalt, which gives back the raw
			// salt bytes.
			return Base64.decode(salt, Base64.NO_PADDING);
		}

		/**
		 * Derives the key with 1000 iterations and a key length of salt.length * 8 bits. For
		 * example, a 16-byte salt gives a 128-bit key. The same password, salt and factory always
		 * give the same key, which is how decrypt recovers what encrypt wrote.
		 */
		private static byte[] deriveKey(char[] password, byte[] salt) throws Exception {
			PBEKeySpec spec = new PBEKeySpec(password, salt, 1000, salt.length * 8);
			SecretKeyFactory factory = getKeyFactory();
			try {
				return factory.generateSecret(spec).getEncoded();
			} catch (InvalidKeySpecException e) {
				CnCLogger.Log.e("InvalidKeySpecException: " + e.getMessage());
				throw e;
			}
		}

		/**
		 * Tries three SecretKeyFactory names in order and uses the first one the platform
		 * provides. If none exists, the last NoSuchAlgorithmException is rethrown to the caller.
		 */
		private static SecretKeyFactory getKeyFactory() throws Exception {
			SecretKeyFactory factory;
			try {
				factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
				CnCLogger.Log.d("PBKDF2WithHmacSHA1");
			} catch (NoSuchAlgorithmException e) {
				try {
					factory = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
					CnCLogger.Log.d("PBEWITHHMACSHA1");
				} catch (NoSuchAlgorithmException e1) {
					try {
						factory = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
						CnCLogger.Log.d("PBEWITHHMACSHA");
					} catch (NoSuchAlgorithmException e2) {
						CnCLogger.Log.e("Exhausted algorithm attempts");
						throw e2;
					}
				}
			}
			return factory;
		}

		/**
		 * The key must be 16, 24 or 32 bytes, or Cipher.init rejects it. keySize and deriveKey
		 * produce only those lengths.
		 */
		private static byte[] encryptWithKey(byte[] key, byte[] data) throws Exception {
			SecretKeySpec spec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, spec);
			return cipher.doFinal(data);
		}

		private static byte[] decryptWithKey(byte[] key, byte[] data) throws Exception {
			SecretKeySpec spec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, spec);
			return cipher.doFinal(data);
		}

		/**
		 * Same body as decryptWithKey, used for keys that came from deriveKey.
		 */
		private static byte[] decryptWithDerivedKey(byte[] key, byte[] data) throws Exception {
			SecretKeySpec spec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, spec);
			return cipher.doFinal(data);
		}

		// Deterministic SHA-1 based byte generator, fed by a seed
		static class Sha1Prng {
			/**
			 * Each call makes a fresh generator, seeds it once and draws length bytes. The same
			 * seed and length therefore always give the same bytes.
			 */
			static byte[] generate(byte[] seed, int length) {
				Sha1Prng prng = new Sha1Prng();
				prng.setSeed(seed);
				byte[] out = new byte[length];
				prng.nextBytes(out);
				return out;
			}

			/**
			 * Indexed by how many seed bytes sit in the last, partly filled word (0 to 3). These
			 * tables shift the counter and end marker so they begin straight after the last seed
			 * byte.
			 */
			private static final int[] PAD_BITS = {Integer.MIN_VALUE, 8388608, 32768, 128};
			private static final int[] COUNTER_SHIFT_HIGH = {0, 40, 48, 56};
			private static final int[] COUNTER_SHIFT_MID = {0, 8, 16, 24};
			private static final int[] COUNTER_SHIFT_LOW = {0, 24, 16, 8};
			private static final int[] WORD_MASK = {-1, 16777215, 65535, 255};
			// words 0-79 are the message schedule, 81 the byte count, 82-86 the hash
			private transient int[] state = new int[87];
			private transient long seedLength;
			/**
			 * copies[0..4] hold the hash words saved before output starts. copies[5..20] hold a
			 * second message block when the seed and counter run past word 15, and copies[21..36]
			 * park words 0 to 15 while that second block is compressed.
			 */
			private transient int[] copies;
			/**
			 * output holds the latest 20-byte block. outputIndex counts how much of it has been
			 * handed out; it starts at 20, so the first request makes a new block.
			 */
			private transient byte[] output;
			private transient int outputIndex;
			private transient long counter;
			/**
			 * -1 before any seed, 1 after setSeed, and 2 once nextBytes has run. nextBytes throws
			 * IllegalStateException while the value is still -1.
			 */
			private transient int seedState;

			private Sha1Prng() {
				// Starting hash words, stored at 82 to 86, where compress reads and updates them.
				state[82] = 1732584193;
				state[83] = -271733879;
				state[84] = -1732584194;
				state[85] = 271733878;
				state[86] = -1009589776;
				seedLength = 0L;
				copies = new int[37];
				output = new byte[20];
				outputIndex = 20;
				counter = 0L;
				seedState = -1;
			}

			private void updateSeed(byte[] bytes) {
				// update takes an inclusive end index, hence length - 1. seedLength counts every
				// seed byte added and later becomes the bit length in the padding.
				update(state, bytes, 0, bytes.length - 1);
				seedLength += (long) bytes.length;
			}

			private void setSeed(byte[] seed) {
				if (seed == null) {
					throw new NullPointerException("seed == null");
				}
				// Once output has started, the hash words are reset to the copy saved at the first
				// nextBytes call before more seed bytes are folded in.
				if (seedState == 2) {
					System.arraycopy(copies, 0, state, 82, 5);
				}
				seedState = 1;
				if (seed.length != 0) {
					updateSeed(seed);
				}
			}

			synchronized void nextBytes(byte[] bytes) {
				if (bytes == null) {
					throw new NullPointerException("bytes == null");
				}
				// lastWord comes from the byte count in word 81 as (count + 7) >> 2. For example,
				// a count of 8 gives 15 >> 2 = 3, and a count of 0 gives 0. The counter is written
				// from that word on.
				int lastWord = state[81] == 0 ? 0 : state[81] + 7 >> 2;
				if (seedState == -1) {
					throw new IllegalStateException("No seed supplied!");
				}
				// On the first call after seeding, the hash words are saved and the words from
				// lastWord + 3 up to 17 are zeroed. The message length in bits goes in words 14
				// and 15 of this block, or in the second block held in copies when 48 or more
				// bytes are already used.
				if (seedState == 1) {
					System.arraycopy(state, 82, copies, 0, 5);
					for (int n = lastWord + 3; n < 18; n++) {
						state[n] = 0;
					}
					// The bit length adds 64 for the 8-byte counter placed after the seed. For
					// example, 20 seed bytes give 20 * 8 + 64 = 224.
					long bits = (seedLength << 3) + 64L;
					if (state[81] < 48) {
						state[14] = (int) (bits >>> 32);
						state[15] = (int) (bits & ~0L);
					} else {
						copies[19] = (int) (bits >>> 32);
						copies[20] = (int) (bits & ~0L);
					}
					outputIndex = 20;
				}
				seedState = 2;
				if (bytes.length == 0) {
					return;
				}
				int offset = 0;
				// Leftover bytes from the previous block are handed out first. toCopy is the
				// smaller of what remains in output and what the caller still needs.
				int toCopy = 20 - outputIndex < bytes.length - offset ? 20 - outputIndex : bytes.length - offset;
				if (toCopy > 0) {
					System.arraycopy(output, outputIndex, bytes, offset, toCopy);
					outputIndex += toCopy;
					offset += toCopy;
				}
				if (offset >= bytes.length) {
					return;
				}
				// The byte count modulo 4 chooses between writing the counter as two whole words
				// and the shifted form from the tables.
				int extraBytes = state[81] & 3;
				do {
					if (extraBytes == 0) {
						state[lastWord] = (int) (counter >>> 32);
						state[lastWord + 1] = (int) (counter & ~0L);
						state[lastWord + 2] = PAD_BITS[0];
					} else {
						state[lastWord] |= (int) (counter >>> COUNTER_SHIFT_HIGH[extraBytes] & WORD_MASK[extraBytes]);
						state[lastWord + 1] = (int) (counter >>> COUNTER_SHIFT_MID[extraBytes] & ~0L);
						state[lastWord + 2] = (int) (counter << COUNTER_SHIFT_LOW[extraBytes] | PAD_BITS[extraBytes]);
					}
					// With more than 48 bytes in the block, the message runs past word 15. Words
					// 16 and 17 are saved before compress overwrites them with schedule words, and
					// they start the second block.
					if (state[81] > 48) {
						copies[5] = state[16];
						copies[6] = state[17];
					}
					compress(state);
					// The first 16 words are parked in copies, and the second block is compressed
					// into the same hash words. The parked words are then put back so the seed
					// bytes stay in place for the next round.
					if (state[81] > 48) {
						System.arraycopy(state, 0, copies, 21, 16);
						System.arraycopy(copies, 5, state, 0, 16);
						compress(state);
						System.arraycopy(copies, 21, state, 0, 16);
					}
					// The counter grows by one per round, so each round hashes a different
					// message.
					counter += 1L;
					int pos = 0;
					// The five hash words are written big-endian into output, four bytes each, 20
					// bytes in all.
					for (int w = 0; w < 5; w++) {
						int word = state[82 + w];
						output[pos] = (byte) (word >>> 24);
						output[pos + 1] = (byte) (word >>> 16);
						output[pos + 2] = (byte) (word >>> 8);
						output[pos + 3] = (byte) word;
						pos += 4;
					}
					outputIndex = 0;
					// toCopy is at most 20, or fewer for the last round. Example: a 32-byte
					// request takes 20 bytes here, then 12 on the next round, leaving outputIndex
					// at 12.
					toCopy = 20 < bytes.length - offset ? 20 : bytes.length - offset;
					if (toCopy > 0) {
						System.arraycopy(output, 0, bytes, offset, toCopy);
						offset += toCopy;
						outputIndex += toCopy;
					}
				} while (offset < bytes.length);
			}

			// SHA-1 compression of words 0-15 into the hash held in words 82-86
			private static void compress(int[] words) {
				int a = words[82];
				int b = words[83];
				int c = words[84];
				int d = words[85];
				int e = words[86];
				// Expands words 0 to 15 into the 80-word schedule, rotating each new word left by
				// one. This overwrites words 16 to 79, which is why nextBytes saves words 16 and
				// 17 first.
				for (int t = 16; t < 80; t++) {
					int x = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
					words[t] = x << 1 | x >>> 31;
				}
				for (int t = 0; t < 20; t++) {
					int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + (e + words[t] + 1518500249);
					e = d;
					d = c;
					c = b << 30 | b >>> 2;
					b = a;
					a = temp;
				}
				for (int t = 20; t < 40; t++) {
					int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + (e + words[t] + 1859775393);
					e = d;
					d = c;
					c = b << 30 | b >>> 2;
					b = a;
					a = temp;
				}
				for (int t = 40; t < 60; t++) {
					int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + (e + words[t] - 1894007588);
					e = d;
					d = c;
					c = b << 30 | b >>> 2;
					b = a;
					a = temp;
				}
				for (int t = 60; t < 80; t++) {
					int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + (e + words[t] - 899497514);
					e = d;
					d = c;
					c = b << 30 | b >>> 2;
					b = a;
					a = temp;
				}
				// The round results are added into the hash words, so each call continues from the
				// hash left by the previous call.
				words[82] += a;
				words[83] += b;
				words[84] += c;
				words[85] += d;
				words[86] += e;
			}

			// Adds bytes[from..to] to the message words, compressing each full block
			private static void update(int[] words, byte[] bytes, int from, int to) {
				// Word 81 holds the number of bytes already placed in the current 64-byte block.
				int byteCount = words[81];
				int index = from;
				int wordIndex = byteCount >> 2;
				int byteInWord = byteCount & 3;
				// The new count wraps at 64. With 60 bytes already in the block, adding bytes 0 to
				// 9 gives (60 + 9 - 0 + 1) & 63 = 6.
				words[81] = byteCount + to - from + 1 & 0x3f;
				// A partly filled word is completed one byte at a time. The shift (3 - byteInWord)
				// << 3 puts byte 1 at bits 16 to 23, byte 2 at bits 8 to 15 and byte 3 at bits 0
				// to 7, so words stay big-endian.
				if (byteInWord != 0) {
					for (; index <= to && byteInWord < 4; byteInWord++, index++) {
						words[wordIndex] |= (bytes[index] & 0xff) << (3 - byteInWord << 3);
					}
					// Completing the sixteenth word finishes a block, so compress runs and filling
					// restarts at word 0.
					if (byteInWord == 4 && ++wordIndex == 16) {
						compress(words);
						wordIndex = 0;
					}
					if (index > to) {
						return;
					}
				}
				// Whole groups of four bytes are then packed as big-endian words, with compress at
				// each 16-word boundary. For example, 10 remaining bytes give 2 full words and 2
				// trailing bytes.
				int fullWords = to - index + 1 >> 2;
				for (int n = 0; n < fullWords; n++) {
					words[wordIndex] = (bytes[index] & 0xff) << 24 | (bytes[index + 1] & 0xff) << 16 | (bytes[index + 2] & 0xff) << 8
							| bytes[index + 3] & 0xff;
					index += 4;
					if (++wordIndex >= 16) {
						compress(words);
						wordIndex = 0;
					}
				}
				// The trailing 1 to 3 bytes start a new word from its top byte and leave it
				// partial. The next update, or the padding in nextBytes, fills the rest.
				int rest = to - index + 1;
				if (rest != 0) {
					int word = (bytes[index] & 0xff) << 24;
					if (rest != 1) {
						word |= (bytes[index + 1] & 0xff) << 16;
						if (rest != 2) {
							word |= (bytes[index + 2] & 0xff) << 8;
						}
					}
					words[wordIndex] = word;
				}
			}
		}
	}
}
