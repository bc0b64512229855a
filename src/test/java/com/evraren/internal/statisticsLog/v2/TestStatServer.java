/*
 * Runs a loopback HTTP server that plays the stat endpoint for one test. The handler runs on the
 * server's thread: it reads the body, replies with the status and body last set through answer,
 * and only then queues the body. The test thread waits on that queue through nextPost. nextLog
 * splits each post's "logs" array into single events, and nextAction reads one field of each.
 * before must have run before any of these are called.
 */
package com.evraren.internal.statisticsLog.v2;

import com.evraren.internal.context.InternalContext;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * A loopback HTTP server for the tests, as a rule: it records each posted body and answers the
 * status and body that the test sets. Before each test it hands the module this test's app, an
 * empty cache and a fresh uploader, and points the uploads at the server.
 */
class TestStatServer extends ExternalResource {

    /**
     * Filled on the server thread and drained on the test thread, so it blocks and is thread-safe;
     * a post that is never read stays queued until the rule is discarded.
     */
    private final BlockingQueue<String> mPosts = new LinkedBlockingQueue<>();
    private final Deque<JSONObject> mPendingLogs = new ArrayDeque<>();
    private HttpServer mServer;
    /**
     * Volatile because answer writes these on the test thread while the handler reads them on the
     * server thread.
     */
    private volatile int mStatus = 200;
    private volatile String mAnswer = "{}";

    @Override
    protected void before() throws Exception {
        InternalContext.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        SelvasStatisticsCache.getInstance().getLogs();
        SelvasStatisticsCache.getInstance().deleteSendFile();
        Field uploader = SelvasStatisticsV2.class.getDeclaredField("sInstance");
        uploader.setAccessible(true);
        uploader.set(null, null);

        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/statistics/v1/3/logs/client", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = mAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(mStatus, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            // Queued after close, so a test that receives the body knows the reply has already
            // gone out.
            mPosts.add(body);
        });
        mServer.start();
        // Requests to any path outside the context above get 404 from HttpServer, not the set
        // answer.
        SelvasStatisticsV2.setHubStatUrl("http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    void answer(int status, String body) {
        mStatus = status;
        mAnswer = body;
    }

    /**
     * The next posted body, or null when none comes within the wait. It returns a little after
     * the answer, so the module has handled it.
     */
    JSONObject nextPost(long waitMillis) throws Exception {
        String body = mPosts.poll(waitMillis, TimeUnit.MILLISECONDS);
        // The sleep runs on timeout too, so a miss costs waitMillis plus 100 ms.
        Thread.sleep(100);
        return (body == null) ? null : new JSONObject(body);
    }

    /**
     * The next posted event, in order across posts.
     */
    JSONObject nextLog() throws Exception {
        if (mPendingLogs.isEmpty()) {
            // With no post within 5 s, nextPost gives null and this throws NullPointerException;
            // an empty "logs" array makes poll return null. Posts [a,b] then [c] yield a, b, c
            // over three calls.
            JSONArray logs = nextPost(5000).getJSONArray("logs");
            for (int i = 0; i < logs.length(); i++) {
                mPendingLogs.add(logs.getJSONObject(i));
            }
        }

        return mPendingLogs.poll();
    }

    String nextAction() throws Exception {
        return nextLog().getString("event_action");
    }

    void stop() {
        // A delay of 0 closes at once, without waiting for open exchanges to finish.
        mServer.stop(0);
    }

    @Override
    protected void after() {
        stop();
    }
}
