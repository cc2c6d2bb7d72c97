/*
 * Feeds subtitle files in SRT, WebVTT, MicroDVD, DFXP and MP4-wrapped TTML through
 * SideloadedSubtitleManagerImpl, which parses them into the SubtitleManager it was built with,
 * then asks that manager which cue is due at given millisecond positions. Each test registers a
 * track through add and reads it back through textAt or getSubtitleAt; JUnit makes a new test
 * instance per test, so both managers start empty each time. Two tests start the manager's worker
 * with a provider that fixes the track and position and records what is shown. One checks that the
 * due cue reaches the display, the other that reset returns while the worker is inside the
 * provider. A failed parse must throw a parse error and register no track.
 */
package com.obmelia.drmagent.internal.subtitle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.sideload.SideloadedSubtitleManagerImpl;
import com.obmelia.drmagent.subtitles.Style;
import com.obmelia.drmagent.subtitles.Subtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Side-loaded subtitle files of each format through SideloadedSubtitleManager into SubtitleManager.
 */
@RunWith(RobolectricTestRunner.class)
public class SideloadedSubtitlesTest {

    /**
     * Shared TTML document: a styled two-line cue from 1 to 3 s, a cue given by begin plus dur (4
     * to 5 s), one with no end at 6 s, and an image cue whose div begins at 10 s with a paragraph
     * running 0 to 2 s inside it.
     */
    private static final String TTML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\""
            + " xmlns:smpte=\"http://www.smpte-ra.org/schemas/2052-1/2010/smpte-tt\">\n"
            + "<head><styling><style xml:id=\"s1\" tts:color=\"yellow\" tts:fontStyle=\"italic\"/></styling></head>\n"
            + "<body><div>\n"
            + "  <p begin=\"00:00:01.000\" end=\"00:00:03.000\" style=\"s1\">\n    Hello<br/>world\n  </p>\n"
            + "  <p begin=\"4s\" dur=\"1s\">Second</p>\n"
            + "  <p begin=\"6s\">Open end</p>\n"
            + "</div>\n"
            + "<div begin=\"10s\" smpte:backgroundImage=\"urn:dece:container:subtitleimageindex:1.png\"><p begin=\"0s\" end=\"2s\"/></div>\n"
            + "</body></tt>\n";

    /**
     * The manager the parsed cues land in; the sideloaded manager below is built on it, so
     * whatever addSubtitles parses is queried through this one.
     */
    private final SubtitleManager subtitles = new SubtitleManager();
    private final SideloadedSubtitleManagerImpl sideloaded = new SideloadedSubtitleManagerImpl(subtitles);

    /**
     * Registers the bytes as an English SUBTITLE track with no extra attributes; the returned
     * track is the key later passed to getSubtitleAt, and parse failures propagate to the test as
     * exceptions.
     */
    private DRMContent.SubtitleTrack add(String name, DRMContent.FourCC format, byte[] data) throws Exception {
        DRMContent.SubtitleTrack track = new DRMContent.SubtitleTrack("en", name, DRMContent.SubtitleTrackType.SUBTITLE,
                Collections.<String, String>emptyMap(), format);
        sideloaded.addSubtitles(track, new ByteArrayInputStream(data), 2000);
        return track;
    }

    /**
     * Returns null when no cue covers the position, so gaps can be asserted with assertNull;
     * otherwise the cue's full text, in which the asserted cases show a line break as a single
     * space.
     */
    private String textAt(DRMContent.SubtitleTrack track, long position) {
        Subtitle subtitle = subtitles.getSubtitleAt(track, position);
        return subtitle == null ? null : subtitle.getFullText();
    }

    @Test
    public void srtCuesAreDueInTheirIntervals() throws Exception {
        // A UTF-8 byte order mark ahead of the text, which must not stop the first cue from being
        // parsed.
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        // CRLF line ends, inline italic markup and an HTML entity; the first cue runs 1000 to 2500
        // ms, the second 5000 to 6000 ms.
        String srt = "1\r\n00:00:01,000 --> 00:00:02,500\r\nFirst line\r\n<i>second</i> line\r\n\r\n"
                + "2\r\n00:00:05,000 --> 00:00:06,000\r\nTom &amp; Jerry\r\n";
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(bom);
        data.write(srt.getBytes(StandardCharsets.UTF_8));
        DRMContent.SubtitleTrack track = add("movie.srt", DRMContent.FourCC.SRT, data.toByteArray());

        assertTrue(subtitles.isActive());
        assertTrue(sideloaded.hasSideloadedSubtitleTracks());
        assertNull(textAt(track, 500));
        // 2500 is the first cue's end and still shows it, because the interval includes both ends;
        // markup is dropped and the two lines are joined with a space.
        assertEquals("First line second line", textAt(track, 2500));
        Subtitle first = subtitles.getSubtitleAt(track, 1000);
        // Fragment 1 is the second line: it starts a new line and carries the italic style from
        // the i tag.
        assertTrue(first.getTextFragments().get(1).isNewLine());
        assertEquals(Style.FontStyle.ITALIC, first.getTextFragments().get(1).getStyle().mFontStyle);
        // 3000 lies in the gap between the two cues.
        assertNull(textAt(track, 3000));
        // The entity is decoded to a plain ampersand.
        assertEquals("Tom & Jerry", textAt(track, 5500));
    }

    @Test
    public void webVttCuesWithShortTimestampsAndSettings() throws Exception {
        // The header, a NOTE block and a cue identifier are skipped; the first cue uses the short
        // minutes:seconds form with a setting after its end time, the second the full hours form.
        String vtt = "WEBVTT\n\nNOTE a comment\n\ncue-1\n00:01.000 --> 00:02.000 align:start\n<b>Bold</b> text\n\n"
                + "01:00:00.000 --> 01:00:01.000\nLate\n";
        DRMContent.SubtitleTrack track = add("movie.vtt", DRMContent.FourCC.VTT, vtt.getBytes(StandardCharsets.UTF_8));

        assertEquals("Bold text", textAt(track, 1500));
        assertEquals(Style.FontWeight.BOLD, subtitles.getSubtitleAt(track, 1500).getTextFragments().get(0).getStyle().mFontWeight);
        // 3600500 ms is one hour plus 500 ms, which falls inside the second cue.
        assertEquals("Late", textAt(track, 3600500));
    }

    @Test
    public void microDvdFramesFollowTheDeclaredFrameRate() throws Exception {
        // The first line, frames 1 to 1 with text 10, declares the rate; then a cue from frame 10
        // to 20 with an italic control code and a pipe line break, and one from frame 30 with no
        // end frame.
        String sub = "{1}{1}10\n{10}{20}{y:i}Hello|world\n{30}{}Open end\n";
        DRMContent.SubtitleTrack track = add("movie.sub", DRMContent.FourCC.SUB, sub.getBytes(StandardCharsets.UTF_8));

        // 10 frames per second: frame 10 is 1 s, frame 20 is 2 s
        assertNull(textAt(track, 900));
        // The pipe splits the text into two lines, joined here by a space.
        assertEquals("Hello world", textAt(track, 1500));
        assertEquals(Style.FontStyle.ITALIC, subtitles.getSubtitleAt(track, 1500).getTextFragments().get(0).getStyle().mFontStyle);
        // no end frame: the default duration of 2 s
        assertEquals("Open end", textAt(track, 4900));
        // Frame 30 is 3 s, so the 2 s default ends the cue at 5 s: 4900 is inside it and 5100 is
        // past it.
        assertNull(textAt(track, 5100));
    }

    @Test
    public void dfxpFileGivesTimedStyledParagraphs() throws Exception {
        DRMContent.SubtitleTrack track = add("movie.dfxp", DRMContent.FourCC.DFXP, TTML.getBytes(StandardCharsets.UTF_8));

        // 2000 is inside the first paragraph's 1 to 3 s.
        Subtitle hello = subtitles.getSubtitleAt(track, 2000);
        assertEquals("Hello world", hello.getFullText());
        // Fragment 0 takes its colour from style s1, and fragment 1, after the br, keeps the
        // italic from the same style.
        assertEquals("yellow", hello.getTextFragments().get(0).getStyle().mColor);
        assertEquals(Style.FontStyle.ITALIC, hello.getTextFragments().get(1).getStyle().mFontStyle);
        assertEquals("Second", textAt(track, 4500));
        // begin 4s plus dur 1s ends at 5 s, so 5500 falls between cues.
        assertNull(textAt(track, 5500));
        // The open-ended paragraph from 6 s is still shown 1.9 s later.
        assertEquals("Open end", textAt(track, 7900));
    }

    @Test
    public void ttmlOutOfAnMp4FragmentWithItsImage() throws Exception {
        byte[] ttml = TTML.getBytes(StandardCharsets.UTF_8);
        // Bytes placed right after the TTML in the same mdat; the test expects exactly these back
        // as the image cue's data.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
        ByteArrayOutputStream fragment = new ByteArrayOutputStream();
        // A 16-byte moof box that holds only an 8-byte mfhd box header, ahead of the payload box.
        fragment.write(new byte[]{0, 0, 0, 16, 'm', 'o', 'o', 'f', 0, 0, 0, 8, 'm', 'f', 'h', 'd'});
        // The mdat size counts its own 4-byte size and 4-byte type plus the payload, written
        // big-endian by the shifts below; for example, a size of 300 gives the bytes 0, 0, 1, 44.
        int mdatSize = 8 + ttml.length + png.length;
        fragment.write(new byte[]{(byte) (mdatSize >> 24), (byte) (mdatSize >> 16), (byte) (mdatSize >> 8), (byte) mdatSize});
        fragment.write(new byte[]{'m', 'd', 'a', 't'});
        fragment.write(ttml);
        fragment.write(png);
        // A trailing 8-byte free box after the mdat.
        fragment.write(new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});

        DRMContent.SubtitleTrack track = add("segment.mp4", DRMContent.FourCC.TTML, fragment.toByteArray());

        assertEquals("Hello world", textAt(track, 1000));
        // 11 s falls in the image cue: its div begins at 10 s and the paragraph runs 0 to 2 s from
        // there.
        Subtitle image = subtitles.getSubtitleAt(track, 11000);
        assertArrayEquals(png, image.getImage());
    }

    @Test
    public void workerShowsTheCueDueAtThePlayerPosition() throws Exception {
        // Early covers 1 to 2 s and Due covers 3 to 9 s; the provider's fixed position of 3500 ms
        // selects only Due.
        final DRMContent.SubtitleTrack track = add("movie.srt", DRMContent.FourCC.SRT,
                "1\n00:00:01,000 --> 00:00:02,000\nEarly\n\n2\n00:00:03,000 --> 00:00:09,000\nDue\n".getBytes(StandardCharsets.UTF_8));
        // showSubtitle is called on the worker thread, so a thread-safe queue hands the shown
        // subtitles back to the test.
        final BlockingQueue<Subtitle> shown = new LinkedBlockingQueue<Subtitle>();
        subtitles.setProvider(new SubtitleManager.SubtitleTrackProvider() {
            @Override
            public DRMContent.SubtitleTrack getCurrentTrack() {
                return track;
            }

            @Override
            public long getPosition() {
                return 3500;
            }

            @Override
            public void showSubtitle(Subtitle subtitle) {
                shown.add(subtitle);
            }
        });
        subtitles.start();
        try {
            // Waits up to 5 s for the worker to show something.
            Subtitle subtitle = shown.poll(5, TimeUnit.SECONDS);
            assertEquals("Due", subtitle.getFullText());
        } finally {
            // Stops the worker even when the assertion fails, so it does not run on into later
            // tests.
            subtitles.stop();
        }
    }

    @Test
    public void unsupportedOrBrokenDataIsAParseError() throws Exception {
        try {
            // A track of unknown format cannot be parsed at all.
            add("movie.xyz", DRMContent.FourCC.UNKNOWN, "anything".getBytes(StandardCharsets.UTF_8));
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e.getDRMError());
        }
        try {
            // Well-formed XML, but with a begin value that is not a time.
            add("broken.dfxp", DRMContent.FourCC.DFXP, "<tt><body><p begin=\"soon\">x</p></body></tt>".getBytes(StandardCharsets.UTF_8));
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e.getDRMError());
        }
        // Neither failed add left a track behind.
        assertFalse(sideloaded.hasSideloadedSubtitleTracks());
    }

    @Test
    public void ttmlStylesAreReadUnderATurkishDefaultLocale() throws Exception {
        // The default locale is JVM-wide, so it is saved here and restored in finally for the
        // other tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            String ttml = "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\"><body><div>"
                    + "<p begin=\"1s\" end=\"2s\" tts:fontStyle=\"italic\" tts:textDecoration=\"underline\">Styled</p>"
                    + "</div></body></tt>";
            DRMContent.SubtitleTrack track = add("movie.dfxp", DRMContent.FourCC.DFXP, ttml.getBytes(StandardCharsets.UTF_8));

            Style style = subtitles.getSubtitleAt(track, 1500).getTextFragments().get(0).getStyle();
            assertEquals(Style.FontStyle.ITALIC, style.mFontStyle);
            // Text decoration is a list; a single underline value gives a one-element list.
            assertEquals(Collections.singletonList(Style.TextDecoration.UNDERLINE), style.mTextDecoration);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void resetWhileTheWorkerIsAboutToLookUpASubtitleEnds() throws Exception {
        final DRMContent.SubtitleTrack track = add("movie.srt", DRMContent.FourCC.SRT,
                "1\n00:00:03,000 --> 00:00:09,000\nDue\n".getBytes(StandardCharsets.UTF_8));
        // polling opens once the worker is inside getPosition; cleared opens when reset has shown
        // NO_SUBTITLE.
        final CountDownLatch polling = new CountDownLatch(1);
        final CountDownLatch cleared = new CountDownLatch(1);
        subtitles.setProvider(new SubtitleManager.SubtitleTrackProvider() {
            @Override
            public DRMContent.SubtitleTrack getCurrentTrack() {
                return track;
            }

            @Override
            public long getPosition() {
                // the worker holds here until reset has blanked the display (or stopped it)
                polling.countDown();
                try {
                    cleared.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the worker can still see that it was asked to
                    // stop.
                    Thread.currentThread().interrupt();
                }
                return 3500;
            }

            @Override
            public void showSubtitle(Subtitle subtitle) {
                // Only the blank subtitle opens the latch; the cue due at 3500 does not.
                if (subtitle == Subtitle.NO_SUBTITLE) {
                    cleared.countDown();
                }
            }
        });
        subtitles.start();
        // From here the worker is blocked in getPosition, which is the moment this test targets.
        assertTrue(polling.await(5, TimeUnit.SECONDS));
        // reset runs on its own thread so that a hang shows up as a live thread after the 5 s
        // join, instead of blocking the test.
        Thread reset = new Thread(new Runnable() {
            @Override
            public void run() {
                subtitles.reset();
            }
        });
        // A daemon thread, so a hung reset cannot keep the JVM from exiting.
        reset.setDaemon(true);
        reset.start();
        reset.join(5000);
        assertFalse(reset.isAlive());
        // After reset, the manager no longer holds a worker thread.
        assertNull(subtitles.thread);
    }
}
