package com.obterex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The errors the SDK reports, each with a code and a message.
 */
public enum ObterexError {
    SdkNotInstall(1001, "The SDK is not installed: the config document is not in a well format"),
    FailedToConnectConfigServer(1002, "Failed to connect to the config server"),
    InvalidConfigDocument(1003, "The config server did not answer with a config document"),
    ReflectionError(1004, "The API does not exist or its module is not enabled");

    private final int errorCode;
    private final String errorMsg;

    ObterexError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", errorCode);
            json.put("msg", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
