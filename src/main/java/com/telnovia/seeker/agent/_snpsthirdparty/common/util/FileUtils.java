/*
 * File helpers used around the agent. They include a quiet delete and close that swallow every
 * error, and a plain stream copy. They also include a zip extractor that refuses entries resolving
 * outside the target directory, and a copy that runs the OS shell command in a helper thread with
 * a five second limit.
 */
package com.telnovia.seeker.agent._snpsthirdparty.common.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileUtils {

    /**
     * Never throws: failed deletes and any exception are ignored, so a caller that needs the file
     * gone must check for it afterwards.
     */
    public static void deleteQuietly(@NotNull File file) {
        try {
            if (file.isDirectory()) {
                deleteRecursively(file);
            } else {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Children are deleted first because File.delete() removes a directory only when it is empty.
     * listFiles() returns null for a plain file or on an I/O error, and then only the file itself
     * is deleted.
     */
    private static void deleteRecursively(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Accepts null and swallows any Throwable, Errors included.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Creates or truncates saveTo. in is still closed when opening saveTo fails, because both are
     * closed in the finally block.
     */
    public static void copyFile(File copyFrom, File saveTo) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(copyFrom);
            out = new FileOutputStream(saveTo);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);

            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static void unzip(@NotNull File sourceZip, @NotNull String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destDir.mkdirs();
        }
        // Canonical form with a trailing separator, so the prefix test below can't match a
        // sibling. For /opt/app, an entry resolving to /opt/app2/x fails, because /opt/app2/ does
        // not start with /opt/app/.
        String destPath = destDir.getCanonicalPath();
        if (!destPath.endsWith(File.separator)) {
            destPath = destPath + File.separator;
        }
        FileInputStream streamIn = null;
        ZipInputStream zipIn = null;
        byte[] buffer = new byte[8 * 1024];

        try {
            streamIn = new FileInputStream(sourceZip);
            zipIn = new ZipInputStream(streamIn);
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                String filePath = destDirectory + File.separator + entry.getName();
                File file = new File(filePath);
                // An entry such as ../x resolves above destPath and stops the whole extraction
                // with an IOException; entries written before it stay on disk.
                if (!file.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Entry is outside of the target directory: " + entry.getName());
                }
                // Parent directories are made for every entry because a zip may list a file before
                // its directory entry.
                File parentFile = new File(file.getParent());
                //noinspection ResultOfMethodCallIgnored
                parentFile.mkdirs();
                if (entry.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.mkdirs();
                } else {
                    FileOutputStream streamOut = new FileOutputStream(file);
                    try {
                        int read;
                        // zipIn.read returns -1 at the end of the current entry, so only this
                        // entry's bytes are written; an existing file of the same name is
                        // overwritten.
                        while ((read = zipIn.read(buffer)) > 0) {
                            streamOut.write(buffer, 0, read);
                        }
                    } finally {
                        streamOut.close();
                    }
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } finally {
            closeQuietly(zipIn);
            closeQuietly(streamIn);
        }
    }

    public static void copyFileWithShell(@NotNull final File source,
                                         @NotNull final File target,
                                         @NotNull final String osName) throws IOException {
        // The one-element array lets the worker thread hand its failure back. join() makes that
        // write visible here once the thread has ended.
        final Exception[] ex = {null};
        Thread shellCopyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String[] command = {"cp", "-f", source.getPath(), target.getPath()};
                // Any OS name starting with windows, in any letter case, uses cmd copy /y instead
                // of cp -f.
                if (osName.toLowerCase().startsWith("windows")) {
                    command = new String[]{"cmd", "/c", "copy", "/y", source.getPath(), target.getPath()};
                }
                try {
                    //exec commands
                    Process process = Runtime.getRuntime().exec(command);
                    //wait for process finish
                    int exitCode = process.waitFor();
                    if (exitCode != 0) {
                        ex[0] = new IOException("Copy command exited with code " + exitCode);
                    }
                } catch (Exception e) {
                    ex[0] = e;
                }
            }
        });
        shellCopyThread.start();
        try {
            shellCopyThread.join(5000L);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // After 5000 ms the thread may still be waiting on the copy. It is left running, and the
        // caller gets an IOException.
        if (shellCopyThread.isAlive()) {
            throw new IOException("Copy of " + source.getPath() + " to " + target.getPath() + " did not finish in time");
        }
        if (ex[0] != null) {
            throw new IOException(ex[0]);
        }
    }
}
