package com.obmelia.drmagent.internal.download.hls;

import com.obmelia.drmagent.internal.download.ContentKey;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;

/**
 * Helper object containing info for downloading HTTP Live Streaming content
 */
public final class HlsRequest extends ContentKey {
	/**
	 * Specifies the master playlist of the content; its variant and rendition playlists are parsed
	 * when the plan is built
	 */
	HlsPlaylist2 playlist;

	public HlsRequest(ContentKey orig, HlsPlaylist2 playlist) {
		super(orig);
		this.playlist = playlist;
	}
}
