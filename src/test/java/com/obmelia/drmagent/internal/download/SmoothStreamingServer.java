/*
 * Serves a fixed Smooth Streaming manifest, plus chunks whose body is their own path, on a
 * loopback port the system picks, using the JDK's built-in HTTP server. Each request adds one hit
 * for its path, may wait on a one-shot latch, and is answered 500 or 200 depending on the failures
 * map. Tests read hits and set failures and gatedPath from their own thread while a cached pool of
 * handler threads serves requests, hence the concurrent maps and the volatile field. key() builds
 * a ContentKey whose track names match the manifest. close() releases the latch before stopping
 * the server.
 */
package com.obmelia.drmagent.internal.download;

import com.obmelia.drmagent.DRMContent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A loopback server with a Smooth Streaming manifest and its chunks: video 6 x 2 s + 1.5 s at two
 * bit rates, audio_eng 10 x 1.5 s, audio_fre 1 x 13.5 s, text 6 s + 7.5 s. A chunk's body is its
 * path. Paths in {@link #failures} answer 500 that many times (negative: always).
 */
public final class SmoothStreamingServer {

	/**
	 * Times use Smooth Streaming's default scale of 10,000,000 units per second. So d="20000000"
	 * with r="6" gives six 2 s chunks, followed by one 1.5 s chunk, for 13.5 s in all, which
	 * matches Duration="135000000".
	 */
	public static final String MANIFEST = "<?xml version=\"1.0\"?>"
			+ "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"135000000\">"
			+ "<StreamIndex Type=\"video\" Name=\"video\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
			+ "<QualityLevel Index=\"0\" Bitrate=\"300000\" FourCC=\"H264\"/><QualityLevel Index=\"1\" Bitrate=\"800000\" FourCC=\"H264\"/>"
			+ "<c t=\"0\" d=\"20000000\" r=\"6\"/><c d=\"15000000\"/></StreamIndex>"
			+ "<StreamIndex Type=\"audio\" Name=\"audio_eng\" Url=\"QualityLevels({bitrate})/Fragments(audio_eng={start time})\">"
			+ "<QualityLevel Index=\"0\" Bitrate=\"64000\" FourCC=\"AACL\"/><c d=\"15000000\" r=\"10\"/></StreamIndex>"
			+ "<StreamIndex Type=\"audio\" Name=\"audio_fre\" Url=\"QualityLevels({bitrate})/Fragments(audio_fre={start time})\">"
			+ "<QualityLevel Index=\"0\" Bitrate=\"64000\" FourCC=\"AACL\"/><c d=\"135000000\"/></StreamIndex>"
			+ "<StreamIndex Type=\"text\" Subtype=\"CAPT\" Name=\"textstream_eng\" Url=\"QualityLevels({bitrate})/Fragments(textstream_eng={start time})\">"
			+ "<QualityLevel Index=\"0\" Bitrate=\"1000\" FourCC=\"TTML\"/><c d=\"60000000\"/><c d=\"75000000\"/></StreamIndex>"
			+ "</SmoothStreamingMedia>";

	/**
	 * Counters are created on first use by hitsOf and never removed, so a path that was never
	 * requested has no key.
	 */
	public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	public final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
	/**
	 * Paths containing this text wait for {@link #gate} before answering, when set.
	 */
	public volatile String gatedPath;
	/**
	 * A CountDownLatch of 1 opens only once; after the first countDown, from a test or from
	 * close(), no gated request waits again.
	 */
	public final java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
	private final HttpServer server;

	public SmoothStreamingServer() throws IOException {
		// Port 0 lets the system choose a free port; manifestUri reads the chosen port back from
		// the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// The hit is counted before the gate and the failure check, so gated and failed
				// requests count too, and the nth hit's number decides whether that request fails.
				int hit = hitsOf(path).incrementAndGet();
				// Any path ending in /Manifest gets the manifest, whatever its prefix; every other
				// path gets its own path as the body.
				byte[] body = path.endsWith("/Manifest") ? MANIFEST.getBytes("UTF-8") : path.getBytes("UTF-8");
				Integer failing = failures.get(path);
				// The volatile field is read once, so the contains check and the wait use the same
				// value.
				String gated = gatedPath;
				try {
					if (gated != null && path.contains(gated)) {
						// The wait is capped at 10 seconds and its result is ignored, so after a
						// timeout the request is answered as usual.
						gate.await(10, java.util.concurrent.TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					// The interrupt flag is restored, and the response is still sent.
					Thread.currentThread().interrupt();
				}
				// For example, failures 2 answers 500 to hits 1 and 2 and 200 from hit 3 on, while
				// -1 always answers 500. The body is sent either way.
				int code = failing != null && (failing < 0 || hit <= failing) ? 500 : 200;
				exchange.sendResponseHeaders(code, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		// Without an executor, the server runs its handlers on its own single thread, so one gated
		// request would hold up every other request.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	/**
	 * If two threads race here, putIfAbsent keeps the first counter, and both threads read back
	 * that same counter.
	 */
	public AtomicInteger hitsOf(String path) {
		AtomicInteger count = hits.get(path);
		if (count == null) {
			hits.putIfAbsent(path, new AtomicInteger());
			count = hits.get(path);
		}
		return count;
	}

	public URI manifestUri() {
		// Chunk URLs in the manifest are relative, so they resolve against this /x.ism/ path.
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/x.ism/Manifest");
	}

	/**
	 * Video at the given bit rate, audio_eng and the text stream.
	 */
	public static ContentKey key(int bitRate) {
		DRMContent.DownloadAndPlayRequest request = new DRMContent.DownloadAndPlayRequest();
		request.mVideoQualityLevel = new DRMContent.VideoQualityLevel();
		request.mVideoQualityLevel.mBitRate = bitRate;
		// The audio quality levels and the extra map are left empty; only the language and the
		// name are set.
		DRMContent.AudioTrack audio = new DRMContent.AudioTrack("eng", "audio_eng",
				Collections.<DRMContent.AudioQualityLevel>emptyList(), Collections.<String, String>emptyMap());
		request.mAudioTracks = Arrays.asList(audio);
		DRMContent.SubtitleTrack text = new DRMContent.SubtitleTrack();
		text.mName = "textstream_eng";
		request.mSubtitleTracks = Arrays.asList(text);
		return new ContentKey(request);
	}

	public void close() {
		// Releasing the gate first lets waiting handlers finish, and stop(0) then shuts the server
		// down without waiting for open exchanges.
		gate.countDown();
		server.stop(0);
	}
}
