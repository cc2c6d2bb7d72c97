package com.obmelia.drmagent.internal.subtitle.hls;

/**
 * Values of EXT-X-PLAYLIST-TYPE, as kept in HlsPlaylist2.playlistType.
 */
public final class HlsPlaylistType {
    public static final int EVENT = 1;
    public static final int VOD = 2;

    private HlsPlaylistType() {
    }
}
