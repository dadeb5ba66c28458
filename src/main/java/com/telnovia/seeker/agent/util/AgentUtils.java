package com.telnovia.seeker.agent.util;

/**
 * Declares no members, so only the implicit public no-argument constructor exists.
 */
public class AgentUtils {
}
