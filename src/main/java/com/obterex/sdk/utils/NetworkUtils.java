/*
 * Creates the volley RequestQueue lazily on the first add, from the current activity's application
 * context, and reuses it for every later request. add is synchronized so that two first calls
 * cannot build two queues.
 */
package com.obterex.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one volley queue that the SDK's requests share.
 */
public class NetworkUtils {
    private static RequestQueue requestQueue;

    public static synchronized void add(Request<?> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(
                    ContextUtils.getCurrentActivity().getApplicationContext());
        }
        requestQueue.add(request);
    }
}
