package com.obmelia.drmagent.internal;

/**
 * Filled by the native layer with a join domain challenge and the domain controller URL to send it
 * to.
 */
public class GenerateJoinDomainChallengeResponse {

	public String url;

	public byte[] challenge;
}
