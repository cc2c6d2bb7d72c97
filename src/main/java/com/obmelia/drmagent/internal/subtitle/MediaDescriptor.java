package com.obmelia.drmagent.internal.subtitle;

import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.http.HttpClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

/**
 * A media resource reached over a URL (a playlist, a manifest or a segment), with the extra request
 * headers and the connection settings used to fetch it, and whether it has been parsed.
 */
public abstract class MediaDescriptor {

    protected URL mediaUrl;
    protected Map<String, String> requestOptions;
    protected HttpClient.ConnectionSettings connectionSettings;
    protected boolean parsed = false;

    protected MediaDescriptor(URL url) {
        AgentUtils.checkNotNull("url", url);
        this.mediaUrl = url;
    }

    public void setRequestOptions(Map<String, String> requestOptions) {
        this.requestOptions = requestOptions;
    }

    public void setConnectionSettings(HttpClient.ConnectionSettings connectionSettings) {
        this.connectionSettings = connectionSettings;
    }

    public boolean isParsed() {
        return parsed;
    }

    /**
     * @return the URL this descriptor is fetched from.
     */
    public URL getSource() {
        return mediaUrl;
    }

    /**
     * @return the URL as a URI; a URL that is no valid URI throws IllegalArgumentException.
     */
    public URI getUri() {
        try {
            return mediaUrl.toURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Not a valid URI: " + mediaUrl, e);
        }
    }
}
