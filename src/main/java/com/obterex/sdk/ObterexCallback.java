package com.obterex.sdk;

import org.json.JSONObject;

/**
 * The answer of an asynchronous SDK call.
 */
public interface ObterexCallback {

    void onSuccess(JSONObject result);

    void onError(ObterexError error);
}
