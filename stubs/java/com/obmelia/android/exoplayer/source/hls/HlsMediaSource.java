/* Stand-in for the ExoPlayer 2 engine's HlsMediaSource (with this engine's setMasterPlaylistParser): it loads the playlists and one segment, and decodes nothing. */
package com.obmelia.android.exoplayer.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.ParserException;
import com.obmelia.android.exoplayer.Timeline;
import com.obmelia.android.exoplayer.source.AdaptiveMediaSourceEventListener;
import com.obmelia.android.exoplayer.source.LoadingMediaSource;
import com.obmelia.android.exoplayer.source.SinglePeriodTimeline;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.TrackGroupArray;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsMasterPlaylist;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsMediaPlaylist;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsPlaylist;
import com.obmelia.android.exoplayer.trackselection.TrackSelection;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.ParsingLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HLS media source. When prepared it loads, on a loader thread and through data sources of the
 * given factory: the playlist at its URI (parsed by the master playlist parser when one is set),
 * for a master playlist the media playlist of its first variant (or first audio rendition), and
 * the first segment of that media playlist (read and discarded). It reports a timeline whose
 * duration is the sum of the media playlist's segments (unknown while the playlist has no end
 * tag), with the first playlist as manifest. Any load error is kept for the player.
 * <p>
 * Track groups, from a master playlist: video, one group of all variants; audio, one group per
 * audio rendition; text, the captions carried in the variants (one CEA-608 group when the master
 * declares no caption formats, else one group per declared format) followed by one group per
 * subtitle rendition. When tracks are selected, the video selection is updated and a change of its
 * format is reported as a downstream format change.
 */
public final class HlsMediaSource extends LoadingMediaSource {

  private final Uri manifestUri;
  private final DataSource.Factory dataSourceFactory;
  private final Handler eventHandler;
  private final AdaptiveMediaSourceEventListener eventListener;
  private ParsingLoadable.Parser<? extends HlsPlaylist> masterPlaylistParser;
  private volatile HlsPlaylist playlist;
  private TrackGroupArray videoGroups = TrackGroupArray.EMPTY;
  private TrackGroupArray audioGroups = TrackGroupArray.EMPTY;
  private TrackGroupArray textGroups = TrackGroupArray.EMPTY;
  private Format lastVideoFormat;

  /**
   * @param manifestUri The URI of the HLS playlist.
   * @param dataSourceFactory A factory for the data sources that load the playlists and segments.
   * @param eventHandler A handler for events. May be null if no listener is given.
   * @param eventListener A listener of events. May be null.
   */
  public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory,
      Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
    super("HlsMediaSource:Loader");
    this.manifestUri = manifestUri;
    this.dataSourceFactory = dataSourceFactory;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  /**
   * Sets the parser of the playlist at the source's URI, in place of the built-in one.
   *
   * @param masterPlaylistParser The parser.
   */
  public void setMasterPlaylistParser(ParsingLoadable.Parser<? extends HlsPlaylist> masterPlaylistParser) {
    this.masterPlaylistParser = masterPlaylistParser;
  }

  @Override
  protected Timeline load() throws IOException {
    lastVideoFormat = null;
    HlsPlaylist loaded = loadPlaylist(manifestUri,
        masterPlaylistParser != null ? masterPlaylistParser : new PlaylistParser());
    HlsMediaPlaylist mediaPlaylist = null;
    if (loaded instanceof HlsMediaPlaylist) {
      mediaPlaylist = (HlsMediaPlaylist) loaded;
      videoGroups = TrackGroupArray.EMPTY;
      audioGroups = TrackGroupArray.EMPTY;
      textGroups = TrackGroupArray.EMPTY;
    } else {
      HlsMasterPlaylist master = (HlsMasterPlaylist) loaded;
      buildTrackGroups(master);
      List<HlsMasterPlaylist.HlsUrl> urls = !master.variants.isEmpty() ? master.variants
          : master.audios;
      if (!urls.isEmpty()) {
        Uri mediaUri = Uri.parse(resolve(master.baseUri, urls.get(0).url));
        HlsPlaylist media = loadPlaylist(mediaUri, new PlaylistParser());
        if (!(media instanceof HlsMediaPlaylist)) {
          throw new ParserException("Not a media playlist: " + mediaUri);
        }
        mediaPlaylist = (HlsMediaPlaylist) media;
      }
    }
    if (mediaPlaylist != null && !mediaPlaylist.segments.isEmpty()) {
      // The first segment is read through the data sources like any media, then dropped.
      String segmentUrl = resolve(mediaPlaylist.baseUri, mediaPlaylist.segments.get(0).url);
      readAll(dataSourceFactory.createDataSource(), Uri.parse(segmentUrl));
    }
    playlist = loaded;
    boolean ended = mediaPlaylist != null && mediaPlaylist.hasEndTag;
    long durationUs = ended ? mediaPlaylist.durationUs : C.TIME_UNSET;
    return new SinglePeriodTimeline(durationUs, ended, !ended);
  }

  @Override
  protected Object getManifest() {
    return playlist;
  }

  @Override
  public TrackGroupArray getTrackGroups(int trackType) {
    switch (trackType) {
      case C.TRACK_TYPE_VIDEO:
        return videoGroups;
      case C.TRACK_TYPE_AUDIO:
        return audioGroups;
      case C.TRACK_TYPE_TEXT:
        return textGroups;
      default:
        return TrackGroupArray.EMPTY;
    }
  }

  @Override
  public void onTracksSelected(TrackSelection[] selections) {
    for (final TrackSelection selection : selections) {
      if (selection == null || videoGroups.indexOf(selection.getTrackGroup()) < 0) {
        continue;
      }
      selection.updateSelectedTrack(0);
      final Format format = selection.getSelectedFormat();
      if (format != lastVideoFormat) {
        lastVideoFormat = format;
        if (eventHandler != null && eventListener != null) {
          eventHandler.post(new Runnable() {
            @Override
            public void run() {
              eventListener.onDownstreamFormatChanged(C.TRACK_TYPE_VIDEO, format,
                  selection.getSelectionReason(), selection.getSelectionData(), 0);
            }
          });
        }
      }
    }
  }

  private void buildTrackGroups(HlsMasterPlaylist master) {
    if (master.variants.isEmpty()) {
      videoGroups = TrackGroupArray.EMPTY;
    } else {
      Format[] formats = new Format[master.variants.size()];
      for (int i = 0; i < formats.length; i++) {
        formats[i] = master.variants.get(i).format;
      }
      videoGroups = new TrackGroupArray(new TrackGroup(formats));
    }
    List<TrackGroup> audio = new ArrayList<>();
    for (HlsMasterPlaylist.HlsUrl url : master.audios) {
      audio.add(new TrackGroup(url.format));
    }
    audioGroups = new TrackGroupArray(audio.toArray(new TrackGroup[audio.size()]));
    List<TrackGroup> text = new ArrayList<>();
    if (master.muxedCaptionFormats == null) {
      text.add(new TrackGroup(Format.createTextContainerFormat("cc", null, "application/cea-608",
          null, Format.NO_VALUE, 0, null)));
    } else {
      for (Format captionFormat : master.muxedCaptionFormats) {
        text.add(new TrackGroup(captionFormat));
      }
    }
    for (HlsMasterPlaylist.HlsUrl url : master.subtitles) {
      text.add(new TrackGroup(url.format));
    }
    textGroups = new TrackGroupArray(text.toArray(new TrackGroup[text.size()]));
  }

  private HlsPlaylist loadPlaylist(Uri uri, ParsingLoadable.Parser<? extends HlsPlaylist> parser)
      throws IOException {
    ParsingLoadable<HlsPlaylist> loadable =
        new ParsingLoadable<HlsPlaylist>(dataSourceFactory.createDataSource(), uri, parser);
    loadable.load();
    HlsPlaylist result = loadable.getResult();
    if (result == null) {
      throw new ParserException("No playlist at " + uri);
    }
    return result;
  }

  /**
   * The built-in playlist parser: reads the variant URIs (and bandwidths) of a master playlist,
   * and the segments (their URIs and #EXTINF durations) and end tag of a media playlist.
   */
  private static final class PlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {

    private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      List<HlsMasterPlaylist.HlsUrl> variants = new ArrayList<>();
      List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
      boolean master = false;
      boolean hasEndTag = false;
      boolean expectVariant = false;
      int variantBitrate = Format.NO_VALUE;
      long segmentDurationUs = 0;
      long startTimeUs = 0;
      long targetDurationUs = 0;
      boolean first = true;
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (first && !line.startsWith("#EXTM3U")) {
          throw new ParserException("Input does not start with the #EXTM3U header: " + uri);
        }
        first = false;
        try {
          if (line.startsWith("#EXT-X-STREAM-INF")) {
            master = true;
            expectVariant = true;
            Matcher bandwidth = BANDWIDTH.matcher(line);
            variantBitrate =
                bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : Format.NO_VALUE;
          } else if (line.startsWith("#EXTINF:")) {
            String value = line.substring(8);
            int comma = value.indexOf(',');
            segmentDurationUs = (long) (Double.parseDouble(
                comma >= 0 ? value.substring(0, comma) : value) * 1000000);
          } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
            targetDurationUs = Long.parseLong(line.substring(22).trim()) * 1000000;
          } else if (line.startsWith("#EXT-X-ENDLIST")) {
            hasEndTag = true;
          } else if (!line.isEmpty() && !line.startsWith("#")) {
            if (expectVariant) {
              variants.add(new HlsMasterPlaylist.HlsUrl(line, Format.createVideoContainerFormat(
                  Integer.toString(variants.size()), "application/x-mpegURL", null, null,
                  variantBitrate, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, null, 0)));
              expectVariant = false;
            } else {
              segments.add(new HlsMediaPlaylist.Segment(line, segmentDurationUs, 0, startTimeUs,
                  false, null, null, 0, C.LENGTH_UNSET));
              startTimeUs += segmentDurationUs;
              segmentDurationUs = 0;
            }
          }
        } catch (NumberFormatException e) {
          throw new ParserException(e);
        }
      }
      if (first) {
        throw new ParserException("Empty playlist: " + uri);
      }
      List<String> tags = Collections.emptyList();
      if (master) {
        return new HlsMasterPlaylist(uri.toString(), tags, variants,
            Collections.<HlsMasterPlaylist.HlsUrl>emptyList(),
            Collections.<HlsMasterPlaylist.HlsUrl>emptyList(), null, null);
      }
      return new HlsMediaPlaylist(0, uri.toString(), tags, C.TIME_UNSET, 0, false, 0, 0, 1,
          targetDurationUs, false, hasEndTag, false, null, segments);
    }

  }

}
