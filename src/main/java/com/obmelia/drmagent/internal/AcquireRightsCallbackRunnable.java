/*
 * Delivers the result of a rights acquisition to an AcquireRightsCallback when run, and it is
 * posted to the main thread by DRMContentImpl; any Throwable thrown by the callback is swallowed,
 * so it never reaches the thread that runs it.
 */
package com.obmelia.drmagent.internal;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;

final class AcquireRightsCallbackRunnable implements Runnable {
	final DRMContentImpl contentImpl;

	final DRMContent.AcquireRightsCallback callback;

	final DRMError error;

	AcquireRightsCallbackRunnable(DRMContentImpl contentImpl, DRMContent.AcquireRightsCallback acquireRightsCallback, DRMError drmError) {
		this.contentImpl = contentImpl;
		this.callback = acquireRightsCallback;
		this.error = drmError;
	}

	@Override
	public final void run() {
		try {
			this.callback.acquireRightsComplete(this.error);
		} catch (Throwable e) {
			// Callback failures are ignored
		}
	}
}
