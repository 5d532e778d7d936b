/*
 * Checks GalleryDao's path lookup, gallery list and newest and self-made cursors against four rows
 * that setUp adds through TestMedia. The expected results treat later-added rows as newer, so
 * own.jpg, added last, comes first.
 */
package kx.photo.editor.effect.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kx.photo.editor.effect.TestMedia;

/** GalleryDao's public queries against a MediaStore provider. */
@RunWith(RobolectricTestRunner.class)
public class GalleryDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TestMedia media;
    /**
     * Row ids by index: 0 camera.jpg, 1 empty.jpg, 2 other.jpg, 3 own.jpg. The assertions slice
     * this list by those indexes.
     */
    private final List<Long> ids = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        media = TestMedia.register();
        ids.add(media.add("camera.jpg", "", "Camera", 10));
        ids.add(media.add("empty.jpg", "", "Camera", 0));
        ids.add(media.add("other.jpg", "", "Download", 10));
        ids.add(media.add("own.jpg", TestMedia.SELF_MADE, "KXPhotoEditor", 10));
    }

    /**
     * Reads the _ID column in cursor order and closes the cursor, so each query's cursor is
     * released by the assertion that reads it.
     */
    private static List<Long> ids(Cursor cursor) {
        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndex(Media._ID)));
        }
        cursor.close();
        return ids;
    }

    private String path(String name) {
        return context.getExternalFilesDir(null) + "/" + name;
    }

    @Test
    public void picturePathOfPickedUri() {
        Intent picked = new Intent().setData(
                ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, ids.get(2)));
        assertEquals(path("other.jpg"), new GalleryDao().getPicturePath(picked, context.getContentResolver()));
        // Id 999 matches none of the four rows, so no path is expected.
        picked.setData(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, 999));
        assertNull(new GalleryDao().getPicturePath(picked, context.getContentResolver()));
    }

    @Test
    public void galleryKeepsNonEmptyCameraAndOwnAlbumsNewestFirst() {
        List<String> expected = new ArrayList<>();
        expected.add(path("own.jpg"));
        expected.add(path("camera.jpg"));
        // empty.jpg, added with 0, and other.jpg, in the Download album, are left out. own.jpg
        // leads as the newer row.
        assertEquals(expected, new GalleryDao().getGallery(context));
    }

    @Test
    public void newestHonoursLimitAndSelfMadeOnlyOwn() {
        // A limit of 2 over newest-first rows gives own.jpg then other.jpg. Reversed, that equals
        // ids[2..3], and the limit-3 loader likewise equals ids[1..3].
        assertEquals(ids.subList(2, 4), reversed(ids(GalleryDao.getNewestPictures(context, 2))));
        assertEquals(ids.subList(1, 4), reversed(ids(
                GalleryDao.createNewestCursorLoader(context, 3).loadInBackground())));
        // Both loaders must return only own.jpg, the one row added with TestMedia.SELF_MADE.
        assertEquals(ids.subList(3, 4),
                ids(GalleryDao.createSelfMakeIamgeCursorLoader(context).loadInBackground()));
        assertEquals(ids.subList(3, 4),
                ids(GalleryDao.createSupportSelfMakeIamgeCursorLoader(context).loadInBackground()));
    }

    private static List<Long> reversed(List<Long> list) {
        java.util.Collections.reverse(list);
        return list;
    }
}
