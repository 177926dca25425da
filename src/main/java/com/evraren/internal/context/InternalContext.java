package com.evraren.internal.context;

import android.content.Context;

/**
 * Holds the application context that the SDK's classes read their preferences, files and
 * services through.
 */
public class InternalContext {
    private static InternalContext sInstance = null;
    private Context mContext = null;

    private InternalContext() {
    }

    public static synchronized InternalContext getInstance() {
        if (sInstance == null) {
            sInstance = new InternalContext();
        }
        return sInstance;
    }

    public void setApplicationContext(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
