package com.briridor.virtuososdk.database.impl.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the registry content provider table.
 */
public final class Registry {

    private Registry() {
    }

    public static final class RegistryColumns implements BaseColumns {

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.virtuososdk.registry";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.virtuososdk.registry";
        public static final String _ID = "_id";                     // _id from BaseColumn
        public static final String NAME = "name";                 // Key Name
        public static final String VALUE = "value";               // Value

        private RegistryColumns() {
        }

        /**
         * The authority is joined in as given, so the same table path works under any provider
         * authority.
         */
        public static final Uri CONTENT_URI(String Authority)
        {
            return Uri.parse("content://"+Authority+"/registry");
        }
    }
}
