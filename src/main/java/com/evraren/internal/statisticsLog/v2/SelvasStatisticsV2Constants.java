/*
 * Lists the event kinds as enums. Here there is only the session kind, whose constants share
 * event_type "session" and differ in their event_action and in whether the log is full.
 */
package com.evraren.internal.statisticsLog.v2;

import org.json.JSONObject;

public class SelvasStatisticsV2Constants {

    /**
     * Session events; START is the full log.
     */
    public enum StatisticsV2Session implements ISelvasStatisticsV2Type {
        /**
         * The log test shows this kind carrying device_udid and market_name, which a SESSION log
         * omits.
         */
        START("start", true),
        SESSION("session", false),
        STOP("stop", false);

        private final String mAction;
        private final boolean mIsFullLog;

        StatisticsV2Session(String action, boolean isFullLog) {
            mAction = action;
            mIsFullLog = isFullLog;
        }

        @Override
        public JSONObject getLog() {
            // Returns a fresh object on each call, as the interface requires, so two builds never
            // share one map.
            return new JSONObject();
        }

        @Override
        public String getType() {
            return "session";
        }

        @Override
        public String getString() {
            return mAction;
        }

        @Override
        public boolean isInstant() {
            // No session event is instant.
            return false;
        }

        @Override
        public boolean isFullLog() {
            return mIsFullLog;
        }
    }
}
