/*
 * Declares an empty class with no fields or methods.
 */
package com.telnovia.seeker.agent._snpsthirdparty.com_telnovia_unicol.agent.bootstrap;

public class BootstrapCfg {
}
