/*
 * Drives an HLS download from start to finish through an initialised agent against a local HLS
 * test stream, then plays the cached content with that stream closed. setUp gives the agent a
 * fresh cache folder. download() chooses the tracks, attaches a listener that records each
 * callback as a string, and hands the content to the download manager. The test waits for the
 * recorded "stopped" event, checks the cache state, the cached duration and the paths the server
 * saw, then closes the server and prepares and plays. tearDown closes the stream and clears the
 * static AgentUtils.configuration.
 */
package com.obmelia.drmagent.internal.download;

import static com.obmelia.drmagent.internal.exoplayer.HlsTestStream.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.DRMCacheState;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.download.AbstractDownloadEventListener;
import com.obmelia.drmagent.download.DownloadManager;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.DRMAgentImpl;
import com.obmelia.drmagent.internal.InitialisedAgent;
import com.obmelia.drmagent.internal.exoplayer.HlsTestStream;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HLS download behind the activation check (the agent is marked initialised: no activation data
 * exists), through the agent's content and download manager, over a loopback stream.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsDownloadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HlsTestStream stream;
	private DRMAgentImpl agent;
	/**
	 * Copy-on-write so that the polling in waitFor can read the list while the listener adds to
	 * it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		stream = new HlsTestStream();
		DRMAgentConfiguration configuration = new DRMAgentConfiguration();
		// A new folder for each test, so that no cached content carries over from an earlier test.
		configuration.setContentCachePath(folder.newFolder("cache").getPath());
		agent = InitialisedAgent.create(configuration);
	}

	@After
	public void tearDown() {
		stream.close();
		// AgentUtils.configuration is static; left set, it would reach later tests that run in the
		// same JVM.
		AgentUtils.configuration = null;
	}

	/** Enables download-and-play of the mid level, French audio and German subtitles, and starts the download. */
	private DRMContent download() {
		DRMContent content = agent.getDRMContent(stream.masterUri(), DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.CLEARTEXT);
		DRMContent.DownloadAndPlayRequest request = new DRMContent.DownloadAndPlayRequest();
		for (DRMContent.VideoQualityLevel level : content.getVideoQualityLevels()) {
			// The level is picked by bit rate rather than by position; if no level has 1600000,
			// the request keeps whatever level it started with.
			if (level.mBitRate == 1600000) {
				request.mVideoQualityLevel = level;
			}
		}
		// Index 1 of the audio and subtitle lists; the later checks on a_fr and s_de paths show
		// these are the French and German tracks.
		request.mAudioTracks = Arrays.asList(content.getAudioTracks().get(1));
		request.mSubtitleTracks = Arrays.asList(content.getSubtitleTracks().get(1));
		content.enableDownloadAndPlay(request);
		// Only error, complete and stopped are overridden; each one records a short string that
		// the assertions compare as text.
		content.setDownloadEventListener(new AbstractDownloadEventListener() {
			@Override
			public void error(DRMContent drmContent, DRMError error) {
				events.add("error " + error);
			}

			@Override
			public void complete(DRMContent drmContent, int totalNumSegments, int totalDuration) {
				events.add("complete " + totalNumSegments + " " + totalDuration + "s");
			}

			@Override
			public void stopped(DRMContent drmContent, int downloaded, int total, int seconds) {
				events.add("stopped " + downloaded + "/" + total + " " + seconds + "s");
			}
		});
		agent.getDownloadManager().download(content);
		return content;
	}

	@Test
	public void downloadsTheChosenTracksAndPlaysThemWithTheServerStopped() throws Exception {
		DRMContent content = download();
		// The test waits for "stopped" rather than "complete" because "complete" is recorded
		// first, and the next assertion checks both events and their order.
		waitFor("the end of the download", () -> events.toString().contains("stopped"));
		// "complete 2 8s" means 2 segments and 8 seconds in all; "stopped 2/2 8s" means 2 of 2
		// segments downloaded.
		assertEquals(Arrays.asList("complete 2 8s", "stopped 2/2 8s"), events);
		DownloadManager manager = agent.getDownloadManager();
		assertEquals(DRMCacheState.COMPLETE, manager.getCacheState(stream.masterUri()));
		assertEquals(8, manager.retrieveDRMCacheInfo(stream.masterUri()).getDurationCached());
		// The keys of hits are request paths, so each chosen playlist and segment must have been
		// requested at least once.
		for (String path : Arrays.asList("/hls/mid.m3u8", "/hls/mid_1.ts", "/hls/a_fr_1.ts", "/hls/s_de_1.ts")) {
			assertTrue(path + " " + stream.hits, stream.hits.containsKey(path));
		}
		// Segments of other levels and tracks are not fetched
		for (String path : stream.hits.keySet()) {
			// Any .ts path outside indexes 0 and 1 of the mid, a_fr and s_de renditions fails this
			// check; for example "/hls/low_0.ts" ends in .ts but does not match the pattern.
			assertFalse(path, path.endsWith(".ts") && !path.matches("/hls/(mid|a_fr|s_de)_[01].ts"));
		}

		// Once the server is closed, playback can only succeed from what the download stored.
		stream.close();
		MediaPlayer player = content.retrieveMediaPlayer(RuntimeEnvironment.getApplication());
		List<String> playerEvents = new CopyOnWriteArrayList<String>();
		player.setOnPreparedListener(mp -> playerEvents.add("prepared"));
		player.setOnErrorListener((mp, what, extra) -> playerEvents.add("error " + what));
		player.prepareAsync();
		waitFor("prepared", () -> !playerEvents.isEmpty());
		assertEquals(Arrays.asList("prepared"), playerEvents);
		player.start();
		// A position past 0 shows that media was actually decoded from the cache, not only
		// prepared.
		waitFor("playing", () -> player.getCurrentPosition() > 0);
		player.stop();
		player.release();
	}
}
