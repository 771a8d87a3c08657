package com.valtavia.phonesignalnotifier;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Shares the ReceptionNetworkDatabase table (signal samples) between the service, which writes
 * them, and StatisticsActivity, which draws them. Selections and their arguments are passed
 * through to SQLite as the caller gives them.
 */
public class ReceptionNetworkContentProvider extends ContentProvider {
	private static final String TABLE_RECEPTIONNETWORK = "ReceptionNetworkDatabase";
	public static final Uri CONTENT_URI = Uri.parse("content://com.valtavia.phonesignalnotifier.receptionnetwork/" + TABLE_RECEPTIONNETWORK);

	private ReceptionNetworkDatabaseOpenHelper gDBhelper;

	@Override
	public boolean onCreate() {
		gDBhelper = new ReceptionNetworkDatabaseOpenHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = gDBhelper.getReadableDatabase().query(TABLE_RECEPTIONNETWORK, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = gDBhelper.getWritableDatabase().insert(TABLE_RECEPTIONNETWORK, null, values);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = gDBhelper.getWritableDatabase().update(TABLE_RECEPTIONNETWORK, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = gDBhelper.getWritableDatabase();
		// A null selection deletes every row; SQLite reports the count only with a where clause.
		int count = db.delete(TABLE_RECEPTIONNETWORK, selection == null ? "1" : selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.valtavia." + TABLE_RECEPTIONNETWORK;
	}
}
