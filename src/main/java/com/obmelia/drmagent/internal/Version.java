package com.obmelia.drmagent.internal;

/**
 * Version of the agent, shown in the version information and sent in the user agent.
 */
public final class Version {

	public static final String AGENT_VERSION = "1.0";

	public static final String BUILD_DATE = "2026-12-17";

	private Version() {
	}
}
