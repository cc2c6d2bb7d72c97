package com.obmelia.drmagent.internal.nativeplayer;

import android.content.Context;

import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.exoplayer.ExoPlayerMediaPlayer;
import com.obmelia.drmagent.internal.exoplayer.PlayerFactory;
import com.obmelia.drmagent.utils.AudioTrackHelper;
import com.obmelia.drmagent.utils.SubtitleTrackHelper;
import com.obmelia.drmagent.utils.VideoQualityLevelHelper;

import java.util.List;

/**
 * Entry points of the native (in-process) player used by the content and the manifests.
 */
public final class NativePlayerFactory {

    private NativePlayerFactory() {
    }

    /**
     * Creates the media player of the given content.
     *
     * @param context the application context
     * @param contentImpl the content to play
     * @return the media player, already initialized
     */
    public static ExoPlayerMediaPlayer create(Context context, DRMContentImpl contentImpl) {
        return PlayerFactory.createPlayer(context, contentImpl);
    }

    /**
     * Finds the renderer group index of a track: its position in the track list the player was
     * built from. Audio and subtitle tracks are matched as their helpers match them (by name, and
     * for audio also language and group), any other object by equals.
     *
     * @param tracks the track list, in the order of the player's groups
     * @param track the track to look up
     * @return the index of the track, -1 when it is not in the list (which disables the renderer)
     */
    public static <T> int getTrackOverride(List<T> tracks, T track) {
        if (tracks == null || track == null) {
            return -1;
        }
        for (int i = 0; i < tracks.size(); i++) {
            T candidate = tracks.get(i);
            boolean same;
            if (track instanceof DRMContent.AudioTrack && candidate instanceof DRMContent.AudioTrack) {
                same = AudioTrackHelper.isSame((DRMContent.AudioTrack) candidate, (DRMContent.AudioTrack) track);
            } else if (track instanceof DRMContent.SubtitleTrack && candidate instanceof DRMContent.SubtitleTrack) {
                same = SubtitleTrackHelper.isSame((DRMContent.SubtitleTrack) candidate, (DRMContent.SubtitleTrack) track);
            } else {
                same = track.equals(candidate);
            }
            if (same) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps the TYPE attribute of an HLS EXT-X-MEDIA tag to a subtitle track type.
     *
     * @param type "SUBTITLES" or "CLOSED-CAPTIONS"
     * @return the matching type, UNKNOWN for anything else
     */
    public static DRMContent.SubtitleTrackType toSubtitleType(String type) {
        if ("CLOSED-CAPTIONS".equals(type)) {
            return DRMContent.SubtitleTrackType.CLOSED_CAPTIONS;
        } else if ("SUBTITLES".equals(type)) {
            return DRMContent.SubtitleTrackType.SUBTITLE;
        }
        return DRMContent.SubtitleTrackType.UNKNOWN;
    }

    /**
     * @param levels video quality levels
     * @return true when one of the levels is the audio-only level
     */
    public static boolean containsAudioOnly(List<DRMContent.VideoQualityLevel> levels) {
        for (DRMContent.VideoQualityLevel level : levels) {
            if (VideoQualityLevelHelper.isSameVideoQualityLevel(level, DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL)) {
                return true;
            }
        }
        return false;
    }
}
