package com.obmelia.drmagent.subtitles;

import com.obmelia.drmagent.DRMContent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Adds subtitle tracks from files that are not part of the content (TTML/DFXP, WebVTT, SRT and
 * MicroDVD SUB, as given by the track's FourCC).
 */
public interface SideloadedSubtitleManager {

	/**
	 * Reads the whole stream and adds its subtitles to the track; the caller closes the stream.
	 *
	 * @param track the track, its mFourCC naming the format
	 * @param inputStream the subtitle file
	 * @param defaultDuration the display time in milliseconds of a subtitle whose end is not given
	 * @throws IOException if the stream cannot be read
	 * @throws com.obmelia.drmagent.DRMAgentException MEDIA_DESCRIPTOR_PARSE_ERROR if the data cannot be parsed
	 */
	void addSubtitles(DRMContent.SubtitleTrack track, InputStream inputStream, long defaultDuration) throws IOException;

	/**
	 * @return true when at least one side-loaded track holds subtitles.
	 */
	boolean hasSideloadedSubtitleTracks();
}
