/*
 * Holds the channel and the custom JSON object that the app sets, in a lazily made singleton with
 * plain getters and setters.
 */
package com.evraren.internal.statisticsLog.v2;

import org.json.JSONObject;

/**
 * The app's channel and its custom fields, which every log carries.
 */
public class SelvasStatisticsV2Custom {

    private static SelvasStatisticsV2Custom sSelvasStatisticsV2Custom;

    private String mChannel;
    private JSONObject mCustom;

    public static SelvasStatisticsV2Custom getInstance() {
        if (sSelvasStatisticsV2Custom == null) {
            sSelvasStatisticsV2Custom = new SelvasStatisticsV2Custom();
        }

        return sSelvasStatisticsV2Custom;
    }

    public String getChannel() {
        return mChannel;
    }

    public void setChannel(String channel) {
        mChannel = channel;
    }

    public JSONObject getCustom() {
        return mCustom;
    }

    public void setCustom(JSONObject custom) {
        // Stores the caller's object itself, not a copy. In the log test, a later put of level "2"
        // into that object shows up in the next log without another setCustom.
        mCustom = custom;
    }
}
