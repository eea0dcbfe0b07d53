/*
 * Supplies a cursor over the content table under the outer object's authority, queried through the
 * outer context's content resolver.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.database.Cursor;
import android.net.Uri;

class Assets$1 extends Assets.NullAssetProvider {
    final Assets outer;

    Assets$1(Assets assets) {
        assets.super();
        this.outer = assets;
    }

    @Override
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
        // Only the sort order is forwarded; projection, selection and selection arguments are
        // passed as null.
        return this.outer.context.getContentResolver().query(Uri.parse("content://" + this.outer.authority + "/content"), null, null, null, sort);
    }
}
