/*
 * Decides whether the agent jars need updating and performs the update under a lock file. It first
 * asks the collector for the server URL, rebuilds that URL on the collector's host, and falls back
 * to the collector URL if anything fails, then gives both URLs to an AgentInstaller. Inside the
 * lock it checks the version, backs up every seeker*.jar in the jars folder, installs, and
 * restores the backups if installing throws. A malformed collector URL, or an empty jars folder
 * during backup, reaches the caller as an IOException.
 */
package com.telnovia.seeker.agent._snpsthirdparty.com_telnovia_unicol.agent.bootstrap;

import com.telnovia.seeker.agent._snpsthirdparty.updater.Downloader;
import com.telnovia.seeker.agent._snpsthirdparty.updater.core.AgentInstaller;
import com.telnovia.seeker.agent._snpsthirdparty.updater.core.SeekerConfig;
import com.telnovia.seeker.agent._snpsthirdparty.common.logging.AgentLogger;
import com.telnovia.seeker.agent._snpsthirdparty.common.util.FileUtils;
import com.telnovia.seeker.agent._snpsthirdparty.common.util.SingleProcessLock;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;

class BootstrapUpdater {
    private static final String SENSOR_REST_API_SERVER_URL = "/rest/server/url";
    private final String collectorUserName;

    private final File jarsPath;
    private final Downloader httpRequestSender;
    private final boolean isUpdateMandatory;
    private final SeekerConfig cfgManager;
    private final BootstrapManifest manifest;

    private AgentInstaller agentInstaller;
    private final String collectorUrl;

    /**
     * Set only by updateIfNecessary, and used in the update-check failure message.
     */
    private String serverUrl;

    BootstrapUpdater(BootstrapManifest manifest, String collectorUserName, String binFolderPath, Downloader httpRequestSender, SeekerConfig cfgManager,
                     boolean mandatory) throws MalformedURLException {
        this.manifest = manifest;
        this.collectorUserName = collectorUserName;
        this.jarsPath = new File(binFolderPath);
        this.httpRequestSender = httpRequestSender;
        isUpdateMandatory = mandatory;
        this.cfgManager = cfgManager;
        this.collectorUrl = cfgManager.getServerUrl();
    }

    void updateIfNecessary() throws IOException {
        // A mandatory update ignores the configured switch, since without a core jar the agent
        // cannot start at all.
        if (isUpdateMandatory || cfgManager.isUpdateAgentEnabled()) {
            serverUrl = resolveServerUrl();
            agentInstaller = new AgentInstaller(httpRequestSender, jarsPath.toString(), serverUrl, collectorUrl, cfgManager.getOsName());

            // runExclusively receives a lock file inside the jars folder, the manifest's name and
            // a retry interval from the config.
            final SingleProcessLock singleProcessExecution = new SingleProcessLock();
            singleProcessExecution.runExclusively(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // When the first attempt did not succeed, the manifest is re-read from its jar
                    // before the check, so the version compared is the one on disk now rather than
                    // the one read at start-up.
                    if (!singleProcessExecution.firstAttemptSucceeded) {
                        manifest.refresh();
                    }

                    printBootstrapMessage("Checking for updates", manifest);
                    if (isUpdateNeeded()) {
                        printBootstrapMessage("Newer version available, starting update process...", manifest);
                        update();
                        printBootstrapMessage("Update complete", manifest);
                    } else {
                        printBootstrapMessage("Agent is up to date", manifest);
                    }

                    return null;
                }
            }, new File(jarsPath, "java-agent.lock"), manifest.publicName, cfgManager.getFileLockRetryIntervalMillis());
        } else {
            printBootstrapMessage("Agent update is disabled", manifest);
        }
    }

    String resolveServerUrl() throws MalformedURLException {
        // Holds the last URL tried, so the fallback message names the address that failed; it is
        // still empty if the collector request itself failed.
        String possibleServerUrl = "";
        try {
            final String url = String.format("%s%s", collectorUrl, SENSOR_REST_API_SERVER_URL);
            URL checkAndFixedUrl = checkPortAndReplaceWithDefaultIfNecessary(new URL(url));

            possibleServerUrl = httpRequestSender.download(checkAndFixedUrl, collectorUserName);
            URL reportedServerUrl = checkPortAndReplaceWithDefaultIfNecessary(new URL(possibleServerUrl));

            // The reported server URL is reached through the collector's host
            URL resolvedServerUrl = checkPortAndReplaceWithDefaultIfNecessary(new URL(reportedServerUrl.getProtocol(),
                    checkAndFixedUrl.getHost(), reportedServerUrl.getPort(), reportedServerUrl.getFile()));
            possibleServerUrl = resolvedServerUrl.toString();
            // To check connectivity to the url
            httpRequestSender.download(resolvedServerUrl, collectorUserName);

            return possibleServerUrl;
        } catch (Exception e) {
            // Any failure, including a malformed reply, falls back to the collector URL; only a
            // malformed collector URL itself escapes as MalformedURLException.
            printBootstrapMessage(String.format("URL %s is not accessible (error: %s), will use %s instead.", possibleServerUrl, e.getMessage(), collectorUrl), manifest);

            return checkPortAndReplaceWithDefaultIfNecessary(new URL(collectorUrl)).toString();
        }
    }

    URL checkPortAndReplaceWithDefaultIfNecessary(URL url) {
        // URL.getPort returns -1 when no port was written. The default port then comes from
        // cfgManager, and if the rebuilt URL is malformed the original is returned unchanged.
        if (url.getPort() != -1) {
            return url;
        }

        printBootstrapMessage("Server port not specified, using default port (80 for HTTP, 443 for HTTPS)", manifest);
        try {
            return new URL(url.getProtocol(), url.getHost(), cfgManager.getDefaultPort(url), url.getFile());
        } catch (MalformedURLException e) {
            return url;
        }
    }

    private void update() throws IOException {
        // Backup runs first and throws when the folder is empty, in which case install is not
        // attempted.
        backupCurrentAgent();

        try {
            agentInstaller.install("", cfgManager.getProjectKey(), cfgManager.getCompositeProjectKey());
        } catch (Exception e) {
            printBootstrapError("Failed to update agent, will rollback to backup. Error: " + e.getMessage(), manifest);
            rollbackToBackup();
        }
    }

    private void backupCurrentAgent() throws IOException {
        printBootstrapMessage("Backing up jars...", manifest);

        File[] previousJars = jarsPath.listFiles();
        if (previousJars == null || previousJars.length == 0) {
            throw new IOException(jarsPath + " is empty");
        }

        for (File previousJar : previousJars) {
            // For example, seeker-core.jar is copied to seeker-core.jar.bak beside it.
            if (previousJar.getName().startsWith("seeker") && previousJar.getName().endsWith(".jar")) {
                File backupJar = new File(previousJar.getAbsolutePath() + ".bak");

                printBootstrapMessage(String.format("%s -> %s", previousJar, backupJar), manifest);
                FileUtils.copyFile(previousJar, backupJar);
            }
        }
    }

    private void rollbackToBackup() throws IOException {
        File[] previousJars = jarsPath.listFiles();

        if (previousJars == null || previousJars.length == 0) {
            throw new IOException(jarsPath + " is empty");
        }

        for (File previousJar : previousJars) {
            // Backups whose names start with AGENT_JAR_NAME are not restored. The others lose
            // their last four characters, so seeker-core.jar.bak is copied back to
            // seeker-core.jar.
            if (previousJar.getName().startsWith("seeker") && previousJar.getName().endsWith(".jar.bak") && !previousJar
                    .getName().startsWith(SeekerConfig.AGENT_JAR_NAME)) {

                String fileName = previousJar.getAbsolutePath();
                try {
                    FileUtils.copyFile(previousJar, new File(fileName.substring(0, fileName.length() - 4)));
                } catch (IOException e) {
                    printBootstrapError("Failed to rollback file " + fileName + " (" + e + ")", manifest);
                }
            }
        }
    }

    private boolean isUpdateNeeded() {
        // A mandatory update skips the server comparison; otherwise any error while asking counts
        // as no update needed.
        if (isUpdateMandatory) {
            return true;
        }

        try {
            return agentInstaller.isUpdateNeeded(manifest.version, cfgManager.getProjectKey());
        } catch (Exception e) {
            printBootstrapMessage(String.format("Agent update check failed, agent will not be updated. (server url: %s. Error: %s)", serverUrl, e.getMessage())
                    , manifest);
        }
        return false;
    }

    private void printBootstrapError(String message, BootstrapManifest manifest) {
        AgentLogger.error("[" + manifest.publicName + "] " + message);
    }

    private void printBootstrapMessage(String message, BootstrapManifest manifest) {
        AgentLogger.info("[" + manifest.publicName + "] " + message);
    }
}
