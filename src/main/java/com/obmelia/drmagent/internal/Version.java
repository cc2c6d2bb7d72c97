package com.obmelia.drmagent.internal;

/**
 * Version of the agent, shown in the version information.
 * <p>
 * ${agent.version} and ${agent.build.date} are placeholders meant to be replaced at build time;
 * unless replaced, the literal placeholder text is shown.
 */
public final class Version {

	public static final String AGENT_VERSION = "${agent.version}";

	public static final String BUILD_DATE = "${agent.build.date}";

	private Version() {
	}
}
