/*
 * Checks that playlist text parsed into HlsPlaylist2 gives the expected variants, renditions,
 * tracks, segment indexes, keys and byte ranges, and that HlsPlaylistFactory.buildPlaylist maps a
 * master into HlsMasterPlaylist and a media playlist into HlsMediaPlaylist with URIs resolved and
 * times in microseconds. Most tests go through parsed(), so every relative URI resolves against
 * BASE plus the given path. The live-limit test changes the static AgentUtils.playerEngineType and
 * puts it back in a finally block, so later tests see the old engine. The other tests share no
 * state.
 */
package com.obmelia.drmagent.internal.exoplayer.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obmelia.android.exoplayer.source.hls.playlist.HlsMasterPlaylist;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsMediaPlaylist;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.PlayerEngineType;
import com.obmelia.drmagent.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;
import com.obmelia.drmagent.internal.subtitle.manifest.MediaManifest2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Master and media playlists written here, parsed into HlsPlaylist2 and built into the engine's
 * playlists by HlsPlaylistFactory. Nothing is fetched: the text is given and variants load lazily.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsPlaylistFactoryTest {

    private static final String BASE = "http://127.0.0.1:9/stream/";

    /**
     * There are three variants: one with audio and subtitle groups, one with a frame rate and no
     * subtitle group, and one audio-only with no RESOLUTION. The "bad" group holds a DEFAULT=YES,
     * AUTOSELECT=NO rendition, which the tests expect to be dropped from the tracks but kept in
     * the engine's audio list.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,AUTOSELECT=YES,URI=\"audio/en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"fr\",NAME=\"French\",URI=\"audio/fr.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",LANGUAGE=\"de\",NAME=\"Deutsch\",URI=\"subs/de.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"bad\",NAME=\"Broken\",DEFAULT=YES,AUTOSELECT=NO,URI=\"audio/x.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
            + "./low/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720,CODECS=\"avc1.640028,mp4a.40.2\",FRAME-RATE=25.000,AUDIO=\"aud\"\n"
            + "../hd/index.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.5\"\n"
            + "audio-only.m3u8\n";

    /**
     * The media sequence of 10 makes the segment indexes 10 to 12. The AES-128 key covers the two
     * media.ts ranges until METHOD=NONE, and durations 6 + 6 + 3.5 give the expected 15.5 s.
     */
    private static final String VOD = "#EXTM3U\n#EXT-X-VERSION:4\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:10\n"
            + "#EXT-X-PLAYLIST-TYPE:VOD\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"keys/k1.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n"
            + "#EXTINF:6.0,\n#EXT-X-BYTERANGE:2000@0\nmedia.ts\n"
            + "#EXTINF:6.0,\n#EXT-X-BYTERANGE:1500\nmedia.ts\n"
            + "#EXT-X-KEY:METHOD=NONE\n"
            + "#EXTINF:3.5,\nclear.ts\n"
            + "#EXT-X-ENDLIST\n";

    /**
     * With no #EXT-X-ENDLIST this playlist is live. Its indexes start at 100.
     */
    private static final String LIVE = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:100\n"
            + "#EXTINF:4,\nlive100.ts\n#EXTINF:4,\nlive101.ts\n";

    /**
     * The URL is both the playlist's identity and the base for its relative URIs.
     * parseWithoutListener parses the text handed to the constructor.
     */
    private static HlsPlaylist2 parsed(String path, String text) throws Exception {
        HlsPlaylist2 playlist = new HlsPlaylist2(new URL(BASE + path), text);
        playlist.parseWithoutListener();
        return playlist;
    }

    @Test
    public void masterGivesVariantsRenditionsAndTracks() throws Exception {
        HlsPlaylist2 master = parsed("master.m3u8", MASTER);

        assertFalse(master.variant);
        assertFalse(master.isLive());
        List<HlsPlaylist2> variants = master.getVariants();
        assertEquals(3, variants.size());
        assertEquals(BASE + "low/index.m3u8", variants.get(0).getUri().toString());
        assertEquals("http://127.0.0.1:9/hd/index.m3u8", variants.get(1).getUri().toString());
        // Variants are created from the master's STREAM-INF entries but are left unparsed until
        // they are loaded.
        assertFalse(variants.get(0).isParsed());

        DRMContent.VideoQualityLevel low = variants.get(0).getVideoQualityLevel();
        assertEquals(800000, low.mBitRate);
        assertEquals(640, low.mWidth);
        assertEquals(360, low.mHeight);
        // avc1.4d401f carries profile byte 0x4d (Main) and level byte 0x1f (31, that is 3.1). The
        // second variant's 0x64 gives High, and an mp4a-only CODECS gives AUDIO_ONLY.
        assertEquals(DRMContent.VideoCodec.H264, low.mVideoCodec);
        assertEquals(DRMContent.VideoProfile.H264_MAIN_PROFILE, low.mVideoProfile);
        assertEquals(DRMContent.VideoProfileLevel.THREE_DOT_ONE, low.mVideoProfileLevel);
        assertEquals(DRMContent.VideoProfile.H264_HIGH_PROFILE, variants.get(1).getVideoQualityLevel().mVideoProfile);
        assertEquals(DRMContent.VideoProfile.AUDIO_ONLY, variants.get(2).getVideoQualityLevel().mVideoProfile);

        // the DEFAULT=YES/AUTOSELECT=NO rendition is invalid: no track, yet its URI is a rendition
        assertEquals(2, master.getAudioTracks().size());
        // Tracks keep playlist order, English then French, with the invalid "bad" rendition
        // skipped.
        assertEquals("French", master.getAudioTracks().get(1).mName);
        assertEquals("Deutsch", master.getSubtitleTracks().get(0).mName);
        // For the low variant's group "aud" the default lookup returns the English DEFAULT=YES
        // rendition, not the "bad" DEFAULT=YES one in another group.
        HlsPlaylist2 english = master.findAudioRendition(low, DRMContent.DEFAULT_AUDIO_TRACK);
        assertEquals(BASE + "audio/en.m3u8", english.getUri().toString());
        // The lookup by quality level returns the very instance held in getVariants().
        assertSame(variants.get(1), master.findVariant(variants.get(1).getVideoQualityLevel()));

        // parsing again after reset() gives the same tracks, not twice as many
        master.reset();
        // Without reset() clearing the track lists, a second parse would append and give four
        // audio tracks.
        master.parseWithoutListener();
        assertEquals(2, master.getAudioTracks().size());
        assertEquals(1, master.getSubtitleTracks().size());
    }

    @Test
    public void masterIntoTheEnginesMasterPlaylist() throws Exception {
        HlsPlaylist2 master = parsed("master.m3u8", MASTER);
        // The constructor is private, so it is reached by reflection. Unlike
        // HlsTestStream.content(), no engine type or session is set here.
        Constructor<DRMContentImpl> constructor = DRMContentImpl.class.getDeclaredConstructor(URI.class,
                DRMScheme.class, DRMContentFormat.class, List.class);
        constructor.setAccessible(true);
        DRMContentImpl content = constructor.newInstance(master.getUri(), DRMScheme.CLEARTEXT,
                DRMContentFormat.HTTP_LIVE_STREAMING, new ArrayList<Object>());
        content.setManifest(new MediaManifest2(master));

        // A master HlsPlaylist2 comes back as HlsMasterPlaylist, hence the cast.
        HlsMasterPlaylist exo = (HlsMasterPlaylist) HlsPlaylistFactory.buildPlaylist(content, master);

        assertEquals(3, exo.variants.size());
        assertEquals("http://127.0.0.1:9/hd/index.m3u8", exo.variants.get(1).url);
        assertEquals(2400000, exo.variants.get(1).format.bitrate);
        assertEquals(1280, exo.variants.get(1).format.width);
        // FRAME-RATE=25.000 reaches the format as 25.
        assertEquals(25f, exo.variants.get(1).format.frameRate, 0.001f);
        // The audio-only variant has no RESOLUTION, so its width is 0.
        assertEquals(0, exo.variants.get(2).format.width);
        // Three audios, against two audio tracks above: the engine's list keeps the invalid "bad"
        // rendition.
        assertEquals(3, exo.audios.size());
        assertEquals("fr", exo.audios.get(1).format.language);
        assertEquals(1, exo.subtitles.size());
        assertEquals(BASE + "subs/de.m3u8", exo.subtitles.get(0).url);
        assertEquals("de", exo.subtitles.get(0).format.language);
    }

    @Test
    public void vodMediaPlaylistWithKeysAndByteRanges() throws Exception {
        // Parsed at low/index.m3u8, so media.ts and keys/k1.bin resolve under BASE + "low/".
        HlsPlaylist2 media = parsed("low/index.m3u8", VOD);

        // The parse marks a media playlist as a variant, unlike the master above.
        assertTrue(media.variant);
        assertFalse(media.isLive());
        List<MediaSegment> segments = media.getSegments();
        assertEquals(3, segments.size());
        // Each index is the media sequence plus the position: 10 + 0 and 10 + 2.
        assertEquals(10, segments.get(0).getIndex());
        assertEquals(12, segments.get(2).getIndex());
        assertEquals(BASE + "low/keys/k1.bin", segments.get(1).getEncryptionKey().getUri().toString());
        // METHOD=NONE ends the AES-128 key, so clear.ts is unencrypted.
        assertFalse(segments.get(2).isEncrypted());
        // a sub-range without an offset starts right after the one before, even one with an offset
        assertEquals(2000, segments.get(1).getRangeOffset());
        assertEquals(15.5f, media.getTotalDuration(), 0.001f);

        // A media playlist is built with a null content.
        HlsMediaPlaylist exo = (HlsMediaPlaylist) HlsPlaylistFactory.buildPlaylist(null, media);

        assertEquals(2, exo.playlistType);
        assertTrue(exo.hasEndTag);
        // A target duration of 6 s becomes 6,000,000 µs.
        assertEquals(6000000L, exo.targetDurationUs);
        HlsMediaPlaylist.Segment first = exo.segments.get(0);
        HlsMediaPlaylist.Segment second = exo.segments.get(1);
        HlsMediaPlaylist.Segment third = exo.segments.get(2);
        assertEquals(BASE + "low/media.ts", second.url);
        assertEquals(6000000L, second.durationUs);
        // Relative start times are the running sum of the durations before each segment: 0, 6 s,
        // then 6 + 6 = 12 s.
        assertEquals(0L, first.relativeStartTimeUs);
        assertEquals(6000000L, second.relativeStartTimeUs);
        assertEquals(12000000L, third.relativeStartTimeUs);
        assertTrue(second.isEncrypted);
        assertEquals(BASE + "low/keys/k1.bin", second.encryptionKeyUri);
        // The IV is passed on as the hex text from the tag, prefix included.
        assertEquals("0x000102030405060708090a0b0c0d0e0f", second.encryptionIV);
        // The first range is 2000@0. The second, 1500 with no offset, starts at 0 + 2000.
        assertEquals(0L, first.byterangeOffset);
        assertEquals(2000L, first.byterangeLength);
        assertEquals(2000L, second.byterangeOffset);
        assertEquals(1500L, second.byterangeLength);
        assertFalse(third.isEncrypted);
        assertNull(third.encryptionKeyUri);
        // A length of -1 marks a segment with no byte range.
        assertEquals(-1L, third.byterangeLength);
    }

    @Test
    public void liveMediaPlaylistHasNoEndTag() throws Exception {
        HlsPlaylist2 media = parsed("live.m3u8", LIVE);

        assertTrue(media.isLive());
        // The second live segment is sequence 100 plus position 1.
        assertEquals(101, media.getSegments().get(1).getIndex());

        HlsMediaPlaylist exo = (HlsMediaPlaylist) HlsPlaylistFactory.buildPlaylist(null, media);
        assertFalse(exo.hasEndTag);
        // The second segment starts after the first one's 4 s.
        assertEquals(4000000L, exo.segments.get(1).relativeStartTimeUs);
    }

    @Test
    public void liveMediaPlaylistOverTheLimitKeepsTheSequenceNumbersOfItsSegments() throws Exception {
        // This builds ten 6 s segments, live100 to live109, with the media sequence starting at
        // 100.
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:100\n");
        for (int i = 100; i < 110; i++) {
            text.append("#EXTINF:6,\nlive").append(i).append(".ts\n");
        }
        PlayerEngineType engine = AgentUtils.playerEngineType;
        // The field is static and shared, so it is saved first and restored in the finally block.
        AgentUtils.playerEngineType = PlayerEngineType.NEXPLAYER; // an engine that leaves out live segments by default
        try {
            HlsPlaylist2 media = new HlsPlaylist2(new URL(BASE + "live.m3u8"), text.toString());
            // The playlist is marked a variant before parsing instead of leaving that to the
            // parse.
            media.variant = true;
            media.parseWithoutListener();

            // 60 s against the limit of 30 s: the first five segments are left out
            assertEquals(5, media.getSegments().size());
            // The kept segments keep their own sequence numbers, 105 to 109, instead of being
            // renumbered from 100.
            assertEquals(BASE + "live105.ts", media.getSegments().get(0).getSource().toString());
            assertEquals(105, media.getSegments().get(0).getIndex());
            assertEquals(109, media.getSegments().get(4).getIndex());
        } finally {
            AgentUtils.playerEngineType = engine;
        }
    }

    @Test
    public void peekTransformKeepsQueryValuesThatHoldEqualsSigns() throws Exception {
        // peek=false is dropped and peek=true is appended last, while each '=' inside a value is
        // percent-encoded. The token's trailing "==" becomes %3D%3D, and "b=c" becomes b%3Dc.
        URL url = new HlsPlaylist2.PeekUrlTransform().transform(new URL(BASE + "index.m3u8?token=YWJjZA==&peek=false&a=b=c"));

        assertEquals(BASE + "index.m3u8?token=YWJjZA%3D%3D&a=b%3Dc&peek=true", url.toString());
    }

    @Test
    public void subtitleRenditionIsFoundPastOneWhoseTagIsInvalid() throws Exception {
        // The invalid DEFAULT=YES, AUTOSELECT=NO rendition comes first in the group, ahead of the
        // valid German one.
        HlsPlaylist2 master = parsed("master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Broken\",DEFAULT=YES,AUTOSELECT=NO,URI=\"subs/x.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",LANGUAGE=\"de\",NAME=\"Deutsch\",URI=\"subs/de.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,SUBTITLES=\"sub\"\nlow/index.m3u8\n");

        assertEquals(1, master.getSubtitleTracks().size());
        // The lookup passes over the earlier invalid rendition and returns subs/de.m3u8.
        HlsPlaylist2 deutsch = master.findSubtitleRendition(master.getSubtitleTracks().get(0));
        assertEquals(BASE + "subs/de.m3u8", deutsch.getUri().toString());
    }
}
