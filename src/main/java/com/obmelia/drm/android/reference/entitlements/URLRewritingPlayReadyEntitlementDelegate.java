package com.obmelia.drm.android.reference.entitlements;

import android.content.Context;
import android.util.Log;

import com.obmelia.drm.android.reference.LicenseAcquisitionHelper;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.entitlements.EntitlementRequest;
import com.obmelia.drmagent.entitlements.EntitlementResponse;

import java.net.URL;

/**
 * <p>This is a simple PlayReadyEntitlementDelegate implementation that performs URL re-writing on PlayReady entitlement requests.</p>
 *
 */
public class URLRewritingPlayReadyEntitlementDelegate extends SamplePlayReadyEntitlementDelegate {

	private String TAG = URLRewritingPlayReadyEntitlementDelegate.class.getSimpleName();
	private final Context mContext;
	private final String mLicenseURLOverride;

	/**
	 * Constructs a new URLRewritingPlayReadyEntitlementDelegate which will automatically rewrite the licensing server URL for PlayReady
	 * entitlement requests.
	 *
	 * @param context A Context handed to {@link LicenseAcquisitionHelper} when rewriting the URL.
	 * @param licenseURLOverride A URL to use for every request. If null, the URL is rewritten by {@link LicenseAcquisitionHelper}.
	 */
	public URLRewritingPlayReadyEntitlementDelegate(Context context, URL licenseURLOverride) {
		this.mContext = context;
		// Converted to a string once. When set, it replaces the server URL of every rewritten
		// request.
		this.mLicenseURLOverride = licenseURLOverride != null ? licenseURLOverride.toString() : null;
	}

	@Override
	public DRMError acquireLicense(DRMContent content, EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse) {

		//Get the rewritten entitlement server URL and create a new entitlement request with the rewritten URL.
		String rewrittenLicenseURL = rewriteURL(entitlementRequest);
		// A new request is built so the caller's request keeps its original URL. Only the URL
		// changes; the request data is passed through.
		EntitlementRequest rewrittenURLEntitlementRequest = new EntitlementRequest(rewrittenLicenseURL, entitlementRequest.getEntitlementRequestData());

		//Process the license acquisition request with the rewritten URL (entitlement request data is untouched)
		return super.acquireLicense(content, rewrittenURLEntitlementRequest, entitlementResponse);
	}

	/**
	 * Called once per request, so without an override the helper runs on every acquire and
	 * acknowledge.
	 */
	private String rewriteURL(EntitlementRequest entitlementRequest) {

		//Use the override URL if set, otherwise let LicenseAcquisitionHelper rewrite the server URL
		Log.d(TAG, "URL rewriting");
		Log.d(TAG, "  From: " + entitlementRequest.getServerURL());
		String rewrittenLicenseURL = this.mLicenseURLOverride;
		if(rewrittenLicenseURL == null) {
			rewrittenLicenseURL = LicenseAcquisitionHelper.performURLRewrite(this.mContext, entitlementRequest.getServerURL());
		}
		Log.d(TAG, "  To: " + rewrittenLicenseURL);

		return rewrittenLicenseURL;
	}

	/**
	 * Only acquire and acknowledge are rewritten. Join and leave domain use the inherited methods
	 * and the original server URL.
	 */
	@Override
	public DRMError acknowledgeLicense(DRMContent content, EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse) {
		//Get the rewritten entitlement server URL and create a new entitlement request with the rewritten URL.
		String rewrittenLicenseURL = rewriteURL(entitlementRequest);
		EntitlementRequest rewrittenURLEntitlementRequest = new EntitlementRequest(rewrittenLicenseURL, entitlementRequest.getEntitlementRequestData());

		return super.acknowledgeLicense(content, rewrittenURLEntitlementRequest, entitlementResponse);
	}
}
