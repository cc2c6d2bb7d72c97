package com.obmelia.drmagent.internal.sideload;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.subtitle.SubtitleManager;
import com.obmelia.drmagent.subtitles.SideloadedSubtitleManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses side-loaded subtitle files into the content's SubtitleManager and keeps which of its
 * tracks came from files and which one is selected.
 */
public final class SideloadedSubtitleManagerImpl implements SideloadedSubtitleManager {

    private final SubtitleManager subtitleManager;
    private final List<DRMContent.SubtitleTrack> tracks = new ArrayList<DRMContent.SubtitleTrack>();
    private DRMContent.SubtitleTrack selectedTrack = DRMContent.NO_SUBTITLE_TRACK;

    public SideloadedSubtitleManagerImpl(SubtitleManager subtitleManager) {
        this.subtitleManager = subtitleManager;
    }

    /**
     * Adding subtitles turns the subtitle manager on, so the content lists and selects its tracks
     * (DRMContentImpl.getSubtitleTracks / setSubtitleTrack).
     */
    @Override
    public synchronized void addSubtitles(DRMContent.SubtitleTrack track, InputStream inputStream, long defaultDuration) throws IOException {
        AgentUtils.checkNotNull("track", track);
        AgentUtils.checkNotNull("inputStream", inputStream);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            data.write(buffer, 0, read);
        }

        subtitleManager.parseSideloaded(track, data.toByteArray(), defaultDuration);
        if (!tracks.contains(track)) {
            tracks.add(track);
        }
        subtitleManager.setActive(true);
    }

    /**
     * Tracks the subtitle manager no longer holds (removed, or a file without subtitles) are
     * forgotten here, and so is their selection.
     */
    @Override
    public synchronized boolean hasSideloadedSubtitleTracks() {
        List<DRMContent.SubtitleTrack> held = subtitleManager.getActiveTracks();
        tracks.retainAll(held);
        if (selectedTrack != DRMContent.NO_SUBTITLE_TRACK && !held.contains(selectedTrack)) {
            selectedTrack = DRMContent.NO_SUBTITLE_TRACK;
        }
        return !tracks.isEmpty();
    }

    public synchronized DRMContent.SubtitleTrack getSelectedTrack() {
        return selectedTrack;
    }

    public synchronized void setSelectedTrack(DRMContent.SubtitleTrack track) {
        this.selectedTrack = track;
    }
}
