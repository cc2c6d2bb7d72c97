package com.obmelia.drmagent.internal.subtitle.playlist;

import com.obmelia.drmagent.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;
import com.obmelia.drmagent.internal.subtitle.hls.PlaylistParserListener;

import java.net.URL;

/**
 * A playlist listener that hands what HlsPlaylist2.parse reports to a few hooks: each playlist URL
 * to addUrl, each variant or rendition tag to onTag, each left-out live segment to advanceOffset,
 * each kept segment to handleSegment and each tag the playlist parser does not handle to
 * parseLine. Subclasses override the hooks they need; here they do nothing.
 */
public class PlaylistParser implements PlaylistParserListener {

    private URL url;
    private int urlCount = 0;
    private boolean endList = false;

    /**
     * A playlist whose lines follow. Call it before parsing, or leave it to onPlaylistLoaded.
     */
    public void addUrl(URL url, int variantIndex) {
        this.url = url;
        this.urlCount++;
    }

    /**
     * A variant (EXT-X-STREAM-INF) or rendition (EXT-X-MEDIA with URI) of a master playlist.
     */
    public void onTag(HlsPlaylist2 playlist) {
    }

    /**
     * A segment at the start of a live playlist was left out, so the segments that follow sit one
     * place further in the playlist than their count says.
     */
    public void advanceOffset() {
    }

    public void handleSegment(MediaSegment segment) {
    }

    /**
     * A tag the playlist parser leaves to its listener; ignored here.
     */
    public void parseLine(String tag) {
    }

    @Override
    public final void onPlaylistLoaded(URL url, int length) {
        // A URL added just before parse() is not added twice.
        if (this.url == null || !this.url.toString().equals(url.toString())) {
            addUrl(url, urlCount);
        }
    }

    @Override
    public final void onUnhandledTag(String line) {
        parseLine(line);
    }

    @Override
    public final void onSegmentSkipped() {
        advanceOffset();
    }

    @Override
    public final void onSegment(MediaSegment segment) {
        handleSegment(segment);
    }

    @Override
    public final void onEndList(String line) {
        endList = true;
    }

    @Override
    public void onMediaSequence(int mediaSequence) {
    }

    @Override
    public void onVersion(int version) {
    }

    @Override
    public void onTargetDuration(int targetDuration) {
    }

    @Override
    public final HlsPlaylist2 onVariant(HlsPlaylist2 variant) {
        onTag(variant);
        return variant;
    }

    @Override
    public final HlsPlaylist2 onRendition(HlsPlaylist2 rendition) {
        onTag(rendition);
        return rendition;
    }

    @Override
    public void onParseCompleted(HlsPlaylist2 playlist) {
    }

    /**
     * A playlist that ended with EXT-X-ENDLIST no longer changes, so it may stay cached.
     */
    @Override
    public final boolean isCacheable() {
        return endList;
    }
}
