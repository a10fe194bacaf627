package com.esri.core.tasks.geodatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeatureTableEditErrors;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.CallbackListener;

import host.HostRunner;
import host.LocalServer;
import host.Replicas;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/**
 * A replica of two layers is generated, polled and downloaded, synced (a resumed sync uploads
 * its client delta in parts) and unregistered; the local geodatabase engine, a plain stand-in,
 * opens no geodatabase, so register and the local half of sync end in their own paths.
 */
@RunWith(HostRunner.class)
public class GeodatabaseSyncTaskTest {

    static final String SERVICE = "https://localhost" + Replicas.SERVICE;

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Replicas.install();
    }

    @Test
    public void generatesDownloadsAndUnregistersAReplica() throws Exception {
        GeodatabaseSyncTask task = new GeodatabaseSyncTask(SERVICE, null);
        // As a user would: the parameters from the service's own info, with its table too.
        GenerateGeodatabaseParameters params = new GenerateGeodatabaseParameters(task.fetchFeatureServiceInfo());
        params.setLayerIds(new int[] { 0, 1 });
        final List<GeodatabaseStatusInfo> statuses = Collections.synchronizedList(new ArrayList<GeodatabaseStatusInfo>());
        String target = new File(local.getRoot(), "wildfire.geodatabase").getPath();
        String path = task.generateGeodatabase(params, target, false, new GeodatabaseStatusCallback() {
            @Override
            public void statusUpdated(GeodatabaseStatusInfo status) {
                statuses.add(status);
            }
        }, null).get(30, TimeUnit.SECONDS);

        assertEquals(target, path);
        assertEquals("[0,1]", LocalServer.last("/createReplica").params.get("layers"));
        // Polls read the job's status; the download then reports its progress.
        GeodatabaseStatusInfo completed = null;
        for (GeodatabaseStatusInfo status : statuses) {
            completed = status.getBytesDownloaded() < 0 ? status : completed;
        }
        assertEquals(GeodatabaseStatusInfo.Status.COMPLETED, completed.getStatus());
        GeodatabaseStatusInfo downloaded = statuses.get(statuses.size() - 1);
        assertEquals(new File(path).length(), downloaded.getBytesDownloaded());
        assertEquals(new File(path).length(), downloaded.getTotalBytesToDownload());
        JSONObject replica = new JSONObject(new String(Files.readAllBytes(new File(path).toPath())));
        assertEquals(completed.getGeodatabaseId(), replica.getString("replicaID"));
        assertEquals(2, replica.getJSONArray("layers").length());
        assertFalse(new File(local.getRoot(), GeodatabaseSyncTask.GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR).exists());

        // The plain engine opens no geodatabase: it has no sync parameters and isn't sync enabled.
        Geodatabase geodatabase = new Geodatabase(path);
        assertNull(geodatabase.getSyncParameters());
        assertNull(task.registerGeodatabase(geodatabase, null, null).get(30, TimeUnit.SECONDS));
        // A sync made with the replica's own parameters runs its job on the service, and then ends
        // in an error where it would update the geodatabase's parameters.
        SyncGeodatabaseParameters sync = SyncGeodatabaseParameters.fromJson(JsonUtils.createParser("{\"replicaID\":\""
                + completed.getGeodatabaseId() + "\",\"syncModel\":\"perReplica\",\"syncDirection\":\"download\"}"));
        final List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());
        assertNull(task.syncGeodatabase(sync, geodatabase, null,
                new CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>>() {
                    @Override
                    public void onCallback(Map<Integer, GeodatabaseFeatureTableEditErrors> errors) {
                        heard.add(String.valueOf(errors));
                    }

                    @Override
                    public void onError(Throwable e) {
                        heard.add(e);
                    }
                }).get(30, TimeUnit.SECONDS));
        assertEquals(completed.getGeodatabaseId(), LocalServer.last("/synchronizeReplica").params.get("replicaID"));
        assertEquals(2, heard.size());
        assertTrue(heard.get(0) instanceof NullPointerException);

        // A sync resumed after it made its client delta uploads the delta in three parts, and the
        // service commits them only with their checksum.
        File delta = local.newFile("client_delta.geodatabase");
        byte[] edits = new byte[5000000];
        new Random(24).nextBytes(edits);
        Files.write(delta.toPath(), edits);
        SyncGeodatabaseParameters both = SyncGeodatabaseParameters.fromJson(JsonUtils.createParser("{\"replicaID\":\""
                + completed.getGeodatabaseId() + "\",\"syncModel\":\"perReplica\",\"syncDirection\":\"bidirectional\"}"));
        new SyncProcessRecoveryInfo(new File(local.getRoot(), GeodatabaseSyncTask.SYNC_GDB_REQUEST_RECOVERY_INFO_DIR + "/"
                + both.hashCode() + "/SyncProcessRecoveryInfo")).setCreatedClientDelta(delta.getPath());
        task.syncGeodatabase(both, geodatabase, null, null).get(30, TimeUnit.SECONDS);
        assertEquals("1,2,3", LocalServer.last("/commit").params.get("parts"));
        assertNotNull(LocalServer.last("/synchronizeReplica").params.get("editsUploadId"));

        assertTrue(task.unregisterGeodatabase(completed.getGeodatabaseId(), null).get(30, TimeUnit.SECONDS).succeeded());
        assertEquals(completed.getGeodatabaseId(), LocalServer.last("/unRegisterReplica").params.get("replicaID"));
    }
}
