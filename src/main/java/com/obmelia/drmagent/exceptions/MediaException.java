package com.obmelia.drmagent.exceptions;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;

import java.net.URL;

/**
 * A failure tied to a media resource (a playlist, a manifest or a segment), carrying the URL of
 * that resource besides the message and the DRMError.
 */
public class MediaException extends DRMAgentException {

    private final URL url;

    public MediaException(String message, DRMError error, URL url) {
        super(message, error);
        this.url = url;
    }

    /**
     * @return the URL of the media resource, may be null.
     */
    public URL getUrl() {
        return url;
    }
}
