/*
 * Runs a task only while this process holds an exclusive OS file lock on a given file, so
 * competing processes run it one at a time. It tries once, then up to twelve more times spaced
 * attemptInterval milliseconds apart. If no attempt succeeds, the task is skipped without an
 * error. The lock, channel and stream are released in the finally block.
 */
package com.telnovia.seeker.agent._snpsthirdparty.common.util;

import com.telnovia.seeker.agent._snpsthirdparty.common.logging.AgentLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.Callable;

public class SingleProcessLock {

    public SingleProcessLock() {
    }

    public void runExclusively(Callable<Void> task,
                               File lockFile,
                               String taskName,
                               int attemptInterval) throws IOException {
        FileOutputStream outputStream = null;
        FileChannel channel = null;
        FileLock fileLock = null;
        try {
            // Creates the lock file or truncates it; only the lock matters, not the file's
            // content.
            outputStream = new FileOutputStream(lockFile);
            channel = outputStream.getChannel();
            AgentLogger.info("[" + taskName + "] Trying to acquire the lock...");
            fileLock = tryAcquire(channel);
            if (fileLock == null) {
                firstAttemptSucceeded = false;
                AgentLogger.info("[" + taskName + "] Failed to acquire lock, will retry for 1 minute");
                // Twelve waits of attemptInterval each: with 5000 ms this is the one minute that
                // the log line states.
                for (int attempts = 12; attempts > 0; attempts--) {
                    sleepQuietly(attemptInterval);
                    AgentLogger.info("[" + taskName + "] Trying to acquire the lock...");
                    fileLock = tryAcquire(channel);
                    if (fileLock != null) {
                        AgentLogger.info("[" + taskName + "] Lock acquired");
                        task.call();
                        return;
                    }
                }
                // Every retry failed: return without running the task or throwing.
                return;
            }
            AgentLogger.info("[" + taskName + "] Lock acquired");
            task.call();
        }
        catch (Exception e) {
            // IOExceptions reach the caller, whether they come from opening the lock file or from
            // the task; anything else is only logged.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            AgentLogger.error("[" + taskName + "] Unexpected error while executing update task. Error: " + e);
        }
        finally {
            if (fileLock != null) {
                try {
                    fileLock.release();
                }
                catch (IOException ignored) {
                }
            }
            closeQuietly(channel);
            closeQuietly(outputStream);
        }
    }

    /**
     * tryLock() returns null when another process holds the lock. Any exception is also turned
     * into null and so retried, for example OverlappingFileLockException when this JVM already
     * holds the lock.
     */
    private static FileLock tryAcquire(FileChannel channel) {
        try {
            return channel.tryLock();
        }
        catch (Exception ignored) {
            return null;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        }
        catch (IOException ignored) {
        }
    }

    private static void sleepQuietly(int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ignored) {
        }
    }

    /**
     * Set to false when a first try fails and never set back, so on a reused instance it reports
     * whether any run so far had to wait.
     */
    public boolean firstAttemptSucceeded = true;

}
