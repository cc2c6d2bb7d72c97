/*
 * Tests the advanced play screen against Smooth Streaming manifests served on loopback. setUp puts
 * an initialised agent and the bound download service in place. The first test waits for the audio
 * spinner's adapter and checks the track and level rows. It then picks the second audio track and
 * follows the play button through the licence acquisition screen to a playing media player. The
 * second serves a manifest whose second audio track has two quality levels and checks that
 * switching back to the first track drops the chosen level. tearDown closes the server and clears
 * the static agent.
 */
package com.obmelia.drm.android.reference.activities;

import static com.obmelia.drmagent.internal.exoplayer.HlsTestStream.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drm.android.reference.xoplayer.activities.XOPlayMediaActivity;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.internal.download.SmoothStreamingServer;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The advanced play screen behind the activation check, over a cleartext Smooth Streaming content
 * served on loopback: it lists the content's tracks and levels, and its play button leads through
 * the licence acquisition screen to the player.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedPlayActivityTest {

	private SmoothStreamingServer server;

	@Before
	public void setUp() throws Exception {
		server = new SmoothStreamingServer();
		// The agent and the download service are in place before any screen is built.
		PlayMediaXOPlayerActivityTest.markAgentInitialised();
		PlayMediaXOPlayerActivityTest.bindDownloadService();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		set(DRMAgentDelegate.class, null, "sDRMAgent", null);
	}

	@Test
	public void listsTheSmoothStreamingTracksAndStartsThePlayer() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvancedPlayActivity.class);
		intent.putExtra(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO, new PlaybackInfo("Smooth",
				DRMContentFormat.SMOOTH_STREAMING, DRMScheme.CLEARTEXT, server.manifestUri()));
		AdvancedPlayActivity activity = Robolectric.buildActivity(AdvancedPlayActivity.class, intent).setup().get();
		Spinner audio = (Spinner) activity.findViewById(R.id.audioTrackSpinner);
		// waitFor polls until the screen has given the spinner an adapter, that is, until the
		// content's tracks are known.
		waitFor("the content", () -> audio.getAdapter() != null);

		assertEquals(2, audio.getCount());
		assertEquals("audio_fre (none)", audio.getAdapter().getItem(1));
		Spinner subtitles = (Spinner) activity.findViewById(R.id.subtitleSpinner);
		assertEquals(2, subtitles.getCount());
		assertEquals("textstream_eng (none) - CC", subtitles.getAdapter().getItem(1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.videoQualityLevelTableRow).getVisibility());

		audio.setSelection(1);
		// Spinner selections reach the screen through the main looper; 50 ms of looper time lets
		// it apply the choice before play is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		activity.findViewById(R.id.playButton).performClick();
		// Play first leads to the licence acquisition screen, carrying the choices as a
		// PlaybackInfo extra.
		Intent licence = shadowOf(activity).getNextStartedActivity();
		assertEquals(LicenseAcquisitionActivity.class.getName(), licence.getComponent().getClassName());
		PlaybackInfo info = (PlaybackInfo) licence.getSerializableExtra(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO);
		assertEquals("audio_fre", info.mEnabledAudioTrack.mName);
		assertEquals(2, info.mEnabledVideoTracks.size());

		LicenseAcquisitionActivity acquisition = Robolectric.buildActivity(LicenseAcquisitionActivity.class, licence).setup().get();
		// A one-element array lets the lambda hand out the intent it polled, since a lambda cannot
		// assign a local variable.
		Intent[] play = { null };
		waitFor("the player screen", () -> (play[0] = shadowOf(acquisition).getNextStartedActivity()) != null);
		assertEquals(XOPlayMediaActivity.class.getName(), play[0].getComponent().getClassName());
		ActivityController<XOPlayMediaActivity> player = Robolectric.buildActivity(XOPlayMediaActivity.class, play[0]).setup();
		// The player field is read by reflection on every poll; get wraps the checked exception so
		// the lambda can call it.
		Field field = XOPlayMediaActivity.class.getDeclaredField("mMediaPlayer");
		field.setAccessible(true);
		waitFor("playing", () -> {
			MediaPlayer mediaPlayer = (MediaPlayer) get(field, player.get());
			return mediaPlayer != null && mediaPlayer.isPlaying();
		});
		MediaPlayer mediaPlayer = (MediaPlayer) field.get(player.get());
		// The manifest path reaching the loopback server shows the content was fetched from it.
		assertTrue(server.hits.containsKey("/x.ism/Manifest"));
		mediaPlayer.stop();
		mediaPlayer.release();
	}

	@Test
	public void theAudioQualityLevelsFollowTheChosenTrack() throws Exception {
		// audio_fre, the second track, comes at two bit rates
		String fre = "(audio_fre={start time})\"><QualityLevel Index=\"0\" Bitrate=\"64000\" FourCC=\"AACL\"/>";
		// The replacement matches the first QualityLevel of the audio_fre stream, so the 128000
		// level is added there only; if MANIFEST no longer holds this exact text, replace changes
		// nothing and the level count check fails.
		byte[] manifest = SmoothStreamingServer.MANIFEST.replace(fre, fre + "<QualityLevel Index=\"1\" Bitrate=\"128000\" FourCC=\"AACL\"/>")
				.getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, read back below for the manifest URI.
		HttpServer levels = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same manifest; the test never plays, so nothing else is needed.
		levels.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, manifest.length);
			exchange.getResponseBody().write(manifest);
			exchange.close();
		});
		levels.start();
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvancedPlayActivity.class);
			intent.putExtra(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO, new PlaybackInfo("Levels", DRMContentFormat.SMOOTH_STREAMING,
					DRMScheme.CLEARTEXT, URI.create("http://127.0.0.1:" + levels.getAddress().getPort() + "/x.ism/Manifest")));
			AdvancedPlayActivity activity = Robolectric.buildActivity(AdvancedPlayActivity.class, intent).setup().get();
			Spinner audio = (Spinner) activity.findViewById(R.id.audioTrackSpinner);
			waitFor("the content", () -> audio.getAdapter() != null);
			Spinner level = (Spinner) activity.findViewById(R.id.audioQualityLevelSpinner);

			audio.setSelection(1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Now 64000 at index 0 and 128000 at index 1.
			assertEquals(2, level.getCount());
			assertEquals("128000", level.getAdapter().getItem(1));
			level.setSelection(1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// back to audio_eng, which has a single level
			audio.setSelection(0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			activity.findViewById(R.id.playButton).performClick();
			PlaybackInfo info = (PlaybackInfo) shadowOf(activity).getNextStartedActivity()
					.getSerializableExtra(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO);
			assertEquals("audio_eng", info.mEnabledAudioTrack.mName);
			// The level chosen for audio_fre must not be carried over to audio_eng.
			assertNull(info.mEnabledAudioTrackQualityLevel);
		} finally {
			levels.stop(0);
		}
	}

	/**
	 * Unchecked wrapper so a waitFor lambda can read a field.
	 */
	private static Object get(Field field, Object target) {
		try {
			return field.get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes a declared field by reflection; a null target writes a static field.
	 */
	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
