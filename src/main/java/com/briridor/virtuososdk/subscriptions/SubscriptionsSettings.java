/*
 * Keeps three subscription preferences (maximum items, a delete flag and bitrate) as name/value
 * rows in the registry content provider behind the given authority, using the inherited
 * RegistryInstance get and set. getBundle reads back just these three rows. resetDevice and reset
 * both remove them: the first through the inherited removeValues, the second by deleting the
 * matching rows directly while holding the shared lock.
 */
package com.briridor.virtuososdk.subscriptions;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.Registry;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

@SuppressWarnings("javadoc")
public class SubscriptionsSettings extends RegistryInstance {

	public static final String MAX_ITEMS = "max_items";
	public static final String CAN_DELETE = "can_delete";
	public static final String BITRATE = "bitrate";

	public SubscriptionsSettings(ContentResolver resolver, String authority) {
		super(resolver, authority);
	}

    public String maxItems() {
        return get(MAX_ITEMS);
    }

    public String canDelete(int maxItems) {
        return get(CAN_DELETE);
    }

    public String bitrate() {
        return get(BITRATE);
    }

    public SubscriptionsSettings setMaxItems(String maxItems) {
        set(MAX_ITEMS, maxItems);
        return this;
    }

    public SubscriptionsSettings setCanDelete(String canDelete) {
        set(CAN_DELETE, canDelete);
        return this;
    }

    public SubscriptionsSettings setBitrate(String bitrate) {
		set(BITRATE, bitrate);
        return this;
    }

    public void update(Bundle extras) {
        // Hands the extras to the inherited applyValues, which decides which entries are written.
        applyValues(extras);
	}

	@Override
	public Bundle getBundle() {
		String[] projection = new String[] { "name", "value" };
		// Matches only the three subscription keys, so other registry entries under this authority
		// stay out of the bundle.
		String selection = "name=? OR name=? OR name=?";
        String[] selectionArgs = new String[] { MAX_ITEMS, CAN_DELETE, BITRATE };

		Uri uri = Registry.RegistryColumns.CONTENT_URI(authority);
        Cursor cursor = null;
		Bundle bundle = new Bundle();
		try {
			cursor = resolver.query(uri, projection, selection, selectionArgs, null);
			if(cursor!=null) {
				// On an empty result, moveToFirst leaves the cursor past the last row, so the loop
				// is skipped and an empty bundle is returned.
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					bundle.putString(cursor.getString(0), cursor.getString(1));
					cursor.moveToNext();
				}
            }
        }
        catch(Exception e) {
			// A query failure is logged, and the method returns whatever rows were gathered before
			// it.
			CnCLogger.Log.d("backplane getBundle exception: ", e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bundle;
    }

    public void resetDevice() {
        Bundle bundle = new Bundle();
        // The bundle's keys name the three settings handed to removeValues.
        bundle.putChar(MAX_ITEMS, 'r');
        bundle.putChar(CAN_DELETE, 'r');
        bundle.putChar(BITRATE, 'r');
        removeValues(bundle);
    }

	public void reset() {
		String[] selectionArgs = new String[] { MAX_ITEMS, CAN_DELETE, BITRATE };
		String selection = "name=? OR name=? OR name=?";
		deleteRows(selection, selectionArgs);
	}

	private void deleteRows(String selection, String[] selectionArgs) {
		try {
			// If taking the lock fails, the failure is logged and the delete still goes ahead.
			lock.lock();
		}
		catch (Exception e) {
			CnCLogger.Log.e("Lock Failed in registry doReset", e);
		}

		try {
			resolver.delete(Registry.RegistryColumns.CONTENT_URI(authority), selection, selectionArgs);
		}
		catch (IllegalArgumentException e) {
			CnCLogger.Log.e("removeOverrideValues(): delete issue ", e);
		}
		finally {
			try {
				// Unlocking runs in finally, so the lock is freed even when the delete throws; an
				// unlock error is logged, not propagated.
				lock.unlock();
			}
			catch (Exception e) {
				CnCLogger.Log.e("removeOverrideValues(): Exception unlocking mutex.  Gracefully handled and reported for tracking.", e);
			}
		}
	}
}
