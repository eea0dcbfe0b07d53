package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the root manifest content provider table.
 */
public final class RootManifest {

    private RootManifest() {
    }

    public static final class RootManifestColumns implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.manifest";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.manifest";
        public static final String _ID = "_id";                     // _id from BaseColumn
        public static final String FILE_UUID = "uuid";                   // uuid for the asset
        public static final String LINE = "line";                  // Text line
        public static final String LANG = "lang";                 // Lang associated with line
        public static final String TYPE = "type";                 // Type associated with line
        public static final String SUB_FOLDER = "sub_folder";     // Sub Folder

        private RootManifestColumns() {
        }

        public static final Uri CONTENT_URI(String Authority)
        {
            return Uri.parse("content://"+Authority+"/manifest");
        }

    }

    /**
     * Selection strings with a single placeholder. The caller supplies exactly one argument,
     * either the row id or the asset UUID.
     */
    public static final class Query {
        public static final String WHERE_ID_IS = RootManifestColumns._ID + "=?";
        public static final String WHERE_FILE_UUID_IS = RootManifestColumns.FILE_UUID + "=?";

        private Query() {
        }
    }
}
