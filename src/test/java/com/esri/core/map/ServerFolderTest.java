package com.esri.core.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.esri.core.internal.io.handler.ServiceRequestHandler2;

import host.HostRunner;
import host.LocalServer;
import host.ServerFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.codehaus.jackson.JsonParser;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** A server folder is listed, opened and downloaded, and a partly downloaded file resumes where it stopped. */
@RunWith(HostRunner.class)
public class ServerFolderTest {

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        ServerFiles.install();
    }

    @Test
    public void listsOpensAndDownloadsAFolderResumingAPartialFile() throws Exception {
        JsonParser listing = ServiceRequestHandler2.sendRequest("https://localhost" + ServerFiles.ROOT + "/tiles", null);
        ServerFolder folder = ServerFolder.fromJson(listing, "tiles", null);
        listing.close();
        assertEquals("conf.json", folder.getFiles().get(0).getName());
        assertEquals("Layers", folder.getChildFolders().get(0).getName());

        // An earlier download of the layer file stopped after its first 1000 bytes.
        byte[] layer = Files.readAllBytes(new File(ServerFiles.DIRECTORY, "tiles/Layers/L00.bin").toPath());
        File layers = new File(local.getRoot(), "tiles/Layers");
        layers.mkdirs();
        Files.write(new File(layers, "L00.bin.part").toPath(), Arrays.copyOf(layer, 1000));

        // Opened one level, then browsed to the bottom: the download keeps each list as the
        // server has it, and fetches every file once, the one two folders down too.
        folder.open(false);
        folder.open(true);
        ServerFolder tiles = folder.getChildFolders().get(0);
        assertEquals("R0C0.bin", tiles.getChildFolders().get(0).getFiles().get(0).getName());
        folder.download(local.getRoot().getPath());
        assertEquals(1, tiles.getFiles().size());
        assertEquals("L01", tiles.getChildFolders().get(0).getName());
        assertEquals(1, tiles.getChildFolders().size());
        assertArrayEquals(Files.readAllBytes(new File(ServerFiles.DIRECTORY, "tiles/Layers/L01/R0C0.bin").toPath()),
                Files.readAllBytes(new File(layers, "L01/R0C0.bin").toPath()));
        assertEquals(1, LocalServer.requests().stream().filter(request -> request.path.endsWith("/L00.bin")).count());
        assertEquals("bytes=1000-", LocalServer.last("/L00.bin").header("Range"));
        assertArrayEquals(layer, Files.readAllBytes(new File(layers, "L00.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(ServerFiles.DIRECTORY, "tiles/conf.json").toPath()),
                Files.readAllBytes(new File(local.getRoot(), "tiles/conf.json").toPath()));
    }
}
