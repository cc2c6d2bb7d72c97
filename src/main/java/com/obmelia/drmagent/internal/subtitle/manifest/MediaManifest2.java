package com.obmelia.drmagent.internal.subtitle.manifest;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.exceptions.MediaDescriptorParseException;
import com.obmelia.drmagent.internal.subtitle.ContentManifest;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The manifest of HLS content. Its root is the playlist the content URL names: a master playlist
 * with variants and renditions, or a single media playlist.
 */
public final class MediaManifest2 extends ContentManifest {

    private final HlsPlaylist2 playlist;

    public MediaManifest2(HlsPlaylist2 playlist) {
        this.playlist = playlist;
    }

    public HlsPlaylist2 getPlaylist() {
        return playlist;
    }

    /**
     * The renditions' audio tracks; muxed audio only (no AUDIO rendition) gives the default track.
     */
    @Override
    public List<DRMContent.AudioTrack> getAudioTracks() {
        List<DRMContent.AudioTrack> tracks = playlist.getAudioTracks();
        if (tracks.isEmpty()) {
            return Arrays.asList(DRMContent.DEFAULT_AUDIO_TRACK);
        }
        return new ArrayList<DRMContent.AudioTrack>(tracks);
    }

    @Override
    public List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        return new ArrayList<DRMContent.SubtitleTrack>(playlist.getSubtitleTracks());
    }

    /**
     * One level per variant of a master playlist; a lone media playlist has the single level.
     */
    @Override
    public List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
        List<DRMContent.VideoQualityLevel> levels = new ArrayList<DRMContent.VideoQualityLevel>();
        for (HlsPlaylist2 variant : playlist.getVariants()) {
            levels.add(variant.getVideoQualityLevel());
        }
        if (levels.isEmpty()) {
            levels.add(DRMContent.SINGLE_VIDEO_QUALITY_LEVEL);
        }
        return levels;
    }

    /**
     * Live is a property of the media playlists: a master answers for its first variant, which is
     * parsed (fetched) here if it was not yet.
     */
    @Override
    public boolean isLive() {
        HlsPlaylist2 mediaPlaylist = playlist.variant || !playlist.hasVariants() ? playlist : playlist.getVariants().get(0);
        try {
            mediaPlaylist.parseWithoutListener();
        } catch (DRMAgentException e) {
            throw e;
        } catch (Exception e) {
            throw new MediaDescriptorParseException("Could not parse media playlist: " + e.getMessage(), mediaPlaylist.getSource());
        }
        return mediaPlaylist.isLive();
    }

    /**
     * Marks the cached playlists and segments stale.
     */
    @Override
    public void clearState() {
        playlist.clearContent();
    }

    /**
     * The manifest holds no connection or file, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
