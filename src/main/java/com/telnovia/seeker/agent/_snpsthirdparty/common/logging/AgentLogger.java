/*
 * Writes timestamped log lines for the agent, to stdout and stderr or, when the config embeds
 * either stream, to append-mode files in the agent home directory. One Output holds both streams;
 * the first info, warn, error or exception call builds it lazily, and it is then kept.
 * markConfigured may be called once, and only before that first call; when it was, Output deletes
 * log files over the configured size limit before opening them. Info goes to the out stream; warn,
 * error and exception go to the error stream.
 */
package com.telnovia.seeker.agent._snpsthirdparty.common.logging;

import com.telnovia.seeker.agent._snpsthirdparty.updater.core.SeekerConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class AgentLogger {

    private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static final String LINE_FORMAT = "%s %s";

    /**
     * Written by markConfigured and read in the Output constructor, both while holding the
     * AgentLogger class lock, which is what makes this plain field visible across threads.
     */
    private static boolean configured = false;

    /**
     * Counts Outputs built while configured; with one Output it is only ever 0 or 1.
     */
    private static volatile int outputCount = 0;

    public static synchronized void markConfigured() {
        // Both checks reject a second call. The output check also rejects a call made after
        // logging has begun, when the size limit could no longer apply.
        if (configured || outputCount > 0) {
            throw new RuntimeException("This method is supposed to be called only once");
        }
        if (output != null) {
            throw new RuntimeException("This method is supposed to be called only before the first output");
        }
        configured = true;
    }

    private static volatile Output output = null;

    /**
     * Double-checked locking: the volatile read skips the lock once the Output is built, and the
     * second null check under the lock keeps two racing first callers from each building an Output
     * and opening the files twice.
     */
    private static Output getOutput() {
        if (output == null) {
            synchronized (AgentLogger.class) {
                if (output == null) {
                    output = new Output();
                }
            }
        }
        return output;
    }

    public static void info(String message) {
        getOutput().printInfo(message);
    }

    public static void error(String message) {
        getOutput().printError(message);
    }

    /**
     * Warnings go to the error stream, the same as error().
     */
    public static void warn(String message) {
        getOutput().printError(message);
    }

    public static void exception(@NotNull Exception exception) {
        getOutput().printException(exception);
    }

    private static class Output {

        private PrintStream outStream;
        private PrintStream errStream;

        final int logMaxSizeBytes;

        private Output() {
            // a conflict warning would need this output, which is not built yet: read the settings without it
            SeekerConfig config = new SeekerConfig() {
                @Override
                protected String getConfigValue(String propertyKey, String envVariableKey, String defaultValue, boolean skipCollisionLog) {
                    return super.getConfigValue(propertyKey, envVariableKey, defaultValue, true);
                }
            };
            logMaxSizeBytes = config.getLogMaxSizeBytes();

            boolean stderrEmbedded = config.isStderrEmbedded();
            boolean stdoutEmbedded = config.isStdoutEmbedded();
            File stderrFile = null;
            File stdoutFile = null;
            if (stderrEmbedded || stdoutEmbedded) {
                File logDir = config.getHomeDir(true);
                if (stderrEmbedded) {
                    stderrFile = new File(logDir, "seeker.err.log");
                }
                if (stdoutEmbedded) {
                    stdoutFile = new File(logDir, "seeker.out.log");
                }
            }

            if (stderrFile == null) {
                errStream = System.err;
            } else {
                // oversized log files are only removed once markConfigured() has been called
                if (configured &&
                        stderrFile.exists() &&
                        stderrFile.length() > logMaxSizeBytes) {
                    // Example: with a limit of 10000000 bytes, a 12000000-byte file is deleted,
                    // and the append below starts a fresh empty file.
                    stderrFile.delete();
                }

                try {
                    // true opens in append mode, so lines from earlier runs are kept.
                    errStream = new PrintStream(new FileOutputStream(stderrFile, true));
                } catch (FileNotFoundException e) {
                    errStream = System.err;
                    errStream.println(String.format("%s Failed to redirect error output to file %s",
                            TIMESTAMP_FORMAT.format(new Date()),
                            stderrFile.getPath()));
                }
            }

            // Handled after stderr on purpose: the failure message below prints to errStream,
            // which must already be set.
            if (stdoutFile == null) {
                outStream = System.out;
            } else {
                if (configured &&
                        stdoutFile.exists() &&
                        stdoutFile.length() > logMaxSizeBytes) {
                    stdoutFile.delete();
                }

                try {
                    outStream = new PrintStream(new FileOutputStream(stdoutFile, true));
                } catch (FileNotFoundException e) {
                    outStream = System.out;
                    errStream.println(String.format("%s Failed to redirect output to file %s",
                            TIMESTAMP_FORMAT.format(new Date()),
                            stdoutFile.getPath()));
                }
            }

            if (configured) {
                synchronized (AgentLogger.class) {
                    ++outputCount;
                }
            }
        }

        /**
         * Synchronized on the Output so that one thread at a time uses the shared
         * SimpleDateFormat, which is not thread-safe, and so that lines don't interleave.
         */
        synchronized void printInfo(String message) {
            outStream.println(String.format(LINE_FORMAT, TIMESTAMP_FORMAT.format(new Date()), message));
        }

        synchronized void printError(String message) {
            errStream.println(String.format(LINE_FORMAT, TIMESTAMP_FORMAT.format(new Date()), message));
        }

        void printException(@NotNull Exception exception) {
            exception.printStackTrace(errStream);
        }
    }

}
