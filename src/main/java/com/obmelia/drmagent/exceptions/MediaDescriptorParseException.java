package com.obmelia.drmagent.exceptions;

import com.obmelia.drmagent.DRMError;

import java.net.URL;

/**
 * A media descriptor (playlist or manifest) that could not be parsed, reported as
 * {@link DRMError#MEDIA_DESCRIPTOR_PARSE_ERROR}.
 */
public class MediaDescriptorParseException extends MediaException {

    public MediaDescriptorParseException(String message, URL url) {
        super(message, DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, url);
    }
}
