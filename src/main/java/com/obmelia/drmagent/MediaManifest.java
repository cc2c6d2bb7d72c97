package com.obmelia.drmagent;

/**
 * The media descriptor (manifest or playlist) of a content, see
 * {@link DRMContent#getMediaManifest()}.
 */
public interface MediaManifest {

	/**
	 * Told when the media manifest of a content has been updated, e.g. a live playlist reloaded.
	 */
	public interface MediaManifestUpdateListener {
	}
}
