package com.obmelia.drmagent;

import android.content.Context;

import com.obmelia.drmagent.download.DownloadManager;
import com.obmelia.drmagent.entitlements.EntitlementDelegate;
import com.obmelia.drmagent.internal.DRMAgentImpl;
import com.obmelia.drmagent.internal.Version;
import com.obmelia.drmagent.internal.logging.DRMAgentLogger;

import java.net.URI;

/**
 * The DRM Agent: entry point of the SDK.
 *
 * <p>Instances are obtained through {@link DRMAgentFactory#getInstance(Context, DRMAgentConfiguration)}.</p>
 */
public interface DRMAgent {

	/**
	 * Factory of the DRM Agent instance.
	 */
	public static final class DRMAgentFactory {

		private DRMAgentFactory() {
		}

		/**
		 * @return the version of the DRM Agent API.
		 */
		public static DRMAgentVersionInfo getDRMVersion() {
			return new DRMAgentVersionInfo(Version.AGENT_VERSION, Version.BUILD_DATE);
		}

		/**
		 * Returns the DRM Agent instance, initializing it with the given configuration if it is not
		 * initialized yet.
		 *
		 * @param context Android context, the application context is used.
		 * @param drmAgentConfiguration Configuration, carrying the runtime activation data and the PKI.
		 * @return The initialized DRM Agent.
		 * @throws DRMAgentException if the initialization fails, e.g. with {@link DRMError#RAD_PARSE_ERROR}.
		 */
		public static DRMAgent getInstance(Context context, DRMAgentConfiguration drmAgentConfiguration)
				throws DRMAgentException {
			return DRMAgentImpl.getInstance(context, drmAgentConfiguration);
		}

		/**
		 * Sets the callback that receives the log entries of the DRM Agent, including those of its
		 * initialization; null stops the delivery.
		 *
		 * @param logCallback Callback of the application.
		 * @param logLevel Least severe level delivered.
		 */
		public static void setLogCallback(DRMLogCallback logCallback, DRMLogLevel logLevel) {
			DRMAgentLogger.setLogLevel(logLevel);
			DRMAgentLogger.setLogCallback(logCallback);
		}
	}

	/**
	 * @return true while the agent is initialized.
	 */
	public abstract boolean isInitialized();

	/**
	 * Uninitializes the agent; the instance can not be used afterwards.
	 */
	public abstract void uninitialize();

	/**
	 * @return the configuration the agent was initialized with.
	 */
	public abstract DRMAgentConfiguration getDRMAgentConfiguration();

	/**
	 * @return the download manager of this agent.
	 */
	public abstract DownloadManager getDownloadManager();

	/**
	 * Creates a DRM content instance.
	 *
	 * @param uri Content URI
	 * @param drmContentFormat Format of the content
	 * @param drmScheme DRM scheme of the content
	 * @return DRM content, never null
	 * @throws DRMAgentException if the content can not be created.
	 */
	public abstract DRMContent getDRMContent(URI uri, DRMContentFormat drmContentFormat, DRMScheme drmScheme)
			throws DRMAgentException;

	/**
	 * Sets the HDMI output control applied while protected content is open.
	 */
	public abstract void setHDMIControl(HDMIControl hdmiControl);

	/**
	 * Installs an entitlement (license, join or leave domain response).
	 */
	public abstract InstallEntitlementResponse installEntitlement(InstallEntitlementRequest installEntitlementRequest)
			throws DRMAgentException;

	/**
	 * Joins the domain described by the given request.
	 *
	 * @return true if the domain was joined.
	 */
	public abstract boolean joinDomain(JoinDomainRequest joinDomainRequest) throws DRMAgentException;

	/**
	 * Leaves the given domain: the leave challenge goes through the PlayReady entitlement delegate
	 * and the domain controller's response is installed.
	 *
	 * @return true if the domain was left.
	 */
	public abstract boolean leaveDomain(DomainInformation domainInformation) throws DRMAgentException;

	/**
	 * Runs the secure device check (root checks and SafetyNet), if the activation data allows it.
	 *
	 * @throws DRMAgentException with {@link DRMError#NOT_SUPPORTED} when the root check is not
	 *             enabled.
	 */
	public abstract SecureDeviceResult performSecureDeviceCheck() throws DRMAgentException;

	/**
	 * Adds a listener called on the events of the agent's contents; an
	 * {@link AbstractDRMCallbackListener} is also told their DRM errors.
	 */
	public abstract void addDRMCallbackListener(DRMCallbackListener listener);

	public abstract void removeDRMCallbackListener(DRMCallbackListener listener);

	/**
	 * Sets the agent-level entitlement delegate, used when a content has none of its own.
	 */
	public abstract void setEntitlementDelegate(EntitlementDelegate entitlementDelegate);

	/**
	 * @return the agent-level entitlement delegate, may be null.
	 */
	public abstract EntitlementDelegate getEntitlementDelegate();
}
