/*
 * Maps a version string to major times 100 plus minor.
 */
package com.telnovia.seeker.agent._snpsthirdparty.common.util;

import org.jetbrains.annotations.NotNull;

public class VersionParser {

    public static int parseVersion(@NotNull String version) {
        if ("dev".equals(version)) {
            return 9999_99;
        }
        String[] tokens = version.split("[.\\-]");
        // Example: "4.12-rc1" splits into 4, 12 and rc1, giving 412; "dev" returns 999999.
        return Integer.parseInt(tokens[0]) * 100 + Integer.parseInt(tokens[1]);
    }
}
