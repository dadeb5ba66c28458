/*
 * Starts the agent inside the JVM. It checks that any security manager grants the needed
 * permissions and reads the jar paths from the shared SeekerConfig. It loads the manifest of the
 * core jar, or of the bootstrap jar when the core jar is absent, which makes an update mandatory.
 * It may then update the jars from the server, put the core and interfaces jars on a class path,
 * and call the core's static bootstrap method by reflection. init must run first, because it fills
 * the path fields that loadAgent reads later, either on the calling thread or on a daemon thread
 * after the configured delay.
 */
package com.telnovia.seeker.agent._snpsthirdparty.com_telnovia_unicol.agent.bootstrap;

import com.telnovia.seeker.agent._snpsthirdparty.updater.HttpDownloader;
import com.telnovia.seeker.agent._snpsthirdparty.updater.core.SeekerConfig;
import com.telnovia.seeker.agent._snpsthirdparty.common.logging.AgentLogger;
import com.telnovia.seeker.agent._snpsthirdparty.common.util.VersionParser;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.Permission;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import org.jetbrains.annotations.Nullable;

public abstract class BootstrapAgent {
    /**
     * Shared by every instance and also read by PermissionsHelper, so settings such as the load
     * delay and the Java spec version come from one place.
     */
    public static final SeekerConfig CFG_MANAGER = new SeekerConfig();

    /**
     * The four paths stay null until resolveAgentJarsPaths runs from init. agentBootstrapJarPath
     * is derived from jarsPath; the other three come straight from the manifest values and may
     * stay null.
     */
    private String agentBootstrapJarPath = null;
    private String agentCoreJarPath = null;
    private String agentInterfacesJarPath = null;
    private String jarsPath = null;

    /**
     * Fully qualified name of the class whose static bootstrap method launchCore invokes.
     */
    public abstract String getAgentCoreClassName();

    /**
     * Used in the connecting log line and passed to every download the updater makes.
     */
    protected abstract String getCollectorUserName();

    public void init(String args, Instrumentation inst, boolean ignoreAgentLoadDelay) {
        AgentLogger.markConfigured();

        // A disabled agent returns before any permission check, path resolution or error logging.
        if (CFG_MANAGER.isAgentDisabled()) {
            return;
        }

        // The permission check comes before any file or network work, and any missing permission
        // stops start-up.
        Set<Permission> missingPermissions = findMandatoryMissingPermission();
        if (!missingPermissions.isEmpty()) {
            AgentLogger.error(
                "[Seeker Java Agent] The application's security manager prevents the Agent from starting because of the following missing permissions:\n[Seeker Java Agent] " + missingPermissions);
            return;
        }

        try {
            resolveAgentJarsPaths();
        } catch (Exception e) {
            AgentLogger.error("[Seeker Java Agent] Error resolving Jar file paths, the Agent will not start. Cause: " + e);
            return;
        }

        final BootstrapManifest manifest = new BootstrapManifest();
        boolean updateMandatory = false;

        // Without a core jar there is nothing to launch, so the bootstrap jar's manifest supplies
        // the name and version, and the update becomes mandatory so that it fetches the core.
        if (new File(agentCoreJarPath).exists()) {
            manifest.load(agentCoreJarPath);
        } else {
            updateMandatory = true;
            manifest.load(agentBootstrapJarPath);
        }

        // error is set only by a failed read; a null jar path leaves it null and sets the version
        // to "dev".
        if (manifest.error != null) {
            printBootstrapError(
                "Cannot read some metadata information, the installation seems to be corrupted, the Agent will not start. Cause: " + manifest.error,
                manifest
            );
            return;
        }

        // With a configured load delay, the agent is loaded from a daemon thread after sleeping for that delay.
        if (!ignoreAgentLoadDelay && CFG_MANAGER.getAgentLoadDelaySec() > 0) {
            // A final copy is needed because updateMandatory is reassigned above, so the anonymous
            // thread cannot capture it.
            final boolean updateMandatoryThread = updateMandatory;
            Thread t = new Thread("Seeker Java Agent - Async Loading Thread") {
                @Override
                public void run() {
                    try {
                        // The delay is turned from seconds into milliseconds as a long; for
                        // example, a delay of 30 sleeps 30000 ms.
                        sleep(CFG_MANAGER.getAgentLoadDelaySec() * 1000L);
                        // Passing true here still lets the update run, because loadAgent also
                        // updates whenever a delay is configured.
                        loadAgent(inst, manifest, updateMandatoryThread, true);
                    } catch (InterruptedException e) {
                        printBootstrapError("Seeker agent loading thread was interrupted, the agent will not start.", manifest);
                    }
                }
            };
            // As a daemon, the waiting thread does not keep the JVM alive if the application exits
            // before the delay ends.
            t.setDaemon(true);
            t.start();
        } else {
            loadAgent(inst, manifest, updateMandatory, ignoreAgentLoadDelay);
        }
    }

    private void loadAgent(Instrumentation inst, BootstrapManifest manifest, boolean updateMandatory, boolean ignoreAgentLoadDelay) {
        try {
            final boolean configuredLoadDelay = CFG_MANAGER.getAgentLoadDelaySec() > 0;
            // The update is skipped only when the caller asked to ignore the delay and no delay is
            // configured. For example, init(..., true) with delay 0 launches straight from the
            // existing jars, while the delayed thread (true, delay 10) still updates.
            if (!ignoreAgentLoadDelay || configuredLoadDelay) {
                new BootstrapUpdater(
                    manifest,
                    getCollectorUserName(),
                    jarsPath,
                    new HttpDownloader(manifest.publicName, CFG_MANAGER),
                    CFG_MANAGER,
                    updateMandatory
                ).updateIfNecessary();
            }
        } catch (IOException e) {
            // A MalformedURLException from the updater's constructor also lands here. When the
            // core jar was missing the failure is fatal; otherwise the existing jars are launched
            // unchanged.
            if (updateMandatory) {
                printBootstrapError("Agent update failed, the Agent will not start. Cause: " + e.getMessage(), manifest);
                return;
            }

            printBootstrapError("Failed to connect to server. The Agent will not be updated. Cause: " + e.getMessage(), manifest);
        }

        // A mandatory update must have produced the core jar; if the jar still does not exist
        // there is nothing to load.
        if (updateMandatory && agentCoreJarPath != null && !(new File(agentCoreJarPath)).exists()) {
            printBootstrapError("Failed to start " + manifest.publicName + ". Reason: Missing jars (see previous messages for errors).", manifest);
            return;
        }

        ClassLoader parentClassLoader = ClassLoader.getSystemClassLoader();
        CoreClassLoader coreClassLoader = null;

        // The core manifest is read afresh because the update may have replaced the core jar, and
        // manifest may describe the bootstrap jar instead.
        final BootstrapManifest coreManifest = new BootstrapManifest();
        coreManifest.load(agentCoreJarPath);
        final int coreVersion = VersionParser.parseVersion(coreManifest.version);

        // Cores at 202007 or later get their own CoreClassLoader over the core jar, with only the
        // interfaces jar on the boot class path. Older cores are appended to the system class path
        // instead.
        if (coreVersion >= 202007) {
            try {
                if (agentInterfacesJarPath != null) {
                    inst.appendToBootstrapClassLoaderSearch(new JarFile(agentInterfacesJarPath));
                    printBootstrapMessage(agentInterfacesJarPath + " was added to boot class path", manifest);

                    // The loader is created only when an interfaces jar is configured; otherwise
                    // coreClassLoader stays null and the core class is looked up without it.
                    coreClassLoader = new CoreClassLoader(new URL[]{new File(agentCoreJarPath).toURI().toURL()}, parentClassLoader);
                    printBootstrapMessage(agentCoreJarPath + " was added to agent class loader class path", manifest);
                }
            } catch (Throwable e) {
                printBootstrapError("Failed to append agent jars to system class path. error: " + e.getMessage(), manifest);
                return;
            }
        } else {
            try {
                if (agentCoreJarPath != null) {
                    inst.appendToSystemClassLoaderSearch(new JarFile(agentCoreJarPath));
                    printBootstrapMessage(agentCoreJarPath + " was added to system class path", manifest);
                }

                if (agentInterfacesJarPath != null) {
                    inst.appendToBootstrapClassLoaderSearch(new JarFile(agentInterfacesJarPath));
                    printBootstrapMessage(agentInterfacesJarPath + " was added to boot class path", manifest);
                }
            } catch (Throwable e) {
                printBootstrapError("Failed to append agent jars to system class path. error: " + e.getMessage(), manifest);
                return;
            }
        }

        try {
            printBootstrapMessage("Agent initialization: Connecting to the " + getCollectorUserName() + "...", manifest);
            // Older cores expose only bootstrap(Instrumentation), while newer ones also take the
            // ignore-delay flag. A core at 202006 takes the two-argument call but went through the
            // system class path branch, so its loader argument is null.
            if (coreVersion < 202006) {
                launchCore(inst);
            } else {
                launchCore(inst, ignoreAgentLoadDelay, coreClassLoader);
            }

        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Failed to start " + manifest.publicName + " within the process! Reason: ";
            // A ClassNotFoundException message holds only the class name, so toString is used to
            // keep the exception type; a null message falls back the same way.
            if (e.getMessage() != null && !(e instanceof ClassNotFoundException)) {
                msg += e.getMessage();
            } else {
                msg += e.toString();
            }

            // Reflection wraps the core's own failure in InvocationTargetException, so the target
            // is appended to show what bootstrap threw.
            if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() != null) {
                msg += " because of " + ((InvocationTargetException) e).getTargetException().toString();
            }

            printBootstrapError(msg, manifest);
        }
    }

    private Set<Permission> findMandatoryMissingPermission() {
        return new PermissionsHelper().findMissingMandatoryPermission();
    }

    private void resolveAgentJarsPaths() {
        Map<String, String> manifestValues = CFG_MANAGER.getManifestJarPaths(getClass());

        jarsPath = manifestValues.get(SeekerConfig.JARS_KEY);
        // A File with a null parent treats the name alone as the path, so a missing jars entry
        // yields a bare relative file name.
        agentBootstrapJarPath = new File(jarsPath, SeekerConfig.AGENT_JAR_NAME).getPath();

        agentCoreJarPath = manifestValues.get(SeekerConfig.CORE_KEY);
        agentInterfacesJarPath = manifestValues.get(SeekerConfig.INTERFACES_KEY);
    }

    private void printBootstrapError(String message, BootstrapManifest manifest) {
        AgentLogger.error("[" + manifest.publicName + "] " + message);
    }

    private void printBootstrapMessage(String message, BootstrapManifest manifest) {
        AgentLogger.info("[" + manifest.publicName + "] " + message);
    }

    private void launchCore(Instrumentation inst, boolean ignoreAgentLoadDelay, ClassLoader cl) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Class<?> bootClass = loadAgentCore(cl);
        Method startMethod = bootClass.getMethod("bootstrap", new Class[]{Instrumentation.class, Boolean.TYPE});
        startMethod.invoke(null, inst, ignoreAgentLoadDelay);
    }

    private void launchCore(Instrumentation inst) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Class<?> bootClass = loadAgentCore(null);
        Method startMethod = bootClass.getMethod("bootstrap", new Class[]{Instrumentation.class});
        startMethod.invoke(null, inst);
    }

    /**
     * With a null loader, Class.forName uses the loader that defined BootstrapAgent. Both forms
     * initialize the class, so its static initializers run here.
     */
    private Class loadAgentCore(@Nullable ClassLoader cl) throws ClassNotFoundException {
        if (cl == null) {
            return Class.forName(getAgentCoreClassName());
        }

        return Class.forName(getAgentCoreClassName(), true, cl);
    }
}
