/*
 * Stand-in for the absent native core of the DRM agent: the native content calls of
 * com.obmelia.drmagent.internal.DRMContentImpl (header to handle, metadata, rights by key id,
 * license challenge from the header, rights deletion), backed by NativeCore.
 */
package nativecore;

import com.obmelia.drmagent.DRMMetaData;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.DRMHeaderInfo;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@Implements(DRMContentImpl.class)
public class ShadowDRMContentImpl {

	/** Native rights status values read by DRMContentImpl.DRMConstraint. */
	private static final int RIGHTS_NONE = 1;
	private static final int RIGHTS_VALID = 2;

	@Resetter
	public static void reset() {
		NativeCore.reset();
	}

	@Implementation
	protected long nativeInitializeFromBytes(long nativeClassPointer, byte[] data) {
		return NativeCore.open(data);
	}

	@Implementation
	protected int nativeUninitialize(long nativeClassPointer, long nativeHandlePointer) {
		NativeCore.close(nativeHandlePointer);
		return 0;
	}

	@Implementation
	protected String nativeGetMetaData(long nativeClassPointer, long nativeHandlePointer, int metadataFieldID) {
		NativeCore.Header header = NativeCore.header(nativeHandlePointer);
		if (header == null) {
			return null;
		}
		switch (DRMMetaData.values()[metadataFieldID - 1]) {
			case CONTENT_ID:
				return header.keyId;
			case RI_URL_SILENT:
				return header.licenseUrl;
			case CONTENT_TYPE:
				return "application/vnd.ms-playready";
			default:
				return null;
		}
	}

	@Implementation
	protected int nativeGetConstraint(long nativeClassPointer, long nativeHandlePointer, int permission,
			@ClassName("com.obmelia.drmagent.internal.DRMContentImpl$DRMConstraint") Object inoutConstraint) {
		NativeCore.Header header = NativeCore.header(nativeHandlePointer);
		if (header == null) {
			return -1;
		}
		try {
			Field status = inoutConstraint.getClass().getDeclaredField("nativeRightsStatus");
			status.setAccessible(true);
			status.setInt(inoutConstraint, NativeCore.hasRights(header.keyId) ? RIGHTS_VALID : RIGHTS_NONE);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return 0;
	}

	@Implementation
	protected int nativeDeleteRights(long nativeClassPointer, long nativeHandlePointer) {
		NativeCore.Header header = NativeCore.header(nativeHandlePointer);
		if (header == null) {
			return -1;
		}
		NativeCore.deleteRights(header.keyId);
		return 0;
	}

	@Implementation
	protected byte[] nativeGenerateLicenseChallenge(long nativeClassPointer, long nativeHandlePointer,
			String licenseAcquisitionUrl, int metadataFieldID) {
		NativeCore.Header header = NativeCore.header(nativeHandlePointer);
		if (header == null) {
			return null;
		}
		return NativeCore.challenge(header, licenseAcquisitionUrl).getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected int nativeSetContent(long nativeClassPointer, long nativeHandlePointer,
			DRMHeaderInfo[] drmHeaders, int drmContentType,
			int transportType, String uri, String uuid, boolean dAndPMode) {
		return 0;
	}

	@Implementation
	protected void nativeValidateState(long nativeClassPointer, int drmContentType, String uri, int playerType,
			boolean isLive, boolean protectedContent) {
	}

	@Implementation
	protected int nativeVerifyDownloadFeature(long nativeClassPointer, int drmContentType) {
		return 0;
	}
}
