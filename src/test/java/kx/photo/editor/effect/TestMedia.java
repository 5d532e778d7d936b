/*
 * Robolectric routes ContentResolver calls for the media authority to this provider, whose
 * onCreate builds an in-memory SQLite images table with the columns the app reads. where turns an
 * item Uri into an _id condition, so query, delete and update work on both the whole table and a
 * single row. Tests add rows backed by real JPEG files through add, check the table directly with
 * count, and use waitUntil to let loaders, executors and main-thread posts finish.
 */
package kx.photo.editor.effect;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the device's MediaStore images table, which Robolectric lacks, as a small provider
 * for authority "media" over SQLite; and a wait for work that the app hands to other threads.
 */
public class TestMedia extends ContentProvider {
    /**
     * The same description that SaveService gives its rows, marking a row as one of the app's own
     * pictures.
     */
    public static final String SELF_MADE = "Made by coocent.";
    private SQLiteDatabase db;

    public static TestMedia register() {
        return Robolectric.setupContentProvider(TestMedia.class, "media");
    }

    /** Writes a one-colour JPEG picture file. */
    public static File jpeg(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Adds a picture file and its row; returns the row's id. */
    public long add(String name, String description, String bucket, int size) throws Exception {
        File file = jpeg(name);
        ContentValues v = new ContentValues();
        v.put(Media.DATA, file.getPath());
        v.put(Media.DESCRIPTION, description);
        v.put(Media.BUCKET_DISPLAY_NAME, bucket);
        v.put(Media.SIZE, size);
        // nanoTime grows within one run, so a row added later always has the larger date_added.
        v.put(Media.DATE_ADDED, System.nanoTime());
        return ContentUris.parseId(insert(Media.EXTERNAL_CONTENT_URI, v));
    }

    public int count(String selection) {
        // Reads the table directly, bypassing the Uri handling of query; the selection is raw SQL
        // such as _id=3.
        Cursor c = db.query("images", null, selection, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds. Each round runs the main looper's pending work, so posted
        // callbacks and loader results arrive, then sleeps briefly so background threads can
        // progress; a condition already true returns at once without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each registration starts with an empty
        // table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, description TEXT,"
                + " mime_type TEXT, bucket_display_name TEXT, _size INTEGER, date_added INTEGER)");
        return true;
    }

    private static String where(Uri uri, String selection) {
        String id = uri.getPathSegments().size() > 3 ? "_id=" + uri.getLastPathSegment() : null;
        if (id == null || selection == null) {
            return id == null ? selection : id;
        }
        // With both present, _id=5 and the selection description=? become _id=5 AND
        // (description=?), the parentheses keeping an OR in the selection from escaping the id
        // check.
        return id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        return db.query("images", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Whatever Uri was given, the result is the images URI with the new row's id appended.
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI,
                db.insert("images", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("images", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("images", values, where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
