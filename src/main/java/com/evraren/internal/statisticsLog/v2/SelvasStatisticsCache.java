/*
 * Keeps undelivered events in two files. cacheLogs appends to the cache file; getLogs merges both
 * files into the send file and deletes the cache file; deleteSendFile and rewriteFailLog then
 * clear or replace that batch. Every public method locks the singleton, so each of these steps
 * runs whole against the others. The upload test holds this same lock to stall uploads.
 */
package com.evraren.internal.statisticsLog.v2;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * The events not yet delivered, kept in the app's files dir. New events go to the cache file;
 * getLogs moves everything into the send file, so events cached during an upload stay apart.
 */
public class SelvasStatisticsCache {

    private static final String TAG = SelvasStatisticsCache.class.getSimpleName();
    private static final String CACHE_FILE = "selvas_statistics_v2_cache";
    private static final String SEND_FILE = "selvas_statistics_v2_send";

    private static SelvasStatisticsCache sSelvasStatisticsCache;

    /**
     * Synchronized, unlike the other singletons, so every caller and the test lock share one
     * instance.
     */
    public static synchronized SelvasStatisticsCache getInstance() {
        if (sSelvasStatisticsCache == null) {
            sSelvasStatisticsCache = new SelvasStatisticsCache();
        }

        return sSelvasStatisticsCache;
    }

    /**
     * Resolved under getFilesDir, so the application context must be set first.
     */
    private File getFile(String name) {
        return new File(InternalContext.getInstance().getApplicationContext().getFilesDir(), name);
    }

    public synchronized void cacheLogs(String logs) {
        write(getFile(CACHE_FILE), logs, StandardOpenOption.APPEND);
    }

    /**
     * An earlier failed batch first, then what was cached since; null when nothing waits.
     */
    public synchronized String getLogs() {
        File sendFile = getFile(SEND_FILE);
        File cacheFile = getFile(CACHE_FILE);
        // Reading the send file first keeps a retried batch ahead of newer events: a failed
        // "first" followed by a cached "second" reads back as first, then second.
        String logs = read(sendFile) + read(cacheFile);
        if (logs.isEmpty())
            return null;

        // Writing the merged batch before deleting the cache means a stop between the two steps
        // duplicates events rather than dropping them.
        write(sendFile, logs, StandardOpenOption.TRUNCATE_EXISTING);
        // The next cacheLogs call recreates this file through CREATE.
        cacheFile.delete();
        return logs;
    }

    public synchronized void deleteSendFile() {
        getFile(SEND_FILE).delete();
    }

    public synchronized void rewriteFailLog(String logs) {
        write(getFile(SEND_FILE), logs, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * A missing or unreadable file reads as "", so getLogs returns null only when both files are
     * empty.
     */
    private static String read(File file) {
        try {
            return file.exists()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            SelvasLog.e(TAG, "[read] " + e);
            return "";
        }
    }

    /**
     * Write errors are only logged, and the text passed in is then not stored.
     */
    private static void write(File file, String logs, StandardOpenOption mode) {
        try {
            Files.write(file.toPath(), logs.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, mode);
        } catch (IOException e) {
            SelvasLog.e(TAG, "[write] " + e);
        }
    }
}
