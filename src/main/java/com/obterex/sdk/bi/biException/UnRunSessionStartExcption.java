package com.obterex.sdk.bi.biException;

/**
 * Thrown when a Core BI event other than "new_user" is made before the BI session has started.
 */
public class UnRunSessionStartExcption extends RuntimeException {

    public UnRunSessionStartExcption() {
        super("A core BI event was made before startGameServer started the session");
    }
}
