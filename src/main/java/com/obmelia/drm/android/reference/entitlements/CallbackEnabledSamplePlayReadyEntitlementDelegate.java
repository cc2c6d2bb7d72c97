/*
 * Wraps each entitlement operation of the URL-rewriting parent with callback notifications: it
 * posts an initiated event, runs the parent's operation synchronously on the calling thread, then
 * posts a completed event carrying the returned DRMError. Both events go through one Handler on
 * the Looper passed in, so the callback runs on that looper's thread, possibly after the operation
 * has already returned. Because both posts come from the same thread onto one queue, initiated is
 * delivered before completed for a given call.
 */
package com.obmelia.drm.android.reference.entitlements;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.entitlements.EntitlementRequest;
import com.obmelia.drmagent.entitlements.EntitlementResponse;

import java.net.URL;

public class CallbackEnabledSamplePlayReadyEntitlementDelegate extends URLRewritingPlayReadyEntitlementDelegate {

	/**
	 * Bound to the caller's Looper; every callback invocation is queued here instead of running
	 * inline.
	 */
	private final Handler mHandler;
	private Callback mCallback;

	public CallbackEnabledSamplePlayReadyEntitlementDelegate(Context context, URL licenseURLOverride, Callback callback, Looper looper) {
		super(context, licenseURLOverride);
		this.mCallback = callback;
		this.mHandler = new Handler(looper);
	}

	/**
	 * Passing null as the override makes the parent rewrite each server URL through
	 * LicenseAcquisitionHelper.
	 */
	public CallbackEnabledSamplePlayReadyEntitlementDelegate(Context context, Callback callback, Looper looper) {
		super(context, null);
		this.mCallback = callback;
		this.mHandler = new Handler(looper);
	}

	@Override
	public DRMError acquireLicense(final DRMContent content,
			EntitlementRequest entitlementRequest,
			EntitlementResponse entitlementResponse)
	{
		postActionInitiated(Callback.Action.ACQUIRE_LICENSE, content);
		DRMError drmError = super.acquireLicense(content, entitlementRequest, entitlementResponse);
		// Posted for success and error results alike, with the same error code the caller
		// receives.
		postActionCompleted(Callback.Action.ACQUIRE_LICENSE, content, drmError);
		return drmError;
	}

	@Override
	public DRMError acknowledgeLicense(final DRMContent content,
			EntitlementRequest entitlementRequest,
			EntitlementResponse entitlementResponse)
	{
		postActionInitiated(Callback.Action.ACKNOWLEDGE_LICENSE, content);
		DRMError drmError = super.acknowledgeLicense(content, entitlementRequest, entitlementResponse);
		postActionCompleted(Callback.Action.ACKNOWLEDGE_LICENSE, content, drmError);
		return drmError;
	}

	@Override
	public DRMError joinDomain(EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse) {
		// Domain operations have no DRMContent, so listeners receive null content for JOIN_DOMAIN
		// and LEAVE_DOMAIN.
		postActionInitiated(Callback.Action.JOIN_DOMAIN, null);
		DRMError drmError = super.joinDomain(entitlementRequest, entitlementResponse);
		postActionCompleted(Callback.Action.JOIN_DOMAIN, null, drmError);
		return drmError;
	}

	@Override
	public DRMError leaveDomain(EntitlementRequest entitlementRequest, EntitlementResponse entitlementResponse) {
		postActionInitiated(Callback.Action.LEAVE_DOMAIN, null);
		DRMError drmError = super.leaveDomain(entitlementRequest, entitlementResponse);
		postActionCompleted(Callback.Action.LEAVE_DOMAIN, null, drmError);
		return drmError;
	}

	@Override
	public void cancelEntitlementRequest() {
		postActionInitiated(Callback.Action.CANCEL, null);

		super.cancelEntitlementRequest();

		// The parent's cancel returns nothing, so completion is always reported as SUCCESS.
		postActionCompleted(Callback.Action.CANCEL, null, DRMError.SUCCESS);
	}

	/**
	 * Parameters are final so the anonymous Runnable can capture them for later execution on the
	 * handler's thread.
	 */
	private void postActionCompleted(final Callback.Action action, final DRMContent content, final DRMError drmError) {
		mHandler.post(
				new Runnable() {
					@Override
					public void run() {
						mCallback.actionCompleted(action, content, drmError);
					}
				});
	}

	private void postActionInitiated(final Callback.Action action, final DRMContent content) {
		mHandler.post(
				new Runnable() {
					@Override
					public void run() {
						mCallback.actionInitiated(action, content);
					}
				});
	}

	public interface Callback {
		public enum Action
		{
			ACQUIRE_LICENSE,
			ACKNOWLEDGE_LICENSE,
			JOIN_DOMAIN,
			LEAVE_DOMAIN,
			CANCEL
		}

		public void actionInitiated(Action action, DRMContent content);
		public void actionCompleted(Action action, DRMContent content, DRMError drmError);
	}
}
