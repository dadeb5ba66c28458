/*
 * Tests three helpers: VersionParser turning a version string into a year-month number,
 * FileUtils.unzip creating folders and rejecting entries that leave the target folder, and
 * SingleProcessLock waiting for a file lock that is already held before running its task.
 */
package com.telnovia.seeker.agent._snpsthirdparty.common.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonUtilTest {
    @TempDir
    Path dir;

    @Test
    void versionParserReadsYearAndMonth() {
        // "dev" maps to 999999, which compares above any year-month number such as 202007.
        assertEquals(999999, VersionParser.parseVersion("dev"));
        // Year times 100 plus month; the patch number 1 is dropped.
        assertEquals(202007, VersionParser.parseVersion("2020.07.1"));
    }

    @Test
    void unzipMakesFoldersOfDirectoryEntries() throws IOException {
        File zip = dir.resolve("package.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The folder entry comes before the file inside it, and unzip must create lib before
            // writing lib/core.jar.
            out.putNextEntry(new ZipEntry("lib/"));
            out.putNextEntry(new ZipEntry("lib/core.jar"));
            out.write(1);
        }
        FileUtils.unzip(zip, dir.resolve("out").toString());
        assertTrue(dir.resolve("out/lib/core.jar").toFile().isFile());
    }

    @Test
    void unzipRefusesAnEntryOutsideTheTargetFolder() throws IOException {
        File zip = dir.resolve("evil.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // This entry resolves to dir/evil.txt, one level above the out folder.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
        }
        IOException e = assertThrows(IOException.class, () -> FileUtils.unzip(zip, dir.resolve("out").toString()));
        assertTrue(e.getMessage().startsWith("Entry is outside of the target directory"), e.getMessage());
        // The rejection must happen before anything is written outside the target folder.
        assertFalse(dir.resolve("evil.txt").toFile().exists());
    }

    @Test
    void singleProcessLockRunsTheTaskOnceTheLockIsFree() throws Exception {
        File lockFile = dir.resolve("java-agent.lock").toFile();
        AtomicBoolean ran = new AtomicBoolean();
        SingleProcessLock lock = new SingleProcessLock();
        try (FileChannel held = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // This JVM itself holds the lock, so the lock attempt inside runExclusively cannot
            // succeed until the release thread lets it go after 300 ms.
            FileLock fileLock = held.lock();
            Thread release = new Thread(() -> {
                try {
                    Thread.sleep(300);
                    fileLock.release();
                } catch (Exception ignored) {
                }
            });
            release.start();
            lock.runExclusively(() -> {
                // The task runs only after the release, so the test's own lock is already invalid
                // here.
                assertFalse(fileLock.isValid());
                ran.set(true);
                return null;
            }, lockFile, "test", 100);
            release.join();
        }
        assertTrue(ran.get());
        // Shows that the lock was taken on a retry and not on the first try.
        assertFalse(lock.firstAttemptSucceeded);
    }
}
