/*
 * Checks what SelvasStatisticsV2Log's Builder puts into a log, and how its server time offset is
 * kept. setUp gives the Robolectric application a meta-data bundle with a store type and registers
 * it as the application context before any builder runs. The first test builds a full START log,
 * changes user and custom values, then builds a SESSION log. It sees device and market fields only
 * in the full log, while the changed values appear in both. The second test stores an offset,
 * clears the static copy by reflection, and checks timestamps, screen time and stage times against
 * it.
 */
package com.evraren.internal.statisticsLog.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants.StatisticsV2Session;
import com.evraren.internal.util.DeviceUtils;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelvasStatisticsV2LogTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh bundle for each test. The "play" that market_name shows below comes from this
        // key, through getStoreType.
        app.getApplicationInfo().metaData = new Bundle();
        app.getApplicationInfo().metaData.putString("com.evraren.storeType", "play");
        // Must run before any builder or DeviceUtils call, since they read this context.
        InternalContext.getInstance().setApplicationContext(app);
    }

    @Test
    public void fullLogCarriesEverythingAndShortLogOnlyChanges() throws Exception {
        SelvasUserInfoClass user = SelvasUserInfoClass.getInstance();
        user.setUserId("user");
        user.setUserNick("first");
        user.setAccessToken("token");
        JSONObject custom = new JSONObject().put("level", "1");
        // The Custom singleton keeps this same object, so the later put of level "2" reaches the
        // next log.
        SelvasStatisticsV2Custom.getInstance().setCustom(custom);
        SelvasStatisticsV2Custom.getInstance().setChannel("channel");

        JSONObject start = new SelvasStatisticsV2Log.Builder(StatisticsV2Session.START).build()
                .getLog();
        assertEquals("start", start.getString("event_action"));
        // The full log's udid is the one DeviceUtils keeps for the install.
        assertEquals(DeviceUtils.getInstance().getUdid(), start.getString("device_udid"));
        assertEquals("android", start.getString("device_os"));
        // getString throws when the key is missing, so this call itself checks that the key is
        // present.
        assertNotNull(start.getString("application_hub"));
        assertEquals("play", start.getString("market_name"));
        assertEquals("first", start.getString("user_nick_name"));
        // Custom fields appear at the top level of the log, here as "level".
        assertEquals("1", start.getString("level"));

        // Both values change between the two builds, so the short log must carry the new ones.
        user.setUserNick("second");
        custom.put("level", "2");
        JSONObject session = new SelvasStatisticsV2Log.Builder(StatisticsV2Session.SESSION)
                .setAction("action").setTarget("target").setValue("value").setMethod("method")
                .setPayload(new JSONObject().put("key", "payload")).setTransactionId("transaction")
                .setRtt("rtt").build().getLog();
        assertEquals("second", session.getString("user_nick_name"));
        assertEquals("2", session.getString("level"));
        assertEquals("channel", session.getString("channel"));
        // The short log leaves out the device and market fields that the full log sent.
        assertFalse(session.has("device_udid"));
        assertFalse(session.has("market_name"));
        assertEquals("session", session.getString("event_type"));
        assertEquals("action", session.getString("event_action"));
        assertEquals("target", session.getString("event_target"));
        assertEquals("value", session.getString("event_value"));
        assertEquals("method", session.getString("event_method"));
        // The payload stays a nested object under event_payload.
        assertEquals("payload", session.getJSONObject("event_payload").getString("key"));
        assertEquals("transaction", session.getString("transaction_id"));
        assertEquals("rtt", session.getString("rtt"));
    }

    @Test
    public void serverTimeOffsetIsKeptAndUsed() throws Exception {
        // An hour behind the device clock, so a timestamp taken from the local clock alone would
        // fail the checks.
        long serverTime = System.currentTimeMillis() - 3_600_000L;
        // Takes the server's time in milliseconds. The checks below show that logs then follow
        // that clock.
        SelvasStatisticsV2Log.setServerTimeOffset(serverTime);
        // As after a restart: the offset is read back from the preferences.
        Field offset = SelvasStatisticsV2Log.class.getDeclaredField("sServerTimeOffSet");
        offset.setAccessible(true);
        // set(null, null) works only because the field is a reference type, which the next use
        // finds null.
        offset.set(null, null);

        JSONObject log = new SelvasStatisticsV2Log.Builder(StatisticsV2Session.STOP).build().getLog();
        // The timestamp is in seconds; a delta of 2 allows the clock to tick between calls.
        assertEquals(serverTime / 1000, log.getLong("timestamp"), 2);
        // setScreenInfo returns the adjusted time in milliseconds, hence the 2000 ms tolerance.
        assertEquals(serverTime, SelvasStatisticsV2Log.setScreenInfo("main"), 2000);
        assertEquals("main", SelvasStatisticsV2Log.getScreen());

        // Stage start times are kept by name, in adjusted milliseconds.
        long stageStart = SelvasStatisticsV2Log.setStageStartTime("stage");
        assertEquals(serverTime, stageStart, 2000);
        assertEquals(Long.valueOf(stageStart), SelvasStatisticsV2Log.getStageStartTime("stage"));
        // The second get returns null, so a get also removes the entry.
        assertNull(SelvasStatisticsV2Log.getStageStartTime("stage"));
    }
}
