/*
 * Contract for fetching a URL into a string or into a file, with an optional read timeout, plus a
 * probe that returns only the status; asName labels the remote side in error messages.
 */
package com.telnovia.seeker.agent._snpsthirdparty.updater;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface Downloader {
    String download(URL url, String asName) throws IOException;

    void download(URL url, String asName, File target) throws IOException;

    void download(URL url, String asName, File target, int timeoutMs) throws IOException;

    int probeResponseCode(URL url, String asName) throws IOException;
}
