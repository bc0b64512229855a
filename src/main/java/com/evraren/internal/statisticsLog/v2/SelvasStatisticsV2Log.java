/*
 * Builds one statistics event as a JSONObject and holds process-wide clock and screen state for
 * events. Builder starts from the type's template with event_type and event_action, optional
 * setters add fields, and build() stamps timestamp, channel, application, session, country and
 * user ids. Full-log types then add the whole device and user profile. Other types add, only when
 * an access token exists, the fields whose values differ from what SelvasStatisticsFilterLog last
 * recorded. The server time offset, current screen and stage start times are static and shared by
 * all events.
 */
package com.evraren.internal.statisticsLog.v2;

import android.os.Build;

import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SharedUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SelvasStatisticsV2Log {

    private final JSONObject mLog;
    private final boolean mIsInstant;
    private static String sScreen;
    private static Long sScreenEnterTime;
    private static JSONObject sStageStartTimeMap;
    /**
     * Milliseconds by which local time exceeds server time. It stays null until
     * setServerTimeOffset runs or getFixedServerTime loads it from SharedUtil.
     */
    private static Long sServerTimeOffSet;
    /**
     * While null, application_hub has not yet been sent in this process. The delta path uses this
     * to send it once.
     */
    private static String SDK_VERSION;

    public static class Builder {

        private final JSONObject log;
        final ISelvasStatisticsV2Type type;

        /**
         * event_action defaults to type.getString(); setAction overwrites it.
         */
        public Builder(ISelvasStatisticsV2Type type) throws JSONException {
            this.type = type;
            log = type.getLog();
            log.put("event_type", type.getType());
            log.put("event_action", type.getString());
        }

        public Builder setAction(String action) throws JSONException {
            log.put("event_action", action);
            return this;
        }

        public Builder setTarget(String target) throws JSONException {
            log.put("event_target", target);
            return this;
        }

        public Builder setValue(String value) throws JSONException {
            log.put("event_value", value);
            return this;
        }

        public Builder setMethod(String method) throws JSONException {
            log.put("event_method", method);
            return this;
        }

        public Builder setPayload(JSONObject payload) throws JSONException {
            log.put("event_payload", payload);
            return this;
        }

        public Builder setTransactionId(String transactionId) throws JSONException {
            log.put("transaction_id", transactionId);
            return this;
        }

        public Builder setRtt(String rtt) throws JSONException {
            log.put("rtt", rtt);
            return this;
        }

        public SelvasStatisticsV2Log build() throws JSONException {
            return new SelvasStatisticsV2Log(this);
        }
    }

    private SelvasStatisticsV2Log(Builder builder) throws JSONException {
        ISelvasStatisticsV2Type type = builder.type;

        this.mLog = builder.log;
        this.mIsInstant = type.isInstant();

        // Full types send the complete profile and reset the baseline used for later comparisons;
        // all other types take the delta path.
        if (type.isFullLog())
            fillExtraLog(false);
        else
            fillExtraLog(true);
    }

    boolean isInstant() {
        return mIsInstant;
    }

    public synchronized static void setServerTimeOffset(long serverTime) {
        // Offset is local minus server; for example, local 1,000,500 ms and server 1,000,000 ms
        // give 500. It is persisted so it survives a restart.
        sServerTimeOffSet = System.currentTimeMillis() - serverTime;
        SharedUtil.getInstance().putServerTimeOffset(sServerTimeOffSet);
    }

    /**
     * Integer division truncates to whole seconds: 1,000,999 ms with an offset of 500 gives
     * "1000".
     */
    static String getFixedServerTime(long currentTime) {
        if (sServerTimeOffSet == null)
            sServerTimeOffSet = SharedUtil.getInstance().getServerTimeOffset();
        return String.valueOf((currentTime - sServerTimeOffSet) / 1000);
    }

    /**
     * Stores server-adjusted milliseconds, or raw local time when no offset is in memory. Unlike
     * getFixedServerTime, it does not load the persisted offset.
     */
    public static Long setScreenInfo(String screen) {
        sScreen = screen;
        if (sServerTimeOffSet != null) {
            sScreenEnterTime = System.currentTimeMillis() - sServerTimeOffSet;
        } else
            sScreenEnterTime = System.currentTimeMillis();

        return sScreenEnterTime;
    }

    public static String getScreen() {
        return sScreen;
    }

    public static Long getScreenTime() {
        return sScreenEnterTime;
    }

    /**
     * Records a start time per stage name; a second call for the same stage overwrites the first.
     */
    public static long setStageStartTime(String stage) throws JSONException {
        long currentTime;
        if (sServerTimeOffSet != null) {
            currentTime = System.currentTimeMillis() - sServerTimeOffSet;
        } else
            currentTime = System.currentTimeMillis();

        if (sStageStartTimeMap == null)
            sStageStartTimeMap = new JSONObject();

        sStageStartTimeMap.put(stage, currentTime);
        return currentTime;
    }

    /**
     * Removing the entry means each stored start is returned once. Before any stage is set, it
     * returns the current adjusted time; after that, an unknown stage gives null.
     */
    public static Long getStageStartTime(String stage) {
        if (sStageStartTimeMap == null) {
            if (sServerTimeOffSet != null)
                return System.currentTimeMillis() - sServerTimeOffSet;
            else
                return System.currentTimeMillis();
        } else {
            return (Long) sStageStartTimeMap.remove(stage);
        }
    }

    JSONObject getLog() {
        return mLog;
    }

    private void fillExtraLog(boolean isExtend) throws JSONException {
        mLog.put("timestamp", getFixedServerTime(System.currentTimeMillis()));

        SelvasAppInfoClass appInfo = SelvasAppInfoClass.getInstance();
        DeviceUtils deviceUtils = DeviceUtils.getInstance();
        SelvasUserInfoClass selvasUserInfoClass = SelvasUserInfoClass.getInstance();
        SelvasStatisticsFilterLog statisticsFilterLog = SelvasStatisticsFilterLog.getInstance();

        mLog.put("channel", SelvasStatisticsV2Custom.getInstance().getChannel());
        mLog.put("application_id", appInfo.getGameClientId());
        mLog.put("session_id", SelvasSessionHandler.getInstance().getSessionId());
        mLog.put("user_country", selvasUserInfoClass.getCountry());

        // The tracking id and the device id both come from getUdid.
        String trackingId = deviceUtils.getUdid();
        String applicationVer = appInfo.getAppVersion();
        String deviceId = deviceUtils.getUdid();
        String marketName = appInfo.getStoreType();
        String userId = selvasUserInfoClass.getUserId();
        String nick = selvasUserInfoClass.getUserNick();
        String userLanguage = selvasUserInfoClass.getInternalLanguage();
        String userReferrer = selvasUserInfoClass.getUtmSource();
        String accessToken = selvasUserInfoClass.getAccessToken();

        mLog.put("user_id", userId);

        // With isExtend true and a null access token, neither branch runs, so the event carries
        // only the base fields above.
        if (isExtend && (accessToken != null)) { // only values changed since the last log
            if (SDK_VERSION == null) {
                SDK_VERSION = "4.0.0.0001";
                mLog.put("application_hub", SDK_VERSION);
            }

            // Each field is sent only when it differs from the recorded value, and then becomes
            // the new baseline. An unchanged app version is therefore omitted from the next delta
            // log.
            if ((trackingId != null) && !trackingId.equals(statisticsFilterLog.getTrackingId())) {
                statisticsFilterLog.setTrackingId(trackingId);
                mLog.put("tracking_id", trackingId);
            }

            if ((applicationVer != null) && !applicationVer.equals(statisticsFilterLog
                    .getApplicationVer())) {
                statisticsFilterLog.setApplicationVer(applicationVer);
                mLog.put("application_ver", applicationVer);
            }

            if ((deviceId != null) && !deviceId.equals(statisticsFilterLog.getDeviceId())) {
                statisticsFilterLog.setDeviceId(deviceId);
                mLog.put("device_udid", deviceId);
            }

            if ((marketName != null) && !marketName.equals(statisticsFilterLog.getMarketName())) {
                statisticsFilterLog.setMarketName(marketName);
                mLog.put("market_name", marketName);
            }

            // Nickname, language and referrer are considered only when a user id exists.
            if (userId != null) {
                if ((nick != null) && !nick.equals(statisticsFilterLog.getNick())) {
                    statisticsFilterLog.setNick(nick);
                    mLog.put("user_nick_name", nick);
                }

                if ((userLanguage != null) && !userLanguage.equals(statisticsFilterLog.getLanguage())) {
                    statisticsFilterLog.setLanguage(userLanguage);
                    mLog.put("user_language", userLanguage);
                }

                if ((userReferrer != null) && !userReferrer.equals(statisticsFilterLog
                        .getUtmSource())) {
                    statisticsFilterLog.setUtmSource(userReferrer);
                    mLog.put("user_referrer", userReferrer);
                }
            }

            JSONObject custom = SelvasStatisticsV2Custom.getInstance().getCustom();
            JSONObject savedCustom = statisticsFilterLog.getCustom();

            if (custom != null && custom.length() > 0) {
                Iterator<String> customKeys = custom.keys();
                while (customKeys.hasNext()) {
                    String key = customKeys.next();
                    String value = custom.optString(key);

                    // With no saved baseline every custom key is sent; otherwise only keys whose
                    // string value changed. The whole custom object then becomes the new baseline.
                    if (savedCustom == null)
                        mLog.put(key, value);
                    else if (!savedCustom.optString(key).equals(value)) {
                        mLog.put(key, value);
                    }
                }

                statisticsFilterLog.setCustom(custom);
            }
        } else if (!isExtend) { // full log
            // Every field is written and the baseline is reset. For a null value, org.json put
            // removes the key, so that field is left out.
            statisticsFilterLog.setTrackingId(trackingId);
            mLog.put("tracking_id", trackingId);

            statisticsFilterLog.setApplicationVer(applicationVer);
            mLog.put("application_ver", applicationVer);

            // Setting this stops later delta logs from repeating application_hub.
            SDK_VERSION = "4.0.0.0001";
            mLog.put("application_hub", SDK_VERSION);

            statisticsFilterLog.setDeviceId(deviceId);
            mLog.put("device_udid", deviceId);
            // Screen, CPU, memory, core count, model and OS fields appear only in full logs.
            mLog.put("device_screen", deviceUtils.getDisplayInfo());
            mLog.put("device_cpu", deviceUtils.getMaxFreq());
            mLog.put("device_memory", deviceUtils.getTotalMem());
            mLog.put("device_core", deviceUtils.getCpuCores());
            mLog.put("device_model", Build.MODEL);
            mLog.put("device_os", "android");
            mLog.put("device_os_ver", Build.VERSION.RELEASE);
            statisticsFilterLog.setMarketName(marketName);
            mLog.put("market_name", marketName);

            if (userId != null) {
                statisticsFilterLog.setNick(nick);
                mLog.put("user_nick_name", nick);
                statisticsFilterLog.setLanguage(userLanguage);
                mLog.put("user_language", userLanguage);
                statisticsFilterLog.setUtmSource(userReferrer);
                mLog.put("user_referrer", userReferrer);
            }

            JSONObject custom = SelvasStatisticsV2Custom.getInstance().getCustom();
            if (custom != null && custom.length() > 0) {
                Iterator<String> customKeys = custom.keys();
                while (customKeys.hasNext()) {
                    String key = customKeys.next();
                    String value = custom.optString(key);

                    mLog.put(key, value);
                }

                statisticsFilterLog.setCustom(custom);
            }
        }
    }
}
