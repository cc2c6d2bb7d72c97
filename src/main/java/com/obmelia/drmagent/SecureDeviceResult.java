package com.obmelia.drmagent;

import java.util.List;

/**
 * Result of the secure device check ({@link DRMAgent#performSecureDeviceCheck()}): the root checks
 * that failed, the SafetyNet status and, for a device that is not secure, the root-check report.
 */
public class SecureDeviceResult {

	/**
	 * Outcome of the SafetyNet attestation; UNKNOWN when it could not be made.
	 */
	public enum SafetyNetCheckResult {
		UNKNOWN,
		SECURE,
		INSECURE
	}

	public boolean mPropertyCheckFailed;
	public boolean mFileSystemCheckFailed;
	public boolean mExecutableCheckFailed;
	public boolean mDirectoryPermissionCheckFailed;
	public boolean mPackagesAndApksCheckFailed;
	public boolean mMemoryCheckFailed;
	public List<String> mBlackListedJavaPackages;
	public List<String> mBlackListedInstalledApplications;
	public SafetyNetCheckResult mSafetyNetCheckStatus = SafetyNetCheckResult.UNKNOWN;
	/** Report of the root checks, null for a secure device. */
	public byte[] mRootCheckReport;

	/**
	 * @return true when no check failed and SafetyNet did not find the device insecure.
	 */
	public boolean isSecureDevice() {
		return !(mPropertyCheckFailed || mFileSystemCheckFailed || mExecutableCheckFailed
				|| mDirectoryPermissionCheckFailed || mPackagesAndApksCheckFailed || mMemoryCheckFailed)
				&& mSafetyNetCheckStatus != SafetyNetCheckResult.INSECURE;
	}

	@Override
	public String toString() {
		return "SecureDeviceResult{mPropertyCheckFailed=" + mPropertyCheckFailed
				+ ", mFileSystemCheckFailed=" + mFileSystemCheckFailed
				+ ", mExecutableCheckFailed=" + mExecutableCheckFailed
				+ ", mDirectoryPermissionCheckFailed=" + mDirectoryPermissionCheckFailed
				+ ", mPackagesAndApksCheckFailed=" + mPackagesAndApksCheckFailed
				+ ", mMemoryCheckFailed=" + mMemoryCheckFailed
				+ ", mBlackListedJavaPackages=" + mBlackListedJavaPackages
				+ ", mBlackListedInstalledApplications=" + mBlackListedInstalledApplications
				+ ", mSafetyNetCheckStatus=" + mSafetyNetCheckStatus
				+ ", mRootCheckReport=" + (mRootCheckReport == null ? "none" : mRootCheckReport.length + " bytes") + "}";
	}
}
