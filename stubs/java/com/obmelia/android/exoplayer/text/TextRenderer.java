/* Stand-in for the ExoPlayer 2 engine's TextRenderer: a plain renderer that reads no text. */
package com.obmelia.android.exoplayer.text;

import android.os.Looper;

import com.obmelia.android.exoplayer.BaseRenderer;
import com.obmelia.android.exoplayer.C;

import java.util.List;

/**
 * A renderer for text. No media is read, so it never calls its output.
 */
public final class TextRenderer extends BaseRenderer {

  /** Receives output from a {@link TextRenderer}. */
  public interface Output {

    /** Called when there is a change in the cues. */
    void onCues(List<Cue> cues);

  }

  /**
   * @param output The output.
   * @param outputLooper The looper on which the output is called.
   */
  public TextRenderer(Output output, Looper outputLooper) {
    super(C.TRACK_TYPE_TEXT);
  }

}
