/*
 * Serves an in-memory SQLite images table under the MediaStore authority, so app code that queries
 * Media.EXTERNAL_CONTENT_URI gets back the rows the tests add. install() must run before add().
 * add() writes a one-colour PNG into the cache directory, inserts its row through the content
 * resolver, and registers the file's bytes with the resolver's shadow, which is where the app's
 * image loads read from. uri() builds the item URI that the app loads, and idleUntil() lets a test
 * wait for decoding that runs off the main thread.
 */
package jp.co.dorrario.android.app.quick.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** MediaStore's images table for the tests: Robolectric serves no MediaStore provider. */
public class FakeMediaStore extends ContentProvider {
    private SQLiteDatabase db;
    /**
     * The counter is never reset here, so each add() gets a DATE_ADDED larger than every add()
     * before it: the first gets 1, the second 2, and so on. Sorting by date_added therefore
     * follows the order of the add() calls.
     */
    private static long clock;

    /**
     * Each call registers a fresh provider, and its onCreate() builds a new, empty table.
     */
    static void install() {
        Robolectric.setupContentProvider(FakeMediaStore.class, android.provider.MediaStore.AUTHORITY);
    }

    /** A w x h image of one colour in the bucket, added after the ones before it. */
    static long add(int bucketId, String bucketName, int color, int w, int h) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // createTempFile() picks a unique name, so images added in turn never overwrite each
        // other's file.
        File file = File.createTempFile("img", ".png", context.getCacheDir());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(Media.BUCKET_ID, bucketId);
        values.put(Media.BUCKET_DISPLAY_NAME, bucketName);
        values.put(Media.DATA, file.getPath());
        values.put(Media.DATE_ADDED, ++clock);
        Uri uri = context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        // Robolectric's ParcelFileDescriptor cannot close on Java 17 without --add-opens: the
        // image bytes are served through the resolver's shadow instead of openFile.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (IOException e) { throw new RuntimeException(e); }
        });
        // insert() below appends the SQLite row id to the URI, and parseId() reads that id back.
        return ContentUris.parseId(uri);
    }

    static String uri(long id) {
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id).toString();
    }

    /** Runs the main looper until done holds: the fetcher decodes on its own threads. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give about five seconds before the AssertionError. Each round idles
        // the looper so that results posted by worker threads reach their views.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lives as long as this provider.
        db = SQLiteDatabase.create(null);
        // The column names match the Media constants that add() uses, so the app's projections,
        // selections and sort orders resolve against this table.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id INTEGER,"
                + " bucket_display_name TEXT, _data TEXT, date_added INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The URI is ignored, so every query reads the one table, with no GROUP BY or HAVING.
        return db.query("images", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("images", null, values));
    }

    @Override
    public String getType(Uri uri) { return null; }

    /**
     * update and delete change nothing and report 0 rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }
}
