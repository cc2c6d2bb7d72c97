package com.obmelia.drmagent.internal.exoplayer;

import static com.obmelia.drmagent.internal.exoplayer.HlsTestStream.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.TrackGroupArray;
import com.obmelia.android.exoplayer.text.Cue;
import com.obmelia.android.exoplayer.trackselection.MappingTrackSelector;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerFactory;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerMediaPlayerTest {

    private HlsTestStream stream;
    private ExoPlayerMediaPlayer player;
    private final List<String> events = new CopyOnWriteArrayList<String>();
    /** Threads of earlier tests (a player that is not released keeps its playback thread). */
    private final Set<Thread> earlier = Thread.getAllStackTraces().keySet();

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
        player = NativePlayerFactory.create(RuntimeEnvironment.getApplication(), content);
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnSeekCompleteListener(mp -> events.add("seekComplete"));
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + ((DRMAgentException) extra).getDRMError()));
        player.setOnInfoListener((mp, what, extra) -> events.add(what == MediaPlayer.OnInfoEventType.MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE
                ? "quality " + extra : what.toString()));
        return player;
    }

    private void prepare() throws InterruptedException {
        player.prepareAsync();
        waitFor("prepared", () -> events.contains("prepared"));
    }

    private MappingTrackSelector selector() throws Exception {
        Field field = DrmPlayerController.class.getDeclaredField("trackSelector");
        field.setAccessible(true);
        return (MappingTrackSelector) field.get(player.delegate);
    }

    private TrackGroupArray groups(int renderer) throws Exception {
        return selector().getCurrentMappedTrackInfo().getTrackGroups(renderer);
    }

    private Thread playbackThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ExoPlayer/Inside") && !earlier.contains(thread)) {
                return thread;
            }
        }
        return null;
    }

    @Test
    public void preparesPlaysPausesSeeksAndReleases() throws Exception {
        create(stream.content());
        prepare();
        assertFalse(player.isPlaying());
        // The stream was read through the agent's HTTP data source
        assertTrue(stream.hits.toString(), stream.hits.containsKey("/hls/master.m3u8"));

        player.start();
        waitFor("playing", () -> player.getCurrentPosition() > 0);
        assertTrue(player.isPlaying());

        player.pause();
        assertFalse(player.isPlaying());
        // The pause reaches the playback thread before the clock moves on
        Thread.sleep(200);
        long paused = player.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(paused, player.getCurrentPosition());

        player.seekTo(5000);
        waitFor("seek", () -> events.contains("seekComplete"));
        assertTrue(events.toString(), events.indexOf("MEDIA_INFO_BUFFERING_START") < events.indexOf("seekComplete"));
        assertEquals(5000, player.getCurrentPosition());
        // The seek ends in the state it started from
        assertFalse(player.isPlaying());
        player.start();
        assertTrue(player.isPlaying());

        Thread thread = playbackThread();
        assertNotNull(thread);
        player.stop();
        player.release();
        player = null;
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
        player.setAudioTrack(audio.get(1));
        MappingTrackSelector.SelectionOverride override = selector().getSelectionOverride(1, groups(1));
        assertEquals(1, override.groupIndex);
        assertEquals("fr", groups(1).get(1).getFormat(0).language);

        // No closed-caption rendition: the subtitle groups follow the embedded caption group
        List<DRMContent.SubtitleTrack> subtitles = player.getSubtitleTracks();
        player.setSubtitleTrack(subtitles.get(1));
        assertEquals(2, selector().getSelectionOverride(2, groups(2)).groupIndex);
        assertFalse(selector().getRendererDisabled(2));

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
        content.setVideoQualityLevels(Collections.singletonList(mid));
        create(content);
        prepare();

        // Only the chosen variant reaches the player, and it is the one played
        TrackGroup video = groups(0).get(0);
        assertEquals(1, video.length);
        assertEquals(1600000, video.getFormat(0).bitrate);
        waitFor("quality", () -> events.contains("quality 1600000"));
    }

    @Test
    public void adaptiveSelectionKeepsToChosenLevelsAndAsksTheEvaluator() throws Exception {
        DRMContentImpl content = stream.content();
        List<DRMContent.VideoQualityLevel> levels = content.getVideoQualityLevels();
        DRMContent.VideoQualityLevel low = levels.stream().filter(l -> l.mBitRate == 800000).findFirst().get();
        DRMContent.VideoQualityLevel mid = levels.stream().filter(l -> l.mBitRate == 1600000).findFirst().get();
        content.setVideoQualityLevels(Arrays.asList(low, mid));
        TrackGroup group = new TrackGroup(video(800000), video(3200000), video(1600000));
        long[] estimate = { BandwidthMeter.NO_ESTIMATE };
        List<String> asked = new ArrayList<String>();
        DRMContent.VideoQualityLevel[] answer = { null };
        QualityLevelTrackSelection selection = new QualityLevelTrackSelection(group, new int[] { 0, 1, 2 },
                () -> estimate[0], content, (c, current, next, hint, time) -> {
                    asked.add(current.mBitRate + "->" + next.mBitRate + " " + hint);
                    return answer[0] == null ? current : answer[0];
                });
        assertEquals(800000, selection.getSelectedFormat().bitrate);

        // Bandwidth for the highest track: the best chosen one is offered, the evaluator keeps the current
        estimate[0] = 10000000;
        selection.updateSelectedTrack(0);
        assertEquals(Collections.singletonList("800000->1600000 10000000"), asked);
        assertEquals(800000, selection.getSelectedFormat().bitrate);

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
        player.delegate.onCues(Arrays.asList(new Cue("one"), new Cue("two")));
        player.delegate.onCues(Collections.<Cue>emptyList());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("one", "two", null), texts);
    }

    @Test(timeout = 10000)
    public void failedPlayerSetUpReachesTheCaller() {
        try {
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
    public void stateTrackerUnwindsBufferingDuringSeek() {
        PlayerStateTracker tracker = new PlayerStateTracker();
        tracker.setState(PlayerStateTracker.PlayerState.PLAYING);
        tracker.setState(PlayerStateTracker.PlayerState.SEEKING);
        tracker.setState(PlayerStateTracker.PlayerState.BUFFERING);
        tracker.setState(PlayerStateTracker.PlayerState.LAST_PUSHED_STATE);
        assertEquals(PlayerStateTracker.PlayerState.SEEKING, tracker.getState());
        tracker.setState(PlayerStateTracker.PlayerState.LAST_PUSHED_STATE);
        assertEquals(PlayerStateTracker.PlayerState.PLAYING, tracker.getState());
        // A settled state drops the saved states
        tracker.setState(PlayerStateTracker.PlayerState.BUFFERING);
        tracker.setState(PlayerStateTracker.PlayerState.PAUSED);
        tracker.setState(PlayerStateTracker.PlayerState.LAST_PUSHED_STATE);
        assertEquals(PlayerStateTracker.PlayerState.PAUSED, tracker.getState());
    }
}
