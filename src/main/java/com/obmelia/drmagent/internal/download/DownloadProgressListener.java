package com.obmelia.drmagent.internal.download;

import com.obmelia.drmagent.DRMError;

/**
 * Progress of one download, as {@link DownloadAndPlayHelper} reports it. Segments are the main
 * tracks of the plan; seconds are the cached duration.
 */
public interface DownloadProgressListener {

	void started(int segmentsDownloaded, int totalSegments, int secondsCached);

	void segmentDownloaded(int segmentNumber, int segmentsDownloaded, int totalSegments, int secondsCached);

	void error(DRMError error);

	void complete(int totalSegments, int duration);

	/**
	 * The download ended, complete or not; follows complete() and error() alike.
	 */
	void stopped(int segmentsDownloaded, int totalSegments, int secondsCached);
}
