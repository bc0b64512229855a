/*
 * Reads and writes two longs, the last stop time and a server time offset, in a private
 * preferences file. It also hands that file to DeviceUtils for the stored id. Each call fetches
 * the preferences through the application context, so the context must be set first.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;

/**
 * The module's preferences in the application context's SharedPreferences.
 */
public class SharedUtil {

    static final String PREF_NAME = "com.evraren.statistics";
    private static final String LAST_ON_STOP_TIME = "last_on_stop_time";
    private static final String SERVER_TIME_OFFSET = "server_time_offset";

    private static SharedUtil sSharedUtil;

    public static SharedUtil getInstance() {
        if (sSharedUtil == null) {
            sSharedUtil = new SharedUtil();
        }

        return sSharedUtil;
    }

    /**
     * Package-private so that DeviceUtils shares the same file.
     */
    static SharedPreferences getPreferences() {
        return InternalContext.getInstance().getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void putLastOnStopTime() {
        // Stores the wall-clock milliseconds at the moment of the call.
        getPreferences().edit().putLong(LAST_ON_STOP_TIME, System.currentTimeMillis()).apply();
    }

    public long getLastOnStopTime() {
        // 0 when nothing was ever stored.
        return getPreferences().getLong(LAST_ON_STOP_TIME, 0);
    }

    public void putServerTimeOffset(long offset) {
        getPreferences().edit().putLong(SERVER_TIME_OFFSET, offset).apply();
    }

    public long getServerTimeOffset() {
        // 0 before any offset is stored. The log test reads the value back from here after
        // clearing the in-memory copy.
        return getPreferences().getLong(SERVER_TIME_OFFSET, 0);
    }
}
