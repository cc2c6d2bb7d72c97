/* Part of the ExoPlayer 2 engine stand-in: the shared base of its media sources, which load their manifest on a loader thread. */
package com.obmelia.android.exoplayer.source;

import android.net.Uri;

import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.Timeline;
import com.obmelia.android.exoplayer.trackselection.TrackSelection;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;

/**
 * A {@link MediaSource} that, when prepared, runs {@link #load()} on a loader thread and reports
 * the timeline it returns; an error is kept for {@link #maybeThrowSourceInfoRefreshError()}.
 */
public abstract class LoadingMediaSource implements MediaSource {

  private final String name;
  private Thread loaderThread;
  private volatile boolean released;
  private volatile IOException sourceError;

  /**
   * @param name The name of the loader thread.
   */
  protected LoadingMediaSource(String name) {
    this.name = name;
  }

  @Override
  public final void prepareSource(ExoPlayer player, boolean isTopLevelSource,
      final Listener listener) {
    released = false;
    sourceError = null;
    loaderThread = new Thread(name) {
      @Override
      public void run() {
        try {
          Timeline timeline = load();
          if (!released) {
            listener.onSourceInfoRefreshed(timeline, getManifest());
          }
        } catch (IOException e) {
          fail(e);
        } catch (RuntimeException e) {
          fail(new IOException(e));
        }
      }
    };
    loaderThread.start();
  }

  @Override
  public final void maybeThrowSourceInfoRefreshError() throws IOException {
    if (sourceError != null) {
      throw sourceError;
    }
  }

  @Override
  public TrackGroupArray getTrackGroups(int trackType) {
    return TrackGroupArray.EMPTY;
  }

  @Override
  public void onTracksSelected(TrackSelection[] selections) {
  }

  @Override
  public final void releaseSource() {
    released = true;
    if (loaderThread != null) {
      loaderThread.interrupt();
      loaderThread = null;
    }
  }

  /**
   * Loads what the timeline needs. Called on the loader thread.
   *
   * @return The timeline to report.
   * @throws IOException If loading fails.
   */
  protected abstract Timeline load() throws IOException;

  /** Returns the manifest reported with the timeline (null by default). */
  protected Object getManifest() {
    return null;
  }

  /** Called on the loader thread when loading fails. */
  protected void onLoadError(IOException error) {
  }

  private void fail(IOException error) {
    if (!released) {
      sourceError = error;
      onLoadError(error);
    }
  }

  /**
   * Opens a data source at the given URI and reads all it gives.
   *
   * @param dataSource The data source (closed afterwards).
   * @param uri The URI.
   * @return The bytes read.
   */
  protected static byte[] readAll(DataSource dataSource, Uri uri) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      dataSource.open(new DataSpec(uri, DataSpec.FLAG_ALLOW_GZIP));
      byte[] buffer = new byte[8192];
      int read;
      while ((read = dataSource.read(buffer, 0, buffer.length)) > 0) {
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException();
        }
        out.write(buffer, 0, read);
      }
    } finally {
      dataSource.close();
    }
    return out.toByteArray();
  }

  /** Resolves a URL against a base URI (the URL itself when it cannot be resolved). */
  protected static String resolve(String baseUri, String url) {
    try {
      return baseUri == null ? url : URI.create(baseUri).resolve(url).toString();
    } catch (IllegalArgumentException e) {
      return url;
    }
  }

}
