/*
 * Checks that DRMAgent.DRMAgentFactory.getInstance refuses runtime activation data that is
 * missing, empty or malformed. It also checks that the DRMError and message show which check
 * refused it. Each case goes through refusal with a fresh configuration and expects a
 * DRMAgentException.
 */
package com.obmelia.drmagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Agent initialisation from a Context stops at the runtime activation data (RAD) check.
 */
@RunWith(RobolectricTestRunner.class)
public class DRMAgentInitTest {

	/**
	 * The Robolectric application context, set up again before each test.
	 */
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// the installer's part: the directory holding the agent's native library
		context.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
	}

	/**
	 * fail throws an AssertionError, which this catch does not take, so an initialisation that
	 * succeeds fails the test. The return null only satisfies the compiler.
	 */
	private DRMAgentException refusal(byte[] runtimeActivationData) {
		DRMAgentConfiguration configuration = new DRMAgentConfiguration();
		configuration.setRuntimeActivationData(runtimeActivationData);
		try {
			DRMAgent.DRMAgentFactory.getInstance(context, configuration);
			fail("initialisation must be refused");
			return null;
		} catch (DRMAgentException e) {
			return e;
		}
	}

	@Test
	public void withoutActivationDataInitialisationIsRefused() {
		// Null and zero-length data both end with the same parse error.
		assertEquals(DRMError.RAD_PARSE_ERROR, refusal(null).getDRMError());
		assertEquals(DRMError.RAD_PARSE_ERROR, refusal(new byte[0]).getDRMError());
	}

	@Test
	public void invalidActivationDataIsRefused() {
		// refused by the Java check
		DRMAgentException javaCheck = refusal("NOT AN ACTIVATION FILE".getBytes(StandardCharsets.US_ASCII));
		assertEquals(DRMError.RAD_PARSE_ERROR, javaCheck.getDRMError());
		// The error code alone cannot tell the two layers apart, so the message is checked as
		// well.
		assertEquals("RAD file isn't valid.", javaCheck.getMessage());
		// past the signature check, refused by the native initialiser
		DRMAgentException nativeCheck = refusal("INSI garbage".getBytes(StandardCharsets.US_ASCII));
		// Same code as the Java check; only the message shows that the refusal came from the
		// native initialiser.
		assertEquals(DRMError.RAD_PARSE_ERROR, nativeCheck.getDRMError());
		assertEquals("Error parsing RAD", nativeCheck.getMessage());
	}
}
