/*
 * Supplies a cursor over content rows whose assetId column equals a string fixed at construction.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.database.Cursor;
import android.net.Uri;

class Assets$7 extends Assets.NullAssetProvider {
    final String val$assetId;
    final Assets outer;
    
    Assets$7(Assets assets, String s) {
        assets.super();
        this.outer = assets;
        this.val$assetId = s;
    }

    @Override
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
        // The caller's selection is replaced by assetId=?, with the id bound as the only argument
        // rather than concatenated into the clause.
        return this.outer.context.getContentResolver().query(Uri.parse(Assets.buildContentUri(this.outer.authority) + "/content"), projection, "assetId=?", new String[]{this.val$assetId}, sort);
    }
}
