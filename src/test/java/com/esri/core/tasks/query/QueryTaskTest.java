/*
 * Queries the tree layer over the host's feature services through one QueryTask in three steps.
 * The first is a synchronous query by attribute and extent, the second a relationship query keyed
 * by the ids the first one found, and the third an asynchronous query whose error goes to a
 * listener. The filter tests share TREES and features, so they use the same URL and the same
 * flattening. Each test installs the services first so that the localhost URL answers.
 */
package com.esri.core.tasks.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;

import host.FeatureServices;
import host.HostRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A query by where clause and extent finds two trees, then their related inspections; a bad where clause fails. */
@RunWith(HostRunner.class)
public class QueryTaskTest {

    /**
     * Layer 0 under the feature server path that the host's services install, reached over
     * localhost.
     */
    static final String TREES = "http://localhost" + FeatureServices.FEATURE_SERVER + "/0";

    @Before
    public void setUp() throws Exception {
        FeatureServices.install();
    }

    /**
     * Casts each row of the result to Feature in iteration order; a row that is not a Feature ends
     * in a ClassCastException.
     */
    static List<Feature> features(FeatureResult result) {
        List<Feature> features = new ArrayList<>();
        for (Object row : result) {
            features.add((Feature) row);
        }
        return features;
    }

    @Test
    public void queriesFeaturesThenTheirRelatedRecords() throws Exception {
        QueryParameters query = new QueryParameters();
        query.setWhere("HEIGHT > 10");
        // The extent is read in the spatial reference set on the next line (102100); the where
        // clause and this extent together are expected to leave two trees.
        query.setGeometry(new Envelope(0, 0, 5000, 5000));
        query.setInSpatialReference(SpatialReference.create(102100));
        query.setOutFields(new String[] { "*" });
        QueryTask task = new QueryTask(TREES);
        List<Feature> found = features(task.execute(query));
        assertEquals(2, found.size());
        assertEquals("Oak", found.get(0).getAttributeValue("NAME"));
        assertEquals(1L, found.get(0).getId());
        assertEquals(2000, ((Point) found.get(1).getGeometry()).getX(), 0);
        assertEquals(20.0, found.get(1).getAttributeValue("HEIGHT"));

        RelatedQueryParameters related = new RelatedQueryParameters();
        // The returned map is keyed by source object id, so records for ids 1 and 2 are looked up
        // by those keys below.
        related.setObjectIds(new long[] { found.get(0).getId(), found.get(1).getId() });
        related.setRelationshipId(0);
        related.setOutFields(new String[] { "NOTE" });
        Map<Long, FeatureResult> records = task.executeRelationshipQuery(related);
        assertEquals("healthy", features(records.get(1L)).get(0).getAttributeValue("NOTE"));
        assertEquals("pruned", features(records.get(2L)).get(0).getAttributeValue("NOTE"));

        QueryParameters bad = new QueryParameters();
        bad.setWhere("HEIGHT >>> 3");
        // The future receives null on success and the Throwable on error, so the test thread can
        // wait for whichever callback fires; a success leaves e null and fails the instanceof
        // check.
        CompletableFuture<Throwable> error = new CompletableFuture<>();
        task.execute(bad, new CallbackListener<FeatureResult>() {
            @Override
            public void onCallback(FeatureResult result) {
                error.complete(null);
            }

            @Override
            public void onError(Throwable e) {
                error.complete(e);
            }
        });
        // Waits at most ten seconds; a callback that never fires ends in a TimeoutException.
        Throwable e = error.get(10, TimeUnit.SECONDS);
        assertTrue(e instanceof EsriServiceException);
        // The message is passed as the assertion text, so a mismatch shows what the service said.
        assertTrue(e.getMessage(), e.getMessage().contains("Unable to complete operation."));
    }
}
