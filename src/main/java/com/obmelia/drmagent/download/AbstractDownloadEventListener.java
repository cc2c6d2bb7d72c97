/*
 * Gives every download event callback an empty body, so a subclass overrides only the events it
 * handles and the rest are dropped.
 */
package com.obmelia.drmagent.download;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;

/**
 * A {@link DownloadManager.DownloadEventListener} that ignores every event; override the ones of
 * interest.
 */
public abstract class AbstractDownloadEventListener implements DownloadManager.DownloadEventListener {

	@Override
	public void started(DRMContent drmContent, int totalSegmentsDownloaded, int totalNumSegments,
			int totalNumSecondsAvailableInCache) {
	}

	@Override
	public void segmentDownloaded(DRMContent drmContent, int segmentNumber, int totalSegmentsDownloaded,
			int totalNumSegments, int totalNumSecondsAvailableInCache) {
	}

	@Override
	public void error(DRMContent drmContent, DRMError error) {
	}

	@Override
	public void complete(DRMContent drmContent, int totalNumSegments, int totalDuration) {
	}

	/**
	 * Overriding only this method is enough to learn of every end of a download, success or
	 * failure, since the interface sends it after complete and error too.
	 */
	@Override
	public void stopped(DRMContent drmContent, int totalSegmentsDownloaded, int totalNumSegments,
			int totalNumSecondsAvailableInCache) {
	}
}
