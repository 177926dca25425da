/*
 * Holds the enabled modules keyed by name and fans every lifecycle, referral, user and payment
 * hook out to each of them. As a LinkedHashMap, it iterates in insertion order, so modules receive
 * each hook in the order they were enabled. Putting an existing name again replaces that module
 * but keeps its original place in the order.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The enabled modules by name, in the order they were enabled; each hook is forwarded to every
 * one of them.
 */
public class EnabledModules extends LinkedHashMap<String, BaseModule> {

    public void onStart() {
        for (BaseModule module : values()) module.onStart();
    }

    public void onResume() {
        for (BaseModule module : values()) module.onResume();
    }

    public void onPause() {
        for (BaseModule module : values()) module.onPause();
    }

    public void onStop() {
        for (BaseModule module : values()) module.onStop();
    }

    public void onDestroy() {
        for (BaseModule module : values()) module.onDestroy();
    }

    /**
     * Every module sees every activity result, so each one must check requestCode to pick out its
     * own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseModule module : values()) module.onActivityResult(requestCode, resultCode, data);
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (BaseModule module : values()) module.onInstallReferrerReceiver(context, intent);
    }

    public void onNewUser(String uid) {
        for (BaseModule module : values()) module.onNewUser(uid);
    }

    public void onUserLogin(String uid) {
        for (BaseModule module : values()) module.onUserLogin(uid);
    }

    public void onUserLogout() {
        for (BaseModule module : values()) module.onUserLogout();
    }

    /**
     * The same map instance is passed to each module in turn.
     */
    public void onUserInfoUpdate(Map<String, String> userInfo) {
        for (BaseModule module : values()) module.onUserInfoUpdate(userInfo);
    }

    /**
     * All five arguments, including error, reach every module unchanged.
     */
    public void onPayment(String productName, String productId, String orderId, JSONObject params,
                          JSONObject error) {
        for (BaseModule module : values()) {
            module.onPayment(productName, productId, orderId, params, error);
        }
    }
}
