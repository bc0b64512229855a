/*
 * Gathers device facts through the application context that InternalContext holds: an install id,
 * screen size, cpu0's maximum frequency, total memory and core count. Each is read fresh on every
 * call. Only getUdid keeps state, in the module's SharedPreferences through SharedUtil.
 */
package com.evraren.internal.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.evraren.internal.context.InternalContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

/**
 * Device facts for the full log, read from the application context.
 */
public class DeviceUtils {

    private static final String UDID = "udid";
    /**
     * Read from sysfs. When the file can't be read, getMaxFreq returns null.
     */
    private static final String MAX_FREQ_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

    private static DeviceUtils sDeviceUtils;

    public static DeviceUtils getInstance() {
        if (sDeviceUtils == null) {
            sDeviceUtils = new DeviceUtils();
        }

        return sDeviceUtils;
    }

    private Context getContext() {
        return InternalContext.getInstance().getApplicationContext();
    }

    /**
     * ANDROID_ID, or where the device gives none a random UUID made once and kept in the
     * preferences, so the id is stable for the install.
     */
    public synchronized String getUdid() {
        String udid = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is present it is used, and the stored UUID is never consulted.
        if (udid != null)
            return udid;

        SharedPreferences preferences = SharedUtil.getPreferences();
        udid = preferences.getString(UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            // apply writes to disk later, but the in-memory preferences already hold the value for
            // the next call.
            preferences.edit().putString(UDID, udid).apply();
        }

        return udid;
    }

    public String getDisplayInfo() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Width by height in pixels, for example "1080x2400", in the current orientation.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * cpu0's maximum frequency in kHz, null when unreadable.
     */
    public String getMaxFreq() {
        try (BufferedReader reader = new BufferedReader(new FileReader(MAX_FREQ_PATH))) {
            String line = reader.readLine();
            // Trimmed to drop the line end; an empty file gives null.
            return (line == null) ? null : line.trim();
        } catch (IOException e) {
            return null;
        }
    }

    public long getTotalMem() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // Total memory in bytes, as the system reports it.
        return memoryInfo.totalMem;
    }

    public int getCpuCores() {
        // The cores available to the VM right now, which can be fewer than the device has.
        return Runtime.getRuntime().availableProcessors();
    }
}
