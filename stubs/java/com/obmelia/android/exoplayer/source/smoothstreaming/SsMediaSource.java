/* Stand-in for the ExoPlayer 2 engine's SsMediaSource: it loads the manifest for the duration and reads no media. */
package com.obmelia.android.exoplayer.source.smoothstreaming;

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
 * A Smooth Streaming media source. When prepared it loads the client manifest through a data
 * source of the manifest factory on a loader thread, and reports a timeline whose duration is the
 * manifest's Duration in its TimeScale (10,000,000 by default; unknown for live). It reads no
 * media, so it offers no track groups.
 */
public final class SsMediaSource extends LoadingMediaSource {

  private static final Pattern ROOT = Pattern.compile("<SmoothStreamingMedia\\b([^>]*)>");
  private static final Pattern DURATION = Pattern.compile("\\bDuration\\s*=\\s*\"(\\d+)\"");
  private static final Pattern TIME_SCALE = Pattern.compile("\\bTimeScale\\s*=\\s*\"(\\d+)\"");
  private static final Pattern LIVE = Pattern.compile("\\bIsLive\\s*=\\s*\"(?i:true)\"");

  private final Uri manifestUri;
  private final DataSource.Factory manifestDataSourceFactory;
  private volatile String manifest;

  /**
   * @param manifestUri The URI of the manifest.
   * @param manifestDataSourceFactory A factory for the data source that loads the manifest.
   * @param chunkSourceFactory A factory for the chunk sources (no chunk is loaded).
   * @param eventHandler A handler for events. May be null if no listener is given.
   * @param eventListener A listener of events. May be null. No media loads happen, so it gets none.
   */
  public SsMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
      SsChunkSource.Factory chunkSourceFactory, Handler eventHandler,
      AdaptiveMediaSourceEventListener eventListener) {
    super("SsMediaSource:Loader");
    this.manifestUri = manifestUri;
    this.manifestDataSourceFactory = manifestDataSourceFactory;
  }

  @Override
  protected Timeline load() throws IOException {
    String text = new String(readAll(manifestDataSourceFactory.createDataSource(), manifestUri),
        "UTF-8");
    Matcher root = ROOT.matcher(text);
    if (!root.find()) {
      throw new ParserException("Not a Smooth Streaming manifest: " + manifestUri);
    }
    manifest = text;
    String attributes = root.group(1);
    if (LIVE.matcher(attributes).find()) {
      return new SinglePeriodTimeline(C.TIME_UNSET, false, true);
    }
    Matcher duration = DURATION.matcher(attributes);
    if (!duration.find()) {
      return new SinglePeriodTimeline(C.TIME_UNSET, true, false);
    }
    Matcher timeScale = TIME_SCALE.matcher(attributes);
    long scale = timeScale.find() ? Long.parseLong(timeScale.group(1)) : 10000000L;
    long durationUs = Long.parseLong(duration.group(1)) * 1000000L / scale;
    return new SinglePeriodTimeline(durationUs, true, false);
  }

  @Override
  protected Object getManifest() {
    return manifest;
  }

}
