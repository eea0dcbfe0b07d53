/*
 * A single enum constant acts as the process-wide logger that callers use. Each level method
 * records the calling stack frame in a LogRecordTask and queues it on an executor, and that
 * executor's thread hands the record to one java.util.logging Logger. initialise reads the saved
 * level and file-logging flag from SharedPreferences, creates that Logger and a LogHandler that
 * writes files, and registers a receiver for configuration broadcasts. A broadcast can then change
 * the level or file logging, and the new values are saved. LogFormatter builds the line for the
 * file handler and, while doing so, prints a shorter line to the Android log.
 */
package com.briridor.virtuososdk.utility.logger;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.LogConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Logger delegating to a single {@link java.util.logging.Logger} which is only ever set once.
 *<p>
 * The level and file logging can be changed dynamically through a configuration broadcast.
 */
public enum CnCLogger
{
	/**
	 * The only instance; every caller goes through CnCLogger.Log.
	 */
	Log;
	/**
	 * Set once in initialise to the flattened ComponentName of this class; used both as the java
	 * Logger's name and as each record's logger name.
	 */
	private static final AtomicReference<String> loggerName = new AtomicReference<String>(null);
	/**
	 * Set once in initialise from the root directory and handed to LogHandler as its file pattern.
	 */
	private static final AtomicReference<String> logFilePattern = new AtomicReference<String>(null);
	/**
	 * Replaced by fileObserver when the log directory is deleted, so readers copy it to a local
	 * before use.
	 */
	private static volatile LogHandler fileHandler = null;
	/**
	 * Passed unchanged to the LogHandler constructor with fileCount.
	 */
	private final int maxFileSize = 0x80000;
	private final int fileCount = 4;
	/**
	 * Cached by getRootDir; stays null while no root directory can be resolved, so each later call
	 * tries again.
	 */
	private static final AtomicReference<String> rootDir = new AtomicReference<String>(null);
	private static final AtomicReference<String> logDir = new AtomicReference<String>(null);
	private static final AtomicReference<String> zipDir = new AtomicReference<String>(null);
	/**
	 * Mirrors the saved "to_file" preference and is updated only by setFileLogging.
	 */
	private static final AtomicBoolean fileLoggingEnabled = new AtomicBoolean(false);
	/**
	 * Holds the first registered receiver; initialise releases any later one.
	 */
	private static AtomicReference<CnCLogConfiguratonReceiver> configReceiver = new AtomicReference<>(null);

	/**
	 * Retrieve location of zipped logs directory and create it if not present.
	 * @param  context
	 * @return location of zipped logs directory
	 */
	public static String LogZipPath(Context context)
	{
		String baseDirectory = getRootDir();
		if (baseDirectory != null)
		{
			// The path is cached only after mkdirs succeeds, so a failed creation returns null and
			// is retried on the next call. compareAndSet keeps the first value if two threads
			// race.
			if (zipDir.get() == null)
			{
				File toCreate = new File(baseDirectory + "/logs/zip/" );
				if (CommonUtil.Directory.mkdirs(toCreate))
				{
					zipDir.compareAndSet(null, baseDirectory + "/logs/zip/" );
				}
			}
		}
		// Null when no root directory is available or the directory could not be created.
		return  zipDir.get();
	}
	
	/**
	 * Retrieve location of unzipped logs directory and create it if not present.
	 * @param  context
	 * @return  path to unzipped logs directory
	 */
	public static String LogPath(Context context)
	{
		String baseDirectory = getRootDir();
		if (baseDirectory != null)
		{
			// Same caching rule as LogZipPath: set only after the directory exists.
			if (logDir.get() == null)
			{
				File toCreate = new File(baseDirectory + "/logs/" );
				if (CommonUtil.Directory.mkdirs(toCreate))
				{
					logDir.compareAndSet(null, baseDirectory  + "/logs/" );
				}
			}
		}
		return logDir.get();
	}

	/**
	 * Developer level logging; does nothing.
	 * @param msg
	 * @param extras
	 */
	public void dev(String msg, Object... extras)
	{
	}
	
	/**
	 * Log a verbose message
	 * @param msg
	 * @param extras
	 */
	public void v(String msg, Object... extras) { 
		// Each level method must call log2 directly, because log2 finds the caller two stack
		// frames up.
		log2(true, CnCLogLevel.VERBOSE, msg, extras);
	}

	/**
	 * Log a debug message
	 * @param msg
	 * @param extras
	 */
	public void d(String msg, Object... extras) { 
		log2(true, CnCLogLevel.DEBUG, msg, extras);
	}

	/**
	 * Log an info message
	 * @param msg
	 * @param extras
	 */
	public void i(String msg, Object... extras) { 
		log2(true, CnCLogLevel.INFO, msg, extras);
	}

	/**
	 * Log a warn message
	 * @param msg
	 * @param extras
	 */
	public void w(String msg, Object... extras) { 
		log2(true, CnCLogLevel.WARN, msg, extras);
	}

	/**
	 * Log an error message
	 * @param msg
	 * @param extras
	 */
	public void e(String msg, Object... extras) { 
		log2(true, CnCLogLevel.ERROR, msg, extras);
	}

	/**
	 * Log a severe message
	 * @param msg
	 * @param extras
	 */
	public void severe(String msg, Object... extras) { 
		log2(true, CnCLogLevel.SEVERE, msg, extras);
	}

	/**
	 * Log a message at the always level
	 * @param msg
	 * @param extras
	 */
	public void always(String msg, Object... extras) {
		log2(true, CnCLogLevel.ALWAYS, msg, extras);
	}

	/**
	 * Receives broadcasts that configure logging.
	 */
	public static class CnCLogConfiguratonReceiver extends BroadcastReceiver
	{
		public CnCLogConfiguratonReceiver()
		{
			// Constructing the receiver registers it at once, so each new instance is live until
			// release is called.
			CommonUtil.Broadcasts.registerReceiver(this, new IntentFilter("virtuoso.internal.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING"));
		}

		public void release()
		{
			try
			{
				// Exceptions are swallowed, for example when the receiver was never registered.
				CommonUtil.Broadcasts.unregisterReceiver(this);
			}
			catch(Exception e){}
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
			{
				return;
			}

			String action = intent.getAction();
			if (TextUtils.isEmpty(action))
			{
				return;
			}

			// Initialising first makes sure the preferences and Logger used by setFileLogging and
			// setLogLevel exist.
			Log.initialise(context);

			if ( action.equals("virtuoso.internal.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING"))
			{
				Log.always("received log configure action");
				Bundle params = intent.getExtras();
				if (params != null)
				{
					// File logging changes only when the "filelog" key is present, while
					// "loglevel" is checked independently; -1 marks it absent.
					if (params.containsKey("filelog"))
					{
						Log.setFileLogging(params.getBoolean("filelog", false));
					}
					int level = intent.getExtras().getInt("loglevel", -1);
					if (level == -1)
					{
						Log.always("no loglevel change to action on.");
					}
					else
					{
						// An int that fromInt cannot map gives null, which setLogLevel ignores.
						Log.setLogLevel(CnCLogLevel.fromInt(level));
					}
				}
			}
		}
	}
	
	private CnCLogger()
	{
		// Logging runs on this executor instead of the calling thread. A rejected task is only
		// noted in the Android log, so that record is dropped.
		executor = new CnCThreadPoolExecutor(1, 1, new CnCThreadFactory("log", 4));
		((CnCThreadPoolExecutor)executor).setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				android.util.Log.w("com.briridor.CnCLogger", "Rejected a Log task: " + r);
			}
		});
	}

	private void log2(boolean force, Level poolLevel, String message, Object... args)
	{
		// Before initialisation everything is logged; afterwards the level filters.
		boolean should = true;
		// LEVEL is the setup state, not the log level; until it reads INITIALISED, every message
		// passes.
		if (LEVEL.get() == INITIALISED)
		{
			// A record is kept when its level's int value is at least the current level's and the
			// current level is not OFF.
			should =  poolLevel.intValue() >= getLevel().intValue() && getLevel().intValue() != Level.OFF.intValue();
		}
		if (should)
		{
			// Index 0 is log2 and index 1 is the level method such as v, so index 2 is that
			// method's caller.
			StackTraceElement calledFrom = (new Throwable()).getStackTrace()[2];
			enqueue(new LogRecordTask(poolLevel, calledFrom, message,  args));
		}
	}
	
	private static final String getRootDir()
	{
		if (rootDir.get() == null)
		{
			// The first non-null root wins; a null result leaves the cache empty.
			rootDir.compareAndSet(null, CommonUtil.Directory.getRootOrNull(CommonUtil.getApplicationContext()));
		}
		return rootDir.get();
	}
	
	private void enqueue(LogRecordTask b1)
	{
		// The task runs later on the executor thread, so all caller data is captured when the task
		// is constructed.
		executor.submit(b1);
	}
	
	/**
	 * An inner class, so run can reach the enclosing logger through CnCLogger.this.
	 */
	class LogRecordTask extends LogRecord implements Runnable
	{
		final String threadName;
		final int lineNumber;
		final String fileName;
		final int processId;
		final int userId;
		
		LogRecordTask(Level poolLevel, @NonNull StackTraceElement calledFrom, @NonNull String message, Object... args)
		{
			super(poolLevel, message);

			setSourceClassName(calledFrom.getClassName());
			setSourceMethodName(calledFrom.getMethodName());
			setLoggerName(loggerName.get());

			// Check for any extras
			if (args != null && args.length > 0)
			{
				// Does our last one look like a Throwable
				if (args[args.length - 1] instanceof  Throwable)
				{
					// A trailing Throwable becomes the record's thrown value and is dropped from
					// the parameters. For example, e("Issue initializing", ex) gives a thrown ex
					// and a parameter array of length 0.
					setThrown((Throwable)args[args.length - 1]);
					// Parameters without the trailing throwable
					setParameters(Arrays.copyOf(args, args.length - 1));
				}
				else
				{
					setParameters(args);
				}
			}

			// These values are read here, on the logging thread; in run they would describe the
			// executor's thread instead.
			threadName = Thread.currentThread().getName();
			// The thread ID is the Android thread id from Process, not the Java Thread id.
			setThreadID(Process.myTid());
			setMillis(System.currentTimeMillis());
			lineNumber = calledFrom.getLineNumber();
			fileName = calledFrom.getFileName();
			processId = Process.myPid();
			userId = Process.myUid();
		}

		@Override
		public void run()
		{
			// getJavaLogger may run initialise(null) if the Logger does not exist yet.
			CnCLogger.this.getJavaLogger().log(this);
		}
		
		@Override
		public String toString()
		{
			// For example " 10123/4567[4570] a.B::m[42]: text".
			return " " + userId + "/" + processId + "[" + getThreadID() + "]" + " " + getSourceClassName() + "::" +  getSourceMethodName() + "[" + lineNumber + "]: " + getMessage();
		}
	}

	private static class LogFormatter extends SimpleFormatter
	{
		private Date date = new Date();
		/**
		 * Static and created lazily on first format. Together with the reused date and formatArgs,
		 * this is why both methods are synchronized.
		 */
		private static MessageFormat messageFormat;
		private Object[] formatArgs = new Object[1];

		public LogFormatter()
		{
			super();
		}

		@Override
		public synchronized String formatMessage(LogRecord record)
		{
			String retVal = super.formatMessage(record);
			// super.formatMessage handles {0}-style parameters. If it substituted nothing, the
			// message contains '%' and parameters exist, String.format is applied to the message
			// instead, as in "... with %s" in setLogLevel.
			String message = record.getMessage();
			if (retVal.equals(message) && message.indexOf("%") >= 0 && record.getParameters() != null && record.getParameters().length > 0)
			{
				try
				{
					// A format string that does not match its arguments leaves retVal as the
					// unformatted message.
					retVal = String.format(message, record.getParameters());
				}
				catch (IllegalFormatException e)
				{
					// The message is kept as it is.
				}
			}
			return retVal;
		}

		/**
		 * Override superclass implementation and return String containing the date from
		 * the LogRecord, the string from calling the getMessage and stacktrace if
		 * provided in the LogRecord
		 */

		public synchronized String format(LogRecord aRecord)
		{
			// sb collects the full line returned to the handler; sbsmall collects the shorter line
			// sent to the Android log.
			StringBuffer sb = new StringBuffer();

			LogRecordTask rts = null;

			// add date
			long millis = aRecord.getMillis();
			date.setTime(millis);
			formatArgs[0] = date;
			StringBuffer dateSpan = new StringBuffer();
			if (messageFormat == null)
			{
				// The pattern is day.month.year hour:minute:second:millisecond followed by a
				// space.
				messageFormat = new MessageFormat("{0,date,dd.MM.yyyy HH:mm:ss:SSS }");
			}
			messageFormat.format(formatArgs, dateSpan, null);
			sb.append(dateSpan);
			// The logger name is used only when the record has no source class.
			String clazz = aRecord.getLoggerName();
			if (aRecord.getSourceClassName() != null)
			{
				clazz = aRecord.getSourceClassName();
			}
			// For example "com.briridor.virtuososdk.utility.Foo" becomes "cncsdk.utility.Foo".
			clazz = clazz.replace("com.briridor.virtuoso", "cnc");

			// Only records built by log2 carry the uid, pid and caller file and line.
			if (aRecord instanceof LogRecordTask)
			{
				rts = (LogRecordTask) aRecord;
				sb.append(rts.userId);
				sb.append("/");
				sb.append(rts.processId);
				sb.append("[");
				sb.append(aRecord.getThreadID());
				sb.append("]");
			}

			sb.append(" ");
			sb.append(aRecord.getLevel().getLocalizedName());
			sb.append(" ");
			sb.append(clazz);

			// For android logging we do not require the class or timestamp - it is automatically applied for us in the standard log output.
			StringBuffer sbsmall = new StringBuffer();

			if (rts != null)
			{
				// For example "::onReceive Foo.java(42): ".
				String caller = "::" + aRecord.getSourceMethodName()
					+ " " + rts.fileName
					+ "(" + rts.lineNumber + "): ";
				sb.append(caller);
				sbsmall.append(caller);
			}

			sbsmall.append(aRecord.getLevel().getLocalizedName());
			sbsmall.append(": ");

			// Append the message
			String msg = formatMessage(aRecord);
			sbsmall.append(msg);
			sb.append(msg);
			// The full line always ends with CRLF before any stack trace; sbsmall gets a CRLF only
			// when a throwable follows.
			sb.append("\r\n");
			// Optionally add stacktrace
			if (aRecord.getThrown() != null)
			{

				try
				{
					sbsmall.append("\r\n");
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					aRecord.getThrown().printStackTrace(pw);
					// Closing the PrintWriter flushes the trace into sw before it is read.
					pw.close();
					sbsmall.append(sw.toString());
					sb.append(sw.toString());
				}
				catch (Exception ex)
				{
				}
			}

			// Android log output happens as a side effect of formatting, tagged with the shortened
			// class name.
			android.util.Log.println(CnCLogLevel.androidLevel(aRecord.getLevel()), clazz, sbsmall.toString());

			return sb.toString();
		}
	}

	private void setFileLogging(boolean status)
	{
		always("enable log to file: " + status);

		// The preference is written only when it differs from the requested status.
		boolean storedStatus = preferences.get().getBoolean("com.briridor.virtuososdk.logging.to_file", false);
		if (storedStatus != status)
		{
			SharedPreferences.Editor editor = preferences.get().edit();
			editor.putBoolean("com.briridor.virtuososdk.logging.to_file", status);
			editor.commit();
		}

		// The flag is read back from preferences, with status as the fallback value.
		fileLoggingEnabled.set( preferences.get().getBoolean("com.briridor.virtuososdk.logging.to_file", status));

		always("Log to file enabled: " + fileLoggingEnabled.get());
	}

	static boolean isFileLogging()
	{
		return fileLoggingEnabled.get();
	}

	private void setLogLevel(CnCLogLevel newLevel)
	{
		if (newLevel == null)
		{
			return;
		}

		// Any level whose int value is above ERROR's is replaced by ERROR, so error messages stay
		// visible.
		if (newLevel.intValue() > CnCLogLevel.ERROR.intValue())
		{
			Log.always("Attempt made to disable error logs with %s - overriding to error.", newLevel);
			newLevel = CnCLogLevel.ERROR;
		}

		Level currentLevel = getLevel();

		// Level.equals compares int values, so an equal level returns without saving anything.
		if (currentLevel.equals(newLevel))
		{
			Log.always("Attempt to set loglevel to equal level.");
			return;
		}

		int iNewLevel = newLevel.intValue();

		// -1 means no level has been saved yet.
		int iStoredLevel = preferences.get().getInt("com.briridor.virtuososdk.logging.logging_level", -1);
		if (iStoredLevel != iNewLevel)
		{
			SharedPreferences.Editor editor = preferences.get().edit();
			editor.putInt("com.briridor.virtuososdk.logging.logging_level", iNewLevel);
			editor.commit();
			iStoredLevel = iNewLevel;
		}

		// The applied level is rebuilt from the saved int.
		CnCLogLevel actualLevel =  CnCLogLevel.fromInt(iStoredLevel);


		Log.always("Setting logging  level: " + currentLevel + " to newlevel: " + actualLevel);
		// The swap happens only if no other thread changed the level since currentLevel was read.
		this.level.compareAndSet(currentLevel, actualLevel);

		logger.get().setLevel(actualLevel);
		// The local copy keeps a concurrent logDirDeleted from nulling the handler between the
		// check and the call.
		LogHandler handler = fileHandler;
		if (handler != null)
		{
			handler.setLevel(actualLevel);
		}
	}

	/**
	 * Both fields are set only inside initialise and stay null until it succeeds with a context.
	 */
	private final AtomicReference<Level> level = new AtomicReference<Level>(null);
	private final AtomicReference<SharedPreferences> preferences = new AtomicReference<SharedPreferences>(null);

	private Level getLevel()
	{
		if (level.get() == null)
		{
			// initialise(null) can find no context, and then LogConfig.LEVEL is returned without
			// being stored.
			initialise(null);
			if (level.get() == null)
			{
				return LogConfig.LEVEL;
			}
		}
		return level.get();
	}

	public void initialise(Context context)
	{
		if (LEVEL.get() == INITIALISED)
		{
			return;
		}

		// The application context is preferred, and the stored one is used when none is passed.
		Context ctx = (context == null) ? CommonUtil.getApplicationContext() : context.getApplicationContext();
		if (ctx != null && CommonUtil.getApplicationContext() == null)
		{
			CommonUtil.setApplicationContext(ctx);
		}


		lock.lock();
		try
		{
			// The UNSET-to-IDLE swap lets exactly one thread perform setup, and only when a
			// context exists.
			if (ctx != null && LEVEL.compareAndSet(UNSET, IDLE))
			{

				logFilePattern.compareAndSet(null, getRootDir() + "/logs/" + "%g.log");

				preferences.compareAndSet(null, ctx.getSharedPreferences("com.briridor.virtuososdk.logging", Context.MODE_PRIVATE));
				int levelVal = preferences.get().getInt("com.briridor.virtuososdk.logging.logging_level", -1);
				// On first run the default LogConfig.LEVEL is saved as the level.
				if (levelVal == -1)
				{
					levelVal = LogConfig.LEVEL.intValue();
					SharedPreferences.Editor editor = preferences.get().edit();
					editor.putInt("com.briridor.virtuososdk.logging.logging_level", levelVal);
					editor.commit();
				}

				// Applies the in-memory flag, which starts false, and saves it. Its always
				// messages pass because LEVEL is still IDLE.
				setFileLogging(fileLoggingEnabled.get());

				// level and logger must be set before setupFileHandler. Otherwise getLevel and
				// getJavaLogger would re-enter initialise while LEVEL is IDLE.
				level.set(CnCLogLevel.fromInt(levelVal));

				loggerName.compareAndSet(null, new ComponentName(ctx, CnCLogger.class).flattenToString());
				logger.compareAndSet(null, Logger.getLogger(loggerName.get()));

				setupFileHandler();

				LEVEL.set(INITIALISED);
			}
			// Waits on the condition whose predicate is LEVEL equal to INITIALISED.
			condition.await();

			// Register the configuration receiver once; a duplicate is released again.
			CnCLogConfiguratonReceiver configurator = new CnCLogConfiguratonReceiver();
			if (!configReceiver.compareAndSet(null, configurator))
			{
				configurator.release();
			}
		}
		catch (InterruptedException e)
		{
			// Interruption resets IDLE to UNSET so a later call can run setup again.
			e("Issue initializing", e);
			LEVEL.compareAndSet(IDLE, UNSET);
		}
		finally
		{
			// Signalling in finally lets waiting threads re-check the predicate on every exit
			// path.
			condition.signal();
			lock.unlock();
		}
	}

	private void setupFileHandler()
	{
		ExternalStorageInfo extStorageInfo = ExternalStorageInfo.getInstance();
		// Storage problems are only reported; setup continues.
		if (!extStorageInfo.isMounted() || !extStorageInfo.isWritable())
		{
			android.util.Log.e("com.briridor.CnCLogger", "Cannot access external storage");
		}

		if (!CommonUtil.Directory.mkdirs(new File(getRootDir() + "/logs/zip/")))
		{
			android.util.Log.e("com.briridor.CnCLogger", "Cannot create log directory");
		}
		try
		{
			Level level = getLevel();
			getJavaLogger().setLevel(level);

			// If this throws IOException, no handler is attached; after logDirDeleted, fileHandler
			// then stays null.
			fileHandler = new LogHandler(logFilePattern.get(), maxFileSize, fileCount, true);
			// Every file handler shares the single formatter, so its synchronized methods order
			// all formatting.
			fileHandler.setFormatter(formatter);
			fileHandler.setLevel(level);
			//intentionally remove any filters
			fileHandler.setFilter(null);

			fileHandler.addLogHandlerObserver(fileObserver);
			getJavaLogger().addHandler(fileHandler);
		}
		catch (IOException e)
		{
			android.util.Log.e("com.briridor.CnCLogger", "problem init: ", e );
		}
	}

	private LogHandler.ILogHandlerObserver fileObserver = new LogHandler.ILogHandlerObserver()
	{
		// Detaches, closes and rebuilds the file handler; setupFileHandler recreates the
		// directories first.
		@Override
		public void logDirDeleted()
		{
			//recreate handler
			getJavaLogger().removeHandler(fileHandler);
			fileHandler.close();
			fileHandler = null;
			setupFileHandler();
		}
	};

	private final AtomicReference<Logger> logger		= new AtomicReference<Logger>(null);
	/**
	 * The setup states: UNSET moves to IDLE while one thread sets up, then to INITIALISED; an
	 * interrupt returns IDLE to UNSET.
	 */
	private final int UNSET               				= -1;
	private final int IDLE			    				= 0;
	private final int INITIALISED         				= 1;
	private final AtomicInteger LEVEL  					= new AtomicInteger(UNSET);
	private final CnCReentrantLock lock                 = new CnCReentrantLock();
	private final CnCReentrantLock.AwaitableCondition condition = lock.newCondition(new CnCReentrantLock.Predicate() {
		@Override
		public boolean complete(Object args) {
			return LEVEL.get() == INITIALISED;
		}
	});
	/**
	 * Assigned in the constructor, which runs after these field initialisers.
	 */
	private ExecutorService       						executor = null;
	private final LogFormatter formatter = new LogFormatter();

	private Logger getJavaLogger()
	{
		// Returns null when initialise could not find a context.
		if (logger.get() == null)
		{
			initialise(null);
		}
		return logger.get();
	}


	public boolean isLevel(Level poolLevel)
	{
		// Only an exact match counts, not a level at or above; false before initialisation.
		return poolLevel != null && level.get() != null && level.get().equals(poolLevel);
	}
}
