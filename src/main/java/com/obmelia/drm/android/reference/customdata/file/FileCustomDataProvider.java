package com.obmelia.drm.android.reference.customdata.file;

import android.util.Log;

import com.obmelia.drm.android.reference.Tools;
import com.obmelia.drm.android.reference.customdata.CustomDataProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>This is a {@link CustomDataProvider} implementation that reads custom data from an arbitrary file on disk.</p>
 *
 * <p>The custom data parameters to instruct this provider to look for the data in a particular file should be
 * formatted using the following markup:</p>
 *
 * <pre>{@code
 *     <CustomDataParameters>
 *         <FilePath>${File Path}</FilePath>
 *     </CustomDataParameters>
 * }</pre>
 *
 * <p>If no custom data parameters are provided, then the default file path will be used, which is
 * {@link FileCustomDataProvider#DEFAULT_FILE_PATH}.</p>
 */
public class FileCustomDataProvider implements CustomDataProvider {

	private static final String TAG = "FileCustomDataProvider";
	/**
	 * matches() must cover the whole string, and the pattern allows no whitespace between tags, so
	 * the indented layout in the class doc will not match. The "." does not cross line breaks. The
	 * greedy group runs to the last </FilePath>.
	 */
	private static final Pattern FILE_CUSTOM_DATA_VALUE_PATTERN = Pattern.compile("<CustomDataParameters><FilePath>(.*)</FilePath></CustomDataParameters>");
	/**
	 * Not final and read on every call, so reassigning it changes both the null-parameter default
	 * and the fallback file below.
	 */
	public static String DEFAULT_FILE_PATH = "/sdcard/obmelia/custom-data.txt";

	/**
	 * <p>This implementation will read data from an arbitrary file on disk specified in the custom data parameters.</p>
	 *
	 * <p>If no custom data parameters are provided, then the default file path will be used,
	 * which is {@link FileCustomDataProvider#DEFAULT_FILE_PATH}.</p>
	 *
	 * @param customDataParameters The custom data parameters, formatted using the markup indicated in the class description.
	 * @return The file content, or null if the parameters don't match or no file exists.
	 * @throws Exception if an error occurs that prevents further processing from occurring.
	 */
	@Override
	public String getCustomData(String customDataParameters) throws Exception {

		//Resort to default custom data parameters if they weren't supplied
		if (customDataParameters == null) {
			customDataParameters = "<CustomDataParameters><FilePath>" + DEFAULT_FILE_PATH + "</FilePath></CustomDataParameters>";
		}

		Matcher matcher = FILE_CUSTOM_DATA_VALUE_PATTERN.matcher(customDataParameters);
		if (matcher.matches()) {
			return getCustomDataInternal(matcher.group(1));
		}

		return null;
	}

	private String getCustomDataInternal(String requestedFilePath) throws IOException {

		log("Looking for custom data in file " + requestedFilePath);

		// A missing requested file falls back to the default file, so a custom path can still
		// return the default content. Null only when neither file exists.
		File f = new File(requestedFilePath);
		if (!f.exists()) {
			log("File " + requestedFilePath + " doesn't exist, trying the default file: " + DEFAULT_FILE_PATH);
			f = new File(DEFAULT_FILE_PATH);
			if (!f.exists()) {
				log("The default file: " + DEFAULT_FILE_PATH + " doesn't exist, returning NULL.");
				return null;
			}
		}

		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Tools.copyStream(bis, baos);
			baos.flush();
			// Bytes are decoded with the platform default charset.
			return new String(baos.toByteArray());
		} finally {
			bis.close();
		}
	}

	private void log(String msg) {
		// Any exception from Log.d is swallowed, so logging never aborts a lookup.
		try {
			Log.d(TAG, msg);
		} catch (Exception ex) {
			//Do nothing
		}
	}
}
