package com.obterex.sdk.bi.events;

/**
 * The core "new_user" event.
 */
public class BiKpiNewUserEvent extends BiBaseEvent {

    public BiKpiNewUserEvent() {
        super("new_user", EventTag.Core);
    }
}
