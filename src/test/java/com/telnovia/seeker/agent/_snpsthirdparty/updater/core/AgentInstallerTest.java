/*
 * Tests AgentInstaller.install with a Downloader that writes a zip holding a new agent jar and a
 * new core jar into whatever target it is given, without looking at the URL. Two installs into one
 * folder show that the core is always replaced while the agent jar is replaced only when the last
 * argument is true. The test also checks that FileUtils.copyFileWithShell fails when the target's
 * folder is missing.
 */
package com.telnovia.seeker.agent._snpsthirdparty.updater.core;

import com.telnovia.seeker.agent._snpsthirdparty.common.util.FileUtils;
import com.telnovia.seeker.agent._snpsthirdparty.updater.Downloader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AgentInstallerTest {
    @TempDir
    Path dir;

    /** Serves a package that holds a new agent jar and a new core jar. */
    private final Downloader packageDownloader = new Downloader() {
        @Override
        public String download(URL url, String asName) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void download(URL url, String asName, File target) throws IOException {
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
                for (String name : new String[]{"seeker-agent.jar", "seeker-agent-core.jar"}) {
                    out.putNextEntry(new ZipEntry(name));
                    out.write(("new " + name).getBytes());
                }
            }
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
    void installReplacesTheAgentJarOnlyWhenAsked() throws IOException {
        // The folder name contains a space, so the install has to handle such paths.
        Path installDir = Files.createDirectory(dir.resolve("install dir"));
        Path agentJar = Files.write(installDir.resolve("seeker-agent.jar"), "old agent".getBytes());
        // The URLs are never contacted, because packageDownloader ignores them.
        AgentInstaller installer = new AgentInstaller(packageDownloader, installDir.toString(), "http://localhost:1", "http://localhost:1",
                System.getProperty("os.name"));

        // With false the agent jar keeps its old content, while the core is still replaced.
        installer.install("", "default", null, false);
        assertEquals("old agent", new String(Files.readAllBytes(agentJar)));
        assertEquals("new seeker-agent-core.jar", new String(Files.readAllBytes(installDir.resolve("seeker-agent-core.jar"))));

        // The same installer with true now replaces the agent jar as well.
        installer.install("", "default", null, true);
        assertEquals("new seeker-agent.jar", new String(Files.readAllBytes(agentJar)));
        // Nothing but two files is left in the install folder after two installs.
        assertEquals(2, installDir.toFile().list().length);

        File missingFolder = dir.resolve("missing").resolve("seeker-agent.jar").toFile();
        // The target's parent folder does not exist, and the shell copy must report that as an
        // IOException.
        assertThrows(IOException.class, () -> FileUtils.copyFileWithShell(agentJar.toFile(), missingFolder, System.getProperty("os.name")));
    }
}
