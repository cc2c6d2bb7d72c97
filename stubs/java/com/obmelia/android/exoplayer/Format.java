/* Stand-in for the ExoPlayer 2 engine's Format: only the members this project uses. */
package com.obmelia.android.exoplayer;

import java.util.Collections;
import java.util.List;

/**
 * Describes the format of a track: a plain value object.
 */
public final class Format {

  /** A value for fields that are not set. */
  public static final int NO_VALUE = -1;

  /** An identifier for the format, or null if unknown. */
  public final String id;
  /** The average bandwidth in bits per second, or {@link #NO_VALUE}. */
  public final int bitrate;
  /** Codecs of the format as described in RFC 6381, or null. */
  public final String codecs;
  /** The MIME type of the container, or null. */
  public final String containerMimeType;
  /** The MIME type of the elementary stream, or null. */
  public final String sampleMimeType;
  /** The width of the video in pixels, or {@link #NO_VALUE}. */
  public final int width;
  /** The height of the video in pixels, or {@link #NO_VALUE}. */
  public final int height;
  /** The frame rate in frames per second, or {@link #NO_VALUE}. */
  public final float frameRate;
  /** The number of audio channels, or {@link #NO_VALUE}. */
  public final int channelCount;
  /** The audio sampling rate in Hz, or {@link #NO_VALUE}. */
  public final int sampleRate;
  /** Track selection flags. */
  public final int selectionFlags;
  /** The language of the track, or null. */
  public final String language;
  /** Initialization data (never null, may be empty). */
  public final List<byte[]> initializationData;

  public static Format createVideoContainerFormat(String id, String containerMimeType,
      String sampleMimeType, String codecs, int bitrate, int width, int height, float frameRate,
      List<byte[]> initializationData, int selectionFlags) {
    return new Format(id, containerMimeType, sampleMimeType, codecs, bitrate, width, height,
        frameRate, NO_VALUE, NO_VALUE, selectionFlags, null, initializationData);
  }

  public static Format createAudioContainerFormat(String id, String containerMimeType,
      String sampleMimeType, String codecs, int bitrate, int channelCount, int sampleRate,
      List<byte[]> initializationData, int selectionFlags, String language) {
    return new Format(id, containerMimeType, sampleMimeType, codecs, bitrate, NO_VALUE, NO_VALUE,
        NO_VALUE, channelCount, sampleRate, selectionFlags, language, initializationData);
  }

  public static Format createTextContainerFormat(String id, String containerMimeType,
      String sampleMimeType, String codecs, int bitrate, int selectionFlags, String language) {
    return new Format(id, containerMimeType, sampleMimeType, codecs, bitrate, NO_VALUE, NO_VALUE,
        NO_VALUE, NO_VALUE, NO_VALUE, selectionFlags, language, null);
  }

  private Format(String id, String containerMimeType, String sampleMimeType, String codecs,
      int bitrate, int width, int height, float frameRate, int channelCount, int sampleRate,
      int selectionFlags, String language, List<byte[]> initializationData) {
    this.id = id;
    this.containerMimeType = containerMimeType;
    this.sampleMimeType = sampleMimeType;
    this.codecs = codecs;
    this.bitrate = bitrate;
    this.width = width;
    this.height = height;
    this.frameRate = frameRate;
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
    this.selectionFlags = selectionFlags;
    this.language = language;
    this.initializationData = initializationData == null ? Collections.<byte[]>emptyList()
        : initializationData;
  }

  @Override
  public String toString() {
    return "Format(" + id + ", " + containerMimeType + ", " + sampleMimeType + ", " + bitrate + ", "
        + width + "x" + height + ", " + language + ")";
  }

}
