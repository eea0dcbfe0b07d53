/*
 * Wraps an asset cursor so that only columns in the client's asset projection can be read. At
 * construction it records, for each projection index, whether that column's name is among the full
 * client asset columns. The typed numeric and blob getters throw for any other column. getString
 * and isNull instead treat such columns, or columns whose file is not available, as null.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

public class QueuedAssetCursorWrapper extends AssetCursorWrapper {

    protected final boolean[] clientProjectionFlags;

    /**
     * Constructor
     * @param cursor Base cursor
     * @param aAuthority Cursor's client authority
     * @param clientProjection Cursor's client asset projection
     */
    public QueuedAssetCursorWrapper(Cursor cursor, String aAuthority, String[] clientProjection) {
        super(cursor, aAuthority, clientProjection);
        // One flag per requested column, in projection order. A flag is true only when the name at
        // that index appears in CLIENT_FULL_PROJECTION().
        clientProjectionFlags = new boolean[clientProjection.length];
        List<String> assetColumns = Arrays.asList(CLIENT_FULL_PROJECTION());
        for (int idx = 0; idx < clientProjection.length; idx++)
        {
            clientProjectionFlags[idx] = assetColumns.contains(getColumnName(idx));
        }
    }

    /**
     * Any index at or past the end of the projection counts as a non-client column.
     */
    protected boolean isClientColumn(int columnIndex) {
        if (columnIndex < clientProjectionFlags.length)
            return (clientProjectionFlags.length > 0 && clientProjectionFlags[columnIndex] == true);
        else
            return false;
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        if(isClientColumn(columnIndex))
            return super.getBlob(columnIndex);
        // Non-client columns throw NullPointerException rather than returning a default value.
        throw new NullPointerException();
    }

    @Override
    public double getDouble(int columnIndex) {
        if(isClientColumn(columnIndex))
            return super.getDouble(columnIndex);
        throw new NullPointerException();
    }

    @Override
    public float getFloat(int columnIndex) {
        if(isClientColumn(columnIndex))
            return super.getFloat(columnIndex);
        throw new NullPointerException();
    }

    @Override
    public int getInt(int columnIndex) {
        if(isClientColumn(columnIndex))
            return super.getInt(columnIndex);
        throw new NullPointerException();
    }

    @Override
    public long getLong(int columnIndex) {
        if(isClientColumn(columnIndex))
            return super.getLong(columnIndex);
        throw new NullPointerException();
    }

    @Override
    public short getShort(int columnIndex) {
        if(isClientColumn(columnIndex))
            return super.getShort(columnIndex);
        throw new NullPointerException();
    }

    @Override
    public String getString(int columnIndex) {
        // Unlike the numeric getters, this returns null instead of throwing. The column must also
        // have its file available before the underlying value is returned.
        if(!isClientColumn(columnIndex) || !isFileAvailable(columnIndex)){
            return null;
        }
        return super.getString(columnIndex);
    }

    /**
     * Columns outside the client projection, or whose file is not
     * available, are reported as null.
     */
    @Override
    public boolean isNull(int columnIndex) {
        return !isClientColumn(columnIndex) || !isFileAvailable(columnIndex) || super.isNull(columnIndex);
    }
}
