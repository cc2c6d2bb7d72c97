package com.obmelia.drmagent.internal;

/**
 * The player engines the agent can work with. The name is the one given in
 * {@link com.obmelia.drmagent.DRMAgentConfiguration} (e.g. "EXOPLAYER").
 */
public enum PlayerEngineType {
	/**
	 * Player of the native layer: the content is set up natively and played from the URI that
	 * {@link com.obmelia.drmagent.DRMContent#open()} returns.
	 */
	NEXPLAYER(0, false),
	/**
	 * Player on the Java side, handed out by
	 * {@link com.obmelia.drmagent.DRMContent#retrieveMediaPlayer(android.content.Context)}.
	 */
	EXOPLAYER(1, true);

	private final int mNativeValue;
	private final boolean mNativePlayer;

	PlayerEngineType(int nativeValue, boolean nativePlayer) {
		mNativeValue = nativeValue;
		mNativePlayer = nativePlayer;
	}

	/**
	 * @return the value the native layer uses for this engine.
	 */
	public int getNativeValue() {
		return mNativeValue;
	}

	/**
	 * @return true if the engine is a media player of the agent itself, reached through
	 *         retrieveMediaPlayer rather than open; false for null.
	 */
	public static boolean isNativePlayer(PlayerEngineType type) {
		return type != null && type.mNativePlayer;
	}
}
