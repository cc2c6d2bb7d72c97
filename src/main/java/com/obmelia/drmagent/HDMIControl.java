package com.obmelia.drmagent;

/**
 * What to do with the HDMI output while protected content plays. The order of the constants
 * follows the application's hdmi_control_values array, whose entries index values().
 */
public enum HDMIControl {
	HDMI_ENABLED(true),
	HDMI_DISABLED(false);

	private final boolean mOutputEnabled;

	HDMIControl(boolean outputEnabled) {
		mOutputEnabled = outputEnabled;
	}

	/**
	 * @return true if the HDMI output stays enabled.
	 */
	public boolean isOutputEnabled() {
		return mOutputEnabled;
	}
}
