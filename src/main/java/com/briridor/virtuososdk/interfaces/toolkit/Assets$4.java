/*
 * Supplies a cursor for the outer object's internal root URI through its context's content
 * resolver.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.database.Cursor;

class Assets$4 extends Assets.NullAssetProvider {
    final Assets outer;

    Assets$4(Assets assets) {
        assets.super();
        this.outer = assets;
    }

    @Override
    public Cursor getCursor(String[] projection, String selection, String[] selectionArgs, String sort) {
        // The caller's projection and selection are dropped; only sort reaches the query.
        return this.outer.context.getContentResolver().query(this.outer.internalRootUri(), null, null, null, sort);
    }
}
