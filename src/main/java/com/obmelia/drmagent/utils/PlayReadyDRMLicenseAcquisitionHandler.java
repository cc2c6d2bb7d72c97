package com.obmelia.drmagent.utils;

import com.obmelia.drmagent.DRMAgent;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.DRMScheme;
import com.obmelia.drmagent.HTTPConnectionHelper;
import com.obmelia.drmagent.JoinDomainRequest;
import com.obmelia.drmagent.PlayReadySoapError;
import com.obmelia.drmagent.exceptions.MediaAuthenticationRequiredRetrievalException;
import com.obmelia.drmagent.exceptions.MediaNotFoundRetrievalException;
import com.obmelia.drmagent.exceptions.MediaRetrievalException;
import com.obmelia.drmagent.exceptions.MediaServerSideRetrievalException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>This is the PlayReady implementation of the AbstractDRMLicenseAcquisitionHandler
 */
public class PlayReadyDRMLicenseAcquisitionHandler extends AbstractDRMLicenseAcquisitionHandler
{
    /**
     * Sent with license acquisition (through retrieveDRMSpecificHeaders) and with acknowledgement
     * (added directly to the connection). Acquisition and acknowledgement differ only in the
     * SOAPAction value.
     */
    public static final String SOAP_ACTION_HEADER_NAME                      = "SOAPAction";
    public static final String SOAP_ACTION_LICENSE_ACQUISITION_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense";
    public static final String SOAP_ACTION_LICENSE_ACKNOWLEDGEMENT_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcknowledgeLicense";
    public static final String CONTENT_TYPE_SOAP_HEADER_NAME                = "Content-type";
    public static final String CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY     = "text/xml";

    /**
     * When false, the acknowledgement runs on the caller's thread, and any failure is passed to
     * error() before licenseAcknowledgementRequested returns.
     */
    private boolean acknowledgeLicenseAsynchronously = false;

    public PlayReadyDRMLicenseAcquisitionHandler(DRMAgent drmAgent) {
        super(drmAgent, DRMScheme.PLAYREADY);
    }

    /**
     * Builds a new map on each call, with one value per header. It carries the acquisition
     * SOAPAction, never the acknowledgement one.
     */
    @Override
    protected Map<String, List<String>> retrieveDRMSpecificHeaders() {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put(SOAP_ACTION_HEADER_NAME, Arrays.asList(SOAP_ACTION_LICENSE_ACQUISITION_HEADER_VALUE));
        headers.put(CONTENT_TYPE_SOAP_HEADER_NAME, Arrays.asList(CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY));
        return headers;
    }

    /**
     * @return Whether the call to license acknowledge shall be done asynchronously (false by default)
     */
    public boolean isAcknowledgeLicenseAsynchronously() {
        return acknowledgeLicenseAsynchronously;
    }

    /**
     * @param acknowledgeLicenseAsynchronously Whether the call to license acknowledge shall be done asynchronously (true for asynchronous call of the call to
     * acknowledge license, false if want it to be done synchronously immediately). By default this isn't enabled. If enabled use with caution
     */
    public void setAcknowledgeLicenseAsynchronously(boolean acknowledgeLicenseAsynchronously) {
        this.acknowledgeLicenseAsynchronously = acknowledgeLicenseAsynchronously;
    }

    /**
     * This method allows to add custom handling code to process errors that are sent in the PlayReady SOAP response to the call to acquire license In case of
     * specific errors returned by the PlayReady service, the owner's code might want to take action based on the code specified in the
     * {@link PlayReadySoapError#getStatusCode()}
     *
     * @param error The instance of PlayReadySoapError that has been received
     */
    protected void processError(PlayReadySoapError error) {
        // NOOP (left to the concrete implementations' choice)
    }

    /**
     * Only an HTTP 500 with a body is parsed as a SOAP fault. Any other failure is rethrown
     * unchanged. For status codes other than the two join-domain codes, the method returns without
     * rethrowing the exception.
     */
    @Override
    public void processResponse(URL url, MediaRetrievalException exception) {
        if (exception.getHttpStatusCode() != HttpURLConnection.HTTP_INTERNAL_ERROR || exception.getContent() == null) {
            // That's really not the kind of error we can handle. Just forward the original exception
            throw exception;
        }

        // Decodes with the platform default charset.
        String licenseResponse = new String(exception.getContent());

        PlayReadySoapError error = new PlayReadySoapError(licenseResponse);

        // Allow the owner to do some further processing on this error (in case of custom or particular error status)
        processError(error);

        // Only these two status codes trigger a domain join. processError has already seen them.
        // The challenge is fetched again only after a successful join, so it includes the domain
        // data. If the join fails, nothing is retried and no exception reaches the caller.
        if ((error.getStatusCode() != null) && (error.getStatusCode().equals("0x8004c605") || error.getStatusCode()
                .equals("0x8004c606"))) {
            // Join domain is mandatory before being able to acquire the license
            // Join the domain
            if (joinDomainRequired(exception.getContent(), null)) {
                // Extract the challenge again (since now domain is joined)
                byte[] challengeWithDomainCert = mDRMContent.retrieveChallenge();
                // Retry
                acquireLicense(mDRMContent, url, challengeWithDomainCert);
            }
        }
    }

    /**
     * The offline check runs before any thread is started, so it throws on the caller's thread
     * even in asynchronous mode. Inside the Runnable, every exception, including the HTTP status
     * exceptions below, is caught and passed to error(). None of them reach the caller.
     */
    @Override
    protected void licenseAcknowledgementRequested(final URL laURL, final String ackMessage) {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // Rewritten on every run, so redirect targets are rewritten too.
                URL rightsAcquisitionURL = rewriteURL(HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACKNOWLEDGEMENT, laURL);

                HttpURLConnection connection = null;

                try {
                    // By default we will issue a POST request with the ackMessage as data
                    connection = generateLicenseConnection(rightsAcquisitionURL);

                    if (mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper() != null) {
                        mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().setupClient(connection, rightsAcquisitionURL);
                    }

                    // Allows to use external HTTPConnectionHandler to add custom http headers (header lines)
                    Map<String, List<String>> headers = new HashMap<String, List<String>>();
                    if (mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper() != null) {
                        mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().addHeaders(HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACKNOWLEDGEMENT, rightsAcquisitionURL, headers);
                    }

                    // Add the headers that we gathered (if any)
                    for (Map.Entry<String, List<String>> stringListEntry : headers.entrySet()) {
                        // Only the first value of each list is sent. A null or empty list still
                        // adds the header, with an empty value.
                        connection.addRequestProperty(stringListEntry.getKey(), stringListEntry.getValue() != null && !stringListEntry.getValue().isEmpty() ? stringListEntry.getValue().get(0) : "");
                    }

                    // Added after the helper headers. addRequestProperty appends rather than
                    // replaces, so a helper header with the same name does not remove these.
                    connection.addRequestProperty(SOAP_ACTION_HEADER_NAME, SOAP_ACTION_LICENSE_ACKNOWLEDGEMENT_HEADER_VALUE);
                    connection.addRequestProperty(CONTENT_TYPE_SOAP_HEADER_NAME, CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY);

                    // Check for thread cancellation here before connecting
                    if (isCancelled()) {
                        // A cancellation here sends nothing and never calls licenseAcknowledged.
                        // The finally block still disconnects.
                        return;
                    }

                    // Connect
                    connection.connect();

                    // A null message connects without a body. getBytes uses the platform default
                    // charset.
                    if (ackMessage != null) {
                        sendPostData(connection, ackMessage.getBytes());
                    }

                    // Let's allow the external HTTPConnectionHelper implementation to process the headers
                    // as it may have custom logic to do
                    if (mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper() != null) {
                        // Runs before the second cancellation check, so a request cancelled at
                        // this point still has its response headers processed.
                        mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().processHeaders(HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACKNOWLEDGEMENT, rightsAcquisitionURL, connection.getHeaderFields());
                    }

                    // Check again for thread cancellation after connecting
                    if (isCancelled()) {
                        return;
                    }

                    // Check that the connection was properly established
                    int statusCode = connection.getResponseCode();

                    // Only 200 and 206 count as acknowledged.
                    switch (statusCode) {
                        // Success cases
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_PARTIAL:
                            licenseAcknowledged();
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            throw new MediaNotFoundRetrievalException(rightsAcquisitionURL);
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            throw new MediaAuthenticationRequiredRetrievalException(rightsAcquisitionURL);
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        // HttpURLConnection has no named constant for 307.
                        case 307: // Temporary redirect
                            // In the case of a redirection we extract the location header and we retry
                            String location = connection.getHeaderField("Location");

                            if (location == null) {
                                throw new DRMAgentException("No location header found on 30x redirect", DRMError.IO_HTTP_ERROR);
                            }

                            // Re-enters licenseAcknowledgementRequested with the Location URL, so
                            // the offline check and the async setting apply again. In async mode
                            // the retry runs on a new thread.
                            licenseAcknowledgementRequested(new URL(location), ackMessage);
                            connection.disconnect();
                            break;
                        // Layer on server side error
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                        case HttpURLConnection.HTTP_BAD_GATEWAY:
                        case HttpURLConnection.HTTP_UNAVAILABLE:
                        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        case HttpURLConnection.HTTP_VERSION:
                            // The body read here is carried in the exception. Like every throw in
                            // this switch, it ends in error() below.
                            byte[] response = readResponse(connection, true);
                            throw new MediaServerSideRetrievalException(rightsAcquisitionURL, statusCode, response);
                        default:
                            throw new MediaRetrievalException(rightsAcquisitionURL, statusCode, "Unhandled response code: " + statusCode, DRMError.IO_HTTP_ERROR);
                    }
                } catch (Exception e) {
                    error("Error occurred while making request: " + e.getMessage(), e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        };

        if (mDRMAgent.getDRMAgentConfiguration().isOfflineMode()) {
            throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
        }

        // Each call starts a new thread. It is not joined, and its outcome is reported only
        // through licenseAcknowledged() or error().
        if (acknowledgeLicenseAsynchronously) {
            // Start a thread for that
            Thread t = new Thread(run);
            t.start();
        } else {
            // Call synchronously
            run.run();
        }
    }

    /**
     * customData may be null, and processResponse always passes null. Any exception is passed to
     * error(), and the method returns false.
     */
    protected boolean joinDomainRequired(byte[] acquireLicenseResponse, String customData) {
        boolean joinStatus = false;
        try {
            JoinDomainRequest joinDomainRequest = new JoinDomainRequest(acquireLicenseResponse);
            joinDomainRequest.setCustomData(customData);
            joinStatus = mDRMAgent.joinDomain(joinDomainRequest);
        } catch (Exception e) {
            error(e.getMessage(), e);
        }
        return joinStatus;
    }
}
