package me.solnovia.disco;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/** The phone's media store as the tests see it: a few images in two folders, served on "media". */
public class PhoneMediaStore extends ContentProvider {
    public static final String CAMERA = "/storage/emulated/0/DCIM/Camera/";
    public static final String SHOTS = "/storage/emulated/0/Pictures/Shots/";
    /** Newest first. */
    public static final String[] IMAGES = {CAMERA + "c.jpg", SHOTS + "b.png", CAMERA + "a.jpg"};

    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each created provider starts with just these
        // three rows.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, date_added INTEGER)");
        for (int i = 0; i < IMAGES.length; i++) {
            ContentValues row = new ContentValues();
            row.put("_data", IMAGES[i]);
            // The display name is everything after the last slash, so CAMERA + "c.jpg" becomes
            // "c.jpg".
            row.put("_display_name", IMAGES[i].substring(IMAGES[i].lastIndexOf('/') + 1));
            // The dates fall with the index (c.jpg 1000, b.png 999, a.jpg 998), so sorting by
            // date_added descending gives back the array order.
            row.put("date_added", 1000 - i);
            db.insert("images", null, row);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored and there is no grouping, so the caller's selection and sortOrder
        // alone decide which rows come back and in what order.
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
