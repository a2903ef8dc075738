/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which can't be had
 * under Robolectric. It keeps ContactsContract.Data rows in an in-memory SQLite table and answers
 * queries with the projection, selection and sort order it is given. The tests and the README's
 * start command register it with Robolectric.setupContentProvider.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProviderStub extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		// Columns as ContactsContract names them: display_name (DISPLAY_NAME_PRIMARY), data1
		// (Phone.NUMBER), data4 (Phone.NORMALIZED_NUMBER), lookup (LOOKUP_KEY).
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, "
				+ "display_name TEXT, mimetype TEXT, data1 TEXT, data4 TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, db.insert("data", null, values));
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("data", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("data", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
