/*
 * Serves as the device's media store for the export test. insert hands out a new numbered uri, and
 * openFile maps that number to a file in the cache directory, creating it on open, so whatever the
 * exporter writes lands on disk. update, query, getType and delete give fixed answers. Refusing
 * returns null from insert, so no uri is ever handed out.
 */
package com.dorvalia.ezclocking;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** The device's media store for the export tests: each inserted image is kept in a file. */
public class MediaStoreProvider extends ContentProvider {
	/**
	 * Last id handed out. It starts at 0, so the first insert returns id 1.
	 */
	private int count;

	/**
	 * The id is parsed from the uri's last segment. A uri without a numeric id makes parseId
	 * throw.
	 */
	static File file(android.content.Context context, Uri uri) {
		return new File(context.getCacheDir(), "media-" + ContentUris.parseId(uri));
	}

	/** A media store that keeps no image, as when storage is refused. */
	public static class Refusing extends MediaStoreProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// A null uri is what the exporter gets back when nothing is kept.
			return null;
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, ++count);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// MODE_CREATE is added to whatever mode is asked for, so the first open of a new id
		// creates its file instead of failing.
		return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 1;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}
}
