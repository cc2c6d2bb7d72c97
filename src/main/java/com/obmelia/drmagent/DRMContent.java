package com.obmelia.drmagent;

import android.content.Context;

import com.obmelia.drmagent.download.DownloadManager;
import com.obmelia.drmagent.entitlements.EntitlementDelegate;
import com.obmelia.drmagent.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.subtitles.SideloadedSubtitleManager;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * A DRM protected content needs to access this object to access the content.
 * 
 */
public interface DRMContent {
	
	/**
	 * Trigger delegate for acquiring rights
	 */
	public abstract Future<DRMError> acquireRightsAsync(final AcquireRightsCallback rightsCallback);
	
	/**
	 * Asynchronous callback mechanism for acquireRightsAsync.
	 */
	public interface AcquireRightsCallback {
		public void acquireRightsComplete(DRMError drmError);
	}
	
	/**
	 * Enable a download & play session
	 * @param session The session we should start.
	 * @throws com.obmelia.drmagent.DRMAgentException
	 */
	public abstract UUID enableDownloadAndPlay( DownloadAndPlayRequest session ) throws DRMAgentException;
	public abstract boolean isDownloadAndPlay();

	public abstract UUID getDownloadAndPlayIdentifier();

	/**
	 * @return The media player for this content.
	 * @param context The context to use when creating any required media handlers
	 * @throws com.obmelia.drmagent.DRMAgentException
	 */
	public abstract MediaPlayer retrieveMediaPlayer(Context context) throws DRMAgentException;

	public abstract boolean isLive();

	public abstract byte[] retrieveChallenge();

	public abstract byte[] retrieveChallenge(String contentType);

	/**
	 * Get the current drm content listener
	 * @return The current drm content listener
	 */
	public abstract DRMContentListener getDRMContentListener();

	/**
	 * Delegate method to set the UUID of the current session if you
	 * want to force it to a particular one.
	 * @param uuid The session UUID.
	 */
	public abstract void setSessionID(UUID uuid);
	public abstract UUID getSessionID();

	/**
	 * Get the current drm content session store
	 * @return The current drm content session store
	 */
	public abstract Map<String, Object> getDRMContentSessionStore();

	public abstract DRMScheme getDRMScheme();

    public abstract DRMCacheInfo getDRMCacheInfo();

	public abstract DRMContentState getDRMContentState();

    public abstract DRMContentFormat getDRMContentFormat();

	public abstract boolean isProtected();

	public abstract boolean isAquireRightsPending();

	public abstract void deleteRights();

	public abstract boolean hasCachedData();

    public abstract boolean clearCachedData();

	/**
	 * Check the integrity of the cache.
	 * @param fastCheck
	 */
	public abstract boolean performCacheIntegrityCheck(boolean fastCheck);

	public abstract String getContentType();

	public abstract void release();
    /**
     * Releases all player related resources.
     * Should be called when stopping playback.
     */
	public void stopPlayback();

	/**
	 * Get the original content URI.
	 */
	public abstract URI getOriginalContentURI();

    public abstract SideloadedSubtitleManager getSideloadedSubtitleManager();
	/**
	 * Delegate method for performing DRM for the content.
	 */
	public abstract URI open();

    public abstract void setLaUrlOverride(String laURL);
	/**
	 * Delegate method to set the custom data
	 * @param customData
	 */
	public abstract void setCustomData(String customData);

	/**
	 * Delegate method to get metadata from the content
	 * @param key
	 */
	public abstract String getMetaData( DRMMetaData key );

	/**
	 * Delegate method to set an entitlement delegate
	 * @param delegate
	 */
	public abstract void setEntitlementDelegate(final EntitlementDelegate delegate);

	/**
	 * Get the current set of rights
	 * @return The current drm rights for this content
	 */
	public abstract DRMRights getDRMRights();
	/**
	 * Set the drm content listener
	 * @param drmContentListener The listener to use
	 */
	public abstract void setDRMContentListener(DRMContentListener drmContentListener);
	public abstract void setLicenseAcquisitionURL(String laURL);

	/**
	 * Get the list of audio tracks available for this content instance
	 *
	 * @return the list of audio tracks
	 */
	public abstract List<AudioTrack> getAudioTracks();

	/**
	 * Get the selected audio track.
	 * @return the selected audio track
	 */
	public abstract AudioTrack getAudioTrack();
	/**
	 * Get the list of subtitle tracks available for this content instance
	 *
	 * @return a list of subtitle tracks
	 */
	public abstract List<SubtitleTrack> getSubtitleTracks();

	/**
	 * Get the selected subtitle track.
	 *
	 * @return the selected subtitle track
	 */
	public abstract SubtitleTrack getSubtitleTrack();

	/**
	 * Get the audio qualitylevel of the selected track
	 */
	public abstract AudioQualityLevel getAudioQualityLevel();

	/**
	 * Get the available video quality levels
	 */
	public abstract List<VideoQualityLevel> getVideoQualityLevels();

	/**
	 * Get the selected video quality levels
	 */
	public abstract List<VideoQualityLevel> getSelectedVideoQualityLevels();

	/**
	 * Select a set of VideoQualityLevels.
	 * @param videoQualityLevels
	 */
	public abstract void setVideoQualityLevels(List<VideoQualityLevel> videoQualityLevels);

	/**
	 * Select the subtitle track to use.
	 *
	 * @param subtitleTrack
	 */
	public abstract void setSubtitleTrack( SubtitleTrack subtitleTrack );

	public abstract DownloadManager.DownloadEventListener getDownloadEventListener();

	/**
	 * If there is a download manager associated with the content you can attach a
	 * listener to it.
	 *
	 * Useful for displaying progress to the user.
	 */
	public abstract void setDownloadEventListener( DownloadManager.DownloadEventListener downloadEventListener );
	/**
	 * Get the cached rights currently associated with this content
	 * @return the cached rights
	 */
	public abstract DRMRights getCachedDRMRights();
	/**
	 * Get a reference to the media manifest.
	 * @return the media manifest
	 */
	public abstract MediaManifest getMediaManifest();
	/**
	 * Sets a handler for getting notified of updates to the media manifest.
	 * @param manifestUpdateListener
	 */
	public abstract void setMediaManifestUpdateListener(final MediaManifest.MediaManifestUpdateListener manifestUpdateListener);
	/**
	 * These are the video codecs we predefine in the agent
	 * 
	 * 
	 */
	public enum VideoCodec {
		UNKNOWN,
		H264,
		VC1,
        H265,
		NONE
	}

    /**
     * These are the audio codecs we predefine in the agent
     *
     *
     */
    public enum AudioCodec {
        UNKNOWN,
        MP3,                ///< MPEG-1 Audio Layer-III
        AAC_LC,             ///< Advanced Audio Coding - Low Complexity
        HE_AAC,             ///< Advanced Audio Coding - High Efficiency
        WMA,                ///< Windows Media Audio
        MIXED,              ///< Mixed
        NONE,
        DTSE,
        AC3,
        EC3
    }

	/**
	 * 
	 * These are the profiles we predefine in the agent
	 * 
	 * 
	 */
	public enum VideoProfile {
		/**
		 * NONE sits between the H.264 and HEVC entries, so declaration order says nothing about
		 * codec family.
		 */
		UNKNOWN,
        AUDIO_ONLY,
		H264_MAIN_PROFILE,
		H264_EXTENDED_PROFILE,
		H264_HIGH_PROFILE,
		H264_BASE_PROFILE,
        NONE,
        HEVC_MAIN_PROFILE,
        HEVC_MAIN_TEN_PROFILE
	}

    /*
     * 
     * These are the profile levels we predefine in the agent
     * 
     * 
     */
    public enum VideoProfileLevel {
        /**
         * Real levels are declared in ascending order between UNKNOWN and NONE, so compareTo,
         * which follows declaration order, ranks them correctly. A new level must be inserted in
         * sequence.
         */
        UNKNOWN,
        ONE,
        ONE_DOT_ONE,
        ONE_DOT_TWO,
        ONE_DOT_THREE,
        TWO,
        TWO_DOT_ONE,
        TWO_DOT_TWO,
        THREE,
        THREE_DOT_ONE,
        THREE_DOT_TWO,
        FOUR,
        FOUR_DOT_ONE,
        FOUR_DOT_TWO,
        FIVE,
        FIVE_DOT_ONE,
        NONE
    }

	// Defines the dynamic aspects of an audio track.
	public static class AudioQualityLevel implements Serializable {
		public AudioCodec mAudioCodec = AudioCodec.UNKNOWN;

		// The bit rate
		public int mBitRate;

		/**
		 * mAudioCodec stays UNKNOWN here; set it afterwards if it matters.
		 */
		public AudioQualityLevel(int bitRate) {
			mBitRate = bitRate;
		}


		@Override
        public String toString() {
			return "AudioQualityLevel{" +
					"mBitRate=" + mBitRate +
					"} " + super.toString();
		}

        /**
         * Equality uses only mBitRate and ignores mAudioCodec, so levels with the same bit rate
         * but different codecs are equal. DEFAULT_AUDIO_QUALITY_LEVEL therefore matches every
         * level with a bit rate of 0.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AudioQualityLevel)) return false;

            AudioQualityLevel that = (AudioQualityLevel) o;

            return mBitRate == that.mBitRate;
        }

        /**
         * Kept in step with equals, so the hash is just the bit rate. mBitRate is public and
         * mutable; changing it while the level sits in a hash-based set or map leaves it under its
         * old hash.
         */
        @Override
        public int hashCode() {
            return mBitRate;
        }

    }

	/**
	 * Defines the dynamic aspects of a video track
	 */
	public static class VideoQualityLevel implements Serializable {
		// The selectors
		public Map<String, Set<String>> mSelectors = new HashMap<String, Set<String>>();
		
		public VideoProfile mVideoProfile = VideoProfile.UNKNOWN;
        public VideoProfileLevel mVideoProfileLevel = VideoProfileLevel.UNKNOWN;
        public VideoCodec mVideoCodec = VideoCodec.UNKNOWN;

		// The bit rate
		public int mBitRate;
		// The width
		public int mWidth;
		// The height
		public int mHeight;
		// Meta-data
		public Map<String, String> mMetaData;

		/**
		 * A simple constructor
		 */
		public VideoQualityLevel() {

		}

        /**
         * A more complex constructor
         * @param videoCodec
         * @param videoProfile
         * @param videoProfileLevel
         * @param bitRate
         * @param width
         * @param height
         * @param metaData
         */
        public VideoQualityLevel(VideoCodec videoCodec, VideoProfile videoProfile, VideoProfileLevel videoProfileLevel, int bitRate, int width, int height, Map<String, String> metaData ) {
            // The metadata map is kept by reference, not copied. Later changes by the caller show
            // up in this level's equals and hashCode.
            mVideoCodec = videoCodec;
            mVideoProfile = videoProfile;
            mVideoProfileLevel = videoProfileLevel;
            mBitRate = bitRate;
            mHeight = height;
            mWidth = width;
            mMetaData = metaData;
        }

        /**
		 * A more complex constructor
		 * @param videoProfile
		 * @param videoProfileLevel
		 * @param bitRate
		 * @param width
		 * @param height
		 * @param metaData
		 */
		public VideoQualityLevel(VideoProfile videoProfile, VideoProfileLevel videoProfileLevel, int bitRate, int width, int height, Map<String, String> metaData ) {
			// This form leaves mVideoCodec at UNKNOWN.
			mVideoProfile = videoProfile;
            mVideoProfileLevel = videoProfileLevel;
			mBitRate = bitRate;
			mHeight = height;
			mWidth = width;
			mMetaData = metaData;
		}

		/**
		 * The trailing super.toString() prints the overridden hashCode in hex, so this text
		 * changes whenever any hashed field changes.
		 */
		@Override
		public String toString() {
			return "VideoQualityLevel{" +
					"mSelectors=" + mSelectors +
					", mVideoProfile=" + mVideoProfile +
                    ", mVideoProfileLevel=" + mVideoProfileLevel +
                    ", mVideoCodec=" + mVideoCodec +
					", mBitRate=" + mBitRate +
					", mWidth=" + mWidth +
					", mHeight=" + mHeight +
					", mMetaData=" + mMetaData +
					"} " + super.toString();
		}

        /**
         * Every field takes part, including selectors and metadata. A null mMetaData is not equal
         * to an empty map, so a level from the no-argument constructor never equals
         * SINGLE_VIDEO_QUALITY_LEVEL, even though every other field matches.
         */
        @Override
        public boolean equals(Object o) {

            if (this == o) return true;
            if (!(o instanceof VideoQualityLevel)) return false;

            VideoQualityLevel that = (VideoQualityLevel) o;

            if (mBitRate != that.mBitRate) return false;
            if (mHeight != that.mHeight) return false;
            if (mWidth != that.mWidth) return false;
            if (mSelectors != null ? !mSelectors.equals(that.mSelectors) : that.mSelectors != null)
                return false;
            if (mMetaData != null ? !mMetaData.equals(that.mMetaData) : that.mMetaData != null)
                return false;
            if (mVideoCodec != that.mVideoCodec) return false;
            if (mVideoProfile != that.mVideoProfile) return false;

            return mVideoProfileLevel == that.mVideoProfileLevel;
        }

        /**
         * Covers the same fields as equals. Enum hash codes are identity based, so the result
         * differs between runs and must not be stored with the serialized form. Changing a public
         * field while the level is a hash key strands it under the old hash.
         */
        @Override
        public int hashCode() {
            int result = mVideoProfile != null ? mVideoProfile.hashCode() : 0;
            result = 31 * result + (mVideoProfileLevel != null ? mVideoProfileLevel.hashCode() : 0);
            result = 31 * result + (mVideoCodec != null ? mVideoCodec.hashCode() : 0);
            result = 31 * result + mBitRate;
            result = 31 * result + mWidth;
            result = 31 * result + mHeight;
            result = 31 * result + (mSelectors != null ? mSelectors.hashCode() : 0);
            result = 31 * result + (mMetaData != null ? mMetaData.hashCode() : 0);
            return result;
        }

        /**
         * Values are grouped per selector in a HashSet, so adding the same value twice keeps one
         * copy, and insertion order is lost.
         */
        public void addSelector(String selector, String selectorValue) {
			Set<String> selectorValues = mSelectors.get(selector);

			if ( null == selectorValues ) {
				selectorValues = new HashSet<String>();
				mSelectors.put(selector, selectorValues);
			}

			selectorValues.add( selectorValue );
		}

		/**
		 * Tolerates null because mSelectors is a public field that can be reassigned.
		 */
		public boolean hasSelectors() {
			return null != mSelectors && !mSelectors.isEmpty();
		}
		
		/**
		 * Returns a fresh copy of the keys in HashMap order, which is unspecified. When mSelectors
		 * is null the result is an immutable empty list.
		 */
		public List<String> getSelectors() {
			if ( null == mSelectors ) {
				return Collections.emptyList();
			}
			
			return new ArrayList<String>(mSelectors.keySet());
		}
		
		/**
		 * An unknown selector yields an immutable empty list. A known one yields a copy, so
		 * editing it does not change this level.
		 */
		public List<String> getSelectorValues( String selector ) {
			if ( null == mSelectors || !mSelectors.containsKey(selector)) {
				return Collections.emptyList();
			}
			
			return new ArrayList<String>(mSelectors.get(selector));
		}
		
		/**
		 * Returns the live map, not a copy, when one is set. The empty fallback is immutable.
		 */
		public Map<String, String> getMetaData() {
			if ( null == mMetaData ) {
				return Collections.emptyMap();
			}
			
			return mMetaData;
		}
	}

	/**
	 * Shared constant whose fields and selector map are public and mutable, so any change reaches
	 * every holder. It differs from AUDIO_ONLY_VIDEO_QUALITY_LEVEL only in profile and profile
	 * level.
	 */
	public static final VideoQualityLevel SINGLE_VIDEO_QUALITY_LEVEL = new VideoQualityLevel( VideoProfile.UNKNOWN, VideoProfileLevel.UNKNOWN, 0, 0, 0, Collections.<String, String>emptyMap());

	public static final VideoQualityLevel AUDIO_ONLY_VIDEO_QUALITY_LEVEL = new VideoQualityLevel( VideoProfile.AUDIO_ONLY, VideoProfileLevel.NONE, 0, 0, 0, Collections.<String, String>emptyMap());

	/**
	 * Bit rate 0. By AudioQualityLevel.equals it matches any level with bit rate 0, whatever its
	 * codec.
	 */
	public static final AudioQualityLevel DEFAULT_AUDIO_QUALITY_LEVEL = new AudioQualityLevel(0);

	/**
	 * The fourcc formats we support
	 */
	public enum FourCC {
		UNKNOWN,
		TTML,
		DFXP,
		SUB,
		SRT,
        VTT
	}

	/**
	 * The subtitle track types we support
	 */
	public enum SubtitleTrackType {
		UNKNOWN,
		SUBTITLE,
		CLOSED_CAPTIONS
	}

	/**
	 * 
	 * Defines a subtitle track in the media presentation.
	 * 
	 * 
	 */
	public static class SubtitleTrack implements Serializable {
		// The language of the subtitle track
		public String mLanguage;
		public String mName;
		public SubtitleTrackType mType;
        public FourCC mFourCC = FourCC.UNKNOWN;

        // Meta-data for the subtitle track
        public Map<String, String> mMetaData;

        public SubtitleTrack() {

        }

        public SubtitleTrack(String language, String name, SubtitleTrackType type, Map<String, String> metaData, FourCC fourCC ) {
            mLanguage = language;
            mName = name;
            mType = type;
            mFourCC = fourCC;
            mMetaData = metaData;
        }

        public Map<String, String> getMetaData() {
			if ( null == mMetaData ) {
				return Collections.emptyMap();
			}
			
			return mMetaData;
		}

        @Override
        public String toString() {
            return "SubtitleTrack{" +
                    "mLanguage='" + mLanguage + '\'' +
                    ", mName='" + mName + '\'' +
                    ", mType='" + mType + '\'' +
                    ", mFourCC='" + mFourCC + '\'' +
                    ", mMetaData=" + mMetaData +
                    '}';
        }

        /**
         * Value equality over language, name, type, FourCC and metadata. Null metadata differs
         * from an empty map, although getMetaData returns an empty map for both.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SubtitleTrack)) return false;

            SubtitleTrack that = (SubtitleTrack) o;

            if (mLanguage != null ? !mLanguage.equals(that.mLanguage) : that.mLanguage != null)
                return false;
            if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
            if (mType != that.mType) return false;
            if (mFourCC != that.mFourCC) return false;
            if (mMetaData != null ? !mMetaData.equals(that.mMetaData) : that.mMetaData != null)
                return false;

            return mFourCC != null ? mFourCC.equals(that.mFourCC) : that.mFourCC == null;
        }

        @Override
        public int hashCode() {
            int result = mLanguage != null ? mLanguage.hashCode() : 0;
            result = 31 * result + (mName != null ? mName.hashCode() : 0);
            result = 31 * result + (mType != null ? mType.hashCode() : 0);
            result = 31 * result + (mFourCC != null ? mFourCC.hashCode() : 0);
            result = 31 * result + (mMetaData != null ? mMetaData.hashCode() : 0);
            return result;
        }
    }
	

	/**
	 * 
	 * Defines an audio track in the media presentation.
	 * 
	 * 
	 */
	public static class AudioTrack implements Serializable {
		// The audio codec
        public AudioCodec mAudioCodec = AudioCodec.UNKNOWN;
		// The language of the audio track
		public String mLanguage;
		// The name of the audio track
		public String mName;
		// The audio quality levels of the track
		public List<AudioQualityLevel> mAudioQualityLevels;
		// Meta-data for the audio track
		public Map<String, String> mMetaData;

		public AudioTrack() {

		}

		/**
		 * mAudioCodec is not a parameter and stays UNKNOWN. The list and map are stored by
		 * reference.
		 */
		public AudioTrack(String language, String name, List<AudioQualityLevel> audioQualityLevels, Map<String, String> metaData) {
			mLanguage = language;
			mName = name;
			mAudioQualityLevels = audioQualityLevels;
			mMetaData = metaData;
		}

        /**
         * Returns the stored list itself when present, so callers share it. Null gives an
         * immutable empty list.
         */
        public List<AudioQualityLevel> getAudioQualityLevels() {
			if ( null == mAudioQualityLevels ) {
				return Collections.emptyList();
			}
			
			return mAudioQualityLevels;
		}
		
		public Map<String, String> getMetaData() {
			if ( null == mMetaData ) {
				return Collections.emptyMap();
			}
			
			return mMetaData;
		}

        @Override
        public String toString() {
            return "AudioTrack{" +
                    "mAudioCodec=" + mAudioCodec +
                    ", mLanguage='" + mLanguage + '\'' +
                    ", mName='" + mName + '\'' +
                    ", mAudioQualityLevels=" + mAudioQualityLevels +
                    ", mMetaData=" + mMetaData +
                    "} " + super.toString();
        }

        /**
         * Compares the raw fields, not the getters: a null list or map and an empty one make
         * tracks unequal. The codec counts too, so a track that otherwise matches
         * DEFAULT_AUDIO_TRACK but has a codec set is different.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AudioTrack)) return false;

            AudioTrack that = (AudioTrack) o;

            if (mAudioCodec != that.mAudioCodec) return false;
            if (mAudioQualityLevels != null ? !mAudioQualityLevels.equals(that.mAudioQualityLevels) : that.mAudioQualityLevels != null)
                return false;
            if (mMetaData != null ? !mMetaData.equals(that.mMetaData) : that.mMetaData != null)
                return false;
            if (mLanguage != null ? !mLanguage.equals(that.mLanguage) : that.mLanguage != null)
                return false;
            return mName != null ? mName.equals(that.mName) : that.mName == null;
        }

        @Override
        public int hashCode() {
            int result = mLanguage != null ? mLanguage.hashCode() : 0;
            result = 31 * result + (mName != null ? mName.hashCode() : 0);
            result = 31 * result + (mAudioCodec != null ? mAudioCodec.hashCode() : 0);
            result = 31 * result + (mAudioQualityLevels != null ? mAudioQualityLevels.hashCode() : 0);
            result = 31 * result + (mMetaData != null ? mMetaData.hashCode() : 0);
            return result;
        }
    }
	
	/**
	 * SINGLE_AUDIO_TRACK and DEFAULT_AUDIO_TRACK differ only in language and name. A track built
	 * with those strings, empty lists and an UNKNOWN codec compares equal to them.
	 */
	public static final AudioTrack SINGLE_AUDIO_TRACK = new AudioTrack( "single", "single", Collections.<AudioQualityLevel>emptyList(), Collections.<String, String>emptyMap());
	public static final AudioTrack DEFAULT_AUDIO_TRACK = new AudioTrack("default", "default", Collections.<AudioQualityLevel>emptyList(), Collections.<String, String>emptyMap());

	// Indicates no subtitle has been selected for playback.
	public static final SubtitleTrack NO_SUBTITLE_TRACK = new SubtitleTrack("none", "none", SubtitleTrackType.SUBTITLE, Collections.<String, String>emptyMap(), FourCC.UNKNOWN);
	/**
	 * Like NO_SUBTITLE_TRACK, this is told apart only by its language and name strings. Both use
	 * FourCC UNKNOWN and empty metadata.
	 */
	public static final SubtitleTrack DEFAULT_SUBTITLE_TRACK = new SubtitleTrack("default", "default", SubtitleTrackType.SUBTITLE, Collections.<String, String>emptyMap(), FourCC.UNKNOWN);


	/**
	 * mAudioTracks starts as a fixed-size Arrays.asList holding DEFAULT_AUDIO_TRACK. Its add and
	 * remove throw UnsupportedOperationException, so assign a new list to change the tracks.
	 */
	public static class DownloadAndPlayRequest {
		// We start with some default stuff
		public List<AudioTrack> mAudioTracks = Arrays.asList(DEFAULT_AUDIO_TRACK);
		// The default quality level.
		public AudioQualityLevel mAudioQualityLevel = DEFAULT_AUDIO_QUALITY_LEVEL;
		/**
		 * Starts empty and growable, unlike mAudioTracks.
		 */
		public List<SubtitleTrack> mSubtitleTracks = new ArrayList<SubtitleTrack>();

		/**
		 * Null until the caller sets it.
		 */
		public VideoQualityLevel mVideoQualityLevel;
	}
}
