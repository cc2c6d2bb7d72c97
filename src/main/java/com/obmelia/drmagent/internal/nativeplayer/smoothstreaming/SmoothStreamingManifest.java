package com.obmelia.drmagent.internal.nativeplayer.smoothstreaming;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.internal.subtitle.ContentManifest;
import com.obmelia.drmagent.utils.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Smooth Streaming client manifest (SmoothStreamingMedia): its stream indexes, their quality
 * levels and their chunks (c elements, with the t, d, n and r attributes), whether it is live, and
 * the PlayReady header of its Protection element. As the content's manifest, its audio streams are
 * the audio tracks, its text streams the subtitle tracks and the video quality levels its levels.
 */
public final class SmoothStreamingManifest extends ContentManifest {

	private static final long DEFAULT_TIME_SCALE = 10000000L;
	private static final String PLAYREADY_SYSTEM_ID = "9A04F079-9840-4286-AB92-E65BE0885F95";

	private final URL url;
	private final List<StreamIndex> streamIndexes;
	private boolean live;
	private byte[] protectionHeader;

	private SmoothStreamingManifest(URL url, List<StreamIndex> streamIndexes) {
		this.url = url;
		this.streamIndexes = streamIndexes;
	}

	/**
	 * Parses the manifest read from the given URL.
	 *
	 * @param url The URL the manifest was read from; chunk URLs are relative to it
	 * @param in  The manifest XML
	 * @throws IOException if the XML can not be read or is no Smooth Streaming manifest
	 */
	public static SmoothStreamingManifest parse(URL url, InputStream in) throws IOException {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, null);
			int event = parser.nextTag();
			if (event != XmlPullParser.START_TAG || !"SmoothStreamingMedia".equals(parser.getName())) {
				throw new IOException("Not a Smooth Streaming manifest: " + parser.getName());
			}
			long timeScale = parseLong(parser, "TimeScale", DEFAULT_TIME_SCALE);
			long duration = parseLong(parser, "Duration", 0);
			boolean live = "TRUE".equalsIgnoreCase(parser.getAttributeValue(null, "IsLive"));
			List<StreamIndex> streamIndexes = new ArrayList<StreamIndex>();
			byte[] protectionHeader = null;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && "StreamIndex".equals(parser.getName())) {
					streamIndexes.add(parseStreamIndex(parser, timeScale, duration));
				} else if (event == XmlPullParser.START_TAG && "ProtectionHeader".equals(parser.getName())
						&& String.valueOf(parser.getAttributeValue(null, "SystemID")).replaceAll("[{}]", "")
								.equalsIgnoreCase(PLAYREADY_SYSTEM_ID)) {
					protectionHeader = Base64.decode(parser.nextText());
				}
			}
			SmoothStreamingManifest manifest = new SmoothStreamingManifest(url, streamIndexes);
			manifest.live = live;
			manifest.protectionHeader = protectionHeader;
			return manifest;
		} catch (XmlPullParserException e) {
			throw new IOException("Error parsing Smooth Streaming manifest: " + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new IOException("Error parsing Smooth Streaming manifest: " + e.getMessage(), e);
		}
	}

	private static StreamIndex parseStreamIndex(XmlPullParser parser, long manifestTimeScale, long manifestDuration)
			throws XmlPullParserException, IOException {
		StreamIndex streamIndex = new StreamIndex();
		streamIndex.type = parser.getAttributeValue(null, "Type");
		streamIndex.name = parser.getAttributeValue(null, "Name");
		streamIndex.subtype = parser.getAttributeValue(null, "Subtype");
		streamIndex.language = parser.getAttributeValue(null, "Language");
		streamIndex.urlTemplate = parser.getAttributeValue(null, "Url");
		streamIndex.timeScale = parseLong(parser, "TimeScale", manifestTimeScale);
		// The next start time when a c element has no t attribute
		long nextStart = 0;
		int depth = parser.getDepth();
		int event;
		while (!((event = parser.next()) == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Unterminated StreamIndex");
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if ("QualityLevel".equals(parser.getName())) {
				QualityLevel level = new QualityLevel();
				level.bitrate = (int) parseLong(parser, "Bitrate", 0);
				level.maxWidth = (int) parseLong(parser, "MaxWidth", 0);
				level.maxHeight = (int) parseLong(parser, "MaxHeight", 0);
				level.fourCC = parser.getAttributeValue(null, "FourCC");
				streamIndex.qualityLevels.add(level);
			} else if ("c".equals(parser.getName())) {
				long start = parseLong(parser, "t", nextStart);
				long duration = parseLong(parser, "d", -1);
				int repeat = (int) parseLong(parser, "r", 1);
				String n = parser.getAttributeValue(null, "n");
				int sequence = n != null ? Integer.parseInt(n) : streamIndex.chunks.size();
				// A missing duration is taken from the next chunk's start, or from the media
				// duration for the last chunk, once all are read.
				for (int i = 0; i < Math.max(repeat, 1); ++i) {
					streamIndex.chunks.add(new Chunk(sequence + i, start, duration));
					start += Math.max(duration, 0);
				}
				nextStart = start;
			}
		}
		List<Chunk> chunks = streamIndex.chunks;
		for (int i = 0; i < chunks.size(); ++i) {
			Chunk chunk = chunks.get(i);
			if (chunk.duration < 0) {
				long end;
				if (i + 1 < chunks.size()) {
					end = chunks.get(i + 1).startTime;
				} else {
					end = manifestDuration * streamIndex.timeScale / manifestTimeScale;
				}
				chunk.duration = Math.max(end - chunk.startTime, 0);
			}
		}
		return streamIndex;
	}

	private static long parseLong(XmlPullParser parser, String attribute, long defaultValue) {
		String value = parser.getAttributeValue(null, attribute);
		return value == null ? defaultValue : Long.parseLong(value);
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * @return the URL chunk URL templates are resolved against
	 */
	public String getBaseUrl() {
		return url.toString();
	}

	/**
	 * @return the first video stream, or null
	 */
	public StreamIndex getVideoStream() {
		return findStream(StreamIndex.TYPE_VIDEO, null);
	}

	/**
	 * An audio-only download uses the default audio stream for its timing.
	 *
	 * @return the first audio stream, or null
	 */
	public StreamIndex getAudioOnlyStream() {
		return findStream(StreamIndex.TYPE_AUDIO, null);
	}

	/**
	 * @param name The stream's Name, or null for the first audio stream
	 */
	public StreamIndex getAudioStream(String name) {
		return findStream(StreamIndex.TYPE_AUDIO, name);
	}

	/**
	 * @param name The stream's Name, or null for the first text stream
	 */
	public StreamIndex getSubtitleStream(String name) {
		return findStream(StreamIndex.TYPE_TEXT, name);
	}

	/**
	 * @return the video stream's quality level with this bit rate, or null
	 */
	public QualityLevel getVideoQualityLevel(int bitrate) {
		StreamIndex video = getVideoStream();
		if (video != null) {
			for (QualityLevel level : video.qualityLevels) {
				if (level.bitrate == bitrate) {
					return level;
				}
			}
		}
		return null;
	}

	/**
	 * @return the first quality level of the named (or first) audio stream, or null
	 */
	public QualityLevel getAudioQualityLevel(String name) {
		StreamIndex audio = getAudioStream(name);
		return audio == null || audio.qualityLevels.isEmpty() ? null : audio.qualityLevels.get(0);
	}

	/**
	 * @return the PlayReady header (a PlayReady object) of the Protection element, or null
	 */
	public byte[] getProtectionHeader() {
		return protectionHeader;
	}

	/**
	 * One track per audio stream, named by the stream, with a level per quality level.
	 */
	@Override
	public List<DRMContent.AudioTrack> getAudioTracks() {
		List<DRMContent.AudioTrack> tracks = new ArrayList<DRMContent.AudioTrack>();
		for (StreamIndex streamIndex : streamsOfType(StreamIndex.TYPE_AUDIO)) {
			List<DRMContent.AudioQualityLevel> levels = new ArrayList<DRMContent.AudioQualityLevel>();
			for (QualityLevel level : streamIndex.qualityLevels) {
				levels.add(new DRMContent.AudioQualityLevel(level.bitrate));
			}
			tracks.add(new DRMContent.AudioTrack(languageOf(streamIndex), streamIndex.name, levels,
					Collections.<String, String>emptyMap()));
		}
		return tracks;
	}

	/**
	 * One track per text stream; its Subtype CAPT marks closed captions, the FourCC of its first
	 * quality level gives the subtitle format.
	 */
	@Override
	public List<DRMContent.SubtitleTrack> getSubtitleTracks() {
		List<DRMContent.SubtitleTrack> tracks = new ArrayList<DRMContent.SubtitleTrack>();
		for (StreamIndex streamIndex : streamsOfType(StreamIndex.TYPE_TEXT)) {
			String name = streamIndex.qualityLevels.isEmpty() ? null : streamIndex.qualityLevels.get(0).fourCC;
			DRMContent.FourCC fourCC = DRMContent.FourCC.UNKNOWN;
			for (DRMContent.FourCC candidate : DRMContent.FourCC.values()) {
				if (candidate.name().equalsIgnoreCase(name)) {
					fourCC = candidate;
				}
			}
			tracks.add(new DRMContent.SubtitleTrack(languageOf(streamIndex), streamIndex.name,
					"CAPT".equals(streamIndex.subtype) ? DRMContent.SubtitleTrackType.CLOSED_CAPTIONS : DRMContent.SubtitleTrackType.SUBTITLE,
					Collections.<String, String>emptyMap(), fourCC));
		}
		return tracks;
	}

	/**
	 * The quality levels of the video stream, by bit rate and maximum size.
	 */
	@Override
	public List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
		List<DRMContent.VideoQualityLevel> levels = new ArrayList<DRMContent.VideoQualityLevel>();
		StreamIndex video = getVideoStream();
		if (video != null) {
			for (QualityLevel level : video.qualityLevels) {
				levels.add(new DRMContent.VideoQualityLevel(DRMContent.VideoProfile.UNKNOWN, DRMContent.VideoProfileLevel.UNKNOWN,
						level.bitrate, level.maxWidth, level.maxHeight, Collections.<String, String>emptyMap()));
			}
		}
		return levels;
	}

	@Override
	public boolean isLive() {
		return live;
	}

	/**
	 * The manifest is parsed once and keeps no cached descriptors.
	 */
	@Override
	public void clearState() {
	}

	@Override
	public void close() {
	}

	private static String languageOf(StreamIndex streamIndex) {
		return streamIndex.language == null ? "none" : streamIndex.language;
	}

	private List<StreamIndex> streamsOfType(String type) {
		List<StreamIndex> streams = new ArrayList<StreamIndex>();
		for (StreamIndex streamIndex : streamIndexes) {
			if (type.equalsIgnoreCase(streamIndex.type)) {
				streams.add(streamIndex);
			}
		}
		return streams;
	}

	private StreamIndex findStream(String type, String name) {
		for (StreamIndex streamIndex : streamIndexes) {
			if (type.equalsIgnoreCase(streamIndex.type) && (name == null || name.equals(streamIndex.name))) {
				return streamIndex;
			}
		}
		return null;
	}

	/**
	 * One StreamIndex element: a video, audio or text stream.
	 */
	public static final class StreamIndex {
		public static final String TYPE_VIDEO = "video";
		public static final String TYPE_AUDIO = "audio";
		public static final String TYPE_TEXT = "text";

		private String type;
		private String name;
		private String subtype;
		private String language;
		private String urlTemplate;
		private long timeScale;
		private final List<QualityLevel> qualityLevels = new ArrayList<QualityLevel>();
		private final List<Chunk> chunks = new ArrayList<Chunk>();

		public String getUrlTemplate() {
			return urlTemplate;
		}

		public int getTimeScale() {
			return (int) timeScale;
		}

		public List<QualityLevel> getQualityLevels() {
			return qualityLevels;
		}

		public List<Chunk> getChunks() {
			return chunks;
		}

		/**
		 * @return the sum of the chunk durations, in time scale units
		 */
		public long getTotalDuration() {
			long total = 0;
			for (Chunk chunk : chunks) {
				total += chunk.duration;
			}
			return total;
		}

		/**
		 * @return the longest chunk duration, in seconds
		 */
		public double getMaxChunkDuration() {
			long max = 0;
			for (Chunk chunk : chunks) {
				max = Math.max(max, chunk.duration);
			}
			return (double) max / timeScale;
		}
	}

	/**
	 * One QualityLevel element of a stream.
	 */
	public static final class QualityLevel {
		private int bitrate;
		private int maxWidth;
		private int maxHeight;
		private String fourCC;

		public int getBitrate() {
			return bitrate;
		}
	}

	/**
	 * One chunk (fragment) of a stream; times in the stream's time scale units.
	 */
	public static final class Chunk {
		private final Integer sequenceNumber;
		private final Long startTime;
		private long duration;

		Chunk(int sequenceNumber, long startTime, long duration) {
			this.sequenceNumber = sequenceNumber;
			this.startTime = startTime;
			this.duration = duration;
		}

		public Integer getSequenceNumber() {
			return sequenceNumber;
		}

		public Long getStartTime() {
			return startTime;
		}

		public long getDuration() {
			return duration;
		}
	}
}
