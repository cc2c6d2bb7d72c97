/*
 * Loads Smooth Streaming, MPEG-DASH and PIFF content from a loopback HTTP server through an agent
 * made by InitialisedAgent, checks what each reader found (audio and subtitle tracks, video
 * levels, live flag, PlayReady content id and rights), and plays the cleartext form through the
 * agent's media player. Each test first registers its manifests or files with serve(), then calls
 * getDRMContent on the URL. The PIFF bodies are built byte by byte with box(), trak() and file(),
 * and the DASH pssh and PIFF protection header are packed with ByteBuffer. The server is made per
 * test in setUp and stopped in tearDown.
 */
package com.obmelia.drmagent.internal;

import static com.obmelia.drmagent.internal.exoplayer.HlsTestStream.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMMetaData;
import com.obmelia.drmagent.DRMRights;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.internal.nativeplayer.mp4.MP4NativeBridge;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Smooth Streaming, MPEG-DASH and PIFF content behind the activation check (the agent is marked
 * initialised): each is served on loopback, read for its tracks, levels, live flag and PlayReady
 * header, and played (cleartext) through the agent's media player.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingFormatsTest {

	/**
	 * The same key id that DRMAgentImplTest.playReadyObject writes into the PlayReady header, so
	 * assertProtected can expect it back as the content id.
	 */
	private static final String KID = DRMAgentImplTest.KID;

	private HttpServer server;
	private String base;
	private DRMAgentImpl agent;
	private Context context;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and base is then built from the port actually
		// bound, so parallel runs don't collide.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.start();
		context = RuntimeEnvironment.getApplication();
		DRMAgentConfiguration configuration = new DRMAgentConfiguration();
		// The agent's flags are set by reflection, so getDRMContent runs although no activation
		// data exists.
		agent = InitialisedAgent.create(configuration);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void smoothStreaming() throws Exception {
		// Shared by both Smooth manifests: one video index with two levels, one English audio
		// index and one French text index with subtype SUBT, each with a chunk list in 100 ns
		// ticks.
		String streams = "<StreamIndex Type=\"video\" Name=\"video\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
				+ "<QualityLevel Index=\"0\" Bitrate=\"300000\" MaxWidth=\"480\" MaxHeight=\"270\" FourCC=\"H264\"/>"
				+ "<QualityLevel Index=\"1\" Bitrate=\"800000\" MaxWidth=\"1280\" MaxHeight=\"720\" FourCC=\"H264\"/>"
				+ "<c t=\"0\" d=\"20000000\" r=\"3\"/></StreamIndex>"
				+ "<StreamIndex Type=\"audio\" Name=\"audio_eng\" Language=\"eng\" Url=\"QualityLevels({bitrate})/Fragments(audio_eng={start time})\">"
				+ "<QualityLevel Index=\"0\" Bitrate=\"64000\" FourCC=\"AACL\"/><c t=\"0\" d=\"20000000\" r=\"3\"/></StreamIndex>"
				+ "<StreamIndex Type=\"text\" Subtype=\"SUBT\" Name=\"text_fre\" Language=\"fre\" Url=\"QualityLevels({bitrate})/Fragments(text_fre={start time})\">"
				+ "<QualityLevel Index=\"0\" Bitrate=\"1000\" FourCC=\"TTML\"/><c t=\"0\" d=\"60000000\"/></StreamIndex>";
		// Duration 60000000 ticks is 6 s at the default Smooth timescale of 10000000; with no
		// IsLive attribute the content is not live.
		serve("/clear.ism/Manifest", "<?xml version=\"1.0\"?><SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"60000000\">"
				+ streams + "</SmoothStreamingMedia>");
		// IsLive TRUE and Duration 0 make the live form, and the ProtectionHeader carries the
		// PlayReady object in Base64 under the PlayReady system id.
		serve("/pr.ism/Manifest", "<?xml version=\"1.0\"?><SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"0\" IsLive=\"TRUE\">"
				+ streams + "<Protection><ProtectionHeader SystemID=\"9a04f079-9840-4286-ab92-e65be0885f95\">"
				+ Base64.getEncoder().encodeToString(DRMAgentImplTest.playReadyObject(KID, "http://127.0.0.1:9/license")) + "</ProtectionHeader></Protection></SmoothStreamingMedia>");

		DRMContent content = agent.getDRMContent(URI.create(base + "/clear.ism/Manifest"), DRMContentFormat.SMOOTH_STREAMING,
				DRMScheme.CLEARTEXT);
		// audioTracks prints each track as language, name, then each level's bitrate, so one level
		// of 64000 gives "eng audio_eng 64000".
		assertEquals("[eng audio_eng 64000]", audioTracks(content));
		assertEquals(1, content.getSubtitleTracks().size());
		DRMContent.SubtitleTrack text = content.getSubtitleTracks().get(0);
		// The type SUBTITLE comes from the Subtype SUBT attribute and the FourCC from the quality
		// level.
		assertEquals("fre text_fre SUBTITLE TTML", text.mLanguage + " " + text.mName + " " + text.mType + " " + text.mFourCC);
		assertEquals("[300000 480x270, 800000 1280x720]", levels(content));
		assertFalse(content.isLive());
		// Only the cleartext form is played; the protected form is only checked for its header and
		// rights.
		plays(content);

		DRMContent live = agent.getDRMContent(URI.create(base + "/pr.ism/Manifest"), DRMContentFormat.SMOOTH_STREAMING,
				DRMScheme.PLAYREADY);
		assertTrue(live.isLive());
		assertProtected(live);
	}

	@Test
	public void mpegDash() throws Exception {
		// The audio set puts its mimeType on the Representation and the text set on the
		// AdaptationSet, so the reader must look at both places.
		String sets = "<AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.4d401e\">"
				+ "<Representation id=\"v1\" bandwidth=\"300000\" width=\"480\" height=\"270\"/>"
				+ "<Representation id=\"v2\" bandwidth=\"800000\" width=\"1280\" height=\"720\"/></AdaptationSet>"
				+ "<AdaptationSet id=\"audio_eng\" lang=\"eng\"><Representation mimeType=\"audio/mp4\" bandwidth=\"64000\"/></AdaptationSet>"
				+ "<AdaptationSet id=\"text_fre\" lang=\"fre\" mimeType=\"application/ttml+xml\"><Representation bandwidth=\"1000\"/></AdaptationSet>";
		// type static with a 6 s duration is read as not live.
		serve("/clear.mpd", "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT6S\">"
				+ "<Period>" + sets + "</Period></MPD>");
		// the PlayReady header as the data of a version 1 pssh box, after the header of another system
		byte[] pro = DRMAgentImplTest.playReadyObject(KID, "http://127.0.0.1:9/license");
		// A version 1 pssh box: 4 bytes size, 4 type, 4 version and flags, 16 system id, 4 key id
		// count (1), 16 key id (zeros), 4 data size, then the data, so its size is 52 plus the
		// PlayReady object's length.
		ByteBuffer pssh = ByteBuffer.allocate(52 + pro.length).putInt(52 + pro.length).put("pssh".getBytes(StandardCharsets.US_ASCII))
				.putInt(0x01000000).putLong(0x9a04f07998404286L).putLong(0xab92e65be0885f95L).putInt(1).put(new byte[16])
				.putInt(pro.length).put(pro);
		// type dynamic marks the content live; another system's ContentProtection comes first, and
		// the PlayReady one gives its system id in upper case, so the reader has to pick it by id
		// regardless of case.
		serve("/pr.mpd", "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"dynamic\">"
				+ "<Period><ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>AAAA</cenc:pssh></ContentProtection>"
				+ "<ContentProtection schemeIdUri=\"urn:uuid:9A04F079-9840-4286-AB92-E65BE0885F95\"><cenc:pssh>"
				+ Base64.getEncoder().encodeToString(pssh.array()) + "</cenc:pssh></ContentProtection>" + sets + "</Period></MPD>");

		DRMContent content = agent.getDRMContent(URI.create(base + "/clear.mpd"), DRMContentFormat.MPEG_DASH, DRMScheme.CLEARTEXT);
		assertEquals("[eng audio_eng 64000]", audioTracks(content));
		assertEquals(1, content.getSubtitleTracks().size());
		DRMContent.SubtitleTrack text = content.getSubtitleTracks().get(0);
		// Unlike the Smooth case, the DASH subtitle type is not asserted.
		assertEquals("fre text_fre TTML", text.mLanguage + " " + text.mName + " " + text.mFourCC);
		assertEquals("[300000 480x270, 800000 1280x720]", levels(content));
		assertFalse(content.isLive());
		plays(content);

		DRMContent live = agent.getDRMContent(URI.create(base + "/pr.mpd"), DRMContentFormat.MPEG_DASH, DRMScheme.PLAYREADY);
		assertTrue(live.isLive());
		assertProtected(live);
	}

	@Test
	public void piff() throws Exception {
		// Both tracks last 6 s: 540000 units at 90000 per second for video, 288000 at 48000 for
		// audio.
		byte[] video = trak("vide", "video", "und", 90000, 540000);
		byte[] audio = trak("soun", "audio_eng", "eng", 48000, 288000);
		// No protection box here, so the cleartext file has only ftyp, moov with the two traks,
		// and mdat.
		serve("/clear.ismv", file(box("moov", video, audio)));
		// the PIFF protection header box: its user type, version and flags, the PlayReady system id, the header
		byte[] pro = DRMAgentImplTest.playReadyObject(KID, "http://127.0.0.1:9/license");
		// Payload of the uuid box: 16 bytes user type, 4 version and flags (0), 16 system id, 4
		// data size, then the header, so 40 bytes plus its length.
		byte[] protection = ByteBuffer.allocate(40 + pro.length).putLong(0xd08a4f1810f34a82L).putLong(0xb6c832d8aba183d3L)
				.putInt(0).putLong(0x9a04f07998404286L).putLong(0xab92e65be0885f95L).putInt(pro.length).put(pro).array();
		serve("/pr.ismv", file(box("moov", video, audio, box("uuid", protection))));

		DRMContent content = agent.getDRMContent(URI.create(base + "/clear.ismv"), DRMContentFormat.PIFF, DRMScheme.CLEARTEXT);
		// The trak has no bitrate field, and the single audio level reports 0.
		assertEquals("[eng audio_eng 0]", audioTracks(content));
		assertEquals(0, content.getSubtitleTracks().size());
		// A PIFF file has one video rendition, so the list holds only the shared single-level
		// constant.
		assertEquals(DRMContent.SINGLE_VIDEO_QUALITY_LEVEL, content.getVideoQualityLevels().get(0));
		assertFalse(content.isLive());
		plays(content);
		// the release cleans the native context up
		MP4Manifest manifest = (MP4Manifest) ((DRMContentImpl) content).getMediaManifest();
		content.release();
		// release sets the context pointer to 0.
		assertEquals(0, manifest.getMP4SplitContextPtr());
		// and its key ids are no longer read from the freed context
		try {
			MP4NativeBridge.getKeyIdentifiers(manifest);
			fail("the context is closed");
		} catch (DRMAgentException e) {
			// Reading key ids from a released context fails with INVALID_STATE instead of touching
			// the freed context.
			assertEquals(DRMError.INVALID_STATE, e.getDRMError());
		}

		assertProtected(agent.getDRMContent(URI.create(base + "/pr.ismv"), DRMContentFormat.PIFF, DRMScheme.PLAYREADY));
	}

	@Test
	public void malformedManifestIsAParseError() {
		// An MPD root served under a Smooth Streaming path and read as SMOOTH_STREAMING is not a
		// Smooth manifest, so parsing fails with MEDIA_DESCRIPTOR_PARSE_ERROR.
		serve("/bad.ism/Manifest", "<?xml version=\"1.0\"?><MPD/>");
		try {
			agent.getDRMContent(URI.create(base + "/bad.ism/Manifest"), DRMContentFormat.SMOOTH_STREAMING, DRMScheme.CLEARTEXT);
			fail();
		} catch (DRMAgentException e) {
			assertEquals(DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e.getDRMError());
		}
	}

	/** Protected content: its PlayReady header is read, and it has no rights without a licence. */
	private static void assertProtected(DRMContent content) {
		assertEquals(KID, content.getMetaData(DRMMetaData.CONTENT_ID));
		assertEquals(DRMRights.DRMRightsType.NO_RIGHTS, content.getDRMRights().getDRMRightsType());
	}

	private void plays(DRMContent content) throws Exception {
		MediaPlayer player = content.retrieveMediaPlayer(context);
		// An array so the listener lambda can write the flag that waitFor polls.
		final boolean[] prepared = { false };
		player.setOnPreparedListener(mp -> prepared[0] = true);
		player.prepareAsync();
		waitFor("prepared", () -> prepared[0]);
		player.start();
		// A position above 0 shows playback advanced, not just that start returned.
		waitFor("playing", () -> player.getCurrentPosition() > 0);
		// The player is stopped and released before the test opens the next content.
		player.stop();
		player.release();
	}

	private static String audioTracks(DRMContent content) {
		List<String> tracks = new ArrayList<String>();
		for (DRMContent.AudioTrack track : content.getAudioTracks()) {
			StringBuilder sb = new StringBuilder(track.mLanguage + " " + track.mName);
			for (DRMContent.AudioQualityLevel level : track.mAudioQualityLevels) {
				sb.append(' ').append(level.mBitRate);
			}
			tracks.add(sb.toString());
		}
		return tracks.toString();
	}

	private static String levels(DRMContent content) {
		List<String> levels = new ArrayList<String>();
		for (DRMContent.VideoQualityLevel level : content.getVideoQualityLevels()) {
			levels.add(level.mBitRate + " " + level.mWidth + "x" + level.mHeight);
		}
		return levels.toString();
	}

	/** A trak with its handler (type and name) and its mdhd (language, timescale and duration). */
	private static byte[] trak(String handler, String name, String language, int timeScale, int duration) {
		// Packs the ISO 639-2 code as three 5-bit letters, each its code minus 0x60; "eng" gives
		// 5, 14, 7, so (5 << 10) | (14 << 5) | 7 = 5575.
		int lang = 0;
		for (char c : language.toCharArray()) {
			lang = lang << 5 | (c - 0x60);
		}
		// Version 0 mdhd: version and flags, creation and modification times, timescale, duration,
		// the packed language, and 2 trailing zero bytes, 24 bytes in all.
		byte[] mdhd = ByteBuffer.allocate(24).putInt(0).putInt(0).putInt(0).putInt(timeScale).putInt(duration)
				.putShort((short) lang).array();
		byte[] nameBytes = (name + "\0").getBytes(StandardCharsets.UTF_8);
		// hdlr payload: version and flags, 4 zero bytes, the 4-letter handler type, 12 reserved
		// bytes, then the null-terminated name, hence 24 plus the name's length.
		byte[] hdlr = ByteBuffer.allocate(24 + nameBytes.length).putInt(0).putInt(0).put(handler.getBytes(StandardCharsets.US_ASCII))
				.put(new byte[12]).put(nameBytes).array();
		return box("trak", box("mdia", box("mdhd", mdhd), box("hdlr", hdlr)));
	}

	private static byte[] file(byte[] moov) {
		// ftyp with brand piff, then moov, then an mdat of 64 zero bytes.
		return concat(box("ftyp", "piff".getBytes(StandardCharsets.US_ASCII)), moov, box("mdat", new byte[64]));
	}

	/**
	 * Each box starts with its 32-bit size, which counts the 8-byte header, then its 4-letter
	 * type; children are concatenated in order as the payload.
	 */
	private static byte[] box(String type, byte[]... children) {
		byte[] payload = concat(children);
		return ByteBuffer.allocate(8 + payload.length).putInt(8 + payload.length).put(type.getBytes(StandardCharsets.US_ASCII))
				.put(payload).array();
	}

	private static byte[] concat(byte[]... parts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private void serve(String path, String body) {
		serve(path, body.getBytes(StandardCharsets.UTF_8));
	}

	private void serve(String path, byte[] body) {
		// Each path answers 200 with the exact body length; HttpServer matches contexts by path
		// prefix and rejects a path registered twice.
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
	}

}
