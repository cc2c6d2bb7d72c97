package com.obmelia.drmagent.internal.dash;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.internal.subtitle.ContentManifest;
import com.obmelia.drmagent.utils.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The manifest of MPEG-DASH content, read from its MPD: audio adaptation sets are the audio
 * tracks, text adaptation sets the subtitle tracks, the video representations the video quality
 * levels; type "dynamic" is live. The PlayReady header is taken from the ContentProtection element
 * of the PlayReady system, as mspr:pro or as the data of its PlayReady pssh box.
 */
public final class DashManifest extends ContentManifest {

	private static final String PLAYREADY_SCHEME = "urn:uuid:9a04f079-9840-4286-ab92-e65be0885f95";

	private final List<DRMContent.AudioTrack> audioTracks = new ArrayList<DRMContent.AudioTrack>();
	private final List<DRMContent.SubtitleTrack> subtitleTracks = new ArrayList<DRMContent.SubtitleTrack>();
	private final List<DRMContent.VideoQualityLevel> videoQualityLevels = new ArrayList<DRMContent.VideoQualityLevel>();
	private boolean live;
	private byte[] protectionHeader;

	private DashManifest() {
	}

	/**
	 * @param in The MPD
	 * @throws IOException if the XML can not be read or is no MPD
	 */
	public static DashManifest parse(InputStream in) throws IOException {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(in, null);
			if (parser.nextTag() != XmlPullParser.START_TAG || !"MPD".equals(localName(parser))) {
				throw new IOException("Not an MPD: " + parser.getName());
			}
			DashManifest manifest = new DashManifest();
			manifest.live = "dynamic".equals(parser.getAttributeValue(null, "type"));
			AdaptationSet set = null;
			boolean playReady = false;
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				String name = localName(parser);
				if (event == XmlPullParser.END_TAG && "AdaptationSet".equals(name) && set != null) {
					manifest.add(set);
					set = null;
				} else if (event == XmlPullParser.END_TAG && "ContentProtection".equals(name)) {
					playReady = false;
				} else if (event != XmlPullParser.START_TAG) {
					continue;
				} else if ("AdaptationSet".equals(name)) {
					set = new AdaptationSet(parser);
				} else if ("Representation".equals(name) && set != null) {
					set.add(parser);
				} else if ("ContentProtection".equals(name)) {
					playReady = PLAYREADY_SCHEME.equalsIgnoreCase(parser.getAttributeValue(null, "schemeIdUri"));
				} else if (playReady && manifest.protectionHeader == null && "pro".equals(name)) {
					manifest.protectionHeader = Base64.decode(parser.nextText());
				} else if (playReady && manifest.protectionHeader == null && "pssh".equals(name)) {
					manifest.protectionHeader = psshData(Base64.decode(parser.nextText()));
				}
			}
			return manifest;
		} catch (XmlPullParserException e) {
			throw new IOException("Error parsing MPD: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new IOException("Error parsing MPD: " + e.getMessage(), e);
		}
	}

	/**
	 * The data of a pssh box: after its size, type, version and flags, system id and, from version
	 * 1 on, its key ids.
	 */
	private static byte[] psshData(byte[] box) {
		ByteBuffer buffer = ByteBuffer.wrap(box);
		int version = buffer.get(8);
		buffer.position(28);
		if (version > 0) {
			buffer.position(32 + 16 * buffer.getInt());
		}
		byte[] data = new byte[buffer.getInt()];
		buffer.get(data);
		return data;
	}

	private static String localName(XmlPullParser parser) {
		String name = parser.getName();
		return name == null ? null : name.substring(name.indexOf(':') + 1);
	}

	private void add(AdaptationSet set) {
		String type = set.contentType != null ? set.contentType
				: String.valueOf(set.mimeType).replaceFirst("/.*", "").replace("application", "text");
		String name = set.id != null ? set.id : set.language;
		if ("video".equals(type)) {
			videoQualityLevels.addAll(set.levels);
		} else if ("audio".equals(type)) {
			List<DRMContent.AudioQualityLevel> levels = new ArrayList<DRMContent.AudioQualityLevel>();
			for (DRMContent.VideoQualityLevel level : set.levels) {
				levels.add(new DRMContent.AudioQualityLevel(level.mBitRate));
			}
			audioTracks.add(new DRMContent.AudioTrack(set.language, name, levels, Collections.<String, String>emptyMap()));
		} else if ("text".equals(type)) {
			String format = set.mimeType + " " + set.codecs;
			DRMContent.FourCC fourCC = format.contains("ttml") || format.contains("stpp") ? DRMContent.FourCC.TTML
					: format.contains("vtt") ? DRMContent.FourCC.VTT : DRMContent.FourCC.UNKNOWN;
			subtitleTracks.add(new DRMContent.SubtitleTrack(set.language, name, DRMContent.SubtitleTrackType.SUBTITLE,
					Collections.<String, String>emptyMap(), fourCC));
		}
	}

	/**
	 * @return the PlayReady header (a PlayReady object), or null
	 */
	public byte[] getProtectionHeader() {
		return protectionHeader;
	}

	@Override
	public List<DRMContent.AudioTrack> getAudioTracks() {
		return new ArrayList<DRMContent.AudioTrack>(audioTracks);
	}

	@Override
	public List<DRMContent.SubtitleTrack> getSubtitleTracks() {
		return new ArrayList<DRMContent.SubtitleTrack>(subtitleTracks);
	}

	@Override
	public List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
		return new ArrayList<DRMContent.VideoQualityLevel>(videoQualityLevels);
	}

	@Override
	public boolean isLive() {
		return live;
	}

	/**
	 * The MPD is read once and keeps no cached descriptors.
	 */
	@Override
	public void clearState() {
	}

	@Override
	public void close() {
	}

	/**
	 * One AdaptationSet: its kind, language and one level per representation (bandwidth and size).
	 * A representation's mime type and codecs stand for the set when the set names none.
	 */
	private static final class AdaptationSet {
		final String id;
		final String contentType;
		final String language;
		String mimeType;
		String codecs;
		final String width;
		final String height;
		final List<DRMContent.VideoQualityLevel> levels = new ArrayList<DRMContent.VideoQualityLevel>();

		AdaptationSet(XmlPullParser parser) {
			id = parser.getAttributeValue(null, "id");
			contentType = parser.getAttributeValue(null, "contentType");
			String lang = parser.getAttributeValue(null, "lang");
			language = lang == null ? "none" : lang;
			mimeType = parser.getAttributeValue(null, "mimeType");
			codecs = parser.getAttributeValue(null, "codecs");
			width = parser.getAttributeValue(null, "width");
			height = parser.getAttributeValue(null, "height");
		}

		void add(XmlPullParser parser) {
			if (mimeType == null) {
				mimeType = parser.getAttributeValue(null, "mimeType");
			}
			if (codecs == null) {
				codecs = parser.getAttributeValue(null, "codecs");
			}
			levels.add(new DRMContent.VideoQualityLevel(DRMContent.VideoProfile.UNKNOWN, DRMContent.VideoProfileLevel.UNKNOWN,
					Integer.parseInt(parser.getAttributeValue(null, "bandwidth")), size(parser, "width", width),
					size(parser, "height", height), Collections.<String, String>emptyMap()));
		}

		private static int size(XmlPullParser parser, String attribute, String setValue) {
			String value = parser.getAttributeValue(null, attribute);
			value = value != null ? value : setValue;
			return value == null ? 0 : Integer.parseInt(value);
		}
	}
}
