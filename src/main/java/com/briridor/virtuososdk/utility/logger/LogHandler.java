package com.briridor.virtuososdk.utility.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Handler for the logger.
 *<p>
 * Every loggable record is formatted (the formatter also writes the record to the Android log). While file logging
 * is enabled the formatted record is also written to a set of rotating files, like <code>FileHandler</code> does:
 * the pattern holds "%g" for the generation number, the current file is generation 0 and when it grows over the
 * limit the generations are shifted up and the oldest is dropped. The file is opened on the first write.
 */
class LogHandler extends Handler
{
	/**
	 * Observes the handler's log directory.
	 */
	interface ILogHandlerObserver
	{
		/**
		 * The log directory was deleted while the handler was writing to it.
		 */
		void logDirDeleted();
	}

	private final String pattern;
	private final int limit;
	private final int count;
	private final boolean append;
	private final CopyOnWriteArrayList<ILogHandlerObserver> observers = new CopyOnWriteArrayList<ILogHandlerObserver>();

	private Writer writer = null;
	private File currentFile = null;
	private long written = 0;

	/**
	 * Creates the handler; no file is opened until a record is written.
	 * @param pattern the name of the log files, "%g" is replaced by the generation number
	 * @param limit the maximum number of bytes in one file, 0 for no limit
	 * @param count the number of files
	 * @param append true to append to an existing file
	 * @throws IOException if the arguments are not usable
	 */
	LogHandler(String pattern, int limit, int count, boolean append) throws IOException
	{
		if (pattern == null || pattern.length() == 0 || limit < 0 || count < 1)
		{
			throw new IOException("Invalid log file arguments");
		}
		this.pattern = pattern;
		this.limit = limit;
		this.count = count;
		this.append = append;
	}

	/**
	 * Adds an observer of the log directory.
	 * @param observer the observer
	 */
	void addLogHandlerObserver(ILogHandlerObserver observer)
	{
		if (observer != null)
		{
			observers.addIfAbsent(observer);
		}
	}

	@Override
	public void publish(LogRecord record)
	{
		if (!isLoggable(record))
		{
			return;
		}

		String msg;
		try
		{
			// Formatting also writes the record to the Android log.
			msg = getFormatter().format(record);
		}
		catch (Exception ex)
		{
			reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			return;
		}

		if (!CnCLogger.isFileLogging())
		{
			return;
		}

		boolean dirDeleted = false;
		synchronized (this)
		{
			if (writer != null && currentFile.getParentFile() != null && !currentFile.getParentFile().exists())
			{
				closeWriter();
				dirDeleted = true;
			}
			else
			{
				write(msg);
			}
		}

		if (dirDeleted)
		{
			for (ILogHandlerObserver observer : observers)
			{
				observer.logDirDeleted();
			}
		}
	}

	private void write(String msg)
	{
		try
		{
			if (writer == null)
			{
				open(append);
			}
			writer.write(msg);
			writer.flush();
			written += msg.getBytes("UTF-8").length;
			if (limit > 0 && written >= limit)
			{
				rotate();
			}
		}
		catch (Exception ex)
		{
			closeWriter();
			reportError(null, ex, ErrorManager.WRITE_FAILURE);
		}
	}

	private File generation(int generation)
	{
		return new File(pattern.replace("%g", String.valueOf(generation)));
	}

	private void open(boolean appendToFile) throws IOException
	{
		currentFile = generation(0);
		// Without a storage root the pattern is relative ("null/logs/%g.log"): there is nowhere to write.
		if (!currentFile.isAbsolute())
		{
			throw new IOException("No log directory for " + pattern);
		}
		File dir = currentFile.getParentFile();
		if (dir != null && !dir.exists() && !dir.mkdirs())
		{
			throw new IOException("Cannot create log directory " + dir);
		}
		written = appendToFile && currentFile.exists() ? currentFile.length() : 0;
		writer = new OutputStreamWriter(new FileOutputStream(currentFile, appendToFile), "UTF-8");
	}

	private void rotate() throws IOException
	{
		closeWriter();
		for (int i = count - 2; i >= 0; i--)
		{
			File from = generation(i);
			if (from.exists())
			{
				File to = generation(i + 1);
				if (to.exists())
				{
					to.delete();
				}
				from.renameTo(to);
			}
		}
		open(false);
	}

	private void closeWriter()
	{
		if (writer != null)
		{
			try
			{
				writer.close();
			}
			catch (IOException ex)
			{
				reportError(null, ex, ErrorManager.CLOSE_FAILURE);
			}
			writer = null;
		}
	}

	@Override
	public synchronized void flush()
	{
		if (writer != null)
		{
			try
			{
				writer.flush();
			}
			catch (IOException ex)
			{
				reportError(null, ex, ErrorManager.FLUSH_FAILURE);
			}
		}
	}

	@Override
	public synchronized void close()
	{
		closeWriter();
	}
}
