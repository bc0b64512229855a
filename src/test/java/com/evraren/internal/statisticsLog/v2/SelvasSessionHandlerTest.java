/*
 * Drives SelvasSessionHandler's start, stop and heartbeat paths under Robolectric and checks each
 * action that the TestStatServer rule receives. The first test checks the session id format, and
 * that a restart within the session interval resumes rather than starting anew. The second fakes
 * foreground state and keyguard input mode to check when a heartbeat tick keeps or ends the
 * session. Both tests share the handler singleton, and each ends with a stop.
 */
package com.evraren.internal.statisticsLog.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Process;

import com.evraren.internal.util.DeviceUtils;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelvasSessionHandlerTest {

    /**
     * The same singleton serves every test, so state carries across them. Each test therefore
     * finishes with a "stop".
     */
    private final SelvasSessionHandler mHandler = SelvasSessionHandler.getInstance();
    @Rule
    public final TestStatServer mServer = new TestStatServer();

    /**
     * Replaces the shadow's process list with this process alone, at foreground or cached
     * importance, so a check of this pid's importance sees the chosen state.
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = foreground
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void restartWithinTheIntervalResumesTheSession() throws Exception {
        // About 35 days: over int's range once in milliseconds.
        mHandler.setSessionInternal(3_000_000);
        // Taken before startSession, so the seconds in the id must lie in [seconds, seconds + 1].
        long seconds = System.currentTimeMillis() / 1000;
        mHandler.startSession();
        // A second start while running sends nothing: only one "start" is read, and the next
        // message is the "stop".
        mHandler.startSession();

        JSONObject start = mServer.nextLog();
        assertEquals("start", start.getString("event_action"));
        String sessionId = start.getString("session_id");
        String udid = DeviceUtils.getInstance().getUdid();
        // The session id is the start time in seconds followed by the udid.
        assertTrue(sessionId.endsWith(udid));
        // Removing the udid suffix leaves the digits of the seconds, parsed as a long.
        long idSeconds = Long.parseLong(sessionId.substring(0, sessionId.length() - udid.length()));
        assertTrue(idSeconds - seconds <= 1 && idSeconds >= seconds);

        // stopSession(true) sends "stop" at once, as the next read shows.
        mHandler.stopSession(true);
        assertEquals("stop", mServer.nextAction());
        // Within the interval, a restart sends "session" with the old id instead of a new "start".
        mHandler.startSession();
        JSONObject resumed = mServer.nextLog();
        assertEquals("session", resumed.getString("event_action"));
        assertEquals(sessionId, resumed.getString("session_id"));

        mHandler.stopSession(true);
        assertEquals("stop", mServer.nextAction());
        // An interval of 0 makes any gap too long, so the next start is a fresh "start".
        mHandler.setSessionInternal(0);
        mHandler.startSession();
        assertEquals("start", mServer.nextAction());
        mHandler.stopSession(true);
        assertEquals("stop", mServer.nextAction());
    }

    @Test
    public void heartbeatKeepsTheSessionOnlyInTheForegroundAndUnlocked() throws Exception {
        mHandler.setSessionInternal(60);
        setForeground(true);
        mHandler.startSession();
        assertEquals("start", mServer.nextAction());
        // stopSession(false) sends nothing, because the next message is the tick's "session".
        mHandler.stopSession(false);
        // Runs one heartbeat tick on this thread instead of waiting for a schedule.
        mHandler.new SessionRunnable().run();
        assertEquals("session", mServer.nextAction());

        setForeground(false);
        // At cached importance the tick sends "stop".
        mHandler.new SessionRunnable().run();
        assertEquals("stop", mServer.nextAction());
        mHandler.forceStartSession();
        setForeground(true);
        // Not running: the tick only ends what is not there.
        mHandler.new SessionRunnable().run();
        mHandler.forceStartSession();
        // No "stop" comes before this, so the tick between the two force starts sent nothing.
        assertEquals("session", mServer.nextAction());

        KeyguardManager keyguardManager = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        // Reports the keyguard as restricting input, which the tick treats like the background: it
        // sends "stop".
        shadowOf(keyguardManager).setinRestrictedInputMode(true);
        mHandler.new SessionRunnable().run();
        assertEquals("stop", mServer.nextAction());
    }
}
