/* Stand-in for the ExoPlayer 2 engine's LoadControl: the stand-in player loads no media, so it asks nothing of it. */
package com.obmelia.android.exoplayer;

/**
 * Controls buffering of media.
 */
public interface LoadControl {
}
