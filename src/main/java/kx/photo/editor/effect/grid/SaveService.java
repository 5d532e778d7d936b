/*
 * Clients bind, take the service from LocalBinder, set a listener and call addImage. Each call
 * raises a pending count and queues a job on a single-thread executor, so saves run one at a time
 * in call order; the job compresses the bitmap into a new file, inserts a MediaStore row and posts
 * back to the main looper, where the count drops and the listener gets the row's Uri. Every change
 * of the count tells the listener whether MAX_QUEUE_SIZE or more saves are pending.
 */
package kx.photo.editor.effect.grid;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service that saves the collages handed to it, one after another off the main thread,
 * and adds each to MediaStore as one of the app's own pictures.
 */
public class SaveService extends Service {
    private static final String TAG = "SaveService";
    /** The description that GalleryDao's self-made queries select. */
    private static final String SELF_MADE_DESCRIPTION = "Made by coocent.";
    /**
     * Full means four or more saves pending: with three pending it reports false, and the fourth
     * addImage reports true until one of them finishes.
     */
    private static final int MAX_QUEUE_SIZE = 4;

    private final IBinder mBinder = new LocalBinder();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Completion callbacks are always posted here, so the listener hears onBitmapSaved on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private SaveServiceListener mListener;
    private int mQueueSize = 0;

    public interface SaveServiceListener {
        void onQueueStatus(boolean full);

        void onBitmapSaved(Uri uri, String type);
    }

    public class LocalBinder extends Binder {
        public SaveService getSaveService() {
            return SaveService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets the queued saves finish but accepts no new jobs.
        mExecutor.shutdown();
    }

    public void setListener(SaveServiceListener listener) {
        mListener = listener;
    }

    /**
     * Queues the bitmap; once it is written into dir and added to MediaStore the listener hears
     * onBitmapSaved on the main thread, with a null Uri when saving failed.
     */
    public void addImage(final Bitmap bitmap, final Bitmap.CompressFormat format,
            final int quality, final String dir, final ContentResolver cr) {
        // Counted before queuing, so the listener hears the queue is full as soon as the save that
        // fills it is added.
        changeQueueSize(1);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The format name gives the MIME type, e.g. JPEG becomes image/jpeg, and the file
                // extension is later cut from it.
                final String type = "image/" + format.name().toLowerCase(Locale.US);
                final Uri uri = save(bitmap, format, quality, dir, cr, type);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The count also drops when saving failed, so a failed save frees its
                        // place in the queue.
                        changeQueueSize(-1);
                        if (mListener != null) {
                            mListener.onBitmapSaved(uri, type);
                        }
                    }
                });
            }
        });
    }

    private void changeQueueSize(int delta) {
        mQueueSize += delta;
        if (mListener != null) {
            mListener.onQueueStatus(mQueueSize >= MAX_QUEUE_SIZE);
        }
    }

    private static Uri save(Bitmap bitmap, Bitmap.CompressFormat format, int quality,
            String dir, ContentResolver cr, String type) {
        File folder = new File(dir);
        // If the folder cannot be made, createTempFile below throws IOException and the save
        // returns null.
        folder.mkdirs();
        try {
            String extension = type.substring(type.indexOf('/') + 1);
            // createTempFile puts a generated number between prefix and suffix and returns a file
            // that did not exist before, so saves into one folder do not overwrite each other.
            File file = File.createTempFile("IMG_", "." + extension, folder);
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(format, quality, out);
            } finally {
                // Closed in finally so the file handle is released even when compress throws.
                out.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.MIME_TYPE, type);
            values.put(MediaStore.Images.Media.DESCRIPTION, SELF_MADE_DESCRIPTION);
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IOException e) {
            Log.e(TAG, "saving the collage failed", e);
            return null;
        }
    }
}
