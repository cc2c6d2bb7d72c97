package com.obmelia.drmagent.internal.nativeplayer;

/**
 * Configuration of the native (in-process) player: named keys, each with its default value.
 * <p>
 * Callers read a key with {@link #get(Key)} or {@link #getValue(Key)} and cast the value to the
 * key's type (Integer, Long or Boolean, as listed with each key). A key without a default (e.g.
 * {@link Bandwidth.Hls#INITIAL_BITRATE}) is not set: {@link #has(Key)} and {@link #isSet(Key)}
 * are false for it and get returns null, so callers test before reading.
 */
public final class NativePlayerConfig {

    private NativePlayerConfig() {
    }

    /**
     * A configuration key and its default value (null when the key has no default).
     */
    public static final class Key {

        /** Live HLS playlists longer than this (in seconds) have their oldest segments skipped. Integer. */
        public static final Key MAX_LIVE_PLAYLIST_DURATION = new Key("max_live_playlist_duration", Integer.valueOf(30));

        /** Whether live HLS segments are skipped; not set, so the engine-type default applies. Boolean. */
        public static final Key SKIP_LIVE_SEGMENTS = new Key("skip_live_segments", null);

        private final String name;

        private final Object defaultValue;

        private Key(String name, Object defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Playback keys. */
    public static final class Playback {

        /** Buffering keys. */
        public static final class Buffer {
            /** Minimum buffer in milliseconds. Integer. */
            public static final Key MIN_BUFFER_MS = new Key("playback.buffer.min_buffer_ms", Integer.valueOf(15000));
            /** Maximum buffer in milliseconds. Integer. */
            public static final Key MAX_BUFFER_MS = new Key("playback.buffer.max_buffer_ms", Integer.valueOf(30000));
        }

        /** DRM session keys. */
        public static final class Drm {
            /** Rights ending within this many milliseconds are no longer valid. Integer. */
            public static final Key EXPIRY_THRESHOLD_MS = new Key("playback.drm.expiry_threshold_ms", Integer.valueOf(10000));
            /** Minimum time in milliseconds between two rights look-ups. Integer. */
            public static final Key RIGHTS_REFRESH_INTERVAL_MS = new Key("playback.drm.rights_refresh_interval_ms", Integer.valueOf(5000));
            /** Whether the media crypto of the session is handed out again. Boolean. */
            public static final Key REUSE_MEDIA_CRYPTO = new Key("playback.drm.reuse_media_crypto", Boolean.TRUE);
        }
    }

    /** Bandwidth estimation keys. */
    public static final class Bandwidth {

        /** HLS bandwidth estimation keys. */
        public static final class Hls {
            /** Whether the HLS settings below are read. Boolean. */
            public static final Key ENABLED = new Key("bandwidth.hls.enabled", Boolean.FALSE);
            /** Initial bitrate estimate; no default. Long. */
            public static final Key INITIAL_BITRATE = new Key("bandwidth.hls.initial_bitrate", null);
            /** Duration of the estimation window in milliseconds. Long. */
            public static final Key SLIDING_RANGE_DURATION_MS = new Key("bandwidth.hls.sliding_range_duration_ms", Long.valueOf(10000L));
            /** Maximum number of samples dropped when the estimate falls. Integer. */
            public static final Key MAX_SET_BACK_BUFFER_SIZE = new Key("bandwidth.hls.max_set_back_buffer_size", Integer.valueOf(10));
        }
    }

    /** Agent settings. */
    public static final class Setting {

        /** Whether HLS playlist downloads share one conversion session. */
        public static final class SegmentConversionSessionEnabledSetting {
            /** Boolean. */
            public static final Key value = new Key("setting.segment_conversion_session_enabled", Boolean.FALSE);
        }

        /** Logging settings. */
        public static final class Logging {
            /** Whether video frame release timing is logged. Boolean. */
            public static final Key VIDEO_FRAME_RELEASE = new Key("setting.logging.video_frame_release", Boolean.FALSE);
        }

        /** Feature flags. */
        public static final class Flag {
            /** Whether CDN cache debug headers are requested. Boolean. */
            public static final Key AKAMAI_HEADERS = new Key("setting.flag.akamai_headers", Boolean.FALSE);
        }
    }

    /** Content options. */
    public static final class Options {

        /** Content option keys. */
        public static final class Key {
            /** Whether the state of a live manifest is cleared on release. Boolean. */
            public static final NativePlayerConfig.Key CLEAR_LIVE_STATE = new NativePlayerConfig.Key("options.clear_live_state", Boolean.TRUE);
        }
    }

    /**
     * @param key the key
     * @return the value of the key, null when it is not set
     */
    public static Object get(Key key) {
        return key.defaultValue;
    }

    /**
     * Same as {@link #get(Key)}.
     */
    public static Object getValue(Key key) {
        return get(key);
    }

    /**
     * @param key the key
     * @return true when the key has a value
     */
    public static boolean has(Key key) {
        return get(key) != null;
    }

    /**
     * Same as {@link #has(Key)}.
     */
    public static boolean isSet(Key key) {
        return has(key);
    }
}
