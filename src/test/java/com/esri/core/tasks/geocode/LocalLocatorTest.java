package com.esri.core.tasks.geocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A local locator whose file is missing ends in the locator's own error. */
@RunWith(HostRunner.class)
public class LocalLocatorTest {

    @Test
    public void aMissingLocatorFileIsReported() {
        try {
            Locator.createLocalLocator("/no/such/Millbrook.loc");
            fail();
        } catch (GeocodeException e) {
            assertEquals("File not found.", e.getMessage());
        }
    }
}
