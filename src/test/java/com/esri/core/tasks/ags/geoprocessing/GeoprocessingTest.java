/*
 * Drives a geoprocessing service through its URLs, served by the GpServer host that setUp
 * installs. The service info names one task, and the task info describes nine parameters. Three
 * inputs are built as GP parameter objects, turned into form values keyed by parameter name, and
 * posted to submitJob. The job is polled until it succeeds, and then each output is fetched by
 * name through GPGetJobResultTask and cast to the type expected for it.
 */
package com.esri.core.tasks.ags.geoprocessing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.esri.core.geometry.Point;
import com.esri.core.internal.io.handler.ServiceRequestHandler2;
import com.esri.core.map.Graphic;

import host.GpServer;
import host.HostRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A geoprocessing task's info lists its parameters; a submitted job is polled to success and its typed results read. */
@RunWith(HostRunner.class)
public class GeoprocessingTest {

    /**
     * Base URL of the service; setUp installs its host before each test.
     */
    static final String SERVICE = "https://localhost" + GpServer.SERVICE;

    @Before
    public void setUp() throws Exception {
        GpServer.install();
    }

    @Test
    public void listsParametersAndReadsTheResultsOfASubmittedJob() throws Exception {
        GPServiceInfo service = GPServiceInfo.fromUrl(SERVICE);
        assertArrayEquals(new String[] { "Summarize" }, service.getTasks());
        GPTaskInfo task = GPTaskInfo.fromUrl(SERVICE + "/Summarize");
        assertEquals(9, task.getParameters().length);
        assertEquals(GPFeatureRecordSetLayer.class, task.getParameters()[0].getDataType());
        // The second parameter's default is a GPString whose value is Features.
        assertEquals("Features", ((GPString) task.getParameters()[1].getDefaultValue()).getValue());

        GPFeatureRecordSetLayer features = new GPFeatureRecordSetLayer("Features");
        // The layer starts from an empty list and gets two points, so the count and summary below
        // both come to 2.
        features.setGraphics(new ArrayList<Graphic>());
        features.addGraphic(new Graphic(new Point(1, 2), null));
        features.addGraphic(new Graphic(new Point(3, 4), null));
        GPString title = new GPString("Title");
        title.setValue("Wells");
        GPLinearUnit distance = new GPLinearUnit("Distance");
        distance.setDistance(1.5);
        // 1.5 kilometres, which the Distance_Meters result below is expected to report as 1500.
        distance.setUnits("esriKilometers");
        Map<String, String> inputs = new HashMap<>();
        // Each parameter's name becomes the form field and generateValueParams supplies its
        // encoded value.
        for (GPParameter input : new GPParameter[] { features, title, distance }) {
            inputs.put(input.getParamName(), input.generateValueParams());
        }
        GPJobResource job = GPJobResource.fromJson(
                ServiceRequestHandler2.sendPostRequest(SERVICE + "/Summarize/submitJob", inputs, false, null));
        assertEquals(GPJobResource.JobStatus.SUBMITTED, job.getJobStatus());
        // Re-reads the job by its ID until the server reports SUCCEEDED.
        while (job.getJobStatus() != GPJobResource.JobStatus.SUCCEEDED) {
            job = GPJobResource.fromJson(ServiceRequestHandler2.sendRequest(SERVICE + "/Summarize/jobs/" + job.getJobID(), null));
        }
        assertEquals(3, job.getMessages().length);

        // Summary joins the Title input, Wells, with the feature count of 2.
        assertEquals("Wells: 2 features", ((GPString) result(job, "Summary")).getValue());
        assertEquals(2, ((GPLong) result(job, "Count")).getValue());
        assertEquals(1500, ((GPLinearUnit) result(job, "Distance_Meters")).getDistance(), 0);
        ArrayList<Graphic> out = ((GPFeatureRecordSetLayer) result(job, "Output_Features")).getGraphics();
        assertEquals(3, ((Point) out.get(1).getGeometry()).getX(), 0);
        // The second output feature, from Point(3, 4), carries Order 2.
        assertEquals(2, out.get(1).getAttributeValue("Order"));
    }

    /**
     * Fetches one named output of the finished job from the Summarize task and returns it as a
     * plain GPParameter for the caller to cast.
     */
    private static GPParameter result(GPJobResource job, String name) throws Exception {
        return new GPGetJobResultTask(new GPGetJobResultParameters(job, name, false), SERVICE + "/Summarize", null).execute();
    }
}
