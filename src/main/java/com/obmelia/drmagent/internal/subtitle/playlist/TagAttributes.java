package com.obmelia.drmagent.internal.subtitle.playlist;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.internal.subtitle.hls.HlsPlaylist2;

import java.util.Map;

/**
 * Lookups and checks on the attributes of a playlist tag.
 */
public final class TagAttributes {

    private TagAttributes() {
    }

    /**
     * @return the value of the attribute, null when the tag does not carry it.
     */
    public static String getValue(Map<String, HlsPlaylist2.Attribute> attributes, String name) {
        return getValue(attributes, name, null);
    }

    public static String getValue(Map<String, HlsPlaylist2.Attribute> attributes, String name, String defaultValue) {
        HlsPlaylist2.Attribute attribute = attributes.get(name);
        return attribute == null ? defaultValue : attribute.value;
    }

    /**
     * Throws MEDIA_DESCRIPTOR_PARSE_ERROR when the tag does not carry the attribute.
     */
    public static void require(Map<String, HlsPlaylist2.Attribute> attributes, String name) {
        if (!attributes.containsKey(name)) {
            throw new DRMAgentException("Missing required attribute " + name, DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
        }
    }

    /**
     * The attribute, or defaultValue when it is absent, must equal the expected value; otherwise
     * UNEXPECTED_CONTENT_ERROR is thrown.
     */
    public static void checkValue(String name, String expected, Map<String, HlsPlaylist2.Attribute> attributes, String defaultValue) {
        String value = getValue(attributes, name, defaultValue);
        if (!expected.equals(value)) {
            throw new DRMAgentException("Unsupported value of attribute " + name + ": " + value + " (expected " + expected + ")",
                    DRMError.UNEXPECTED_CONTENT_ERROR);
        }
    }
}
