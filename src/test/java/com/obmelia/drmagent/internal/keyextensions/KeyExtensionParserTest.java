/*
 * Feeds playlists with KRYPTON and CISCO key tags to KeyExtensionManager and KeyExtensionParser,
 * and checks the per-segment key information: the decoded DRM header, IVs, CLEAR-TEXT exclusions,
 * default IVs taken from media sequence numbers, and that releasing a session removes its entries.
 * Bad input, an unsupported version or a rejected IV, must fail with UNEXPECTED_CONTENT_ERROR
 * somewhere in the cause chain and register no key.
 */
package com.obmelia.drmagent.internal.keyextensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class KeyExtensionParserTest {

    /**
     * The Base64 form of a fixed header text, so a test can compare the decoded drmHeader bytes
     * with the plain text.
     */
    private static final String HEADER = Base64.getEncoder().encodeToString("<WRMHEADER/>".getBytes(StandardCharsets.UTF_8));

    /**
     * Wraps the given lines between a 10 s target-duration header and #EXT-X-ENDLIST, so each test
     * lists only its own tags and segments.
     */
    private static String playlist(String... lines) {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        for (String line : lines) {
            text.append(line).append('\n');
        }
        return text.append("#EXT-X-ENDLIST\n").toString();
    }

    /**
     * Right-aligns the given bytes in a 16-byte zero array. iv(0x01, 0xff) ends in 01 ff, matching
     * IV=0x…01ff.
     */
    private static byte[] iv(int... tail) {
        byte[] iv = new byte[16];
        for (int i = 0; i < tail.length; i++) {
            iv[16 - tail.length + i] = (byte) tail[i];
        }
        return iv;
    }

    @Test
    public void kryptonKeyCoversFollowingSegmentsExceptClearTextOnes() throws Exception {
        String text = playlist(
                "#EXT-X-KRYPTON-VERSION:2.0",
                "#EXT-X-KRYPTON-INIT:SYSTEM=\"test\",PAYLOAD=\"" + HEADER + "\"",
                "#EXT-X-KRYPTON-KEY:IV=0x000000000000000000000000000001ff",
                "#EXTINF:10,", "s1.ts",
                "#EXT-X-KRYPTON-CLEAR-TEXT:1",
                "#EXTINF:10,", "s2.ts",
                "#EXTINF:10,", "s3.ts");
        UUID session = UUID.randomUUID();
        KeyExtensionManager manager = new KeyExtensionManager(null);
        manager.handlePlaylist(session.toString(), "http://media.test/v/master.m3u8", "low/index.m3u8", text, false);

        KeyExtensionManager.KeyInformation first = manager.getKeyInformation("http://media.test/v/low/s1.ts");
        assertEquals(KeyExtensionManager.HeadlessType.KRYPTON, first.headlessType);
        assertArrayEquals("<WRMHEADER/>".getBytes(StandardCharsets.UTF_8), first.drmHeader);
        // The first segment after the key uses the key's IV unchanged.
        assertArrayEquals(iv(0x01, 0xff), first.iv);
        // #EXT-X-KRYPTON-CLEAR-TEXT:1 leaves s2.ts without key information.
        assertNull(manager.getKeyInformation("http://media.test/v/low/s2.ts"));
        // Third segment after the key: base IV + 2, carried into the next byte
        assertArrayEquals(iv(0x02, 0x01), manager.getKeyInformation("http://media.test/v/low/s3.ts").iv);

        manager.releaseSession(session);
        // Releasing the session that handlePlaylist was given removes its segments' entries.
        assertNull(manager.getKeyInformation("http://media.test/v/low/s1.ts"));
    }

    @Test
    public void ciscoKeyWithoutIvUsesTheMediaSequenceNumber() throws Exception {
        URL url = new URL("http://media.test/c/index.m3u8");
        KeyExtensionParser parser = new KeyExtensionParser();
        // The URL is registered with the parser before the parse that fills its key infos.
        parser.addUrl(url, 0);
        new HlsPlaylist2(url, playlist(
                "#EXT-X-MEDIA-SEQUENCE:7",
                "#EXT-X-CISCO-PROT-HEADER:DRM-TYPE=PLAYREADY,KID=k1,DRM=\"" + HEADER + "\"",
                "#EXT-X-CISCO-KEY:URI=\"http://keys.test/key?KID=k1\"",
                "#EXTINF:10,", "a.ts",
                "#EXTINF:10,", "b.ts")).parse(parser);

        assertEquals(1, parser.getKeyInfos().size());
        KeyExtensionInformation info = parser.getKeyInfos().get(0);
        assertEquals("k1", info.mKeyID);
        assertEquals(KeyExtensionManager.HeadlessType.CISCO, info.mHeadlessType);
        // The CISCO key has no IV attribute, so it is flagged to use the default IV.
        assertTrue(info.mUsesDefaultIV);
        assertEquals("AES-128-CTR", info.mEncMethod);
        assertEquals(url.toString(), info.mURL);
        // Segment indexes come from #EXT-X-MEDIA-SEQUENCE:7: a.ts is 7 and b.ts is 8.
        assertEquals(7, info.mURIs.get("http://media.test/c/a.ts")._index);
        assertEquals(8, info.mURIs.get("http://media.test/c/b.ts")._index);

        KeyExtensionManager manager = new KeyExtensionManager(null);
        manager.registerKeys(UUID.randomUUID(), parser.getKeyInfos(), url.toString());
        // The default IV is the segment's sequence number, right-aligned: 8 in the last byte for
        // b.ts.
        assertArrayEquals(iv(8), manager.getKeyInformation("http://media.test/c/b.ts").iv);
    }

    /**
     * Walks the whole cause chain and returns the error of the deepest DRMAgentException, or null
     * if there is none.
     */
    private static DRMError causeError(Exception e) {
        DRMError last = null;
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof DRMAgentException) {
                last = ((DRMAgentException) t).getDRMError();
            }
        }
        return last;
    }

    @Test
    public void unsupportedKryptonVersionAndEightByteIvAreRejected() throws Exception {
        URL url = new URL("http://media.test/k/index.m3u8");
        // First case: version 1.0, which must be rejected. Second case: a valid version but an IV
        // whose last eight bytes are zero, which must also be rejected.
        String[][] bad = {
                {"#EXT-X-KRYPTON-VERSION:1.0"},
                {"#EXT-X-KRYPTON-VERSION:2.0", "#EXT-X-KRYPTON-KEY:IV=0x12345678901234560000000000000000"},
        };
        for (String[] lines : bad) {
            KeyExtensionParser parser = new KeyExtensionParser();
            parser.addUrl(url, 0);
            try {
                new HlsPlaylist2(url, playlist(lines)).parse(parser);
                // Reached only when parsing accepts the case. The message names the case's last
                // line.
                fail("accepted " + lines[lines.length - 1]);
            } catch (Exception e) {
                assertEquals(DRMError.UNEXPECTED_CONTENT_ERROR, causeError(e));
            }
            // A rejected playlist leaves the parser with no key information.
            assertTrue(parser.getKeyInfos().isEmpty());
        }
    }
}
