package com.obmelia.drmagent.internal.download;

import com.obmelia.drmagent.internal.cache.CacheInfo;
import com.obmelia.drmagent.internal.cache.CacheStore;
import com.obmelia.drmagent.internal.http.HttpClient;

import java.io.IOException;
import java.net.URL;

/**
 * Fetches chunk requests with an HTTP GET; the HTTP client stores the responses in the cache store
 * under the chunk's cache key, where the player reads them.
 */
final class HttpDownloader implements DownloadAndPlayHelper.Downloader {
	/**
	 * Bytes per second; Long.MAX_VALUE for no limit.
	 */
	private volatile long rateLimit = Long.MAX_VALUE;

	@Override
	public void setRateLimit(long rateLimit) {
		this.rateLimit = rateLimit;
	}

	/**
	 * A chunk already in the store (fetched by the player, or by an earlier download) is not fetched
	 * again.
	 *
	 * @throws IOException when the request fails or the server answers with an error
	 */
	@Override
	public void download(CacheInfo.ContentChunk chunk) throws InterruptedException, IOException {
		if (CacheStore.isCached(chunk.cacheKey)) {
			return;
		}
		CacheInfo.ChunkRequest chunkRequest = (CacheInfo.ChunkRequest) chunk;
		long startedAt = System.currentTimeMillis();
		HttpClient.Request request = new HttpClient.Request(chunk.cacheKey, HttpClient.HttpMethod.GET,
				new URL(chunkRequest.url), 0, null);
		HttpClient.Response response = HttpClient.execute(request, null);
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("Interrupted while downloading " + chunkRequest.url);
		}
		long limit = this.rateLimit;
		if (limit != Long.MAX_VALUE && limit > 0) {
			// Spreads the chunk over the time the limit allows, e.g. 500000 bytes at 250000 B/s
			// take at least 2 s
			long wait = response.body.length * 1000L / limit - (System.currentTimeMillis() - startedAt);
			if (wait > 0) {
				Thread.sleep(wait);
			}
		}
	}
}
