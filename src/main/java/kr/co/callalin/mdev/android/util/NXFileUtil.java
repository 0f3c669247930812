/*
 * Turns a picked Uri into a File, and a file into Base64 text. Both use the shared copy loop and
 * close helper. Read failures are logged and give null instead of throwing.
 */
package kr.co.callalin.mdev.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.callalin.mdev.log.NXLog;

public class NXFileUtil {

	/**
	 * A file: Uri gives its own file; any other (a gallery's content: Uri) is copied into the cache
	 * folder under its display name. Null when it cannot be read.
	 */
	public static File uriToFile(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			// No copy is made, and the file need not exist.
			return new File(uri.getPath());
		}

		ContentResolver resolver = context.getContentResolver();
		// Used as the file name when the provider reports no display name.
		String name = uri.getLastPathSegment();
		Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst() && cursor.getString(0) != null) {
					name = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}

		// A cache file with the same name is overwritten, so two Uris with one display name share
		// a file.
		File file = new File(context.getCacheDir(), name);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = resolver.openInputStream(uri);
			out = new FileOutputStream(file);
			copy(in, out);
			return file;
		} catch (IOException e) {
			NXLog.error("uriToFile " + uri + " : " + e.getMessage());
			return null;
		} finally {
			// Both streams are closed even on failure. Close errors are printed, not thrown.
			close(in);
			close(out);
		}
	}

	/**
	 * The file's bytes as Base64 text (one line), or null when it cannot be read.
	 */
	public static String fileToString(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// The whole file is held in memory. Base64 grows it by about a third (3 bytes become 4
			// characters), and NO_WRAP leaves out line breaks.
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			NXLog.error("fileToString " + file + " : " + e.getMessage());
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Copies until end of stream. It closes neither stream; the caller does.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private static void close(Closeable closeable) {
		// Accepts null so that finally blocks can pass streams that were never opened.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
