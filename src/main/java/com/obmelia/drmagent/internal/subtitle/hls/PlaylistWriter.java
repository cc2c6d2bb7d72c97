package com.obmelia.drmagent.internal.subtitle.hls;

import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * Writes a master playlist: the header, then one EXT-X-MEDIA line per added rendition and one
 * EXT-X-STREAM-INF line with its URI line per added stream. Each entry is written from the
 * playlist's tagLine (and, for a stream, its uriString) as they stand when it is added.
 */
public final class PlaylistWriter {

    private StringBuilder media;
    private StringBuilder streams;
    private int version = 0;

    /**
     * @param url the URL the written playlist is served under; the entries' URIs are written as
     *            their source playlist gives them, so relative ones resolve against it alike.
     * @param capacity the expected size of the text in characters.
     */
    public void init(URL url, int capacity) {
        this.media = new StringBuilder(capacity);
        this.streams = new StringBuilder(capacity);
        this.version = 0;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void addMedia(HlsPlaylist2 playlist) {
        media.append(playlist.tagLine).append('\n');
    }

    public void addStream(HlsPlaylist2 playlist) {
        streams.append(playlist.tagLine).append('\n');
        streams.append(playlist.getUriString()).append('\n');
    }

    /**
     * The playlist as UTF-8 bytes; EXT-X-VERSION is written only when a version was set.
     */
    public byte[] toByteArray() {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        if (version > 0) {
            text.append("#EXT-X-VERSION:").append(version).append('\n');
        }
        text.append(media).append(streams);
        try {
            return text.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
