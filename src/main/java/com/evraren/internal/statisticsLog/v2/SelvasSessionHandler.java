/*
 * Keeps one statistics session alive while the host app is running and the keyguard is not
 * restricting input, and reports it through SelvasStatisticsV2. startSession sends START when it
 * mints a new session id, or SESSION when it reuses the current one, then schedules
 * SessionRunnable on a one-thread scheduler. Each run sends SESSION and reschedules itself, or
 * calls stopSession(true) once the app no longer counts as running. stopSession sends STOP and
 * records the stop time; isSetSessionId later compares that time with mSessionInterval to decide
 * whether the next start keeps or replaces the id. The running flag and the session id are shared
 * between the public calls and the scheduler thread.
 */
package com.evraren.internal.statisticsLog.v2;

import android.app.KeyguardManager;
import android.content.Context;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class SelvasSessionHandler {

    private final long SESSION_GAP = 30; // 전송 주기 : 30초

    /**
     * Guards against a second start. The synchronized start and stop methods write it, and
     * SessionRunnable reads it on the scheduler thread.
     */
    private boolean mIsRunning = false;
    private static SelvasSessionHandler sSelvasSessionHandler;
    private final ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;
    private final SessionRunnable mSessionRunnable;

    private String mSessionId = null;
    private long mSessionInterval = 10000; // 10초 default

    private SelvasSessionHandler() {
        mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
        mSessionRunnable = new SessionRunnable();
    }

    /**
     * Creates the single instance lazily on the first call.
     */
    public static SelvasSessionHandler getInstance() {
        if (sSelvasSessionHandler == null) {
            sSelvasSessionHandler = new SelvasSessionHandler();
        }

        return sSelvasSessionHandler;
    }

    public synchronized void startSession() {
        if (mIsRunning)
            return;
        // The flag is set before any log is built, so a repeat call returns early even if building
        // the event throws.
        mIsRunning = true;

        try {
            // Returns true only when a new id was minted. With the default 10000 ms, a restart 4 s
            // after the last stop keeps the id and sends SESSION; a restart 15 s after mints a new
            // id and sends START.
            boolean isNewSessionId = isSetSessionId(false);

            SelvasStatisticsV2Log start = null;
            if (isNewSessionId) {
                start = new SelvasStatisticsV2Log.Builder(
                        SelvasStatisticsV2Constants.StatisticsV2Session.START)
                        .setTarget(SelvasStatisticsV2Log.getScreen())
                        .build();
            } else
                start = new SelvasStatisticsV2Log.Builder(
                        SelvasStatisticsV2Constants.StatisticsV2Session.SESSION)
                        .setTarget(SelvasStatisticsV2Log.getScreen())
                        .build();

            SelvasStatisticsV2.getInstance().sendLog(start);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first tick runs only after SESSION_GAP seconds; no SESSION event is sent before
        // then.
        mScheduledThreadPoolExecutor.schedule(mSessionRunnable, SESSION_GAP, TimeUnit.SECONDS);
    }

    class SessionRunnable implements Runnable {

        @Override
        public void run() {
            if (isRunningApp() && mIsRunning) {
                sendSessionLog();
                // Empties the scheduler queue before rescheduling, so only the follow-up tick
                // scheduled next is left queued.
                clearScheduledThreadPoolQueue();
                mScheduledThreadPoolExecutor.schedule(mSessionRunnable, SESSION_GAP,
                        TimeUnit.SECONDS);
            } else {
                // Forced, so the stop happens even if stopSession(false) would keep the session.
                // When the session is already stopped, stopSession returns at once.
                stopSession(true);
            }
        }
    }

    /**
     * With isForce false, the session is kept while the app still counts as running; with true, it
     * stops regardless. When the session is not running, nothing is sent.
     */
    public synchronized void stopSession(boolean isForce) {
        if (!mIsRunning) {
            mIsRunning = false;
            return;
        }

        // 강제 종료가 아니면 앱이 실행 중일 때 세션을 유지
        if (!isForce) {
            if (isRunningApp())
                return;
        }

        mIsRunning = false;
        // Drops the pending tick. A tick that is already executing sees mIsRunning false and calls
        // stopSession, which then returns early.
        clearScheduledThreadPoolQueue();

        try {
            SelvasStatisticsV2Log end = new SelvasStatisticsV2Log.Builder(
                    SelvasStatisticsV2Constants.StatisticsV2Session.STOP)
                    .setTarget(SelvasStatisticsV2Log.getScreen())
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(end);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // stop 이벤트 전송 후에 마지막 시간을 저장
        SharedUtil.getInstance().putLastOnStopTime();
    }

    private void sendSessionLog() {
        try {
            SelvasStatisticsV2Log session = new SelvasStatisticsV2Log.Builder(
                    SelvasStatisticsV2Constants.StatisticsV2Session.SESSION)
                    .setTarget(SelvasStatisticsV2Log.getScreen())
                    .build();
            SelvasStatisticsV2.getInstance().sendLog(session);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts only when isRunningApp is true; otherwise the call does nothing.
     */
    public void forceStartSession() {
        if (isRunningApp()) {
            startSession();
        }
    }

    /**
     * Builds an id lazily for callers such as fillExtraLog that need one before any session has
     * started.
     */
    public String getSessionId() {
        if (mSessionId == null)
            isSetSessionId(false);

        return mSessionId;
    }

    /**
     * A new id is the current epoch seconds followed by the device UDID. Math.abs treats a stop
     * time in the future, for example after a clock change, like one in the past.
     */
    public boolean isSetSessionId(boolean isReset) {
        SharedUtil sharedUtil = SharedUtil.getInstance();

        if ((mSessionId == null) || (isReset) ||
                (Math.abs(System.currentTimeMillis() - sharedUtil.getLastOnStopTime())
                        > mSessionInterval)) {
            mSessionId = (System.currentTimeMillis() / 1000) + DeviceUtils
                    .getInstance().getUdid();
            return true;
        }

        return false;
    }

    /**
     * Takes seconds, so 30 becomes 30000 ms.
     */
    public void setSessionInternal(int interval) {
        // The 1000L multiplier makes the product a long, so a large value such as 3,000,000 s
        // gives 3,000,000,000 ms instead of wrapping as an int.
        mSessionInterval = interval * 1000L;
    }

    /**
     * Later logs use the fresh id. A following startSession sees it as existing and, unless the
     * stop gap has passed, sends SESSION rather than START.
     */
    public void resetSession() {
        isSetSessionId(true);
    }

    private void clearScheduledThreadPoolQueue() {
        BlockingQueue<Runnable> queue = mScheduledThreadPoolExecutor.getQueue();

        if (!queue.isEmpty())
            queue.clear();
    }

    /**
     * Returns false when there is no application context or the keyguard restricts input;
     * otherwise it defers to Util.isRunningApp.
     */
    private boolean isRunningApp() {
        Context context = InternalContext.getInstance().getApplicationContext();
        if (context != null) {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (km.inKeyguardRestrictedInputMode()) {
                SelvasLog.i("session", "keyguard");
                return false;
            }
            return Util.isRunningApp(context);
        } else {
            return false;
        }
    }
}
