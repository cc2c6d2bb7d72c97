/* Stand-in for the ExoPlayer 2 engine's ExoMediaCrypto: only the members this project uses. */
package com.obmelia.android.exoplayer.drm;

/**
 * An opaque {@link android.media.MediaCrypto} equivalent.
 */
public interface ExoMediaCrypto {
}
