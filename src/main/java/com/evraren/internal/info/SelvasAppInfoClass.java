/*
 * Reads the app's version name from the package manager, and two manifest meta-data strings
 * through Util.getMetaStringData. All three use the context that InternalContext holds.
 */
package com.evraren.internal.info;

import android.content.Context;
import android.content.pm.PackageManager;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.Util;

/**
 * The app's version and the ids that its manifest meta-data gives.
 */
public class SelvasAppInfoClass {

    private static SelvasAppInfoClass sSelvasAppInfoClass;

    public static SelvasAppInfoClass getInstance() {
        if (sSelvasAppInfoClass == null) {
            sSelvasAppInfoClass = new SelvasAppInfoClass();
        }

        return sSelvasAppInfoClass;
    }

    public String getAppVersion() {
        Context context = InternalContext.getInstance().getApplicationContext();
        try {
            // Needs the application context set first. The meta-data getters below return null
            // without it instead.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing entry for the app's own package gives null rather than an exception.
            return null;
        }
    }

    public String getGameClientId() {
        // Null when the manifest lacks the key or the context is not yet set.
        return Util.getMetaStringData(InternalContext.getInstance().getApplicationContext(),
                "com.evraren.clientId");
    }

    public String getStoreType() {
        return Util.getMetaStringData(InternalContext.getInstance().getApplicationContext(),
                "com.evraren.storeType");
    }
}
