/*
 * Tests the online feature table against feature services that are installed locally before each
 * test. Initializing must end in ERRORED with an error set, even though the layer's description is
 * still requested. A fetch of an extent then sends a query carrying the definition expression, an
 * envelope and all out fields, yet querying the table afterwards finds nothing. A fetch from a
 * service that does not exist must fail its future.
 */
package com.esri.core.geodatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable.Status;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;

import host.FeatureServices;
import host.HostRunner;
import host.LocalServer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The online feature table fetches its layer and queries the features of an extent from the
 * service; the local store behind it is the plain engine, so initializing ends in ERRORED and a
 * query of the table finds no feature.
 */
@RunWith(HostRunner.class)
public class GeodatabaseFeatureServiceTableTest {

    @Before
    public void setUp() throws Exception {
        FeatureServices.install();
    }

    @Test
    public void fetchesTheLayerAndTheFeaturesOfAnExtent() throws Exception {
        GeodatabaseFeatureServiceTable table = new GeodatabaseFeatureServiceTable("http://localhost" + FeatureServices.FEATURE_SERVER, 0);
        // The listener completes the future with the status. onError does nothing, so an error
        // reported only there would leave get to time out after 10 seconds.
        CompletableFuture<Status> status = new CompletableFuture<>();
        table.initialize(new CallbackListener<Status>() {
            @Override
            public void onCallback(Status result) {
                status.complete(result);
            }

            @Override
            public void onError(Throwable e) {
            }
        });
        assertEquals(Status.ERRORED, status.get(10, TimeUnit.SECONDS));
        assertNotNull(table.getInitializationError());
        assertNotNull(LocalServer.last(FeatureServices.FEATURE_SERVER + "/0"));

        // Set before fetching, so the query request carries it as where.
        table.setDefinitionExpression("KIND = 1");
        // The extent is given as four numbers spanning 0 to 5000; the test checks only how the
        // request describes it.
        table.fetchFeatures(null, new double[] { 0, 0, 5000, 5000 }, 1).get(10, TimeUnit.SECONDS);
        // The last request to the layer's query endpoint is inspected for its parameters.
        LocalServer.Request query = LocalServer.last(FeatureServices.FEATURE_SERVER + "/0/query");
        assertEquals("KIND = 1", query.params.get("where"));
        assertEquals("esriGeometryEnvelope", query.params.get("geometryType"));
        assertEquals("*", query.params.get("outFields"));
        FeatureResult found = table.queryFeatures(new QueryParameters(), null).get(10, TimeUnit.SECONDS);
        // The fetch did reach the service, yet querying the table returns no feature.
        assertFalse(found.iterator().hasNext());
    }

    @Test
    public void aFetchFromAMissingServiceFails() throws Exception {
        GeodatabaseFeatureServiceTable table = new GeodatabaseFeatureServiceTable("http://localhost/arcgis/rest/services/Missing/FeatureServer", 0);
        try {
            // get must throw ExecutionException; a normal return reaches fail.
            table.fetchFeatures(null, new double[] { 0, 0, 5000, 5000 }, 1).get(10, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException expected) {
            // the service answered 404
        }
    }
}
