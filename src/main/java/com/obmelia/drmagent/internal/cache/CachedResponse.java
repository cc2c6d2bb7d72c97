package com.obmelia.drmagent.internal.cache;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP response, either held in memory (made by {@link CacheStore#createEntry} to be stored)
 * or read back from the store (given by {@link CacheStore#get}).
 */
public final class CachedResponse {

    /**
     * Key the response is stored under
     */
    public final String key;

    /**
     * Request method the response belongs to
     */
    public final String method;

    /**
     * HTTP response code
     */
    public final int responseCode;

    /**
     * Response headers as "Name: value\r\n" lines, may be null
     */
    public final String headers;

    private final int length;
    private final byte[] body;
    private final File file;

    CachedResponse(String key, String method, int responseCode, String headers, int length, byte[] body, File file) {
        this.key = key;
        this.method = method;
        this.responseCode = responseCode;
        this.headers = headers;
        this.length = length;
        this.body = body;
        this.file = file;
    }

    /**
     * @return The length of the body in bytes
     */
    public int getLength() {
        return length;
    }

    /**
     * @return A stream over the body; the caller closes it
     * @throws IOException if a stored body can not be opened
     */
    public InputStream getInputStream() throws IOException {
        if (body != null) {
            return new ByteArrayInputStream(body, 0, length);
        }
        return new FileInputStream(file);
    }

    /**
     * @return The whole body
     * @throws DRMAgentException IO_ERROR if a stored body can not be read
     */
    public byte[] getBytes() {
        if (body != null && body.length == length) {
            return body;
        }
        byte[] result = new byte[length];
        try {
            DataInputStream in = new DataInputStream(getInputStream());
            try {
                in.readFully(result);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new DRMAgentException("Error while reading cached response: " + e.getMessage(), DRMError.IO_ERROR, e);
        }
        return result;
    }

    final byte[] getBody() {
        return body;
    }
}
