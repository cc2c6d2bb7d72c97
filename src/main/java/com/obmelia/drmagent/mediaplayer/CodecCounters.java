package com.obmelia.drmagent.mediaplayer;

/**
 * Returns different types of codec counters (output buffers, rendered buffers, ...).
 * 
 * @see MediaPlayer#updateCodecCounters(CodecCounters)
 */
public class CodecCounters {
	/** Total number of input buffers. */
	public int mInputBufferCount;

	/** Total number of skipped output buffers. */
	public int mSkippedOutputBufferCount;

	/** Total amount of rendered output buffers. */
	public int mRenderedOutputBufferCount;

	/** Total amount of dropped output buffers. */
	public int mDroppedOutputBufferCount;

	/** Max amount of consecutive dropped output buffers. */
	public int mMaxConsecutiveDroppedOutputBufferCount;
	
	/** amount of times codec was initialized during media playback life cycle. */
	public int mCodecInitCount;
	
	/** amount of times codec was released during media playback life cycle. */
	public int mCodecReleaseCount;
}
