package com.obmelia.drmagent;

/**
 * Filled by the native layer with a domain the device has joined: the domain id and the domain
 * certificate, both Base64 encoded, as a leave domain challenge takes them.
 */
public class DomainInformation {

	public String domainId;

	public String domainCertificate;
}
