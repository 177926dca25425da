/*
 * Builds the core "session_end" BI event, which adds no properties of its own.
 */
package com.obterex.sdk.bi.events;

/**
 * The core "session_end" event.
 */
public class BiKpiSessionEndEvent extends BiBaseEvent {

    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
    }
}
