/* Stand-in for the ExoPlayer 2 engine's HlsMasterPlaylist: a plain value type with the members this project uses. */
package com.obmelia.android.exoplayer.source.hls.playlist;

import com.obmelia.android.exoplayer.Format;

import java.util.Collections;
import java.util.List;

/**
 * Represents an HLS master playlist.
 */
public final class HlsMasterPlaylist extends HlsPlaylist {

  /**
   * Represents a url in an HLS master playlist.
   */
  public static final class HlsUrl {

    /** The http url from which the media playlist can be obtained. */
    public final String url;

    /** Format information associated with the HLS url. */
    public final Format format;

    public HlsUrl(String url, Format format) {
      this.url = url;
      this.format = format;
    }

  }

  /** The list of variants declared by the playlist. */
  public final List<HlsUrl> variants;

  /** The list of demuxed audios declared by the playlist. */
  public final List<HlsUrl> audios;

  /** The list of subtitles declared by the playlist. */
  public final List<HlsUrl> subtitles;

  /** The format of the audio muxed in the variants. May be null. */
  public final Format muxedAudioFormat;

  /** The format of the closed captions declared by the playlist. May be null. */
  public final List<Format> muxedCaptionFormats;

  public HlsMasterPlaylist(String baseUri, List<String> tags, List<HlsUrl> variants,
      List<HlsUrl> audios, List<HlsUrl> subtitles, Format muxedAudioFormat,
      List<Format> muxedCaptionFormats) {
    super(baseUri, tags);
    this.variants = Collections.unmodifiableList(variants);
    this.audios = Collections.unmodifiableList(audios);
    this.subtitles = Collections.unmodifiableList(subtitles);
    this.muxedAudioFormat = muxedAudioFormat;
    this.muxedCaptionFormats = muxedCaptionFormats == null ? null
        : Collections.unmodifiableList(muxedCaptionFormats);
  }

}
