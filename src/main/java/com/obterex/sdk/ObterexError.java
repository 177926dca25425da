/*
 * Fixed list of SDK errors, each pairing a numeric code with a message. The 1000s cover install,
 * config and reflection failures; the 2000s cover the account server and account actions. The code
 * is exposed only through toJsonString, the message through getErrorMsg.
 */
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
    ReflectionError(1004, "The API does not exist or its module is not enabled"),
    FailedToConnectPassportServer(2001, "Failed to connect to the account server"),
    AccountNotLoggedIn(2002, "No user is logged in"),
    AccountEmailAndPasswordRequired(2003, "An email and a password are required"),
    AccountEmailTaken(2004, "The email is already taken"),
    AccountUnknownEmail(2005, "No account has this email"),
    AccountWrongPassword(2006, "The password is wrong"),
    AccountEmailNotBound(2007, "The email is not bound to this account"),
    AccountBindCanceled(2008, "Binding was canceled"),
    AccountPlatformNotAvailable(2009, "This account platform is not available in this build");

    private final int errorCode;
    private final String errorMsg;

    ObterexError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Builds {"code":…,"msg":…}. For example, AccountWrongPassword gives {"code":2006,"msg":"The
     * password is wrong"}. The catch only prints the trace, so the object filled so far is still
     * returned.
     */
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
