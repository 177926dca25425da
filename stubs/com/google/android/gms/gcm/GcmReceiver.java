/*
 * Stand-in for Google Play services' GCM receiver (not rebuilt here): startWakefulService
 * starts the service that the intent names (no wake lock is held on this host).
 */
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver {

    public static ComponentName startWakefulService(Context context, Intent intent) {
        return context.startService(intent);
    }
}
