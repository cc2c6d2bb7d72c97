/*
 * Runs downloads from start to finish. Each test opens the advanced play screen on a loopback HLS
 * or Smooth Streaming source, ticks download-and-play and presses download. It then pumps the main
 * looper with runUntil, which records each distinct text of the download notification in mShown.
 * Assertions read that history, the agent's cache state for the content and the Settings and cache
 * management screens. setUp gives the agent a fresh temporary cache folder and binds the download
 * service; tearDown opens every segment gate, closes the stream and clears the static agent and
 * AgentUtils.configuration.
 */
package com.obmelia.drm.android.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelia.drm.android.reference.activities.AdvancedPlayActivity;
import com.obmelia.drm.android.reference.activities.CacheMediaManagementActivity;
import com.obmelia.drm.android.reference.activities.PlaybackInfo;
import com.obmelia.drm.android.reference.activities.PlayMediaXOPlayerActivityTest;
import com.obmelia.drm.android.reference.services.DownloadService;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drm.android.reference.xoplayer.activities.XOPlayerSettingsActivity;
import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.DRMCacheState;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.DRMAgentImpl;
import com.obmelia.drmagent.internal.download.SmoothStreamingServer;
import com.obmelia.drmagent.internal.exoplayer.HlsTestStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Downloads started from the app's advanced play screen, behind the activation check (a real agent
 * is marked initialised: the activation data stays absent), over loopback streams; the download
 * service's notifications, the cache management screen and Settings' cancel-all.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application mApplication;
	private HlsTestStream mStream;
	private DRMAgentImpl mAgent;
	private DownloadService mService;
	/** The texts the download notification showed, in order, each once. */
	private final List<String> mShown = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mApplication = RuntimeEnvironment.getApplication();
		mStream = new HlsTestStream();
		DRMAgentConfiguration configuration = new DRMAgentConfiguration();
		configuration.setContentCachePath(folder.newFolder("cache").getPath());
		// The configuration carries this test's temporary cache folder into the agent handed to
		// the app.
		mAgent = PlayMediaXOPlayerActivityTest.markAgentInitialised(configuration);
		mService = PlayMediaXOPlayerActivityTest.bindDownloadService();
	}

	@After
	public void tearDown() throws Exception {
		// Opening every gate first means no request handler is left parked on a latch when the
		// stream closes.
		for (CountDownLatch gate : mStream.gates.values()) {
			gate.countDown();
		}
		mStream.close();
		set(DRMAgentDelegate.class, null, "sDRMAgent", null);
		AgentUtils.configuration = null;
	}

	/**
	 * Writes a declared field by reflection, private or not; a null target writes a static field.
	 */
	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** The advanced play screen on the content: download and play checked, then the download button. */
	private void downloadFromTheAdvancedPlayScreen(URI uri, DRMContentFormat format) throws Exception {
		Intent intent = new Intent(mApplication, AdvancedPlayActivity.class);
		intent.putExtra(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO, new PlaybackInfo("Download", format, DRMScheme.CLEARTEXT, uri));
		AdvancedPlayActivity activity = Robolectric.buildActivity(AdvancedPlayActivity.class, intent).setup().get();
		final View checkBox = activity.findViewById(R.id.enableDownloadAndPlayCheckBox);
		// The check box becomes enabled once the screen has the content, so the loop waits for
		// that before clicking.
		runUntil("the content", () -> checkBox.isEnabled());
		checkBox.performClick();
		activity.findViewById(R.id.downloadButton).performClick();
		// The screen finishes after handing the download off, which shows the button was taken.
		assertTrue(activity.isFinishing());
	}

	/** Runs the main looper task by task, noting each new text of the download notification. */
	private void runUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// A 20 second wall-clock limit, not looper time; a timeout reports the notification texts
		// seen so far.
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + ": " + mShown, System.currentTimeMillis() < end);
			// With no task due, advancing the looper clock by 20 ms fires delayed tasks, and the
			// short sleep gives download threads real time to post their next update.
			if (looper.isIdle()) {
				looper.idleFor(Duration.ofMillis(20));
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
			// Reading after every step catches short-lived texts; a repeat of the last recorded
			// text is skipped, so a 50% text seen on three passes is recorded once.
			String text = notificationText();
			if (text != null && (mShown.isEmpty() || !mShown.get(mShown.size() - 1).equals(text))) {
				mShown.add(text);
			}
		}
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(2);
		// No notification under this id yet means nothing is recorded for this pass.
		if (notification == null) {
			return null;
		}
		// Applying the RemoteViews into a throwaway parent gives real TextViews to read status and
		// percentage from.
		View view = notification.contentView.apply(mApplication, new FrameLayout(mApplication));
		TextView percentage = (TextView) view.findViewById(R.id.cache_percentage_text);
		// The result joins ticker, status and the percentage only when it is visible, e.g.
		// "Content downloading: 1 of 2 segment(s) retrieved 50%".
		CharSequence status = ((TextView) view.findViewById(R.id.cache_status_text)).getText();
		// Empty until the download has started
		return status.length() == 0 ? null : notification.tickerText + ": " + status
				+ (percentage.getVisibility() == View.VISIBLE ? " " + percentage.getText() : "");
	}

	/**
	 * A prefix match over the whole history, so a text later replaced by another still counts.
	 */
	private boolean shown(String start) {
		for (String text : mShown) {
			if (text.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	private DRMCacheState cacheState() {
		// Keyed by the master playlist URI, the same URI the HLS downloads start from.
		return mAgent.getDownloadManager().getCacheState(mStream.masterUri());
	}

	@Test
	public void hlsDownloadCompletesAndTheCacheScreenListsAndClearsIt() throws Exception {
		downloadFromTheAdvancedPlayScreen(mStream.masterUri(), DRMContentFormat.HTTP_LIVE_STREAMING);
		runUntil("the completed notification", () -> shown("Download complete: Download completed with 2 of 2 segment(s) retrieved 100%"));
		// The first recorded text must be the 0% start; the 50% step after one of two segments
		// need only appear somewhere in the history.
		assertEquals("Content downloading: Download started with 0 of 2 segment(s) retrieved 0%", mShown.get(0));
		assertTrue(mShown.toString(), shown("Content downloading: 1 of 2 segment(s) retrieved 50%"));
		assertEquals("Background download initiated", ShadowToast.getTextOfLatestToast());

		// Settings -> manage cached media lists the content with its cached duration; clear empties it
		XOPlayerSettingsActivity settings = Robolectric.buildActivity(XOPlayerSettingsActivity.class).setup().get();
		settings.findViewById(R.id.button_manage_cached_media).performClick();
		Intent next = shadowOf(mApplication).getNextStartedActivity();
		assertEquals(CacheMediaManagementActivity.class.getName(), next.getComponent().getClassName());
		CacheMediaManagementActivity cache = Robolectric.buildActivity(CacheMediaManagementActivity.class, next).setup().get();
		ListView list = cache.getListView();
		// A single row, the only content cached in this test.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.cache_item_details)).getText().toString().startsWith("Duration/size: 8 sec/"));
		assertEquals("URL: " + mStream.masterUri(), ((TextView) row.findViewById(R.id.cache_item_url)).getText().toString());

		// The long click opens the clear question; after its positive button, idling the main
		// looper lets the list refresh before the count is read.
		row.performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(DRMCacheState.NONE, cacheState());
	}

	@Test
	public void cancelAllDownloadsInSettingsLeavesThemPartial() throws Exception {
		// The second segment waits until the test lets it go
		mStream.gates.put("/hls/low_1.ts", new CountDownLatch(1));
		downloadFromTheAdvancedPlayScreen(mStream.masterUri(), DRMContentFormat.HTTP_LIVE_STREAMING);
		// With low_1.ts held at its latch, the download cannot pass 1 of 2, so cancel-all always
		// finds it running.
		runUntil("the first segment", () -> shown("Content downloading: 1 of 2 segment(s) retrieved 50%"));

		XOPlayerSettingsActivity settings = Robolectric.buildActivity(XOPlayerSettingsActivity.class).setup().get();
		settings.findViewById(R.id.button_cancel_all_downloads).performClick();
		assertEquals(mApplication.getString(R.string.cancel_all_downloads), ShadowToast.getTextOfLatestToast());
		// The gate is still closed here; tearDown opens it when the test ends.
		runUntil("the stopped notification", () -> shown("Download stopped: Download stopped with "));
		// The first segment stays cached while the held second one never arrives, so the state is
		// PARTIAL and no completion was ever shown.
		assertEquals(DRMCacheState.PARTIAL, cacheState());
		assertTrue(mShown.toString(), !shown("Download complete"));
	}

	@Test
	public void aRefusedSegmentEndsInTheFailureNotification() throws Exception {
		// The stream answers 404 for the second segment's path only.
		mStream.status.put("/hls/low_1.ts", 404);
		downloadFromTheAdvancedPlayScreen(mStream.masterUri(), DRMContentFormat.HTTP_LIVE_STREAMING);
		runUntil("the failure notification", () -> shown("Download failed: Download failed with " + DRMError.CACHE_CONTENT_RETRIEVAL_ERROR));
		// Only COMPLETE is ruled out, so the test holds whether the failure leaves the cache empty
		// or partial.
		assertTrue(cacheState() != DRMCacheState.COMPLETE);
	}

	@Test
	public void smoothStreamingDownloadCompletes() throws Exception {
		// Its own loopback server, closed in finally because tearDown closes only the HLS stream.
		SmoothStreamingServer server = new SmoothStreamingServer();
		try {
			downloadFromTheAdvancedPlayScreen(server.manifestUri(), DRMContentFormat.SMOOTH_STREAMING);
			runUntil("the completed notification", () -> shown("Download complete: Download completed with 3 of 3 segment(s) retrieved 100%"));
			assertEquals(DRMCacheState.COMPLETE, mAgent.getDownloadManager().getCacheState(server.manifestUri()));
		} finally {
			server.close();
		}
	}

	@Test
	public void theClearQuestionOpenAtARotationActsOnTheNewCacheScreen() throws Exception {
		downloadFromTheAdvancedPlayScreen(mStream.masterUri(), DRMContentFormat.HTTP_LIVE_STREAMING);
		runUntil("the completed notification", () -> shown("Download complete: "));
		ActivityController<CacheMediaManagementActivity> controller = Robolectric.buildActivity(CacheMediaManagementActivity.class).setup();
		ListView list = controller.get().getListView();
		list.getAdapter().getView(0, null, list).performLongClick();

		// the device is rotated while the question is open
		controller.recreate();
		// The question still showing after the recreate must act on the new screen: clearing the
		// cache and emptying that screen's list.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DRMCacheState.NONE, cacheState());
		assertEquals(0, controller.get().getListView().getAdapter().getCount());
	}
}
