/* Stand-in for the ExoPlayer 2 engine's FrameworkMediaCrypto: only the members this project calls. */
package com.obmelia.android.exoplayer.drm;

import android.media.MediaCrypto;

/**
 * An {@link ExoMediaCrypto} implementation that wraps the framework {@link MediaCrypto}.
 */
public final class FrameworkMediaCrypto implements ExoMediaCrypto {

  private final MediaCrypto mediaCrypto;

  /**
   * @param mediaCrypto The framework media crypto to wrap (may be null).
   */
  public FrameworkMediaCrypto(MediaCrypto mediaCrypto) {
    this.mediaCrypto = mediaCrypto;
  }

}
