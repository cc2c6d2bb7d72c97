package com.obmelia.drmagent.internal.nativeplayer.mp4;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentFormat;
import com.obmelia.drmagent.internal.nativeplayer.smoothstreaming.SmoothStreamingManifest;
import com.obmelia.drmagent.internal.subtitle.ContentManifest;
import com.obmelia.drmagent.internal.utils.UriUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The manifest of an MP4 (PIFF) file, created by MP4NativeBridge.createManifest: the native side
 * opens a context on the file (its pointer is kept here) and writes a Smooth Streaming client
 * manifest from the file's boxes, which is parsed as a Smooth Streaming manifest. The context is
 * reserved while a native call uses it and cleaned up when the manifest is closed.
 */
public final class MP4Manifest extends ContentManifest {

	private final URI uri;
	private final DRMContentFormat drmContentFormat;
	private URI redirectedTo;
	private long mp4SplitContextPtr;
	private int contextReservations;
	private boolean shuttingDown;
	private SmoothStreamingManifest clientManifest;

	public MP4Manifest(URI uri, DRMContentFormat drmContentFormat, boolean useFileCache) {
		this.uri = uri;
		this.drmContentFormat = drmContentFormat;
	}

	/**
	 * Parses the client manifest that the native side wrote.
	 */
	void parse(byte[] manifestData) throws IOException {
		clientManifest = SmoothStreamingManifest.parse(uri.toURL(), new ByteArrayInputStream(manifestData));
	}

	public URI getURI() {
		return uri;
	}

	public String getURIString() {
		return UriUtils.toUrlString(uri);
	}

	/**
	 * @return the URL the file is read from: the last redirect's target, if any
	 */
	public String getActualURLStr() {
		return UriUtils.toUrlString(redirectedTo != null ? redirectedTo : uri);
	}

	void setRedirectedTo(URI redirectedTo) {
		this.redirectedTo = redirectedTo;
	}

	public boolean isPIFF() {
		return drmContentFormat == DRMContentFormat.PIFF;
	}

	public long getMP4SplitContextPtr() {
		return mp4SplitContextPtr;
	}

	/**
	 * Set by the native side when it creates the context, and zeroed when it is cleaned up.
	 */
	public void setMP4SplitContextPtr(long mp4SplitContextPtr) {
		this.mp4SplitContextPtr = mp4SplitContextPtr;
	}

	// The reservation calls run under this manifest's monitor, taken by MP4NativeBridge.
	void prepareContextShutdown() {
		shuttingDown = true;
	}

	boolean contextStillUsable() {
		return !shuttingDown && mp4SplitContextPtr != 0;
	}

	void reserveContext() {
		++contextReservations;
	}

	void unreserveContext() {
		--contextReservations;
	}

	int getContextReservations() {
		return contextReservations;
	}

	/**
	 * @return the PlayReady header of the client manifest, or null
	 */
	public byte[] getProtectionHeader() {
		return clientManifest == null ? null : clientManifest.getProtectionHeader();
	}

	@Override
	public List<DRMContent.AudioTrack> getAudioTracks() {
		return clientManifest == null ? Collections.<DRMContent.AudioTrack>emptyList() : clientManifest.getAudioTracks();
	}

	@Override
	public List<DRMContent.SubtitleTrack> getSubtitleTracks() {
		return clientManifest == null ? Collections.<DRMContent.SubtitleTrack>emptyList() : clientManifest.getSubtitleTracks();
	}

	@Override
	public List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
		return clientManifest == null ? Collections.<DRMContent.VideoQualityLevel>emptyList() : clientManifest.getVideoQualityLevels();
	}

	@Override
	public boolean isLive() {
		return clientManifest != null && clientManifest.isLive();
	}

	/**
	 * The client manifest is written once, from the file's boxes.
	 */
	@Override
	public void clearState() {
	}

	/**
	 * Releases the native context once no call uses it.
	 */
	@Override
	public void close() {
		MP4NativeBridge.closeContext(this);
	}
}
