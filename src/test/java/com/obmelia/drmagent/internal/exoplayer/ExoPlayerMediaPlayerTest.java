/*
 * Exercises the ExoPlayer-based media player under Robolectric against a local HLS test stream:
 * preparing, playing, pausing, seeking and releasing; track and quality-level choice; a start that
 * races the track reselection; adaptive selection that asks an evaluator; error reporting; cue
 * delivery; volume; and two lower-level parts. create() builds the player through
 * NativePlayerFactory and adds listeners that turn each callback into a string in events, which
 * the tests poll with waitFor. Several checks read private fields of DrmPlayerController
 * (trackSelector, playbackThread, player, renderers) from player.delegate by reflection. tearDown
 * stops and releases any player still held, then closes the stream.
 */
package com.obmelia.drmagent.internal.exoplayer;

import static com.obmelia.drmagent.internal.exoplayer.HlsTestStream.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.Renderer;
import com.obmelia.android.exoplayer.audio.MediaCodecAudioRenderer;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.TrackGroupArray;
import com.obmelia.android.exoplayer.text.Cue;
import com.obmelia.android.exoplayer.trackselection.MappingTrackSelector;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.InitialisedAgent;
import com.obmelia.drmagent.internal.exoplayer.hls.HlsEncryptionConversionDataSource;
import com.obmelia.drmagent.internal.keyextensions.KeyExtensionManager;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerFactory;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerMediaPlayerTest {

    private HlsTestStream stream;
    private ExoPlayerMediaPlayer player;
    /**
     * Copy-on-write because the listener callbacks add entries while the test thread polls and
     * reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        stream = new HlsTestStream();
    }

    @After
    public void tearDown() {
        if (player != null) {
            // A stopped player is released at once (release waits for the end of an active one
            // on System.currentTimeMillis, which stands still under Robolectric)
            player.stop();
            player.release();
        }
        stream.close();
    }

    /** Builds the player the way DRMContentImpl.retrieveMediaPlayer does, with recording listeners. */
    private ExoPlayerMediaPlayer create(DRMContentImpl content) {
        // The player is kept in the field so that tearDown can release it even after an assertion
        // fails.
        player = NativePlayerFactory.create(RuntimeEnvironment.getApplication(), content);
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnSeekCompleteListener(mp -> events.add("seekComplete"));
        // Errors are recorded as "error <what> <DRMError>", which relies on the extra being a
        // DRMAgentException.
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + ((DRMAgentException) extra).getDRMError()));
        // A quality change is recorded with its bit rate, for example "quality 1600000"; every
        // other info event is recorded by its enum name.
        player.setOnInfoListener((mp, what, extra) -> events.add(what == MediaPlayer.OnInfoEventType.MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE
                ? "quality " + extra : what.toString()));
        return player;
    }

    private void prepare() throws InterruptedException {
        player.prepareAsync();
        // Blocks the test until the prepared listener has added its entry.
        waitFor("prepared", () -> events.contains("prepared"));
    }

    private MappingTrackSelector selector() throws Exception {
        Field field = DrmPlayerController.class.getDeclaredField("trackSelector");
        field.setAccessible(true);
        return (MappingTrackSelector) field.get(player.delegate);
    }

    /**
     * Renderer indexes in these tests are 0 for video, 1 for audio and 2 for text, as the format
     * and language checks below show.
     */
    private TrackGroupArray groups(int renderer) throws Exception {
        // Mapped track info exists only once tracks have been selected, so this is called only
        // after prepare.
        return selector().getCurrentMappedTrackInfo().getTrackGroups(renderer);
    }

    /** The player's own playback thread (other tests may leave players of their own). */
    private Thread playbackThread() throws Exception {
        Field field = DrmPlayerController.class.getDeclaredField("playbackThread");
        field.setAccessible(true);
        return (Thread) field.get(player.delegate);
    }

    @Test
    public void preparesPlaysPausesSeeksAndReleases() throws Exception {
        create(stream.content());
        prepare();
        assertFalse(player.isPlaying());
        // The stream was read through the agent's HTTP data source
        assertTrue(stream.hits.toString(), stream.hits.containsKey("/hls/master.m3u8"));

        player.start();
        // Start is asynchronous, so the test waits for the position to move before checking
        // isPlaying.
        waitFor("playing", () -> player.getCurrentPosition() > 0);
        assertTrue(player.isPlaying());

        player.pause();
        assertFalse(player.isPlaying());
        // The pause reaches the playback thread before the clock moves on
        Thread.sleep(200);
        long paused = player.getCurrentPosition();
        // Advances Robolectric's main looper by 500 ms; an unchanged position shows that the pause
        // held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(paused, player.getCurrentPosition());

        player.seekTo(5000);
        waitFor("seek", () -> events.contains("seekComplete"));
        // Buffering has to start before the seek is reported complete.
        assertTrue(events.toString(), events.indexOf("MEDIA_INFO_BUFFERING_START") < events.indexOf("seekComplete"));
        // The position lands exactly on the requested 5000 ms.
        assertEquals(5000, player.getCurrentPosition());
        // The seek ends in the state it started from
        assertFalse(player.isPlaying());
        // Start after a seek turns playing on at once, with no extra wait.
        player.start();
        assertTrue(player.isPlaying());

        // The thread is taken before release, while the delegate still refers to it.
        Thread thread = playbackThread();
        assertNotNull(thread);
        player.stop();
        player.release();
        player = null;
        // Waits up to 5 s for the thread to end after release; the next line fails if it is still
        // alive.
        thread.join(5000);
        assertFalse("playback thread ended", thread.isAlive());
    }

    @Test
    public void selectsAudioAndSubtitleGroups() throws Exception {
        DRMContentImpl content = stream.content();
        create(content);
        prepare();

        List<DRMContent.AudioTrack> audio = player.getAudioTracks();
        assertEquals(2, audio.size());
        // Index 1 is the French rendition, as the language check below confirms.
        player.setAudioTrack(audio.get(1));
        // The choice becomes a selection override on the audio renderer that points at group 1.
        MappingTrackSelector.SelectionOverride override = selector().getSelectionOverride(1, groups(1));
        assertEquals(1, override.groupIndex);
        assertEquals("fr", groups(1).get(1).getFormat(0).language);

        // No closed-caption rendition: the subtitle groups follow the embedded caption group
        List<DRMContent.SubtitleTrack> subtitles = player.getSubtitleTracks();
        player.setSubtitleTrack(subtitles.get(1));
        // So the second subtitle track maps to group 2, one past the caption group.
        assertEquals(2, selector().getSelectionOverride(2, groups(2)).groupIndex);
        assertFalse(selector().getRendererDisabled(2));

        // Choosing no subtitle disables the text renderer rather than setting an override.
        player.setSubtitleTrack(DRMContent.NO_SUBTITLE_TRACK);
        assertTrue(selector().getRendererDisabled(2));
        assertEquals(DRMContent.NO_SUBTITLE_TRACK, player.getSubtitleTrack());
    }

    @Test
    public void restrictsVideoToChosenQualityLevel() throws Exception {
        DRMContentImpl content = stream.content();
        DRMContent.VideoQualityLevel mid = null;
        for (DRMContent.VideoQualityLevel level : content.getVideoQualityLevels()) {
            if (level.mBitRate == 1600000) {
                mid = level;
            }
        }
        // The restriction is set on the content before the player is created, so it already
        // applies at prepare.
        content.setVideoQualityLevels(Collections.singletonList(mid));
        create(content);
        prepare();

        // Only the chosen variant reaches the player, and it is the one played
        TrackGroup video = groups(0).get(0);
        assertEquals(1, video.length);
        assertEquals(1600000, video.getFormat(0).bitrate);
        // The info listener reports the chosen level as the quality actually played.
        waitFor("quality", () -> events.contains("quality 1600000"));
    }

    /**
     * The advanced play screen's choice (Spanish audio, English subtitle, only the 1.8M level),
     * played ten times. Each time the start comes while the playback thread reselects the tracks
     * (it pauses the engine, then restores its play-when-ready), as the app's start can.
     */
    @Test
    public void chosenTracksPlayWhenStartedDuringTheReselection() throws Exception {
        stream.close();
        // A master playlist of two audio renditions, one subtitle rendition and two variants;
        // level index 1 below is the 1800000 variant.
        stream = new HlsTestStream("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,AUTOSELECT=YES,URI=\"a_en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"es\",NAME=\"Spanish\",URI=\"a_es.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",LANGUAGE=\"en\",NAME=\"English\",URI=\"s_en.m3u8\"\n"
                + HlsTestStream.variant(600000, "640x360", "low") + HlsTestStream.variant(1800000, "1280x720", "high"));
        // The controller's private engine field, which each run replaces with a recording proxy.
        Field engineField = DrmPlayerController.class.getDeclaredField("player");
        engineField.setAccessible(true);
        for (int run = 0; run < 10; run++) {
            DRMContentImpl content = stream.content();
            content.setVideoQualityLevels(Collections.singletonList(content.getVideoQualityLevels().get(1)));
            create(content);
            // Index 1 is Spanish, with the default audio quality level.
            player.setAudioTrack(player.getAudioTracks().get(1), DRMContent.DEFAULT_AUDIO_QUALITY_LEVEL);
            player.setSubtitleTrack(player.getSubtitleTracks().get(0));

            ExoPlayer engine = (ExoPlayer) engineField.get(player.delegate);
            // A one-element array lets the proxy's lambda set the starter thread.
            Thread[] starter = new Thread[1];
            // The proxy forwards every call to the real engine. After the first
            // setPlayWhenReady(false) made on the thread named "ExoPlayer/Inside", it runs
            // player.start on a new thread, so that the start lands inside the reselection.
            engineField.set(player.delegate, Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(),
                    new Class<?>[] { ExoPlayer.class }, (proxy, method, args) -> {
                        Object result = method.invoke(engine, args);
                        if (method.getName().equals("setPlayWhenReady") && !(Boolean) args[0] && starter[0] == null
                                && Thread.currentThread().getName().equals("ExoPlayer/Inside")) {
                            // The app starts the player now, and is either done or waits for the player
                            starter[0] = new Thread(player::start);
                            starter[0].start();
                            // Yields until the starter thread has either finished or is BLOCKED
                            // waiting for a lock, so the engine does not continue until the start
                            // has taken effect or is queued behind the lock.
                            while (starter[0].isAlive() && starter[0].getState() != Thread.State.BLOCKED) {
                                Thread.yield();
                            }
                        }
                        // Returning the real call's result leaves the engine's behaviour
                        // unchanged.
                        return result;
                    }));
            prepare();
            waitFor("playing", () -> player.getCurrentPosition() > 0);
            assertTrue(player.isPlaying());
            // A non-null starter proves that this run really started the player during the
            // reselection.
            assertNotNull(starter[0]);
            player.stop();
            player.release();
            // Set to null so that tearDown does not release the same player a second time.
            player = null;
        }
    }

    @Test
    public void adaptiveSelectionKeepsToChosenLevelsAndAsksTheEvaluator() throws Exception {
        DRMContentImpl content = stream.content();
        List<DRMContent.VideoQualityLevel> levels = content.getVideoQualityLevels();
        DRMContent.VideoQualityLevel low = levels.stream().filter(l -> l.mBitRate == 800000).findFirst().get();
        DRMContent.VideoQualityLevel mid = levels.stream().filter(l -> l.mBitRate == 1600000).findFirst().get();
        // Only the 800000 and 1600000 levels are chosen; the group below also holds a 3200000
        // track that is not chosen.
        content.setVideoQualityLevels(Arrays.asList(low, mid));
        // Track order is 0 for 800000, 1 for 3200000 and 2 for 1600000, so the selection has to
        // find chosen levels by bit rate, not by index.
        TrackGroup group = new TrackGroup(video(800000), video(3200000), video(1600000));
        // One-element arrays let the lambdas read values the test changes between the steps.
        long[] estimate = { BandwidthMeter.NO_ESTIMATE };
        List<String> asked = new ArrayList<String>();
        DRMContent.VideoQualityLevel[] answer = { null };
        QualityLevelTrackSelection selection = new QualityLevelTrackSelection(group, new int[] { 0, 1, 2 },
                () -> estimate[0], content, (c, current, next, hint, time) -> {
                    asked.add(current.mBitRate + "->" + next.mBitRate + " " + hint);
                    return answer[0] == null ? current : answer[0];
                });
        // With no bandwidth estimate the selection starts on 800000, the lowest chosen level.
        assertEquals(800000, selection.getSelectedFormat().bitrate);

        // Bandwidth for the highest track: the best chosen one is offered, the evaluator keeps the current
        estimate[0] = 10000000;
        selection.updateSelectedTrack(0);
        assertEquals(Collections.singletonList("800000->1600000 10000000"), asked);
        assertEquals(800000, selection.getSelectedFormat().bitrate);

        // Once the evaluator answers with the mid level, the next update switches to it.
        answer[0] = mid;
        selection.updateSelectedTrack(0);
        assertEquals(1600000, selection.getSelectedFormat().bitrate);
    }

    private static Format video(int bitrate) {
        return Format.createVideoContainerFormat("v" + bitrate, "application/x-mpegURL", "video/avc", null, bitrate,
                1280, 720, Format.NO_VALUE, null, 0);
    }

    @Test
    public void reportsHttpErrorWithItsDrmError() throws Exception {
        // The first segment of every variant answers 404, so no variant can start.
        stream.status.put("/hls/low_0.ts", 404);
        stream.status.put("/hls/mid_0.ts", 404);
        stream.status.put("/hls/high_0.ts", 404);
        create(stream.content());
        player.prepareAsync();
        waitFor("error", () -> events.toString().contains("error"));
        assertTrue(events.toString(), events.contains("error MEDIA_ERROR_IO " + DRMError.IO_ERROR));
        assertFalse(events.contains("prepared"));
    }

    @Test
    public void deliversEachCueOnce() throws Exception {
        create(stream.content());
        List<String> texts = new CopyOnWriteArrayList<String>();
        player.setOnTimedTextListener((mp, subtitle) -> texts.add(subtitle.getFullText()));
        // Calls onCues directly on the delegate: two cues, then an empty list.
        player.delegate.onCues(Arrays.asList(new Cue("one"), new Cue("two")));
        player.delegate.onCues(Collections.<Cue>emptyList());
        // Runs the listener calls posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Each cue text arrives once, and the empty list arrives as a null text.
        assertEquals(Arrays.asList("one", "two", null), texts);
    }

    @Test(timeout = 10000)
    public void failedPlayerSetUpReachesTheCaller() {
        try {
            // With null content, set-up fails on the playback thread; the 10 s timeout turns a
            // hang into a test failure.
            PlayerFactory.createPlayer(RuntimeEnvironment.getApplication(), null);
        } catch (DRMAgentException e) {
            assertEquals(DRMError.UNEXPECTED_CONTENT_ERROR, e.getDRMError());
            // The failure of the playback thread, not an interrupted wait
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof NullPointerException);
            return;
        }
        throw new AssertionError("no exception");
    }

    @Test
    public void prepareEndsWithTheReportedError() throws Exception {
        stream.status.put("/hls/low_0.ts", 404);
        stream.status.put("/hls/mid_0.ts", 404);
        stream.status.put("/hls/high_0.ts", 404);
        create(stream.content());
        Throwable[] thrown = new Throwable[1];
        // prepare() blocks, so it runs on its own thread while the test waits.
        Thread preparing = new Thread(() -> {
            try {
                player.prepare();
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        preparing.start();
        try {
            waitFor("the end of prepare", () -> !preparing.isAlive());
        } finally {
            // Ends a prepare that still waits
            preparing.interrupt();
            preparing.join();
        }
        assertTrue(events.toString(), events.contains("error MEDIA_ERROR_IO " + DRMError.IO_ERROR));
        // Besides the error event, the synchronous prepare throws an IOException.
        assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof IOException);
    }

    @Test
    public void volumeSetBeforePrepareReachesTheAudioRenderer() throws Exception {
        create(stream.content());
        // The volume is set before prepare, so the renderers do not exist yet when it is given.
        player.setVolume(0.5f, 0.5f);
        prepare();
        Field renderers = DrmPlayerController.class.getDeclaredField("renderers");
        renderers.setAccessible(true);
        Field volume = MediaCodecAudioRenderer.class.getDeclaredField("volume");
        volume.setAccessible(true);
        // Reads the private volume field of the audio renderer at index 1.
        assertEquals(0.5f, volume.getFloat(((Renderer[]) renderers.get(player.delegate))[1]), 0f);
    }

    @Test
    public void sessionWithoutRightsHandlerHasNoKeyStatus() throws Exception {
        ExoDrmSession session = new ExoDrmSession(stream.content());
        // With null arguments and content that has no rights handler, acquiring gives neither an
        // error nor a key status.
        session.acquireSession(null, null);
        assertNull(session.getError());
        assertNull(session.queryKeyStatus());
    }

    /**
     * A protected segment of unknown length, through the converter of this host (no native
     * converter: it never resolves a decoded length). The segment is read to its end, then open fails.
     */
    @Test
    public void protectedSegmentOfUnknownLengthIsReadToItsEnd() throws Exception {
        DRMContentImpl content = stream.content();
        // The content gets an initialised agent, the HLS flag and a key extension manager before
        // the converter is built around it.
        content.setAgent(InitialisedAgent.create(new DRMAgentConfiguration()));
        // Cleared at once so this test leaves no static configuration behind.
        AgentUtils.configuration = null;
        content.setHlsFlag(true);
        content.setKeyExtensionManager(new KeyExtensionManager(content));
        // Upstream holds two 188-byte packets, 376 bytes.
        int[] left = { 188 * 2 };
        DataSource upstream = new DataSource() {
            @Override
            public long open(DataSpec dataSpec) {
                // -1 reports an unknown length.
                return -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) {
                int n = Math.min(left[0], readLength);
                left[0] -= n;
                // Returns -1 once all the bytes have been handed out.
                return n == 0 ? -1 : n;
            }

            @Override
            public Uri getUri() {
                return null;
            }

            @Override
            public void close() {
            }
        };
        // The constructor is not public, so reflection is used to reach it.
        Constructor<HlsEncryptionConversionDataSource> constructor = HlsEncryptionConversionDataSource.class
                .getDeclaredConstructor(DataSource.class, DRMContentImpl.class);
        constructor.setAccessible(true);
        HlsEncryptionConversionDataSource source = constructor.newInstance(upstream, content);
        Throwable[] thrown = new Throwable[1];
        Thread opening = new Thread(() -> {
            try {
                source.open(new DataSpec(Uri.parse(stream.masterUri().resolve("low_0.ts").toString())));
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        opening.start();
        // ended records whether open finished within 5 s on its own, before onDetach is called.
        opening.join(5000);
        boolean ended = !opening.isAlive();
        // Ends an open that still spins
        source.onDetach();
        opening.join();
        // Zero bytes left means the converter read the whole segment before open failed.
        assertEquals(0, left[0]);
        assertTrue("open ended", ended);
        assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof IOException);
    }
}
