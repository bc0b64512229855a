/*
 * Stores the application context in a lazily made singleton. Every helper in the module reads the
 * context from here, so their calls see null until setApplicationContext has run.
 */
package com.evraren.internal.context;

import android.content.Context;

/**
 * Holds the application context that the app hands over first, before any other call.
 */
public class InternalContext {

    private static InternalContext sInternalContext;
    private Context mApplicationContext;

    public static InternalContext getInstance() {
        if (sInternalContext == null) {
            sInternalContext = new InternalContext();
        }

        return sInternalContext;
    }

    public void setApplicationContext(Context context) {
        // Keeps the application context rather than the one passed in, which avoids holding an
        // Activity. A null argument throws here.
        mApplicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
