/* Stand-in for the ExoPlayer 2 engine's DefaultSsChunkSource: only its Factory, which this project constructs. */
package com.obmelia.android.exoplayer.source.smoothstreaming;

import com.obmelia.android.exoplayer.upstream.DataSource;

/**
 * The default Smooth Streaming chunk source.
 */
public final class DefaultSsChunkSource implements SsChunkSource {

  private DefaultSsChunkSource() {
  }

  /** Factory of default Smooth Streaming chunk sources. */
  public static final class Factory implements SsChunkSource.Factory {

    private final DataSource.Factory dataSourceFactory;

    /**
     * @param dataSourceFactory A factory for the data sources that would load the chunks.
     */
    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

  }

}
