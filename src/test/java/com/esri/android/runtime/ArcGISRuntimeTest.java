package com.esri.android.runtime;

import static org.junit.Assert.assertEquals;

import com.esri.core.portal.LicenseInfo;
import com.esri.core.portal.Portal;
import com.esri.core.runtime.LicenseLevel;
import com.esri.core.runtime.LicenseResult;

import host.HostRunner;
import host.SharingRest;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The licence. Its check is a stand-in that always refuses: a client id, a licence string and
 * a portal's licence info are each refused, and the level stays the lowest, expired at the epoch.
 */
@RunWith(HostRunner.class)
public class ArcGISRuntimeTest {

    @Test
    public void refusesEveryClientIdLicenceStringAndInfo() throws Exception {
        assertEquals(LicenseResult.INVALID, ArcGISRuntime.setClientId("a1b2c3d4e5f6g7h8"));
        assertEquals(LicenseLevel.DEVELOPER, ArcGISRuntime.License.getLicenseLevel());

        assertEquals(LicenseResult.INVALID, ArcGISRuntime.License.setLicense("runtimestandard,101,rud000000000,none,ABCDEF"));
        SharingRest.install();
        LicenseInfo info = new Portal("http://localhost", null).fetchPortalInfo().getLicenseInfo();
        assertEquals(LicenseResult.INVALID, ArcGISRuntime.License.setLicense(info));
        assertEquals(LicenseResult.INVALID, ArcGISRuntime.License.setLicense((LicenseInfo) null));

        assertEquals(LicenseLevel.DEVELOPER, ArcGISRuntime.License.getLicenseLevel());
        assertEquals(new Date(0), ArcGISRuntime.License.getExpiry());
    }
}
