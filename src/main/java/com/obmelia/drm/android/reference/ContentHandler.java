package com.obmelia.drm.android.reference;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Brings content descriptors into the storage folder {@link Constants#CONFIGURATION_CDESC_PATH}:
 * a single file given by a URI, or the descriptors of a zip archive. The work runs on a thread of
 * its own; the callback runs on the looper of the calling thread (or on that thread when it has
 * none).
 */
public class ContentHandler {

	private static final String TAG = "ContentHandler";

	/**
	 * Outcome of a retrieval.
	 */
	public interface OnCDescRetrieveFinishedCallback {
		/**
		 * @param inLoadedCustomCdescFileName path of the file written into the storage folder
		 */
		public void onRetrieveFinished(String inLoadedCustomCdescFileName);

		public void onRetrieveFailed(String inError);
	}

	/**
	 * Copies the file that the URI names (http, https or file scheme, or a plain path) into the
	 * storage folder under its own name; a file already there is kept as it is.
	 */
	public static void addCustomContent(final Uri uri, final OnCDescRetrieveFinishedCallback callback) {
		runInBackground(callback, new Task() {
			@Override
			public String run() throws IOException {
				String name = uri.getLastPathSegment();
				if (name == null || name.length() == 0) {
					throw new IOException("No file name in " + uri);
				}
				File target = new File(getStorageFolder(), new File(name).getName());

				String scheme = uri.getScheme();
				InputStream inputStream;
				if (scheme == null || scheme.equals("file")) {
					if (new File(uri.getPath()).getCanonicalFile().equals(target.getCanonicalFile())) {
						// Already in the storage folder: copying onto itself would empty it.
						return target.getPath();
					}
					inputStream = new FileInputStream(uri.getPath());
				} else if (scheme.equals("http") || scheme.equals("https")) {
					inputStream = new URL(uri.toString()).openStream();
				} else {
					throw new IOException("Unsupported URI scheme: " + scheme);
				}
				try {
					writeFile(inputStream, target);
				} finally {
					inputStream.close();
				}
				Log.d(TAG, "Content " + uri + " stored as " + target);
				return target.getPath();
			}
		});
	}

	/**
	 * Extracts the files of the zip archive into the storage folder (entries keep their file name
	 * only) and deletes the archive. The callback gets the storage folder.
	 */
	public static void unzipContent(final String zipFileName, final OnCDescRetrieveFinishedCallback callback) {
		runInBackground(callback, new Task() {
			@Override
			public String run() throws IOException {
				File folder = getStorageFolder();
				File zipFile = new File(zipFileName);
				ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
				int count = 0;
				try {
					ZipEntry entry;
					while ((entry = zipInputStream.getNextEntry()) != null) {
						if (!entry.isDirectory()) {
							writeFile(zipInputStream, new File(folder, new File(entry.getName()).getName()));
							count++;
						}
						zipInputStream.closeEntry();
					}
				} finally {
					zipInputStream.close();
				}
				if (count == 0) {
					throw new IOException("No content in " + zipFileName);
				}
				zipFile.delete();
				Log.d(TAG, count + " file(s) extracted from " + zipFileName);
				return folder.getPath();
			}
		});
	}

	private interface Task {
		String run() throws IOException;
	}

	private static void runInBackground(final OnCDescRetrieveFinishedCallback callback, final Task task) {
		Looper looper = Looper.myLooper();
		final Handler handler = (looper != null) ? new Handler(looper) : null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null;
				String error = null;
				try {
					result = task.run();
				} catch (Exception e) {
					Log.e(TAG, "Error retrieving content: " + e.getMessage(), e);
					error = "Error retrieving content: " + e.getMessage();
				}
				final String finalResult = result;
				final String finalError = error;
				Runnable report = new Runnable() {
					@Override
					public void run() {
						if (finalError != null) {
							callback.onRetrieveFailed(finalError);
						} else {
							callback.onRetrieveFinished(finalResult);
						}
					}
				};
				if (handler != null) {
					handler.post(report);
				} else {
					report.run();
				}
			}
		}, TAG).start();
	}

	private static File getStorageFolder() throws IOException {
		File folder = new File(Constants.CONFIGURATION_CDESC_PATH);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create " + folder);
		}
		return folder;
	}

	private static void writeFile(InputStream inputStream, File target) throws IOException {
		OutputStream outputStream = new FileOutputStream(target);
		try {
			Tools.copyStream(inputStream, outputStream);
		} finally {
			outputStream.close();
		}
	}
}
