package com.briridor.virtuososdk.client.database;

import android.database.Cursor;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Provide extensions to some of the Android OS classes.
 * @exclude
 */
public final class Extensions
{
    // No instances of this class should be created. Is a container of static 'extension methods'.
    private Extensions()
    {
    }

    public static class AssetCursorWrapper
    {
        /**
         * Returns null on any failure, including a bad column index, a null cell or a
         * deserialization error, so callers must check for null. The cast to T is unchecked: a
         * wrong T fails at the caller's assignment, outside this catch.
         */
        public static <T> T getBase64DeserializedObject(Cursor cur, int index)
        {
            try
            {
                return Common.Base64Serialization.deserialize(cur.getString(index));
            }
            catch (Throwable ex)
            {
                CnCLogger.Log.e("Retrieval of Base64 serialized object failed for column: %s", index, ex);
                return null;
            }
        }
    }
    
}
