package com.obmelia.drmagent.internal;

/**
 * Filled by the native layer with a leave domain challenge and the domain controller URL to send it
 * to.
 */
public class GenerateLeaveDomainChallengeResponse {

	public String url;

	public byte[] challenge;
}
