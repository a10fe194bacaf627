package com.esri.core.tasks.na;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A local route task whose network is missing ends in the task's own error. */
@RunWith(HostRunner.class)
public class LocalRouteTaskTest {

    @Test
    public void aMissingNetworkIsReported() throws Exception {
        try {
            RouteTask.createLocalRouteTask("/no/such/Millbrook.geodatabase", "Streets_ND");
            fail();
        } catch (NetworkAnalystException e) {
            assertTrue(e.getMessage().contains("/no/such/Millbrook.geodatabase"));
        }
    }
}
