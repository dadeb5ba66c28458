/*
 * Tests BootstrapUpdater with a fake Downloader that records every URL it is asked for. The text
 * download answers /rest/server/url with another address and fails for every other URL. The file
 * download overwrites the installed core and then fails, so an install in progress leaves a
 * damaged core behind. One test checks that such a failure restores the old core from its backup;
 * the other checks how the server URL is resolved.
 */
package com.telnovia.seeker.agent._snpsthirdparty.com_telnovia_unicol.agent.bootstrap;

import com.telnovia.seeker.agent._snpsthirdparty.updater.Downloader;
import com.telnovia.seeker.agent._snpsthirdparty.updater.core.SeekerConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BootstrapUpdaterTest {
    @TempDir
    Path dir;

    /**
     * Filled by the fake downloader in the order of the requests; the second test compares that
     * order exactly.
     */
    private final List<String> asked = new ArrayList<>();

    /** The server reports https://elsewhere/, which does not answer; the package download breaks off. */
    private final Downloader downloader = new Downloader() {
        @Override
        public String download(URL url, String asName) throws IOException {
            asked.add(url.toString());
            if (url.getPath().equals("/rest/server/url")) {
                return "https://elsewhere/";
            }
            throw new IOException("unreachable " + url);
        }

        @Override
        public void download(URL url, String asName, File target) throws IOException {
            // the broken-off download has already touched the installed core
            Files.write(dir.resolve("seeker-agent-core.jar"), "broken".getBytes());
            throw new IOException("connection reset");
        }

        @Override
        public void download(URL url, String asName, File target, int timeoutMs) throws IOException {
            download(url, asName, target);
        }

        @Override
        public int probeResponseCode(URL url, String asName) {
            throw new UnsupportedOperationException();
        }
    };

    @Test
    void failingInstallRollsBackFromTheBackup() throws IOException {
        Files.write(dir.resolve("seeker-agent.jar"), "agent".getBytes());
        Path core = Files.write(dir.resolve("seeker-agent-core.jar"), "old core".getBytes());

        // Only the two jars exist beforehand, so the updater must create the backup itself before
        // the download.
        new BootstrapUpdater(new BootstrapManifest(), "Enterprise Server", dir.toString(), downloader, new SeekerConfig(), true)
                .updateIfNecessary();

        // The downloader wrote "broken" into this file before failing, so the old content shows
        // that it was copied back from the backup.
        assertEquals("old core", new String(Files.readAllBytes(core)));
        // The backup is left in place after the rollback.
        assertEquals("old core", new String(Files.readAllBytes(dir.resolve("seeker-agent-core.jar.bak"))));
    }

    @Test
    void serverUrlGetsDefaultPortsAndFallsBackToTheConfiguredOne() throws IOException {
        // The configured URL has no port, so it exercises the default-port handling.
        SeekerConfig config = new SeekerConfig() {
            @Override
            public String getServerUrl() {
                return "http://collector";
            }
        };
        BootstrapUpdater updater = new BootstrapUpdater(new BootstrapManifest(), "Enterprise Server", dir.toString(), downloader, config, false);

        // The configured URL gains port 80; the address the server reported is never used as the
        // result.
        assertEquals("http://collector:80", updater.resolveServerUrl());
        assertEquals(Arrays.asList("http://collector:80/rest/server/url", "https://collector:443/"), asked);
    }
}
