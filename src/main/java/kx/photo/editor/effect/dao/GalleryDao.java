/*
 * Queries the device MediaStore for images. It can resolve a picker result to a file path, list
 * camera and app-album images as paths, and build cursors or CursorLoaders over the external
 * images table sorted newest first. The two path-returning methods close their own cursors.
 * getNewestPictures leaves closing to the caller, and the loader factories leave the cursor to the
 * loader.
 */
package kx.photo.editor.effect.dao;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import java.util.ArrayList;
import java.util.List;

public class GalleryDao {

	/**
	 * Reads the DATA column of the first row for the image URI in the picker result; null when
	 * there is no such row or column.
	 */
	public String getPicturePath(Intent data, ContentResolver cr) {
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = cr.query(selectedImage, filePathColumn, null, null,
				null);
		String picturePath = null;
		try {
			// The finally block closes the cursor even when reading the row throws.
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (columnIndex != -1) {
					picturePath = cursor.getString(columnIndex);
				}
			}
		} finally {
			cursor.close();
		}
		return picturePath;
	}

	public List<String> getGallery(Context context) {
		List<String> imgUrls = new ArrayList<String>();
		String[] projection = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cur = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, MediaStore.Images.Media.DATE_ADDED + " desc");
		// Walks every row in sort order; matching rows keep that order in the returned list.
		while (cur.moveToNext()) {
			String albumName = cur
					.getString(cur
							.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
			int size = cur.getInt(cur
					.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
			// only non-empty images from the camera folder or the app's own folder
			if (("Camera".equals(albumName) || "KXPhotoEditor"
					.equals(albumName)) && size > 0) {
				String img = cur
						.getString(cur
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				imgUrls.add(img);
			}
		}
		cur.close();
		return imgUrls;
	}

	/**
	 * The limit is appended to the sort order: limit 10 gives the sort order "_id DESC limit 10",
	 * so at most the ten rows with the highest ids come back, with all columns; the caller must
	 * close the cursor.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static Cursor getNewestPictures(Context context, int limit) {
		return context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null,
				null,
				null,
				"_id DESC limit " + limit);
	}

	/**
	 * Same query as getNewestPictures, but run by a support CursorLoader, which owns and closes
	 * the cursor it delivers.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static CursorLoader createNewestCursorLoader(Context context,
			int limit) {
		return new CursorLoader(
				context,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null,
				null,
				null,
				"_id DESC limit " + limit);
	}

	/**
	 * Loads only images whose DESCRIPTION column equals the fixed marker string, highest id first.
	 */
	public static CursorLoader createSelfMakeIamgeCursorLoader(Context context) {
		return new CursorLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DESCRIPTION + " =? ", new String[] { "Made by coocent." }, "_id DESC");
	}

	/**
	 * Builds the same loader as createSelfMakeIamgeCursorLoader.
	 */
	public static CursorLoader createSupportSelfMakeIamgeCursorLoader(Context context) {
		return new CursorLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DESCRIPTION + " =? ", new String[] { "Made by coocent." }, "_id DESC");
	}


}
