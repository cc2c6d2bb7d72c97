package com.obmelia.drmagent;

/**
 * Log levels of the DRM Agent, by rising severity. The native layer receives and reports the
 * ordinal.
 */
public enum DRMLogLevel {
	VERBOSE,
	DEBUG,
	INFO,
	WARNING,
	ERROR
}
