package com.obmelia.drmagent.utils;

import android.os.Build;

import com.obmelia.drmagent.DRMAgent;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMContent;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.HTTPConnectionHelper;
import com.obmelia.drmagent.HTTPConnectionHelper.RequestType;
import com.obmelia.drmagent.InstallEntitlementRequest;
import com.obmelia.drmagent.InstallEntitlementRequest.InstallEntitlementRequestType;
import com.obmelia.drmagent.InstallEntitlementResponse;
import com.obmelia.drmagent.exceptions.MediaAuthenticationRequiredRetrievalException;
import com.obmelia.drmagent.exceptions.MediaNotFoundRetrievalException;
import com.obmelia.drmagent.exceptions.MediaRetrievalException;
import com.obmelia.drmagent.exceptions.MediaServerSideRetrievalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This class is a convenience class mainly used for PlayReady license acquisitions.
 *
 * It can be used by extending it, or used as an example.
 *
 */
public abstract class AbstractDRMLicenseAcquisitionHandler implements DRMLicenseAcquisitionHandler {

    /**
     * TAG used for debug logging.
     */
    public static String TAG = AbstractDRMLicenseAcquisitionHandler.class.getSimpleName();

    /**
     * Defines the size of the buffer used when reading a response without a Content-Length header.
     */
    private static final int MAX_BUFF_SIZE = 16192;

    /**
     * This flag is used to cancel a license acquisition that has already began.
     */
    protected volatile boolean mPendingActivationCancelled = false;

    /**
     * Holds the {@link DRMAgent} reference, initialized via the constructor.
     */
    protected DRMAgent mDRMAgent;

    /**
     * Holds the {@link DRMScheme} reference, initialized via the constructor.
     */
    protected DRMScheme mDRMScheme;

    /**
     * Holds the proxy that will be used for connecting to the rights issuer. If null, no proxy is used.
     */
    protected Proxy mProxy;

    /**
     * Used to hold the Rights Issuer url, instead of using the inlined one
     */
    protected URL mRiURL;

    /**
     * Holds the {@link DRMContent}.
     */
    protected DRMContent mDRMContent;

    /**
     * Constructor, must be invoked by sub-classes.
     *
     * @param drmAgent DRM Agent used.
     * @param drmScheme DRM scheme required.
     */
    public AbstractDRMLicenseAcquisitionHandler(DRMAgent drmAgent, DRMScheme drmScheme) {
        Utils.DEFENSE("drmAgent", drmAgent);
        Utils.DEFENSE("drmScheme", drmScheme);
        mDRMAgent = drmAgent;
        mDRMScheme = drmScheme;
    }

    @Override
    public final DRMScheme getRequiredDRMScheme() {
        return mDRMScheme;
    }

    /**
     * Invoked when the license has been successfully acquired and installed.
     */
    public void licenseInstalled() {
    }

    /**
     * Invoked when an error occurred, either during license acquisition or license installation.
     *
     * @param message Error message, provided for information only.
     * @param exception Wrapped exception caused by a server HTTP error, connection time out ...
     */
    protected void error(String message, Exception exception) {
    }

    /**
     * Invoked if the license acquisition request has been cancelled.
     */
    protected void cancelled() {
    }

    /**
     * Invoked to process the result of a given request from the rights issuer.
     *
     * @param timeTakenInMS Time that the request took (in ms).
     * @param httpResponse Returned HTTP response code.
     */
    protected void requestComplete(long timeTakenInMS, int httpResponse) {
    }

    /**
     * Invoked just before the license is about to be installed.
     */
    protected void installingLicense() {
    }

    /**
     * Invoked to process the the rights issuer response.
     *
     * @param response Rights issuer response.
     */
    protected void processResponse(byte[] response) {
    }

    /**
     * Invoked to process the rights issuer response error, generally due to a HTTP error.
     *
     * @param url Rights issuer URL
     * @param exception Exception encountered.
     */
    public void processResponse(URL url, MediaRetrievalException exception) {
    }

    /**
     * Sub-classes can override this method to add specific HTTP headers.
     *
     * @param requestUrl  URL of the request.
     * @param requestType Type of the request.
     * @param headers     HTTP headers map.
     */
    protected void addHeaders(URL requestUrl, RequestType requestType, Map<String, List<String>> headers) {
    }

    /**
     * Set the proxy that will be used for communicating with the rights issuer. null for not using a proxy.
     *
     * @param proxy The proxy to use.
     */
    public void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    /**
     * Used to set an alternate RIURL other than the inlined one.
     *
     * @param riURL The Rights Issuer URL.
     */
    public void setRightsIssuerURL(URL riURL) {
        mRiURL = riURL;
    }

    /**
     * Used internally to store the DRMContent when calling this method.
     *
     * @param drmContent {@link DRMContent}
     */
    private void setDRMContent(DRMContent drmContent) {
        mDRMContent = drmContent;
    }

    @Override
    public void acquireLicense(DRMContent drmContent, URL riEndPoint, String challenge) {
        // The challenge must not be null. It is encoded with the platform default charset before
        // being posted.
        acquireLicense(drmContent, riEndPoint, challenge.getBytes());
    }

    @Override
    public void acquireLicense(DRMContent content, URL serverEndpoint, byte[] challenge) {
        // Have we been informed already that we must go through the offline process?
        if(mDRMAgent.getDRMAgentConfiguration().isOfflineMode()) {
            // This is thrown before the try block, so in offline mode the caller gets the
            // exception and error() is not invoked.
            throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
        }

        // Determine the request type from the content's DRM scheme
        final RequestType type;
        if (content == null)
        {
            // Without content, the request is treated as a PlayReady acquisition.
            type = RequestType.PLAYREADY_LICENSE_ACQUISITION;
        } else if (content.getDRMScheme() == DRMScheme.PLAYREADY) {
            type = RequestType.PLAYREADY_LICENSE_ACQUISITION;
        } else {
            // Any scheme other than PlayReady is sent as a WMDRM acquisition.
            type = RequestType.WMDRM_LICENSE_ACQUISITION;
        }

        // Forge the license URL:
        // 1.Rewrite it according to the optional HTTP connection helper set at the DRM Agent level
        // 2.If a Right Issuer URL has been set, use it over the license URL by value.
        final URL licenseAcquisitionURL = rewriteURL(type, (null != mRiURL ? mRiURL : serverEndpoint));

        // Retain the DRM Content
        setDRMContent(content);

        // From here on every exception is caught. MediaRetrievalException goes to
        // processResponse(URL, exception) and everything else goes to error(); the connection is
        // always disconnected. rewriteURL above runs outside this block, so its exceptions reach
        // the caller.
        HttpURLConnection connection = null;
        try {
            // Open connection
            connection = generateLicenseConnection(licenseAcquisitionURL);

            // Prepare HTTP headers
            final Map<String, List<String>> headers = new HashMap<String, List<String>> ();
            addHeaders(licenseAcquisitionURL, type, headers);

            // add DRM specific headers, the headers added above take precedence
            final Map<String, List<String>> drmHeaders = new HashMap<String, List<String>>(retrieveDRMSpecificHeaders());
            // Keys from addHeaders replace the same keys from retrieveDRMSpecificHeaders. HashMap
            // keys are case-sensitive, so "Content-Type" and "content-type" would both be kept.
            drmHeaders.putAll(headers);

            // Potentially let the HTTP connection helper modify the headers
            if (null != mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper()) {
                mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().addHeaders(type, licenseAcquisitionURL, drmHeaders);
            }

            // Add headers to connection
            for (final Entry<String, List<String>> headerEntry : drmHeaders.entrySet()) {
                // Only the first value of each header is sent, and a null or empty list sends the
                // header with an empty value. addRequestProperty appends, so a header already set
                // on the connection, such as User-Agent, can end up with two values.
                connection.addRequestProperty(headerEntry.getKey(), ((null == headerEntry.getValue() || headerEntry.getValue().isEmpty()) ? "" : headerEntry.getValue().get(0) /* * only add the first value */));
            }

            // Is the connection cancelled?
            if (isCancelled()) {
                // Cancellation is checked before connecting, after the response code and before
                // the body is read. A cancelled request calls only cancelled(), never error() or
                // licenseInstalled(). This class never clears the flag, so later calls on the same
                // instance also stop here.
                cancelled();
                return;
            }

            // Get the request start time
            final long requestStartTime = System.currentTimeMillis();

            // Optionally setup the client before the connection
            if (null != mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper()) {
                mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().setupClient(connection, licenseAcquisitionURL);
            }

            // Connect
            connection.connect();

            // Send post data if any
            sendPostData(connection, challenge);

            // Optionally process the HTTP headers
            if (null != mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper()) {
                mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().processHeaders(type, licenseAcquisitionURL, connection.getHeaderFields());
            }

            // Retrieve response code
            final int responseCode = connection.getResponseCode();

            // Is the connection cancelled?
            if (isCancelled()) {
                cancelled();
                return;
            }

            // Handle cases where the HTTP response code is not the normal one
            switch (responseCode) {
                // 206 is accepted like 200 and its body is read in full.
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:
                    break;
                // Redirect
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307:
                    // Retrieve the redirection URL to be used
                    final String locationUrl = connection.getHeaderField("Location");
                    if (null != locationUrl) {
                        // Each redirect re-enters acquireLicense with the same content and
                        // challenge. The outer call then skips requestComplete, and the inner call
                        // reports its own timing. The set Rights Issuer URL is put aside meanwhile,
                        // so that the redirect target is used.
                        final URL riURL = mRiURL;
                        mRiURL = null;
                        try {
                            acquireLicense(content, new URL(locationUrl), challenge);
                        } finally {
                            mRiURL = riURL;
                        }
                        return;
                    } else {
                        throw new DRMAgentException("No location header found on 30x redirect", DRMError.IO_HTTP_ERROR);
                    }
                // Authentication
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new MediaAuthenticationRequiredRetrievalException(licenseAcquisitionURL);

                // 404
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new MediaNotFoundRetrievalException(licenseAcquisitionURL);

                // 5xx
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case HttpURLConnection.HTTP_BAD_GATEWAY:
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                case HttpURLConnection.HTTP_UNAVAILABLE:
                case HttpURLConnection.HTTP_VERSION:
                    // For 5xx codes the error stream body is read and carried in the exception.
                    final byte[] data = readResponse(connection, true);
                    throw new MediaServerSideRetrievalException(licenseAcquisitionURL, responseCode, data);
                // Other error codes
                default:
                    // Any other code, including other 2xx and 4xx codes, ends the acquisition.
                    throw new MediaRetrievalException(licenseAcquisitionURL, responseCode, "Unhandled response code: " + responseCode, DRMError.IO_HTTP_ERROR);
            }

            // Is the connection cancelled?
            if (isCancelled()) {
                cancelled();
                return;
            }

            // We process the license response
            final byte[] response = readResponse(connection, false);

            // Store license in PlayReady
            installingLicense();

            // This is a testing hook, provide an empty default implementation
            processResponse(response);

            // The response is installed only after processResponse(byte[]) has seen it. If
            // installEntitlement throws, error() receives the exception.
            final InstallEntitlementResponse installResponse = mDRMAgent.installEntitlement(new InstallEntitlementRequest(InstallEntitlementRequestType.PR_LICENSE_RESPONSE, new ByteArrayInputStream(response)));

            switch (installResponse.getInstallEntitlementResponseType()) {
                case LICENSE_ACKNOWLEDGEMENT_REQUESTED:
                    // Retrieve the license acknowledgement message as a String
                    final String licenseAcknowledgementMessage = new String(installResponse.getInstallEntitlementResponseBuffer());

                    // Notify
                    licenseAcknowledgementRequested(licenseAcquisitionURL, licenseAcknowledgementMessage);

                    licenseInstalled();
                    break;
                case SUCCESS:
                    licenseInstalled();
                    break;
                // Other response types trigger no installed callback, but requestComplete still
                // runs.
                default:
            }

            // Complete the request, recording the time spent on it
            requestComplete(System.currentTimeMillis() - requestStartTime, HttpURLConnection.HTTP_OK);
        } catch (MediaRetrievalException e) {
            // Process the license response
            processResponse(licenseAcquisitionURL, e);
        } catch (Exception e) {
            error("Error occurred while making license request: " + e.getMessage(), e);
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    /**
     * This method takes the provide {@link URL}, opens a new {@link HttpURLConnection} and sets up the required
     * various parameters.
     *
     * @param url {@link URL} to connection to.
     * @return {@link HttpURLConnection} generated, ready for connection.
     * @throws IllegalStateException    if the provided {@link URL} is null.
     * @throws IOException
     */
    protected HttpURLConnection generateLicenseConnection(URL url) throws IllegalStateException, IOException {
        // Is URL not null?
        if (null == url) {
            // When called from acquireLicense, this exception reaches error().
            throw new IllegalStateException("License URL is null!");
        }

        // Open connection
        HttpURLConnection connection = (HttpURLConnection) (null != mProxy ? url.openConnection(mProxy) : url.openConnection());

        // Set connection timeout and read timeout
        connection.setConnectTimeout(mDRMAgent.getDRMAgentConfiguration().getHttpConnectionTimeout() * 1000);
        // Configured timeouts are in seconds, so 30 gives 30000 ms. In HttpURLConnection a value
        // of 0 means no timeout, and a negative value makes the setter throw
        // IllegalArgumentException.
        connection.setReadTimeout(mDRMAgent.getDRMAgentConfiguration().getHttpConnectionDataTimeout() * 1000);

        // Use POST method
        // Allow content output
        connection.setRequestMethod("POST");
        // Output must be enabled before getOutputStream() is called in sendPostData.
        connection.setDoOutput(true);
        // Disallow HTTP redirection, redirects are handled by the caller
        connection.setInstanceFollowRedirects(false);

        // Set user-agent
        connection.setRequestProperty("User-Agent", mDRMAgent.getDRMAgentConfiguration().getUserAgent());

        // Return connection
        return connection;
    }

    /**
     * This method sends the provided post {@code byte[]} data to the given.
     * {@link HttpURLConnection}.
     *
     * @param connection HTTP URL connection to send data on.
     * @param postData   Data to send.
     * @throws IOException
     */
    protected static void sendPostData(final HttpURLConnection connection, final byte[] postData) throws IOException {
        // Is there anything to do?
        if (null == connection || null == postData) {
            // Nope ...
            return;
        }

        // We need to write data
        OutputStream outputStream = null;

        // With null data nothing is written and the POST goes out with an empty body. The stream
        // is closed even if write or flush throws, and that exception still propagates.
        try {
            // Open stream
            outputStream = connection.getOutputStream();

            // Write post data
            outputStream.write(postData);
            outputStream.flush();
        } finally {
            // Close all resources
            if (null != outputStream) {
                outputStream.close();
            }
        }
    }

    /**
     * This method retrieved DRM specific HTTP headers to be added.
     *
     * @return Map of {@link String} and {@link List} of HTTP header.
     */
    protected Map<String, List<String>> retrieveDRMSpecificHeaders() {
        // Callers copy this map before changing it, so returning an immutable empty map is fine.
        return Collections.emptyMap();
    }

    /**
     * This method is invoked to let the implementation determine if the acquisition will continue or not.
     *
     * @return If the acquisition is cancelled or not.
     */
    protected boolean isCancelled() {
        // Subclasses may override this to tie cancellation to another condition. The default reads
        // the flag set by cancel().
        return mPendingActivationCancelled;
    }

    /**
     * Used to cancel the license acquisition, which was started running.
     */
    protected void cancel() {
        // This takes effect only at the next isCancelled() check. A connect or read already under
        // way is not interrupted.
        mPendingActivationCancelled = true;
    }

    /**
     * Invoked when the installed license requests a license acknowledgement.
     * Generally valid for PlayReady licence acquisition.
     *
     * @param acquisitionUrl
     * @param acknowledgementMessage
     */
    protected void licenseAcknowledgementRequested(URL acquisitionUrl, String acknowledgementMessage) {
    }

    protected void licenseAcknowledged() {
    }

    /**
     * Allows rewriting the URL to send the request again.
     *
     * @param type Type of the request
     * @param url URL of the request
     * @return The rewritten URL, same as the provided URL if the DRM agent has no {@link HTTPConnectionHelper}.
     */
    protected URL rewriteURL(RequestType type, URL url) {
        if (null != mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper()) {
            return mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().rewriteURL(type, url);
        } else {
            return url;
        }
    }

    /**
     * Used to retrieve the entire response buffer from the given {@link java.net.HttpURLConnection}.
     *
     * @param connection {@link java.net.HttpURLConnection} to use.
     * @param readErrorStream Whether to read the error stream instead of the input stream.
     *
     * @return Retrieved data.
     *
     * @throws IOException
     */
    static byte[] readResponse(final HttpURLConnection connection, final boolean readErrorStream) throws IOException {
        // See if the content length has been detected
        final String contentLengthHeader = connection.getHeaderField("Content-Length");

        // Announced length, or -1 if unknown
        final int contentLength = null == contentLengthHeader ? -1 : Integer.parseInt(contentLengthHeader);

        // Compute the initial buffer size, the output buffer grows as needed
        final int buffSize = contentLength < 0 ? MAX_BUFF_SIZE : Math.min(contentLength, MAX_BUFF_SIZE);

        // Create buffer
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(buffSize);

        // A zero sized read buffer would never reach the end of the stream
        final byte[] readBuffer = new byte[buffSize > 0 ? buffSize : MAX_BUFF_SIZE];
        // Buffer sizes: no Content-Length gives 16192, 500 gives 500, and 100000 gives 16192 with
        // the output buffer growing past it. Content-Length 0 gives a 0-byte output buffer but a
        // 16192-byte read buffer.
        long bytesRead = 0;
        int len;

        // Open input stream
        // Error stream or input stream?
        final InputStream inputStream = readErrorStream ? connection.getErrorStream() : connection.getInputStream();

        // A non-numeric Content-Length makes parseInt throw NumberFormatException above, outside
        // this block, so it is not wrapped into DRMAgentException.
        try {
            // Proceed until there's available no more data
            while ((len = inputStream.read(readBuffer, 0, readBuffer.length)) != -1) {
                // Copy data
                baos.write(readBuffer, 0, len);

                // isInterrupted() leaves the interrupt flag set. The InterruptedException is
                // wrapped by the catch below.
                bytesRead += len;

                // Do we need to stop the execution?
                if (Thread.currentThread().isInterrupted()) {
                    // Forward exception up.
                    throw new InterruptedException("Interrupted after " + bytesRead + " byte(s)");
                }
            }

            // When a Content-Length was given, the number of bytes read must match it.
            // On API level 16 and below, reading more bytes than announced is tolerated.
            if (contentLength >= 0) {
                if (bytesRead != contentLength) {
                    // On later API levels a body longer than announced fails the same way as a
                    // short one.
                    if (bytesRead > contentLength && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        // Tolerated, see above
                    } else {
                        throw new IOException("Read too few bytes: read " + bytesRead + " but expected " + contentLength);
                    }
                }
            }
        } catch (final Exception e) {
            // Every failure in the loop or the length check, including interruption, surfaces as
            // DRMAgentException with IO_HTTP_ERROR. The original exception survives only in the
            // message text.
            throw new DRMAgentException("Error while copying stream: " + e.getMessage(), DRMError.IO_HTTP_ERROR);
        } finally {
            // Flush the buffer
            baos.flush();

            // Close streams
            baos.close();
            // The input stream is closed even when reading fails.
            inputStream.close();
        }

        // Return newly created buffer
        return baos.toByteArray();
    }
}
