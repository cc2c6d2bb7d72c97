package com.obmelia.drmagent.internal.download.smoothstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.cache.CacheInfo;
import com.obmelia.drmagent.internal.download.ContentKey;
import com.obmelia.drmagent.internal.download.SmoothStreamingServer;
import com.obmelia.drmagent.internal.nativeplayer.smoothstreaming.SmoothStreamingManifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmoothStreamingDownloaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SmoothStreamingServer server;

	@Before
	public void setUp() throws Exception {
		// The plan opens its cache item in "content_cache" of the agent's data directory
		AgentUtils.configuration = null;
		AgentUtils.dataDirectory = folder.getRoot().getPath() + File.separator;
		server = new SmoothStreamingServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void planTakesTheChosenQualityLevelAndTracks() throws Exception {
		URL url = server.manifestUri().toURL();
		SmoothStreamingManifest manifest = SmoothStreamingManifest.parse(url, url.openStream());
		ContentKey key = SmoothStreamingServer.key(800000);
		CacheInfo plan = new SmoothStreamingDownloader(null).buildPlan(new SmoothStreamingRequest(key, manifest));

		// 7 video chunks in requests of 3: 3, 3 and 1 chunks; 13.5 s in all (not 13)
		List<CacheInfo.ContentTrack> main = plan.getMainGroup().getTracks();
		assertEquals(3, main.size());
		assertEquals(13.5f, plan.getMainGroup().duration, 0.001f);
		assertEquals(6.0f, main.get(0).duration, 0.001f);
		assertEquals(1.5f, main.get(2).duration, 0.001f);
		assertEquals(1, main.get(2).chunks.size());
		assertTrue(url(main.get(1).chunks.get(0)).endsWith("/x.ism/QualityLevels(800000)/Fragments(video=60000000)"));

		// Only the requested audio track; its chunks follow the video spans (4, 4, 1) and the one
		// after the last span joins the last request.
		assertEquals(1, plan.getTrackGroups().size());
		List<CacheInfo.ContentTrack> audio = plan.getTrackGroups().get(key.audioTracks.get(0)).getTracks();
		assertEquals(4, audio.get(0).chunks.size());
		assertEquals(4, audio.get(1).chunks.size());
		assertEquals(2, audio.get(2).chunks.size());
		assertTrue(url(audio.get(2).chunks.get(1)).endsWith("QualityLevels(64000)/Fragments(audio_eng=135000000)"));

		// One subtitle chunk per request while they last
		assertEquals(2, plan.getAltTrackGroups().get(key.subtitleTracks.get(0)).getTracks().size());
	}

	private static String url(CacheInfo.ContentChunk chunk) {
		return ((CacheInfo.ChunkRequest) chunk).url;
	}
}
