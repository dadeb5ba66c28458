/*
 * Stand-in for the agent core (seeker-agent-core.jar), which is a separate product and not part of this code.
 * It has only the entry points that BootstrapAgent calls, and reports on standard output that the core started
 * with what it was given. It instruments nothing.
 */
package com.telnovia.seeker.agent;

import java.lang.instrument.Instrumentation;

public class SeekerAgentCore {

    // cores of 2020.06 and later
    public static void bootstrap(Instrumentation inst, boolean ignoreAgentLoadDelay) {
        System.out.println("SeekerAgentCore stand-in started: " + inst.getAllLoadedClasses().length
                + " classes loaded, ignoreAgentLoadDelay=" + ignoreAgentLoadDelay);
    }

    // cores before 2020.06
    public static void bootstrap(Instrumentation inst) {
        System.out.println("SeekerAgentCore stand-in started: " + inst.getAllLoadedClasses().length + " classes loaded");
    }
}
