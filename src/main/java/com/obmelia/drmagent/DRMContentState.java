package com.obmelia.drmagent;

/**
 * The life cycle states of a {@link DRMContent}.
 */
public enum DRMContentState {
	CLOSED,
	INITIALIZED,
	OPEN,
	DOWNLOADING,
	OPEN_AND_DOWNLOADING,
	CLOSING,
	RELEASING,
	RELEASED
}
