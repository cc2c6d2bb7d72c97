/*
 * Holds the API version and build date strings, set only through the constructor, and compares,
 * hashes and prints itself by those two values.
 */
package com.obmelia.drmagent;

/**
 * Information about the DRM Agent.
 * 
 * <p>
 * Contains API version and build date information.
 * </p>
 */
public class DRMAgentVersionInfo {
	private String mAPIVersion;
	private String mAPIBuildDate;
	
	public DRMAgentVersionInfo(String apiVersion, String apiBuildDate) {
		this.mAPIVersion = apiVersion;
		this.mAPIBuildDate = apiBuildDate;
	}
	
	public String getAPIVersion() {
		return mAPIVersion;
	}

	public String getAPIBuildDate() {
		return mAPIBuildDate;
	}

	@Override
	public String toString() {
		return "DRMAgentVersionInfo{" +
				"mAPIBuildDate='" + mAPIBuildDate + '\'' +
				", mAPIVersion='" + mAPIVersion + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DRMAgentVersionInfo)) return false;

		DRMAgentVersionInfo that = (DRMAgentVersionInfo) o;

		// Each field is compared null-safely: two nulls match, but a null against a non-null does
		// not.
		if (mAPIBuildDate != null ? !mAPIBuildDate.equals(that.mAPIBuildDate) : that.mAPIBuildDate != null)
			return false;
		if (mAPIVersion != null ? !mAPIVersion.equals(that.mAPIVersion) : that.mAPIVersion != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// The hash starts from the version and folds in the build date with the multiplier 31, so
		// objects that are equal always hash alike.
		int result = mAPIVersion != null ? mAPIVersion.hashCode() : 0;
		result = 31 * result + (mAPIBuildDate != null ? mAPIBuildDate.hashCode() : 0);
		return result;
	}
}
