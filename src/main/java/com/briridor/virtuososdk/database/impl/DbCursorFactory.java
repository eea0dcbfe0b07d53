/*
 * Makes every SQLite cursor opened with this factory a TrackedCursor, so that open cursors are
 * counted for closing the database.
 */
package com.briridor.virtuososdk.database.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

class DbCursorFactory implements SQLiteDatabase.CursorFactory
{
	public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query)
	{
		return new TrackedCursor(db, masterQuery, editTable, query);
	}
}
