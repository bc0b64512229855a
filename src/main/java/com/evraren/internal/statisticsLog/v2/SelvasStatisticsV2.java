/*
 * Buffers statistics events in SelvasStatisticsCache and uploads them to the statistics endpoint
 * in batches. The public sendLog appends each event on a pooled thread, then schedules
 * sendCachedLog on a one-thread scheduler: after 100 ms normally, or after 3, 30 or 60 minutes
 * once uploads have failed. sendCachedLog wraps the cached comma-terminated entries into a JSON
 * array and passes it to the private sendLog. That method posts at most ten entries per request;
 * on HTTP 200 it posts the rest in further chunks before deleting the sent data, and on failure it
 * writes the batch back to the cache and raises the failure count. mIsSendingLogs, together with
 * wait/notifyAll on mSync, keeps to one upload at a time.
 */
package com.evraren.internal.statisticsLog.v2;

import android.text.TextUtils;

import com.evraren.api.Constants;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasStatisticsV2 {
    private String TAG = SelvasStatisticsV2.class.getSimpleName();

    private final long DELAY_MILLIS = 100;
    /**
     * Largest number of entries per POST. For example, 23 cached entries go out as requests of 10,
     * 10 and 3.
     */
    private final int MAX_LOG_COUNT = 10;

    private final ExecutorService mExecutor;
    private final ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;

    private static SelvasStatisticsV2 sInstance = null;
    /**
     * Static, so setHubStatUrl can change it before or after the instance exists. While it is null
     * or empty, events are cached but never scheduled for upload.
     */
    private static String mStatDomain = null;

    /**
     * True from the moment sendCachedLog takes the cache until the final response or an error
     * clears it. It is volatile because the sendLog task reads it without holding mSync.
     */
    private volatile boolean mIsSendingLogs = false;
    /**
     * Drives the back-off delay. It is reset to 0 on HTTP 200, or when an error body has
     * "exception": true.
     */
    private volatile int mSendFailedCount = 0;
    private final Object mSync;

    /**
     * A single shared instance is scheduled every time, so the scheduler queue only ever holds
     * this task.
     */
    private final Runnable mSendCachedLogRunnable = new Runnable() {
        @Override
        public void run() {
            sendCachedLog();
        }
    };

    private SelvasStatisticsV2() {
        mSync = new Object();
        mExecutor = new Executor();
        // Chosen once per process: the Constants flags first, then the manifest meta-data
        // "com.evraren.statDomain" with the path appended. If none applies, mStatDomain stays
        // null and events are only cached.
        if (mStatDomain == null) {
            if (Constants.getInstance().isFrAPI2()) {
                mStatDomain = "https://stat1.sdk.example/statistics/v1/3/logs/client";
            } else if (Constants.getInstance().isBMLive()) {
                mStatDomain = "https://stat-bm.sdk.example/statistics/v1/3/logs/client";
            } else if (Constants.getInstance().isHubAPI2()) {
                mStatDomain = "https://stat2.sdk.example/statistics/v1/3/logs/client";
            } else {
                if (mStatDomain == null) {
                    mStatDomain = Util.getMetaStringData(
                            InternalContext.getInstance().getApplicationContext(), "com.evraren.statDomain");
                    if (mStatDomain != null) {
                        mStatDomain += "/statistics/v1/3/logs/client";
                    }
                }
            }
        }

        mSendFailedCount = 0;
        mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * Replaces whatever the constructor chose. The argument is the base address; the fixed
     * statistics path is appended to it.
     */
    public static void setHubStatUrl(String statDomain) {
        mStatDomain = statDomain + "/statistics/v1/3/logs/client";
    }

    public static String getHubStatDomain() {
        return mStatDomain;
    }

    public static SelvasStatisticsV2 getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasStatisticsV2();
        }

        return sInstance;
    }

    /**
     * Returns at once; caching and scheduling run on mExecutor.
     */
    public void sendLog(final SelvasStatisticsV2Log log) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                String LogString = String.valueOf(log.getLog());

                // The trailing comma makes the cache a run of entries such as {a},{b}, which
                // sendCachedLog trims and wraps in brackets.
                SelvasStatisticsCache.getInstance().cacheLogs(LogString + ",");

                // The event is cached before this check, so it is kept even when no upload is
                // scheduled here.
                if (TextUtils.isEmpty(mStatDomain) || mIsSendingLogs)
                    return;

                long delayMins = 0;

                // Back-off: 1 failure waits 3 minutes, 2 failures wait 30 minutes, and 3 or more
                // wait 60 minutes.
                if (mSendFailedCount > 0) {
                    if (mSendFailedCount > 2)
                        delayMins = 60;
                    else if (mSendFailedCount > 1)
                        delayMins = 30;
                    else
                        delayMins = 3;
                }

                BlockingQueue<Runnable> queue = mScheduledThreadPoolExecutor.getQueue();
                if (delayMins > 0) { // 실패가  발생 했을경우
                    SelvasLog.d(TAG, "[run] delayMins : " + delayMins);
                    // During back-off an already queued retry is left in place, so later events do
                    // not keep pushing it back.
                    if (!queue.isEmpty()) {
                        return;
                    }

                    mScheduledThreadPoolExecutor.schedule(mSendCachedLogRunnable, delayMins,
                            TimeUnit.MINUTES);
                } else { // 실패가 없을 때 즉시 SEND
                    // With no failures, the pending task is replaced. A burst of events within
                    // DELAY_MILLIS therefore produces a single upload.
                    if (!queue.isEmpty()) {
                        queue.clear();
                    }

                    mScheduledThreadPoolExecutor.schedule(mSendCachedLogRunnable, DELAY_MILLIS,
                            TimeUnit.MILLISECONDS);
                }
            }
        });
    }

    /**
     * Waits on mSync until no other upload holds the flag, then claims it for this upload.
     */
    private void sendCachedLog() {
        synchronized (mSync) {
            while (mIsSendingLogs) {
                try {
                    mSync.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mIsSendingLogs = true;
            final String cachedLog = SelvasStatisticsCache.getInstance().getLogs();

            JSONArray logs = null;
            // Releases the flag and wakes any waiting uploader, since there is nothing to send.
            if (cachedLog == null) {
                SelvasLog.e(TAG, "[sendCachedLog] cachedLog is null");
                mIsSendingLogs = false;
                mSync.notifyAll();
                return;
            }

            StringBuilder sb = new StringBuilder();
            // Drops the trailing comma and adds brackets: {a},{b}, becomes [{a},{b}].
            String str = cachedLog.substring(0, cachedLog.length() - 1);
            sb.append("[");
            sb.append(str);
            sb.append("]");

            try {
                logs = new JSONArray(sb.toString());
                sendLog(logs);
            } catch (JSONException e) {
                e.printStackTrace();
                // Cache contents that cannot be parsed are discarded through deleteSendFile, so
                // the same data is not parsed again on every later upload.
                SelvasStatisticsCache.getInstance().deleteSendFile();
                mSync.notifyAll();
                mIsSendingLogs = false;
                SelvasLog.d(TAG, "[sendCachedLog] mIsSendingLogs : " + mIsSendingLogs);
            }
        }
    }

    /**
     * Reentered while sendCachedLog already holds mSync. The response callback takes mSync again
     * before it touches shared state.
     */
    private void sendLog(final JSONArray logs) {
        synchronized (mSync) {
            final JSONObject log = new JSONObject();
            final JSONObject urlSendingMap = new JSONObject();

            try {
                // Only the first MAX_LOG_COUNT entries go into this request; the response handler
                // sends the rest.
                if (logs.length() >= MAX_LOG_COUNT) {
                    JSONArray sendingLogs = new JSONArray();

                    for (int i = 0; i < MAX_LOG_COUNT; i++) {
                        sendingLogs.put(logs.getJSONObject(i));
                    }
                    log.put("logs", sendingLogs);
                } else
                    log.put("logs", logs);

                // Uses server-adjusted epoch seconds from getFixedServerTime.
                log.put("client_timestamp",
                        SelvasStatisticsV2Log.getFixedServerTime(System.currentTimeMillis()));

                urlSendingMap.put("not_statistics", false);
                urlSendingMap.put("url", mStatDomain);
                urlSendingMap.put("argument", log);
                urlSendingMap.put("isAttachToken", false);
                urlSendingMap.put("method", "POST");

            } catch (JSONException e) {
                e.printStackTrace();
                mIsSendingLogs = false;
                SelvasLog.d(TAG, "[sendLog] mIsSendingLogs : " + mIsSendingLogs);
            }

            // The callback receives the whole logs array, so both branches below can see entries
            // beyond the ten that were posted.
            RequestHandler.getInstance().request(urlSendingMap, new ResponseListener() {
                @Override
                public void onResponse(String url, String postData, int responseCode, String response) {
                    synchronized (mSync) {
                        if (responseCode == 200){
                            mSendFailedCount = 0;
                            // Traced with 23 entries: this request posts 0 to 9; on success
                            // entries 10 to 22 (13) recurse and post ten; the remaining 3 recurse
                            // again; that chunk is below the limit, so the cache file is deleted.
                            int logsLength = logs.length();
                            if (logsLength >= MAX_LOG_COUNT) {
                                JSONArray reSendingLogs = new JSONArray();

                                for (int i = MAX_LOG_COUNT; i < logs.length(); i++) {
                                    try {
                                        reSendingLogs.put(logs.getJSONObject(i));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Returns before clearing mIsSendingLogs, so the chain of chunks
                                // keeps the upload slot until the last response arrives.
                                if (reSendingLogs.length() > 0) {
                                    sendLog(reSendingLogs);
                                    return;
                                }
                            }

                            SelvasStatisticsCache.getInstance().deleteSendFile();
                        } else {
                            try {
                                // An error body with "exception": true resets the count, so the
                                // next event schedules an upload after 100 ms. Any other body, or
                                // one that cannot be parsed, adds a failure.
                                JSONObject jsonResponse = new JSONObject(response);
                                if (jsonResponse.optBoolean("exception", false))
                                    mSendFailedCount = 0;
                                else
                                    mSendFailedCount++;
                            } catch (JSONException e) {
                                mSendFailedCount++;
                            }

                            // Turns the array back into cache form: [{a},{b}] becomes [{a},{b},]
                            // and then {a},{b},. In a chunked send, logs holds every entry not yet
                            // confirmed, so nothing is dropped from the cache.
                            StringBuilder sb = new StringBuilder(logs.toString());
                            sb.insert(sb.length() - 1, ",");
                            String str = sb.substring(1, sb.length() - 1);
                            SelvasStatisticsCache.getInstance().rewriteFailLog(str);
                        }

                        // Frees the slot and wakes a sendCachedLog that may be waiting in
                        // mSync.wait().
                        mIsSendingLogs = false;
                        mSync.notifyAll();

                    }
                }
            });
        }
    }

    /**
     * Runs 2 to 10 threads on a SynchronousQueue, so each submit needs a free thread. Threads
     * above 2 exit after 60 s idle. A rejected task is logged and run on the caller's thread.
     */
    private final class Executor extends ThreadPoolExecutor {
        private static final int MAX_THREADS = 10;
        private static final int MIN_THREADS = 2;
        private static final long EXCESS_THREAD_LIFETIME = 60L;

        Executor() {
            super(MIN_THREADS, MAX_THREADS, EXCESS_THREAD_LIFETIME, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    new RejectedExecutionHandler() {
                        public void rejectedExecution(
                                Runnable runnable,
                                ThreadPoolExecutor threadPoolExecutor) {
                            SelvasLog.e(TAG, "Can't submit runnable " + runnable.toString());
                            runnable.run();
                        }
                    }
            );
        }
    }
}
