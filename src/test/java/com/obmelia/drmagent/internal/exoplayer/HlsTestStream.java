package com.obmelia.drmagent.internal.exoplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.PlayerEngineType;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;
import com.obmelia.drmagent.internal.subtitle.manifest.MediaManifest2;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * A loopback HLS stream for the player tests (three variants, two audio and two subtitle
 * renditions, two 4 s segments each), and the clear HLS content over it, built the way
 * DRMAgentImpl.getDRMContent builds it (the agent itself cannot be initialised: no activation data).
 */
public final class HlsTestStream {

    public static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,AUTOSELECT=YES,URI=\"a_en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"fr\",NAME=\"French\",URI=\"a_fr.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",LANGUAGE=\"en\",NAME=\"English subs\",URI=\"s_en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",LANGUAGE=\"de\",NAME=\"German subs\",URI=\"s_de.m3u8\"\n"
            + variant(800000, "640x360", "low") + variant(1600000, "1280x720", "mid") + variant(3200000, "1920x1080", "high");

    /** path -> HTTP status; paths not listed answer 200. */
    public final Map<String, Integer> status = new ConcurrentHashMap<String, Integer>();

    public final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();

    /** path -> latch that a request of the path waits for before it is answered. */
    public final Map<String, CountDownLatch> gates = new ConcurrentHashMap<String, CountDownLatch>();

    private final HttpServer server;

    static String variant(int bandwidth, String resolution, String name) {
        return "#EXT-X-STREAM-INF:BANDWIDTH=" + bandwidth + ",RESOLUTION=" + resolution
                + ",CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\n" + name + ".m3u8\n";
    }

    public HlsTestStream() throws Exception {
        this(MASTER);
    }

    /** A stream of the given master playlist (its media playlists as above). */
    public HlsTestStream(String master) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            if (gates.containsKey(path)) {
                try {
                    gates.get(path).await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body;
            if (path.endsWith("master.m3u8")) {
                body = master.getBytes("UTF-8");
            } else if (path.endsWith(".m3u8")) {
                String prefix = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
                body = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
                        + "#EXTINF:4.0,\n" + prefix + "_0.ts\n#EXTINF:4.0,\n" + prefix + "_1.ts\n#EXT-X-ENDLIST\n")
                        .getBytes("UTF-8");
            } else {
                body = new byte[188 * 4];
                for (int i = 0; i < body.length; i += 188) {
                    body[i] = 0x47;
                }
            }
            int code = status.containsKey(path) ? status.get(path) : 200;
            if (code != 200) {
                body = new byte[0];
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A request held at its gate does not hold up the others
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public URI masterUri() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/hls/master.m3u8");
    }

    /** The clear HLS content of the stream, set up for the EXOPLAYER engine. */
    public DRMContentImpl content() throws Exception {
        HlsPlaylist2 playlist = new HlsPlaylist2(masterUri().toURL());
        playlist.parseWithoutListener();
        Constructor<DRMContentImpl> constructor = DRMContentImpl.class.getDeclaredConstructor(URI.class,
                DRMScheme.class, DRMContentFormat.class, List.class);
        constructor.setAccessible(true);
        DRMContentImpl content = constructor.newInstance(masterUri(), DRMScheme.CLEARTEXT,
                DRMContentFormat.HTTP_LIVE_STREAMING, new ArrayList<Object>());
        Method setPlayerType = DRMContentImpl.class.getDeclaredMethod("setPlayerType", PlayerEngineType.class);
        setPlayerType.setAccessible(true);
        setPlayerType.invoke(content, PlayerEngineType.EXOPLAYER);
        content.setSessionID(UUID.randomUUID());
        content.setManifest(new MediaManifest2(playlist));
        return content;
    }

    public void close() {
        server.stop(0);
    }

    /** Runs the main looper (and its clock) until the condition holds, at most 10 s of real time. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }
}
