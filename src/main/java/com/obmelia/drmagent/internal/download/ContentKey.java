package com.obmelia.drmagent.internal.download;

import com.obmelia.drmagent.DRMContent;

import java.util.ArrayList;
import java.util.List;

/**
 * What to download of a content: the video quality level and the audio and subtitle tracks.
 */
public class ContentKey {
	public DRMContent.VideoQualityLevel videoQualityLevel;
	public List<DRMContent.AudioTrack> audioTracks;
	/**
	 * May be null: no subtitles are downloaded then.
	 */
	public List<DRMContent.SubtitleTrack> subtitleTracks;

	public ContentKey(DRMContent.DownloadAndPlayRequest request) {
		this.videoQualityLevel = request.mVideoQualityLevel;
		this.audioTracks = new ArrayList<DRMContent.AudioTrack>(request.mAudioTracks);
		this.subtitleTracks = request.mSubtitleTracks == null ? null
				: new ArrayList<DRMContent.SubtitleTrack>(request.mSubtitleTracks);
	}

	public ContentKey(ContentKey orig) {
		this.videoQualityLevel = orig.videoQualityLevel;
		this.audioTracks = orig.audioTracks;
		this.subtitleTracks = orig.subtitleTracks;
	}
}
