/*
 * Represents one picture in the device's external media store. It holds the picture's store row
 * id, its file path and an optional width and height. It can build the picture's content Uri, or
 * remove both the store row and the file.
 */
package kx.photo.editor.effect.entity;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class ImageEntry {

	private int mId;
	private String mData; // 文件路径

	private int mWidth;
	private int mHeight;

	public ImageEntry(int id, String data) {
		mId = id;
		mData = data;
	}

	public int getId() {
		return mId;
	}

	public String getData() {
		return mData;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int mHeight) {
		this.mHeight = mHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int mWidth) {
		this.mWidth = mWidth;
	}

	/**
	 * Builds the content Uri by appending the decimal id to the external images collection, for
	 * example id 42 gives that collection's Uri followed by "/42".
	 */
	public Uri getContentUri() {
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + mId);
	}

	public boolean delete(Context c) {
		int id = getId();
		ContentResolver cr = c.getContentResolver();
		// The store row is removed first, whatever happens to the file. The result reflects only
		// the file: true when it no longer exists, otherwise whether File.delete succeeded.
		cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=" + id, null);
		File f = new File(mData);
		if (f.exists()) {
			return f.delete();
		}
		return true;
	}
}
