/*
 * Stand-in for the Adjust SDK (an ad-attribution service, not rebuilt): it records the events
 * tracked and gives this install one Adjust id; it reports nothing anywhere.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Adjust {

    /** The tokens of the events tracked, in order. */
    public static final List<String> trackedEvents = new ArrayList<String>();

    private static String adid;

    public static synchronized void trackEvent(AdjustEvent event) {
        trackedEvents.add(event.getEventToken());
    }

    public static synchronized String getAdid() {
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        return adid;
    }
}
