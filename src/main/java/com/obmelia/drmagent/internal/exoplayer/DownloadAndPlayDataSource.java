package com.obmelia.drmagent.internal.exoplayer;

import android.net.Uri;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.cache.CacheStore;
import com.obmelia.drmagent.internal.cache.CachedResponse;
import com.obmelia.drmagent.internal.exoplayer.datasource.AgentHttpDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Data source of download-and-play content: a chunk that the download has already stored is read
 * from the cache store; any other chunk is fetched over HTTP, and a whole chunk fetched this way is
 * stored, so the download does not fetch it again.
 * <p>
 * Chunks are keyed by the content URI and "GET: " plus the chunk URI, as the downloads key them.
 */
public final class DownloadAndPlayDataSource implements DataSource {

    private final DRMContentImpl drmContent;
    private final AgentHttpDataSource upstream;

    private DataSpec dataSpec;
    private String cacheKey;

    /** The cached chunk being read, null while reading from upstream. */
    private byte[] cached;
    private int cachedOffset;
    private int cachedEnd;

    /** Collects a whole chunk read from upstream; null for partial requests. */
    private ByteArrayOutputStream fetched;
    private boolean upstreamOpened;
    private boolean upstreamEnded;

    /**
     * @param drmContent the download-and-play content
     * @param userAgent the User-Agent header value
     * @param bandwidthMeter receives the transfers read over HTTP
     * @param connectTimeoutMillis the connect timeout in milliseconds
     * @param readTimeoutMillis the read timeout in milliseconds
     */
    public DownloadAndPlayDataSource(DRMContentImpl drmContent, String userAgent, DefaultBandwidthMeter bandwidthMeter,
                                     int connectTimeoutMillis, int readTimeoutMillis) {
        this.drmContent = drmContent;
        this.upstream = new AgentHttpDataSource(userAgent, bandwidthMeter, connectTimeoutMillis, readTimeoutMillis);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        cacheKey = CacheStore.toRequestKey(drmContent.getOriginalContentURI().toString(),
                "GET: " + dataSpec.uri.toString(), null);
        CachedResponse cachedResponse = CacheStore.isCached(cacheKey) ? CacheStore.get(cacheKey) : null;
        if (cachedResponse != null) {
            cached = cachedResponse.getBytes();
            if (cached == null) {
                cached = new byte[0];
            }
            cachedOffset = (int) Math.min(dataSpec.position, cached.length);
            cachedEnd = dataSpec.length == C.LENGTH_UNSET ? cached.length
                    : (int) Math.min(cached.length, dataSpec.position + dataSpec.length);
            return cachedEnd - cachedOffset;
        }
        cached = null;
        long length = upstream.open(dataSpec);
        upstreamOpened = true;
        upstreamEnded = false;
        // Only a whole chunk can be stored for the download
        fetched = dataSpec.position == 0 && dataSpec.length == C.LENGTH_UNSET ? new ByteArrayOutputStream() : null;
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (cached != null) {
            if (cachedOffset >= cachedEnd) {
                return -1;
            }
            int count = Math.min(readLength, cachedEnd - cachedOffset);
            System.arraycopy(cached, cachedOffset, buffer, offset, count);
            cachedOffset += count;
            return count;
        }
        int read = upstream.read(buffer, offset, readLength);
        if (read == -1) {
            upstreamEnded = true;
        } else if (fetched != null) {
            fetched.write(buffer, offset, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return dataSpec == null ? null : dataSpec.uri;
    }

    @Override
    public void close() throws IOException {
        cached = null;
        if (upstreamOpened) {
            upstreamOpened = false;
            try {
                upstream.close();
            } finally {
                if (fetched != null && upstreamEnded && !CacheStore.isCached(cacheKey)) {
                    byte[] body = fetched.toByteArray();
                    try {
                        CacheStore.put(CacheStore.createEntryFromBytes(cacheKey, "GET", 200, null, body.length, body));
                    } catch (DRMAgentException e) {
                        // Not stored (no cache folder, or a write error): the download fetches it
                    }
                }
                fetched = null;
            }
        }
    }
}
