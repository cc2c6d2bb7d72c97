/*
 * Converts the agent's parsed HlsPlaylist2 into ExoPlayer playlist objects. buildPlaylist sets the
 * lazy flag and parses the playlist, then maps each MediaSegment to an ExoPlayer segment. It
 * returns a media playlist when the variant flag is set and otherwise defers to
 * buildMasterPlaylist. That method keeps only the audio and subtitle renditions that appear in the
 * download-and-play request, or all of them when the content is not download-and-play. Video
 * variants are picked by selectVideoVariants, which matches variant bandwidth built by
 * buildVideoVariants against the selected quality levels.
 */
package com.obmelia.drmagent.internal.exoplayer.hls;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsMasterPlaylist;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsMediaPlaylist;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsPlaylist;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylistType;
import com.obmelia.drmagent.internal.subtitle.hls.HlsTrackType;
import com.obmelia.drmagent.utils.AudioTrackHelper;
import com.obmelia.drmagent.utils.SubtitleTrackHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Creates HLS playlists ultra-lazily.
 */
public final class HlsPlaylistFactory {

    /**
     * Build an HLS playlist lazily.
     *
     * @param drmContent the DRM content.
     * @param playlist The HLS playlist.
     * @return the HLS playlist in Exo format.
     */
    public static HlsPlaylist buildPlaylist(DRMContentImpl drmContent, HlsPlaylist2 playlist) throws Exception {

        // Set lazy loading flag.
        playlist.lazyLoad = true;
        // The lazy flag is set before this parse so that the parse runs with it in effect.
        playlist.parseWithoutListener();

        // Build the segment list...
        List<HlsMediaPlaylist.Segment> segmentList = new ArrayList<>();
        // Segments keep the order returned by getSegments.
        for (MediaSegment seg : playlist.getSegments()) {

            // Build segment encryption details...
            String encryptionKeyUri = null;
            String encryptionIv = null;
            // The key URI and IV are filled in only for encrypted segments; all others pass null
            // for both.
            if (seg.isEncrypted()) {
                encryptionKeyUri = seg.getEncryptionKey().getUri().toString();
                encryptionIv = seg.getEncryptionKey().getIv();
            }

            // The fourth argument is the segment's start in microseconds, the sum of the earlier
            // durations (segments of 4 s and 2.5 s before it give 6500000); the last two are the
            // byte range, offset 0 and length -1 when the segment has none.
            HlsMediaPlaylist.Segment exoSegment = new HlsMediaPlaylist.Segment(
                    seg.getUri().toString(),  // url
                    (long) seg.getDurationUs(), // durationUs
                    0,
                    (long) (seg.getStartTime() * 1000000), // relativeStartTimeUs
                    seg.isEncrypted(), // encrypted
                    encryptionKeyUri,
                    encryptionIv,
                    seg.hasByteRange() ? seg.getRangeOffset() : 0,
                    seg.hasByteRange() ? seg.getRangeLength() : C.LENGTH_UNSET);

            segmentList.add(exoSegment);
        }

        // This might be an extended media playlist...
        if (playlist.variant) {
            // A true variant flag means a media playlist. EVENT maps to 1, VOD to 2, anything else
            // to 0; a target duration of 10 s becomes 10000000 microseconds.
            return new HlsMediaPlaylist(
                    playlist.playlistType == HlsPlaylistType.EVENT ? HlsMediaPlaylist.PLAYLIST_TYPE_EVENT
                            : playlist.playlistType == HlsPlaylistType.VOD ? HlsMediaPlaylist.PLAYLIST_TYPE_VOD
                            : HlsMediaPlaylist.PLAYLIST_TYPE_UNKNOWN,
                    playlist.getUri().toString(),
                    Collections.emptyList(),
                    C.TIME_UNSET,
                    0,
                    false,
                    0,
                    0,
                    3,
                    playlist.getTargetDuration() * 1000000L,
                    false,
                    !playlist.isLive(),
                    false,
                    null,
                    segmentList);
        } else {

            // This is a master playlist ...
            return buildMasterPlaylist(playlist, drmContent);
        }
    }

    private static HlsMasterPlaylist buildMasterPlaylist(HlsPlaylist2 playlist, DRMContentImpl drmContent) {

        List<HlsMasterPlaylist.HlsUrl> audioList = new ArrayList<>();
        List<HlsMasterPlaylist.HlsUrl> subtitleList = new ArrayList<>();

        // Outside download-and-play these lists stay empty and are never consulted, because every
        // rendition counts as found.
        List<DRMContent.AudioTrack> audioTracks = drmContent.isDownloadAndPlay()
                ? drmContent.getDownloadAndPlayRequest().mAudioTracks
                : new ArrayList<DRMContent.AudioTrack>();
        List<DRMContent.SubtitleTrack> subtitleTracks = drmContent.isDownloadAndPlay()
                ? drmContent.getDownloadAndPlayRequest().mSubtitleTracks
                : new ArrayList<DRMContent.SubtitleTrack>();

        // Audio and subtitle IDs are counted separately, and a counter advances only when a track
        // is added. Example: audio A kept gets "0", subtitle S gets "0", audio B not downloaded is
        // skipped, and audio C gets "1".
        int audioTrack = 0;
        int subtitleTrack = 0;
        for (HlsPlaylist2 renditionPl : playlist.getRenditions()) {

            // Renditions whose type is neither AUDIO nor SUBTITLES are ignored.
            if (renditionPl.getMediaType() == HlsTrackType.AUDIO) {

                Map<String, HlsPlaylist2.Attribute> attributes = renditionPl.getAttributes();

                // A missing CODECS or LANGUAGE attribute becomes null in the format.
                HlsPlaylist2.Attribute codecs = attributes.get("CODECS");
                String sCodecs = codecs != null ? codecs.value : null;
                HlsPlaylist2.Attribute language = attributes.get("LANGUAGE");
                String sLanguage = language != null ? language.value : null;

                // Only add audio if this audio track was downloaded.
                boolean found = false;
                if (drmContent.isDownloadAndPlay()) {
                    // A linear scan stops at the first download entry that AudioTrackHelper
                    // reports as the same track.
                    for (DRMContent.AudioTrack audioTrackDownloadInfo : audioTracks) {
                        if (AudioTrackHelper.isSame(renditionPl.getAudioTrack(), audioTrackDownloadInfo)) {
                            found = true;
                            break;
                        }
                    }
                } else {
                    found = true;
                }

                if (found) {
                    // Every audio rendition uses audio/mp4a-latm for both the container and sample
                    // MIME type, with the rendition bandwidth as bitrate. Channel count and sample
                    // rate are left as NO_VALUE.
                    audioList.add(new HlsMasterPlaylist.HlsUrl(
                            renditionPl.getUri().toString(),
                            Format.createAudioContainerFormat(
                                    Integer.toString(audioTrack++),
                                    "audio/mp4a-latm",
                                    "audio/mp4a-latm",
                                    sCodecs,
                                    renditionPl.getBandwidth(),
                                    Format.NO_VALUE,
                                    Format.NO_VALUE,
                                    null,
                                    -1,
                                    sLanguage)));
                }

            } else if (renditionPl.getMediaType() == HlsTrackType.SUBTITLES) {

                Map<String, HlsPlaylist2.Attribute> attributes = renditionPl.getAttributes();

                HlsPlaylist2.Attribute codecs = attributes.get("CODECS");
                String sCodecs = codecs != null ? codecs.value : null;
                HlsPlaylist2.Attribute language = attributes.get("LANGUAGE");
                String sLanguage = language != null ? language.value : null;

                // Only add subtitles if this subtitle track was downloaded.
                boolean found = false;
                if (drmContent.isDownloadAndPlay()) {
                    for (DRMContent.SubtitleTrack subtitleTrackDownloadInfo : subtitleTracks) {
                        // Subtitle matching mirrors the audio case, using SubtitleTrackHelper
                        // against the requested subtitle tracks.
                        if (SubtitleTrackHelper.isSame(renditionPl.getSubtitleTrack(), subtitleTrackDownloadInfo)) {
                            found = true;
                            break;
                        }
                    }
                } else {
                    found = true;
                }

                if (found) {
                    // Subtitles are declared as text/vtt for both the container and sample MIME
                    // type.
                    subtitleList.add(new HlsMasterPlaylist.HlsUrl(
                            renditionPl.getUri().toString(),
                            Format.createTextContainerFormat(
                                    Integer.toString(subtitleTrack++),
                                    "text/vtt",
                                    "text/vtt",
                                    sCodecs,
                                    renditionPl.getBandwidth(),
                                    -1,
                                    sLanguage)));
                }
            }
        }

        // Only the variant, audio and subtitle lists are filled; the other lists are empty and the
        // remaining arguments are null.
        return new HlsMasterPlaylist(
                playlist.getUri().toString(),
                Collections.emptyList(),
                selectVideoVariants(drmContent, playlist),
                audioList,
                subtitleList,
                null,
                null);
    }

    /**
     * With no selected levels the result is empty. It is also empty when there is more than one
     * level and the first is the SINGLE_VIDEO_QUALITY_LEVEL instance. Otherwise each variant is
     * kept once per level whose mBitRate equals its bitrate, in variant order. Example: levels
     * 800000 and 1500000 against variants 400000, 800000 and 1500000 keep the last two.
     */
    private static List<HlsMasterPlaylist.HlsUrl> selectVideoVariants(DRMContentImpl drmContent,
                                                                     HlsPlaylist2 playlist) {

        List<DRMContent.VideoQualityLevel> levels = drmContent.getSelectedVideoQualityLevels();
        List<HlsMasterPlaylist.HlsUrl> variants = new ArrayList<>();
        if (!levels.isEmpty()) {

            // This is a reference comparison, so a single-element list holding
            // SINGLE_VIDEO_QUALITY_LEVEL still goes on to bitrate matching.
            if (levels.size() != 1 && levels.get(0) == DRMContent.SINGLE_VIDEO_QUALITY_LEVEL) {
                return variants;
            }

            // Build all variants...
            List<HlsMasterPlaylist.HlsUrl> allVariants = buildVideoVariants(playlist);
            for (HlsMasterPlaylist.HlsUrl variant : allVariants) {
                for (DRMContent.VideoQualityLevel level : levels) {
                    // The bitrate here is the variant's bandwidth as passed in buildVideoVariants,
                    // and the match must be exact.
                    if (variant.format.bitrate == level.mBitRate) {
                        variants.add(variant);
                    }
                }
            }
        }
        return variants;
    }

    /**
     * One video format is built per variant of the playlist, in getVariants order.
     */
    private static List<HlsMasterPlaylist.HlsUrl> buildVideoVariants(HlsPlaylist2 playlist) {
        List<HlsMasterPlaylist.HlsUrl> variants = new ArrayList<>();
        int variantIndex = 0;
        for (HlsPlaylist2 variantPl : playlist.getVariants()) {

            // Find the width and height of the video...
            int width = 0;
            int height = 0;
            DRMContent.VideoQualityLevel qualityLevel = variantPl.getVideoQualityLevel();
            // A missing or audio-only quality level leaves width and height at 0.
            if (qualityLevel != null && qualityLevel != DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL) {
                height = qualityLevel.mHeight;
                width = qualityLevel.mWidth;
            }

            // Build attributes for this track...
            Map<String, HlsPlaylist2.Attribute> attributes = variantPl.getAttributes();
            HlsPlaylist2.Attribute codecs = attributes.get("CODECS");
            String sCodecs = codecs != null ? codecs.value : null;
            HlsPlaylist2.Attribute frameRateAttr = attributes.get("FRAME-RATE");
            // FRAME-RATE is parsed with Float.valueOf, so a non-numeric value throws
            // NumberFormatException; a missing attribute gives NO_VALUE.
            float frameRate = frameRateAttr != null ? Float.valueOf(frameRateAttr.value) : Format.NO_VALUE;

            // IDs run "0", "1" and so on across all variants before selection. A kept variant
            // therefore retains its index in the full list.
            variants.add(new HlsMasterPlaylist.HlsUrl(
                    variantPl.getUri().toString(),
                    Format.createVideoContainerFormat(
                            Integer.toString(variantIndex++),
                            "application/x-mpegURL",
                            null,
                            sCodecs,
                            variantPl.getBandwidth(),
                            width,
                            height,
                            frameRate,
                            null,
                            0)));
        }

        return variants;
    }
}
