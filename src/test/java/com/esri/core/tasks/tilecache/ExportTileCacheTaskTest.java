/*
 * Drives an ExportTileCacheTask against the tile export service installed on the host, with the
 * parameters from params. Listeners built by listener record every status or error into the shared
 * list heard, which the tests read after the futures complete. The first test ties the estimated
 * size to the png bytes in the downloaded package and expects the recovery folder to end empty.
 * The second cancels a running job and plants a copy of its saved state under a job id the service
 * lacks. It then expects recovery to finish one job and report the other as a service error.
 */
package com.esri.core.tasks.tilecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import host.HostRunner;
import host.ServerFiles;
import host.TileExports;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** A tile cache of two levels over an extent is estimated, generated, downloaded and, once interrupted, recovered. */
@RunWith(HostRunner.class)
public class ExportTileCacheTaskTest {

    static final String SERVICE = "https://localhost" + TileExports.SERVICE;

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    /**
     * Synchronized because callbacks may arrive on threads other than the test's.
     */
    private final List<Object> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        TileExports.install();
    }

    private ExportTileCacheParameters params() {
        // Around 0,0: four tiles at level 2 and four at level 3 of the service's scheme.
        return new ExportTileCacheParameters(true, 2, 3, new Envelope(-1000000, -1000000, 1000000, 1000000),
                SpatialReference.create(102100));
    }

    private <T> CallbackListener<T> listener() {
        return new CallbackListener<T>() {
            @Override
            public void onCallback(T value) {
                heard.add(value);
            }

            @Override
            public void onError(Throwable e) {
                heard.add(e);
            }
        };
    }

    @Test
    public void estimatesGeneratesAndDownloadsATilePackage() throws Exception {
        ExportTileCacheTask task = new ExportTileCacheTask(SERVICE, null);
        task.setRecoveryDir(local.newFolder("recovery").getPath());
        // With a null callback, the size comes only from the returned future.
        long size = task.estimateTileCacheSize(params(), null).get(30, TimeUnit.SECONDS);

        String target = new File(local.getRoot(), "tiles.tpk").getPath();
        // The future yields the path the package was written to, which must equal the target
        // given.
        String path = task.generateTileCache(params(), this.<ExportTileCacheStatus>listener(), null, target).get(30, TimeUnit.SECONDS);
        assertEquals(target, path);
        List<GPJobResource.JobStatus> statuses = new ArrayList<>();
        // The cast assumes only statuses were heard; an error delivered here would end in a
        // ClassCastException.
        for (Object status : heard) {
            statuses.add(((ExportTileCacheStatus) status).getStatus());
        }
        // Only the first status (EXECUTING) and the last (SUCCEEDED) are checked; those in between
        // may be anything.
        assertEquals(GPJobResource.JobStatus.EXECUTING, statuses.get(0));
        assertEquals(GPJobResource.JobStatus.SUCCEEDED, statuses.get(statuses.size() - 1));

        long tiles = 0;
        try (ZipFile zip = new ZipFile(path)) {
            // Nine entries are expected; params names four tiles at each of its two levels.
            assertEquals(9, zip.size());
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Only .png entries count toward the sum, so any other entries in the package are
                // left out of what the estimate is compared with.
                tiles += entry.getName().endsWith(".png") ? entry.getSize() : 0;
            }
        }
        assertEquals(tiles, size);
        // A finished job leaves no saved state in the recovery folder.
        assertEquals(0, new File(local.getRoot(), "recovery").list().length);
    }

    @Test
    public void recoversAnInterruptedJobAndFailsOneTheServiceDoesNotKnow() throws Exception {
        ExportTileCacheTask task = new ExportTileCacheTask(SERVICE, null);
        File recovery = local.newFolder("recovery");
        task.setRecoveryDir(recovery.getPath());
        String target = new File(local.getRoot(), "tiles.tpk").getPath();
        // Released by the first status, so the job is already running and has saved state by the
        // time it is cancelled.
        CountDownLatch executing = new CountDownLatch(1);
        java.util.concurrent.Future<String> job = task.generateTileCache(params(), new CallbackListener<ExportTileCacheStatus>() {
            @Override
            public void onCallback(ExportTileCacheStatus status) {
                executing.countDown();
            }

            @Override
            public void onError(Throwable e) {
            }
        }, null, target);
        assertTrue(executing.await(30, TimeUnit.SECONDS));
        // Cancelling the future stops the local job, but its saved folder stays behind for
        // recovery.
        job.cancel(true);
        // At this point the only folder in recovery is the cancelled job's.
        File saved = recovery.listFiles()[0];

        // A second saved job names a job id that the service never gave.
        File unknown = new File(recovery, "unknown");
        unknown.mkdir();
        // Copying every file of the saved job makes a second job that looks complete on disk.
        for (String name : saved.list()) {
            Files.copy(new File(saved, name).toPath(), new File(unknown, name).toPath());
        }
        String status = new String(Files.readAllBytes(new File(saved, "ExportTileCacheStatus").toPath()));
        // Replaces the job id in the saved status JSON with one the service never issued.
        Files.write(new File(unknown, "ExportTileCacheStatus").toPath(), status.replaceAll("\"jobID\":\"\\w+\"", "\"jobID\":\"missing\"").getBytes());
        // Points the copy at its own download path so that it cannot overwrite the real target.
        Files.write(new File(unknown, "ExportTileCachePath").toPath(), new File(local.getRoot(), "missing.tpk").getPath().getBytes());

        // Three results are expected: the recovered target path, an empty path and the service's
        // error for the unknown job.
        CountDownLatch done = new CountDownLatch(3);
        // Cleared so that only recovery callbacks are counted.
        heard.clear();
        task.recoverAllJobs(null, new CallbackListener<String>() {
            @Override
            public void onCallback(String path) {
                heard.add(path);
                done.countDown();
            }

            @Override
            public void onError(Throwable e) {
                heard.add(e);
                done.countDown();
            }
        });
        // Each callback, success or error, counts down once; all three must arrive within sixty
        // seconds.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertTrue(heard.contains(target));
        assertTrue(heard.contains(""));
        boolean serviceError = false;
        for (Object value : heard) {
            // The service error is recognised by its message naming the job id written above.
            serviceError |= value instanceof Throwable && ((Throwable) value).getMessage().contains("'missing' does not exist");
        }
        assertTrue(serviceError);
        try (ZipFile zip = new ZipFile(target)) {
            assertEquals(9, zip.size());
        }
        // The recovered job's saved folder is removed, while the folder the service rejected stays
        // on disk.
        assertFalse(saved.exists());
        assertTrue(unknown.exists());

        // A service that isn't there starts no job: no size, nothing downloaded.
        ExportTileCacheTask missing = new ExportTileCacheTask("https://localhost/arcgis/rest/services/Nope/MapServer", null);
        // With no service at that path, the estimate resolves to -1 and generation to an empty
        // path instead of failing their futures.
        assertEquals(-1, (long) missing.estimateTileCacheSize(params(), null).get(30, TimeUnit.SECONDS));
        assertEquals("", missing.generateTileCache(params(), null, null, target).get(30, TimeUnit.SECONDS));
    }
}
