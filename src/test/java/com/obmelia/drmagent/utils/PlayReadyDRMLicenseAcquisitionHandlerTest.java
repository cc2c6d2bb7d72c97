/*
 * Runs PlayReadyDRMLicenseAcquisitionHandler against an in-process HTTP server on the loopback
 * interface, whose /license context records each request and always answers HTTP 500 with a SOAP
 * fault. The handler gets a DRMAgent proxy that answers only getDRMAgentConfiguration, with a
 * fixed user agent and a connection helper that records request types. Its processError and error
 * are overridden to log into soapErrors. The tests check what is posted and that the fault reaches
 * processError. They also check that a set rights issuer URL is used with its redirect followed,
 * and that a 404 surfaces as MediaNotFoundRetrievalException.
 */
package com.obmelia.drmagent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obmelia.drmagent.DRMAgent;
import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.HTTPConnectionHelper;
import com.obmelia.drmagent.PlayReadySoapError;
import com.obmelia.drmagent.exceptions.MediaNotFoundRetrievalException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The license acquisition handler's request and its error paths, against a loopback license server
 * stand-in that refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayReadyDRMLicenseAcquisitionHandlerTest {

	private HttpServer server;
	private String base;
	/**
	 * One entry per /license request: the method, the SOAPAction, Content-type and User-Agent
	 * header values, then the body, separated by spaces.
	 */
	private final List<String> received = new ArrayList<String>();
	private final List<HTTPConnectionHelper.RequestType> helperTypes = new ArrayList<HTTPConnectionHelper.RequestType>();
	/**
	 * Both callbacks write here: status codes as given and error messages with an error: prefix,
	 * so a test can tell which callback fired.
	 */
	private final List<String> soapErrors = new ArrayList<String>();
	private PlayReadyDRMLicenseAcquisitionHandler handler;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/license", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buffer = new byte[4096];
			int n;
			// Reads the whole request body before replying.
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("SOAPAction") + " "
					+ exchange.getRequestHeaders().getFirst("Content-type") + " "
					+ exchange.getRequestHeaders().getFirst("User-Agent") + " " + body.toString("UTF-8"));
			byte[] fault = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
					+ "<faultstring>Denied</faultstring><detail><Exception><StatusCode>0x8004C600</StatusCode></Exception>"
					+ "</detail></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			// A fixed-length 500 response that carries the fault body.
			exchange.sendResponseHeaders(500, fault.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(fault);
			}
		});
		server.start();

		final DRMAgentConfiguration configuration = new DRMAgentConfiguration();
		configuration.setUserAgent("agent-test/1.0");
		configuration.setHttpConnectionHelper(new HTTPConnectionHelper() {
			@Override
			public URL rewriteURL(RequestType requestType, URL url) {
				return url;
			}

			@Override
			public void addHeaders(RequestType requestType, URL url, Map<String, List<String>> headers) {
				helperTypes.add(requestType);
			}

			@Override
			public void setupClient(HttpURLConnection connection, URL url) {
			}

			@Override
			public void processHeaders(RequestType requestType, URL url, Map<String, List<String>> headers) {
			}
		});
		// Any agent method other than getDRMAgentConfiguration throws, so the handler may use only
		// the configuration.
		DRMAgent agent = (DRMAgent) Proxy.newProxyInstance(DRMAgent.class.getClassLoader(), new Class<?>[] { DRMAgent.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getDRMAgentConfiguration")) {
						return configuration;
					}
					throw new UnsupportedOperationException(method.getName());
				});
		// processError and error are overridden to record what reaches them.
		handler = new PlayReadyDRMLicenseAcquisitionHandler(agent) {
			@Override
			protected void processError(PlayReadySoapError error) {
				soapErrors.add(error.getStatusCode());
			}

			@Override
			protected void error(String message, Exception exception) {
				soapErrors.add("error: " + message);
			}
		};
	}

	@After
	public void tearDown() {
		// Stops at once so each test's server releases its port.
		server.stop(0);
	}

	@Test
	public void requestIsPostedAndTheSoapFaultIsProcessed() throws Exception {
		handler.acquireLicense(null, new URL(base + "/license"), "<challenge/>");

		assertEquals(1, received.size());
		// A POST with the AcquireLicense SOAPAction, a text/xml content type, the configured user
		// agent and the challenge unchanged as the body.
		assertEquals("POST http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense text/xml agent-test/1.0 <challenge/>",
				received.get(0));
		// the connection helper is told what the request is
		assertEquals(HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACQUISITION, helperTypes.get(0));
		// the refusal is parsed, and not taken for a domain join
		assertEquals(1, soapErrors.size());
		// The status code reaches processError in lower case, although the server sent it in upper
		// case.
		assertEquals("0x8004c600", soapErrors.get(0));
	}

	@Test
	public void redirectFromTheSetRightsIssuerIsFollowed() throws Exception {
		final List<String> moved = new ArrayList<String>();
		server.createContext("/moved", exchange -> {
			moved.add(exchange.getRequestMethod());
			// a second request here would be a loop: it is refused
			exchange.getResponseHeaders().add("Location", base + "/license");
			// A 302 on the first hit; a length of -1 means no response body.
			exchange.sendResponseHeaders(moved.size() == 1 ? 302 : 404, -1);
			exchange.close();
		});
		// The rights issuer URL replaces the URL passed to acquireLicense: /nothing-here would
		// answer 404, yet no exception follows.
		handler.setRightsIssuerURL(new URL(base + "/moved"));
		handler.acquireLicense(null, new URL(base + "/nothing-here"), "<challenge/>");

		// One hit on /moved; then the redirected POST reaches /license once and its fault is
		// processed.
		assertEquals(1, moved.size());
		assertEquals(1, received.size());
		assertEquals(1, soapErrors.size());
		assertEquals("0x8004c600", soapErrors.get(0));
	}

	@Test
	public void missingLicenseServerIsRethrown() throws Exception {
		// No context is registered for this path, so the server answers 404.
		URL missing = new URL(base + "/nothing-here");
		try {
			handler.acquireLicense(null, missing, "<challenge/>");
			fail("a 404 must reach the caller");
		} catch (MediaNotFoundRetrievalException e) {
			assertEquals(HttpURLConnection.HTTP_NOT_FOUND, e.getHttpStatusCode());
			assertEquals(missing, e.getUrl());
			assertNull(e.getContent());
		}
		// The 404 goes only to the caller: neither processError nor error recorded anything.
		assertEquals(0, soapErrors.size());
	}
}
