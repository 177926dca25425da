package com.obterex.sdk.caffeine;

import org.json.JSONObject;

/**
 * An adapter of the Caffeine module, found by name from the module's "adapters" list.
 */
public abstract class BaseCaffeineHelper {

    public abstract void initialize(JSONObject adapterConfig) throws Exception;

    public void onStart() {}

    public void onUserLogin(String userId) {}
}
