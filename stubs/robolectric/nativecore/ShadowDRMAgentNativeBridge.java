/*
 * Stand-in for the absent native core of the DRM agent: the static natives of
 * com.obmelia.drmagent.internal.DRMAgentNativeBridge that a run or a test reaches. It can verify no
 * runtime activation data, so nativeInitializeAgent always fails with the RAD parse error, which it
 * reports through DRMAgentNativeBridge.storeNativeLogEvent as the native core logs; a license is
 * installed only from an AcquireLicenseResponse naming key ids (see NativeCore.installLicense), and
 * no domain response is ever installed. Join and leave domain challenges name the domain controller
 * that their data names (see NativeCore.domainChallenge).
 */
package nativecore;

import android.content.Context;

import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMLogLevel;
import com.obmelia.drmagent.InstallEntitlementRequest;
import com.obmelia.drmagent.InstallEntitlementResponse;
import com.obmelia.drmagent.internal.CoreAgentInfo;
import com.obmelia.drmagent.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.internal.GenerateJoinDomainChallengeResponse;
import com.obmelia.drmagent.internal.GenerateLeaveDomainChallengeResponse;
import com.obmelia.drmagent.internal.NativeInstallLicenseResponseHolder;
import com.obmelia.drmagent.internal.NativeLayerException;
import com.obmelia.drmagent.internal.RADInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

@Implements(DRMAgentNativeBridge.class)
public class ShadowDRMAgentNativeBridge {

	/** Native error code of a runtime activation data that can not be parsed. */
	static final int ERROR_RAD_PARSE = DRMError.RAD_PARSE_ERROR.getNativeCode();

	/** The stand-in's context handle for the segment conversion. */
	private static final long DAAND_CONTEXT_HANDLE = 1;

	@Implementation
	protected static long nativeInitializeAgent(String localStatePath, String applicationPath,
			String jniLibraryVersion, String configData, String applicationId, Context javaHttpHandle,
			int logLevel, byte[] syncData, boolean pkiTrusted, RADInfo decodedRADInfo, CoreAgentInfo agentInfo) {
		NativeCore.lastError = ERROR_RAD_PARSE;
		DRMAgentNativeBridge.storeNativeLogEvent(DRMLogLevel.ERROR.ordinal(), "drmagent_core",
				"Runtime activation data refused: it can not be verified (" + ERROR_RAD_PARSE + ")");
		throw new NativeLayerException("Runtime activation data can not be verified", ERROR_RAD_PARSE);
	}

	@Implementation
	protected static int nativeUninitializeAgent(long handle) {
		return 0;
	}

	@Implementation
	protected static int nativeIsTimeTrusted() {
		return 0;
	}

	@Implementation
	protected static int nativeLoadPkiCredentials(byte[] data, int len, int mode, String basePath) {
		return 0;
	}

	@Implementation
	protected static int nativeShakedown() {
		return 0;
	}

	@Implementation
	protected static int nativeGetLastError() {
		return NativeCore.lastError;
	}

	@Implementation
	protected static int nativeEnableNativeLogging(boolean enable) {
		return 0;
	}

	@Implementation
	protected static int nativeSetAVOutputState(int outputType, boolean flag) {
		return 0;
	}

	@Implementation
	protected static int nativeDatabaseStoreReset() {
		NativeCore.clearRights();
		return 0;
	}

	@Implementation
	protected static int nativeDatabaseStoreCleanup() {
		return 0;
	}

	@Implementation
	protected static long nativeResolveDaandContextHandle() {
		return DAAND_CONTEXT_HANDLE;
	}

	@Implementation
	protected static void free(long context) {
	}

	@Implementation
	protected static ByteBuffer createByteBuffer(int sizeInBytes) {
		return ByteBuffer.allocateDirect(sizeInBytes);
	}

	@Implementation
	protected static void releaseByteBuffer(ByteBuffer byteBuffer) {
	}

	/** The root check is a feature of the activation data; behind the check it is allowed. */
	@Implementation
	protected static int nativeVerifyRootDetectionSupportFeature(long handle) {
		return 0;
	}

	/**
	 * The agent hands the join request's data, its size and its custom data (as serviceID).
	 */
	@Implementation
	protected static GenerateJoinDomainChallengeResponse nativeGenerateJoinDomainChallenge(long handle,
			InputStream domainAccountID, int revision, String serviceID, String accountID) throws IOException {
		byte[] data = read(domainAccountID);
		GenerateJoinDomainChallengeResponse response = new GenerateJoinDomainChallengeResponse();
		response.url = NativeCore.domainControllerUrl(data);
		response.challenge = NativeCore.domainChallenge("JoinDomain", data, serviceID);
		return response;
	}

	@Implementation
	protected static GenerateLeaveDomainChallengeResponse nativeGenerateLeaveDomainChallenge(long handle,
			byte[] domainID, byte[] domainCert) {
		GenerateLeaveDomainChallengeResponse response = new GenerateLeaveDomainChallengeResponse();
		response.url = NativeCore.domainControllerUrl(domainCert);
		response.challenge = NativeCore.domainChallenge("LeaveDomain", domainID, null);
		return response;
	}

	@Implementation
	protected static int nativeInstallDrmData(long handle, InputStream drmData, int drmDataSize, int requestType,
			String requestKey, String customData, NativeInstallLicenseResponseHolder holder) {
		if (requestType != InstallEntitlementRequest.InstallEntitlementRequestType.PR_LICENSE_RESPONSE.getInternalOrdinal()) {
			NativeCore.lastError = NativeCore.ERROR_ENTITLEMENT_PROCESSING;
			return NativeCore.ERROR_ENTITLEMENT_PROCESSING;
		}
		byte[] data;
		try {
			data = read(drmData);
		} catch (IOException e) {
			return NativeCore.ERROR_ENTITLEMENT_PROCESSING;
		}
		if (!NativeCore.installLicense(data)) {
			return NativeCore.ERROR_ENTITLEMENT_PROCESSING;
		}
		holder.responseType = InstallEntitlementResponse.InstallEntitlementResponseType.SUCCESS.ordinal();
		return 0;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bos.write(buffer, 0, read);
		}
		return bos.toByteArray();
	}
}
