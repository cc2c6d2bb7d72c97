/*
 * Drives DownloadManagerImpl against SmoothStreamingServer, and DownloadAndPlayHelper against
 * scripted plans, recording each progress callback as a string in Events. setUp points
 * AgentUtils.dataDirectory at a temporary folder so the cache store works under it, and makes a
 * fresh server and manager for each test. Manager tests enqueue the 300000 level, mark playback
 * started and wait for Events.end, which counts down on the first error or stopped call. Helper
 * tests build plans through plan(), whose downloader runs a per-chunk action before recording the
 * chunk, so a test can hold, fail or order chunks.
 */
package com.obmelia.drmagent.internal.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmelia.drmagent.DRMCacheState;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.cache.CacheInfo;
import com.obmelia.drmagent.internal.cache.CacheStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SmoothStreamingServer server;
	private DownloadManagerImpl manager;
	/**
	 * One listener per test instance; end and firstSegment are latches of one, so only the first
	 * matching callback releases them.
	 */
	private final Events events = new Events();

	@Before
	public void setUp() throws Exception {
		// The cache store's folder: "content_cache" in the agent's data directory
		AgentUtils.configuration = null;
		// The trailing separator is needed because the cache folder name is appended directly to
		// this path.
		AgentUtils.dataDirectory = folder.getRoot().getPath() + File.separator;
		server = new SmoothStreamingServer();
		manager = new DownloadManagerImpl(null);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Enqueues the 300000 video level and marks playback started, returning the id used for
	 * cancelling.
	 */
	private UUID start() {
		UUID id = manager.enqueueDownload(server.manifestUri(), DRMContentFormat.SMOOTH_STREAMING,
				SmoothStreamingServer.key(300000), events, null);
		manager.markPlaybackStarted(id);
		return id;
	}

	@Test
	public void downloadsEveryChunkIntoTheCacheAndClears() throws Exception {
		// One chunk fails once and is fetched again
		String retried = "/x.ism/QualityLevels(300000)/Fragments(video=20000000)";
		// The value is how many times the path fails; 1 fails once, and -1 fails every time.
		server.failures.put(retried, 1);
		start();
		events.awaitEnd();

		// The download starts with 0 of 3 segments and 0 s cached.
		assertEquals(Collections.singletonList("started 0/3 0s"), events.list.subList(0, 1));
		assertTrue(events.list.contains("segment 2: 3/3"));
		// complete() rounds the 13.5 s, stopped() truncates them
		assertEquals(Arrays.asList("complete 3 14s", "stopped 3/3 13s"), events.list.subList(4, 6));
		// One failed hit plus the successful retry.
		assertEquals(2, server.hitsOf(retried).get());
		// video 7, audio_eng 10, text 2; audio_fre is not fetched
		int chunks = 0;
		for (String path : server.hits.keySet()) {
			if (path.contains("Fragments(")) {
				assertFalse(path, path.contains("audio_fre") || path.contains("(800000)"));
				++chunks;
			}
		}
		// 19 chunks of the 300000 level, English audio and text; none of the French audio or
		// 800000 level.
		assertEquals(19, chunks);
		URI uri = server.manifestUri();
		// The key is built from the manifest URI and the resolved chunk URL; the server's body for
		// a chunk is its own path.
		String chunkKey = CacheStore.toRequestKey(uri.toString(), "GET: " + uri.resolve(retried), null);
		assertArrayEquals(retried.getBytes("UTF-8"), CacheStore.get(chunkKey).getBytes());
		assertEquals(DRMCacheState.COMPLETE, manager.getCacheState(uri));
		assertEquals(13, manager.retrieveDRMCacheInfo(uri).getDurationCached());
		assertEquals(1, manager.retrieveDRMCacheInfo().size());

		// Clearing removes the item, so its state drops to NONE and no cache info remains.
		manager.clearCachedData(uri);
		assertEquals(DRMCacheState.NONE, manager.getCacheState(uri));
		assertNull(manager.retrieveDRMCacheInfo(uri));
	}

	@Test
	public void failingSegmentIsRetriedThenReportsAnError() throws Exception {
		String failing = "/x.ism/QualityLevels(64000)/Fragments(audio_eng=135000000)";
		server.failures.put(failing, -1);
		start();
		events.awaitEnd();

		assertTrue(events.list.toString(), events.list.contains("error " + DRMError.CACHE_CONTENT_RETRIEVAL_ERROR));
		assertFalse(events.list.toString(), events.list.toString().contains("complete"));
		// More than one hit shows the segment was retried before the error was given.
		assertTrue(server.hitsOf(failing).get() > 1);
		assertTrue(manager.getCacheState(server.manifestUri()) != DRMCacheState.COMPLETE);
	}

	@Test
	public void cancelStopsTheDownloadAndKeepsItsProgress() throws Exception {
		// The chunks of the second span wait until the test lets them go
		server.gatedPath = "=60000000)";
		UUID id = start();
		// Cancel only after the first segment has arrived, so some progress exists to keep.
		assertTrue(events.firstSegment.await(10, TimeUnit.SECONDS));
		manager.cancelDownload(id);
		// The gate opens after the cancel so the held chunk requests can end.
		server.gate.countDown();
		events.awaitEnd();

		// A job cut short may still be counted, but the plan keeps only what was downloaded
		String last = events.list.get(events.list.size() - 1);
		assertTrue(events.list.toString(), last.startsWith("stopped ") && !last.startsWith("stopped 3/3"));
		assertFalse(events.list.toString(), events.list.toString().contains("complete"));
		// What was downloaded stays in the cache, so the state is PARTIAL and not NONE.
		assertEquals(DRMCacheState.PARTIAL, manager.getCacheState(server.manifestUri()));
	}

	/**
	 * A plan of main tracks t0, t1, ... of one chunk each (c0, c1, ...), and an audio group of one
	 * track less (chunks a0, a1, ...). The downloader runs each chunk's action, then records it.
	 */
	private static DownloaderFactory plan(int tracks, final List<String> fetched, final ChunkAction action) {
		// setRateLimit does nothing; download runs the test's action first, so a chunk whose
		// action throws is never added to fetched.
		return new DownloaderFactory(new DownloadAndPlayHelper.Downloader() {
			@Override
			public void setRateLimit(long rateLimit) {
			}

			@Override
			public void download(CacheInfo.ContentChunk chunk) throws InterruptedException, IOException {
				action.run(chunk.cacheKey);
				fetched.add(chunk.cacheKey);
			}
		}) {
			@Override
			protected String getCacheKey(ContentKey key) {
				// A fixed key, so tests read the saved plan back with CacheStore.load("plan").
				return "plan";
			}

			@Override
			public CacheInfo buildPlan(ContentKey key) {
				CacheInfo info = CacheStore.open("plan", null);
				// The main group's duration equals the track count, each track lasting 1 s.
				CacheInfo.VideoTrack video = new CacheInfo.VideoTrack(null, tracks);
				for (int i = 0; i < tracks; i++) {
					video.addContentTrack(track(video, "t" + i, "c" + i));
				}
				info.setVideoTrack(video);
				CacheInfo.TrackGroup2 audio = new CacheInfo.TrackGroup2(null);
				for (int i = 0; i < tracks - 1; i++) {
					audio.addContentTrack(track(audio, "ta" + i, "a" + i));
				}
				// The audio group is stored in the track groups under the null key.
				info.getTrackGroups().put(null, audio);
				return info;
			}
		};
	}

	private static CacheInfo.ContentTrack track(CacheInfo.TrackGroup group, String key, String chunkKey) {
		CacheInfo.ContentTrack track = new CacheInfo.ContentTrack(group);
		track.duration = 1;
		track.cacheKey = key;
		CacheInfo.ContentChunk chunk = new CacheInfo.ContentChunk();
		chunk.cacheKey = chunkKey;
		track.chunks.add(chunk);
		return track;
	}

	private interface ChunkAction {
		void run(String chunk) throws InterruptedException, IOException;
	}

	/** Waits (at most 10 s) until the condition holds. */
	private static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls every 5 ms and fails the test once 10 s have passed.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	@Test
	public void helperWithoutListenerDownloadsThePlan() throws Exception {
		List<String> fetched = new CopyOnWriteArrayList<String>();
		DownloadAndPlayHelper helper = new DownloadAndPlayHelper(DRMContentFormat.HTTP_LIVE_STREAMING,
				plan(2, fetched, chunk -> { }), null, null, 1, 1, 5, false);
		helper.start();
		// The plan is saved once more after the thread has let go of the helper
		await("the saved plan", () -> CacheStore.load("plan").isComplete());
		// The fetch order pairs each main track with the audio track of the same index: c0, a0,
		// then c1, which has no audio partner.
		assertEquals(Arrays.asList("c0", "a0", "c1"), fetched);
	}

	/**
	 * The audio chunk of the second job fails for good while the third job waits on its chunk, still
	 * queued (the first job is done): the third track is not saved as downloaded.
	 */
	@Test
	public void chunkLeftQueuedByAFatalErrorIsNotSavedAsDownloaded() throws Exception {
		// An array so the chunk action can reach the helper, which exists only after the action is
		// built.
		DownloadAndPlayHelper[] helper = new DownloadAndPlayHelper[1];
		helper[0] = new DownloadAndPlayHelper(DRMContentFormat.HTTP_LIVE_STREAMING, plan(3,
				new CopyOnWriteArrayList<String>(), chunk -> {
			if (chunk.equals("a1")) {
				// Fails once both jobs wait on their chunks (c1 is held below, c2 is queued)
				ThreadGroup group = Thread.currentThread().getThreadGroup();
				// The failure waits until two job threads are parked in awaitDone, so the third
				// job's chunk is still queued when the error hits.
				await("both jobs waiting", () -> jobsWaitingOnChunks(group) == 2);
				throw new IOException("refused");
			} else if (chunk.equals("c1")) {
				// Held until the third job has ended
				await("the third job", () -> ((ThreadPoolExecutor) helper[0].jobExecutor).getCompletedTaskCount() == 2);
			}
		}), null, events, 2, 2, 5, false);
		// With one retry, a1 fails for good quickly.
		helper[0].setMaxRetries(1);
		helper[0].start();
		await("the end", () -> events.list.toString().contains("stopped"));

		assertTrue(events.list.toString(), events.list.contains("error " + DRMError.CACHE_CONTENT_RETRIEVAL_ERROR));
		List<CacheInfo.ContentTrack> saved = CacheStore.load("plan").getMainGroup().getTracks();
		assertTrue(saved.get(0).downloaded);
		assertFalse(saved.get(1).downloaded);
		// The queued chunk of the third track was never fetched, so the track is saved as not
		// downloaded.
		assertFalse(saved.get(2).downloaded);
	}

	private static int jobsWaitingOnChunks(ThreadGroup group) {
		Thread[] threads = new Thread[16];
		int waiting = 0;
		// Looks at up to 16 threads of the group and counts those named as download job threads,
		// WAITING, with awaitDone on their stack.
		for (int i = group.enumerate(threads) - 1; i >= 0; i--) {
			if (threads[i].getName().startsWith("INSIDE/DownloadJobs/") && threads[i].getState() == Thread.State.WAITING) {
				for (StackTraceElement frame : threads[i].getStackTrace()) {
					if (frame.getMethodName().equals("awaitDone")) {
						++waiting;
						break;
					}
				}
			}
		}
		return waiting;
	}

	private static final class Events implements DownloadProgressListener {
		final List<String> list = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch end = new CountDownLatch(1);
		final CountDownLatch firstSegment = new CountDownLatch(1);

		void awaitEnd() throws InterruptedException {
			// Gives up after 20 s if neither error nor stopped was reported.
			assertTrue("download did not end", end.await(20, TimeUnit.SECONDS));
			// A stopped event may follow an error
			Thread.sleep(200);
		}

		@Override
		public void started(int segmentsDownloaded, int totalSegments, int secondsCached) {
			list.add("started " + segmentsDownloaded + "/" + totalSegments + " " + secondsCached + "s");
		}

		@Override
		public void segmentDownloaded(int segmentNumber, int segmentsDownloaded, int totalSegments, int secondsCached) {
			list.add("segment " + segmentNumber + ": " + segmentsDownloaded + "/" + totalSegments);
			// Counted on every segment; only the first matters to the cancel test.
			firstSegment.countDown();
		}

		@Override
		public void error(DRMError error) {
			list.add("error " + error);
			// An error ends the wait just as stopped does.
			end.countDown();
		}

		@Override
		public void complete(int totalSegments, int duration) {
			list.add("complete " + totalSegments + " " + duration + "s");
		}

		@Override
		public void stopped(int segmentsDownloaded, int totalSegments, int secondsCached) {
			list.add("stopped " + segmentsDownloaded + "/" + totalSegments + " " + secondsCached + "s");
			end.countDown();
		}
	}
}
