/*
 * Calls the default online locator against the GeocodeServer host for each kind of request and
 * checks the addresses, scores and locations returned. A misspelt address must still match the
 * same address, at a lower score. A find with an output spatial reference must return coordinates
 * in that reference. A batch returns one result per input address. The second test checks only the
 * request sent: the bbox parameter of a find carries its search extent's own 4326 reference, even
 * though the location is given in 102100.
 */
package com.esri.core.tasks.geocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import host.GeocodeServer;
import host.HostRunner;
import host.LocalServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The default online locator geocodes, finds, reverse geocodes, suggests and batch geocodes. */
@RunWith(HostRunner.class)
public class OnlineLocatorTest {

    @Before
    public void setUp() throws Exception {
        GeocodeServer.install();
    }

    @Test
    public void geocodesFindsReversesSuggestsAndBatches() throws Exception {
        Locator locator = Locator.createOnlineLocator();
        // The * out-field list asks for every field.
        LocatorGeocodeResult church = locator.geocode(Map.of("Address", "12 Church Street"), Arrays.asList("*")).get(0);
        assertEquals("12 Church Street, Millbrook, 11002", church.getAddress());
        assertEquals(100, church.getScore());
        assertEquals(10.025, church.getLocation().getX(), 1e-9);
        LocatorGeocodeResult misspelt = locator.geocode(Map.of("Address", "12 Chruch Stret"), Arrays.asList("*")).get(0);
        assertEquals(church.getAddress(), misspelt.getAddress());
        assertTrue(misspelt.getScore() < 100);

        // Found in the spatial reference asked for, which the result names.
        LocatorFindParameters find = new LocatorFindParameters("7 High Street");
        // 102100 is Web Mercator, so the Y read below is in metres, not degrees.
        find.setOutSR(SpatialReference.create(102100));
        LocatorGeocodeResult high = locator.find(find).get(0);
        assertEquals(102100, high.getSpatialReference().getID());
        assertEquals(6449740.21, high.getLocation().getY(), 0.01);
        assertEquals("11003", high.getAttributes().get("Postal"));

        // Reverse geocodes the point with a search distance of 100; the address found there is 3
        // Oak Avenue.
        LocatorReverseGeocodeResult reverse = locator.reverseGeocode(new Point(10.0104, 50.0047), 100);
        assertEquals("3 Oak Avenue", reverse.getAddressFields().get("Address"));

        // A partial, lower-case text, 7 hi, is expected to suggest the one full address.
        assertEquals(Arrays.asList("7 High Street, Millbrook, 11003"),
                locator.suggest(new LocatorSuggestionParameters("7 hi")));

        List<LocatorGeocodeResult> batch = locator.batchGeocode(Arrays.asList(Map.of("Address", "1 Mill Road"),
                Map.of("Address", "8 Elm Avenue"), Map.of("Address", "2 West Lane")), null).getLocations();
        assertEquals(3, batch.size());
        // ResultID numbers the inputs from 1, so the third address, 2 West Lane, has 3.
        assertEquals("3", batch.get(2).getAttributes().get("ResultID"));
        assertEquals(50.005, batch.get(2).getLocation().getY(), 1e-9);
    }

    @Test
    public void findSendsTheSearchExtentInItsOwnSpatialReference() throws Exception {
        LocatorFindParameters find = new LocatorFindParameters("7 High Street");
        find.setSearchExtent(new Envelope(10.0, 50.0, 10.1, 50.1), SpatialReference.create(4326));
        find.setLocation(new Point(1113194.9, 6446275.8), SpatialReference.create(102100));
        Locator.createOnlineLocator().find(find);
        // Only the request is checked: bbox names 4326, even though the location was set in
        // 102100.
        assertTrue(LocalServer.last("/find").params.get("bbox").contains("4326"));
    }
}
