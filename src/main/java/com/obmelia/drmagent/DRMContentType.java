package com.obmelia.drmagent;

/**
 * 
 * Pre-defined enumeration for DRM MIMEs
 * 
 * 
 */
public enum DRMContentType {

    /** DRM message string. **/
	DRM_MIMETYPE_MESSAGE_STRING("application/vnd.oma.drm.message"),
    /** DRM rights object string. **/
	DRM_MIMETYPE_RIGHTS_XML_STRING("application/vnd.oma.drm.rights+xml"),
    /** DRM rights object WBXML string. **/
	DRM_MIMETYPE_RIGHTS_WBXML_STRING("application/vnd.oma.drm.rights+wbxml"),
    /** DRM content string. **/
	DRM_MIMETYPE_CONTENT_STRING("application/vnd.oma.drm.content"),
    /** DRM content string. **/
	DRM_MIMETYPE_DCF_STRING("application/vnd.oma.drm.dcf"),
    /** DRM roap trigger string. **/
	DRM_MIMETYPE_ROAP_TRIGGER_XML_STRING("application/vnd.oma.drm.roap-trigger+xml"),
    /** DRM roap trigger WBXML string. **/
	DRM_MIMETYPE_ROAP_TRIGGER_WBXML_STRING("application/vnd.oma.drm.roap-trigger+wbxml"),
    /** DRM roap protocol string. **/
	DRM_MIMETYPE_ROAP_PDU_XML_STRING("application/vnd.oma.drm.roap-pdu+xml"),
    /** OMA download descriptor string. **/
	DRM_MIMETYPE_DD_STRING("application/vnd.oma.dd+xml"),
	/** DRM PlayReady license acquisition initiator. **/
	DRM_MIMETYPE_PR_INITIATOR_XML_STRING("application/vnd.ms-playready.initiator+xml"),	
	/** DRM PlayReady license acquisition response. **/
	DRM_MIMETYPE_PR_LICENSE_STRING("application/vnd.ms-wmdrm.lic-resp"),
	/** DRM PlayReady envelope. **/
	DRM_MIMETYPE_PR_ENVELOPE("application/vnd.ms-playready.envelope"),
	/** DRM PlayReady join domain response. **/
	DRM_MIMETYPE_PR_JOIN_DOMAIN_STRING("application/vnd.ms-wmdrm.join-domain-resp"),
	/** DRM PlayReady revocation data. **/
	DRM_MIMETYPE_PR_REVOCATION_DATA("application/octet-stream"),
    /** DRM M3U8 m3u apple playlist **/
    DRM_MIMETYPE_M3U8_APPLE("application/vnd.apple.mpegurl"),
    /** DRM M3U audio mpegurl playlist **/
    DRM_MIMETYPE_M3U_AUDIO_ONLY("audio/x-mpegurl"),
    /** DRM M3U8 m3u audio playlist **/
    DRM_MIMETYPE_M3U("audio/mpegurl"),
    /** DRM M3U8 m3u alt playlist **/
    DRM_MIMETYPE_M3U_ALT("application/x-mpegURL"),
    /** XML text. **/
    DRM_MIMETYPE_TEXT_XML("text/xml"),
	/** Content descriptor. **/
	DRM_MIMETYPE_OBMELIA_CONTENT_DESCRIPTOR("application/vnd.obmelia.content.descriptor"),
	/** DRM PlayReady content string. **/
	DRM_MIMETYPE_ASF("video/x-ms-asf"),
	/** DRM PlayReady content string. **/
	DRM_MIMETYPE_WMV("video/x-ms-wmv"),
	/** DRM PlayReady content string. **/
	DRM_MIMETYPE_WMA("audio/x-ms-wma"),

	/** DRM binary octet stream content string. **/
	DRM_MIMETYPE_BINARY_OCTET_STREAM("binary/octet-stream"),
	
	/**
	 * Each string must stay unique, or fromContentType returns only the earlier constant.
	 */
	DRM_MIMETYPE_VIDEO_MP2T("video/mp2t"),
	DRM_MIMETYPE_AUDIO_XAAC("audio/x-aac"),
	DRM_MIMETYPE_AUDIO_AAC("audio/aac"),
	DRM_MIMETYPE_AUDIO_MPEG("audio/mpeg"),

    /** DRM PlayReady video content string. **/
    DRM_MIMETYPE_PLAYREADY_VIDEO("video/vnd.ms-playready.media.pyv"),
    /** DRM PlayReady audio content string. **/
    DRM_MIMETYPE_PLAYREADY_AUDIO("audio/vnd.ms-playready.media.pya"),
    /** MPEG-4 video string. **/
    DRM_MIMETYPE_MPEG4_VIDEO("video/mp4"),
    /** MPEG-4 audio string. **/
    DRM_MIMETYPE_MPEG4_AUDIO("audio/mp4"),
    /** MPEG-4 application string. **/
    DRM_MIMETYPE_MPEG4_APPLICATION("application/mp4"),
	/** DRM DASH MPD **/
	DRM_MIMETYPE_DASH_APPLICATION("application/dash+xml"),
	;
	
	private String _contentType;
	
	
	
	private DRMContentType(String contentType) {
		_contentType = contentType;
	}

	public String getContentType() {
		return _contentType;
	}

	
	// Falls back to binary octet stream for unknown content types
	public static DRMContentType fromContentType(String contentType) {
		// Matching is exact and case-sensitive, with no trimming or stripping of parameters.
		// Values such as "application/x-mpegurl" or "video/mp4; codecs=..." fall back. A null
		// argument also falls back, since every constant holds a non-null string. The first match
		// in declaration order wins.
		for (DRMContentType drmContentType: DRMContentType.values()) {
			if (drmContentType._contentType.equals(contentType)) {
				return drmContentType;
			}
		}
		
		// "application/octet-stream" does not reach this point; it matches
		// DRM_MIMETYPE_PR_REVOCATION_DATA instead.
		return DRM_MIMETYPE_BINARY_OCTET_STREAM;
	}
}
