package com.esri.android.runtime;

import com.esri.core.internal.util.ArcGISRuntimeInfo;
import com.esri.core.portal.LicenseInfo;
import com.esri.core.runtime.LicenseImpl;
import com.esri.core.runtime.LicenseLevel;
import com.esri.core.runtime.LicenseResult;

import java.util.Date;

/**
 * Entry point for licensing the runtime.
 */
public class ArcGISRuntime {

  /**
   * @param clientId
   *          the clientID of the application.
   * @return a <code>LicenseResult</code> result representing the outcome of the
   *         attempt to validate and register the client id.
   */
  public static LicenseResult setClientId(String clientId) {
    // Routed through License so that class's static initializer sets up version info before the
    // client id is checked.
    return License.validateClientId(clientId);
  }

  /**
   * Validates and registers the license or client ID of the application.
   */
  public static class License {

    /**
     * One LicenseImpl for the whole process. Every static method below goes through it.
     */
    private static LicenseImpl impl = new LicenseImpl();

    static {
      /*
       * initialize the version information as soon as the license module is
       * first touched
       */
      ArcGISRuntimeInfo.getLoader().initialize();
    }

    /**
     * @return the license level
     */
    public static LicenseLevel getLicenseLevel() {
      return impl.getLicenseLevel();
    }

    /**
     * Validates and registers this instance with the given license string.
     * 
     * @param source
     *          the license string.
     * 
     * @return a <code>LicenseResult</code> result representing the condition of
     *         license.
     */

    public static LicenseResult setLicense(String source) {
      return impl.validateLicenseString(source);
    }

    /**
     * Validates and registers this instance with the given license info.
     * 
     * @param source
     *          the LicenseInfo of the application.
     * @return LicenseResult.
     */
    public static LicenseResult setLicense(LicenseInfo source) {
      return impl.validateLicenseInfo(source);
    }

    /**
     * Gets the expiry date of the license.
     * 
     * @return expiry date.
     */
    public static Date getExpiry() {
      return impl.getExpiryDate();
    }

    /**
     * Private, so it is only reached through ArcGISRuntime.setClientId.
     */
    private static LicenseResult validateClientId(String clientId) {
      return impl.validateClientId(clientId);
    }
  }
}
