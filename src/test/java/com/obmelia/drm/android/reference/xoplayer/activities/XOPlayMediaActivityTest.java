/*
 * Drives the playback activity and three of its helpers under Robolectric. A tap on the video
 * surface while the master playlist request is held back must show the control panel. A timed-text
 * event for content whose master lists no subtitle rendition must be dropped without an exception.
 * A style after a new-line fragment must span only its own text, and a seek-bar touch with no drag
 * must report the thumb's position. The first test reaches the activity's player through
 * reflection to stop and release it, and teardown clears the delegate's static agent between
 * tests.
 */
package com.obmelia.drm.android.reference.xoplayer.activities;

import static com.obmelia.drmagent.internal.exoplayer.HlsTestStream.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obmelia.drm.android.reference.Constants;
import com.obmelia.drm.android.reference.DRMAgentDelegate;
import com.obmelia.drm.android.reference.activities.PlayMediaXOPlayerActivityTest;
import com.obmelia.drm.android.reference.activities.PlaybackInfo;
import com.obmelia.drm.android.reference.xoplayer.R;
import com.obmelia.drm.android.reference.xoplayer.activities.helpers.AudioSubtitleController;
import com.obmelia.drm.android.reference.xoplayer.activities.helpers.SeekHandler;
import com.obmelia.drm.android.reference.xoplayer.activities.helpers.SubtitleHandler;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.internal.exoplayer.HlsTestStream;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.subtitles.Interval;
import com.obmelia.drmagent.subtitles.Style;
import com.obmelia.drmagent.subtitles.Subtitle;
import com.obmelia.drmagent.subtitles.TextFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

/**
 * The play screen and its helpers: taps, the seek bar, subtitles.
 */
@RunWith(RobolectricTestRunner.class)
public class XOPlayMediaActivityTest {

    /**
     * Sets the static sDRMAgent field back to null by reflection after each test, so a value left
     * by one test is not seen by the next.
     */
    @After
    public void tearDown() throws Exception {
        Field agent = DRMAgentDelegate.class.getDeclaredField("sDRMAgent");
        agent.setAccessible(true);
        agent.set(null, null);
    }

    @Test
    public void aTapOnTheVideoBeforeTheContentArrivesTogglesThePanel() throws Exception {
        HlsTestStream stream = new HlsTestStream();
        // The latch registered for the master playlist path is counted down only in the finally
        // block, so the tap below happens while that request is still unanswered.
        CountDownLatch gate = new CountDownLatch(1);
        stream.gates.put("/hls/master.m3u8", gate);
        PlayMediaXOPlayerActivityTest.markAgentInitialised();
        PlayMediaXOPlayerActivityTest.bindDownloadService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XOPlayMediaActivity.class);
        intent.putExtra(Constants.INTENT_EXTRA_CONTENT_PLAYBACK_INFO, new PlaybackInfo("Test stream",
                DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.CLEARTEXT, stream.masterUri()));
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and can be clicked.
        ActivityController<XOPlayMediaActivity> controller = Robolectric.buildActivity(XOPlayMediaActivity.class, intent).setup();
        // The player is read reflectively each time rather than once, because it may still be null
        // when the tap happens and is only set once the content arrives.
        Field field = XOPlayMediaActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        try {
            controller.get().findViewById(R.id.surface).performClick();
            assertEquals(android.view.View.VISIBLE, controller.get().findViewById(R.id.ControlPanel).getVisibility());
        } finally {
            // The gate is opened first so the stream can be served. The wait then lasts until the
            // player exists and is playing, because stop and release on a null player would throw
            // inside the finally block.
            gate.countDown();
            waitFor("the player", () -> player(field, controller.get()) != null && player(field, controller.get()).isPlaying());
            player(field, controller.get()).stop();
            player(field, controller.get()).release();
            stream.close();
        }
    }

    /**
     * Wraps the checked IllegalAccessException in an unchecked one so the read can be used inside
     * the waitFor lambda.
     */
    private static MediaPlayer player(Field field, XOPlayMediaActivity activity) {
        try {
            return (MediaPlayer) field.get(activity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aTimedTextEventForContentWithoutSubtitlesIsDropped() throws Exception {
        // The regex removes each EXT-X-MEDIA line of TYPE=SUBTITLES up to and including its
        // newline, and the replace drops the variant's SUBTITLES="sub" attribute, so the master
        // lists no subtitle track at all.
        HlsTestStream stream = new HlsTestStream(HlsTestStream.MASTER
                .replaceAll("#EXT-X-MEDIA:TYPE=SUBTITLES[^\n]*\n", "").replace(",SUBTITLES=\"sub\"", ""));
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // A bare activity given the player's layout supplies the views the controller looks
            // up, without building the full playback screen.
            activity.setContentView(R.layout.video);
            AudioSubtitleController controller = new AudioSubtitleController(activity, stream.content(), null);
            // The test passes if this call returns without throwing for a null source and
            // NO_SUBTITLE.
            controller.onSubtitle(null, Subtitle.NO_SUBTITLE);
        } finally {
            stream.close();
        }
    }

    @Test
    public void stylesAfterANewLineFragmentCoverTheirOwnText() throws Exception {
        // The proxy answers isPlaying with true and every other call with the long 0. A position
        // read therefore sees 0, which lies inside the subtitle's interval from -1 to 10000.
        MediaPlayer playing = (MediaPlayer) Proxy.newProxyInstance(MediaPlayer.class.getClassLoader(),
                new Class<?>[] { MediaPlayer.class },
                (proxy, method, args) -> method.getName().equals("isPlaying") ? (Object) Boolean.TRUE : (Object) 0L);
        TextView text = new TextView(RuntimeEnvironment.getApplication());
        SubtitleHandler handler = new SubtitleHandler(playing, text);
        Style bold = new Style();
        bold.mFontWeight = Style.FontWeight.BOLD;
        // "Hello world!": the new-line fragment is set off by a space, the bold "!" is at 11
        Subtitle subtitle = new Subtitle(new Interval(-1, 10000), (String) null);
        subtitle.addTextFragment(new TextFragment("Hello", false, null));
        subtitle.addTextFragment(new TextFragment("world", true, null));
        subtitle.addTextFragment(new TextFragment("!", false, bold));
        // The handler is started before the subtitle is added and shut down in the finally block
        // whatever the outcome.
        handler.start();
        try {
            handler.addSubtitle(subtitle);
            // The text is set asynchronously, so the test waits until it is non-empty before
            // reading its spans.
            waitFor("the subtitle", () -> text.getText().length() > 0);
            Spanned shown = (Spanned) text.getText();
            // Only the bold fragment carries a StyleSpan, so the first span is it. Its start and
            // end must enclose exactly "!", which fails if the separator added before the new-line
            // fragment is left out of the offsets.
            StyleSpan span = shown.getSpans(0, shown.length(), StyleSpan.class)[0];
            assertEquals("!", shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString());
        } finally {
            handler.shutdown();
        }
    }

    @Test
    public void aTouchOnTheSeekBarWithoutADragSeeksToTheThumb() {
        SeekBar seekBar = new SeekBar(RuntimeEnvironment.getApplication());
        seekBar.setMax(100);
        // A one-element array lets the anonymous callback write the result; -1 shows that seekEnd
        // was never called.
        final int[] target = { -1 };
        // The handler is kept only through the change listener it installs on the seek bar, which
        // the shadow reads back below.
        new SeekHandler(seekBar, new SeekHandler.SeekEventCallbackHandler() {
            public void seekStart() {
            }

            public void seekEnd(int desiredPosition) {
                target[0] = desiredPosition;
            }
        });
        // the controller's poll puts the thumb at 42 s
        seekBar.setProgress(42);
        // Start and stop tracking with no progress change in between stand for a touch without a
        // drag, so seekEnd must report the current progress of 42.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(42, target[0]);
    }
}
