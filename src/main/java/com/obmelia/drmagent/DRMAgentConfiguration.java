package com.obmelia.drmagent;

import android.util.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration used to initialize the DRM Agent.
 * 
 * <p>A number of attributes are optional and don't need to be set.</p>
 */
public class DRMAgentConfiguration {

	/**
	 * See {@link #getHttpConnectionDataTimeout()} and {@link #setHttpConnectionDataTimeout(int)}.
	 */
	public static final int DEFAULT_HTTP_CONNECTION_DATA_TIMEOUT = 15;
	/**
	 * See {@link #getHttpConnectionTimeout()} and {@link #setHttpConnectionTimeout(int)}.
	 */
	public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 15;
	
	private HTTPConnectionHelper _httpConnectionHelper;
	private String _userAgent;
	/**
	 * Timeouts are in seconds and default to 15. The setters store any int unchanged, so zero or
	 * negative values are passed on as given.
	 */
	private int _httpConnectionTimeout = DEFAULT_HTTP_CONNECTION_TIMEOUT;
	private int _httpConnectionDataTimeout = DEFAULT_HTTP_CONNECTION_DATA_TIMEOUT;
	private boolean _httpsTrustAllSSLCertificates = false;
	/**
	 * Errors repeated within this many seconds are ignored. Defaults to 3.
	 */
	private int _numSecondsToIgnoreSameError = 3;
	private boolean _ignoreMimetypeValidationErrors = true;
	private String _contentCachePath;
	private boolean _useHeadlessHLS = false;
	private String _joinDomainFriendlyName;
	/**
	 * Stays null until getDeviceProperties or setDeviceProperties is first called.
	 */
	private Map<String, Object> _deviceProperties;
	
	private boolean _offlineMode = false;

	private String _mediaPlayer;
	private DRMLogLevel _logLevel = DRMLogLevel.ERROR;
	private byte[] _runtimeActivationData;
	private List<Pair<PKIType, InputStream>> _pkiInformation = new ArrayList<Pair<PKIType, InputStream>>();

	/**
	 * Get timeout when reading data over HTTP connection.
	 * 
	 * @return Timeout in seconds
	 */
	public int getHttpConnectionDataTimeout() {
		return _httpConnectionDataTimeout;
	}

	/**
	 * Set the timeout when reading data over HTTP connection.
	 * 
	 * @param httpConnectionDataTimeout Timeout in seconds
	 */
	public void setHttpConnectionDataTimeout(int httpConnectionDataTimeout) {
		_httpConnectionDataTimeout = httpConnectionDataTimeout;
	}

	/**
	 * Get the property controlling management of SSL certificates.
	 * 
	 * @return Whether all SSL certificates, including self-signed ones, should be trusted or not.
	 */
	public boolean isHttpsTrustAllSSLCertificates() {
		return _httpsTrustAllSSLCertificates;
	}

	/**
	 * Set the property controlling management of SSL certificates.
	 *
	 * <p>Defaults to false.</p>
	 *
	 * @param httpsTrustAllSSLCertificates Whether all SSL certificates, including self-signed ones, should be
	 *                                     trusted or not.
	 */
	public void setHttpsTrustAllSSLCertificates(boolean httpsTrustAllSSLCertificates) {
		_httpsTrustAllSSLCertificates = httpsTrustAllSSLCertificates;
	}

	/**
	 * Get timeout when making HTTP connection.
	 * 
	 * @return Timeout in seconds
	 */
	public int getHttpConnectionTimeout() {
		return _httpConnectionTimeout;
	}

	/**
	 * Set timeout when making HTTP connection.
	 * 
	 * @param httpConnectionTimeout Timeout in seconds
	 */
	public void setHttpConnectionTimeout(int httpConnectionTimeout) {
		_httpConnectionTimeout = httpConnectionTimeout;
	}

	/**
	 * Get the User-Agent to use for all HTTP requests.
	 * 
	 * @return User-Agent
	 */
	public String getUserAgent() {
		return _userAgent;
	}

	/**
	 * Set the User-Agent to use for all HTTP requests.
	 * 
	 * @param userAgent User-Agent
	 */
	public void setUserAgent(String userAgent) {
		_userAgent = userAgent;
	}

	/**
	 * Get the HTTP connection helper previously set.
	 * 
	 * @return the HTTP connection helper already set, null if none set
	 */
	public HTTPConnectionHelper getHttpConnectionHelper() {
		return _httpConnectionHelper;
	}

	/**
	 * Set the HTTP Connection helper to use for all outgoing HTTP connections.
	 * 
	 * @param httpConnectionHelper HTTP Connection helper
	 */
	public void setHttpConnectionHelper(HTTPConnectionHelper httpConnectionHelper) {
		_httpConnectionHelper = httpConnectionHelper;
	}

	/**
	 * Get the path where cached content is going to be stored locally
	 * @return Content cache path
	 */
	public String getContentCachePath() {
		return _contentCachePath;
	}

	/**
	 * Set the path where cached content is going to be stored locally
	 * @param contentCachePath Content cache path
	 */
	public void setContentCachePath(String contentCachePath) {
		_contentCachePath = contentCachePath;
	}

	/**
	 * Get the number of seconds during which the same error is ignored.
	 * 
	 * @return time interval in seconds
	 */
	public int getNumSecondsToIgnoreSameError() {
		return _numSecondsToIgnoreSameError;
	}

	/**
	 * Set the number of seconds during which the same error is ignored.
	 * 
	 * <p>
	 * Defaults to 3 seconds.
	 * </p>
	 * 
	 * @param numSecondsToIgnoreSameError time interval in seconds
	 */
	public void setNumSecondsToIgnoreSameError(int numSecondsToIgnoreSameError) {
		_numSecondsToIgnoreSameError = numSecondsToIgnoreSameError;
	}

	/**
	 * Should HLS streams be played headless?
	 *
	 * @return Whether headless HLS is enabled or not
	 */
	public boolean useHeadlessHLS() {
		return _useHeadlessHLS;
	}

	/**
	 * Set whether HLS streams should be played headless.
	 *
	 * <p>
	 * Defaults to false.
	 * </p>
	 *
	 * @param useHeadlessHLS whether headless HLS is enabled or not
	 */
	public void setUseHeadlessHLS(boolean useHeadlessHLS) {
		_useHeadlessHLS = useHeadlessHLS;
	}

	/**
	 * Get the friendly name to use when joining a domain.
	 *
	 * @return Friendly name
	 */
	public String getJoinDomainFriendlyName() {
		return _joinDomainFriendlyName;
	}

	/**
	 * Set the friendly name to use when joining a domain.
	 *
	 * @param joinDomainFriendlyName Friendly name
	 */
	public void setJoinDomainFriendlyName(String joinDomainFriendlyName) {
		_joinDomainFriendlyName = joinDomainFriendlyName;
	}


	/**
	 * Get the device properties, creating an empty map if none are set.
	 *
	 * @return Map of properties and their values
	 */
	public Map<String, Object> getDeviceProperties() {
		// The map is created lazily and the field itself is returned. Callers may fill it in
		// place, and their changes become part of this configuration.
		if(_deviceProperties == null) {
			_deviceProperties = new HashMap<String, Object>();
		}
		return _deviceProperties;
	}

	/**
	 * Set the device properties; the given map is copied.
	 *
	 * @param deviceProperties Map of properties and their values
	 */
	public void setDeviceProperties(Map<String, Object> deviceProperties) {
		// The map is copied, so later changes to the caller's map do not reach this configuration.
		// Passing null throws NullPointerException from the HashMap copy constructor.
		_deviceProperties = new HashMap<String, Object>(deviceProperties);
	}


	/**
	 * Every field takes part here. A new field must be added both here and in hashCode, or equal
	 * configurations could hash differently.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DRMAgentConfiguration)) return false;

		DRMAgentConfiguration that = (DRMAgentConfiguration) o;

		if (_httpConnectionDataTimeout != that._httpConnectionDataTimeout) return false;
		if (_httpConnectionTimeout != that._httpConnectionTimeout) return false;
		if (_httpsTrustAllSSLCertificates != that._httpsTrustAllSSLCertificates) return false;
		if (_ignoreMimetypeValidationErrors != that._ignoreMimetypeValidationErrors) return false;
		if (_numSecondsToIgnoreSameError != that._numSecondsToIgnoreSameError) return false;
		if (_offlineMode != that._offlineMode) return false;
		if (_useHeadlessHLS != that._useHeadlessHLS) return false;
		// These object fields use a null-safe comparison: two nulls are equal, and null never
		// equals a set value.
		if (_contentCachePath != null ? !_contentCachePath.equals(that._contentCachePath) : that
				._contentCachePath != null)
			return false;
		if (_deviceProperties != null ? !_deviceProperties.equals(that._deviceProperties) : that._deviceProperties !=
				null)
			return false;
		if (_httpConnectionHelper != null ? !_httpConnectionHelper.equals(that._httpConnectionHelper) : that
				._httpConnectionHelper != null)
			return false;
		if (_joinDomainFriendlyName != null ? !_joinDomainFriendlyName.equals(that._joinDomainFriendlyName) : that
				._joinDomainFriendlyName != null)
			return false;
		if (_userAgent != null ? !_userAgent.equals(that._userAgent) : that._userAgent != null) return false;
		if (_mediaPlayer != null ? !_mediaPlayer.equals(that._mediaPlayer) : that._mediaPlayer != null) return false;
		if (_logLevel != that._logLevel) return false;
		if (!Arrays.equals(_runtimeActivationData, that._runtimeActivationData)) return false;
		if (_pkiInformation != null ? !_pkiInformation.equals(that._pkiInformation) : that._pkiInformation != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same fields as equals with multiplier 31. Booleans add 1 or 0 and null
		// references add 0. For example, a null helper and a null user agent give 0, then 31*0+15
		// = 15 after the connection timeout.
		int result = _httpConnectionHelper != null ? _httpConnectionHelper.hashCode() : 0;
		result = 31 * result + (_userAgent != null ? _userAgent.hashCode() : 0);
		result = 31 * result + _httpConnectionTimeout;
		result = 31 * result + _httpConnectionDataTimeout;
		result = 31 * result + (_httpsTrustAllSSLCertificates ? 1 : 0);
		result = 31 * result + _numSecondsToIgnoreSameError;
		result = 31 * result + (_ignoreMimetypeValidationErrors ? 1 : 0);
		result = 31 * result + (_contentCachePath != null ? _contentCachePath.hashCode() : 0);
		result = 31 * result + (_useHeadlessHLS ? 1 : 0);
		result = 31 * result + (_joinDomainFriendlyName != null ? _joinDomainFriendlyName.hashCode() : 0);
		result = 31 * result + (_deviceProperties != null ? _deviceProperties.hashCode() : 0);
		result = 31 * result + (_offlineMode ? 1 : 0);
		result = 31 * result + (_mediaPlayer != null ? _mediaPlayer.hashCode() : 0);
		result = 31 * result + (_logLevel != null ? _logLevel.hashCode() : 0);
		result = 31 * result + Arrays.hashCode(_runtimeActivationData);
		result = 31 * result + (_pkiInformation != null ? _pkiInformation.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "DRMAgentConfiguration{" +
				", _httpConnectionHelper=" + _httpConnectionHelper +
				", _userAgent='" + _userAgent + '\'' +
				", _httpConnectionTimeout=" + _httpConnectionTimeout +
				", _httpConnectionDataTimeout=" + _httpConnectionDataTimeout +
				", _httpsTrustAllSSLCertificates=" + _httpsTrustAllSSLCertificates +
				", _numSecondsToIgnoreSameError=" + _numSecondsToIgnoreSameError +
				", _ignoreMimetypeValidationErrors=" + _ignoreMimetypeValidationErrors +
				", _contentCachePath='" + _contentCachePath + '\'' +
				", _useHeadlessHLS=" + _useHeadlessHLS +
				", _joinDomainFriendlyName='" + _joinDomainFriendlyName + '\'' +
				", _deviceProperties=" + _deviceProperties +
				", _offlineMode=" + _offlineMode +
				", _mediaPlayer='" + _mediaPlayer + '\'' +
				", _logLevel=" + _logLevel +
				'}';
	}

	/**
	 * Enable or disable offline mode.
	 *
	 * <p>Defaults to false.</p>
	 *
	 * @param offlineMode Whether to enable or not offline mode
	 */
	public void setOfflineMode(boolean offlineMode) {
		_offlineMode = offlineMode;
	}

	/**
	 * Is offline mode enabled?
	 *
	 * @return Whether offline mode is enabled or not
	 */
	public boolean isOfflineMode() {
		return _offlineMode;
	}

	/**
	 * Get the name of the player engine to use, e.g. "EXOPLAYER".
	 *
	 * @return Player engine name, null if none set
	 */
	public String getMediaPlayer() {
		return _mediaPlayer;
	}

	/**
	 * Set the name of the player engine to use, e.g. "EXOPLAYER".
	 *
	 * @param mediaPlayer Player engine name
	 */
	public void setMediaPlayer(String mediaPlayer) {
		_mediaPlayer = mediaPlayer;
	}

	/**
	 * Get the log level of the DRM Agent.
	 *
	 * @return Log level, defaults to {@link DRMLogLevel#ERROR}
	 */
	public DRMLogLevel getLogLevel() {
		return _logLevel;
	}

	/**
	 * Set the log level of the DRM Agent.
	 *
	 * @param logLevel Log level
	 */
	public void setLogLevel(DRMLogLevel logLevel) {
		_logLevel = logLevel;
	}

	/**
	 * Get the runtime activation data (RAD) the DRM Agent is initialized with.
	 *
	 * @return Runtime activation data, null if none set
	 */
	public byte[] getRuntimeActivationData() {
		return _runtimeActivationData;
	}

	/**
	 * Set the runtime activation data (RAD) the DRM Agent is initialized with.
	 *
	 * @param runtimeActivationData Runtime activation data
	 */
	public void setRuntimeActivationData(byte[] runtimeActivationData) {
		_runtimeActivationData = runtimeActivationData;
	}

	/**
	 * Get the PKI data to install when the DRM Agent is initialized.
	 *
	 * @return List of PKI types and their data, empty if none set
	 */
	public List<Pair<PKIType, InputStream>> getPKIInformation() {
		return _pkiInformation;
	}

	/**
	 * Set the PKI data to install when the DRM Agent is initialized.
	 *
	 * @param pkiInformation List of PKI types and their data
	 */
	public void setPKIInformation(List<Pair<PKIType, InputStream>> pkiInformation) {
		_pkiInformation = pkiInformation;
	}
}
