package com.esri.core.runtime;

import com.esri.core.portal.LicenseInfo;

import java.util.Date;

/**
 * Internal class.
 */
public final class LicenseImpl {

	/**
	 * Set by validateClientId from the last native check. Every query in this class is answered by
	 * native code, and integer results are mapped through fromValue.
	 */
	private boolean clientIdValid = false;

	/**
	 * Returns the current license level.
	 * 
	 * @return the current license level value.
	 */
	public LicenseLevel getLicenseLevel() {
		LicenseLevel licenseLevel = LicenseLevel.fromValue(nativeGetLicenseLevel());
		return licenseLevel;
	}

	/**
	 * Creates a string with the license info.
	 * 
	 * @param accessDeviceIdCompleted
	 *            passed on to the native license code.
	 * @param tsInMillis
	 *            timestamp in milliseconds.
	 */
	public String generateLicenseInfo(boolean accessDeviceIdCompleted,
			long tsInMillis) {
		// The flag and the millisecond timestamp are passed to native code unchanged.
		String licInfoJson = nativeGenerateLicenseInfo(
				accessDeviceIdCompleted, tsInMillis);
		return licInfoJson;
	}

	/**
	 * Validates the provided LicenseInfo object.
	 * 
	 * @param licInfo
	 *            the license info; INVALID is returned when it is null.
	 */
	public LicenseResult validateLicenseInfo(LicenseInfo licInfo) {
		// A null info returns INVALID without reaching native code. Otherwise the info is passed
		// as its JSON text.
		LicenseResult res = LicenseResult.INVALID;
		if (licInfo != null) {
			res = LicenseResult.fromValue(nativeIsLicenseInfoValid(licInfo
					.toJson()));
		}
		return res;
	}

	/**
	 * Validates the provided serialized LicenseInfo.
	 * 
	 * @param serializedLicInfo
	 *            the serialized fields of the license info.
	 */
	public LicenseResult validateLicenseString(String serializedLicInfo) {
		LicenseResult res = LicenseResult.INVALID;
		res = LicenseResult.fromValue(nativeIsLicenseStringValid(serializedLicInfo));
		return res;
	}

	/**
	 * Validates the provided extension license strings.
	 * 
	 * @param strExtensions
	 *            the extension license strings.
	 */
	public LicenseResult validateExtensionLicenseString(String[] strExtensions) {
		LicenseResult res = LicenseResult.INVALID;
		res = LicenseResult.fromValue(nativeIsExtensionLicenseStringValid(strExtensions));
		
		return res;
		
	}

	/**
	 * Validates the provided Client ID.
	 * 
	 * This method validates only the ClientID string. Use validateLicenseInfo
	 * or validateLicenseString to validate the LicenseInfo.
	 * 
	 * @param clientId
	 *            String representing the client ID.
	 */
	public LicenseResult validateClientId(String clientId) {
		// Only the client ID string is checked. The result also replaces clientIdValid.
		clientIdValid = nativeIsClientIdValid(clientId);
		return clientIdValid ? LicenseResult.VALID : LicenseResult.INVALID;
	}

	/**
	 * Returns the date the license is set to expire.
	 * 
	 * @return the expiry date
	 */
	public Date getExpiryDate() {
		// The native value is taken as milliseconds since the epoch, as Date(long) requires.
		return new Date(nativeGetExpiry());
	}

	/** Clear out the license setting. */
	public void unlicense() {
		nativeUnlicense();
	}

	// ------------------NATIVE METHODS------------------

	private native String nativeGenerateLicenseInfo(
			boolean accessDeviceIdCompleted, long tsInMillis);

	private native boolean nativeIsClientIdValid(String clientId);

	private native int nativeIsLicenseStringValid(String serializedLicInfo);

	private native int nativeIsLicenseInfoValid(String licInfoJson);

	private native int nativeIsExtensionLicenseStringValid(String[] strExtensions);

	private native int nativeGetLicenseLevel();

	private native long nativeGetExpiry();

	private native void nativeUnlicense();

}
