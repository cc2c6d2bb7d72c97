package com.obmelia.drmagent.internal.subtitle.hls;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits the text after the first ':' of a tag into its attributes, in the order written.
 * NAME=VALUE pairs are split at the first '=', and a quoted value loses its quotes (its commas are
 * kept). An entry without '=', such as the "1000@500" of EXT-X-BYTERANGE or the "5" of
 * EXT-X-MEDIA-SEQUENCE, is keyed by itself with an empty value. A tag without ':' has no attributes.
 */
public final class AttributeParser {

    public Map<String, HlsPlaylist2.Attribute> parse(String line) {
        Map<String, HlsPlaylist2.Attribute> attributes = new LinkedHashMap<String, HlsPlaylist2.Attribute>();
        int colon = line.indexOf(':');
        if (colon < 0) {
            return attributes;
        }

        String list = line.substring(colon + 1);
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i <= list.length(); i++) {
            if (i == list.length() || (list.charAt(i) == ',' && !quoted)) {
                addAttribute(attributes, list.substring(start, i));
                start = i + 1;
            } else if (list.charAt(i) == '"') {
                quoted = !quoted;
            }
        }
        return attributes;
    }

    private static void addAttribute(Map<String, HlsPlaylist2.Attribute> attributes, String entry) {
        String trimmed = entry.trim();
        if (trimmed.length() == 0) {
            return;
        }
        int equals = trimmed.indexOf('=');
        if (equals < 0) {
            attributes.put(trimmed, new HlsPlaylist2.Attribute(trimmed, "", trimmed));
            return;
        }
        String name = trimmed.substring(0, equals).trim();
        String detail = trimmed.substring(equals + 1).trim();
        String value = detail;
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        attributes.put(name, new HlsPlaylist2.Attribute(name, value, detail));
    }
}
