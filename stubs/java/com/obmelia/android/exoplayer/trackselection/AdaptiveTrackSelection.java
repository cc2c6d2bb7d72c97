/* Stand-in for the ExoPlayer 2 engine's AdaptiveTrackSelection: only the members this project uses. */
package com.obmelia.android.exoplayer.trackselection;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A bandwidth based adaptive {@link TrackSelection}: it selects the highest bitrate track whose
 * bitrate fits within a fraction of the bandwidth estimate (the lowest when none fits or there is
 * no estimate yet).
 */
public class AdaptiveTrackSelection implements TrackSelection {

  /** Selection reason: the selection was made when the selection was created. */
  public static final int SELECTION_REASON_INITIAL = 1;
  /** Selection reason: an adaptive selection was made. */
  public static final int SELECTION_REASON_ADAPTIVE = 3;

  /** The default fraction of the bandwidth estimate that selections may use. */
  public static final float DEFAULT_BANDWIDTH_FRACTION = 0.75f;

  /**
   * Factory for {@link AdaptiveTrackSelection} instances.
   */
  public static class Factory implements TrackSelection.Factory {

    private final BandwidthMeter bandwidthMeter;

    /**
     * @param bandwidthMeter Provides an estimate of the currently available bandwidth.
     */
    public Factory(BandwidthMeter bandwidthMeter) {
      this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    public AdaptiveTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
      return new AdaptiveTrackSelection(group, tracks, bandwidthMeter);
    }

  }

  protected final TrackGroup group;
  protected final int length;
  private final int[] tracks;
  private final Format[] formats;
  private final BandwidthMeter bandwidthMeter;
  private int selectedIndex;
  private int reason;

  /**
   * @param group The {@link TrackGroup}.
   * @param tracks The indices of the selected tracks within the {@link TrackGroup}.
   * @param bandwidthMeter Provides an estimate of the currently available bandwidth (may be null).
   */
  public AdaptiveTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter) {
    this.group = group;
    this.length = tracks.length;
    this.bandwidthMeter = bandwidthMeter;
    // Tracks are kept in order of decreasing bitrate.
    formats = new Format[length];
    for (int i = 0; i < length; i++) {
      formats[i] = group.getFormat(tracks[i]);
    }
    Arrays.sort(formats, new Comparator<Format>() {
      @Override
      public int compare(Format a, Format b) {
        return b.bitrate - a.bitrate;
      }
    });
    this.tracks = new int[length];
    for (int i = 0; i < length; i++) {
      this.tracks[i] = group.indexOf(formats[i]);
    }
    selectedIndex = determineIdealSelectedIndex();
    reason = SELECTION_REASON_INITIAL;
  }

  @Override
  public final TrackGroup getTrackGroup() {
    return group;
  }

  @Override
  public final int length() {
    return tracks.length;
  }

  @Override
  public final Format getFormat(int index) {
    return formats[index];
  }

  @Override
  public final int getIndexInTrackGroup(int index) {
    return tracks[index];
  }

  @Override
  public final Format getSelectedFormat() {
    return formats[getSelectedIndex()];
  }

  @Override
  public int getSelectedIndex() {
    return selectedIndex;
  }

  @Override
  public int getSelectionReason() {
    return reason;
  }

  @Override
  public Object getSelectionData() {
    return null;
  }

  @Override
  public void updateSelectedTrack(long bufferedDurationUs) {
    int currentSelectedIndex = selectedIndex;
    selectedIndex = determineIdealSelectedIndex();
    if (selectedIndex != currentSelectedIndex) {
      reason = SELECTION_REASON_ADAPTIVE;
    }
  }

  /** Returns the index (in this selection) of the track that suits the bandwidth estimate. */
  protected int determineIdealSelectedIndex() {
    long bitrateEstimate = bandwidthMeter == null ? BandwidthMeter.NO_ESTIMATE
        : bandwidthMeter.getBitrateEstimate();
    if (bitrateEstimate == BandwidthMeter.NO_ESTIMATE || length == 0) {
      return Math.max(0, length - 1);
    }
    long effectiveBitrate = (long) (bitrateEstimate * DEFAULT_BANDWIDTH_FRACTION);
    for (int i = 0; i < length; i++) {
      if (formats[i].bitrate <= effectiveBitrate) {
        return i;
      }
    }
    return length - 1;
  }

}
