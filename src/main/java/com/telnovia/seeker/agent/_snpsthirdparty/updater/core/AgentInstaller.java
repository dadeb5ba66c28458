/*
 * Downloads and installs the agent package from the server, and asks the update endpoint whether a
 * newer agent is needed. install downloads the zip into installDir, unpacks it to a timestamped
 * temp folder, copies its entries into installDir, and then deletes both the zip and the folder.
 * isUpdateNeeded fetches the check-update response as text and searches it for the update flag.
 */
package com.telnovia.seeker.agent._snpsthirdparty.updater.core;

import com.telnovia.seeker.agent._snpsthirdparty.updater.Downloader;
import com.telnovia.seeker.agent._snpsthirdparty.common.logging.AgentLogger;
import com.telnovia.seeker.agent._snpsthirdparty.common.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentInstaller {
    private static final String BINARY_PATH = "/rest/api/latest/installers/agents/binaries/JAVA";
    /**
     * The internal path embeds ApiVersion, e.g. /rest/internal/18/agents/version/checkforupdates.
     */
    private static final String UPDATE_CHECK_PATH = "/rest/internal/" + ApiVersion.API_VERSION + "/agents/version/checkforupdates";

    private final String serverName = "Enterprise Server";
    private final String zipFileName;
    private final File installDir;
    private final String downloadBaseUrl;
    private final String updateBaseUrl;
    private final String osName;
    protected final Downloader downloader;

    public AgentInstaller(Downloader downloader, String installDir,
                          String serverAddress, String updateAddress, String osName) {
        this.installDir = new File(installDir);
        this.downloadBaseUrl = serverAddress;
        this.updateBaseUrl = updateAddress;
        this.downloader = downloader;
        this.osName = osName;
        // Fixed per instance, so repeated installs through one installer reuse the same zip file
        // name.
        zipFileName = "sk_" + System.currentTimeMillis() + ".zip";
    }

    public void install(String version, @NotNull String projectKey, @Nullable String compositeProjectKey) throws IOException {
        install(version, projectKey, compositeProjectKey, false);
    }

    public void install(String version, @NotNull String projectKey, @Nullable String compositeProjectKey, boolean overrideAgentJar) throws IOException {
        StringBuilder url = new StringBuilder();
        // Example: version 1.2 and key P give downloadBaseUrl +
        // /rest/api/latest/installers/agents/binaries/JAVA?agentVersion=1.2&projectKey=P, with
        // &compositeProjectKey appended only when one is given.
        url.append(String.format("%s%s?agentVersion=%s&projectKey=%s",
                downloadBaseUrl, BINARY_PATH, version, projectKey));
        if (compositeProjectKey != null) {
            url.append("&compositeProjectKey=").append(compositeProjectKey);
        }

        URL fullUrl = new URL(url.toString());
        File zip = new File(installDir, zipFileName);

        AgentLogger.info(String.format("[Seeker Java Agent] Downloading agent package from: %s to: %s", fullUrl, zip));
        // download throws on any status other than 200, before the temp folder is created.
        downloader.download(fullUrl, serverName, zip);

        File tmpDir = new File(installDir, "unzip_" + System.currentTimeMillis());
        try {
            tmpDir.mkdirs();
            FileUtils.unzip(zip, tmpDir.getAbsolutePath());
            copyFiles(tmpDir, overrideAgentJar);
        } finally {
            FileUtils.deleteQuietly(tmpDir);
            FileUtils.deleteQuietly(zip);
        }
    }

    private void copyFiles(File tmpDir, boolean overrideAgentJar) throws IOException {
        // Entries are taken from the top level of the unpacked folder; an empty or unlistable
        // folder fails the install.
        File[] files = tmpDir.listFiles();
        if (files == null || files.length == 0) {
            throw new IOException("New agent files are missing!!");
        }

        for (File file : files) {
            // The agent jar is copied with copyFileWithShell using osName, while every other file
            // goes through copyFile.
            if (file.getName().equals(SeekerConfig.AGENT_JAR_NAME)) {
                // the agent jar is only replaced when requested
                if (overrideAgentJar) {
                    FileUtils.copyFileWithShell(file, new File(installDir, file.getName()), osName);
                }
            } else {
                FileUtils.copyFile(file, new File(installDir, file.getName()));
            }
        }
    }

    public boolean isUpdateNeeded(String agentVersion, String projectKey) throws IOException {
        String url = String.format("%s%s?currentAgentVersion=%s&projectKey=%s",
                updateBaseUrl, UPDATE_CHECK_PATH, agentVersion, projectKey);

        String response = downloader.download(new URL(url), serverName);
        AgentLogger.info("[Seeker Java Agent] Agent check-update status: " + response);

        // Spaces are stripped first, so both "isUpdateNeeded": true and "isUpdateNeeded":true
        // match; any other value or a missing key gives false.
        return response.replace(" ", "").contains("\"isUpdateNeeded\":true");
    }
}
