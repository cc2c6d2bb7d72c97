package com.obmelia.drmagent.internal.cache;

import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMCacheInfo;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.AgentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Keyed on-disk store of HTTP responses and of the download plans ({@link CacheInfo}) of cache
 * items.
 *
 * <p>A cache item is a folder named by {@link #getCacheKey(String)} of the content URL. A response
 * key made by {@link #createKey(String, String, String)} is "item/entry": the item of its base URL
 * and the entry of the rest, so every response of a content lives in the content's item and goes
 * with it on {@link #deleteCache(String, boolean)}. An entry is a body file and a meta file written
 * after it; the meta file holds method, response code, headers, length, MD5 of the body and the
 * stale flag.</p>
 *
 * <p>The folder is the configuration's content cache path, else "content_cache" in the agent's
 * data directory. Without either nothing is cached and writes fail.</p>
 */
public final class CacheStore {

    private static final String INFO_FILE = "cache.info";
    private static final String LAST_READ_FILE = ".lastread";
    private static final String DATA_SUFFIX = ".data";
    private static final String META_SUFFIX = ".meta";

    /**
     * Holders of the key locks: key to the owning thread and its hold count
     */
    private static final Map<String, LockHolder> locks = new HashMap<String, LockHolder>();

    private CacheStore() {
    }

    private static final class LockHolder {
        final Thread owner;
        int holds;

        LockHolder(Thread owner) {
            this.owner = owner;
        }
    }

    /**
     * Flags of a download step
     */
    public static final class ProgressFlags {
        public boolean active;
        public boolean pending;
    }

    /**
     * Chunk counts gathered by {@link #checkCached(CacheInfo.ContentTrack, ProgressState)}
     */
    public static final class ProgressState {
        public int cached;
        public int missing;
    }

    // region keys

    /**
     * @param url The content URL
     * @return The key of the cache item of the content
     */
    public static String getCacheKey(String url) {
        return AgentUtils.md5Hex(url.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Same as {@link #getCacheKey(String)}.
     */
    public static String toCacheKey(String url) {
        return getCacheKey(url);
    }

    /**
     * Builds the key of one response: the item of the base URL plus an entry of the
     * differentiator (for example the method and URL of the request) and the request headers.
     * Null parts count as empty.
     *
     * @param base The URL of the content, or of the request itself
     * @param differentiator Tells the responses of one base apart, may be null
     * @param headers The request headers, may be null
     * @return The key
     */
    public static String createKey(String base, String differentiator, String headers) {
        String entry = (differentiator == null ? "" : differentiator) + "\n" + (headers == null ? "" : headers);
        return getCacheKey(base) + "/" + AgentUtils.md5Hex(entry.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Same as {@link #createKey(String, String, String)}.
     */
    public static String buildKey(String base, String differentiator, String headers) {
        return createKey(base, differentiator, headers);
    }

    /**
     * Same as {@link #createKey(String, String, String)}.
     */
    public static String toRequestKey(String base, String differentiator, String headers) {
        return createKey(base, differentiator, headers);
    }

    // endregion

    // region locking

    /**
     * Takes the lock of a key without waiting. The lock is held per thread and may be taken again
     * by its holder; each take needs its own {@link #unlock(String)}.
     *
     * @return true if the calling thread now holds the lock, false if another thread holds it
     */
    public static boolean tryLock(String key) {
        synchronized (locks) {
            LockHolder holder = locks.get(key);
            if (holder == null) {
                holder = new LockHolder(Thread.currentThread());
                locks.put(key, holder);
            } else if (holder.owner != Thread.currentThread()) {
                return false;
            }
            ++holder.holds;
            return true;
        }
    }

    /**
     * Gives up one hold of the calling thread on the key. A key the thread does not hold is left
     * alone.
     */
    public static void unlock(String key) {
        synchronized (locks) {
            LockHolder holder = locks.get(key);
            if (holder != null && holder.owner == Thread.currentThread() && --holder.holds == 0) {
                locks.remove(key);
            }
        }
    }

    // endregion

    // region responses

    /**
     * Makes an entry of a response body held in a buffer: length bytes from its start.
     * A null buffer gives an empty body.
     */
    public static CachedResponse createEntry(String key, String method, int responseCode, String headers,
            int length, ByteBuffer body) {
        byte[] bytes = new byte[body == null ? 0 : length];
        if (body != null) {
            ByteBuffer source = body.duplicate();
            source.position(0);
            source.get(bytes, 0, length);
        }
        return new CachedResponse(key, method, responseCode, headers, bytes.length, bytes, null);
    }

    /**
     * Makes an entry of the first length bytes of body.
     */
    public static CachedResponse createEntryFromBytes(String key, String method, int responseCode, String headers,
            int length, byte[] body) {
        byte[] bytes = new byte[length];
        System.arraycopy(body, 0, bytes, 0, length);
        return new CachedResponse(key, method, responseCode, headers, length, bytes, null);
    }

    /**
     * Stores the entry under its key, replacing what was there (including a stale mark).
     *
     * @throws DRMAgentException CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE without a cache folder,
     * IO_ERROR if it can not be written
     */
    public static void put(CachedResponse entry) {
        File root = requireRoot();
        File data = entryFile(root, entry.key, DATA_SUFFIX);
        File meta = entryFile(root, entry.key, META_SUFFIX);
        byte[] body = entry.getBody();
        try {
            makeFolder(data.getParentFile());
            // An entry without meta is not cached, so meta goes first out and last in.
            meta.delete();
            writeFile(data, body, entry.getLength());

            Properties properties = new Properties();
            properties.setProperty("method", entry.method == null ? "" : entry.method);
            properties.setProperty("responseCode", Integer.toString(entry.responseCode));
            properties.setProperty("length", Integer.toString(entry.getLength()));
            if (entry.headers != null) {
                properties.setProperty("headers", entry.headers);
            }
            properties.setProperty("md5", md5(body, entry.getLength()));
            properties.setProperty("stale", "false");
            writeProperties(meta, properties);
        } catch (IOException e) {
            throw new DRMAgentException("Error while storing cache entry: " + e.getMessage(), DRMError.IO_ERROR, e);
        }
    }

    /**
     * @return true if a complete, not stale entry is stored under the key
     */
    public static boolean isCached(String key) {
        Properties meta = readMeta(key);
        return meta != null && !Boolean.parseBoolean(meta.getProperty("stale"))
                && entryFile(root(), key, DATA_SUFFIX).length() == Long.parseLong(meta.getProperty("length"));
    }

    /**
     * @return The stored response, or null when {@link #isCached(String)} is false
     */
    public static CachedResponse get(String key) {
        if (!isCached(key)) {
            return null;
        }
        Properties meta = readMeta(key);
        if (meta == null) {
            return null;
        }
        File data = entryFile(root(), key, DATA_SUFFIX);
        touch(new File(data.getParentFile(), LAST_READ_FILE));
        return new CachedResponse(key, meta.getProperty("method"), Integer.parseInt(meta.getProperty("responseCode")),
                meta.getProperty("headers"), Integer.parseInt(meta.getProperty("length")), null, data);
    }

    /**
     * Marks a stored entry as stale, so that it counts as not cached until stored again, or takes
     * the mark off. A key with no stored entry is left alone.
     */
    public static void setStale(String key, boolean stale) {
        Properties meta = readMeta(key);
        if (meta != null) {
            meta.setProperty("stale", Boolean.toString(stale));
            try {
                writeProperties(entryFile(root(), key, META_SUFFIX), meta);
            } catch (IOException e) {
                throw new DRMAgentException("Error while updating cache entry: " + e.getMessage(), DRMError.IO_ERROR, e);
            }
        }
    }

    // endregion

    // region cache items

    /**
     * Makes the folder of the cache item.
     *
     * @return A new, empty download plan for the item
     */
    public static CacheInfo open(String cacheKey, URL url) {
        try {
            makeFolder(new File(requireRoot(), cacheKey));
        } catch (IOException e) {
            throw new DRMAgentException(e.getMessage(), DRMError.IO_ERROR, e);
        }
        return new CacheInfo(cacheKey, url);
    }

    /**
     * Saves the download plan with its progress in its item.
     */
    public static void persist(CacheInfo info) {
        File folder = new File(requireRoot(), info.getCacheKey());
        File file = new File(folder, INFO_FILE);
        File tmp = new File(folder, INFO_FILE + ".tmp");
        try {
            makeFolder(folder);
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
            try {
                out.writeObject(info);
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("Can not rename " + tmp + " to " + file);
            }
        } catch (IOException e) {
            throw new DRMAgentException("Error while saving cache information: " + e.getMessage(), DRMError.IO_ERROR, e);
        }
    }

    /**
     * @return The saved download plan of the item, or null when none is saved
     * @throws DRMAgentException IO_ERROR if the saved plan can not be read
     */
    public static CacheInfo load(String cacheKey) {
        File root = root();
        File file = root == null ? null : new File(new File(root, cacheKey), INFO_FILE);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return (CacheInfo) in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new DRMAgentException("Error while reading cache information: " + e.getMessage(), DRMError.IO_ERROR, e);
        }
    }

    /**
     * @return The keys of the items that hold a saved download plan
     */
    public static List<String> listCacheKeys() {
        List<String> keys = new ArrayList<String>();
        File root = root();
        File[] items = root == null ? null : root.listFiles();
        if (items != null) {
            for (File item : items) {
                if (new File(item, INFO_FILE).isFile()) {
                    keys.add(item.getName());
                }
            }
        }
        return keys;
    }

    /**
     * @param cacheKey The key of an item or of a response
     * @return true if the item holds anything (a download plan or responses), or if a response,
     * stale or not, is stored under the key
     */
    public static boolean exists(String cacheKey) {
        File root = root();
        if (root == null) {
            return false;
        }
        String[] content = new File(root, cacheKey).list();
        if (content != null) {
            return content.length > 0;
        }
        return entryFile(root, cacheKey, META_SUFFIX).isFile();
    }

    /**
     * @return What the item's download plan says about the cached content, or null when the item
     * has no plan
     */
    public static DRMCacheInfo readCacheInfo(String cacheKey) {
        CacheInfo info = load(cacheKey);
        if (info == null) {
            return null;
        }
        File folder = new File(root(), cacheKey);
        long lastWrite = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().equals(LAST_READ_FILE)) {
                    lastWrite = Math.max(lastWrite, file.lastModified());
                }
            }
        }
        try {
            return new DRMCacheInfo(info.getUrl().toURI(), cacheKey, info.getCacheState(), info.getVideoQualityLevel(),
                    info.getAudioTracks(), info.getSubtitleTracks(), info.getDuration(), info.getDurationCached(),
                    new File(folder, LAST_READ_FILE).lastModified(), lastWrite,
                    new DRMCacheInfo.CalculateCachedSizeCallback() {
                        @Override
                        public long calculate(String cacheName) {
                            return size(cacheName);
                        }
                    });
        } catch (URISyntaxException e) {
            throw new DRMAgentException("Invalid content URL: " + info.getUrl(), DRMError.INVALID_STATE, e);
        }
    }

    /**
     * Checks the stored responses of the item: each must have its body with the length its meta
     * file gives and, unless fastCheck, the MD5 recorded when it was stored. A saved download plan
     * must be readable.
     *
     * @return false if the item is missing or anything in it fails the check
     */
    public static boolean verifyIntegrity(String cacheKey, boolean fastCheck) {
        File root = root();
        File[] files = root == null ? null : new File(root, cacheKey).listFiles();
        if (files == null) {
            return false;
        }
        try {
            load(cacheKey);
            for (File file : files) {
                String name = file.getName();
                if (!name.endsWith(META_SUFFIX)) {
                    continue;
                }
                String entryKey = cacheKey + "/" + name.substring(0, name.length() - META_SUFFIX.length());
                Properties meta = readMeta(entryKey);
                File data = entryFile(root, entryKey, DATA_SUFFIX);
                if (meta == null || data.length() != Long.parseLong(meta.getProperty("length"))) {
                    return false;
                }
                if (!fastCheck && !md5(data).equals(meta.getProperty("md5"))) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException | IOException e) {
            return false;
        }
    }

    /**
     * Deletes the item with all its responses and its download plan.
     *
     * @param lock true to take the lock of each response before deleting it, so that no entry is
     *             deleted while another thread reads or writes it
     * @throws DRMAgentException INTERRUPTED if interrupted while waiting for a lock
     */
    public static void deleteCache(String cacheKey, boolean lock) {
        File root = root();
        File folder = root == null ? null : new File(root, cacheKey);
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(META_SUFFIX)) {
                continue;
            }
            String entryKey = cacheKey + "/" + name.substring(0, name.length() - META_SUFFIX.length());
            if (lock) {
                while (!tryLock(entryKey)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new DRMAgentException("Interrupted while waiting for cache entry", DRMError.INTERRUPTED, e);
                    }
                }
            }
            try {
                file.delete();
                entryFile(root, entryKey, DATA_SUFFIX).delete();
            } finally {
                if (lock) {
                    unlock(entryKey);
                }
            }
        }
        AgentUtils.deleteRecursively(folder);
        folder.delete();
    }

    /**
     * Checks whether every chunk of the track is cached and, if so, marks the track downloaded.
     *
     * @param state Counts the cached and missing chunks
     * @return true if the track needs no download
     */
    public static boolean checkCached(CacheInfo.ContentTrack track, ProgressState state) {
        boolean all = true;
        for (CacheInfo.ContentChunk chunk : track.chunks) {
            if (isCached(chunk.cacheKey)) {
                ++state.cached;
            } else {
                ++state.missing;
                all = false;
            }
        }
        if (all) {
            track.downloaded = true;
        }
        return all;
    }

    // endregion

    // region files

    private static File root() {
        DRMAgentConfiguration configuration = AgentUtils.configuration;
        String path = configuration == null ? null : configuration.getContentCachePath();
        if (path == null && AgentUtils.dataDirectory != null) {
            path = AgentUtils.dataDirectory + "content_cache";
        }
        return path == null ? null : new File(path);
    }

    private static File requireRoot() {
        File root = root();
        if (root == null) {
            throw new DRMAgentException("No content cache location available", DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE);
        }
        return root;
    }

    private static File entryFile(File root, String key, String suffix) {
        return new File(root, key + suffix);
    }

    private static Properties readMeta(String key) {
        File root = root();
        File meta = root == null ? null : entryFile(root, key, META_SUFFIX);
        if (meta == null || !meta.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try {
            InputStream in = new FileInputStream(meta);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        return properties;
    }

    private static void makeFolder(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("Can not create cache folder " + folder);
        }
    }

    private static void writeFile(File file, byte[] data, int length) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data, 0, length);
        } finally {
            out.close();
        }
    }

    private static void writeProperties(File file, Properties properties) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
    }

    private static void touch(File file) {
        try {
            new FileOutputStream(file).close();
            file.setLastModified(System.currentTimeMillis());
        } catch (IOException ignored) {
            // The last read time is informational only
        }
    }

    private static long size(String cacheKey) {
        File root = root();
        File[] files = root == null ? null : new File(root, cacheKey).listFiles();
        long size = 0;
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    private static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new DRMAgentException(e.getMessage(), DRMError.IO_ERROR, e);
        }
    }

    private static String md5(byte[] data, int length) {
        MessageDigest digest = newMd5();
        digest.update(data, 0, length);
        return AgentUtils.toHex(digest.digest());
    }

    private static String md5(File file) throws IOException {
        MessageDigest digest = newMd5();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return AgentUtils.toHex(digest.digest());
    }

    // endregion
}
