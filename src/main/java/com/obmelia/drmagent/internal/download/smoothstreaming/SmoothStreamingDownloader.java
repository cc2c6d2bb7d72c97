package com.obmelia.drmagent.internal.download.smoothstreaming;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.internal.cache.CacheInfo;
import com.obmelia.drmagent.internal.cache.CacheStore;
import com.obmelia.drmagent.internal.download.ContentKey;
import com.obmelia.drmagent.internal.download.DownloadAndPlayHelper;
import com.obmelia.drmagent.internal.download.DownloaderFactory;
import com.obmelia.drmagent.internal.nativeplayer.smoothstreaming.SmoothStreamingManifest;
import com.obmelia.drmagent.internal.nativeplayer.smoothstreaming.SmoothStreamingUtils;
import com.obmelia.drmagent.internal.utils.Assertions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Builds download plans for Smooth Streaming content.
 */
public final class SmoothStreamingDownloader extends DownloaderFactory {
	public static String helperName = "SmoothStreamingDownloadHelper";

	public SmoothStreamingDownloader(DownloadAndPlayHelper.Downloader downloader) {
		super(downloader);
	}

	@Override
	protected final String getCacheKey(ContentKey key) {
		// The key is built from the manifest URL the same way buildPlan does it, so both find the
		// same cache item.
		return CacheStore.toCacheKey(((SmoothStreamingRequest)key).manifest.getUrl().toString());
	}

	/**
	 * Builds the download plan for the specified content
	 * @param key Specifies the content to be downloaded and other parameters
	 * @return The download plan
	 * @throws IOException In case of I/O errors
	 */
	@SuppressWarnings("ConstantConditions")
    @Override
	public final CacheInfo buildPlan(ContentKey key)
			throws IOException {
		SmoothStreamingRequest req = (SmoothStreamingRequest)key;

		SmoothStreamingManifest manifest = req.manifest;

		final int chunksPerRequest = req.chunksPerRequest;

		/*
		 * Open or create a cache item for this stream
		 */
		final String base_url = manifest.getUrl().toString();
		final String cache_key = CacheStore.toCacheKey(base_url);
		CacheInfo contentDownloadInfo = CacheStore.open(cache_key, manifest.getUrl());

		/*
		 * If requested to download only the audio we will select a video track that will contain only audio data.
		 * Otherwise we will select the most appropriate video track for the requested quality level.
		 */
		final boolean audio_only = req.videoQualityLevel == DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL;
		SmoothStreamingManifest.StreamIndex video_track;
		if(audio_only) {
			video_track = manifest.getAudioOnlyStream();
		} else {
			video_track = manifest.getVideoStream();
		}

		/*
		 * Create the video track object in the content download info once.
		 */
		
		CacheInfo.VideoTrack videoTrack = new CacheInfo.VideoTrack(req.videoQualityLevel, (float)video_track.getTotalDuration() / video_track.getTimeScale());
		contentDownloadInfo.setVideoTrack(videoTrack);

		/*
		 * Map the audio tracks to their corresponding objects into the content download info.
		 */
		HashMap<DRMContent.AudioTrack, CacheInfo.TrackGroup2> audioTrackMap = new HashMap<>();
		contentDownloadInfo.setAudioTrackGroups(audioTrackMap);

		Map<DRMContent.AudioTrack, TrackCursor> audioStreamTrackCursors = new HashMap<>();

		Map<DRMContent.SubtitleTrack, CacheInfo.AltTrackGroup> subsTrackMap = new HashMap<>();
		contentDownloadInfo.setSubtitleTrackGroups(subsTrackMap);

		Map<DRMContent.SubtitleTrack, TrackCursor> subsStreamTrackCursors = new HashMap<>();

		/*
		 * Build requests according to the chunks duration and a map to keep track of where are we in each track list
		 */

		List<SmoothStreamingManifest.Chunk> video_chunks = video_track.getChunks();

		// There must be at least one video chunk; on an empty list, get(0) throws
		// IndexOutOfBoundsException.
		int leftmost_sequence = video_chunks.get(0).getSequenceNumber();

		final int n_chunks = video_chunks.size();


		final double max_chunk_duration = video_track.getMaxChunkDuration();

		final double f_duration = max_chunk_duration * chunksPerRequest;

		final int maxChunksPerRequest = (int) Math.ceil(f_duration);

        @SuppressWarnings("ConstantConditions")
		final int timescale = video_track.getTimeScale();

		/*
		 * Create the "video only" download requests, grouping up to chunksPerRequest chunks into each request.
		 */
		for(final ListIterator<SmoothStreamingManifest.Chunk> video_it = video_chunks.listIterator(); video_it.hasNext();) {
			final SmoothStreamingManifest.Chunk first_video_chunk = video_it.next();
			/*
			 * Accumulated duration of the chunks in this request.
			 */
			long chunk_duration = first_video_chunk.getDuration();
			final List<SmoothStreamingManifest.Chunk> video_chunks_sublist = new ArrayList<>();
			video_chunks_sublist.add(first_video_chunk);
			int chunks_read = 1;
			// Each request takes up to chunksPerRequest chunks, and the last one may hold fewer.
			// With 7 chunks and chunksPerRequest 3, the groups hold 3, 3 and 1 chunks.
			while(video_it.hasNext() && chunks_read < chunksPerRequest) {
				final SmoothStreamingManifest.Chunk next_video_chunk = video_it.next();
				chunk_duration += next_video_chunk.getDuration();
				video_chunks_sublist.add(next_video_chunk);
				++chunks_read;
			}


			// Moves on by the number of chunks actually read, so a short last group still advances
			// correctly.
			final int rightmost_sequence = leftmost_sequence + chunks_read;
			// Request sequences come from integer division by chunksPerRequest, so
			// chunksPerRequest must be at least 1 or this throws ArithmeticException. With the
			// first chunk at sequence 0 and chunksPerRequest 3, the groups start at 0, 3 and 6 and
			// get sequences 0, 1 and 2.
			final int video_sequence = leftmost_sequence / chunksPerRequest;
			// Converts timescale units to seconds. With a timescale of 10000000 and three chunks
			// of 20000000 each, this gives 6.0.
			final float video_duration = (float)chunk_duration / timescale;

			/*
			 * Request the video section
			 */
			final String request_query = "GET: " + video_sequence;
			// This request key is shared as the cacheKey of the video, audio and subtitle content
			// tracks for the same time span.
			final String cache_base_url = CacheStore.toRequestKey(base_url, request_query, null);


			/*
			 * Create the video content track object.
			 */
			final CacheInfo.ContentTrack video_content_track = new CacheInfo.ContentTrack(videoTrack);
			video_content_track.downloaded = false;
			video_content_track.sequence = video_sequence;
			video_content_track.duration = video_duration;
			video_content_track.cacheKey = cache_base_url;

			/*
			 * Request the video track.
			 */
			if(!audio_only) {
				addChunkRequests(manifest, video_track, manifest.getVideoQualityLevel(req.videoQualityLevel.mBitRate), video_chunks_sublist,
						video_content_track);
			}

			videoTrack.addContentTrack(video_content_track);

			/*
			 * Now process the audio tracks.
			 */
			for(final DRMContent.AudioTrack audio_track : req.audioTracks) {
				/*
				 * The default and single audio tracks are looked up without a name.
				 */
				final String actual_track_name;
				// The default and single audio tracks are looked up by a null name, and every
				// other track by its own name. The same rule is repeated for the leftover chunks
				// below.
				if(audio_track.equals(DRMContent.DEFAULT_AUDIO_TRACK) || audio_track.equals(DRMContent.SINGLE_AUDIO_TRACK)) {
					actual_track_name = null;
				} else {
					actual_track_name = audio_track.mName;
				}

				/*
				 * Access the track stream for which we are to create the track group.
				 */
				final SmoothStreamingManifest.StreamIndex audio_stream_track = manifest.getAudioStream(actual_track_name);

				/*
				 * This will make sure that we maintain a single track group per audio track.
				 */

				/*
				 * Create the track groups for the requested audio tracks.
				 */
				CacheInfo.TrackGroup2 audio_track_group = audioTrackMap.get(audio_track);
				// One group is created per audio track on its first request and reused by every
				// later request.
				if(audio_track_group == null) {
					audio_track_group = new CacheInfo.TrackGroup2(audio_track);
					audioTrackMap.put(audio_track, audio_track_group);
				}

				/*
				 * Create the audio content track object.
				 */
				final CacheInfo.ContentTrack audio_content_track = new CacheInfo.ContentTrack(audio_track_group);
				audio_content_track.downloaded = false;
				audio_content_track.sequence = video_sequence;
				audio_content_track.duration = video_duration;
				audio_content_track.cacheKey = cache_base_url;

				/*
				 * We need to keep track of where are we in each audio track and get the corresponding audio chunks according
				 * to the previously obtained video timespan. For later reuse, we'll keep a track cursor for each audio track.
				 */
				TrackCursor audio_track_cursor = audioStreamTrackCursors.get(audio_track);
				// The cursor is created on the first request only. Later requests go on from where
				// the previous collectChunks call stopped, so each audio chunk is assigned once.
				if(audio_track_cursor == null) {
					audio_track_cursor = new TrackCursor();
					audioStreamTrackCursors.put(audio_track, audio_track_cursor);
					audio_track_cursor.track = audio_track;
					audio_track_cursor.chunks = audio_stream_track.getChunks().listIterator();
				}

				/*
				 * Collect the audio chunks that fall within the time span of the video request.
				 */
				final List<SmoothStreamingManifest.Chunk> audio_chunks = SmoothStreamingUtils.collectChunks(audio_track_cursor.chunks,
						first_video_chunk.getStartTime().longValue(), chunk_duration);

				/*
				 * Request the corresponding audio section.
				 */
				addChunkRequests(manifest, audio_stream_track, manifest.getAudioQualityLevel(actual_track_name), audio_chunks, audio_content_track);

				// Every video request adds exactly one content track per requested audio track.
				// The leftover pass below relies on this to find a last track.
				audio_track_group.addContentTrack(audio_content_track);
			}

			// Subtitle tracks are optional. A null list skips subtitles completely.
			if(req.subtitleTracks != null) {
				for(final DRMContent.SubtitleTrack subtitle_track : req.subtitleTracks) {

					/*
					 * This will make sure that we maintain a single track group per subtitle track.
					 */
					/*
					 * Create the track groups for the requested subtitle tracks.
					 */
					CacheInfo.AltTrackGroup subs_track_group = subsTrackMap.get(subtitle_track);
					if(subs_track_group == null) {
						subs_track_group = new CacheInfo.AltTrackGroup(subtitle_track);
						subsTrackMap.put(subtitle_track, subs_track_group);
					}

					/*
					 * Access the track stream for which we are to create the track group.
					 */
					final SmoothStreamingManifest.StreamIndex subs_stream_track = manifest.getSubtitleStream(subtitle_track
							.mName);

					/*
					 * We need to keep track of where are we in each subtitle track. For later reuse, we'll keep a track
					 * cursor for each subtitle track.
					 */
					TrackCursor subs_track_cursor = subsStreamTrackCursors.get(subtitle_track);
					if(subs_track_cursor == null) {
						subs_track_cursor = new TrackCursor();
						subsStreamTrackCursors.put(subtitle_track, subs_track_cursor);
						subs_track_cursor.chunks = subs_stream_track.getChunks().listIterator();
					}

					/*
					 * Simply take the next chunk from the subtitle track.
					 */
					final List<SmoothStreamingManifest.Chunk> subs_chunks;
					// Subtitles take one chunk per video request, whatever its timing. Once the
					// track runs out, later requests get no subtitle content track.
					if(subs_track_cursor.chunks.hasNext()) {
						subs_chunks = Collections.singletonList(subs_track_cursor.chunks.next());
					} else {
						subs_chunks = null;
					}

					/*
					 * Request the corresponding subtitle section.
					 */
					if(subs_chunks != null && !subs_chunks.isEmpty()) {
						/*
						 * Create the subtitle content track object.
						 */
						final CacheInfo.ContentTrack subs_content_track = new CacheInfo.ContentTrack(subs_track_group);
						subs_content_track.downloaded = false;
						subs_content_track.sequence = video_sequence;
						subs_content_track.duration = video_duration;
						subs_content_track.cacheKey = cache_base_url;

						// Subtitle chunk URLs always use the stream's first quality level.
						addChunkRequests(manifest, subs_stream_track,
								subs_stream_track.getQualityLevels().get(0),
								subs_chunks, subs_content_track);

						subs_track_group.addContentTrack(subs_content_track);
					}
				}
			}

			// The next group starts where this one ended.
			leftmost_sequence = rightmost_sequence;
		}

		/*
		 * Add any audio chunks left after the last video request to the last request of their audio track.
		 */
		for(final TrackCursor track_cursor : audioStreamTrackCursors.values()) {
			// Audio chunks that start after the last video request are added to the last content
			// track of their group. Because the loop above ran at least once, that group has at
			// least one track.
			if(track_cursor.chunks.hasNext()) {
				final DRMContent.AudioTrack audio_track = track_cursor.track;
				final CacheInfo.TrackGroup2 content_track_group = audioTrackMap.get(audio_track);
				final List<SmoothStreamingManifest.Chunk> audio_chunks = new ArrayList<>();
				while(track_cursor.chunks.hasNext()) {
					audio_chunks.add(track_cursor.chunks.next());
				}
				/*
				 * The default and single audio tracks are looked up without a name.
				 */
				final String actual_track_name;
				if(audio_track.equals(DRMContent.DEFAULT_AUDIO_TRACK) || audio_track.equals(DRMContent.SINGLE_AUDIO_TRACK)) {
					actual_track_name = null;
				} else {
					actual_track_name = audio_track.mName;
				}

				final SmoothStreamingManifest.StreamIndex audio_stream_track = manifest.getAudioStream(actual_track_name);

				addChunkRequests(manifest, audio_stream_track, manifest.getAudioQualityLevel(actual_track_name), audio_chunks,
						content_track_group.getTracks().get(content_track_group.getTracks().size() - 1));
			}
		}

		/*
		 * Make sure that every track has been mapped from the beginning to the end.
		 */
		for(final TrackCursor track_cursor : audioStreamTrackCursors.values()) {
			// Audio cursors have been emptied by the loop above at this point. For subtitles, this
			// checks that there were no more subtitle chunks than video requests.
			Assertions.checkArgument(!track_cursor.chunks.hasNext());
		}

		for(final TrackCursor track_cursor : subsStreamTrackCursors.values()) {
			Assertions.checkArgument(!track_cursor.chunks.hasNext());
		}

		/*
		 * Return the download plan.
		 */
		return contentDownloadInfo;
	}

	/**
	 * Adds chunk requests to the given content track
	 * @param manifest The manifest of the stream
	 * @param streamTrack The stream which the representation belongs to
	 * @param representation The quality level used to build the chunk URLs
	 * @param track_media_chunks The media chunks to be requested
	 * @param content_track The content track to which the chunk requests are added
	 */
	private static void addChunkRequests(
			SmoothStreamingManifest manifest,
			SmoothStreamingManifest.StreamIndex streamTrack,
			SmoothStreamingManifest.QualityLevel representation,
			List<SmoothStreamingManifest.Chunk> track_media_chunks,
			CacheInfo.ContentTrack content_track) {
		List<CacheInfo.ContentChunk> content_chunks;
		// Existing requests are kept and new ones are added after them. The leftover-audio pass
		// depends on this to extend the last content track.
		if(content_track.chunks == null) {
			content_chunks = new ArrayList<>();
		} else {
			content_chunks = content_track.chunks;
		}
		for(final SmoothStreamingManifest.Chunk track_media_chunk : track_media_chunks) {
			String chunk_request_url = SmoothStreamingUtils.buildChunkUrl(manifest.getBaseUrl(),
					streamTrack.getUrlTemplate(), representation, track_media_chunk.getStartTime().longValue(),
					track_media_chunk.getSequenceNumber().intValue()).toString();

			final CacheInfo.ChunkRequest content_chunk = new CacheInfo.ChunkRequest();

			final String complete_cached_url = "GET: " + chunk_request_url;
			// Each chunk is keyed by the manifest URL plus "GET: " and the chunk URL.
			final String complete_url_hash = CacheStore.toRequestKey(manifest.getUrl().toString(), complete_cached_url, null);

			content_chunk.contentTrack = content_track;
			content_chunk.cacheKey = complete_url_hash;
			content_chunk.url = chunk_request_url;

			content_chunks.add(content_chunk);
		}
		content_track.chunks = content_chunks;
	}

	/**
	 * A track cursor used to keep, for a given track, a iterator into the track chunk list
	 * from which the next chunk can be obtained.
	 */
	private final class TrackCursor {
		/**
		 * The current chunk iterator.
		 */
		ListIterator<SmoothStreamingManifest.Chunk> chunks;

		/**
		 * The associated track object.
		 */
		DRMContent.AudioTrack track;
	}
}
