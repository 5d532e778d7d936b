package kx.photo.editor.effect.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * A new .jpg file name from the current time, to the millisecond, e.g.
     * IMG_20261216_123456_789.jpg.
     */
    public static String getPhotoFileName() {
        SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss_SSS'.jpg'",
                Locale.US);
        return format.format(new Date());
    }
}
