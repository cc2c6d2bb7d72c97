package com.obmelia.drmagent.internal;

/**
 * Filled by the native initializer with the version of the native core.
 */
public class CoreAgentInfo {

	public String version;

	public String buildDate;

	public String getVersion() {
		return version;
	}

	public String getBuildDate() {
		return buildDate;
	}
}
