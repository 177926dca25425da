/*
 * Static entry points that Unity calls to drive ObterexAccount, plus a delegate that turns each
 * account event into a UnitySendMessage. setGameObject must run first, because it captures both
 * the activity used to post every action to the UI thread and the object name every reply targets.
 * openSession installs a fresh AccountDelegate before opening the session, so events reach Unity
 * only after openSession has run. Methods that take an int account type map it through a fixed
 * name table and then convert the name with ObterexAccountType.fromString.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.utils.ContextUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static bridge from Unity to ObterexAccount; results go back to Unity as messages to the object
 * named by setGameObject.
 */
public class ObterexAccountWrapper {

    /**
     * Captured by setGameObject and null until then, so every method that posts to the UI thread
     * needs setGameObject called first.
     */
    private static Activity activity;

    /**
     * Each callback turns its argument into a string payload and sends it under a fixed method
     * name; sessions and errors are sent as JSON from toJsonString.
     */
    static class AccountDelegate implements ObterexAccount.Delegate {
        @Override
        public void onOpenSession(boolean isUserLoggedIn) {
            // The flag is wrapped in a one-field JSON object, so the Unity side parses JSON here
            // as well and not a bare boolean.
            String resp;
            if (isUserLoggedIn) {
                resp = "{\"is_logged_in\":true}";
            } else {
                resp = "{\"is_logged_in\":false}";
            }
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountOpenSession", resp);
        }

        @Override
        public void onLoginSuccess(ObterexSession session) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginSuccess", session.toJsonString());
        }

        @Override
        public void onLoginError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
        }

        @Override
        public void onLogout() {
            // Logout carries no data, so the payload is an empty string.
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLogout", "");
        }

        @Override
        public void onBindAccountSuccess(ObterexSession session) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountBindAccountSuccess", session.toJsonString());
        }

        @Override
        public void onBindAccountError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountBindAccountError", error.toJsonString());
        }

        @Override
        public void onUnbindAccountSuccess(ObterexSession session) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountUnbindAccountSuccess", session.toJsonString());
        }

        @Override
        public void onUnbindAccountError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountUnbindAccountError", error.toJsonString());
        }

        @Override
        public void onResetPasswordPending(String email) {
            // A pending reset is reported under the success method name, with the raw email rather
            // than JSON as the payload.
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountResetPasswordSuccess", email);
        }

        @Override
        public void onResetPasswordError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountResetPasswordError", error.toJsonString());
        }

        @Override
        public void onCloseUserCenter() {
            // The session is read from ObterexAccount when the user center closes, so Unity gets
            // whatever session the account holds at that moment.
            ObterexSession session = ObterexAccount.getInstance().getSession();
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountCloseUserCenter", session.toJsonString());
        }

        @Override
        public void onBindSocialInfo(List<String> list) {

        }
    }

    private static String getAccountTypeFromInt(int type) {
        // The index is the Unity-side int, for example 2 gives "facebook" and 5 gives
        // "googleplus". A value outside 0 to 5 throws ArrayIndexOutOfBoundsException inside the
        // posted runnable.
        String[] accountTypeDesc = {"express", "email", "facebook", "vk", "wechat", "googleplus"};
        return accountTypeDesc[type];
    }

    /**
     * Name of the Unity object that receives every message from AccountDelegate; null until
     * setGameObject is called.
     */
    private static String gameObject;

    public static void setGameObject(String name) {
        activity = ContextUtils.getCurrentActivity();
        gameObject = name;
    }

    public static void openSession() {
        // The work is posted to the activity's UI thread, so this method returns before the
        // session is actually opened.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The delegate is set before openSession so the first session result already
                // reaches Unity; each call replaces any earlier delegate with a new one.
                ObterexAccount.getInstance().setDelegate(new AccountDelegate());
                ObterexAccount.getInstance().openSession();
            }
        });
    }

    /**
     * Unlike the other calls, this one is answered at once on the caller's thread with no
     * UI-thread hop.
     */
    public static boolean isUserLoggedIn() {
        return ObterexAccount.getInstance().isUserLoggedIn();
    }

    public static void login() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().login();
            }
        });
    }

    public static void login(final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // type is final so the runnable can read it later; for example, 1 maps to "email"
                // before conversion.
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().login(accountType);
            }
        });
    }

    public static void loginWithEmail(final String email, final String password) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Credentials reach ObterexAccount as an options map under the keys email and
                // password.
                Map<String, String> options = new HashMap<String, String>();
                options.put("email", email);
                options.put("password", password);
                ObterexAccount.getInstance().login(ObterexAccountType.Email, options);
            }
        });
    }

    public static void createNewExpressAccount() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().createNewExpressAccount();
            }
        });
    }

    public static void registerWithEmail(final String email, final String password) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().register(email, password);
            }
        });
    }

    public static void resetPassword(final String email) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().resetPassword(email);
            }
        });
    }

    public static void logout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().logout();
            }
        });
    }

    public static void bind() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().bind();
            }
        });
    }

    public static void bind(final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().bind(accountType);
            }
        });
    }

    public static void unbind(final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().unbind(accountType);
            }
        });
    }

    public static void unbind(final int type, final String platformIdOrEmail) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                // The id or email is passed through unchanged next to the mapped account type.
                ObterexAccount.getInstance().unbind(accountType, platformIdOrEmail);
            }
        });
    }

    public static void showUserCenter() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().showUserCenter();
            }
        });
    }
}
