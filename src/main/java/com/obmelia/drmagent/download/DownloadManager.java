package com.obmelia.drmagent.download;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMCacheInfo;
import com.obmelia.drmagent.DRMCacheState;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;

import java.net.URI;
import java.util.List;
import java.util.UUID;

/**
 * Downloads content into the agent's cache in the background and manages what is cached.
 */
public interface DownloadManager {

	/**
	 * Starts downloading content for which 'Download &amp; Play' was enabled
	 * ({@link DRMContent#enableDownloadAndPlay(DRMContent.DownloadAndPlayRequest)}). Progress goes to
	 * the content's {@link DownloadEventListener}.
	 *
	 * @return the identifier of the download
	 * @throws DRMAgentException if 'Download &amp; Play' is not enabled for the content
	 */
	UUID download(DRMContent drmContent) throws DRMAgentException;

	/**
	 * @return the cache information of every cached content
	 */
	List<DRMCacheInfo> retrieveDRMCacheInfo();

	/**
	 * @return the cache information of the content, or null if nothing is cached for it
	 */
	DRMCacheInfo retrieveDRMCacheInfo(URI uri);

	DRMCacheState getCacheState(URI uri);

	/**
	 * Deletes what is cached for the content.
	 */
	void clearCachedData(URI uri);

	/**
	 * Stops every download, running or waiting.
	 */
	void cancelAllPendingDownloads();

	/**
	 * @return the content whose download is running or waiting
	 */
	List<DRMContent> retrieveDownloadingDRMContent();

	/**
	 * Download events of one content, delivered on the main thread.
	 */
	interface DownloadEventListener {

		void started(DRMContent drmContent, int totalSegmentsDownloaded, int totalNumSegments,
				int totalNumSecondsAvailableInCache);

		void segmentDownloaded(DRMContent drmContent, int segmentNumber, int totalSegmentsDownloaded,
				int totalNumSegments, int totalNumSecondsAvailableInCache);

		void error(DRMContent drmContent, DRMError error);

		void complete(DRMContent drmContent, int totalNumSegments, int totalDuration);

		/**
		 * The download ended; it also follows {@link #complete} and {@link #error}.
		 */
		void stopped(DRMContent drmContent, int totalSegmentsDownloaded, int totalNumSegments,
				int totalNumSecondsAvailableInCache);
	}
}
