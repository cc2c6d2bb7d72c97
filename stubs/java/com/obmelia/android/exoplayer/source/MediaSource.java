/* Stand-in for the ExoPlayer 2 engine's MediaSource (its media period folded in): only the members the stand-in player calls. */
package com.obmelia.android.exoplayer.source;

import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.Timeline;
import com.obmelia.android.exoplayer.trackselection.TrackSelection;

import java.io.IOException;

/**
 * A source of media. The player prepares it on its playback thread and waits, buffering, for the
 * source to report its timeline; it then asks for the track groups of each renderer's track type
 * and hands back the selections it made.
 */
public interface MediaSource {

  /** Listener for source events. */
  interface Listener {

    /**
     * Called when the timeline and/or manifest has been refreshed. May be called from any thread.
     *
     * @param timeline The source's timeline.
     * @param manifest The loaded manifest, or null.
     */
    void onSourceInfoRefreshed(Timeline timeline, Object manifest);

  }

  /**
   * Starts the source preparation. Called on the playback thread.
   *
   * @param player The player for which this source is being prepared.
   * @param isTopLevelSource Whether this source has been passed directly to the player.
   * @param listener The listener for source events.
   */
  void prepareSource(ExoPlayer player, boolean isTopLevelSource, Listener listener);

  /**
   * Throws any error that has prevented the source from reporting its timeline.
   *
   * @throws IOException The error.
   */
  void maybeThrowSourceInfoRefreshError() throws IOException;

  /**
   * Returns the track groups of a track type, once the timeline has been reported.
   *
   * @param trackType One of the {@link com.obmelia.android.exoplayer.C} TRACK_TYPE_ constants.
   */
  TrackGroupArray getTrackGroups(int trackType);

  /**
   * Called on the playback thread with the selections made for the renderers (null entries for
   * renderers without a track).
   */
  void onTracksSelected(TrackSelection[] selections);

  /** Releases the source. Called on the playback thread. */
  void releaseSource();

}
