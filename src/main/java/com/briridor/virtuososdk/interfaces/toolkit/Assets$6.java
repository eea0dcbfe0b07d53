/*
 * Supplies a cursor for one content entry looked up by a uuid fixed at construction, under the
 * outer object's authority.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.database.Cursor;
import android.net.Uri;

class Assets$6 extends Assets.NullAssetProvider {
    final String val$uuid;
    final Assets outer;
    
    Assets$6(Assets assets, String s) {
        assets.super();
        this.outer = assets;
        this.val$uuid = s;
    }

    @Override
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
        // The uuid is concatenated as given, so abc yields the content URI plus /content/cid/abc;
        // it is not escaped here.
        return this.outer.context.getContentResolver().query(Uri.parse(Assets.buildContentUri(this.outer.authority) + "/content/cid/" + this.val$uuid), projection, selection, selectionArgs, sort);
    }
}
