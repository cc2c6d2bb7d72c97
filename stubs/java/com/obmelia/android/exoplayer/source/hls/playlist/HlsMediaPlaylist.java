/* Stand-in for the ExoPlayer 2 engine's HlsMediaPlaylist: a plain value type with the members this project uses. */
package com.obmelia.android.exoplayer.source.hls.playlist;

import com.obmelia.android.exoplayer.drm.DrmInitData;

import java.util.Collections;
import java.util.List;

/**
 * Represents an HLS media playlist.
 */
public final class HlsMediaPlaylist extends HlsPlaylist {

  /**
   * Media segment reference.
   */
  public static final class Segment {

    /** The url of the segment. */
    public final String url;
    /** The duration of the segment in microseconds. */
    public final long durationUs;
    /** The number of #EXT-X-DISCONTINUITY tags before the segment. */
    public final int relativeDiscontinuitySequence;
    /** The start time of the segment in microseconds, relative to the playlist start. */
    public final long relativeStartTimeUs;
    /** Whether the segment is encrypted. */
    public final boolean isEncrypted;
    /** The encryption key uri, or null. */
    public final String encryptionKeyUri;
    /** The encryption initialization vector, or null. */
    public final String encryptionIV;
    /** The byte range offset of the segment (0 when it has no range). */
    public final long byterangeOffset;
    /** The byte range length of the segment, or -1 ({@link com.obmelia.android.exoplayer.C#LENGTH_UNSET}) for all of it. */
    public final long byterangeLength;

    public Segment(String url, long durationUs, int relativeDiscontinuitySequence,
        long relativeStartTimeUs, boolean isEncrypted, String encryptionKeyUri,
        String encryptionIV, long byterangeOffset, long byterangeLength) {
      this.url = url;
      this.durationUs = durationUs;
      this.relativeDiscontinuitySequence = relativeDiscontinuitySequence;
      this.relativeStartTimeUs = relativeStartTimeUs;
      this.isEncrypted = isEncrypted;
      this.encryptionKeyUri = encryptionKeyUri;
      this.encryptionIV = encryptionIV;
      this.byterangeOffset = byterangeOffset;
      this.byterangeLength = byterangeLength;
    }

  }

  /** Playlist type: not specified. */
  public static final int PLAYLIST_TYPE_UNKNOWN = 0;
  /** Playlist type: EVENT. */
  public static final int PLAYLIST_TYPE_EVENT = 1;
  /** Playlist type: VOD. */
  public static final int PLAYLIST_TYPE_VOD = 2;

  /** The type of the playlist: one of the PLAYLIST_TYPE_ constants. */
  public final int playlistType;
  /** The start offset in microseconds, or {@link com.obmelia.android.exoplayer.C#TIME_UNSET}. */
  public final long startOffsetUs;
  /** The start time of the playlist in microseconds. */
  public final long startTimeUs;
  /** Whether the playlist has a discontinuity sequence tag. */
  public final boolean hasDiscontinuitySequence;
  /** The discontinuity sequence number of the first segment. */
  public final int discontinuitySequence;
  /** The media sequence number of the first segment. */
  public final int mediaSequence;
  /** The compatibility version of the playlist. */
  public final int version;
  /** The target duration in microseconds. */
  public final long targetDurationUs;
  /** Whether the playlist has the #EXT-X-INDEPENDENT-SEGMENTS tag. */
  public final boolean hasIndependentSegmentsTag;
  /** Whether the playlist has the #EXT-X-ENDLIST tag (no more segments will be added). */
  public final boolean hasEndTag;
  /** Whether the playlist has a program date time. */
  public final boolean hasProgramDateTime;
  /** The DRM initialization data of the playlist, or null. */
  public final DrmInitData drmInitData;
  /** The list of segments in the playlist. */
  public final List<Segment> segments;
  /** The total duration of the playlist in microseconds. */
  public final long durationUs;

  public HlsMediaPlaylist(int playlistType, String baseUri, List<String> tags, long startOffsetUs,
      long startTimeUs, boolean hasDiscontinuitySequence, int discontinuitySequence,
      int mediaSequence, int version, long targetDurationUs, boolean hasIndependentSegmentsTag,
      boolean hasEndTag, boolean hasProgramDateTime, DrmInitData drmInitData,
      List<Segment> segments) {
    super(baseUri, tags);
    this.playlistType = playlistType;
    this.startOffsetUs = startOffsetUs;
    this.startTimeUs = startTimeUs;
    this.hasDiscontinuitySequence = hasDiscontinuitySequence;
    this.discontinuitySequence = discontinuitySequence;
    this.mediaSequence = mediaSequence;
    this.version = version;
    this.targetDurationUs = targetDurationUs;
    this.hasIndependentSegmentsTag = hasIndependentSegmentsTag;
    this.hasEndTag = hasEndTag;
    this.hasProgramDateTime = hasProgramDateTime;
    this.drmInitData = drmInitData;
    this.segments = Collections.unmodifiableList(segments);
    long duration = 0;
    for (Segment segment : segments) {
      duration += segment.durationUs;
    }
    this.durationUs = duration;
  }

}
