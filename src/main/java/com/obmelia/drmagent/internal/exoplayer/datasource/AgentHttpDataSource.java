/*
 * Runs one HTTP GET per open: it builds the connection with the stored headers, the user agent
 * and, for partial requests, a Range header, then checks the response code and works out how many
 * bytes are left to read. open sets the connection, stream and remaining count, read uses and
 * lowers that count, and close releases them, so calls go open, reads, close. Request headers sit
 * in a map guarded by its own lock and can be changed between opens. The listener gets one start
 * per successful open, the byte counts of the reads, and one end on the close that follows.
 */
package com.obmelia.drmagent.internal.exoplayer.datasource;

import android.net.Uri;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.android.exoplayer.upstream.HttpDataSource;
import com.obmelia.android.exoplayer.upstream.TransferListener;
import com.obmelia.drmagent.internal.AgentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The agent's HTTP data source for the player: a GET over {@link HttpURLConnection} with the
 * agent's user agent and timeouts, a Range header for partial requests, and transfers reported to
 * the bandwidth meter.
 * <p>
 * Failures are the engine's {@link HttpDataSource.HttpDataSourceException}s, which the media player
 * maps to its errors: a response code outside 2xx gives an
 * {@link HttpDataSource.InvalidResponseCodeException}, other failures while opening give
 * {@link HttpDataSource.HttpDataSourceException#TYPE_OPEN}, while reading
 * {@link HttpDataSource.HttpDataSourceException#TYPE_READ} and while closing
 * {@link HttpDataSource.HttpDataSourceException#TYPE_CLOSE}.
 */
public final class AgentHttpDataSource implements HttpDataSource {

    private final String userAgent;
    /**
     * May be null; every callback is guarded.
     */
    private final TransferListener<? super DataSource> listener;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    /** Headers added to every request. */
    private final Map<String, String> requestProperties = new HashMap<String, String>();

    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream inputStream;
    /**
     * Set only once open has fully succeeded, so close reports a transfer end only after a
     * transfer start.
     */
    private boolean opened;
    /** Bytes still to read, -1 when the length is unknown. */
    private long bytesRemaining;

    /**
     * @param userAgent the User-Agent header value
     * @param listener receives the transfer events, may be null
     * @param connectTimeoutMillis the connect timeout in milliseconds
     * @param readTimeoutMillis the read timeout in milliseconds
     */
    public AgentHttpDataSource(String userAgent, TransferListener<? super DataSource> listener,
                               int connectTimeoutMillis, int readTimeoutMillis) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        // Reset first, so an open that fails does not leave the count from an earlier request.
        this.bytesRemaining = C.LENGTH_UNSET;
        int responseCode;
        try {
            connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            // Locks the same map as the setters, so a header change made meanwhile cannot disturb
            // this iteration.
            synchronized (requestProperties) {
                for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
            }
            // Set after the stored headers, so it replaces any User-Agent among them.
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // Example: position 100 and length 50 give "bytes=100-149"; position 100 with no
            // length gives "bytes=100-"; position 0 with no length sends no Range.
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) {
                    range += (dataSpec.position + dataSpec.length - 1);
                }
                connection.setRequestProperty("Range", range);
            }
            AgentUtils.addAkamaiCacheHeaders(connection);
            connection.connect();
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            // A failed open leaves no connection behind, and opened stays false.
            closeConnection();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }

        if (responseCode < 200 || responseCode > 299) {
            // Built before the connection is closed, because it reads the connection's response
            // headers.
            InvalidResponseCodeException exception = new InvalidResponseCodeException(responseCode,
                    connection.getHeaderFields(), dataSpec);
            closeConnection();
            throw exception;
        }

        try {
            inputStream = connection.getInputStream();
            // A server that ignored the range answers 200 with the whole body: skip to the position.
            long skip = responseCode == 200 ? dataSpec.position : 0;
            // skip may return 0 without the stream having ended, so one byte is read to tell a
            // stall from the end; reaching the end before the position fails the open.
            while (skip > 0) {
                long skipped = inputStream.skip(skip);
                if (skipped <= 0) {
                    if (inputStream.read() == -1) {
                        throw new IOException("Unexpected end of input while skipping to " + dataSpec.position);
                    }
                    skipped = 1;
                }
                skip -= skipped;
            }
            long contentLength = C.LENGTH_UNSET;
            String contentLengthHeader = connection.getHeaderField("Content-Length");
            if (contentLengthHeader != null) {
                try {
                    contentLength = Long.parseLong(contentLengthHeader.trim());
                } catch (NumberFormatException e) {
                    // Unknown length
                }
            }
            // A requested length wins. Otherwise Content-Length is used; a 200 body starts at byte
            // 0, so the position is subtracted: length 1000 at position 200 leaves 800. A 206
            // length already covers only the range.
            if (dataSpec.length != C.LENGTH_UNSET) {
                bytesRemaining = dataSpec.length;
            } else if (contentLength != C.LENGTH_UNSET) {
                bytesRemaining = responseCode == 200 ? contentLength - dataSpec.position : contentLength;
            }
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        opened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        // Returns -1 when neither the request nor the response gives a length.
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        // A zero-length read returns 0 before any end-of-data check.
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return -1;
        }
        // Caps the read at the bytes remaining, so a body longer than the range is not read past
        // it; the cast is safe because the result is at most readLength.
        int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, bytesRemaining);
        int read;
        try {
            read = inputStream.read(buffer, offset, toRead);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) {
            // The stream ended while a known length was still owed, which fails the read; with an
            // unknown length the end is normal.
            if (bytesRemaining > 0) {
                throw new HttpDataSourceException(new IOException("Connection closed with " + bytesRemaining
                        + " bytes missing"), dataSpec, HttpDataSourceException.TYPE_READ);
            }
            return -1;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        if (listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        synchronized (requestProperties) {
            requestProperties.put(name, value);
        }
    }

    @Override
    public void clearRequestProperty(String name) {
        synchronized (requestProperties) {
            requestProperties.remove(name);
        }
    }

    @Override
    public void clearAllRequestProperties() {
        synchronized (requestProperties) {
            requestProperties.clear();
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Empty once the source is closed, since closing clears the connection.
        return connection == null ? Collections.<String, List<String>>emptyMap() : connection.getHeaderFields();
    }

    @Override
    public Uri getUri() {
        // Uses the connection's own URL, which can differ from the requested URI after a redirect.
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public void close() throws HttpDataSourceException {
        // Even when closing the stream throws, the finally block still drops the connection and
        // reports the transfer end.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_CLOSE);
        } finally {
            inputStream = null;
            closeConnection();
            // Reports the end only once per open; closing again, or after a failed open, reports
            // nothing.
            if (opened) {
                opened = false;
                if (listener != null) {
                    listener.onTransferEnd(this);
                }
            }
        }
    }

    /**
     * Clears the field, so repeated calls do nothing and the header and URI getters see no
     * connection.
     */
    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
