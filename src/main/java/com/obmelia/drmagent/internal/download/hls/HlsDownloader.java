package com.obmelia.drmagent.internal.download.hls;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.cache.CacheInfo;
import com.obmelia.drmagent.internal.cache.CacheStore;
import com.obmelia.drmagent.internal.download.ContentKey;
import com.obmelia.drmagent.internal.download.DownloadAndPlayHelper;
import com.obmelia.drmagent.internal.download.DownloaderFactory;
import com.obmelia.drmagent.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds download plans for HTTP Live Streaming content: one main track per segment of the chosen
 * variant, and the segments of each chosen audio and subtitle rendition in the tracks whose time
 * span they start in. The playlists themselves go with the first tracks, so that the content plays
 * from the cache alone.
 */
public final class HlsDownloader extends DownloaderFactory {

	public HlsDownloader(DownloadAndPlayHelper.Downloader downloader) {
		super(downloader);
	}

	@Override
	protected final String getCacheKey(ContentKey key) {
		return CacheStore.toCacheKey(((HlsRequest) key).playlist.getSource().toString());
	}

	/**
	 * Builds the download plan for the specified content
	 * @param key Specifies the content to be downloaded and other parameters
	 * @return The download plan
	 * @throws IOException In case of I/O errors
	 */
	@Override
	public final CacheInfo buildPlan(ContentKey key) throws IOException {
		HlsRequest req = (HlsRequest) key;
		HlsPlaylist2 master = req.playlist;
		final String base_url = master.getSource().toString();
		try {
			master.parseWithoutListener();
			// A media playlist given as the content is its own variant
			HlsPlaylist2 variant = master.hasVariants() ? master.findVariant(req.videoQualityLevel) : master;
			if (variant == null) {
				throw new DRMAgentException("No variant for the requested video quality level", DRMError.MEDIA_NO_STREAMS_AVAILABLE);
			}
			variant.parseWithoutListener();

			CacheInfo contentDownloadInfo = CacheStore.open(CacheStore.toCacheKey(base_url), master.getSource());
			CacheInfo.VideoTrack videoTrack = new CacheInfo.VideoTrack(req.videoQualityLevel, variant.getTotalDuration());
			contentDownloadInfo.setVideoTrack(videoTrack);

			List<MediaSegment> segments = variant.getSegments();
			if (segments.isEmpty()) {
				throw new DRMAgentException("No media segments in " + variant.getSource(), DRMError.MEDIA_NO_STREAMS_AVAILABLE);
			}
			// The start of each main track's time span, in seconds
			float[] starts = new float[segments.size()];
			for (int i = 0; i < segments.size(); i++) {
				MediaSegment segment = segments.get(i);
				starts[i] = segment.getStartTime();
				CacheInfo.ContentTrack track = newTrack(videoTrack, base_url, i, segment);
				if (i == 0) {
					addChunkRequest(base_url, base_url, track);
					if (variant != master) {
						addChunkRequest(base_url, variant.getSource().toString(), track);
					}
				}
				addChunkRequest(base_url, segment.getUri().toString(), track);
				videoTrack.addContentTrack(track);
			}

			Map<DRMContent.AudioTrack, CacheInfo.TrackGroup2> audioTrackMap = new HashMap<>();
			contentDownloadInfo.setAudioTrackGroups(audioTrackMap);
			for (DRMContent.AudioTrack audio_track : req.audioTracks) {
				HlsPlaylist2 rendition = master.findAudioRendition(req.videoQualityLevel, audio_track);
				// Audio without a rendition of its own is in the variant's segments
				if (rendition != null && !audioTrackMap.containsKey(audio_track)) {
					CacheInfo.TrackGroup2 group = new CacheInfo.TrackGroup2(audio_track);
					addRendition(base_url, rendition, starts, segments, group);
					audioTrackMap.put(audio_track, group);
				}
			}

			Map<DRMContent.SubtitleTrack, CacheInfo.AltTrackGroup> subsTrackMap = new HashMap<>();
			contentDownloadInfo.setSubtitleTrackGroups(subsTrackMap);
			// Subtitle tracks are optional. A null list skips subtitles completely.
			if (req.subtitleTracks != null) {
				for (DRMContent.SubtitleTrack subtitle_track : req.subtitleTracks) {
					HlsPlaylist2 rendition = master.findSubtitleRendition(subtitle_track);
					if (rendition != null && !subsTrackMap.containsKey(subtitle_track)) {
						CacheInfo.AltTrackGroup group = new CacheInfo.AltTrackGroup(subtitle_track);
						addRendition(base_url, rendition, starts, segments, group);
						subsTrackMap.put(subtitle_track, group);
					}
				}
			}
			return contentDownloadInfo;
		} catch (IOException | DRMAgentException e) {
			throw e;
		} catch (Exception e) {
			throw new DRMAgentException("Error while parsing " + base_url + ": " + e.getMessage(),
					DRMError.UNEXPECTED_CONTENT_ERROR, e);
		}
	}

	/**
	 * Adds one track per main track to the group; each holds the rendition's segments that start in
	 * the main track's time span, the first one also the rendition's playlist.
	 */
	private static void addRendition(String base_url, HlsPlaylist2 rendition, float[] starts, List<MediaSegment> segments,
			CacheInfo.TrackGroup group) throws Exception {
		rendition.parseWithoutListener();
		List<MediaSegment> rendition_segments = rendition.getSegments();
		int next = 0;
		for (int i = 0; i < starts.length; i++) {
			CacheInfo.ContentTrack track = newTrack(group, base_url, i, segments.get(i));
			if (i == 0) {
				addChunkRequest(base_url, rendition.getSource().toString(), track);
			}
			// The last track takes whatever is left
			while (next < rendition_segments.size()
					&& (i == starts.length - 1 || rendition_segments.get(next).getStartTime() < starts[i + 1])) {
				addChunkRequest(base_url, rendition_segments.get(next++).getUri().toString(), track);
			}
			group.addContentTrack(track);
		}
	}

	/**
	 * The tracks of one time span share the cache key of the span, as in the Smooth Streaming plan.
	 */
	private static CacheInfo.ContentTrack newTrack(CacheInfo.TrackGroup group, String base_url, int sequence, MediaSegment segment) {
		CacheInfo.ContentTrack track = new CacheInfo.ContentTrack(group);
		track.downloaded = false;
		track.sequence = sequence;
		track.duration = (float) (segment.getDurationUs() / 1000000d);
		track.cacheKey = CacheStore.toRequestKey(base_url, "GET: " + sequence, null);
		return track;
	}

	/**
	 * Adds the request of the URL, keyed by the content URL plus "GET: " and the URL as the player's
	 * data source reads it.
	 */
	private static void addChunkRequest(String base_url, String url, CacheInfo.ContentTrack track) {
		CacheInfo.ChunkRequest chunk = new CacheInfo.ChunkRequest();
		chunk.contentTrack = track;
		chunk.cacheKey = CacheStore.toRequestKey(base_url, "GET: " + url, null);
		chunk.url = url;
		track.chunks.add(chunk);
	}
}
