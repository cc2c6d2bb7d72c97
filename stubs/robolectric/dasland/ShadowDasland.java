/*
 * Stand-in for the absent native root-check library of com.obmelia.dasland.Dasland (dasl-android):
 * its two natives. It makes the one file check it can on this machine, an su binary in the usual
 * folders, sets the executable check's bit (4, as Dasland.getSecurityState reads it) when it finds
 * one, and reports what it found. The folders are a setting: the system property
 * "dasland.su.folders", a path-separator list, replaces the usual ones.
 */
package dasland;

import com.obmelia.dasland.Dasland;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;

@Implements(Dasland.class)
public class ShadowDasland {

	/** Bit of a failed executable check in the native result. */
	private static final int EXECUTABLE_CHECK_FAILED = 4;

	private static final String USUAL_SU_FOLDERS = "/system/bin:/system/xbin:/sbin:/system/sd/xbin:/system/bin/failsafe:/data/local/xbin:/data/local/bin:/data/local";

	private static String findSu() {
		StringBuilder found = new StringBuilder();
		for (String folder : System.getProperty("dasland.su.folders", USUAL_SU_FOLDERS).split(File.pathSeparator)) {
			File su = new File(folder, "su");
			if (su.isFile()) {
				found.append("su binary found: ").append(su.getPath()).append('\n');
			}
		}
		return found.toString();
	}

	@Implementation
	protected int nativeIsSecureDevice() {
		return findSu().isEmpty() ? 0 : EXECUTABLE_CHECK_FAILED;
	}

	@Implementation
	protected byte[] nativeReport() {
		String found = findSu();
		return (found.isEmpty() ? "no su binary found\n" : found).getBytes(StandardCharsets.UTF_8);
	}
}
