/*
 * Holds the version number placed in the internal update-check path that AgentInstaller builds.
 */
package com.telnovia.seeker.agent._snpsthirdparty.updater.core;

public class ApiVersion {
    public static final int API_VERSION = 18;
}
