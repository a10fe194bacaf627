/*
 * Uses a portal first anonymously and then signed in, against the sharing REST services installed
 * before each test. The signed-in portal searches for items and groups, and uploads a CSV through
 * UploadItemTask to the user's content URL. It then finds that item by the file's name and reads
 * its data back. The second test checks the two ways WebMap.newInstance fails: an unknown item id,
 * and an item that exists but is not a web map.
 */
package com.esri.core.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.internal.tasks.ags.UploadItemTask;
import com.esri.core.internal.tasks.ags.UploadSource;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import host.HostRunner;
import host.SharingRest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A portal is used anonymously and then with a user: version, info, user, searches, a thumbnail, an upload. */
@RunWith(HostRunner.class)
public class PortalTest {

    /**
     * The portal is reached over plain http, unlike the https service URLs of the other tests.
     */
    static final String URL = "http://localhost";

    @Before
    public void setUp() throws Exception {
        SharingRest.install();
    }

    @Test
    public void connectsFindsFetchesAndUploads() throws Exception {
        Portal anonymous = new Portal(URL, null);
        assertEquals("2.1", anonymous.fetchVersion());
        // Without credentials there is no user, so fetchUser returns null rather than failing.
        assertNull(anonymous.fetchUser());
        PortalInfo info = anonymous.fetchPortalInfo();
        assertEquals("Local Portal", info.getPortalName());
        assertEquals("World", info.getDefaultBaseMap().getTitle());
        // Only the first byte of the fetched thumbnail is compared.
        assertEquals((byte) 0x89, info.fetchPortalThumbnail()[0]);

        UserCredentials credentials = new UserCredentials();
        credentials.setUserAccount(SharingRest.USER, SharingRest.PASSWORD);
        Portal portal = new Portal(URL, credentials);
        assertEquals("Map Maker", portal.fetchUser().getFullName());
        // Two query terms joined by AND; both matches are expected in the order given, the map
        // first and the feature service second.
        PortalQueryResultSet<PortalItem> services = portal.findItems(new PortalQueryParams("owner:mapper AND type:service"));
        assertEquals(2, services.getTotalResults());
        assertEquals("World", services.getResults().get(0).getTitle());
        assertEquals(PortalItemType.FEATURE_SERVICE, services.getResults().get(1).getType());
        // A quoted phrase lets the title search match a name that contains a space.
        PortalGroup group = portal.findGroups(new PortalQueryParams("title:\"Parks team\"")).getResults().get(0);
        assertEquals(SharingRest.GROUP, group.getGroupId());

        File csv = File.createTempFile("trees", ".csv");
        byte[] rows = "x,y,name\n1,2,Oak\n".getBytes(StandardCharsets.UTF_8);
        Files.write(csv.toPath(), rows);
        // The upload target is the user's content folder under the portal's sharing URL.
        String content = portal.findSharingUrl() + "/content/users/" + SharingRest.USER;
        // The upload uses the signed-in portal's credentials, and its result must report
        // completion.
        assertTrue(new UploadItemTask(new UploadSource(csv, "text/csv"), content, portal.getCredentials()).upload().isComplete());
        PortalItem uploaded = portal.findItems(new PortalQueryParams("title:" + csv.getName())).getResults().get(0);
        assertEquals(PortalItemType.CSV, uploaded.getType());
        // The data fetched back is byte for byte what was written to the file.
        assertArrayEquals(rows, uploaded.fetchData());
    }

    @Test
    public void aMissingItemIsThePortalsErrorAndAnItemThatIsNoWebMapIsInvalid() throws Exception {
        Portal portal = new Portal(URL, null);
        try {
            // The portal's reply for an unknown id becomes an EsriServiceException with code 400.
            WebMap.newInstance("no-such-item", portal);
            fail();
        } catch (EsriServiceException e) {
            assertEquals(400, e.getCode());
        }
        try {
            // This item exists, so the failure is the invalid-item exception and not a service
            // error.
            WebMap.newInstance("item-parks", portal);
            fail();
        } catch (InvalidPortalItemIdException e) {
            assertEquals("Given portal item is not a web map", e.getMessage());
        }
    }
}
