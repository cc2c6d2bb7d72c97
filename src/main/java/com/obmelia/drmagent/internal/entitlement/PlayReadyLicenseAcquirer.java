/*
 * Runs PlayReady license acquisition for one content item: a license challenge is taken from the
 * content, sent through the entitlement delegate, and the server reply is handed to the agent for
 * installation. The install result chooses what happens next: an acknowledgement is sent, or a
 * domain is joined and the challenge, send and install steps run once more. The delegate performs
 * every server exchange while the agent installs each reply. The status of the most recent
 * delegate call is returned, except that a second domain-join demand is reported as a processing
 * error.
 */
package com.obmelia.drmagent.internal.entitlement;

import android.util.Pair;

import com.obmelia.drmagent.DRMError;
import com.obmelia.drmagent.InstallEntitlementRequest;
import com.obmelia.drmagent.InstallEntitlementResponse;
import com.obmelia.drmagent.entitlements.EntitlementDelegate;
import com.obmelia.drmagent.entitlements.EntitlementRequest;
import com.obmelia.drmagent.entitlements.EntitlementResponse;
import com.obmelia.drmagent.entitlements.PlayReadyEntitlementDelegate;
import com.obmelia.drmagent.internal.AgentUtils;
import com.obmelia.drmagent.internal.DRMAgentImpl;
import com.obmelia.drmagent.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.internal.DRMContentImpl;
import com.obmelia.drmagent.internal.GenerateJoinDomainChallengeResponse;
import com.obmelia.drmagent.internal.logging.DRMAgentLogger;

import java.io.ByteArrayInputStream;

/**
 * Helper for processing License Acquisition
 */
public class PlayReadyLicenseAcquirer {

    private static final String logTag = PlayReadyLicenseAcquirer.class.getSimpleName();

    /**
     * Processes a License Acquisition for the given {@link com.obmelia.drmagent.DRMContent}
     * @param drmContent The {@link com.obmelia.drmagent.DRMContent} for which a license is required
     * @param entitlementDelegate The delegate used to acquire the license
     * @return The status of the License Acquisition operation
     */
    public static DRMError acquireLicense(DRMContentImpl drmContent, EntitlementDelegate entitlementDelegate) {

        // Execute the first License Acquisition challenge request
        byte[] challenge = drmContent.retrieveChallenge(drmContent.getCustomData());
        String licenseAcquisitionUrl = drmContent.getLicenseAcquisitionUrl();
        DRMAgentImpl agentImpl = drmContent.getAgent();

        // The cast requires the passed delegate to be a PlayReadyEntitlementDelegate; any other
        // type makes this line throw ClassCastException.
        PlayReadyEntitlementDelegate playreadyEntitlementDelegate = (PlayReadyEntitlementDelegate) entitlementDelegate;

        //we got the content challenge!
        if (DRMAgentLogger.isLoggableV()) {
            String s1 = "  Challenge: " + AgentUtils.toHex(challenge);
        }

        // The delegate fills this response object in; a fresh one is created before each later
        // exchange so that data from an earlier step is never read as the reply to a later one.
        EntitlementResponse response = new EntitlementResponse();
        EntitlementRequest request = new EntitlementRequest(licenseAcquisitionUrl, challenge);
        DRMError status = playreadyEntitlementDelegate.acquireLicense(drmContent, request, response);
        String s2 = "  Response Status: " + status;

        // A successful status with null response data skips installation entirely, and that status
        // is returned unchanged.
        if (status == DRMError.SUCCESS && response.getEntitlementResponseData() != null) {
            if (DRMAgentLogger.isLoggableV()) {
                String s3 = "  Response: " + AgentUtils.toHex(response.getEntitlementResponseData());
            }

            // Provide the response to the PR client
            InstallEntitlementResponse installResponse = agentImpl.installEntitlement(new InstallEntitlementRequest(
                    InstallEntitlementRequest.InstallEntitlementRequestType.PR_LICENSE_RESPONSE,
                    response.getEntitlementResponseData()));

            // Install results other than the two cases below leave the switch without action, so
            // the first acquisition status is returned.
            switch (installResponse.getInstallEntitlementResponseType()) {
                case LICENSE_ACKNOWLEDGEMENT_REQUESTED:
                    response = new EntitlementResponse();

                    // The acknowledgement payload is the buffer returned by the install step, and
                    // its status replaces the acquisition status in the value returned.
                    status = playreadyEntitlementDelegate.acknowledgeLicense(drmContent, new EntitlementRequest(licenseAcquisitionUrl, installResponse.getInstallEntitlementResponseBuffer()),
                            response);
                    break;

                case JOIN_DOMAIN_REQUIRED:
                    // A domain join seems required

                    // Use the domain join data returned in the install response if present, otherwise generate
                    // the Domain Join challenge from the license response.
                    Pair<String, byte[]> domainChallengeData;

                    // A non-empty buffer in the install response is used directly as the join
                    // challenge and sent to the license acquisition URL; otherwise the native
                    // bridge derives both the challenge and its target URL from the license
                    // response bytes and the content's custom data.
                    if (installResponse.getInstallEntitlementResponseBuffer() != null && installResponse.getInstallEntitlementResponseBuffer().length > 0) {
                        domainChallengeData = new Pair<>(licenseAcquisitionUrl, installResponse.getInstallEntitlementResponseBuffer());
                    } else {
                        GenerateJoinDomainChallengeResponse joinChallenge = DRMAgentNativeBridge.generateJoinDomainChallenge(agentImpl.getNativeHandle(), new ByteArrayInputStream(
                                response.getEntitlementResponseData()), response.getEntitlementResponseData().length, drmContent.getCustomData(), null);

                        domainChallengeData = new Pair<>(joinChallenge.url, joinChallenge.challenge);
                    }

                    // Execute the Domain Join challenge request
                    response = new EntitlementResponse();
                    status = playreadyEntitlementDelegate.joinDomain(new EntitlementRequest(domainChallengeData.first, domainChallengeData.second), response);

                    // A failed join returns its own status and no second acquisition is attempted.
                    if (status != DRMError.SUCCESS) {
                        break;
                    }

                    // A failed install of the join response also ends the flow, but status then
                    // still holds the join's SUCCESS value.
                    if (drmContent.getAgent().installEntitlement(new InstallEntitlementRequest(InstallEntitlementRequest.InstallEntitlementRequestType.PR_JOIN_DOMAIN_RESPONSE, response.getEntitlementResponseData()))
                            .getInstallEntitlementResponseType() != InstallEntitlementResponse.InstallEntitlementResponseType.SUCCESS) {
                        break;
                    }

                    // Generate a second License Acquisition challenge after joining the domain
                    challenge = drmContent.retrieveChallenge(drmContent.getCustomData());
                    response = new EntitlementResponse();

                    // A new challenge is retrieved with the same custom data and sent to the same
                    // license acquisition URL as the first attempt.
                    status = playreadyEntitlementDelegate.acquireLicense(drmContent, new EntitlementRequest(licenseAcquisitionUrl, challenge), response);

                    if (status == DRMError.SUCCESS) {
                        // The second license response goes through the same install step as the
                        // first, and the same two install results are acted on.
                        installResponse = drmContent.getAgent().installEntitlement(new InstallEntitlementRequest(
                                InstallEntitlementRequest.InstallEntitlementRequestType.PR_LICENSE_RESPONSE,
                                response.getEntitlementResponseData()));

                        switch (installResponse.getInstallEntitlementResponseType()) {
                            case LICENSE_ACKNOWLEDGEMENT_REQUESTED:
                                response = new EntitlementResponse();
                                status = playreadyEntitlementDelegate.acknowledgeLicense(drmContent, new EntitlementRequest(licenseAcquisitionUrl, installResponse.getInstallEntitlementResponseBuffer()),
                                        response);
                                break;

                            // Only one domain join is attempted per call; a second demand ends
                            // with ENTITLEMENT_PROCESSING_ERROR instead of repeating the join.
                            case JOIN_DOMAIN_REQUIRED:
                                // A second domain join request is treated as an error
                                status = DRMError.ENTITLEMENT_PROCESSING_ERROR;
                                break;
                        }
                    }
                    break;
            }
        }

        // Every path reaches this single return, so the caller gets either a delegate status or
        // the processing error set for a repeated domain join.
        return status;
    }
}
