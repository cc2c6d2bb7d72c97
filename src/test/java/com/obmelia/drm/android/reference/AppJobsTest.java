/*
 * Drives the app's activities and download service under Robolectric, from the launcher through
 * import, adding URLs, settings, licence acquisition and downloads. Checks are made on started
 * intents, toasts, dialogs and the texts shown in Home's lists. Descriptors are written into the
 * folder named by Constants.CONFIGURATION_CDESC_PATH, and content and licence answers come from a
 * loopback com.sun HttpServer. setUp records the folder's names, and tearDown deletes every name
 * added since, every file listed in mWritten, and the server. Tests that use serverUrl must start
 * the server first, because the URL carries the server's bound port.
 */
package com.obmelia.drm.android.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmelia.drm.android.reference.activities.AddURLActivity;
import com.obmelia.drm.android.reference.activities.HomeActivity;
import com.obmelia.drm.android.reference.activities.LauncherActivity;
import com.obmelia.drm.android.reference.activities.LicenseAcquisitionActivity;
import com.obmelia.drm.android.reference.activities.PlayMediaXOPlayerActivityTest;
import com.obmelia.drm.android.reference.activities.PlaybackInfo;
import com.obmelia.drm.android.reference.entitlements.URLRewritingPlayReadyEntitlementDelegate;
import com.obmelia.drm.android.reference.services.DownloadService;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drm.android.reference.xoplayer.activities.XOPlayerSettingsActivity;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.entitlements.EntitlementRequest;
import com.obmelia.drmagent.entitlements.EntitlementResponse;
import com.obmelia.drmagent.internal.DRMAgentImplTest;
import com.obmelia.drmagent.internal.exoplayer.HlsTestStream;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's jobs from the launcher on, through the app as it is joined. The storage folder is
 * /sdcard/obmelia/ of the host, as the code names it; each test removes what it wrote there.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	/**
	 * This is a real folder of the host, shared with anything else that writes there, so tests
	 * remove only what they added.
	 */
	private final File mFolder = new File(Constants.CONFIGURATION_CDESC_PATH);
	/**
	 * Files a test wrote itself, including temp files outside mFolder that the folder scan in
	 * tearDown would miss.
	 */
	private final List<File> mWritten = new ArrayList<File>();
	/**
	 * Names present before the test; tearDown keeps these and deletes any others.
	 */
	private Set<String> mBefore;
	/**
	 * At most one server per test; tearDown stops it if one was started.
	 */
	private HttpServer mServer;
	private Application mApplication;

	@Before
	public void setUp() {
		mApplication = RuntimeEnvironment.getApplication();
		// Points the application's native library folder at the build's target/native directory.
		mApplication.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
		// Granted so code that checks for storage permission goes on to write.
		shadowOf(mApplication).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// mkdirs comes first because File.list returns null for a missing folder, and
		// Arrays.asList(null) would throw.
		mFolder.mkdirs();
		mBefore = new HashSet<String>(Arrays.asList(mFolder.list()));
	}

	@After
	public void tearDown() {
		// This scan catches files the app wrote into the folder, such as imported copies and
		// descriptors made by Add URL.
		for (String name : mFolder.list()) {
			if (!mBefore.contains(name)) {
				new File(mFolder, name).delete();
			}
		}
		for (File file : mWritten) {
			file.delete();
		}
		if (mServer != null) {
			// A delay of 0 stops the server at once, without waiting for open exchanges.
			mServer.stop(0);
		}
	}

	@Test
	public void launcherReachesHome() throws Exception {
		final List<String> resumed = new ArrayList<String>();
		// Records the simple class name of each activity as it resumes, to show which screens
		// actually came to the front.
		mApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(android.app.Activity activity) {
				resumed.add(activity.getClass().getSimpleName());
			}

			public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {
			}

			public void onActivityStarted(android.app.Activity activity) {
			}

			public void onActivityPaused(android.app.Activity activity) {
			}

			public void onActivityStopped(android.app.Activity activity) {
			}

			public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState) {
			}

			public void onActivityDestroyed(android.app.Activity activity) {
			}
		});
		// setup runs create, start and resume; settle then runs the launcher's delayed move on.
		Robolectric.buildActivity(LauncherActivity.class).setup();
		settle();
		// The splash resumes like any screen (its onResume calls through to super.onResume()).
		assertEquals(Arrays.asList("LauncherActivity"), resumed);
		Intent next = shadowOf(mApplication).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// The launch intent has no data URI, so nothing was imported and no new descriptor path is
		// passed on.
		assertFalse(next.hasExtra(LauncherActivity.EXTRA_NEW_CDESC));
	}

	@Test
	public void homeListsStoredDescriptorsAndOneImportedByTheLauncher() throws Exception {
		writeDescriptor(new File(mFolder, "h9-a.cdesc"), "H9 stored HLS", "http://127.0.0.1/a.m3u8", "HTTP_LIVE_STREAMING");
		writeDescriptor(new File(mFolder, "h9-b.cdesc"), "H9 stored DASH", "http://127.0.0.1/b.mpd", "MPEG_DASH");
		// The stream type names no known format, so this descriptor must not appear in any list.
		writeDescriptor(new File(mFolder, "h9-c.cdesc"), "H9 broken", "http://127.0.0.1/c.mpd", "NO_SUCH_FORMAT");
		// This file is created outside the folder, so the launcher has to import it.
		File outside = File.createTempFile("h9-import", ".cdesc");
		writeDescriptor(outside, "H9 imported", "http://127.0.0.1/c.ism", "SMOOTH_STREAMING");

		Intent launch = new Intent(mApplication, LauncherActivity.class).setData(Uri.fromFile(outside));
		Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		settle();
		Intent home = shadowOf(mApplication).getNextStartedActivity();
		// The import copies the file into mFolder under the same name and passes the copy's path
		// to Home.
		assertEquals(new File(mFolder, outside.getName()).getPath(), home.getStringExtra(LauncherActivity.EXTRA_NEW_CDESC));

		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		assertTrue(texts(activity.findViewById(R.id.content_list_hls)).contains("H9 stored HLS"));
		assertTrue(texts(activity.findViewById(R.id.content_list_dash)).contains("H9 stored DASH"));
		assertTrue(texts(activity.findViewById(R.id.content_list_ss)).contains("H9 imported"));
		// The broken descriptor is checked against the miscellaneous list, where an unknown format
		// might otherwise land.
		assertFalse(texts(activity.findViewById(R.id.content_list_miscellaneous)).contains("H9 broken"));
	}

	@Test
	public void importOfADescriptorAlreadyInTheFolderKeepsIt() throws Exception {
		File stored = new File(mFolder, "h16-kept.cdesc");
		writeDescriptor(stored, "H16 kept", "http://127.0.0.1/k.m3u8", "HTTP_LIVE_STREAMING");
		// The length is kept so the test can show that importing a file onto itself leaves it
		// whole.
		long length = stored.length();

		Intent launch = new Intent(mApplication, LauncherActivity.class).setData(Uri.fromFile(stored));
		Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		settle();
		Intent home = shadowOf(mApplication).getNextStartedActivity();
		// The path passed on is the file's own path, since it already lies in the folder.
		assertEquals(stored.getPath(), home.getStringExtra(LauncherActivity.EXTRA_NEW_CDESC));
		assertEquals(length, stored.length());
		Robolectric.buildActivity(HomeActivity.class, home).setup();
		// Home reports the imported descriptor by its title once it is created with that path.
		assertEquals("Content added: H16 kept", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launcherStaysOnAFailedImport() throws Exception {
		// No file exists at this path, so the import fails.
		Intent launch = new Intent(mApplication, LauncherActivity.class).setData(Uri.parse("file:///nonexistent/h9.cdesc"));
		Robolectric.buildActivity(LauncherActivity.class, launch).setup();
		settle();
		// No activity is started: the launcher stays in front and shows the error as a toast.
		assertNull(shadowOf(mApplication).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error retrieving content: "));
	}

	@Test
	public void addUrlCreatesADescriptorThatHomeLists() throws Exception {
		startServer("/h9/live.m3u8", "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
		// The ".m3u8" URL gives a known extension, so no format dialog appears and the click
		// creates the descriptor directly.
		AddURLActivity addUrl = (AddURLActivity) openFromHomeMenu(R.id.add_streaming_url);
		((EditText) addUrl.findViewById(R.id.add_url_title)).setText("H9 added");
		((TextView) addUrl.findViewById(R.id.add_url)).setText(serverUrl("/h9/live.m3u8"));
		addUrl.findViewById(R.id.btn_create_cdesc).performClick();
		assertEquals("\nContent created\n", ShadowToast.getTextOfLatestToast());

		// A new Home instance reads the folder again, so the new descriptor shows up there.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(texts(home.findViewById(R.id.content_list_hls)).contains("H9 added"));
	}

	@Test
	public void addUrlRefusesAnEmptyUrl() throws Exception {
		AddURLActivity addUrl = Robolectric.buildActivity(AddURLActivity.class).setup().get();
		((Spinner) addUrl.findViewById(R.id.add_url_format_spinner)).setSelection(2);
		addUrl.findViewById(R.id.btn_create_cdesc).performClick();
		// The extension is not known, so the format is confirmed first.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's handler posts its work, and idle runs it before the toast is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("\nError accessing URL\n", ShadowToast.getTextOfLatestToast());
		// Comparing against the snapshot from setUp shows no file was added for the refused URL.
		assertEquals(mBefore, new HashSet<String>(Arrays.asList(mFolder.list())));
	}

	@Test
	public void addUrlWritesACffDescriptorForACffUrl() throws Exception {
		// The server answers with a single byte; no format is chosen, and the descriptor is listed
		// under miscellaneous.
		startServer("/h21/movie.uvu", new byte[] { 0 });
		AddURLActivity addUrl = Robolectric.buildActivity(AddURLActivity.class).setup().get();
		((EditText) addUrl.findViewById(R.id.add_url_title)).setText("H21 CFF");
		((TextView) addUrl.findViewById(R.id.add_url)).setText(serverUrl("/h21/movie.uvu"));
		addUrl.findViewById(R.id.btn_create_cdesc).performClick();
		assertEquals("\nContent created\n", ShadowToast.getTextOfLatestToast());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(texts(home.findViewById(R.id.content_list_miscellaneous)).contains("H21 CFF"));
	}

	@Test
	public void addUrlKeepsAQueryAndMarkupInTheDescriptor() throws Exception {
		startServer("/h21/live.m3u8", "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
		AddURLActivity addUrl = Robolectric.buildActivity(AddURLActivity.class).setup().get();
		((EditText) addUrl.findViewById(R.id.add_url_title)).setText("H21 <Q&A>");
		((TextView) addUrl.findViewById(R.id.add_url)).setText(serverUrl("/h21/live.m3u8?a=1&b=2"));
		// HLS; the query hides the extension, so the format is confirmed first
		((Spinner) addUrl.findViewById(R.id.add_url_format_spinner)).setSelection(2);
		addUrl.findViewById(R.id.btn_create_cdesc).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("\nContent created\n", ShadowToast.getTextOfLatestToast());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(texts(home.findViewById(R.id.content_list_hls)).contains("H21 <Q&A>"));
	}

	@Test
	public void addUrlGivesUpOnAHostThatNeverAnswers() throws Exception {
		// accepts connections (the backlog) and never answers; closed after 10 s at the latest
		final ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// This fallback closes the socket after 10 s in case the app never gives up.
		Thread closer = new Thread(() -> {
			try {
				Thread.sleep(10000);
				silent.close();
			} catch (Exception e) {
				// the test has ended
			}
		});
		try {
			AddURLActivity addUrl = Robolectric.buildActivity(AddURLActivity.class).setup().get();
			((TextView) addUrl.findViewById(R.id.add_url)).setText("http://127.0.0.1:" + silent.getLocalPort() + "/h21/live.m3u8");
			// The closer is started only just before the click, so its 10 s start counting there.
			closer.start();
			long start = System.currentTimeMillis();
			// performClick runs synchronously, so the app's own timeouts must give up in under 6 s
			// for this assertion to pass.
			addUrl.findViewById(R.id.btn_create_cdesc).performClick();
			assertTrue(System.currentTimeMillis() - start < 6000);
			assertEquals("\nError accessing URL\n", ShadowToast.getTextOfLatestToast());
		} finally {
			// Interrupting wakes the closer's sleep and it exits; closing here ends the listening
			// socket at once.
			closer.interrupt();
			silent.close();
		}
	}

	@Test
	public void aTapOnTheSplashKeepsTheImportedDescriptor() throws Exception {
		File outside = File.createTempFile("h21-import", ".cdesc");
		writeDescriptor(outside, "H21 imported", "http://127.0.0.1/t.m3u8", "HTTP_LIVE_STREAMING");
		Intent launch = new Intent(mApplication, LauncherActivity.class).setData(Uri.fromFile(outside));
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		// the main looper's clock stands still, so the one-second start does not run before the tap
		android.view.View splash = launcher.findViewById(R.id.launcher);
		// The splash turns clickable only after work posted back to the main looper; this waits up
		// to 500 rounds of 10 ms, about 5 s of real time.
		for (int i = 0; i < 500 && !splash.isClickable(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The tap must start Home with the imported copy's path, just as the timed start would.
		splash.performClick();
		Intent home = shadowOf(mApplication).getNextStartedActivity();
		assertEquals(new File(mFolder, outside.getName()).getPath(), home.getStringExtra(LauncherActivity.EXTRA_NEW_CDESC));
	}

	@Test
	public void settingsKeepAChangedPreference() throws Exception {
		XOPlayerSettingsActivity settings = (XOPlayerSettingsActivity) openFromHomeMenu(R.id.settings);
		CheckBox advanced = (CheckBox) settings.findViewById(R.id.show_advanced_options);
		// Checking starts from an unchecked box, so the click below really changes the preference.
		assertFalse(advanced.isChecked());
		advanced.performClick();
		((EditText) settings.findViewById(R.id.timebased_license_value)).setText("30");
		settings.findViewById(R.id.resume_play_from_last_known_time).performClick();
		((Spinner) settings.findViewById(R.id.hdmiControlSpinner)).setSelection(1);
		// Runs listeners posted by the changes, so the preferences are saved before the screen is
		// opened again.
		shadowOf(Looper.getMainLooper()).idle();

		// A second instance reads the saved values, showing they outlived the first screen.
		XOPlayerSettingsActivity again = Robolectric.buildActivity(XOPlayerSettingsActivity.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.show_advanced_options)).isChecked());
		assertEquals("30", ((EditText) again.findViewById(R.id.timebased_license_value)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.resume_play_from_last_known_time)).isChecked());
		assertEquals("HDMI disabled", ((Spinner) again.findViewById(R.id.hdmiControlSpinner)).getSelectedItem());
	}

	@Test
	public void pickingContentReachesTheAgentAndEndsInTheDrmErrorDialog() throws Exception {
		writeDescriptor(new File(mFolder, "h9-play.cdesc"), "H9 play", "http://127.0.0.1/p.m3u8", "HTTP_LIVE_STREAMING");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewGroup list = (ViewGroup) home.findViewById(R.id.content_list_hls);
		// indexOf divided by 2 assumes each row holds exactly two texts. A title at text index 4,
		// for example, falls in row 2.
		list.getChildAt(texts(list).indexOf("H9 play") / 2).performClick();

		Intent next = shadowOf(mApplication).getNextStartedActivity();
		assertEquals(LicenseAcquisitionActivity.class.getName(), next.getComponent().getClassName());
		// The descriptor's Protection and StreamType arrive as the PlaybackInfo passed in the
		// intent.
		PlaybackInfo playbackInfo = (PlaybackInfo) next.getSerializableExtra(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO);
		assertEquals(DRMContentFormat.HTTP_LIVE_STREAMING, playbackInfo.mDRMContentFormat);
		assertEquals(DRMScheme.PLAYREADY, playbackInfo.mDRMScheme);

		Robolectric.buildActivity(LicenseAcquisitionActivity.class, next).setup();
		// The licence screen reports this error in its dialog.
		assertDrmErrorDialog(DRMError.RAD_PARSE_ERROR);
	}

	@Test
	public void customDataParametersReachTheLicenceRequestResolved() throws Exception {
		File customDataFile = File.createTempFile("h16-custom-data", ".txt");
		mWritten.add(customDataFile);
		write(customDataFile, "token-from-file");
		final List<String> licenceRequests = Collections.synchronizedList(new ArrayList<String>());
		// The server is created before the playlist header is built, because the header's licence
		// URL needs the bound port.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The PlayReady object names this server's /h16/license, so licence requests come back
		// here.
		final String header = Base64.getEncoder().encodeToString(
				DRMAgentImplTest.playReadyObject(DRMAgentImplTest.KID, serverUrl("/h16/license")));
		mServer.createContext("/h16/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			if (path.endsWith("/license")) {
				// Requests arrive on the server's thread, hence the synchronized list. Each body
				// is recorded, and a 403 with -1 sends no body.
				licenceRequests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// A licence server stand-in always refuses.
				exchange.sendResponseHeaders(403, -1);
				exchange.close();
				return;
			} else if (path.endsWith("master.m3u8")) {
				// The master playlist names one variant, v.m3u8, which is served by the else
				// branch below.
				body = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nv.m3u8\n".getBytes(StandardCharsets.UTF_8);
			} else {
				body = ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYREADYHEADER:" + header
						+ "\n#EXTINF:10.0,\ns0.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.start();
		// One descriptor carries the custom data inline; the other names the file whose contents
		// should be sent.
		String[] parameters = { "<Value>token-inline</Value>", "<FilePath>" + customDataFile.getPath() + "</FilePath>" };
		for (int i = 0; i < parameters.length; i++) {
			File file = new File(mFolder, "h16-custom-" + i + ".cdesc");
			mWritten.add(file);
			// The CustomData element is inserted just before the closing Descriptor tag, wrapped
			// in CDATA so its markup stays text.
			write(file, descriptor("H16 custom " + i, serverUrl("/h16/master.m3u8"), "HTTP_LIVE_STREAMING").replace("</Descriptor>",
					"<CustomData><![CDATA[<CustomDataParameters>" + parameters[i] + "</CustomDataParameters>]]></CustomData></Descriptor>"));
		}

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ViewGroup list = (ViewGroup) home.findViewById(R.id.content_list_hls);
		for (int i = 0; i < parameters.length; i++) {
			list.getChildAt(texts(list).indexOf("H16 custom " + i) / 2).performClick();
			PlayMediaXOPlayerActivityTest.markAgentInitialised();
			ActivityController<LicenseAcquisitionActivity> licence = Robolectric.buildActivity(LicenseAcquisitionActivity.class,
					shadowOf(mApplication).getNextStartedActivity()).setup();
			final TextView status = (TextView) licence.get().findViewById(R.id.text);
			// The 403 is shown as IO_ERROR on the screen's text view; waitFor polls until it
			// appears.
			HlsTestStream.waitFor("the refusal", () -> status.getText().toString().equals(DRMError.IO_ERROR.toString()));
			// leaving the screen lets the agent go
			licence.destroy();
		}
		// Exactly one request per descriptor arrives, in order. The second carries the file's
		// contents, not its path.
		assertEquals(2, licenceRequests.size());
		assertTrue(licenceRequests.get(0), licenceRequests.get(0).contains("<CustomData>token-inline</CustomData>"));
		assertTrue(licenceRequests.get(1), licenceRequests.get(1).contains("<CustomData>token-from-file</CustomData>"));
	}

	@Test
	public void downloadServiceRestoresTheDefaultContentAndReportsARefusedDownload() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(zip);
		// The entry lies in the CDESCS folder of the archive, and the service must extract it into
		// mFolder under its base name.
		zipOutputStream.putNextEntry(new ZipEntry("CDESCS/h9-default.cdesc"));
		zipOutputStream.write(descriptor("H9 default", "http://127.0.0.1/d.ism", "SMOOTH_STREAMING").getBytes(StandardCharsets.UTF_8));
		zipOutputStream.close();
		startServer("/h9/default.zip", zip.toByteArray());

		DownloadService service = Robolectric.setupService(DownloadService.class);
		NotificationManager notificationManager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating the service already posts one notification.
		assertEquals(1, shadowOf(notificationManager).size());

		final AtomicReference<String> result = new AtomicReference<String>();
		service.downloadDefaultContent(serverUrl("/h9/default.zip"), new ContentHandler.OnCDescRetrieveFinishedCallback() {
			@Override
			public void onRetrieveFinished(String inLoadedCustomCdescFileName) {
				result.set("finished");
			}

			@Override
			public void onRetrieveFailed(String inError) {
				result.set(inError);
			}
		});
		settle();
		assertEquals("finished", result.get());
		assertTrue(new File(mFolder, "h9-default.cdesc").exists());
		// Only the extracted descriptor stays; the downloaded archive is not left in the folder.
		assertFalse(new File(mFolder, "default.zip").exists());

		// A cleartext Smooth Streaming download with no audio or subtitle tracks; the service
		// reports that it cannot start it.
		service.initiateDownload(new URI("http://127.0.0.1/d.ism"), DRMContentFormat.SMOOTH_STREAMING, DRMScheme.CLEARTEXT, null,
				Collections.<com.obmelia.drmagent.DRMContent.AudioTrack> emptyList(),
				Collections.<com.obmelia.drmagent.DRMContent.SubtitleTrack> emptyList());
		settle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download could not be started: "));
	}

	@Test
	public void licenceRequestsCarryTheForcedLicenceTypes() throws Exception {
		final AtomicReference<String> query = new AtomicReference<String>();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/rightsmanager", exchange -> {
			query.set(exchange.getRequestURI().getQuery());
			// A licence server stand-in always refuses.
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		mServer.start();
		// commit writes synchronously, so the delegate reads these values when it builds the
		// request.
		mApplication.getSharedPreferences(Constants.PREFERENCES_FILENAME, Context.MODE_PRIVATE).edit()
				.putBoolean(Constants.PREFERENCES_FORCE_TIMEBASED_LICENSE_FOR_CONTENT, true)
				.putInt(Constants.PREFERENCES_TIMEBASED_LICENSE_NUM_MINUTES, 30)
				.putBoolean(Constants.PREFERENCES_FORCE_OPL_LICENSE_FOR_CONTENT, true)
				.putInt(Constants.PREFERENCES_OPL_LICENSE_LEVEL, 250).commit();

		// The server answers 403, which the delegate returns as IO_ERROR.
		DRMError error = new URLRewritingPlayReadyEntitlementDelegate(mApplication, null).acquireLicense(null,
				new EntitlementRequest(serverUrl("/rightsmanager?id=1"), new byte[] { 1 }), new EntitlementResponse());
		assertEquals(DRMError.IO_ERROR, error);
		// The forced values are appended after the request's own query, time-based minutes first
		// and then the output protection level.
		assertEquals("id=1&TimeBasedMinutes=30&OutputProtectionLevel=250", query.get());
	}

	private android.app.Activity openFromHomeMenu(int itemId) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// clickMenuItem returns true only when the menu item was handled.
		assertTrue(shadowOf(home).clickMenuItem(itemId));
		Intent next = shadowOf(mApplication).getNextStartedActivity();
		// The started intent names the target class, which is loaded by name and built with the
		// same intent so its extras arrive.
		Class<? extends android.app.Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class);
		return Robolectric.buildActivity(target, next).setup().get();
	}

	private void assertDrmErrorDialog(DRMError drmError) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		// The dialog's message must end with a blank line followed by the error's name.
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\n\n" + drmError));
	}

	/**
	 * Collects texts depth-first in child order. Any TextView, including buttons, checkboxes and
	 * edit fields, counts as one text, and its children are not visited.
	 */
	private static List<String> texts(android.view.View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static String descriptor(String title, String url, String format) {
		// Values are inserted as given, with no escaping, so titles and URLs passed here must
		// already be valid XML text.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Descriptor><Title>" + title + "</Title><Url>" + url
				+ "</Url><Protection>PLAYREADY</Protection><StreamType>" + format + "</StreamType></Descriptor>\n";
	}

	private void writeDescriptor(File file, String title, String url, String format) throws Exception {
		// The file is listed before it is written, so tearDown removes it even if writing fails
		// part way.
		mWritten.add(file);
		write(file, descriptor(title, url, format));
	}

	private static void write(File file, String text) throws Exception {
		// FileWriter writes in the platform's default charset.
		FileWriter writer = new FileWriter(file);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	private void startServer(String path, final byte[] body) throws Exception {
		// Port 0 picks a free loopback port, and backlog 0 leaves the queue size to the system.
		// Each request under the context's path gets the same body with status 200.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream outputStream = exchange.getResponseBody();
			outputStream.write(body);
			outputStream.close();
		});
		mServer.start();
	}

	private String serverUrl(String path) {
		// Valid only after a server has been created, since the port comes from its bound address.
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	/**
	 * Runs the main looper a few seconds of its clock, leaving worker threads time to report.
	 */
	private static void settle() throws InterruptedException {
		// Thirty rounds advance the looper clock by 3 s in all, while the 20 ms sleeps give worker
		// threads about 0.6 s of real time.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}
}
