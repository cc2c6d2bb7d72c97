/*
 * Checks the static CacheStore against a temporary folder set as the content cache path in
 * AgentUtils.configuration, which setUp sets before any store call and tearDown clears. Entries
 * are keyed from one content URL plus a request differentiator and belong to the item of that URL,
 * so a test can store responses with put() and then check the item as a whole. The tests cover
 * storing and reading responses, staleness, per-thread reentrant locks, integrity checks, deletion
 * that waits on an entry's lock, and a persisted download plan whose chunks become cached.
 */
package com.obmelia.drmagent.internal.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.DRMCacheInfo;
import com.obmelia.drmagent.DRMCacheState;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.internal.AgentUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class CacheStoreTest {

    /**
     * Every key made from this URL belongs to the item getCacheKey(CONTENT).
     */
    private static final String CONTENT = "http://example.test/content/manifest";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;

    @Before
    public void setUp() throws Exception {
        root = folder.newFolder("cache");
        DRMAgentConfiguration configuration = new DRMAgentConfiguration();
        configuration.setContentCachePath(root.getPath());
        // The store reads its folder from this static configuration, so it is shared by all tests
        // in the process until tearDown nulls it.
        AgentUtils.configuration = configuration;
    }

    @After
    public void tearDown() {
        AgentUtils.configuration = null;
    }

    /**
     * Stores a 206 response with one header line under the key of CONTENT and the differentiator,
     * and returns that key so tests can read or lock it.
     */
    private static String put(String differentiator, String body) {
        String key = CacheStore.createKey(CONTENT, differentiator, null);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        CacheStore.put(CacheStore.createEntryFromBytes(key, "GET", 206, "Content-Type: text/plain\r\n", bytes.length, bytes));
        return key;
    }

    @Test
    public void putThenGetGivesTheStoredResponseInTheContentItem() throws Exception {
        String key = put("GET: segment1.ts", "segment one");

        assertTrue(CacheStore.isCached(key));
        CachedResponse response = CacheStore.get(key);
        assertEquals(206, response.responseCode);
        assertEquals("Content-Type: text/plain\r\n", response.headers);
        assertEquals("GET", response.method);
        assertArrayEquals("segment one".getBytes(StandardCharsets.UTF_8), response.getBytes());
        // The response belongs to the item of its base URL
        assertTrue(CacheStore.exists(CacheStore.getCacheKey(CONTENT)));
        // A key that was never stored is neither cached nor returned, even within an existing
        // item.
        assertFalse(CacheStore.isCached(CacheStore.createKey(CONTENT, "GET: segment2.ts", null)));
        assertNull(CacheStore.get(CacheStore.createKey(CONTENT, "GET: segment2.ts", null)));
    }

    @Test
    public void staleEntryIsNotServedUntilStoredAgain() {
        String key = put("GET: playlist.m3u8", "#EXTM3U");
        // A stale entry still exists on disk but is neither reported as cached nor served.
        CacheStore.setStale(key, true);

        assertFalse(CacheStore.isCached(key));
        assertNull(CacheStore.get(key));
        assertTrue(CacheStore.exists(key));

        // The same differentiator gives the same key, so storing again replaces the body and makes
        // the entry servable again.
        put("GET: playlist.m3u8", "#EXTM3U\n#EXT-X-ENDLIST");
        assertEquals("#EXTM3U\n#EXT-X-ENDLIST", new String(CacheStore.get(key).getBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void lockIsHeldPerThreadAndReentrant() throws Exception {
        final String key = CacheStore.createKey(CONTENT, "GET: locked.ts", null);
        assertTrue(CacheStore.tryLock(key));
        // The same thread may take the lock again; each hold is counted.
        assertTrue(CacheStore.tryLock(key));

        final AtomicBoolean other = new AtomicBoolean(true);
        // Releases the lock if it got it, so a later attempt from another thread sees the test
        // thread's holds only.
        Runnable tryOther = new Runnable() {
            @Override
            public void run() {
                other.set(CacheStore.tryLock(key));
                if (other.get()) {
                    CacheStore.unlock(key);
                }
            }
        };
        Thread thread = new Thread(tryOther);
        thread.start();
        thread.join();
        assertFalse(other.get());

        // Two holds need two unlocks
        CacheStore.unlock(key);
        thread = new Thread(tryOther);
        thread.start();
        thread.join();
        assertFalse(other.get());

        CacheStore.unlock(key);
        thread = new Thread(tryOther);
        thread.start();
        thread.join();
        assertTrue(other.get());
    }

    @Test
    public void integrityCheckFindsChangedAndTruncatedBodies() throws Exception {
        String key = put("GET: segment1.ts", "segment one");
        put("GET: segment2.ts", "segment two");
        String item = CacheStore.getCacheKey(CONTENT);
        // As the test shows, with the flag true a body of the right length passes, while with
        // false the bytes themselves are checked.
        assertTrue(CacheStore.verifyIntegrity(item, false));

        // Same length, other bytes: only the full check sees it
        RandomAccessFile data = new RandomAccessFile(new File(root, key + ".data"), "rw");
        data.seek(0);
        data.write('S');
        assertTrue(CacheStore.verifyIntegrity(item, true));
        assertFalse(CacheStore.verifyIntegrity(item, false));

        data.setLength(3);
        data.close();
        assertFalse(CacheStore.verifyIntegrity(item, true));
        // After the failed check the truncated entry is no longer reported as cached.
        assertFalse(CacheStore.isCached(key));
        // An item that was never created fails the check.
        assertFalse(CacheStore.verifyIntegrity(CacheStore.getCacheKey("http://example.test/other"), true));
    }

    @Test
    public void deleteWaitsForTheLockOfAnEntryAndRemovesTheItem() throws Exception {
        final String key = put("GET: segment1.ts", "segment one");
        final String item = CacheStore.getCacheKey(CONTENT);
        // locked tells the test the holder owns the entry's lock; release lets the holder unlock
        // it.
        final CountDownLatch locked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Thread holder = new Thread(new Runnable() {
            @Override
            public void run() {
                CacheStore.tryLock(key);
                locked.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
                CacheStore.unlock(key);
            }
        });
        holder.start();
        locked.await();

        Thread deleter = new Thread(new Runnable() {
            @Override
            public void run() {
                CacheStore.deleteCache(item, true);
            }
        });
        deleter.start();
        // After 400 ms the deleter is still blocked on the held lock and the entry is still
        // cached.
        deleter.join(400);
        assertTrue(deleter.isAlive());
        assertTrue(CacheStore.isCached(key));

        release.countDown();
        // Once the lock is let go the deletion ends within 5 s and removes both item and entry.
        deleter.join(5000);
        assertFalse(deleter.isAlive());
        assertFalse(CacheStore.exists(item));
        assertFalse(CacheStore.isCached(key));
    }

    @Test
    public void savedPlanIsListedReadAndMarkedDownloadedWhenItsChunksAreCached() throws Exception {
        String item = CacheStore.toCacheKey(CONTENT);
        CacheInfo info = CacheStore.open(item, new URL(CONTENT));
        DRMContent.VideoQualityLevel level = null;
        CacheInfo.VideoTrack video = new CacheInfo.VideoTrack(level, 4f);
        info.setVideoTrack(video);
        CacheInfo.ContentTrack track = new CacheInfo.ContentTrack(video);
        track.duration = 4f;
        for (String name : new String[] {"a.ts", "b.ts"}) {
            CacheInfo.ContentChunk chunk = new CacheInfo.ContentChunk();
            // Chunk keys use the same URL and "GET: " form as put(), so storing a.ts and b.ts
            // later makes these chunks cached.
            chunk.cacheKey = CacheStore.toRequestKey(CONTENT, "GET: " + name, null);
            track.chunks.add(chunk);
        }
        video.addContentTrack(track);
        CacheStore.persist(info);

        assertTrue(CacheStore.listCacheKeys().contains(item));
        // A persisted plan whose chunks are not cached is listed with state NONE.
        assertEquals(DRMCacheState.NONE, CacheStore.readCacheInfo(item).getDRMCacheState());

        CacheStore.ProgressState state = new CacheStore.ProgressState();
        put("GET: a.ts", "a");
        CacheInfo loaded = CacheStore.load(item);
        CacheInfo.ContentTrack loadedTrack = loaded.getMainGroup().getTracks().get(0);
        assertFalse(CacheStore.checkCached(loadedTrack, state));
        assertFalse(loadedTrack.downloaded);
        put("GET: b.ts", "b");
        assertTrue(CacheStore.checkCached(loadedTrack, state));
        assertTrue(loadedTrack.downloaded);
        // state accumulates over both calls: the first counts a.ts cached and b.ts missing, the
        // second counts both cached, so 3 cached and 1 missing.
        assertEquals(3, state.cached);
        assertEquals(1, state.missing);

        CacheStore.persist(loaded);
        DRMCacheInfo cacheInfo = CacheStore.readCacheInfo(item);
        assertEquals(DRMCacheState.COMPLETE, cacheInfo.getDRMCacheState());
        assertEquals(4, cacheInfo.getDurationCached());
        assertEquals(CONTENT, cacheInfo.getURI().toString());
        // More than the two one-byte bodies alone.
        assertTrue(cacheInfo.getCachedDataSize(false) > 2);
    }
}
