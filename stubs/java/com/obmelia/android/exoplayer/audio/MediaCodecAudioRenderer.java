/* Stand-in for the ExoPlayer 2 engine's MediaCodecAudioRenderer: a plain renderer that decodes and plays nothing. */
package com.obmelia.android.exoplayer.audio;

import android.os.Handler;

import com.obmelia.android.exoplayer.BaseRenderer;
import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.decoder.DecoderCounters;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;
import com.obmelia.android.exoplayer.mediacodec.MediaCodecFacade;

/**
 * Audio renderer. It keeps the volume, session and effect settings it is given and reports being
 * enabled (with the audio session id it was given) and disabled to its listener on the event handler.
 */
public class MediaCodecAudioRenderer extends BaseRenderer {

  private final Handler eventHandler;
  private final AudioRendererEventListener eventListener;
  private final DecoderCounters decoderCounters;
  private MediaCodecFacade mediaCodecFacade;
  private volatile int audioSessionId;
  private volatile int auxEffectId;
  private volatile float volume;
  private volatile float auxEffectLevel;

  /**
   * @param drmSessionManager For use with encrypted content. May be null.
   * @param eventHandler A handler to use when delivering events to {@code eventListener}.
   * @param eventListener A listener of events. May be null.
   */
  public MediaCodecAudioRenderer(DrmSessionManager drmSessionManager, Handler eventHandler,
      AudioRendererEventListener eventListener) {
    super(C.TRACK_TYPE_AUDIO);
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    this.decoderCounters = new DecoderCounters();
    this.volume = 1f;
  }

  /** Sets the facade through which codec input is queued. */
  public void setMediaCodecFacade(MediaCodecFacade mediaCodecFacade) {
    this.mediaCodecFacade = mediaCodecFacade;
  }

  /** Sets the audio session id to play in (0 lets the platform choose). */
  public void setAudioSessionId(int audioSessionId) {
    this.audioSessionId = audioSessionId;
  }

  /** Sets the id of the auxiliary effect to attach. */
  public void setAuxEffectId(int auxEffectId) {
    this.auxEffectId = auxEffectId;
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    if (messageType == C.MSG_SET_VOLUME) {
      volume = (Float) message;
    } else if (messageType == C.MSG_SET_AUX_EFFECT_LEVEL) {
      auxEffectLevel = (Float) message;
    }
  }

  @Override
  protected void onEnabled() {
    if (eventHandler != null && eventListener != null) {
      final int sessionId = audioSessionId;
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onAudioEnabled(decoderCounters);
          if (sessionId != 0) {
            eventListener.onAudioSessionId(sessionId);
          }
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
          eventListener.onAudioDisabled(decoderCounters);
        }
      });
    }
  }

}
