package com.obmelia.drmagent.internal.subtitle;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.MediaManifest;

import java.util.List;

/**
 * The manifest of a streamed content as the content sees it: its tracks, quality levels and
 * whether it is live.
 */
public abstract class ContentManifest implements MediaManifest {

    public abstract List<DRMContent.AudioTrack> getAudioTracks();

    public abstract List<DRMContent.SubtitleTrack> getSubtitleTracks();

    public abstract List<DRMContent.VideoQualityLevel> getVideoQualityLevels();

    public abstract boolean isLive();

    /**
     * Drops what was learnt from the cached descriptors, so they are fetched again.
     */
    public abstract void clearState();

    /**
     * Called when the content is released.
     */
    public abstract void close();
}
