package com.obmelia.drmagent.internal.download;

import com.obmelia.drmagent.internal.cache.CacheInfo;
import com.obmelia.drmagent.internal.cache.CacheStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the download plan of a content format and hands out the downloader that fetches its
 * chunks.
 */
public abstract class DownloaderFactory {
	private final DownloadAndPlayHelper.Downloader downloader;

	protected DownloaderFactory(DownloadAndPlayHelper.Downloader downloader) {
		this.downloader = downloader;
	}

	public DownloadAndPlayHelper.Downloader createDownloader() {
		return downloader;
	}

	/**
	 * @return the plan saved for this content, with its progress, or null when none is saved
	 */
	public CacheInfo loadCacheInfo(ContentKey key) {
		return CacheStore.load(getCacheKey(key));
	}

	/**
	 * Builds a new plan, gives its tracks and chunks their lock keys and saves it.
	 */
	public CacheInfo createCacheInfo(ContentKey key) throws IOException {
		CacheInfo info = buildPlan(key);
		List<CacheInfo.TrackGroup> groups = new ArrayList<CacheInfo.TrackGroup>();
		groups.add(info.getMainGroup());
		groups.addAll(info.getTrackGroups().values());
		groups.addAll(info.getAltTrackGroups().values());
		for (CacheInfo.TrackGroup group : groups) {
			for (CacheInfo.ContentTrack track : group.getTracks()) {
				// Tracks of the same span share a cache key; the main track's lock guards the job.
				track.lockKey = track.cacheKey;
				for (CacheInfo.ContentChunk chunk : track.chunks) {
					// The chunk's own key: readers of the entry wait while it is held.
					chunk.lockKey = chunk.cacheKey;
				}
			}
		}
		CacheStore.persist(info);
		return info;
	}

	protected abstract String getCacheKey(ContentKey key);

	public abstract CacheInfo buildPlan(ContentKey key) throws IOException;
}
