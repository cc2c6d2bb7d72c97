/* Stand-in for the ExoPlayer 2 engine's MediaCodecVideoRenderer: a plain renderer that decodes and renders nothing. */
package com.obmelia.android.exoplayer.video;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.obmelia.android.exoplayer.BaseRenderer;
import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.decoder.DecoderCounters;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;
import com.obmelia.android.exoplayer.mediacodec.MediaCodecFacade;

/**
 * Video renderer. It keeps the output surface it is sent and reports being enabled and disabled
 * to its listener on the event handler.
 */
public class MediaCodecVideoRenderer extends BaseRenderer {

  private final Handler eventHandler;
  private final VideoRendererEventListener eventListener;
  private final DecoderCounters decoderCounters;
  private MediaCodecFacade mediaCodecFacade;
  private volatile Surface surface;

  /**
   * @param context A context.
   * @param allowedJoiningTimeMs The maximum duration for which the renderer may attempt to join an
   *     ongoing playback.
   * @param drmSessionManager For use with encrypted content. May be null.
   * @param eventHandler A handler to use when delivering events to {@code eventListener}.
   * @param eventListener A listener of events. May be null.
   * @param maxDroppedFramesToNotify The maximum number of frames dropped between reports.
   */
  public MediaCodecVideoRenderer(Context context, long allowedJoiningTimeMs,
      DrmSessionManager drmSessionManager, Handler eventHandler,
      VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
    super(C.TRACK_TYPE_VIDEO);
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    this.decoderCounters = new DecoderCounters();
  }

  /** Sets the facade through which codec input is queued. */
  public void setMediaCodecFacade(MediaCodecFacade mediaCodecFacade) {
    this.mediaCodecFacade = mediaCodecFacade;
  }

  /** Returns the output surface last sent to the renderer, or null. */
  public Surface getSurface() {
    return surface;
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    if (messageType == C.MSG_SET_SURFACE) {
      surface = (Surface) message;
    }
  }

  @Override
  protected void onEnabled() {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onVideoEnabled(decoderCounters);
        }
      });
    }
  }

  @Override
  protected void onDisabled() {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          decoderCounters.ensureUpdated();
          eventListener.onVideoDisabled(decoderCounters);
        }
      });
    }
  }

}
