/*
 * Exercises DRMAgentImpl and DRMContentImpl against a local HttpServer on a loopback port. It
 * serves a clear and a protected HLS playlist pair and a license endpoint that answers every
 * request with a SOAP fault; one test adds a domain endpoint. Each test creates content from the
 * served URIs and checks rights, the license and domain requests recorded by the server, player
 * retrieval, HDMI receiver registration and the root check. Key handle counting and lock order are
 * checked by reading private fields reflectively, and the byte buffer pool is checked directly.
 * The server is stopped after each test.
 */
package com.obmelia.drmagent.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obmelia.drm.android.reference.entitlements.SamplePlayReadyEntitlementDelegate;
import com.obmelia.drmagent.DRMAgentConfiguration;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.DRMContentListener;
import com.obmelia.drmagent.DRMContentState;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMMetaData;
import com.obmelia.drmagent.DRMRights;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.DomainInformation;
import com.obmelia.drmagent.HDMIControl;
import com.obmelia.drmagent.InstallEntitlementRequest;
import com.obmelia.drmagent.InstallEntitlementResponse;
import com.obmelia.drmagent.JoinDomainRequest;
import com.obmelia.drmagent.SecureDeviceResult;
import com.obmelia.drmagent.internal.exoplayer.ExoPlayerMediaPlayer;
import com.obmelia.drmagent.internal.pool.ByteBufferObjectPool;
import com.obmelia.drmagent.internal.pool.ObjectPool;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The agent behind the activation check: content creation for HLS, rights, license acquisition
 * and the media player. The test starts past the check (the native stand-in refuses every
 * activation) by marking the agent initialized.
 */
@RunWith(RobolectricTestRunner.class)
public class DRMAgentImplTest {

	/**
	 * Public so other tests can reuse it. The header carries this key id, and it is expected back
	 * as content metadata and inside the license request.
	 */
	public static final String KID = "AAECAwQFBgcICQoLDA0ODw==";

	private HttpServer server;
	private String base;
	/**
	 * Synchronized because the server's handler thread adds entries while the test thread reads
	 * them.
	 */
	private final List<String> licenseRequests = Collections.synchronizedList(new ArrayList<String>());
	private Context context;
	private DRMAgentImpl agent;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The header object for the protected media playlist is encoded as base64 and carries this
		// server's license path as its license URL.
		String header = Base64.getEncoder().encodeToString(playReadyObject(KID, base + "/license"));
		// The clear and protected content share the same master; their media playlists differ only
		// by the header tag.
		serve("/clear/master.m3u8", master());
		serve("/clear/v.m3u8", media(""));
		serve("/pr/master.m3u8", master());
		serve("/pr/v.m3u8", media("#EXT-X-PLAYREADYHEADER:" + header + "\n"));
		// the license server stand-in refuses every request with a SOAP fault
		server.createContext("/license", exchange -> {
			// Records the SOAPAction header and the body joined by a newline, so tests can check
			// the action with startsWith and the body with contains.
			licenseRequests.add(exchange.getRequestHeaders().getFirst("SOAPAction") + "\n" + read(exchange.getRequestBody()));
			respond(exchange, 500, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
					+ "<faultcode>soap:Server</faultcode><faultstring>Access denied</faultstring></soap:Fault></soap:Body></soap:Envelope>");
		});
		server.start();

		context = RuntimeEnvironment.getApplication();
		DRMAgentConfiguration configuration = new DRMAgentConfiguration();
		agent = InitialisedAgent.create(configuration);
	}

	@After
	public void tearDown() {
		// Stops at once, with no delay for open exchanges.
		server.stop(0);
	}

	@Test
	public void cleartextHlsContent() {
		DRMContent content = agent.getDRMContent(URI.create(base + "/clear/master.m3u8"),
				DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.CLEARTEXT);
		assertFalse(content.isProtected());
		assertEquals(DRMRights.DRMRightsType.VALID, content.getDRMRights().getDRMRightsType());
		List<DRMContent.VideoQualityLevel> levels = content.getVideoQualityLevels();
		// The master lists a single variant, so exactly one level is expected.
		assertEquals(1, levels.size());
		assertFalse(content.isLive());
		// a level given twice is selected once
		content.setVideoQualityLevels(Arrays.asList(levels.get(0), levels.get(0)));
		assertEquals(levels, content.getSelectedVideoQualityLevels());
	}

	@Test
	public void playReadyHlsContentReadsItsHeader() {
		DRMContentImpl content = playReadyContent();
		// The content id and license URL are read back from the header tag served in the media
		// playlist.
		assertEquals(KID, content.getMetaData(DRMMetaData.CONTENT_ID));
		assertEquals(base + "/license", content.getLicenseAcquisitionUrl());
		// No license has been installed yet, so the protected content starts without rights.
		assertEquals(DRMRights.DRMRightsType.NO_RIGHTS, content.getDRMRights().getDRMRightsType());
	}

	@Test
	public void rightsQueryAndDelete() {
		DRMContentImpl content = playReadyContent();
		// The license response names the same key id as the content's header, which is what turns
		// its rights to VALID.
		InstallEntitlementResponse response = agent.installEntitlement(new InstallEntitlementRequest(
				InstallEntitlementRequest.InstallEntitlementRequestType.PR_LICENSE_RESPONSE,
				("<AcquireLicenseResponse><KID>" + KID + "</KID></AcquireLicenseResponse>").getBytes(StandardCharsets.UTF_8)));
		assertEquals(InstallEntitlementResponse.InstallEntitlementResponseType.SUCCESS,
				response.getInstallEntitlementResponseType());
		assertEquals(DRMRights.DRMRightsType.VALID, content.getDRMRights().getDRMRightsType());

		content.deleteRights();
		// After deleteRights the cached rights report NO_RIGHTS as well.
		assertEquals(DRMRights.DRMRightsType.NO_RIGHTS, content.getCachedDRMRights().getDRMRightsType());
	}

	@Test
	public void refusedLicenseAcquisitionReachesTheContentListener() throws Exception {
		DRMContentImpl content = playReadyContent();
		// The custom data must reach the license server as a CustomData element in the request
		// body.
		content.setCustomData("token-1");
		// the delegate is set on the agent only: the content falls back to it
		agent.setEntitlementDelegate(new SamplePlayReadyEntitlementDelegate());
		final List<Object> events = new ArrayList<Object>();
		content.setDRMContentListener(new DRMContentListener() {
			@Override
			public void licenseAcquisitionInitiated(DRMContent drmContent) {
				events.add("initiated");
			}

			@Override
			public void licenseAcquisitionCompleted(DRMContent drmContent, DRMError drmError) {
				events.add(drmError);
			}

			@Override
			public void error(DRMContent drmContent, DRMError drmError) {
				events.add("error " + drmError);
			}
		});

		// Waits up to 20 seconds for the acquisition result, then runs the main looper so any
		// listener callbacks queued there run before the events are checked.
		DRMError result = content.acquireRightsAsync(null).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		// The server's SOAP fault comes back as ENTITLEMENT_PROCESSING_ERROR, both as the future's
		// result and in the completed callback.
		assertEquals(DRMError.ENTITLEMENT_PROCESSING_ERROR, result);
		// Exactly two events means error() was never called. A single recorded request means the
		// acquisition was not retried.
		assertEquals(2, events.size());
		assertEquals("initiated", events.get(0));
		assertEquals(DRMError.ENTITLEMENT_PROCESSING_ERROR, events.get(1));
		assertEquals(1, licenseRequests.size());
		String request = licenseRequests.get(0);
		assertTrue(request, request.startsWith("http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\n"));
		assertTrue(request, request.contains("<KID>" + KID + "</KID>"));
		assertTrue(request, request.contains("<CustomData>token-1</CustomData>"));
		// The pending flag is cleared after a failed acquisition, and no rights are cached.
		assertFalse(content.isAquireRightsPending());
		assertEquals(DRMRights.DRMRightsType.NO_RIGHTS, content.getCachedDRMRights().getDRMRightsType());
	}

	@Test
	public void retrieveMediaPlayerReturnsTheAgentsPlayer() {
		DRMContent content = agent.getDRMContent(URI.create(base + "/clear/master.m3u8"),
				DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.CLEARTEXT);
		// HDMI control is set before the player is retrieved, so the content registers its
		// receiver while it is open.
		agent.setHDMIControl(HDMIControl.HDMI_DISABLED);
		MediaPlayer player = content.retrieveMediaPlayer(context);
		assertNotNull(player);
		assertTrue(player instanceof ExoPlayerMediaPlayer);
		// A second retrieval returns the same instance rather than a new player.
		assertSame(player, content.retrieveMediaPlayer(context));
		// the HDMI control listens while the content is open
		assertTrue(hdmiReceiverRegistered());
		// the player's thread ends with the player, which the content leaves to its user
		player.stop();
		player.release();
		// Releasing the content unregisters the HDMI receiver.
		content.release();
		assertFalse(hdmiReceiverRegistered());
	}

	@Test
	public void joinAndLeaveDomainReachTheDomainServerAndReturnItsRefusal() {
		final List<String> domainRequests = Collections.synchronizedList(new ArrayList<String>());
		// This test alone adds a domain endpoint, which answers both calls with a SOAP fault.
		server.createContext("/domain", exchange -> {
			domainRequests.add(exchange.getRequestHeaders().getFirst("SOAPAction") + "\n" + read(exchange.getRequestBody()));
			respond(exchange, 500, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
					+ "<faultstring>Domain refused</faultstring></soap:Fault></soap:Body></soap:Envelope>");
		});
		agent.setEntitlementDelegate(new SamplePlayReadyEntitlementDelegate());
		// The controller URL element goes inside the join request. Its text, base64 encoded, also
		// serves as the domain certificate, so the leave request expects the same /domain
		// endpoint.
		String controller = "<DomainControllerURL>" + base + "/domain</DomainControllerURL>";
		JoinDomainRequest join = new JoinDomainRequest(("<Domain>" + controller + "</Domain>").getBytes(StandardCharsets.UTF_8));
		join.setCustomData("account-1");
		DomainInformation domain = new DomainInformation();
		domain.domainId = Base64.getEncoder().encodeToString("domain-1".getBytes(StandardCharsets.UTF_8));
		domain.domainCertificate = Base64.getEncoder().encodeToString(controller.getBytes(StandardCharsets.UTF_8));

		// Each call must throw a DRMAgentException, whose error refusal returns.
		assertEquals(DRMError.ENTITLEMENT_PROCESSING_ERROR, refusal(() -> agent.joinDomain(join)));
		assertEquals(DRMError.ENTITLEMENT_PROCESSING_ERROR, refusal(() -> agent.leaveDomain(domain)));
		// Two requests in order: the join carrying the custom data, then the leave carrying the
		// domain id in a Data element.
		assertEquals(2, domainRequests.size());
		assertTrue(domainRequests.get(0), domainRequests.get(0).startsWith("http://schemas.microsoft.com/DRM/2007/03/protocols/JoinDomain\n"));
		assertTrue(domainRequests.get(0), domainRequests.get(0).contains("<CustomData>account-1</CustomData>"));
		assertTrue(domainRequests.get(1), domainRequests.get(1).startsWith("http://schemas.microsoft.com/DRM/2007/03/protocols/LeaveDomain\n"));
		assertTrue(domainRequests.get(1), domainRequests.get(1).contains("<Data>" + domain.domainId + "</Data>"));
	}

	@Test
	public void secureDeviceCheckFollowsTheRootCheck() throws Exception {
		// Points the native library directory at the built library, as the init test does.
		context.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
		File folder = Files.createTempDirectory("su-folder").toFile();
		File su = new File(folder, "su");
		// The property names the folder searched for su, so the test can make the device look
		// rooted by creating a file in a temporary folder.
		System.setProperty("dasland.su.folders", folder.getPath());
		try {
			// Before su exists, the device passes and no report is produced.
			SecureDeviceResult clean = agent.performSecureDeviceCheck();
			assertTrue(clean.toString(), clean.isSecureDevice());
			assertNull(clean.mRootCheckReport);

			// An empty su file is enough to fail the executable check. The other checks still
			// pass, and the report names the file's path.
			assertTrue(su.createNewFile());
			SecureDeviceResult rooted = agent.performSecureDeviceCheck();
			assertFalse(rooted.isSecureDevice());
			assertTrue(rooted.mExecutableCheckFailed);
			assertFalse(rooted.mPropertyCheckFailed || rooted.mFileSystemCheckFailed || rooted.mMemoryCheckFailed);
			// Play Services are missing, so SafetyNet could not attest
			assertEquals(SecureDeviceResult.SafetyNetCheckResult.UNKNOWN, rooted.mSafetyNetCheckStatus);
			assertTrue(rooted.mBlackListedJavaPackages.isEmpty());
			assertTrue(new String(rooted.mRootCheckReport, StandardCharsets.UTF_8).contains(su.getPath()));
		} finally {
			// Clears the property and removes the files so later root checks in the same process
			// see a clean setup.
			System.clearProperty("dasland.su.folders");
			su.delete();
			folder.delete();
		}
	}

	@Test
	public void releaseClosesTheHandleOfEachKey() throws Exception {
		// The counter is static, so it is read with a null instance. The baseline is captured
		// first because earlier tests may leave handles open.
		AtomicInteger handles = (AtomicInteger) field(null, "activeHandleCount");
		int before = handles.get();
		// two headers with their own keys, and no manifest
		DRMContentImpl content = new DRMContentImpl(URI.create(base + "/pr/master.m3u8"), DRMScheme.PLAYREADY,
				DRMContentFormat.HTTP_LIVE_STREAMING, Arrays.asList(new DRMHeaderInfo(playReadyObject(KID, base + "/license")),
						new DRMHeaderInfo(playReadyObject("EBESExQVFhcYGRobHB0eHw==", base + "/license"))));
		// The agent must be set before ensureInitialized. Opening the content then adds one handle
		// per header, two here.
		content.setAgent(agent);
		content.ensureInitialized();
		assertEquals(before + 2, handles.get());

		// Release must close both handles, bringing the count back to the baseline, and leave the
		// content in RELEASED.
		content.release();
		assertEquals(before, handles.get());
		assertEquals(DRMContentState.RELEASED, content.getDRMContentState());
	}

	@Test
	public void failedOpenOfTheMediaPlayerFreesTheSessionLock() throws Exception {
		// a header that names no key id cannot be opened
		DRMContentImpl content = new DRMContentImpl(URI.create(base + "/pr/master.m3u8"), DRMScheme.PLAYREADY,
				DRMContentFormat.HTTP_LIVE_STREAMING, Arrays.asList(new DRMHeaderInfo(playReadyObject("", base + "/license"))));
		// The player type is set explicitly because this content is built directly rather than
		// through the agent.
		content.setAgent(agent);
		content.setPlayerType(PlayerEngineType.EXOPLAYER);
		try {
			// The header with an empty key id makes the open fail with INVALID_PARAMETER.
			content.retrieveMediaPlayer(context);
			fail("the header cannot be opened");
		} catch (DRMAgentException e) {
			assertEquals(DRMError.INVALID_PARAMETER, e.getDRMError());
		}
		// sessionLock is static. After the failed open, the calling thread must no longer hold it,
		// or later player retrievals would be blocked.
		assertFalse(((ReentrantLock) field(null, "sessionLock")).isHeldByCurrentThread());
	}

	@Test
	public void releaseMediaPlayerWaitsForTheSessionLockFirst() throws Exception {
		DRMContentImpl content = playReadyContent();
		content.ensureInitialized();
		// sessionLock is static and shared by all content; playerLock belongs to this content.
		ReentrantLock session = (ReentrantLock) field(null, "sessionLock");
		ReentrantLock player = (ReentrantLock) field(content, "playerLock");
		Thread releaser = new Thread(content::releaseMediaPlayer);
		// The test takes the session lock first, so releaseMediaPlayer on the other thread must
		// block on it.
		session.lock();
		try {
			releaser.start();
			// Polls up to 500 times at 10 ms, about 5 seconds, until the releaser is queued on the
			// session lock.
			for (int i = 0; i < 500 && !session.hasQueuedThread(releaser); i++) {
				Thread.sleep(10);
			}
			// While the releaser is queued on the session lock it must not yet hold the player
			// lock, so it takes the two locks in the same order as retrieveMediaPlayer.
			assertTrue(session.hasQueuedThread(releaser));
			// retrieveMediaPlayer takes the player lock while it holds the session lock
			assertFalse(player.isLocked());
		} finally {
			// Unlocking lets the releaser finish; the join waits at most 10 seconds.
			session.unlock();
		}
		releaser.join(10000);
	}

	@Test
	public void byteBufferPoolReusesABufferAcquiredWithoutASize() {
		// A buffer acquired without a size is released and acquired again. Its limit must equal
		// defaultCapacity, and it is released at the end so the pool is left as found.
		ByteBufferObjectPool pool = ObjectPool.getByteBufferObjectPool();
		pool.releaseObject(pool.acquireObject());
		ByteBuffer buffer = pool.acquireObject();
		assertEquals(ByteBufferObjectPool.defaultCapacity, buffer.limit());
		pool.releaseObject(buffer);
	}

	/**
	 * Reads a declared field of DRMContentImpl reflectively; a null content reads a static field.
	 */
	private static Object field(DRMContentImpl content, String name) throws Exception {
		Field field = DRMContentImpl.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(content);
	}

	/**
	 * fail throws an AssertionError that this catch does not take, so a call that succeeds fails
	 * the test; only a DRMAgentException yields an error.
	 */
	private static DRMError refusal(Runnable call) {
		try {
			call.run();
			fail("the domain server refuses");
			return null;
		} catch (DRMAgentException e) {
			return e.getDRMError();
		}
	}

	/**
	 * Searches the receivers registered with the Robolectric application for one whose filter has
	 * the HDMI_PLUGGED action.
	 */
	private static boolean hdmiReceiverRegistered() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(wrapper -> wrapper.intentFilter.hasAction("android.intent.action.HDMI_PLUGGED"));
	}

	private DRMContentImpl playReadyContent() {
		return (DRMContentImpl) agent.getDRMContent(URI.create(base + "/pr/master.m3u8"),
				DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.PLAYREADY);
	}


	/**
	 * A master with one variant of bandwidth 800000 and 640x360, whose media playlist v.m3u8
	 * resolves relative to the master's URL.
	 */
	private static String master() {
		return "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\"\nv.m3u8\n";
	}

	/**
	 * A media playlist of two 10-second segments ending with EXT-X-ENDLIST, which is why the
	 * content is not live. The key tag goes before the first segment and is empty for clear
	 * content.
	 */
	private static String media(String keyTag) {
		return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n" + keyTag
				+ "#EXTINF:10.0,\ns0.ts\n#EXTINF:10.0,\ns1.ts\n#EXT-X-ENDLIST\n";
	}

	/** A PlayReady object holding one WRMHEADER record. */
	public static byte[] playReadyObject(String kid, String licenseUrl) {
		// The header XML embeds the given key id and license URL unchanged; an empty key id yields
		// an empty KID element.
		String xml = "<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\"><DATA>"
				+ "<PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO><KID>" + kid + "</KID><LA_URL>"
				+ licenseUrl + "</LA_URL></DATA></WRMHEADER>";
		// The record is the XML in UTF-16LE, two bytes per character.
		byte[] record = xml.getBytes(StandardCharsets.UTF_16LE);
		// Little-endian layout: a 4-byte total length, two shorts set to 1, a 2-byte record
		// length, then the record. For example, a 300-character XML gives a 600-byte record and a
		// total of 610.
		ByteBuffer buffer = ByteBuffer.allocate(10 + record.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(10 + record.length).putShort((short) 1).putShort((short) 1).putShort((short) record.length).put(record);
		return buffer.array();
	}

	/**
	 * Each path answers every request with status 200 and the same body.
	 */
	private void serve(String path, String body) {
		server.createContext(path, exchange -> respond(exchange, 200, body));
	}

	/**
	 * The length is sent with the headers before the body is written; closing the response stream
	 * completes the exchange.
	 */
	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/**
	 * Reads to end of stream in 4 KB chunks and decodes the whole body as UTF-8.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bos.write(buffer, 0, n);
		}
		return bos.toString("UTF-8");
	}
}
