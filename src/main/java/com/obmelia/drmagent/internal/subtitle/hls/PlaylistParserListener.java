package com.obmelia.drmagent.internal.subtitle.hls;

import com.obmelia.drmagent.internal.subtitle.MediaSegment;

import java.net.URL;

/**
 * Receives the parts of a playlist while HlsPlaylist2.parse reads it.
 */
public interface PlaylistParserListener {

    /**
     * The playlist text is at hand, before its first tag is read.
     */
    void onPlaylistLoaded(URL url, int length);

    /**
     * A tag, or a line, that the playlist parser does not handle itself.
     */
    void onUnhandledTag(String line);

    /**
     * A leading segment of a live playlist was left out.
     */
    void onSegmentSkipped();

    void onSegment(MediaSegment segment);

    void onEndList(String line);

    void onMediaSequence(int mediaSequence);

    void onVersion(int version);

    void onTargetDuration(int targetDuration);

    /**
     * @return the variant to keep (the given one or a replacement), or null to drop it.
     */
    HlsPlaylist2 onVariant(HlsPlaylist2 variant);

    /**
     * @return null to drop the rendition, anything else keeps it.
     */
    HlsPlaylist2 onRendition(HlsPlaylist2 rendition);

    void onParseCompleted(HlsPlaylist2 playlist);

    /**
     * @return whether the parsed media playlist may stay in the cache.
     */
    boolean isCacheable();
}
