/* Stand-in for the ExoPlayer 2 engine's DefaultDashChunkSource: only its Factory, which this project constructs. */
package com.obmelia.android.exoplayer.source.dash;

import com.obmelia.android.exoplayer.upstream.DataSource;

/**
 * The default DASH chunk source.
 */
public final class DefaultDashChunkSource implements DashChunkSource {

  private DefaultDashChunkSource() {
  }

  /** Factory of default DASH chunk sources. */
  public static final class Factory implements DashChunkSource.Factory {

    private final DataSource.Factory dataSourceFactory;

    /**
     * @param dataSourceFactory A factory for the data sources that would load the chunks.
     */
    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

  }

}
