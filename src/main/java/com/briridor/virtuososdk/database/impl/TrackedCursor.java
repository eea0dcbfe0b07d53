package com.briridor.virtuososdk.database.impl;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * TrackedCursor is a database cursor implementation that reports cursor creation and
 * requests to close.  Upon confirmation of all open cursors being closed, the database can be safely closed.
 */
class TrackedCursor extends SQLiteCursor 
{
	public TrackedCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) 
	{
		super(db, driver, editTable, query);
		// The count only goes up once super has returned, so a constructor that throws leaves it
		// unchanged.
		int openCount = incrementOpenCount();
		// Logs only when more than 25 cursors are open at the same time.
		if (openCount > 25)
		{
			CnCLogger.Log.d("Cursor created, open: " + openCount);
		}
	}
	
	@Override
	public synchronized void close()
	{
		// The isClosed check stops a second close from decrementing the count twice.
		if (!isClosed())
		{
			super.close();
			int openCount = decrementOpenCount();
			if (openCount > 25)
			{
				CnCLogger.Log.d("Cursor closed, open: " + openCount);
			}
		}
	}
	
	/**
	 * Shared by every TrackedCursor and only read or changed under the class lock.
	 */
	private static int openCursorCount = 0;

	private static synchronized int incrementOpenCount()
	{
		// Going from 0 to 1 open cursors cancels a pending close request.
		if (openCursorCount == 0)
		{
			// a cursor is in use again, so the db should no longer be closed
			if (VSdkDb.getHelper() != null)
			{
				VSdkDb.getHelper().setCloseRequested(false);
			}
		}
		return ++openCursorCount;
	}
	
	private static synchronized int decrementOpenCount()
	{
		--openCursorCount;
		// Going back to 0 open cursors raises the close request again.
		if (openCursorCount == 0)
		{
			// inform the db that a close has been requested
			// because no cursor is using it anymore
			if (VSdkDb.getHelper() != null)
			{
				VSdkDb.getHelper().setCloseRequested(true);
			}
		}
		return openCursorCount;
	}
}
