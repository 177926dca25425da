/*
 * Builds the core "session_start" BI event, which adds no properties of its own.
 */
package com.obterex.sdk.bi.events;

/**
 * The core "session_start" event.
 */
public class BiKpiSessionStartEvent extends BiBaseEvent {

    public BiKpiSessionStartEvent() {
        super("session_start", EventTag.Core);
    }
}
