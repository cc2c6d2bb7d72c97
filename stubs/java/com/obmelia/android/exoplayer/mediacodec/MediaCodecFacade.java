/* Stand-in for the ExoPlayer 2 engine's MediaCodecFacade hook of its MediaCodec renderers: the stand-in renderers decode nothing, so they call no member of it. */
package com.obmelia.android.exoplayer.mediacodec;

/**
 * A facade through which a MediaCodec renderer queues its input to the codec, so the owner can
 * decrypt or convert samples on the way. Set with the renderers' setMediaCodecFacade.
 */
public interface MediaCodecFacade {
}
