/*
 * Supplies a cursor for one numbered row of the content table, built from the outer object's
 * authority and an id fixed at construction.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

class Assets$5 extends Assets.NullAssetProvider {
    final int val$assetId;
    final Assets outer;
    
    Assets$5(Assets assets, int n) {
        assets.super();
        this.outer = assets;
        this.val$assetId = n;
    }

    @Override
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
        // withAppendedId adds the id as a last path segment, so id 42 gives the content URI plus
        // /content/42; every query argument is forwarded unchanged.
        return this.outer.context.getContentResolver().query(ContentUris.withAppendedId(Uri.parse(Assets.buildContentUri(this.outer.authority) + "/content"), this.val$assetId), projection, selection, selectionArgs, sort);
    }
}
