/* Stand-in for the ExoPlayer 2 engine's Cue: only the members this project uses. */
package com.obmelia.android.exoplayer.text;

/**
 * Contains information about a specific cue, including textual content and formatting data.
 */
public class Cue {

  /** The cue text, or null. May be a {@link android.text.Spanned}. */
  public final CharSequence text;

  public Cue(CharSequence text) {
    this.text = text;
  }

}
