/* Stand-in for the ExoPlayer 2 engine's constants: only the ones this project uses. */
package com.obmelia.android.exoplayer;

/**
 * Defines constants used by the engine.
 */
public final class C {

  private C() {}

  /** Special constant representing an unset or unknown time or duration. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;

  /** Represents an unset or unknown length. */
  public static final int LENGTH_UNSET = -1;

  /** A type constant for tracks of unknown type. */
  public static final int TRACK_TYPE_UNKNOWN = -1;
  /** A type constant for tracks of some default type, where the type itself is unknown. */
  public static final int TRACK_TYPE_DEFAULT = 0;
  /** A type constant for audio tracks. */
  public static final int TRACK_TYPE_AUDIO = 1;
  /** A type constant for video tracks. */
  public static final int TRACK_TYPE_VIDEO = 2;
  /** A type constant for text tracks. */
  public static final int TRACK_TYPE_TEXT = 3;
  /** A type constant for metadata tracks. */
  public static final int TRACK_TYPE_METADATA = 4;

  /** Renderer message: the video output surface (a {@link android.view.Surface} or null). */
  public static final int MSG_SET_SURFACE = 1;
  /** Renderer message: the audio volume (a {@link Float}). */
  public static final int MSG_SET_VOLUME = 2;
  /** Renderer message: the auxiliary effect send level (a {@link Float}). */
  public static final int MSG_SET_AUX_EFFECT_LEVEL = 5;

}
