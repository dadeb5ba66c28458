/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.telnovia.seeker.agent.util;

/**
 * Java supplies an implicit public no-argument constructor, so it can be instantiated and
 * subclassed.
 */
public class AgentUtils {
}
