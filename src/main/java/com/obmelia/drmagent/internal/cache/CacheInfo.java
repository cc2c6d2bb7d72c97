package com.obmelia.drmagent.internal.cache;

import com.obmelia.drmagent.DRMCacheState;
import com.obmelia.drmagent.DRMContent;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The download plan of one cache item and its progress: a main group of content tracks (one per
 * time span of the video stream), one group per audio track and one per subtitle track. Track i of
 * every group covers the same time span as main track i. The whole object is saved by
 * {@link CacheStore#persist(CacheInfo)}.
 */
public final class CacheInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String cacheKey;
	private final URL url;
	private VideoTrack videoTrack;
	private Map<DRMContent.AudioTrack, TrackGroup2> audioTrackGroups = new HashMap<DRMContent.AudioTrack, TrackGroup2>();
	private Map<DRMContent.SubtitleTrack, AltTrackGroup> subtitleTrackGroups = new HashMap<DRMContent.SubtitleTrack, AltTrackGroup>();

	public CacheInfo(String cacheKey, URL url) {
		this.cacheKey = cacheKey;
		this.url = url;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public URL getUrl() {
		return url;
	}

	public void setVideoTrack(VideoTrack videoTrack) {
		this.videoTrack = videoTrack;
	}

	/**
	 * The map is kept, not copied: the planner fills it after handing it over.
	 */
	public void setAudioTrackGroups(Map<DRMContent.AudioTrack, TrackGroup2> audioTrackGroups) {
		this.audioTrackGroups = audioTrackGroups;
	}

	public void setSubtitleTrackGroups(Map<DRMContent.SubtitleTrack, AltTrackGroup> subtitleTrackGroups) {
		this.subtitleTrackGroups = subtitleTrackGroups;
	}

	public VideoTrack getMainGroup() {
		return videoTrack;
	}

	public Map<DRMContent.AudioTrack, TrackGroup2> getTrackGroups() {
		return audioTrackGroups;
	}

	public Map<DRMContent.SubtitleTrack, AltTrackGroup> getAltTrackGroups() {
		return subtitleTrackGroups;
	}

	/**
	 * @return the number of main tracks, i.e. the segments the download reports
	 */
	public int getTotalCount() {
		return videoTrack == null ? 0 : videoTrack.getTracks().size();
	}

	public int getCompletedCount() {
		int count = 0;
		if (videoTrack != null) {
			for (ContentTrack track : videoTrack.getTracks()) {
				if (track.downloaded) {
					++count;
				}
			}
		}
		return count;
	}

	/**
	 * @return the seconds of content held in the cache: the sum of the shares of the downloaded main
	 * tracks
	 */
	public float getProgress() {
		float progress = 0;
		if (videoTrack != null) {
			for (ContentTrack track : videoTrack.getTracks()) {
				if (track.downloaded) {
					progress += track.progressShare;
				}
			}
		}
		return progress;
	}

	/**
	 * Complete when every track of every group is downloaded. A plan without tracks is not complete.
	 */
	public boolean isComplete() {
		if (getTotalCount() == 0) {
			return false;
		}
		List<TrackGroup> groups = new ArrayList<TrackGroup>();
		groups.add(videoTrack);
		groups.addAll(audioTrackGroups.values());
		groups.addAll(subtitleTrackGroups.values());
		for (TrackGroup group : groups) {
			for (ContentTrack track : group.getTracks()) {
				if (!track.downloaded) {
					return false;
				}
			}
		}
		return true;
	}

	public DRMCacheState getCacheState() {
		if (isComplete()) {
			return DRMCacheState.COMPLETE;
		}
		return getCompletedCount() > 0 ? DRMCacheState.PARTIAL : DRMCacheState.NONE;
	}

	/**
	 * @return the duration of the content in whole seconds
	 */
	public long getDuration() {
		return videoTrack == null ? 0 : (long) videoTrack.duration;
	}

	/**
	 * @return the cached duration in whole seconds
	 */
	public long getDurationCached() {
		return (long) getProgress();
	}

	public DRMContent.VideoQualityLevel getVideoQualityLevel() {
		return videoTrack == null ? null : videoTrack.qualityLevel;
	}

	public List<DRMContent.AudioTrack> getAudioTracks() {
		return new ArrayList<DRMContent.AudioTrack>(audioTrackGroups.keySet());
	}

	public List<DRMContent.SubtitleTrack> getSubtitleTracks() {
		return new ArrayList<DRMContent.SubtitleTrack>(subtitleTrackGroups.keySet());
	}

	/**
	 * An ordered list of content tracks.
	 */
	public static class TrackGroup implements Serializable {

		private static final long serialVersionUID = 1L;

		private final List<ContentTrack> tracks = new ArrayList<ContentTrack>();

		public List<ContentTrack> getTracks() {
			return tracks;
		}

		/**
		 * Appends the track. Its id becomes its position in the group and its progress share its
		 * duration in seconds.
		 */
		public void addContentTrack(ContentTrack track) {
			track.id = tracks.size();
			track.progressShare = track.duration;
			tracks.add(track);
		}
	}

	/**
	 * The main group: the video stream at one quality level (or the audio-only stream's timing).
	 */
	public static final class VideoTrack extends TrackGroup {

		private static final long serialVersionUID = 1L;

		public final DRMContent.VideoQualityLevel qualityLevel;
		/**
		 * Duration of the stream in seconds.
		 */
		public final float duration;

		public VideoTrack(DRMContent.VideoQualityLevel qualityLevel, float duration) {
			this.qualityLevel = qualityLevel;
			this.duration = duration;
		}
	}

	/**
	 * The tracks of one audio track.
	 */
	public static final class TrackGroup2 extends TrackGroup {

		private static final long serialVersionUID = 1L;

		public final DRMContent.AudioTrack audioTrack;

		public TrackGroup2(DRMContent.AudioTrack audioTrack) {
			this.audioTrack = audioTrack;
		}
	}

	/**
	 * The tracks of one subtitle track.
	 */
	public static final class AltTrackGroup extends TrackGroup {

		private static final long serialVersionUID = 1L;

		public final DRMContent.SubtitleTrack subtitleTrack;

		public AltTrackGroup(DRMContent.SubtitleTrack subtitleTrack) {
			this.subtitleTrack = subtitleTrack;
		}
	}

	/**
	 * One time span of one group, with the chunks it needs.
	 */
	public static final class ContentTrack implements Serializable {

		private static final long serialVersionUID = 1L;

		public final TrackGroup group;
		/**
		 * Position in the group.
		 */
		public int id;
		public int sequence;
		/**
		 * Duration in seconds.
		 */
		public float duration;
		/**
		 * Seconds this track adds to the cached duration once downloaded.
		 */
		public float progressShare;
		public boolean downloaded;
		public String cacheKey;
		/**
		 * Held in {@link CacheStore} while a job downloads this track.
		 */
		public String lockKey;
		/**
		 * Empty for a main track of an audio-only plan, which only sets the timing.
		 */
		public List<ContentChunk> chunks = new ArrayList<ContentChunk>();

		public ContentTrack(TrackGroup group) {
			this.group = group;
		}
	}

	/**
	 * One cache entry to be fetched.
	 */
	public static class ContentChunk implements Serializable {

		private static final long serialVersionUID = 1L;

		public String cacheKey;
		/**
		 * Held in {@link CacheStore} while the entry is fetched.
		 */
		public String lockKey;
	}

	/**
	 * A chunk fetched with an HTTP GET of its URL.
	 */
	public static final class ChunkRequest extends ContentChunk {

		private static final long serialVersionUID = 1L;

		public ContentTrack contentTrack;
		public String url;
	}
}
