/*
 * Performs one blocking HTTP exchange per call. It takes url, method and argument from the map,
 * writes the argument as a UTF-8 JSON body, reads the success or the error stream, and reports all
 * of it to the ResponseListener. The singleton keeps no per-request state. Callers must run it off
 * Android's main thread, because network use is refused there.
 */
package com.evraren.internal.request;

import com.evraren.internal.util.SelvasLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends a request described by a map: its "argument" as a JSON body with its "method" to its
 * "url". Runs on the caller's thread and always calls the listener back.
 */
public class RequestHandler {

    private static final String TAG = RequestHandler.class.getSimpleName();
    private static final int TIMEOUT_MILLIS = 15000;

    private static RequestHandler sRequestHandler;

    public static RequestHandler getInstance() {
        if (sRequestHandler == null) {
            sRequestHandler = new RequestHandler();
        }

        return sRequestHandler;
    }

    /**
     * A connection that fails is answered with status -1 and an empty body.
     */
    public void request(JSONObject map, ResponseListener listener) {
        String url = map.optString("url");
        JSONObject argument = map.optJSONObject("argument");
        // A missing argument still sends a request, with an empty body.
        String postData = (argument == null) ? "" : argument.toString();
        // Stays -1 unless a status line arrives, which lets the listener tell a connection failure
        // from an HTTP error.
        int responseCode = -1;
        // Stays "" on failure, so the listener never receives a null body.
        String response = "";

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Uses POST when the map gives no method.
            connection.setRequestMethod(map.optString("method", "POST"));
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(postData.getBytes(StandardCharsets.UTF_8));
            }

            responseCode = connection.getResponseCode();
            // Only 2xx reads the input stream; for example, 503 / 100 = 5, so the error stream is
            // read. A null error stream becomes "" in read.
            response = read(responseCode / 100 == 2
                    ? connection.getInputStream() : connection.getErrorStream());
        } catch (IOException e) {
            // Timeouts after 15 s are IOExceptions too and end here, with status -1 unless a
            // status had already been read.
            SelvasLog.e(TAG, "[request] " + url + " : " + e);
        } finally {
            // Disconnects after success or failure, before the listener runs.
            if (connection != null)
                connection.disconnect();
        }

        // Called outside the try, so an IOException still reaches the listener, on the caller's
        // thread.
        listener.onResponse(url, postData, responseCode, response);
    }

    /**
     * Reads the whole stream into memory in 4 KB chunks, closes it, and decodes the bytes as
     * UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";

        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
