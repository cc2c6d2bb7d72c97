/*
 * Stand-in for the absent native core of the DRM agent (libdrmagent_downloadable_jni): the state
 * kept by the native content calls that ShadowDRMContentImpl and ShadowDRMAgentNativeBridge
 * implement. It verifies no activation data, so the agent itself never initializes (see
 * ShadowDRMAgentNativeBridge.nativeInitializeAgent).
 */
package nativecore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NativeCore {

	/** Native error: the input is not DRM protected content. */
	static final int ERROR_NOT_PROTECTED = -13;
	/** Native error: the entitlement could not be processed. */
	static final int ERROR_ENTITLEMENT_PROCESSING = -45;

	private static final Pattern KID = Pattern.compile("<KID>\\s*([^<\\s]+)\\s*</KID>");
	private static final Pattern LA_URL = Pattern.compile("<LA_URL>\\s*([^<\\s]+)\\s*</LA_URL>");
	/** The domain controller a join request's data or a domain certificate names. */
	private static final Pattern DOMAIN_CONTROLLER_URL = Pattern.compile(
			"<DomainControllerURL>\\s*([^<\\s]+)\\s*</DomainControllerURL>");

	/** A content header opened through nativeInitializeFromBytes. */
	static final class Header {
		final String xml;
		final String keyId;
		final String licenseUrl;

		Header(String xml, String keyId, String licenseUrl) {
			this.xml = xml;
			this.keyId = keyId;
			this.licenseUrl = licenseUrl;
		}
	}

	private static final Map<Long, Header> handles = new HashMap<Long, Header>();
	/** Key ids with an installed license. */
	private static final Set<String> rights = new HashSet<String>();
	private static long nextHandle = 1;
	static int lastError = 0;

	private NativeCore() {
	}

	static synchronized void reset() {
		handles.clear();
		rights.clear();
		nextHandle = 1;
		lastError = 0;
	}

	/**
	 * Opens a PlayReady header (a PlayReady object or a bare WRMHEADER), 0 if it names no key id.
	 */
	static synchronized long open(byte[] headerData) {
		String xml = headerXml(headerData);
		Matcher kid = KID.matcher(xml);
		if (!kid.find()) {
			lastError = ERROR_NOT_PROTECTED;
			return 0;
		}
		Matcher laUrl = LA_URL.matcher(xml);
		long handle = nextHandle++;
		handles.put(handle, new Header(xml, kid.group(1), laUrl.find() ? laUrl.group(1) : null));
		return handle;
	}

	static synchronized Header header(long handle) {
		return handles.get(handle);
	}

	static synchronized void close(long handle) {
		handles.remove(handle);
	}

	static synchronized boolean hasRights(String keyId) {
		return rights.contains(keyId);
	}

	static synchronized void deleteRights(String keyId) {
		rights.remove(keyId);
	}

	static synchronized void clearRights() {
		rights.clear();
	}

	/**
	 * Installs a license response: every KID of an AcquireLicenseResponse gets rights. Anything
	 * else (a SOAP fault, other data) is refused.
	 */
	static synchronized boolean installLicense(byte[] response) {
		String text = new String(response, StandardCharsets.UTF_8);
		if (!text.contains("AcquireLicenseResponse") || text.contains("Fault>")) {
			lastError = ERROR_ENTITLEMENT_PROCESSING;
			return false;
		}
		Matcher kid = KID.matcher(text);
		boolean found = false;
		while (kid.find()) {
			rights.add(kid.group(1));
			found = true;
		}
		if (!found) {
			lastError = ERROR_ENTITLEMENT_PROCESSING;
		}
		return found;
	}

	/**
	 * A SOAP AcquireLicense challenge carrying the content header, and the custom data if any.
	 */
	static String challenge(Header header, String customData) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
				.append("<AcquireLicense xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\"><challenge><Challenge><LA>")
				.append("<ContentHeader>").append(header.xml).append("</ContentHeader>");
		if (customData != null) {
			sb.append("<CustomData>").append(customData).append("</CustomData>");
		}
		sb.append("</LA></Challenge></challenge></AcquireLicense></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/**
	 * The domain controller URL that the data names; refused when it names none.
	 */
	static String domainControllerUrl(byte[] data) {
		Matcher url = DOMAIN_CONTROLLER_URL.matcher(new String(data, StandardCharsets.UTF_8));
		if (!url.find()) {
			lastError = ERROR_ENTITLEMENT_PROCESSING;
			throw new IllegalArgumentException("No domain controller named in the domain data");
		}
		return url.group(1);
	}

	/**
	 * A SOAP JoinDomain or LeaveDomain challenge carrying the request data (Base64), and the custom
	 * data if any.
	 */
	static byte[] domainChallenge(String action, byte[] data, String customData) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
				.append("<").append(action).append(" xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\"><challenge><Challenge><Domain>")
				.append("<Data>").append(Base64.getEncoder().encodeToString(data)).append("</Data>");
		if (customData != null) {
			sb.append("<CustomData>").append(customData).append("</CustomData>");
		}
		sb.append("</Domain></Challenge></challenge></").append(action).append("></soap:Body></soap:Envelope>");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String headerXml(byte[] data) {
		if (data.length >= 10) {
			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			int length = buffer.getInt();
			if (length == data.length) {
				int records = buffer.getShort() & 0xFFFF;
				for (int i = 0; i < records && buffer.remaining() >= 4; i++) {
					int type = buffer.getShort() & 0xFFFF;
					int recordLength = buffer.getShort() & 0xFFFF;
					if (recordLength > buffer.remaining()) {
						break;
					}
					byte[] record = new byte[recordLength];
					buffer.get(record);
					if (type == 1) {
						return stripBom(new String(record, StandardCharsets.UTF_16LE));
					}
				}
				return "";
			}
		}
		if (data.length >= 2 && data[1] == 0) {
			return stripBom(new String(data, StandardCharsets.UTF_16LE));
		}
		return stripBom(new String(data, StandardCharsets.UTF_8));
	}

	private static String stripBom(String text) {
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}
}
