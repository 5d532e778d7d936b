package kx.photo.editor.effect;

import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its pictures.
 */
public class config {

    /**
     * The app's "KXPhotoEditor" folder on external storage, which the camera writes into.
     */
    public static String getPath() {
        return new File(Environment.getExternalStorageDirectory(), "KXPhotoEditor")
                .getAbsolutePath();
    }
}
