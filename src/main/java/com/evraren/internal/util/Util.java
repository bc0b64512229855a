/*
 * Two stateless helpers. One checks whether the app's own process is in the foreground by scanning
 * the running processes; the other reads a manifest meta-data string.
 */
package com.evraren.internal.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import java.util.List;

public class Util {

    /**
     * True while the app's own process is in the foreground.
     */
    public static boolean isRunningApp(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // The system may return null here; that counts as not running.
        if (processes == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only this process's entry decides. If the list has no entry for it, the method
            // returns false.
            if (process.pid == Process.myPid()) {
                // Any other importance, such as visible or cached, gives false. The session test
                // sets cached to make a heartbeat end the session.
                return process.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }

        return false;
    }

    /**
     * The application's manifest meta-data string under key, null when absent.
     */
    public static String getMetaStringData(Context context, String key) {
        // A null context gives null instead of throwing.
        if (context == null)
            return null;

        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A key that holds a non-string value also gives null from getString.
            return (metaData == null) ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
