package com.obmelia.drmagent.internal.download;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMCacheInfo;
import com.obmelia.drmagent.DRMCacheState;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.download.DownloadManager;
import com.obmelia.drmagent.internal.DRMAgentImpl;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.cache.CacheStore;
import com.obmelia.drmagent.internal.download.hls.HlsDownloader;
import com.obmelia.drmagent.internal.download.hls.HlsRequest;
import com.obmelia.drmagent.internal.download.smoothstreaming.SmoothStreamingDownloader;
import com.obmelia.drmagent.internal.download.smoothstreaming.SmoothStreamingRequest;
import com.obmelia.drmagent.internal.nativeplayer.smoothstreaming.SmoothStreamingManifest;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Keeps the downloads of 'Download &amp; Play' content. A download is enqueued when the content
 * enables 'Download &amp; Play' and starts when playback starts ({@link #markPlaybackStarted(UUID)})
 * or the application asks for it ({@link #download(DRMContent)}). It ends when complete, failed
 * or cancelled.
 */
public final class DownloadManagerImpl implements DownloadManager {

	private static final int SEGMENT_THREADS = 3;
	private static final int JOB_THREADS = 2;
	/**
	 * The plan is saved after every this many downloaded segments.
	 */
	private static final int CHECKPOINT_INTERVAL = 5;

	/**
	 * Waiting and running downloads, in the order they were enqueued. Guarded by this.
	 */
	private final Map<UUID, Download> downloads = new LinkedHashMap<UUID, Download>();

	private final ExecutorService runner = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "INSIDE/DownloadManager");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * @param agent The agent the downloads belong to; its content brings everything a download needs
	 */
	public DownloadManagerImpl(DRMAgentImpl agent) {
	}

	/**
	 * Enqueues the download of the content; nothing is fetched until it is started.
	 *
	 * @return the identifier of the download
	 */
	public UUID enqueueDownload(DRMContent.DownloadAndPlayRequest request, DRMContentImpl content,
			DownloadProgressListener listener) {
		return enqueueDownload(content.getOriginalContentURI(), content.getDRMContentFormat(),
				new ContentKey(request), listener, content);
	}

	synchronized UUID enqueueDownload(URI uri, DRMContentFormat format, ContentKey key, DownloadProgressListener listener,
			DRMContentImpl content) {
		Download download = new Download(UUID.randomUUID(), uri, format, key, listener);
		download.content = content;
		downloads.put(download.id, download);
		return download.id;
	}

	/**
	 * Starts the download enqueued for the content when playback starts. An unknown or null
	 * identifier, or a download already started, is ignored.
	 */
	public void markPlaybackStarted(UUID id) {
		Download download;
		synchronized (this) {
			download = id == null ? null : downloads.get(id);
		}
		if (download != null) {
			start(download);
		}
	}

	/**
	 * Stops the download, if running, and drops it. Progress made so far stays in the cache.
	 */
	public void cancelDownload(UUID id) {
		Download download;
		DownloadAndPlayHelper helper;
		synchronized (this) {
			download = downloads.remove(id);
			if (download == null) {
				return;
			}
			download.cancelled = true;
			helper = download.helper;
		}
		if (helper != null) {
			helper.stop();
		}
	}

	@Override
	public UUID download(DRMContent drmContent) throws DRMAgentException {
		Download found = null;
		synchronized (this) {
			for (Download download : downloads.values()) {
				if (download.content == drmContent) {
					found = download;
					break;
				}
			}
		}
		if (found == null) {
			throw new DRMAgentException("'Download & Play' is not enabled for this content", DRMError.INVALID_STATE);
		}
		start(found);
		return found.id;
	}

	@Override
	public List<DRMCacheInfo> retrieveDRMCacheInfo() {
		List<DRMCacheInfo> infos = new ArrayList<DRMCacheInfo>();
		for (String key : CacheStore.listCacheKeys()) {
			if (CacheStore.exists(key)) {
				infos.add(CacheStore.readCacheInfo(key));
			}
		}
		return infos;
	}

	@Override
	public DRMCacheInfo retrieveDRMCacheInfo(URI uri) {
		String key = CacheStore.getCacheKey(uri.toString());
		return CacheStore.exists(key) ? CacheStore.readCacheInfo(key) : null;
	}

	@Override
	public DRMCacheState getCacheState(URI uri) {
		DRMCacheInfo info = retrieveDRMCacheInfo(uri);
		return info == null ? DRMCacheState.NONE : info.getDRMCacheState();
	}

	@Override
	public void clearCachedData(URI uri) {
		CacheStore.deleteCache(CacheStore.getCacheKey(uri.toString()), true);
	}

	@Override
	public void cancelAllPendingDownloads() {
		List<UUID> ids;
		synchronized (this) {
			ids = new ArrayList<UUID>(downloads.keySet());
		}
		for (UUID id : ids) {
			cancelDownload(id);
		}
	}

	@Override
	public synchronized List<DRMContent> retrieveDownloadingDRMContent() {
		List<DRMContent> contents = new ArrayList<DRMContent>();
		for (Download download : downloads.values()) {
			if (download.content != null) {
				contents.add(download.content);
			}
		}
		return contents;
	}

	private void start(final Download download) {
		synchronized (this) {
			if (download.started || download.cancelled) {
				return;
			}
			download.started = true;
		}
		runner.execute(new Runnable() {
			@Override
			public void run() {
				runDownload(download);
			}
		});
	}

	private void runDownload(Download download) {
		Progress progress = new Progress(download);
		try {
			// Smooth Streaming and HLS have download planners. Other content is still played, and
			// what the player fetches is cached as it goes.
			DownloaderFactory factory;
			ContentKey key;
			if (download.format == DRMContentFormat.SMOOTH_STREAMING) {
				factory = new SmoothStreamingDownloader(new HttpDownloader());
				key = new SmoothStreamingRequest(download.key, fetchManifest(download.uri));
			} else if (download.format == DRMContentFormat.HTTP_LIVE_STREAMING) {
				factory = new HlsDownloader(new HttpDownloader());
				// Always parsed afresh, as the Smooth Streaming manifest is fetched
				key = new HlsRequest(download.key, new HlsPlaylist2(download.uri.toURL()));
			} else {
				throw new DRMAgentException("Downloading is not supported for " + download.format, DRMError.NOT_SUPPORTED);
			}
			DownloadAndPlayHelper helper = new DownloadAndPlayHelper(download.format, factory, key,
					progress, SEGMENT_THREADS, JOB_THREADS, CHECKPOINT_INTERVAL, false);
			synchronized (this) {
				if (download.cancelled) {
					return;
				}
				download.helper = helper;
			}
			helper.start();
			helper.join();
		} catch (IOException e) {
			progress.error(DRMError.IO_HTTP_ERROR);
		} catch (DRMAgentException e) {
			progress.error(e.getDRMError());
		} catch (RuntimeException e) {
			progress.error(DRMError.UNEXPECTED_CONTENT_ERROR);
		}
	}

	private static SmoothStreamingManifest fetchManifest(URI uri) throws IOException {
		// Always fetched afresh: no cache key
		return SmoothStreamingManifest.parse(uri.toURL(), new ByteArrayInputStream(DRMAgentImpl.readManifest(uri)));
	}

	private synchronized void finished(Download download) {
		if (downloads.get(download.id) == download) {
			downloads.remove(download.id);
		}
	}

	private static final class Download {
		final UUID id;
		final URI uri;
		final DRMContentFormat format;
		final ContentKey key;
		final DownloadProgressListener listener;
		DRMContentImpl content;
		DownloadAndPlayHelper helper;
		boolean started;
		boolean cancelled;

		Download(UUID id, URI uri, DRMContentFormat format, ContentKey key, DownloadProgressListener listener) {
			this.id = id;
			this.uri = uri;
			this.format = format;
			this.key = key;
			this.listener = listener;
		}
	}

	/**
	 * Passes the helper's events on and drops the download once it has ended (stopped, or an
	 * error not followed by stopped).
	 */
	private final class Progress implements DownloadProgressListener {
		private final Download download;

		Progress(Download download) {
			this.download = download;
		}

		@Override
		public void started(int segmentsDownloaded, int totalSegments, int secondsCached) {
			download.listener.started(segmentsDownloaded, totalSegments, secondsCached);
		}

		@Override
		public void segmentDownloaded(int segmentNumber, int segmentsDownloaded, int totalSegments, int secondsCached) {
			download.listener.segmentDownloaded(segmentNumber, segmentsDownloaded, totalSegments, secondsCached);
		}

		@Override
		public void error(DRMError error) {
			finished(download);
			download.listener.error(error);
		}

		@Override
		public void complete(int totalSegments, int duration) {
			download.listener.complete(totalSegments, duration);
		}

		@Override
		public void stopped(int segmentsDownloaded, int totalSegments, int secondsCached) {
			finished(download);
			download.listener.stopped(segmentsDownloaded, totalSegments, secondsCached);
		}
	}
}
