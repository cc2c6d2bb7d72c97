/* Stand-in for the ExoPlayer 2 engine's ExtractorMediaSource: it checks that the media can be opened and reads no media. */
package com.obmelia.android.exoplayer.source;

import android.net.Uri;
import android.os.Handler;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.Timeline;
import com.obmelia.android.exoplayer.extractor.ExtractorsFactory;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

/**
 * A media source for a single media file (progressive media). When prepared it opens the file
 * through a data source of the given factory on a loader thread, then reports a seekable timeline
 * of unknown duration (no container is parsed). An error opening it goes to the event listener
 * and to the player.
 */
public final class ExtractorMediaSource extends LoadingMediaSource {

  /**
   * Listener of {@link ExtractorMediaSource} events.
   */
  public interface EventListener {

    /**
     * Called when an error occurs loading media data.
     *
     * @param error The load error.
     */
    void onLoadError(IOException error);

  }

  private final Uri uri;
  private final DataSource.Factory dataSourceFactory;
  private final Handler eventHandler;
  private final EventListener eventListener;

  /**
   * @param uri The {@link Uri} of the media.
   * @param dataSourceFactory A factory for the data sources that read the media.
   * @param extractorsFactory A factory for the extractors of the container (none is used).
   * @param eventHandler A handler for events. May be null if no listener is given.
   * @param eventListener A listener of events. May be null.
   */
  public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
      ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
    super("ExtractorMediaSource:Loader");
    this.uri = uri;
    this.dataSourceFactory = dataSourceFactory;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  @Override
  protected Timeline load() throws IOException {
    DataSource dataSource = dataSourceFactory.createDataSource();
    try {
      dataSource.open(new DataSpec(uri));
    } finally {
      dataSource.close();
    }
    return new SinglePeriodTimeline(C.TIME_UNSET, true, false);
  }

  @Override
  protected void onLoadError(final IOException error) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onLoadError(error);
        }
      });
    }
  }

}
