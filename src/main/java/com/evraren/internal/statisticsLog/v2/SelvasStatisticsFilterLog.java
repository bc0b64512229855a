/*
 * Remembers the values that the previous log carried, in a lazily made singleton, so that a later
 * log can be compared against them. All fields start null. Every getter and setter is plain except
 * setCustom, which stores its own copy.
 */
package com.evraren.internal.statisticsLog.v2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The values that the last log recorded, so that a short log carries only what changed.
 */
public class SelvasStatisticsFilterLog {

    private static SelvasStatisticsFilterLog sSelvasStatisticsFilterLog;

    private String mTrackingId;
    private String mApplicationVer;
    private String mDeviceId;
    private String mMarketName;
    private String mNick;
    private String mLanguage;
    private String mUtmSource;
    /**
     * Null until setCustom is called, and null again after setCustom is called with null.
     */
    private JSONObject mCustom;

    public static SelvasStatisticsFilterLog getInstance() {
        if (sSelvasStatisticsFilterLog == null) {
            sSelvasStatisticsFilterLog = new SelvasStatisticsFilterLog();
        }

        return sSelvasStatisticsFilterLog;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public void setTrackingId(String trackingId) {
        mTrackingId = trackingId;
    }

    public String getApplicationVer() {
        return mApplicationVer;
    }

    public void setApplicationVer(String applicationVer) {
        mApplicationVer = applicationVer;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public String getMarketName() {
        return mMarketName;
    }

    public void setMarketName(String marketName) {
        mMarketName = marketName;
    }

    public String getNick() {
        return mNick;
    }

    public void setNick(String nick) {
        mNick = nick;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getUtmSource() {
        return mUtmSource;
    }

    public void setUtmSource(String utmSource) {
        mUtmSource = utmSource;
    }

    public JSONObject getCustom() {
        return mCustom;
    }

    /**
     * Keeps a copy, so that a later change of the app's own set is seen as a change.
     */
    public void setCustom(JSONObject custom) throws JSONException {
        // Serializing and parsing again gives an independent copy, nested objects included. If the
        // app later changes level from "1" to "2" in its own object, this copy still reads "1", so
        // a comparison sees the change. Only the parse can throw JSONException.
        mCustom = (custom == null) ? null : new JSONObject(custom.toString());
    }
}
