/*
 * Reads a jar's display name and version from the main attributes of its manifest and records any
 * failure as a message in error instead of throwing. Callers check error after load, and the kept
 * path lets refresh re-read the same jar later.
 */
package com.telnovia.seeker.agent._snpsthirdparty.com_telnovia_unicol.agent.bootstrap;

import com.telnovia.seeker.agent._snpsthirdparty.common.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.jetbrains.annotations.Nullable;

public class BootstrapManifest {
    /**
     * These defaults hold until a read succeeds; a successful read replaces them with the
     * attribute values, which are null when an attribute is absent.
     */
    public String publicName = "Agent";
    public String version = "[unknown]";
    public String error;

    private String jarPath = null;

    public void load(@Nullable String jarPath) {
        this.jarPath = jarPath;

        // A null path is not an error: the version becomes "dev", and because jarPath stays null,
        // refresh will throw.
        if (jarPath == null) {
            version = "dev";
            return;
        }

        JarFile jarFile = null;
        try {
            jarFile = openJarFile(jarPath);
            final Manifest manifest = jarFile.getManifest();

            if (manifest == null) {
                error = "Manifest file not found in " + jarPath;
                return;
            }

            final Attributes mainAttributes = manifest.getMainAttributes();
            publicName = mainAttributes.getValue("Public-Name");
            version = mainAttributes.getValue("Implementation-Version");
        } catch (Exception e) {
            error = "Unexpected error while reading the Manifest file in " + jarPath + ": " + e;
        } finally {
            FileUtils.closeQuietly(jarFile);
        }
    }

    private JarFile openJarFile(String jarPath) throws IOException {
        return new JarFile(new File(jarPath));
    }

    public void refresh() {
        if (jarPath == null) {
            throw new IllegalStateException("Manifest is not initialized, can't refresh");
        }

        load(jarPath);
    }
}
