package com.briridor.virtuososdk.client;

import android.database.Cursor;
import android.net.Uri;

/**
 * Gives cursors over a set of assets.
 */
public interface IAssetProvider {

    /**
     * @return the content URI of the set
     */
    public Uri CONTENT_URI();

    /**
     * @return a cursor over the set
     */
    public Cursor getCursor();

    /**
     * @param projection the columns to return
     * @param selection the row filter
     * @param selectionArgs the filter arguments
     * @return a cursor over the set
     */
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs);

    /**
     * @param projection the columns to return
     * @param selection the row filter
     * @param selectionArgs the filter arguments
     * @param sortOrder the sort order
     * @return a cursor over the set
     */
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder);
}
