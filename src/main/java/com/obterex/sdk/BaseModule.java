package com.obterex.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A module that the config document names. ObterexSdk finds it by name, initializes it with its
 * part of the document, and forwards the lifecycle and user hooks to it; each hook does nothing
 * unless the module overrides it.
 */
public abstract class BaseModule {
    protected JSONObject moduleConfig;
    protected boolean moduleInitialized = false;

    public abstract void initialize(JSONObject config) throws Exception;

    public abstract boolean isUserLoginRequired();

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    /**
     * A helper is enabled when the module's config lists it under "adapters".
     */
    public boolean isHelperEnabled(String helperName) {
        JSONArray adapters = moduleConfig == null ? null : moduleConfig.optJSONArray("adapters");
        for (int i = 0; adapters != null && i < adapters.length(); i++) {
            if (adapters.optString(i).equalsIgnoreCase(helperName)) {
                return true;
            }
        }
        return false;
    }

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onInstallReferrerReceiver(Context context, Intent intent) {}

    public void onNewUser(String uid) {}

    public void onUserLogin(String uid) {}

    public void onUserLogout() {}

    public void onUserInfoUpdate(Map<String, String> userInfoMap) {}

    public void onPayment(String productName, String productId, String orderId, JSONObject params,
                          JSONObject error) {}
}
