/*
 * Parses HLS playlist text into a tree of HlsPlaylist2 objects: a root playlist holds variant
 * playlists built from #EXT-X-STREAM-INF entries and renditions built from #EXT-X-MEDIA tags, and
 * media playlists hold MediaSegment objects built from #EXTINF entries. The text is either
 * supplied or fetched through HttpClient. parse then reads it line by line, dispatches on each tag
 * prefix, and reports to an optional PlaylistParserListener, which may drop or replace children.
 * Each child copies the parent's request options, connection settings, URL transform and loading
 * flags, and is parsed at once only when lazyLoad is false. Cache entries keyed by parent and
 * child URL are marked stale on failure and for some live or redirected playlists. Lookup helpers
 * then find variants, renditions and a sample segment.
 */
package com.obmelia.drmagent.internal.subtitle.hls;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMContentType;
import com.obmelia.drmagent.exceptions.MediaDescriptorParseException;
import com.obmelia.drmagent.exceptions.MediaException;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.DRMAgentImpl;
import com.obmelia.drmagent.internal.MediaFormatUtils;
import com.obmelia.drmagent.internal.PlayerEngineType;
import com.obmelia.drmagent.internal.cache.CacheStore;
import com.obmelia.drmagent.internal.http.HttpClient;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerConfig;
import com.obmelia.drmagent.internal.nativeplayer.NativePlayerFactory;
import com.obmelia.drmagent.internal.subtitle.MediaDescriptor;
import com.obmelia.drmagent.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.internal.subtitle.playlist.PlaylistParser;
import com.obmelia.drmagent.internal.utils.UrlUtils;
import com.obmelia.drmagent.utils.AudioTrackHelper;
import com.obmelia.drmagent.utils.VideoQualityLevelHelper;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance stands for one playlist URL. The public flag variant is false on a root playlist.
 * It becomes true on every child created by parse, and on any playlist that keeps at least one
 * segment. isLive, cache staleness, segment skipping and rendition lookups all branch on that
 * flag.
 */
final public class HlsPlaylist2 extends MediaDescriptor {

    /**
     * One parsed name/value pair from a tag's attribute list. The detail string is stored as
     * given. For one-value tags such as #EXT-X-VERSION, the parse code reads the value from the
     * first map key rather than from an Attribute.
     */
    public static final class Attribute {
        public Attribute(String name, String value, String detail) {
            this.name = name;
            this.detail = detail;
            this.value = value;
        }

        public String name;
        public String detail;
        public String value;
    }

    /**
     * Hook that parse applies to mediaUrl just before fetching, when set. Every variant and
     * rendition created later receives the same instance.
     */
    public interface UrlTransform {
        URL transform(URL url) throws MalformedURLException;
    }

    public static final class PeekUrlTransform implements UrlTransform {
        public boolean addPeek = true;
        public boolean addLongPlaylist = false;

        @Override
        public URL transform(URL url) throws MalformedURLException {
            AgentUtils.checkNotNull("url", url);
            // split query string and alter query parameters appropriately
            String query = url.getQuery();
            // A URL without a query gives an empty list, and the result then holds only the added
            // parameters.
            List<UrlUtils.Parameter> queryParamList = null;
            if (query == null) {
                queryParamList = Collections.emptyList();
            } else {
                queryParamList = new ArrayList<UrlUtils.Parameter>();
                for (String keyValuePair : query.split("&")) {
                    // A pair without "=" gets an empty value; the value runs from the first "=".
                    String[] split = keyValuePair.split("=", 2);
                    String value = split.length == 2 ? split[1] : "";
                    queryParamList.add(new UrlUtils.Parameter(UrlUtils.decode(split[0]), UrlUtils.decode(value)));
                }
            }

            // remove peek parameters from it
            List<UrlUtils.Parameter> filteredParams = new ArrayList<UrlUtils.Parameter>();
            // The match is exact and case-sensitive, and it removes every duplicate "peek", not
            // just the first.
            for (UrlUtils.Parameter param : queryParamList) {
                if (param.getName().equals("peek"))
                    continue;
                filteredParams.add(param);
            }

            // add longplaylist parameter
            if (addLongPlaylist) {
                filteredParams.add(new UrlUtils.Parameter("longplaylist", "true"));
            }
            // add peek parameter
            if (addPeek) {
                filteredParams.add(new UrlUtils.Parameter("peek", "true"));
            }

            // get URL base without query parameters
            StringBuilder urlBase = new StringBuilder(url.getProtocol()).append("://").append(url.getHost());
            // getPort returns -1 when the URL has no explicit port, so a default port is never
            // written into the base.
            if (url.getPort() != -1) {
                urlBase.append(":").append(url.getPort());
            }
            urlBase.append(url.getPath());
            URL baseUrl = new URL(urlBase.toString());

            AgentUtils.checkNotNull("baseURL", baseUrl);
            AgentUtils.checkNotNull("urlParameters", filteredParams);
            return new URL(UrlUtils.buildUrl(baseUrl, filteredParams));
        }
    }

    /**
     * initUrl works on the inherited mediaUrl as left by the super constructor, and on the query
     * of the given url.
     */
    public HlsPlaylist2(URL url) {
        super(url);
        initUrl(url);
    }

    /**
     * With the text supplied, parse skips the HTTP fetch and the preprocessPlaylist step and reads
     * this text directly.
     */
    public HlsPlaylist2(URL url, String playList) {
        this(url);

        AgentUtils.checkNotNull("playList", playList);
        this.playlistText = playList;
    }

    /**
     * With no listener, no callbacks run, and every variant and rendition that builds without
     * error is kept.
     */
    public void parseWithoutListener() throws Exception {
        parse(null);
    }

    /**
     * Resets this media descriptor to an initial state.
     */
    public void reset() {
        // Clearing parsed lets parse run again. live starts true again and is cleared only by an
        // #EXT-X-ENDLIST line. playlistText, redirectUrl, attributes, the variant flag,
        // selectedSegmentIndex and encryptedSampleUri are kept, so a new parse reuses the stored
        // text.
        parsed = false;
        live = true;
        playlistType = HlsPlaylistType.EVENT;
        byteOffset = 0;
        targetDuration = 0;
        segmentCount = 0;
        mediaSequenceBase = 0;
        version = 3;
        totalDuration = 0f;
        minDuration = Float.MAX_VALUE;
        maxDuration = Float.MIN_VALUE;

        // The child and segment lists are created only on first add, so they may still be null
        // here.
        if (variants != null) {
            variants.clear();
        }
        if (segments != null) {
            segments.clear();
        }
        if (renditions != null) {
            renditions.clear();
        }
        // The track lists are created with the object and are filled again by the next parse of
        // #EXT-X-MEDIA tags.
        audioTracks.clear();
        subtitleTracks.clear();
        // Dropping the key keeps a key from the previous parse from being attached to segments of
        // the next one.
        encryptionKey = null;
    }

    /**
     * Set only on variants built by parseVariantPlaylist. It stays null on the root and on
     * renditions.
     */
    public DRMContent.VideoQualityLevel getVideoQualityLevel() {
        return videoQualityLevel;
    }

    /**
     * Variants get their parent before they are parsed. Renditions get it only when addRendition
     * keeps them.
     */
    public HlsPlaylist2 getParent() {
        return parent;
    }

    /**
     * Taken from the BANDWIDTH attribute, or from #EXT-X-INSIDE-ACTUAL-BITRATE when that attribute
     * is absent. It stays 0 when BANDWIDTH is not a number.
     */
    public int getBandwidth() {
        return bandwidth;
    }

    /**
     * The sum of the durations of kept segments only. Segments skipped as too old add nothing.
     */
    public float getTotalDuration() {
        return totalDuration;
    }

    public boolean hasVariants() {
        return variants != null && !variants.isEmpty();
    }

    public boolean hasRenditions() {
        return renditions != null && !renditions.isEmpty();
    }

    public boolean hasSegments() {
        return segments != null && !segments.isEmpty();
    }

    /**
     * Returns the live list, so changes made by a caller are seen by this playlist.
     */
    public List<DRMContent.AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        return subtitleTracks;
    }

    /**
     * Iterates the variants field directly, so it needs a variant to have been added first.
     * Variants are scanned in playlist order, and the first one that isSameVideoQualityLevel
     * accepts is returned.
     */
    public HlsPlaylist2 findVariant(DRMContent.VideoQualityLevel videoQualityLevel) {
        for (HlsPlaylist2 variantPlaylist : variants) {
            if (VideoQualityLevelHelper.isSameVideoQualityLevel(variantPlaylist.videoQualityLevel, videoQualityLevel)) {
                return variantPlaylist;
            }
        }

        return null;
    }

    /**
     * Only a root playlist answers; on a child it returns null. For the default track (compared by
     * identity), it first finds the variant for the level and reads its AUDIO group id. It then
     * returns the first AUDIO rendition with that GROUP-ID and DEFAULT=YES. For example, with
     * AUDIO="aac" and two "aac" renditions marked NO and YES, the second one is returned.
     * Otherwise, or when nothing matches, the first AUDIO rendition whose track
     * AudioTrackHelper.isSame accepts is returned.
     */
    public HlsPlaylist2 findAudioRendition(DRMContent.VideoQualityLevel videoQualityLevel, DRMContent.AudioTrack audioTrack) {
        if (variant) {
            return null;
        }

        if (audioTrack == DRMContent.DEFAULT_AUDIO_TRACK) {
            // try to see if variant carries default audio quality level tags
            HlsPlaylist2 variantPlaylist = findVariant(videoQualityLevel);
            if (variantPlaylist != null) {
                Map<String, Attribute> variantAttributes = variantPlaylist.getAttributes();
                if (variantAttributes.containsKey("AUDIO")) {
                    String variantGroupId = variantAttributes.get("AUDIO").value;
                    for (HlsPlaylist2 rendition : getRenditions()) {
                        if (rendition.mediaType == HlsTrackType.AUDIO) {
                            Map<String, Attribute> renditionAttrs = rendition.getAttributes();
                            if (renditionAttrs.containsKey("GROUP-ID") &&
                                renditionAttrs.get("GROUP-ID").value.equals(variantGroupId) &&
                                renditionAttrs.containsKey("DEFAULT") &&
                                "YES".equals(renditionAttrs.get("DEFAULT").value)) {
                                return rendition;
                            }
                        }
                    }
                }
            }
        }

        for (HlsPlaylist2 rendition : getRenditions()) {
            if (rendition.mediaType == HlsTrackType.AUDIO &&
                AudioTrackHelper.isSame(rendition.audioTrack, audioTrack)) {
                return rendition;
            }
        }

        return null;
    }

    /**
     * Answers only on a root playlist, and compares track names exactly.
     */
    public HlsPlaylist2 findSubtitleRendition(DRMContent.SubtitleTrack subtitleTrack) {
        if (variant) {
            return null;
        }

        for (HlsPlaylist2 rendition : getRenditions()) {
            // Requires a non-null argument. A SUBTITLES rendition whose tag failed validation has
            // no subtitleTrack and matches nothing.
            if (rendition.mediaType == HlsTrackType.SUBTITLES && rendition.subtitleTrack != null &&
                rendition.subtitleTrack.mName.equals(subtitleTrack.mName)) {
                return rendition;
            }
        }

        return null;
    }

    /**
     * Compares full URL strings exactly, renditions first and then variants. A trailing "/" added
     * by initUrl is part of the compared string.
     */
    public HlsPlaylist2 findPlaylistByUrl(String playlistUrl) {
        if (variant) {
            return null;
        }

        for (HlsPlaylist2 rendition : getRenditions()) {
            if (rendition.mediaUrl.toString().equals(playlistUrl)) {
                return rendition;
            }
        }
        for (HlsPlaylist2 variantPlaylist : getVariants()) {
            if (variantPlaylist.mediaUrl.toString().equals(playlistUrl)) {
                return variantPlaylist;
            }
        }

        return null;
    }

    public HlsTrackType getMediaType() {
        return mediaType;
    }

    public DRMContent.AudioTrack getAudioTrack() {
        return audioTrack;
    }

    public DRMContent.SubtitleTrack getSubtitleTrack() {
        return subtitleTrack;
    }

    private void initUrl(URL url) {
        String urlPath = url.getPath();
        if (urlPath == null || urlPath.trim().equals("")) {
            try {
                mediaUrl = new URL(mediaUrl.toString() + "/");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        // handle the "query" string part
        query = url.getQuery();
    }

    /**
     * Pre-scans the text to decide how many leading segments of a live playlist to skip. Any
     * #EXT-X-ENDLIST line marks the playlist as not live and returns 0.
     */
    private int countSkippedSegments() throws Exception {
        // The limit is compared against the summed #EXTINF values, so it must be in the same unit.
        int maxLivePlaylistDuration = (Integer) NativePlayerConfig.getValue(NativePlayerConfig.Key.MAX_LIVE_PLAYLIST_DURATION);

        int numSkippedSegments = 0;
        double totalSkippedDuration = 0d;
        double averageSegmentDuration = 0d;

        int numSegments = 0;

        double playlistDuration = 0;

        String currentLine;
        BufferedReader reader = new BufferedReader(new StringReader(this.playlistText));
        currentLine = reader.readLine();
        while (currentLine != null) {
            currentLine = currentLine.trim();
            if (currentLine.startsWith("#EXTINF")) {
                // Fractional durations are summed in full: three 6.5 s segments give 19.5. An
                // `#EXTINF` line that does not match the pattern adds -1.
                playlistDuration += parseDuration(currentLine);

                numSegments++;
            } else if (currentLine.startsWith("#EXT-X-ENDLIST")) {
                live = false;

                return 0;
            }

            currentLine = reader.readLine();
        }

        // For example, ten 6 s segments give 60. With a limit of 30, the excess is 30 and the
        // average is 6, so (int)(30 / 6) = 5 segments are skipped. Because the cast truncates, 31
        // / 6 also gives 5.
        if (playlistDuration > maxLivePlaylistDuration) {
            totalSkippedDuration = (playlistDuration - maxLivePlaylistDuration);
            averageSegmentDuration = playlistDuration / numSegments;

            numSkippedSegments = (int) (totalSkippedDuration / averageSegmentDuration);
        }

        return numSkippedSegments;
    }

    /**
     * Fills codec and size fields from this playlist's CODECS and RESOLUTION attributes. A missing
     * attribute falls back to a default CodecInfo or Resolution. Callers must use the returned
     * object: when only an audio codec is declared, a new AUDIO_ONLY level is built that keeps the
     * bitrate and metadata, and the argument is left unchanged.
     */
    private DRMContent.VideoQualityLevel updateQualityLevel(DRMContent.VideoQualityLevel level) {
        Map<String, Attribute> attributes = getAttributes();

        Attribute codecsAttribute = attributes.get("CODECS");
        MediaFormatUtils.CodecInfo codecInfo;
        if (codecsAttribute == null) {
            codecInfo = new MediaFormatUtils.CodecInfo();
        } else {
            codecInfo = MediaFormatUtils.parseCodecs(codecsAttribute.value);
        }

        Attribute resolutionAttribute = attributes.get("RESOLUTION");
        MediaFormatUtils.Resolution resolution;
        if (resolutionAttribute == null) {
            resolution = new MediaFormatUtils.Resolution();
        } else {
            resolution = MediaFormatUtils.parseResolution(resolutionAttribute.value);
        }

        if (codecInfo.videoCodec != DRMContent.VideoCodec.NONE) {
            level.mVideoCodec = codecInfo.videoCodec;
            level.mVideoProfile = codecInfo.videoProfile;
            level.mVideoProfileLevel = codecInfo.videoProfileLevel;
        } else if (codecInfo.audioCodec != DRMContent.AudioCodec.NONE) {
            // only audio codecs declared: treat as an audio only level
            level = new DRMContent.VideoQualityLevel(DRMContent.VideoProfile.AUDIO_ONLY,
                    DRMContent.VideoProfileLevel.NONE, level.mBitRate, 0, 0, level.getMetaData());
        }

        // Width and height are set in every case, from the parsed RESOLUTION or from the default
        // Resolution.
        level.mWidth = resolution.width;
        level.mHeight = resolution.height;
        return level;
    }

    /**
     * Requires METHOD. For AES-128 it also requires URI, resolving a relative URI against baseURI,
     * and it rejects any KEYFORMAT other than "identity" in any case. A missing IV is accepted
     * only for the NEXPLAYER engine. For other methods, only the method is stored, and callers
     * decide with isValid whether the key is used.
     */
    private EncryptionKey parseKeyTag(String line, URI baseURI) {
        try {
            Map<String, Attribute> attributes = parseAttributes(line);
            EncryptionKey encryptionKey = new EncryptionKey();

            Attribute methodAttribute = attributes.get("METHOD");
            if (methodAttribute == null) {
                throw new MediaDescriptorParseException("No METHOD attribute found on EXT-X-KEY tag " + line, mediaUrl);
            }
            encryptionKey.setMethod(methodAttribute.value);

            if (methodAttribute.value.equals(EncryptionKey.METHOD_AES_128)) {
                Attribute uriAttribute = attributes.get("URI");
                if (uriAttribute == null) {
                    throw new MediaDescriptorParseException("No URI attribute found on EXT-X-KEY tag " + line, mediaUrl);
                }
                URI keyUri = new URI(uriAttribute.value);
                encryptionKey.setUri(!AgentUtils.isAbsoluteUri(keyUri) ? baseURI.resolve(keyUri) : keyUri);

                Attribute keyFormatAttribute = attributes.get("KEYFORMAT");
                if (keyFormatAttribute != null && !keyFormatAttribute.value.equalsIgnoreCase("identity")) {
                    throw new MediaDescriptorParseException("KEYFORMAT attribute found on EXT-X-KEY defines unsupported format "
                            + keyFormatAttribute.value, mediaUrl);
                }

                Attribute ivAttribute = attributes.get("IV");
                if (ivAttribute == null) {
                    if (AgentUtils.getPlayerEngineType() != PlayerEngineType.NEXPLAYER) {
                        throw new MediaDescriptorParseException("Do not support media sequence based IVs", mediaUrl);
                    }
                } else {
                    encryptionKey.setIv(ivAttribute.value);
                }
            }
            return encryptionKey;
        } catch (DRMAgentException e) {
            throw e;
        } catch (Exception e) {
            throw new MediaDescriptorParseException("Error occurred during encryption key parsing: " + e.getMessage(), mediaUrl);
        }
    }

    /**
     * Reports rule breaks as false instead of throwing. With matches(), YES_NO_PATTERN accepts
     * exactly "YES" or "NO", so "yes" or "YES " fail.
     */
    private static boolean validateMediaAttributes(Map<String, Attribute> attributes, HlsTrackType hlsTrackType) {
        try {
            Attribute uriAttribute = attributes.get("URI");
            Attribute groupIdAttribute = attributes.get("GROUP-ID");
            Attribute nameAttribute = attributes.get("NAME");
            Attribute defaultAttribute = attributes.get("DEFAULT");
            Attribute autoSelectAttribute = attributes.get("AUTOSELECT");
            Attribute forcedAttribute = attributes.get("FORCED");
            Attribute instreamIdAttribute = attributes.get("INSTREAM-ID");

            // GROUP-ID and NAME are mandatory
            if (groupIdAttribute == null || nameAttribute == null) {
                return false;
            }

            if (defaultAttribute != null && !YES_NO_PATTERN.matcher(defaultAttribute.value).matches()) {
                return false;
            }
            if (autoSelectAttribute != null && !YES_NO_PATTERN.matcher(autoSelectAttribute.value).matches()) {
                return false;
            }
            if (forcedAttribute != null && !YES_NO_PATTERN.matcher(forcedAttribute.value).matches()) {
                return false;
            }
            // DEFAULT=YES together with AUTOSELECT=NO is rejected. Either one alone is accepted.
            if (defaultAttribute != null && "YES".equals(defaultAttribute.value)
                    && autoSelectAttribute != null && "NO".equals(autoSelectAttribute.value)) {
                return false;
            }

            switch (hlsTrackType) {
                case AUDIO:
                    if (forcedAttribute != null) {
                        return false;
                    }
                    break;
                case SUBTITLES:
                    if (instreamIdAttribute != null) {
                        return false;
                    }
                    break;
                case CLOSED_CAPTIONS:
                    if (uriAttribute != null || forcedAttribute != null) {
                        return false;
                    }
                    // A CLOSED-CAPTIONS tag without INSTREAM-ID throws inside the try and is
                    // reported as false. Accepted ids are CC1 to CC4 and SERVICE1 to SERVICE63;
                    // "SERVICE64" fails.
                    if (!CLOSED_CAPTION_PATTERN.matcher(instreamIdAttribute.value).matches()) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs once per reset. It fetches or reuses the text, computes the live skip count, and checks
     * the header. It then walks every line, building segments, keys, tracks and children, reports
     * them to the listener, settles cache staleness and checks that a root has variants. Any
     * exception marks this playlist's cache entry stale and is rethrown.
     */
    public void parse(final PlaylistParserListener parserListener) throws Exception {
        try {
            // Once parsed, the call does nothing until reset or parseWith clears the flag.
            if (isParsed())
                return;

            final BufferedReader reader;

            if (playlistText == null) {
                // The transform changes only the request URL. mediaUrl, cache keys and relative
                // resolution still use the untransformed URL unless a redirect occurs.
                URL requestUrl = urlTransform != null ? urlTransform.transform(mediaUrl) : mediaUrl;
                HttpClient.Request request = new HttpClient.Request(buildCacheKey(this), HttpClient.HttpMethod.GET,
                        requestUrl, 0, requestOptions);
                request.cacheable = false;
                HttpClient.Response response = HttpClient.execute(request, connectionSettings);
                // The body bytes are decoded with the platform default charset.
                playlistText = new String(response.body);

                // set up last redirected URL
                if (!response.redirects.isEmpty()) {
                    // Only the last hop of the redirect chain is kept, and it becomes the base for
                    // resolving relative URIs.
                    redirectUrl = response.redirects.get(response.redirects.size() - 1);
                }

                // Runs only on fetched text, and receives the original mediaUrl rather than the
                // redirected one.
                playlistText = DRMAgentImpl.preprocessPlaylist(playlistText, mediaUrl);
            }

            String currentLine;
            reader = new BufferedReader(new StringReader(playlistText));
            URI baseURI = null;
            if (redirectUrl != null) {
                baseURI = redirectUrl.toURI();
            } else {
                baseURI = mediaUrl.toURI();
            }

            int numSkippedSegments = 0;
            // Skipping applies only to child playlists. SKIP_LIVE_SEGMENTS overrides the default,
            // which is on for every engine except EXOPLAYER. The pre-scan may already set live to
            // false.
            if (variant) {
                PlayerEngineType playerType = AgentUtils.getPlayerEngineType();
                boolean defaultSkipValue = (playerType != PlayerEngineType.EXOPLAYER);
                if (NativePlayerConfig.isSet(NativePlayerConfig.Key.SKIP_LIVE_SEGMENTS)
                        ? (Boolean) NativePlayerConfig.getValue(NativePlayerConfig.Key.SKIP_LIVE_SEGMENTS)
                        : defaultSkipValue) {
                    numSkippedSegments = countSkippedSegments();
                }
            }

            currentLine = reader.readLine();
            // The first line is not trimmed, so a leading space before #EXTM3U fails the check.
            if (currentLine == null || !currentLine.startsWith("#EXTM3U"))
                throw new MediaDescriptorParseException("#EXTM3U not found", mediaUrl);

            if (parserListener != null) {
                parserListener.onPlaylistLoaded(mediaUrl, playlistText.length());
            }

            // parse the playlist contents
            int skipCount = numSkippedSegments;
            int idx = 0;
            int mediaSequenceStart = 0;
            currentLine = reader.readLine();
            while (currentLine != null) {
                currentLine = currentLine.trim();

                String trimmed;
                // parseVariantPlaylist reads ahead on the same reader and consumes the variant's
                // URI line, so the loop continues after it.
                if (currentLine.startsWith("#EXT-X-STREAM-INF")) {
                    // indicates that next line contains a variant playlist
                    parseVariantPlaylist(parserListener, reader, baseURI, currentLine);
                } else if (currentLine.startsWith("#EXTINF")) {
                    // Reads ahead to the segment's URI line. Tags in between are handled in the
                    // inner loop and never reach the outer dispatch.
                    trimmed = reader.readLine().trim();
                    int currentMediaSequence = (mediaSequenceStart + idx);
                    idx++;

                    long rangeOffset = -1;
                    long rangeLength = -1;
                    // tags and empty lines until the resource URI line
                    while (trimmed.startsWith("#") || trimmed.length() == 0) {
                        if (trimmed.startsWith("#EXT-X-BYTERANGE")) {
                            Map<String, Attribute> attributes = new AttributeParser().parse(trimmed);
                            if (!attributes.isEmpty()) {
                                // The value has the form length[@offset]. "1000@500" gives length
                                // 1000 and offset 500; "1000" alone takes the running byteOffset as
                                // its offset. Either way the next sub-range starts right after this one.
                                String[] byteRange = attributes.keySet().iterator().next().trim().split("@");
                                rangeLength = Long.parseLong(byteRange[0]);
                                if (byteRange.length == 2) {
                                    rangeOffset = Long.parseLong(byteRange[1]);
                                } else {
                                    rangeOffset = byteOffset;
                                }
                                byteOffset = rangeOffset + rangeLength;
                            }
                        } else if (trimmed.startsWith("#EXT-X-KEY")) {
                            /***
                             #EXT-X-KEY:METHOD=AES-128,URI="https://keys.example/key-uri",IV=0x46e89f095e53dded8f52f07697eb98a3
                             #EXTINF:4,
                             7056d59aeb90842ed46db80ffc622368
                             */
                            EncryptionKey newKey = parseKeyTag(trimmed, baseURI);
                            // Only assign the new key if it has been properly defined, otherwise it aborts
                            // the ongoing key association
                            encryptionKey = newKey.isValid() ? newKey : null;
                        } else if (trimmed.startsWith("#")) {
                            if (parserListener != null) {
                                parserListener.onUnhandledTag(trimmed);
                            }
                        }

                        trimmed = reader.readLine().trim();
                    }

                    // A skipped segment still consumes its tags, so keys and byte offsets advance.
                    // It yields no MediaSegment, no duration and no onSegment call.
                    if (skipCount > 0) {
                        skipCount--;
                        if (parserListener != null) {
                            parserListener.onSegmentSkipped();
                        }
                    } else {
                        // this line has a resource URI
                        variant = true;

                        // resolve relative path
                        if (trimmed != null) {
                            if (trimmed.startsWith("./")) {
                                trimmed = trimmed.substring(2);
                            }

                            trimmed = trimmed.trim();
                            URI segmentURL = baseURI.resolve(new URI(trimmed));
                            if (segmentURL.isAbsolute()) {
                                MediaSegment media = null;
                                // When true, each entry becomes its own MediaSegment, stored in
                                // segments. When false, one shared object is overwritten for each
                                // entry, never stored, and passed to the listener each time, so
                                // hasSegments stays false.
                                if (newSegmentPerUri) {
                                    /* create a segment object for every media stream entry */
                                    media = new MediaSegment(segmentURL.toURL());
                                    media.setRequestOptions(requestOptions);
                                } else {
                                    /*
                                     * update an existing segment object with a new URL.
                                     */
                                    if (sharedSegment == null) {
                                        sharedSegment = new MediaSegment(segmentURL.toURL());
                                        sharedSegment.setRequestOptions(requestOptions);
                                    }
                                    media = sharedSegment;
                                    media.setUrl(segmentURL.toURL());
                                }

                                // The current key stays attached to each later segment until
                                // another #EXT-X-KEY replaces it or an invalid key clears it.
                                if (encryptionKey != null) {
                                    media.setEncryptionKey(encryptionKey);
                                }

                                // A range is set only after an #EXT-X-BYTERANGE has appeared
                                // before this segment's URI.
                                if (rangeOffset != -1 && rangeLength != -1) {
                                    media.setRangeOffset(rangeOffset);
                                    media.setRangeLength(rangeLength);
                                }

                                media.setUri(trimmed);
                                media.setMediaSequence(currentMediaSequence);
                                media.setTagLine(currentLine);

                                /*
                                 * try parsing duration of this resource.
                                 */
                                float duration = parseDuration(currentLine);
                                if (duration != -1) {
                                    media.setStartTime(totalDuration);
                                    totalDuration += duration;
                                    media.setDuration(duration);

                                    /* record the advertised bandwidth */
                                    media.setBandwidth(bandwidth);

                                    if (duration < minDuration)
                                        minDuration = duration;
                                    if (duration > maxDuration)
                                        maxDuration = duration;
                                } else {
                                    throw new MediaDescriptorParseException("No duration could be extracted from media segment tag: " + currentLine, mediaUrl);
                                }

                                // Only per-URI segments get a back link to this playlist and are
                                // stored. The shared segment gets neither here.
                                if (newSegmentPerUri) {
                                    if (segments == null)
                                        segments = new ArrayList<MediaSegment>();
                                    media.setPlaylist(this);
                                    segments.add(media);
                                }

                                // Counts kept segments in both modes, including the shared-segment
                                // mode, where segments stays empty.
                                segmentCount++;

                                if (parserListener != null) {
                                    parserListener.onSegment(media);
                                }
                            }
                        }
                    }

                } else if (currentLine.startsWith("#EXT-X-KEY")) {
                    // A key tag outside the #EXTINF read-ahead changes the key for the segments
                    // that follow.
                    EncryptionKey newKey = parseKeyTag(currentLine, baseURI);
                    // Only assign the new key if it has been properly defined, otherwise it aborts the ongoing key association
                    encryptionKey = newKey.isValid() ? newKey : null;
                } else if (currentLine.startsWith("#EXT-X-AUTH-ENCRYPTED-SAMPLE")) {
                    Map<String, Attribute> attributes = parseAttributes(currentLine);
                    // SEQ wins when both attributes are present. Its value is later used by
                    // getSampleSegment as an index into segments, not as a media sequence number.
                    if (attributes.containsKey("SEQ")) {
                        String attributeValue = attributes.get("SEQ").value;
                        try {
                            selectedSegmentIndex = Integer.parseInt(attributeValue);
                        } catch (NumberFormatException e) {
                            throw new MediaDescriptorParseException("Could not extract sequence number from encrypted sample tag, bad format: " + attributeValue, mediaUrl);
                        }
                    } else if (attributes.containsKey("URI")) {
                        encryptedSampleUri = attributes.get("URI").value;
                    } else {
                        throw new MediaDescriptorParseException("Found encrypted sample tag but both URI and SEQ attributes are missing", mediaUrl);
                    }
                } else if (currentLine.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                    Map<String, Attribute> attributes = parseAttributes(currentLine);
                    // The bare tag value ends up as a map key, so only "EVENT" gives an EVENT
                    // type, and any other value gives VOD.
                    playlistType = attributes.containsKey("EVENT") ? HlsPlaylistType.EVENT : HlsPlaylistType.VOD;
                } else if (currentLine.startsWith("#EXT-X-ENDLIST")) {
                    /* playlist no longer live if parsing reaches here */
                    live = false;

                    if (parserListener != null) {
                        parserListener.onEndList(currentLine);
                    }
                } else if (currentLine.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                    Map<String, Attribute> attributes = parseAttributes(currentLine);
                    if (!attributes.isEmpty()) {
                        // there should only be one attribute
                        String key = attributes.keySet().iterator().next();
                        mediaSequenceStart = Integer.parseInt(key);
                        // Normally read before any #EXTINF, while skipCount still holds the full
                        // skip, so the base matches the first kept segment. A non-numeric value
                        // throws and fails the parse.
                        mediaSequenceBase = (mediaSequenceStart + skipCount);
                    }

                    if (parserListener != null) {
                        parserListener.onMediaSequence(mediaSequenceBase);
                    }
                } else if (currentLine.startsWith("#EXT-X-VERSION")) {
                    Map<String, Attribute> attributes = parseAttributes(currentLine);
                    if (!attributes.isEmpty()) {
                        // there should only be one attribute
                        String key = attributes.keySet().iterator().next();
                        version = Integer.parseInt(key);
                    }

                    if (parserListener != null) {
                        parserListener.onVersion(version);
                    }
                } else if (currentLine.startsWith("#EXT-X-TARGETDURATION")) {
                    Map<String, Attribute> attributes = parseAttributes(currentLine);
                    if (!attributes.isEmpty()) {
                        // there should only be one attribute
                        String key = attributes.keySet().iterator().next();
                        targetDuration = Integer.parseInt(key);
                    }

                    if (parserListener != null) {
                        parserListener.onTargetDuration(targetDuration);
                    }
                } else if (currentLine.startsWith("#EXT-X-MEDIA")) {
                    Map<String, Attribute> attributes = parseAttributes(currentLine);

                    DRMContent.AudioTrack audioTrack = null;
                    DRMContent.SubtitleTrack subtitleTrack = null;

                    Attribute typeAttribute = attributes.get("TYPE");
                    HlsTrackType hlsTrackType = HlsTrackType.fromString(typeAttribute.value);

                    switch (hlsTrackType) {
                        case SUBTITLES:
                        case AUDIO:
                        case CLOSED_CAPTIONS: {
                            // A tag that fails validation adds no track. Its URI still yields a
                            // rendition, but that rendition has a null track.
                            if (validateMediaAttributes(attributes, hlsTrackType)) {
                                Attribute attribute = attributes.get("LANGUAGE");
                                // A missing LANGUAGE is recorded as "none".
                                String language = (attribute == null ? "none" : attribute.value);

                                if (hlsTrackType == HlsTrackType.AUDIO) {
                                    // Each audio track carries only the default audio quality
                                    // level.
                                    List<DRMContent.AudioQualityLevel> audioQualityLevels = Arrays.asList(DRMContent.DEFAULT_AUDIO_QUALITY_LEVEL);
                                    audioTrack = new DRMContent.AudioTrack(language, attributes.get("NAME").value, audioQualityLevels, toStringMap(attributes));
                                    audioTracks.add(audioTrack);
                                } else {
                                    // CLOSED-CAPTIONS tags also become subtitle tracks here, typed
                                    // from the TYPE value.
                                    subtitleTrack = new DRMContent.SubtitleTrack(language,
                                        attributes.get("NAME").value,
                                        NativePlayerFactory.toSubtitleType(attributes.get("TYPE").value),
                                            toStringMap(attributes), DRMContent.FourCC.UNKNOWN);
                                    subtitleTracks.add(subtitleTrack);
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }

                    // if there's a URI, we have an alternative playlist for the associated media type
                    if (attributes.containsKey("URI")) {
                        String renditionUri = attributes.get("URI").value;
                        URI renditionURL = baseURI.resolve(new URI(renditionUri));
                        if (renditionURL.isAbsolute()) {
                            // The rendition inherits this playlist's loading settings.
                            // CLOSED-CAPTIONS and other types get no track assigned.
                            HlsPlaylist2 rendition = new HlsPlaylist2(renditionURL.toURL());
                            rendition.setRequestOptions(requestOptions);
                            rendition.mediaType = hlsTrackType;
                            switch (hlsTrackType) {
                                case AUDIO:
                                    rendition.audioTrack = audioTrack;
                                break;
                                case SUBTITLES:
                                    rendition.subtitleTrack = subtitleTrack;
                                break;
                                default:
                                break;
                            }

                            if (connectionSettings != null) {
                                rendition.setConnectionSettings(connectionSettings);
                            }

                            rendition.urlTransform = urlTransform;
                            rendition.tagLine = currentLine;
                            rendition.uriString = renditionUri;
                            rendition.variant = true;
                            rendition.newSegmentPerUri = newSegmentPerUri;
                            rendition.lazyLoad = lazyLoad;
                            rendition.attributes = attributes;
                            // An eager parse reuses this listener, so its callbacks also cover the
                            // rendition's own lines. This happens before addRendition, so during
                            // that parse the rendition has no parent, and its cache key is built
                            // from its own URL.
                            if (!lazyLoad) {
                                rendition.parse(parserListener);
                            }
                            if (parserListener != null) {
                                // A non-null answer keeps the rendition, but the object added is
                                // the original rendition, not the returned one.
                                if (parserListener.onRendition(rendition) != null) {
                                    addRendition(rendition);
                                }
                            } else {
                                addRendition(rendition);
                            }
                        }
                    } else if (hlsTrackType != HlsTrackType.CLOSED_CAPTIONS && parserListener != null) {
                        // no URI: hand the tag over to the listener
                        parserListener.onUnhandledTag(currentLine);
                    }
                } else if (currentLine.startsWith("#EXT-X-TEKSAVVY-FORMAT")) {
                    Map<String, Attribute> attributes = parseAttributes(currentLine);
                    if (!attributes.isEmpty()) {
                        customFormat = attributes.keySet().iterator().next();
                    }
                } else if (currentLine.startsWith("#EXT-X-DISCONTINUITY")) {
                    /* do nothing */
                }
                else if (parserListener != null && currentLine != null && !currentLine.trim().isEmpty()) {
                    parserListener.onUnhandledTag(currentLine);
                }

                currentLine = reader.readLine();
            }

            // The listener hears completion before the root-variant check, which may still throw
            // afterward.
            if (parserListener != null)
                parserListener.onParseCompleted(this);

            // For a child with a listener, the entry goes stale when the listener is not
            // cacheable. For a child without one, it goes stale when the playlist is live. For a
            // root, it goes stale only after a redirect.
            if (variant) { // if this is actually a playlist
                if (parserListener != null) {
                    if (!parserListener.isCacheable()) {
                        CacheStore.setStale(buildCacheKey(this), true);
                    }
                } else if (variant && live) {
                    CacheStore.setStale(buildCacheKey(this), true);
                }
            } else {
                // end-result redirected url found: override cache setting
                if (this.redirectUrl != null) {
                    CacheStore.setStale(buildCacheKey(this), true);
                }
            }

            // A root with no variant left, because none was declared, all failed, or the listener
            // dropped them, fails the parse. A plain media playlist passes, because keeping a
            // segment sets variant.
            if (!variant && this.getVariants().isEmpty()) {
                throw new MediaDescriptorParseException("Root playlist does not have any variant playlists available after parsing", mediaUrl);
            }

            // Set only after every step succeeds, so a failed parse can be retried.
            parsed = true;
        } catch (DRMAgentException e) {
            CacheStore.setStale(buildCacheKey(this), true);
            throw e;
        } catch (Exception e) {
            CacheStore.setStale(buildCacheKey(this), true);
            throw e;
        }
    }

    /**
     * Reads lines after #EXT-X-STREAM-INF until the first non-empty line that is not
     * #EXT-X-INSIDE-ACTUAL-BITRATE, and treats that line as the variant URI. A non-numeric bitrate
     * value fails the whole parse. Reaching the end of the text without a URI adds nothing.
     */
    private void parseVariantPlaylist(PlaylistParserListener parserListener, BufferedReader reader, URI baseURI, String currentLine) throws Exception {
        String trimmed = null;
        String line = reader.readLine();
        int bitrate = -1;
        while (line != null) {
            if (line.startsWith("#EXT-X-INSIDE-ACTUAL-BITRATE:")) {
                Map<String, Attribute> attributes = new AttributeParser().parse(line);
                bitrate = Integer.parseInt(attributes.keySet().iterator().next());
            } else if (!line.isEmpty()) {
                trimmed = line;
                break;
            }

            line = reader.readLine();
        }

        // trim the prepended ./ from relative URLs
        if (trimmed != null) {
            if (trimmed.startsWith("./")) {
                trimmed = trimmed.substring(2);
            }
            trimmed = trimmed.trim();

            URI variantPlaylistURL = baseURI.resolve(new URI(trimmed));
            if (variantPlaylistURL.isAbsolute()) {
                HlsPlaylist2 variant = null;
                try {
                    variant = new HlsPlaylist2(variantPlaylistURL.toURL());
                    variant.setRequestOptions(requestOptions);
                    // The parent is set before the variant's own parse, so its cache key pairs the
                    // root URL with the variant URL.
                    variant.parent = this;

                    if (connectionSettings != null) {
                        variant.setConnectionSettings(connectionSettings);
                    }

                    variant.urlTransform = urlTransform;
                    variant.tagLine = currentLine;
                    variant.uriString = trimmed;
                    variant.variant = true;
                    variant.newSegmentPerUri = newSegmentPerUri;
                    variant.lazyLoad = lazyLoad;
                    variant.attributes = parseAttributes(currentLine);
                    variant.attributeValues = toStringMap(variant.getAttributes());
                    try {
                        // BANDWIDTH=800000 with a bitrate tag of 650000 gives bandwidth 800000 and
                        // inferredBitrate 650000. Without BANDWIDTH, both become 650000. With
                        // neither, both are -1. A non-numeric BANDWIDTH leaves bandwidth at 0.
                        Attribute attribute = variant.getAttributes().get("BANDWIDTH");
                        if (attribute != null) {
                            variant.bandwidth = Integer.parseInt(attribute.value);
                        } else {
                            variant.bandwidth = bitrate;
                        }
                    } catch (NumberFormatException e) {
                    }

                    variant.inferredBitrate = (bitrate == -1) ? variant.bandwidth : bitrate;
                    variant.videoQualityLevel = new DRMContent.VideoQualityLevel(DRMContent.VideoProfile.UNKNOWN,
                            DRMContent.VideoProfileLevel.UNKNOWN, variant.bandwidth, 0, 0, variant.attributeValues);
                    boolean parseNow = !lazyLoad;

                    if (parserListener != null) {
                        if (parseNow) {
                            // The variant is parsed before onVariant, so the listener sees its
                            // segments. The listener may return a replacement or null, and only
                            // the returned object is upgraded and added.
                            variant.parse(parserListener);
                        }
                        variant = parserListener.onVariant(variant);
                        if (variant != null) {
                            variant.videoQualityLevel = variant.updateQualityLevel(variant.videoQualityLevel);
                            addVariant(variant);
                        }
                    } else {
                        if (parseNow) {
                            variant.parse(parserListener);
                        }
                        // Runs after the attributes are set, because updateQualityLevel reads
                        // CODECS and RESOLUTION from them.
                        variant.videoQualityLevel = variant.updateQualityLevel(variant.videoQualityLevel);
                        addVariant(variant);
                    }
                } catch (MediaException e) {
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Must be set before parse to take effect, and reaches only children created afterward.
     */
    public void setUrlTransform(UrlTransform urlTransform) {
        this.urlTransform = urlTransform;
    }

    /**
     * Runs a playlist parser (a KeyExtensionParser) over this playlist's text: it is given this
     * playlist's URL, then every kept segment and every tag the parse leaves to its listener. A
     * playlist parsed before is reset and parsed again from its text.
     */
    public void parseWith(PlaylistParser playlistParser) throws Exception {
        // reset keeps playlistText, so a second run parses the stored text again without fetching
        // it.
        if (isParsed()) {
            reset();
        }
        playlistParser.addUrl(mediaUrl, 0);
        parse(playlistParser);
    }

    public boolean hasPlaylistText() {
        return playlistText != null;
    }

    /**
     * The whole line must match. "#EXTINF:10," gives 10.0, "#EXTINF:.5,title" gives 0.5,
     * "#EXTINF:1e3" gives 1.0 because "e3" falls into the trailing part, and "#EXTINF:abc" gives
     * -1.
     */
    private static float parseDuration(String line) {
        final Matcher matcher = EXTINF_PATTERN.matcher(line);
        if (matcher.matches()) {
            return Float.parseFloat(matcher.group(1));
        }
        return -1;
    }

    private void addVariant(HlsPlaylist2 media) {
        if (variants == null)
            variants = new ArrayList<HlsPlaylist2>();

        variants.add(media);
    }

    /**
     * The parent is set only here, after any eager parse of the rendition has already run.
     */
    private void addRendition(HlsPlaylist2 media) {
        if (renditions == null)
            renditions = new ArrayList<HlsPlaylist2>();

        media.parent = this;
        renditions.add(media);
    }

    /**
     * Returns an immutable empty map when no tag line produced attributes.
     */
    public Map<String, Attribute> getAttributes() {
        if (attributes == null)
            return Collections.emptyMap();

        return attributes;
    }

    public static Map<String, Attribute> parseAttributes(String line) {
        return new AttributeParser().parse(line);
    }

    @Override
    public final boolean isParsed() {
        return parsed;
    }

    public List<MediaSegment> getSegments() {
        if (segments == null)
            return Collections.emptyList();

        return segments;
    }

    public List<HlsPlaylist2> getVariants() {
        if (variants == null)
            return Collections.emptyList();

        return variants;
    }

    public List<HlsPlaylist2> getRenditions() {
        if (renditions == null)
            return Collections.emptyList();

        return renditions;
    }

    /**
     * Does not parse anything; it follows the first variant at each level until it finds a
     * playlist with stored segments, and returns null at a dead end. Priority is the SEQ index,
     * then the sample URI resolved against that playlist's URL, then the first segment when not
     * live, then the last segment when live. A segment that is not available gives null.
     */
    public MediaSegment getSampleSegment() throws Exception {
        // descend to the first playlist carrying media segments
        HlsPlaylist2 playlist;
        for (playlist = this; !playlist.hasSegments(); playlist = playlist.getVariants().get(0)) {
            if (!playlist.hasVariants()) {
                return null;
            }
        }

        MediaSegment segment;
        if (playlist.selectedSegmentIndex != -1) {
            // An index beyond the list throws IndexOutOfBoundsException.
            segment = playlist.getSegments().get(playlist.selectedSegmentIndex);
        } else if (playlist.encryptedSampleUri != null) {
            URI sampleUri = new URI(playlist.encryptedSampleUri);
            URI resolvedUri = !sampleUri.isAbsolute() ? playlist.mediaUrl.toURI().resolve(sampleUri) : sampleUri;
            segment = new MediaSegment(resolvedUri.toURL());
            segment.setRequestOptions(playlist.requestOptions);
            segment.setPlaylist(playlist);
        } else if (!playlist.isLive()) {
            segment = playlist.getSegments().get(0);
        } else {
            segment = playlist.getSegments().get(playlist.getSegments().size() - 1);
        }

        if (segment.isAvailable()) {
            return segment;
        }
        return null;
    }

    /**
     * Parses each child along the first-variant path. parse returns early when already done, and
     * the root is not parsed here. The result is false when the path ends without segments.
     */
    public boolean hasSampleSegment() throws Exception {
        HlsPlaylist2 playlist = this;
        while (true) {
            if (playlist.variant) {
                playlist.parse(null);
            }
            if (playlist.hasSegments()) {
                return playlist.getSampleSegment() != null;
            }
            if (!playlist.hasVariants()) {
                return false;
            }
            playlist = playlist.getVariants().get(0);
        }
    }

    /**
     * Clears every variant and every segment of this playlist. This playlist's cache entry is
     * always marked stale.
     */
    public boolean clearContent() {
        boolean cleared = false;
        if (hasVariants()) {
            for (HlsPlaylist2 variantPlaylist : variants) {
                // The recursive call comes first so that || cannot skip it. The result is true if
                // any segment anywhere below was cleared. Renditions are not visited.
                cleared = variantPlaylist.clearContent() || cleared;
            }
        }
        if (hasSegments()) {
            for (MediaSegment segment : segments) {
                segment.clearContent();
                cleared = true;
            }
        }
        CacheStore.setStale(buildCacheKey(this), true);
        return cleared;
    }

    private static String buildCacheKey(HlsPlaylist2 playlist) {
        HlsPlaylist2 parent = playlist.parent;
        URL url = parent == null ? playlist.mediaUrl : parent.mediaUrl;
        String variantUrl = playlist.variant ? playlist.mediaUrl.toString() : null;
        return CacheStore.buildKey(url.toString(), variantUrl, null);
    }

    /**
     * In shared-segment mode the list is never created, so this throws.
     */
    public MediaSegment getFirstSegment() {
        if (segments == null) {
            throw new IllegalStateException("No media segments available");
        }
        return segments.get(0);
    }

    /**
     * A root playlist is never live, whatever its tags say.
     */
    public boolean isLive() {
        return variant && live;
    }

    public String getUriString() {
        return uriString;
    }

    public void setUriString(String uriString) {
        this.uriString = uriString;
    }

    public URL getRedirectUrl() {
        return redirectUrl;
    }

    public int getTargetDuration() {
        return targetDuration;
    }

    /**
     * On children, the attributes come from the #EXT-X-STREAM-INF or #EXT-X-MEDIA tag that created
     * them, and tagLine holds that line.
     */
    public Map<String, Attribute> attributes;
    public String tagLine;
    /**
     * Holds the text after preprocessing. If set before parse, no fetch takes place.
     */
    public String playlistText;
    public String query;
    public boolean variant = false;
    /**
     * When true, children stay unparsed until parse is called on them, for example by
     * hasSampleSegment.
     */
    public boolean lazyLoad = true;

    /**
     * Keyed by each Attribute's own name. When two entries share a name, one overwrites the other
     * in HashMap iteration order.
     */
    final static private Map<String, String> toStringMap(Map<String, Attribute> attributeMap) {
        Map<String, String> map = new HashMap<String, String>();
        for (Attribute attribute : attributeMap.values()) {
            map.put(attribute.name, attribute.value);
        }
        return map;
    }

    /**
     * The URI exactly as written in the parent playlist. For variants, a leading "./" is removed
     * first.
     */
    private String uriString;
    private List<HlsPlaylist2> variants;
    private List<HlsPlaylist2> renditions;
    private List<MediaSegment> segments;
    /**
     * Passed as metadata into the variant's quality level.
     */
    private Map<String, String> attributeValues;
    private boolean live = true;
    private HlsPlaylist2 parent;

    // a single shared segment instance, used when newSegmentPerUri is false
    private MediaSegment sharedSegment;
    private boolean newSegmentPerUri = true;
    public int playlistType = HlsPlaylistType.EVENT;
    private UrlTransform urlTransform;

    private long byteOffset = 0;

    // computed real base, wrt skipped segments, if any
    private int mediaSequenceBase = 0;

    private int version = 3;
    private int segmentCount;

    private int targetDuration = 0;
    /**
     * The key in force while parsing, attached to each kept segment.
     */
    private EncryptionKey encryptionKey;

    private DRMContent.AudioTrack audioTrack;
    private DRMContent.SubtitleTrack subtitleTrack;
    private int bandwidth = 0;
    private float totalDuration = 0;
    private int inferredBitrate;
    private float minDuration = Float.MAX_VALUE;
    private float maxDuration = Float.MIN_VALUE;

    private URL redirectUrl = null;
    private String encryptedSampleUri;
    private int indexHint = -1;
    private String customFormat = null;
    private HlsTrackType mediaType;
    private DRMContent.VideoQualityLevel videoQualityLevel;
    private List<DRMContent.VideoQualityLevel> qualityLevels = null;
    /**
     * -1 means no #EXT-X-AUTH-ENCRYPTED-SAMPLE SEQ was seen.
     */
    private int selectedSegmentIndex = -1;
    private List<DRMContent.AudioTrack> audioTracks = new ArrayList<DRMContent.AudioTrack>();
    private List<DRMContent.SubtitleTrack> subtitleTracks = new ArrayList<DRMContent.SubtitleTrack>();

    public static final Pattern YES_NO_PATTERN = Pattern.compile("\\bYES|NO\\b");
    public static final Pattern CLOSED_CAPTION_PATTERN = Pattern.compile("\\bCC[1-4]|SERVICE([1-9]|1[0-9]|2[0-9]|3[0-9]|4[0-9]|5[0-9]|6[0-3])\\b");
    /**
     * Group 1 captures an optionally signed decimal, such as "-1", "6", "6.006" or ".5", and
     * anything after the optional comma is ignored.
     */
    public static final Pattern EXTINF_PATTERN = Pattern.compile("\\#EXTINF:([-+]?[0-9]*\\.?[0-9]+)[,]?.*");
    /**
     * The four content types that this package treats as M3U playlists.
     */
    public static final List<String> M3U_MIME_TYPES = Arrays.asList(
        DRMContentType.DRM_MIMETYPE_M3U.getContentType(), DRMContentType.DRM_MIMETYPE_M3U8_APPLE.getContentType(),
        DRMContentType.DRM_MIMETYPE_M3U_AUDIO_ONLY.getContentType(), DRMContentType.DRM_MIMETYPE_M3U_ALT.getContentType()
    );

}
