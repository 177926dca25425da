/*
 * Stand-in for the Adjust SDK's event (an ad-attribution service, not rebuilt): carries the
 * event token that Adjust.trackEvent records.
 */
package com.adjust.sdk;

public class AdjustEvent {
    private final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public String getEventToken() {
        return eventToken;
    }
}
