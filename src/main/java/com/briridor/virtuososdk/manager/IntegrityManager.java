/*
 * Runs as a background thread that reconciles files on disk with the provider's File table. The
 * first pass lists the top-level entries of the registry base destination path and looks each one
 * up by filePath. Any entry with no matching row is deleted; a directory is deleted along with its
 * direct children. The second pass selects File rows by a status filter and removes every row
 * whose filePath no longer exists, together with its segment and root manifest rows, then sends a
 * change notification. A static timestamp shared by all instances limits scans to one per thirty
 * minutes.
 */
package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.provider.File.FileColumns;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;

public class IntegrityManager extends Thread {
    /**
     * Both passes query these columns; the first only checks the row count, and the second reads
     * all three by name.
     */
    private static final String[] PROJECTION = { "_id",
            "filePath",
            "uuid"
    };
    private Context context;
    private String authority;

    /**
     * Static, so the throttle applies across all instances in the process; zero means no scan has
     * run yet, which lets the first call through.
     */
    private static long lastRunTime = 0;

    public IntegrityManager(Context context, String authority) {
        CnCLogger.Log.i("IntegrityManager: constructing");
        this.context = context.getApplicationContext();
        this.authority = authority;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        //we will not run the integrity scan more than once every half hour.
        if (now - lastRunTime < 1000*60*30 && lastRunTime != 0) {
            return;
        }

        // The timestamp is set before scanning, so a run started within thirty minutes returns
        // early even while this scan is still going.
        lastRunTime = now;
        CnCLogger.Log.i("Integrity scan: Start");
        RegistryInstance ri = new RegistryInstance(this.context.getContentResolver(), authority);
        String personalDirPath = ri.GetRegistryBaseDestinationPath(context);
        CnCLogger.Log.d("Retrieved Base Destination Path : " + personalDirPath);
        scanDirectory(personalDirPath);
        CnCLogger.Log.i("Integrity scan: Stop");
    }

    /**
     * Only the immediate children of path are checked against the database; subdirectories are not
     * scanned recursively.
     */
    private void scanDirectory(String path) {
        if (TextUtils.isEmpty(path))
            return;
        File directory = new File(path);

        File files[] = directory.listFiles();
        // listFiles returns null when path is not a readable directory; returning here also skips
        // the database cleanup pass below.
        if (files == null) return;

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        for (File file : files) {
            String  pathString = file.getAbsolutePath();

            if (file.isDirectory()){
                // Directories are looked up with a trailing slash, so directory /a/dir matches a
                // row stored as /a/dir/ and not one stored as /a/dir.
                pathString += "/";
            }

            try {
                cursor = cr.query(FileColumns.CONTENT_URI(authority), PROJECTION, "filePath=?" , new String[]{pathString}, null);
                // A null cursor is treated the same as no matching row, so the entry is deleted.
                if (cursor ==null || cursor.getCount() == 0){
                    CnCLogger.Log.i("deleting orphaned content: " + file.toString());
                    boolean deleted = false;
                    if (file.isFile())
                    {
                        deleted = file.delete();
                    }
                    else if (file.isDirectory())
                    {
                        // Only direct children are deleted; if a child is a non-empty directory,
                        // its delete fails, the parent delete then fails too, and only a warning
                        // is logged.
                        File[] subFileArray = file.listFiles();
                        if (subFileArray != null && subFileArray.length > 0)
                        {
                            for (File fileToDelete : subFileArray)
                                fileToDelete.delete();
                        }
                        deleted = file.delete();
                    }
                    if (!deleted) {
                        CnCLogger.Log.w("delete failed: " + pathString);
                    }
                }

            } finally {
                // Each cursor is closed before the loop's next query reuses the variable.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

        }
        //Also, if there is a record in the downloaded file list,
        // and the file has been deleted, but there is still a record in the file table,
        //then delete the records from the database.
        try {
            // This pass selects rows by the pending, errorType and contentState filter as written,
            // whatever directory their filePath is in.
            cursor = cr.query(FileColumns.CONTENT_URI(this.authority), PROJECTION, "pending=0 AND errorType != 11 AND contentState=0", null, null);
            if (cursor !=null && cursor.getCount() > 0) {
                // Because getCount() is greater than zero, moveToFirst succeeds, so the do-while
                // reads at least one row.
                cursor.moveToFirst();
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
                    CnCLogger.Log.i("Checking to see if downloaded item at " + filePath + " still exists on disk.");
                    File file = new File(filePath);
                    if (!file.exists()) {
                        CnCLogger.Log.i("Downloaded content was deleted, but database item still exists.  Deleting database item.");
                        boolean deleted = deleteFromDb3(id, uuid);
                        if (!deleted)
                        {
                            CnCLogger.Log.w("delete from db failed for uuid: " + uuid);
                        }
                        else
                        {
                            // The notification is sent only after a successful delete.
                            Uri uri = Uri.parse("content://" + authority + "/assets/downloaded");
                            context.getContentResolver().notifyChange(uri, null);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Deletes segments by parentUuid, then root manifest rows by uuid, then the File row by _id.
     * Returns false if any exception occurs, which is logged.
     */
    private boolean deleteFromDb3(int id, String uuid) {
        ContentResolver resolver;
        boolean rowsDeleted = false;
        try {
            resolver = context.getContentResolver();

            CnCLogger.Log.d("attempting to delete segments for " + uuid);
            int counter = resolver.delete(FileSegment.SegmentColumns.CONTENT_URI(this.authority), "parentUuid=?", new String[]{uuid});
            CnCLogger.Log.d("deleted " + counter + " segments from the db.");

            CnCLogger.Log.d("attempting to delete from root manifest " + uuid);
            int rootManifestCounter = resolver.delete(RootManifest.RootManifestColumns.CONTENT_URI(this.authority), "uuid=?", new String[]{uuid});
            CnCLogger.Log.d("deleted " + rootManifestCounter + " records from root");

            CnCLogger.Log.d("attempting to delete " + uuid);
            int fileCounter = resolver.delete(FileColumns.CONTENT_URI(this.authority), "_id="+ id, null);
            CnCLogger.Log.d("deleted " + fileCounter + " from db.");
            // The root manifest count is ignored; for example, 0 segments and 1 file row gives
            // true, while 0 segments, 2 manifest rows and 0 file rows gives false.
            if (counter + fileCounter > 0) {
                rowsDeleted = true;
            }
        } catch (Exception e) {
            CnCLogger.Log.e("deleteFromDb(): delete issue ", e);
            rowsDeleted = false;
        }
        return rowsDeleted;
    }
}
