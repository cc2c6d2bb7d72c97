/*
 * Tests PlayMediaXOPlayerActivity, started from an explicit intent carrying a PlaybackInfo, mostly
 * over a loopback HLS stream opened in setUp. One test runs it with no agent and expects the
 * activation refusal. Most others call startBehindTheActivationCheck, which installs an
 * initialised agent, binds the download service and builds the screen. They then poll with waitFor
 * before acting on buttons, the seek bar, spinners, preferences or a content's error. The static
 * helpers are shared by the other screen tests; tearDown closes the stream and clears the static
 * agent.
 */
package com.obmelia.drm.android.reference.activities;

import static com.obmelia.drmagent.internal.exoplayer.HlsTestStream.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.services.DownloadService;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drm.android.reference.xoplayer.activities.PlayMediaXOPlayerActivity;
import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.HDMIControl;
import com.obmelia.drmagent.internal.DRMAgentImpl;
import com.obmelia.drmagent.internal.DRMAgentImplTest;
import com.obmelia.drmagent.internal.InitialisedAgent;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.exoplayer.HlsTestStream;
import com.obmelia.drmagent.subtitles.Interval;
import com.obmelia.drmagent.subtitles.Style;
import com.obmelia.drmagent.subtitles.Subtitle;
import com.obmelia.drmagent.subtitles.TextFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ExecutorService;

/**
 * The other version's play screen, started from an explicit intent with a PlaybackInfo: at the
 * activation check, then behind it over the agent's own player and a loopback HLS stream.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMediaXOPlayerActivityTest {

	private HlsTestStream stream;
	/**
	 * Set by startBehindTheActivationCheck; a second call replaces it with a new screen.
	 */
	private ActivityController<PlayMediaXOPlayerActivity> controller;

	@Before
	public void setUp() throws Exception {
		stream = new HlsTestStream();
	}

	@After
	public void tearDown() throws Exception {
		stream.close();
		setStatic(DRMAgentDelegate.class, "sDRMAgent", null);
	}

	/**
	 * Every intent here names HLS as the format, whatever the scheme.
	 */
	private static Intent intent(URI uri, DRMScheme scheme) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayMediaXOPlayerActivity.class);
		intent.putExtra(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO, new PlaybackInfo("Test stream",
				DRMContentFormat.HTTP_LIVE_STREAMING, scheme, uri));
		return intent;
	}

	@Test
	public void endsAtTheActivationCheck() {
		// the agent refuses in onCreate, which finishes the screen before it resumes
		PlayMediaXOPlayerActivity activity = Robolectric.buildActivity(PlayMediaXOPlayerActivity.class,
				intent(stream.masterUri(), DRMScheme.CLEARTEXT)).create().get();
		assertTrue(activity.isFinishing());
		assertEquals("No runtime activation data available", ShadowToast.getTextOfLatestToast());
		// The screen finished before any player was made.
		assertNull(activity.mMediaPlayer);
	}

	@Test
	public void playPauseSeekAndAudioChoiceReachTheAgentsPlayer() throws Exception {
		startBehindTheActivationCheck(stream.masterUri(), DRMScheme.CLEARTEXT);
		final PlayMediaXOPlayerActivity activity = controller.get();
		waitFor("playing", () -> activity.mMediaPlayer != null && activity.mMediaPlayer.isPlaying());

		// play / pause through the screen's button
		activity.mButtonPlayPause.performClick();
		assertFalse(activity.mMediaPlayer.isPlaying());
		activity.mButtonPlayPause.performClick();
		assertTrue(activity.mMediaPlayer.isPlaying());

		// a seek by the seek bar (in seconds) reaches the player (in milliseconds)
		SeekBar seekBar = activity.mSeekBar;
		// The three calls mimic a drag: start, progress 4 from the user, stop; the seek bar counts
		// seconds and the player milliseconds, so 4 must reach the player as 4000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4, true);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		waitFor("seek", () -> activity.mMediaPlayer.getCurrentPosition() >= 4000);

		// the audio choice reaches the player
		Spinner audio = (Spinner) activity.findViewById(R.id.Spinner_Audio);
		assertEquals(2, audio.getCount());
		audio.setSelection(1);
		// The selection reaches the screen through the main looper, so 50 ms of looper time runs
		// before the content's audio track is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertEquals("fr", activity.getDRMContent().getAudioTrack().mLanguage);
		// release waits for the player's end report on a clock that Robolectric holds still,
		// so the player is stopped first
		activity.mMediaPlayer.stop();
		activity.mMediaPlayer.release();
	}

	@Test
	public void withResumeOnTheNextStartPlaysFromTheSavedPositionUnderTheHdmiSetting() throws Exception {
		// commit writes synchronously, so the preferences are stored before the screen reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCES_FILENAME, Context.MODE_PRIVATE).edit()
				.putBoolean(Constants.PREFERENCES_RESUME_PLAY_FROM_LAST_KNOWN_TIME, true)
				.putInt(Constants.PREFERENCES_HDMI_SETTING, 1).commit();
		startBehindTheActivationCheck(stream.masterUri(), DRMScheme.CLEARTEXT);
		final PlayMediaXOPlayerActivity first = controller.get();
		waitFor("playing", () -> first.mMediaPlayer != null && first.mMediaPlayer.isPlaying());
		first.mMediaPlayer.seekTo(6000);
		waitFor("seek", () -> first.mMediaPlayer.getCurrentPosition() >= 6000);
		// leaving the screen saves the position
		controller.pause();
		// The first screen's player is stopped and released before the second screen is started.
		first.mMediaPlayer.stop();
		first.mMediaPlayer.release();

		startBehindTheActivationCheck(stream.masterUri(), DRMScheme.CLEARTEXT);
		final PlayMediaXOPlayerActivity next = controller.get();
		waitFor("playing", () -> next.mMediaPlayer != null && next.mMediaPlayer.isPlaying());
		long position = next.mMediaPlayer.getCurrentPosition();
		// Playback must resume at the saved 6 s; the upper bound of 7000 shows it did not continue
		// from elsewhere.
		assertTrue(String.valueOf(position), position >= 6000 && position < 7000);
		// The HDMI setting 1 written above must show as HDMI_DISABLED in the agent's private
		// hdmiControl field.
		Field hdmiControl = DRMAgentImpl.class.getDeclaredField("hdmiControl");
		hdmiControl.setAccessible(true);
		assertEquals(HDMIControl.HDMI_DISABLED, hdmiControl.get(next.getDRMAgent()));
		next.mMediaPlayer.stop();
		next.mMediaPlayer.release();
	}

	@Test
	public void protectedContentWithoutRightsReturnsResultTwoWithItsDrmError() throws Exception {
		// The header names a licence URL on loopback port 9, where nothing here listens.
		byte[] header = DRMAgentImplTest.playReadyObject(DRMAgentImplTest.KID, "http://127.0.0.1:9/license");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pr/", exchange -> {
			// The master playlist lists one variant; any other path under /pr/ gets a media
			// playlist carrying the PlayReady header and one 10 s segment.
			String body = exchange.getRequestURI().getPath().endsWith("master.m3u8")
					? "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nv.m3u8\n"
					: "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYREADYHEADER:"
							+ Base64.getEncoder().encodeToString(header) + "\n#EXTINF:10.0,\ns0.ts\n#EXT-X-ENDLIST\n";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try {
			startBehindTheActivationCheck(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/pr/master.m3u8"),
					DRMScheme.PLAYREADY);
			final PlayMediaXOPlayerActivity activity = controller.get();
			waitFor("the rights check", activity::isFinishing);
			// The screen finishes with result code 2 and the error in the DRM_ERROR extra.
			assertEquals(2, shadowOf(activity).getResultCode());
			assertEquals(DRMError.NO_RIGHTS, shadowOf(activity).getResultIntent().getSerializableExtra("DRM_ERROR"));
			assertNull(activity.mMediaPlayer);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aContentsDrmErrorReachesTheScreenThroughItsCallbackListener() throws Exception {
		startBehindTheActivationCheck(stream.masterUri(), DRMScheme.CLEARTEXT);
		final PlayMediaXOPlayerActivity activity = controller.get();
		waitFor("playing", () -> activity.mMediaPlayer != null && activity.mMediaPlayer.isPlaying());
		// the native core signals a policy check failure (-22) on the content
		((DRMContentImpl) activity.getDRMContent()).nativeSignalError(-22);
		// The error is delivered through the main looper; idling it lets the screen's listener act
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(2, shadowOf(activity).getResultCode());
		assertEquals(DRMError.POLICY_CHECK_FAILURE, shadowOf(activity).getResultIntent().getSerializableExtra("DRM_ERROR"));
		activity.mMediaPlayer.release();
	}

	@Test
	public void aTouchOnTheSeekBarWithoutADragKeepsThePosition() throws Exception {
		startBehindTheActivationCheck(stream.masterUri(), DRMScheme.CLEARTEXT);
		final PlayMediaXOPlayerActivity activity = controller.get();
		waitFor("playing", () -> activity.mMediaPlayer != null && activity.mMediaPlayer.isPlaying());
		activity.mMediaPlayer.seekTo(3000);
		waitFor("seek", () -> activity.mMediaPlayer.getCurrentPosition() >= 3000);
		activity.mButtonPlayPause.performClick();
		// the screen's updater has put the thumb at 3 s; the user touches it and lets go
		SeekBar seekBar = activity.mSeekBar;
		// The thumb is put where the screen's updater would have it, then touched and let go with
		// no user progress between; the position must stay at 3 s or beyond.
		seekBar.setProgress(3);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		// Waiting for the seek bar to be enabled again makes the position read below final.
		waitFor("seek complete", () -> !activity.mSeekbarDisabled);
		long position = activity.mMediaPlayer.getCurrentPosition();
		assertTrue(String.valueOf(position), position >= 3000);
		activity.mMediaPlayer.stop();
		activity.mMediaPlayer.release();
	}

	@Test
	public void theRenderedBufferReadoutRunsAgainAfterAPauseAndResume() throws Exception {
		startBehindTheActivationCheck(stream.masterUri(), DRMScheme.CLEARTEXT);
		final PlayMediaXOPlayerActivity activity = controller.get();
		waitFor("playing", () -> activity.mMediaPlayer != null && activity.mMediaPlayer.isPlaying());
		controller.pause().resume();
		Field executor = PlayMediaXOPlayerActivity.class.getDeclaredField("scheduleTaskExecutor");
		executor.setAccessible(true);
		// After a pause and a resume, the screen's scheduleTaskExecutor must not be shut down, so
		// the buffer readout can run again.
		assertFalse(((ExecutorService) executor.get(activity)).isShutdown());
		controller.pause();
		activity.mMediaPlayer.stop();
		activity.mMediaPlayer.release();
	}

	/**
	 * Binds the app's download service as the host does, and starts the screen behind the
	 * activation check.
	 */
	private void startBehindTheActivationCheck(URI uri, DRMScheme scheme) throws Exception {
		markAgentInitialised();
		bindDownloadService();
		controller = Robolectric.buildActivity(PlayMediaXOPlayerActivity.class, intent(uri, scheme)).setup();
	}

	/**
	 * Marks a real agent initialised (the activation data stays absent) and hands it to the app.
	 */
	public static DRMAgentImpl markAgentInitialised() throws Exception {
		return markAgentInitialised(new DRMAgentConfiguration());
	}

	/**
	 * The agent is built from the given configuration and handed to the app through the private
	 * static sDRMAgent.
	 */
	public static DRMAgentImpl markAgentInitialised(DRMAgentConfiguration configuration) throws Exception {
		DRMAgentImpl agent = InitialisedAgent.create(configuration);
		setStatic(DRMAgentDelegate.class, "sDRMAgent", agent);
		return agent;
	}

	/**
	 * Binds the app's download service as the host binds it for the screens.
	 */
	public static DownloadService bindDownloadService() {
		Intent serviceIntent = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
		// Created but not started; the binder from onBind is registered so the screens'
		// bindService calls reach this instance.
		DownloadService service = Robolectric.buildService(DownloadService.class, serviceIntent).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(serviceIntent));
		return service;
	}

	/**
	 * Writes a static field by reflection, private or not.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void aStyledFragmentAfterANewLineKeepsItsStyle() throws Exception {
		// "Hi", then "there" with true and a bold style, then "you" underlined; the expected text
		// is "Hi thereyou", and the underline span must cover exactly "you".
		Subtitle subtitle = new Subtitle(new Interval(0, 1000), (String) null);
		subtitle.addTextFragment(new TextFragment("Hi", false, null));
		Style bold = new Style();
		bold.mFontWeight = Style.FontWeight.BOLD;
		subtitle.addTextFragment(new TextFragment("there", true, bold));
		Style underline = new Style();
		underline.mTextDecoration = Arrays.asList(Style.TextDecoration.UNDERLINE);
		subtitle.addTextFragment(new TextFragment("you", false, underline));
		// Built but not created, since setupTextView needs only an instance.
		PlayMediaXOPlayerActivity activity = Robolectric.buildActivity(PlayMediaXOPlayerActivity.class,
				intent(stream.masterUri(), DRMScheme.CLEARTEXT)).get();
		TextView view = new TextView(activity);
		// Declared on PlayMediaActivity, so it is looked up there and made accessible.
		Method setupTextView = PlayMediaActivity.class.getDeclaredMethod("setupTextView", TextView.class, Subtitle.class);
		setupTextView.setAccessible(true);
		setupTextView.invoke(activity, view, subtitle);

		Spanned text = (Spanned) view.getText();
		assertEquals("Hi thereyou", text.toString());
		UnderlineSpan span = text.getSpans(0, text.length(), UnderlineSpan.class)[0];
		assertEquals("you", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
	}

	@Test
	public void anRgbaColourWithSpacesOrAFractionalAlphaIsRead() {
		assertEquals(Color.argb(128, 255, 0, 0), PlayMediaActivity.getAndroidColor("rgba(255, 0, 0, 128)"));
		// A fraction times 255 gives 127.5 here, and the expected 128 means it is rounded, not
		// truncated.
		assertEquals(Color.argb(128, 255, 0, 0), PlayMediaActivity.getAndroidColor("rgba(255,0,0,0.5)"));
	}

	@Test
	public void subtitlesBeyondTheQueuedTwentyDoNotFailThePlayersCallback() {
		PlayMediaXOPlayerActivity activity = Robolectric.buildActivity(PlayMediaXOPlayerActivity.class,
				intent(stream.masterUri(), DRMScheme.CLEARTEXT)).get();
		// no subtitle handler takes them, as while it waits inside a subtitle's interval
		for (int i = 0; i < 21; i++) {
			// 21 subtitles one second apart: 0-1000, 1000-2000, up to 20000-21000.
			activity.onSubtitle(null, new Subtitle(new Interval(i * 1000, i * 1000 + 1000), "line " + i));
		}
		// Only 20 stay queued; the 21st is dropped without onSubtitle throwing.
		assertEquals(20, activity._queuedSubtitles.size());
	}
}
