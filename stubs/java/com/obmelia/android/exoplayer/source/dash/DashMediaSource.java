/* Stand-in for the ExoPlayer 2 engine's DashMediaSource: it loads the manifest for the duration and reads no media. */
package com.obmelia.android.exoplayer.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.ParserException;
import com.obmelia.android.exoplayer.Timeline;
import com.obmelia.android.exoplayer.source.AdaptiveMediaSourceEventListener;
import com.obmelia.android.exoplayer.source.LoadingMediaSource;
import com.obmelia.android.exoplayer.source.SinglePeriodTimeline;
import com.obmelia.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DASH media source. When prepared it loads the MPD through a data source of the manifest
 * factory on a loader thread, and reports a timeline whose duration is the MPD's
 * mediaPresentationDuration (unknown for a dynamic MPD). It reads no media, so it offers no track
 * groups.
 */
public final class DashMediaSource extends LoadingMediaSource {

  private static final Pattern DURATION = Pattern.compile(
      "mediaPresentationDuration\\s*=\\s*\"P(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?\"");
  private static final Pattern DYNAMIC = Pattern.compile("type\\s*=\\s*\"dynamic\"");

  private final Uri manifestUri;
  private final DataSource.Factory manifestDataSourceFactory;
  private volatile String manifest;

  /**
   * @param manifestUri The URI of the MPD.
   * @param manifestDataSourceFactory A factory for the data source that loads the MPD.
   * @param chunkSourceFactory A factory for the chunk sources (no chunk is loaded).
   * @param eventHandler A handler for events. May be null if no listener is given.
   * @param eventListener A listener of events. May be null. No media loads happen, so it gets none.
   */
  public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
      DashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
      AdaptiveMediaSourceEventListener eventListener) {
    super("DashMediaSource:Loader");
    this.manifestUri = manifestUri;
    this.manifestDataSourceFactory = manifestDataSourceFactory;
  }

  @Override
  protected Timeline load() throws IOException {
    String text = new String(readAll(manifestDataSourceFactory.createDataSource(), manifestUri),
        "UTF-8");
    if (!text.contains("<MPD")) {
      throw new ParserException("Not an MPD: " + manifestUri);
    }
    manifest = text;
    if (DYNAMIC.matcher(text).find()) {
      return new SinglePeriodTimeline(C.TIME_UNSET, false, true);
    }
    Matcher duration = DURATION.matcher(text);
    if (!duration.find()) {
      return new SinglePeriodTimeline(C.TIME_UNSET, true, false);
    }
    double seconds = number(duration.group(1)) * 86400 + number(duration.group(2)) * 3600
        + number(duration.group(3)) * 60 + number(duration.group(4));
    return new SinglePeriodTimeline((long) (seconds * 1000000), true, false);
  }

  @Override
  protected Object getManifest() {
    return manifest;
  }

  private static double number(String value) {
    return value == null ? 0 : Double.parseDouble(value);
  }

}
