/* Stand-in for the ExoPlayer 2 engine's ExoPlaybackException: only the members this project calls. */
package com.obmelia.android.exoplayer;

import java.io.IOException;

/**
 * Thrown when a non-recoverable playback failure occurs.
 */
public final class ExoPlaybackException extends Exception {

  /** The error occurred loading data from a media source: {@link #getSourceException()}. */
  public static final int TYPE_SOURCE = 0;
  /** The error occurred in a renderer: {@link #getRendererException()}. */
  public static final int TYPE_RENDERER = 1;
  /** The error was an unexpected runtime exception: {@link #getUnexpectedException()}. */
  public static final int TYPE_UNEXPECTED = 2;

  /** The type of the playback failure: one of the TYPE_ constants. */
  public final int type;

  /** For {@link #TYPE_RENDERER} errors, the index of the renderer; otherwise -1. */
  public final int rendererIndex;

  public static ExoPlaybackException createForSource(IOException cause) {
    return new ExoPlaybackException(TYPE_SOURCE, cause, -1);
  }

  public static ExoPlaybackException createForUnexpected(RuntimeException cause) {
    return new ExoPlaybackException(TYPE_UNEXPECTED, cause, -1);
  }

  private ExoPlaybackException(int type, Throwable cause, int rendererIndex) {
    super(cause);
    this.type = type;
    this.rendererIndex = rendererIndex;
  }

  /** Retrieves the underlying error when {@link #type} is {@link #TYPE_SOURCE}. */
  public IOException getSourceException() {
    if (type != TYPE_SOURCE) {
      throw new IllegalStateException();
    }
    return (IOException) getCause();
  }

  /** Retrieves the underlying error when {@link #type} is {@link #TYPE_RENDERER}. */
  public Exception getRendererException() {
    if (type != TYPE_RENDERER) {
      throw new IllegalStateException();
    }
    return (Exception) getCause();
  }

  /** Retrieves the underlying error when {@link #type} is {@link #TYPE_UNEXPECTED}. */
  public RuntimeException getUnexpectedException() {
    if (type != TYPE_UNEXPECTED) {
      throw new IllegalStateException();
    }
    return (RuntimeException) getCause();
  }

}
