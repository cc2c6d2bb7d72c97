/*
 * Checks the app's DRM log in two ways. The first lets the application start its download service
 * and expects the agent's refusal of the activation data as the last ERROR entry. The second feeds
 * entries to the provider directly. A batch that arrives while the result of getLastLogs is being
 * iterated must neither break that iteration nor be missing from the next read.
 */
package com.obmelia.drm.android.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obmelia.drm.android.reference.services.DownloadService;
import com.obmelia.drm.android.reference.tools.DRMLogProvider;
import com.obmelia.drmagent.DRMLogCallback.DRMLogEntry;
import com.obmelia.drmagent.DRMLogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start (the application, then the download service it starts, as the host does) leaves
 * the agent's refusal of the activation data in the app's DRM log.
 */
@RunWith(RobolectricTestRunner.class)
public class DRMLogTest {

	@Test
	public void theStartLeavesTheActivationRefusalInTheDrmLog() {
		Application application = RuntimeEnvironment.getApplication();
		// Set before the service is built, so the native libraries are looked up under
		// target/native.
		application.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
		// The application started this service on its own during Robolectric's setup; the test
		// only takes that intent and builds the service from it.
		Intent service = shadowOf(application).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, service).create();

		List<DRMLogEntry> logs = DRMLogProvider.getInstance().getLastLogs();
		DRMLogEntry last = logs.get(logs.size() - 1);
		assertEquals(DRMLogLevel.ERROR, last.mLogLevel);
		assertTrue(last.mMessage, last.mMessage.contains("RAD_PARSE_ERROR"));
	}

	@Test
	public void aBatchArrivingWhileTheLastLogsAreReadLeavesTheReadListWhole() {
		DRMLogProvider provider = DRMLogProvider.getInstance();
		provider.processDRMLogEntries(Arrays.asList(entry("first"), entry("second")));
		List<DRMLogEntry> read = new ArrayList<DRMLogEntry>();
		// If the provider's new batch changed this list mid-loop, the loop would either throw
		// ConcurrentModificationException or read on past "second"; the assertion below rules out
		// both.
		for (DRMLogEntry entry : provider.getLastLogs()) {
			read.add(entry);
			// the agent delivers its next batch while the list is read
			provider.processDRMLogEntries(Arrays.asList(entry("next")));
		}
		assertEquals("second", read.get(read.size() - 1).mMessage);
		// A fresh read after the loop must end with the batch delivered during it.
		List<DRMLogEntry> logs = provider.getLastLogs();
		assertEquals("next", logs.get(logs.size() - 1).mMessage);
	}

	private static DRMLogEntry entry(String message) {
		DRMLogEntry entry = new DRMLogEntry();
		entry.mLogLevel = DRMLogLevel.INFO;
		entry.mMessage = message;
		return entry;
	}
}
