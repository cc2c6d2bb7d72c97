/*
 * Performs PlayReady entitlement exchanges over plain HTTP. Each of the four protocol operations
 * builds a fresh header map with its SOAPAction URI and a text/xml content type and hands it to
 * postRequest, which POSTs the request data to the request's server URL and stores the response
 * bytes in the EntitlementResponse. Every failure is reported as DRMError.IO_ERROR instead of
 * being thrown. getRequest offers a GET variant with similar response handling, and cancellation
 * is a no-op.
 */
package com.obmelia.drm.android.reference.entitlements;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.entitlements.EntitlementRequest;
import com.obmelia.drmagent.entitlements.EntitlementResponse;
import com.obmelia.drmagent.entitlements.PlayReadyEntitlementDelegate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>This is a simple PlayReadyEntitlementDelegate implementation that will fire off the request detailed
 * in the entitlement request and return the response data in the entitlement response.</p>
 *
 */
public class SamplePlayReadyEntitlementDelegate implements PlayReadyEntitlementDelegate {

	/**
	 * The SOAPAction header tells the PlayReady server which protocol operation the XML body
	 * carries; each operation sends one of these four.
	 */
	private static final String PR_SOAPACTION_ACQUIRE_LICENSE = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense";
	private static final String PR_SOAPACTION_ACK_LICENSE = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcknowledgeLicense";
	private static final String PR_SOAPACTION_JOIN = "http://schemas.microsoft.com/DRM/2007/03/protocols/JoinDomain";
	private static final String PR_SOAPACTION_LEAVE = "http://schemas.microsoft.com/DRM/2007/03/protocols/LeaveDomain";

	@Override
	public DRMError acquireLicense(DRMContent content, EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse) {
	    Map<String, String> headers = new HashMap<String, String>();
	    headers.put("SOAPAction", PR_SOAPACTION_ACQUIRE_LICENSE);
	    headers.put("Content-type", "text/xml");
	    return postRequest(entitlementRequest, entitlementResponse, headers);
	}

	@Override
	public DRMError acknowledgeLicense(DRMContent content, EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse) {
	    Map<String, String> headers = new HashMap<String, String>();
	    headers.put("SOAPAction", PR_SOAPACTION_ACK_LICENSE);
	    headers.put("Content-type", "text/xml");
	    return postRequest(entitlementRequest, entitlementResponse, headers);
	}

	@Override
	public DRMError joinDomain(EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse) {
	    Map<String, String> headers = new HashMap<String, String>();
	    headers.put("SOAPAction", PR_SOAPACTION_JOIN);
	    headers.put("Content-type", "text/xml");
	    return postRequest(entitlementRequest, entitlementResponse, headers);
	}

	@Override
	public DRMError leaveDomain(EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse) {
	    Map<String, String> headers = new HashMap<String, String>();
	    headers.put("SOAPAction", PR_SOAPACTION_LEAVE);
	    headers.put("Content-type", "text/xml");
	    return postRequest(entitlementRequest, entitlementResponse, headers);
	}

	@Override
	public void cancelEntitlementRequest() {
		//Not used in this implementation
	}

	/**
	 * Issues a GET to the request's server URL, sending no request data, and stores the whole body
	 * in the response. Because getResponseCode's result is ignored and getInputStream throws for
	 * error statuses, any HTTP error reaches the catch blocks and becomes IO_ERROR.
	 */
	public DRMError getRequest(EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse, Map<String, String> headers) {
		HttpURLConnection connection = null;
		try {
		    URL url = new URL(entitlementRequest.getServerURL());
		    connection = (HttpURLConnection) url.openConnection();
		    connection.setRequestMethod("GET");
		    connection.setDoInput(true);
		    connection.setDoOutput(false);
		    // A null or empty map just means no extra headers are added.
		    if (headers != null && !headers.isEmpty()) {
		        for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String name = entry.getKey();
                    String value = entry.getValue();
		            connection.addRequestProperty(name, value);
		        }
		    }
		    connection.connect();
		} catch (IOException e) {
		    return DRMError.IO_ERROR;
		} catch (Exception e) {
		    return DRMError.IO_ERROR;
		}

		try {
		    connection.getResponseCode();
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    InputStream is = connection.getInputStream();
		    try {
		    		// Reads in 16 KB chunks until read returns -1, buffering the entire body in
		    		// memory before handing it over.
		    		byte[] buffer = new byte[16384];
		    		int read = is.read(buffer, 0, buffer.length);
		    		while (read != -1) {
		    			baos.write(buffer, 0, read);
		    			read = is.read(buffer, 0, buffer.length);
		    		}
		    		baos.flush();
		    		baos.close();
		        entitlementResponse.setEntitlementResponseData(baos.toByteArray());
		    } finally {
		        is.close();
		    }
		    return DRMError.SUCCESS;
		} catch (IOException e) {
		    return DRMError.IO_ERROR;
		} catch (Exception e) {
		    return DRMError.IO_ERROR;
		} finally {
		    // Runs on the success path and after any read error, so the connection is released
		    // once the response is consumed.
		    connection.disconnect();
		}
	}

	public DRMError postRequest(EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse, Map<String, String> headers) {
		// Null request data means a body-less POST; doOutput is enabled only when there is
		// something to write.
		boolean hasPostData = entitlementRequest.getEntitlementRequestData() != null;

		HttpURLConnection connection = null;
		try {
		    URL url = new URL(entitlementRequest.getServerURL());
		    connection = (HttpURLConnection) url.openConnection();
		    connection.setRequestMethod("POST");
		    connection.setDoInput(true);
		    connection.setDoOutput(hasPostData);
		    if (headers != null && !headers.isEmpty()) {
					for (Map.Entry<String, String> entry : headers.entrySet()) {
						String name = entry.getKey();
						String value = entry.getValue();
						connection.addRequestProperty(name, value);
					}
		    }
		    // Request method, doOutput and headers must all be set before connect, after which the
		    // connection rejects changes.
		    connection.connect();
		} catch (IOException e) {
		    return DRMError.IO_ERROR;
		} catch (Exception e) {
		    return DRMError.IO_ERROR;
		}

		try {

			//Send the entitlement request data, if any
			if (hasPostData) {
				// The body must be written before getResponseCode below, since asking for the
				// status completes the request.
				OutputStream os = connection.getOutputStream();
				os.write(entitlementRequest.getEntitlementRequestData());
				os.flush();
				os.close();
			}

		    //Read the response body on 200/204 and the error body on 500; any other status is an error
		    InputStream is = null;
		    // For example, 200 or 204 reads the normal body, 500 reads the error body and still
		    // returns SUCCESS with the server's fault bytes as response data, and 404 returns
		    // IO_ERROR without reading anything. If a 500 carries no body, getErrorStream yields
		    // null and the read fails into IO_ERROR.
		    int responseCode = connection.getResponseCode();
			if (responseCode == 200 || responseCode == 204) {
			is = connection.getInputStream();
			}
			else if (responseCode == 500) {
			is = connection.getErrorStream();
		    } else {
		        // Returning from inside the try still runs the finally block, so the connection is
		        // disconnected.
		        return DRMError.IO_ERROR;
		    }
		    try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			int read = is.read(buffer, 0, buffer.length);
			while (read != -1) {
		    		baos.write(buffer, 0, read);
		    		read = is.read(buffer, 0, buffer.length);
			}
			baos.flush();
			baos.close();
		        // Response data is set only after the full body is read; a failure part way leaves
		        // the response untouched.
		        entitlementResponse.setEntitlementResponseData(baos.toByteArray());
		    } finally {
		        is.close();
		    }
		    return DRMError.SUCCESS;
		} catch (IOException e) {
		    return DRMError.IO_ERROR;
		} catch (Exception e) {
		    return DRMError.IO_ERROR;
		} finally {
		    connection.disconnect();
		}
	}
}
