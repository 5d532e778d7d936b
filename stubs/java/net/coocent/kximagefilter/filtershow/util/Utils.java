/*
 * Stand-in for the filter editor's Utils (net.coocent.kximagefilter.filtershow.util), which is
 * not served: only the folder that the app saves its pictures into.
 */
package net.coocent.kximagefilter.filtershow.util;

import android.os.Environment;

import java.io.File;

public class Utils {
    public static final String DEFAULT_SAVE_PATH = new File(
            Environment.getExternalStorageDirectory(), "KXPhotoEditor").getAbsolutePath();
}
