package com.obmelia.drmagent.utils;

import com.obmelia.drmagent.DRMAgent;
import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.HTTPConnectionHelper;
import com.obmelia.drmagent.HTTPConnectionHelper.RequestType;
import com.obmelia.drmagent.InstallEntitlementRequest;
import com.obmelia.drmagent.InstallEntitlementRequest.InstallEntitlementRequestType;
import com.obmelia.drmagent.exceptions.MediaAuthenticationRequiredRetrievalException;
import com.obmelia.drmagent.exceptions.MediaNotFoundRetrievalException;
import com.obmelia.drmagent.exceptions.MediaRetrievalException;
import com.obmelia.drmagent.exceptions.MediaServerSideRetrievalException;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * This class is a convenience class for PlayReady domain joins acquisitions.
 *
 * It can be used by extending it, or used as an example.
 *
 */
public class PlayReadyDRMJoinDomainHandler {

    /**
     * TAG used for debug.
     */
    public static String TAG = "PlayReadyDRMJoinDomainHandler";

    /**
     * These headers are sent with every join. Unlike the license handler, there is no hook to add
     * or replace headers.
     */
    public static final String CONTENT_TYPE_SOAP_HEADER_NAME = "Content-type";
    public static final String CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY = "text/xml";
    public static final String SOAP_ACTION_HEADER_NAME = "SOAPAction";
    public static final String SOAP_ACTION_JOIN_DOMAIN_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/JoinDomain";
    public static final String SOAP_ACTION_LEAVE_DOMAIN_HEADER_VALUE = "http://schemas.microsoft.com/DRM/2007/03/protocols/LeaveDomain";
    /**
     * This flag is used to cancel a join domain that has already began.
     */
    protected volatile boolean mPendingActivationCancelled = false;
    /**
     * Holds the {@link DRMAgent} reference, initialized via the constructor.
     */
    protected DRMAgent mDRMAgent;
    /**
     * Holds the proxy that will be used for connecting to the rights issuer. If null, no proxy is used.
     */
    protected Proxy mProxy;

    /**
     * Constructor.
     *
     * @param drmAgent DRM Agent used.
     */
    public PlayReadyDRMJoinDomainHandler(final DRMAgent drmAgent) {
        Utils.DEFENSE("drmAgent", drmAgent);
        mDRMAgent = drmAgent;
    }

    /**
     * Invoked when the domain has been successfully joined.
     */
    protected void joinDomainInstalled() {
    }

    /**
     * Invoked when an error occurred during the domain join, generally due to a HTTP error.
     * Can also be invoked in case the data size does not match, etc.
     *
     * @param message
     * @param exception
     */
    protected void error(final String message, final Exception exception) {

    }

    /**
     * Invoked when the request has been cancelled.
     */
    protected void cancelled() {

    }

    /**
     * Invoked when this class processes the response from the domain controller.
     *
     * @param response
     */
    protected void processResponse(final byte[] response) {
    }

    /**
     * Set the proxy that will be used for communicating with the rights issuer. null for not using a proxy.
     *
     * @param proxy The proxy to use.
     */
    public void setProxy(Proxy proxy) {
        this.mProxy = proxy;
    }

    /**
     * This method sends the join domain challenge to the domain controller and installs the response
     * into the DRM Agent.
     *
     * @param domainControllerURL The domain controller URL.
     * @param joinDomainChallenge The join domain body to send to the domain controller.
     */
    public void joinDomain(final URL domainControllerURL, final String joinDomainChallenge) {
        // Forge the URL by rewriting it according to the optional HTTP connection helper set at the DRM Agent level
        final URL joinDomainURL = rewriteURL(RequestType.PLAYREADY_JOIN_DOMAIN, domainControllerURL);

        // rewriteURL runs before this block, so its exceptions reach the caller. Inside the block
        // every exception, HTTP errors included, goes to error(); there is no separate HTTP error
        // callback.
        HttpURLConnection connection = null;

        try {
            // Open connection
            connection = (HttpURLConnection) (null != mProxy ? joinDomainURL.openConnection(mProxy) : joinDomainURL.openConnection());

            // Set connection timeout and read timeout
            connection.setConnectTimeout(mDRMAgent.getDRMAgentConfiguration().getHttpConnectionTimeout() * 1000);
            // Timeouts are configured in seconds; 0 means no timeout in HttpURLConnection.
            connection.setReadTimeout(mDRMAgent.getDRMAgentConfiguration().getHttpConnectionDataTimeout() * 1000);

            // Use POST method
            // Allow content output
            connection.setRequestMethod("POST");
            // Output must be enabled for the challenge to be written.
            connection.setDoOutput(true);
            // Disallow HTTP redirection, redirects are handled below
            connection.setInstanceFollowRedirects(false);

            // Set user-agent
            connection.setRequestProperty("User-Agent", mDRMAgent.getDRMAgentConfiguration().getUserAgent());

            // Set HTTP and SOAP headers
            connection.addRequestProperty(CONTENT_TYPE_SOAP_HEADER_NAME, CONTENT_TYPE_SOAP_HEADER_VALUE_PLAYREADY);
            connection.addRequestProperty(SOAP_ACTION_HEADER_NAME, SOAP_ACTION_JOIN_DOMAIN_HEADER_VALUE);

            // Is the connection cancelled?
            if (isCancelled()) {
                // Cancellation is checked before connecting, after the response code, and between
                // processResponse and installation. A cancelled join calls only cancelled(). This
                // class never clears the flag.
                cancelled();
                return;
            }

            // Optionally setup the client before the connection
            if (null != mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper()) {
                mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().setupClient(connection, joinDomainURL);
            }

            // Connect
            connection.connect();

            // Send post data if any
            if (null != joinDomainChallenge) {
                // The challenge is encoded with the platform default charset. A null challenge
                // sends an empty body.
                AbstractDRMLicenseAcquisitionHandler.sendPostData(connection, joinDomainChallenge.getBytes());
            }

            // Optionally process the HTTP headers
            if (null != mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper()) {
                mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().processHeaders(RequestType.PLAYREADY_JOIN_DOMAIN, joinDomainURL, connection.getHeaderFields());
            }

            // Retrieve response code
            final int responseCode = connection.getResponseCode();

            // Handle cases where the HTTP response code is not the normal one
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                // 206 is accepted like 200.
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
                        // The recursive call reuses the same challenge, and the Location URL goes
                        // through rewriteURL again.
                        joinDomain(new URL(locationUrl), joinDomainChallenge);
                        return;
                    } else {
                        throw new DRMAgentException("No location header found on 30x redirect", DRMError.IO_HTTP_ERROR);
                    }
                // Authentication
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new MediaAuthenticationRequiredRetrievalException(joinDomainURL);

                // 404
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new MediaNotFoundRetrievalException(joinDomainURL);

                // 5xx
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case HttpURLConnection.HTTP_BAD_GATEWAY:
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                case HttpURLConnection.HTTP_UNAVAILABLE:
                case HttpURLConnection.HTTP_VERSION:
                    // The 5xx error body travels in the exception, but error() receives only the
                    // exception and its message.
                    final byte[] data = AbstractDRMLicenseAcquisitionHandler.readResponse(connection, true);
                    throw new MediaServerSideRetrievalException(joinDomainURL, responseCode, data);

                // Other error codes
                default:
                    throw new MediaRetrievalException(joinDomainURL, responseCode, "Unhandled response code: " + responseCode, DRMError.IO_HTTP_ERROR);
            }

            // Is the connection cancelled?
            if (isCancelled()) {
                cancelled();
                return;
            }

            // This is a testing hook, provide an empty default implementation
            final byte[] response = AbstractDRMLicenseAcquisitionHandler.readResponse(connection, false);
            // processResponse sees the body before the last cancellation check, so it can run for
            // a join that is never installed.
            processResponse(response);

            // Is the connection cancelled?
            if (isCancelled()) {
                // Cancelling here skips installation and joinDomainInstalled(). The install result
                // is not inspected, so joinDomainInstalled() runs whenever installEntitlement
                // returns.
                cancelled();
                return;
            }

            // Store domain in PlayReady
            mDRMAgent.installEntitlement(new InstallEntitlementRequest(InstallEntitlementRequestType.PR_JOIN_DOMAIN_RESPONSE, new ByteArrayInputStream(response)));

            // Notify
            joinDomainInstalled();
        } catch (Exception e) {
            // getMessage() can return null, so the message passed to error() can be null.
            error(e.getMessage(), e);
        } finally {
            // Close all allocated resources
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    /**
     * Allows rewriting the URL to send the request again.
     *
     * @param type Type of the request
     * @param url  URL of the request
     * @return The rewritten URL, same as the provided URL if the DRM agent has no {@link HTTPConnectionHelper}.
     */
    protected URL rewriteURL(final RequestType type, final URL url) {
        if (null != mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper()) {
            return mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().rewriteURL(type, url);
        } else {
            return url;
        }
    }

    /**
     * This method is invoked to let the implementation determine if the acquisition will continue or not.
     *
     * @return If the acquisition is cancelled or not.
     */
    protected boolean isCancelled() {
        return mPendingActivationCancelled;
    }

    /**
     * Used to cancel the join domain, that was started running.
     */
    protected void cancel() {
        // This takes effect only at the next isCancelled() check. A connection in progress is not
        // interrupted.
        mPendingActivationCancelled = true;
    }
}
