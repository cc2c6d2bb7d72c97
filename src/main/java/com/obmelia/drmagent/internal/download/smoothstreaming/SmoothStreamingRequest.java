package com.obmelia.drmagent.internal.download.smoothstreaming;

import com.obmelia.drmagent.internal.download.ContentKey;
import com.obmelia.drmagent.internal.nativeplayer.smoothstreaming.SmoothStreamingManifest;

/**
 * Helper object containing info for downloading Smooth Streaming content
 */
public final class SmoothStreamingRequest extends ContentKey {
	/**
	 * The number of chunks to be included in each download request. Defaults to 3 chunks per request.
	 */
	public int chunksPerRequest = 3;

	/**
	 * Specifies the manifest used to load the streaming content
	 */
	SmoothStreamingManifest manifest;

	/**
	 * chunksPerRequest stays 3 unless set afterwards. buildPlan divides by it, so it must be at
	 * least 1.
	 */
	public SmoothStreamingRequest(ContentKey orig, SmoothStreamingManifest manifest) {
		super(orig);
		this.manifest = manifest;
	}
}
