package com.obmelia.drmagent.internal.subtitle;

import com.obmelia.drmagent.internal.cache.CacheStore;
import com.obmelia.drmagent.internal.subtitle.hls.EncryptionKey;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;

import java.io.File;
import java.net.URL;

/**
 * One media segment of an HLS media playlist: its URL, place in the playlist (media sequence, start
 * time and duration in seconds), optional byte range and the key that encrypts it.
 */
public final class MediaSegment extends MediaDescriptor {

    private String uriString;
    private String tagLine;
    private int mediaSequence;
    private float startTime;
    private float duration;
    private int bandwidth;
    private long rangeOffset = -1;
    private long rangeLength = -1;
    private EncryptionKey encryptionKey;
    private HlsPlaylist2 playlist;

    public MediaSegment(URL url) {
        super(url);
    }

    public void setUrl(URL url) {
        this.mediaUrl = url;
    }

    /**
     * @param uri the URI line as written in the playlist (possibly relative).
     */
    public void setUri(String uri) {
        this.uriString = uri;
    }

    public void setTagLine(String tagLine) {
        this.tagLine = tagLine;
    }

    public void setMediaSequence(int mediaSequence) {
        this.mediaSequence = mediaSequence;
    }

    /**
     * @return the media sequence number of this segment.
     */
    public int getIndex() {
        return mediaSequence;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the start in seconds from the first segment kept in the playlist.
     */
    public float getStartTime() {
        return startTime;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public double getDurationUs() {
        return duration * 1000000d;
    }

    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    public void setRangeOffset(long rangeOffset) {
        this.rangeOffset = rangeOffset;
    }

    public void setRangeLength(long rangeLength) {
        this.rangeLength = rangeLength;
    }

    public boolean hasByteRange() {
        return rangeOffset != -1 && rangeLength != -1;
    }

    /**
     * @return the offset of the byte range in the resource, -1 without a range.
     */
    public long getRangeOffset() {
        return rangeOffset;
    }

    /**
     * @return the length of the byte range, -1 without a range.
     */
    public long getRangeLength() {
        return rangeLength;
    }

    public void setEncryptionKey(EncryptionKey encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public EncryptionKey getEncryptionKey() {
        return encryptionKey;
    }

    public boolean isEncrypted() {
        return encryptionKey != null;
    }

    public void setPlaylist(HlsPlaylist2 playlist) {
        this.playlist = playlist;
    }

    /**
     * A segment can be read when it is held in the cache, or when its URL is fetched on demand: an
     * HTTP(S) URL, or a local file that exists.
     */
    public boolean isAvailable() {
        if (CacheStore.isCached(cacheKey())) {
            return true;
        }
        String protocol = mediaUrl.getProtocol();
        if ("file".equals(protocol)) {
            return new File(mediaUrl.getPath()).exists();
        }
        return "http".equals(protocol) || "https".equals(protocol);
    }

    /**
     * Marks the cached copy of this segment stale, so it is fetched again when next read.
     */
    public void clearContent() {
        CacheStore.setStale(cacheKey(), true);
    }

    /**
     * Same scheme as the playlists: the master URL, the media playlist URL, then this segment's URL.
     */
    private String cacheKey() {
        if (playlist == null) {
            return CacheStore.buildKey(mediaUrl.toString(), null, mediaUrl.toString());
        }
        HlsPlaylist2 master = playlist.getParent() != null ? playlist.getParent() : playlist;
        return CacheStore.buildKey(master.getSource().toString(), playlist.getSource().toString(), mediaUrl.toString());
    }
}
