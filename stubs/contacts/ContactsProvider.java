/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps contact data rows and groups in an in-memory SQLite database, with the
 * contacts, e-mail and photo views built from the data rows, and runs the app's selections
 * unchanged. Tests register it with Robolectric.setupContentProvider and fill it through insert();
 * the app's manifest never names it.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import java.util.List;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Each data row carries its contact's display_name and photo_id. Id columns are INTEGER,
        // so ids compared quoted (contact_id='5') still match.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
                + " photo_id INTEGER, mimetype TEXT, data1 TEXT, data15 BLOB)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, account_name TEXT,"
                + " deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, MAX(display_name) AS display_name"
                + " FROM data GROUP BY contact_id");
        db.execSQL("CREATE VIEW emails AS SELECT * FROM data WHERE mimetype='" + Email.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW photo AS SELECT * FROM data WHERE mimetype='" + Photo.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    /**
     * The table or view is the URI's last path segment: data, groups, contacts, data/emails, or
     * contacts/ID/photo, which takes that contact's photo row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = path.get(path.size() - 1);
        if ("photo".equals(table)) {
            selection = "contact_id=?";
            selectionArgs = new String[] { path.get(1) };
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Rows go into data or groups, by the URI's last path segment. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app never updates contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app never deletes contacts");
    }
}
