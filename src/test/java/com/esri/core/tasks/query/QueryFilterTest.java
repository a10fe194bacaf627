/*
 * Runs a set of queries against the tree layer that the host's feature services serve and checks
 * which object ids come back for each filter. The helpers ids and where share one QueryTask. They
 * build parameters, execute the query synchronously and flatten the result into ids in the order
 * returned, so each expected list also fixes the order.
 */
package com.esri.core.tasks.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.esri.core.map.Feature;

import host.FeatureServices;
import host.HostRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules of a layer query's filter: where clauses, object ids, out fields, ids only, no geometry. */
@RunWith(HostRunner.class)
public class QueryFilterTest {

    private final QueryTask task = new QueryTask(QueryTaskTest.TREES);

    @Before
    public void setUp() throws Exception {
        // Installed before every test so that the task's localhost requests reach the served layer
        // and its three trees.
        FeatureServices.install();
    }

    private List<Long> ids(QueryParameters query) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (Feature f : QueryTaskTest.features(task.execute(query))) {
            ids.add(f.getId());
        }
        return ids;
    }

    private List<Long> where(String clause) throws Exception {
        QueryParameters query = new QueryParameters();
        query.setWhere(clause);
        return ids(query);
    }

    @Test
    public void filtersByEachRule() throws Exception {
        // "1=1" matches every row, giving all three ids in ascending order.
        assertEquals(List.of(1L, 2L, 3L), where("1=1"));
        assertEquals(List.of(2L), where("NAME = 'Pine'"));
        assertEquals(List.of(1L), where("KIND = 1 AND HEIGHT >= 12.5"));
        assertEquals(List.of(3L), where("OBJECTID NOT IN (1,2)"));
        assertEquals(List.of(1L, 3L), where("KIND <> 2"));
        assertEquals(List.of(1L), where("NAME LIKE 'O%'"));

        QueryParameters byIds = new QueryParameters();
        byIds.setObjectIds(new long[] { 3, 1 });
        byIds.setOutFields(new String[] { "OBJECTID", "HEIGHT" });
        byIds.setReturnGeometry(false);
        List<Feature> found = QueryTaskTest.features(task.execute(byIds));
        assertEquals(2, found.size());
        // NAME is not among the out fields, so it comes back null while the listed HEIGHT is kept;
        // with geometry turned off, the feature carries none.
        assertNull(found.get(0).getAttributeValue("NAME"));
        assertEquals(12.5, found.get(0).getAttributeValue("HEIGHT"));
        assertNull(found.get(0).getGeometry());

        QueryParameters idsOnly = new QueryParameters();
        idsOnly.setWhere("HEIGHT < 15");
        // With ids only set, the result still iterates as features whose ids the helper can read.
        idsOnly.setReturnIdsOnly(true);
        assertEquals(List.of(1L, 3L), ids(idsOnly));
    }
}
