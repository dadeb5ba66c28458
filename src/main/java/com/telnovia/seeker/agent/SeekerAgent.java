/*
 * Entry point for the Java agent. Startup attach (premain) and runtime attach (agentmain) both go
 * through one lock-guarded path that initializes a single SeekerAgent per JVM and skips the jcmd
 * tool's own JVM. The work is handed to the inherited init together with the dynamic-attach flag.
 * The overrides give the base class the core class name and the collector user name.
 */
package com.telnovia.seeker.agent;

import com.telnovia.seeker.agent._snpsthirdparty.common.logging.AgentLogger;
import com.telnovia.seeker.agent._snpsthirdparty.com_telnovia_unicol.agent.bootstrap.BootstrapAgent;

import java.lang.instrument.Instrumentation;

public class SeekerAgent extends BootstrapAgent {
    private static final Object LOCK = new Object();
    /**
     * Guarded by LOCK and set before the support check, so an unsupported process also counts as
     * attached and any later attach only logs a warning.
     */
    private static boolean initialized = false;

    public static void premain(String agentArgs, Instrumentation inst) {
        attachAgent(agentArgs, inst, false);
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        attachAgent(agentArgs, inst, true);
    }

    private static void attachAgent(String agentArgs, Instrumentation inst, boolean dynamicAttach) {
        synchronized (LOCK) {
            if (!initialized) {
                initialized = true;
                if (isSupportedProcess()) {
                    new SeekerAgent().init(agentArgs, inst, dynamicAttach);
                } else {
                    System.out.println("Seeker: process is not supported, agent is disabled");
                }
            } else {
                AgentLogger.warn("More than one instance of Seeker Agent was attached to this process. Ignoring...");
            }
        }
    }

    private static boolean isSupportedProcess() {
        // the JVM of the jcmd tool is not instrumented
        return !System.getProperty("sun.java.command", "").startsWith("jdk.jcmd/");
    }

    @Override
    protected String getCollectorUserName() {
        return "Enterprise Server";
    }

    @Override
    public String getAgentCoreClassName() {
        return "com.telnovia.seeker.agent.SeekerAgentCore";
    }
}
