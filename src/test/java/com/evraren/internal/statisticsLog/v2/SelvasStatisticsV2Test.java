/*
 * Exercises SelvasStatisticsV2.sendLog end to end against TestStatServer. The tests cover batching
 * of cached events, keeping events after failed or impossible uploads, and dropping a cache that
 * can't be parsed. Uploads run on a pool of threads, so each test waits with nextPost timeouts or
 * sleeps before it reads the cache through getLogs.
 */
package com.evraren.internal.statisticsLog.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants.StatisticsV2Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelvasStatisticsV2Test {

    @Rule
    public final TestStatServer mServer = new TestStatServer();

    private void send(String action) throws Exception {
        SelvasStatisticsV2.getInstance().sendLog(
                new SelvasStatisticsV2Log.Builder(StatisticsV2Session.SESSION).setAction(action).build());
    }

    /**
     * getLogs also moves everything into the send file, so each test calls this only once it is
     * done sending.
     */
    private String cached() {
        return SelvasStatisticsCache.getInstance().getLogs();
    }

    @Test
    public void cachedEventsArePostedInChunksOfTen() throws Exception {
        List<SelvasStatisticsV2Log> logs = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            logs.add(new SelvasStatisticsV2Log.Builder(StatisticsV2Session.SESSION).build());
        }
        for (SelvasStatisticsV2Log log : logs) {
            SelvasStatisticsV2.getInstance().sendLog(log);
        }

        // 25 events arrive as posts of 10, 10 and 5, in that order.
        for (int size : new int[] {10, 10, 5}) {
            JSONObject post = mServer.nextPost(5000);
            assertEquals(size, post.getJSONArray("logs").length());
            // Every post carries a client_timestamp beside its logs array.
            assertTrue(post.has("client_timestamp"));
        }
        // Everything was delivered, so both files are empty and getLogs returns null.
        assertNull(cached());
    }

    @Test
    public void failedUploadKeepsTheEventsAndBacksOff() throws Exception {
        // The next answer is a 500 whose body carries the exception flag.
        mServer.answer(500, "{\"exception\": true}");
        send("first");
        // The failed post still carried its one event.
        assertEquals(1, mServer.nextPost(5000).getJSONArray("logs").length());

        // "exception": true sets no backoff; the failed event goes out again, first.
        mServer.answer(503, "{}");
        send("second");
        JSONArray retried = mServer.nextPost(5000).getJSONArray("logs");
        assertEquals(2, retried.length());
        // The retry puts "first" ahead of "second", the send-file-first order of getLogs.
        assertEquals("first", retried.getJSONObject(0).getString("event_action"));

        send("third");
        // After the 503, nothing is posted within a second.
        assertNull(mServer.nextPost(1000));
        String kept = cached();
        // All three events remain cached, including the two that were posted and failed.
        assertTrue(kept.contains("\"first\"") && kept.contains("\"second\"") && kept.contains("\"third\""));
    }

    @Test
    public void eventsBeyondTheTenPoolThreadsAreKept() throws Exception {
        // With no server, no upload can succeed.
        mServer.stop();
        List<SelvasStatisticsV2Log> logs = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            logs.add(new SelvasStatisticsV2Log.Builder(StatisticsV2Session.SESSION).build());
        }
        // Holding the cache keeps all ten pool threads busy, so the eleventh event is rejected.
        synchronized (SelvasStatisticsCache.getInstance()) {
            for (SelvasStatisticsV2Log log : logs) {
                SelvasStatisticsV2.getInstance().sendLog(log);
            }
        }

        // Gives the pool time to finish before the cache is read.
        Thread.sleep(1000);
        // Counts events by splitting on the key: n occurrences give n + 1 pieces, so 11 events
        // leave 12 pieces, minus 1.
        assertEquals(11, cached().split("\"event_action\"").length - 1);
    }

    @Test
    public void unreachableServerKeepsTheEvents() throws Exception {
        mServer.stop();
        send("unsent");
        Thread.sleep(1000);
        // The event survives the failed connection in the cache.
        assertTrue(cached().contains("\"unsent\""));
    }

    @Test
    public void unparseableCacheIsDropped() throws Exception {
        // "}," can't be parsed, so the upload that picks it up drops it together with the event
        // sent alongside it.
        SelvasStatisticsCache.getInstance().cacheLogs("},");
        send("dropped");
        // Lets that first upload finish and discard both before the next send.
        Thread.sleep(1000);
        send("next");
        JSONArray logs = mServer.nextPost(5000).getJSONArray("logs");
        // Only "next" is posted; "dropped" went with the bad cache.
        assertEquals(1, logs.length());
        assertEquals("next", logs.getJSONObject(0).getString("event_action"));
    }
}
