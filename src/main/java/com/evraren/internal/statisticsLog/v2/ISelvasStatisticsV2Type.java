/*
 * Describes an event kind to the log Builder. The session enum in SelvasStatisticsV2Constants
 * implements it, giving event_type, event_action and the full-log choice.
 */
package com.evraren.internal.statisticsLog.v2;

import org.json.JSONObject;

/**
 * A kind of event: its event_type, its default event_action, and whether it is a full log.
 */
public interface ISelvasStatisticsV2Type {

    /**
     * A new object on every call, which the Builder fills.
     */
    JSONObject getLog();

    String getType();

    String getString();

    boolean isInstant();

    boolean isFullLog();
}
