/*
 * Signs players in and out, binds and unbinds an email, and resets passwords by POSTing form
 * actions through post. Each call maps the reply onto a PassportListener. Sign-in style replies go
 * through keepSession, which replaces the in-memory session and saves its JSON under KEY_SESSION.
 * restoreSession reads that back only while nothing is in memory, so openSession or login should
 * come before calls that need a session. setDelegate must be called first, since every path calls
 * the delegate without a null check.
 */
package com.obterex.sdk.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The account module: signs the player in and out through the Passport server at
 * RuntimeConstantsUtils.getPassportClientEndpoint() and keeps the session in LocalStorageUtils,
 * so that a later openSession finds it. Results reach the Delegate on the UI thread.
 */
public class ObterexAccount {
    private static final String LOG_TAG = "ObterexAccount";
    /**
     * Holds the session JSON written by keepSession; logout wipes it.
     */
    private static final String KEY_SESSION = "obterex_account_session";
    /**
     * Holds the express guest id. Logout leaves it in place; only createNewExpressAccount replaces
     * it.
     */
    private static final String KEY_GUEST_ID = "obterex_account_guest_id";

    public interface Delegate {
        void onOpenSession(boolean isUserLoggedIn);

        void onLoginSuccess(ObterexSession session);

        void onLoginError(ObterexError error);

        void onLogout();

        void onBindAccountSuccess(ObterexSession session);

        void onBindAccountError(ObterexError error);

        void onUnbindAccountSuccess(ObterexSession session);

        void onUnbindAccountError(ObterexError error);

        void onResetPasswordPending(String email);

        void onResetPasswordError(ObterexError error);

        void onCloseUserCenter();

        void onBindSocialInfo(List<String> list);
    }

    /** Receives the data of a successful answer, or the error. */
    private interface PassportListener {
        void onSuccess(JSONObject data);

        void onError(ObterexError error);
    }

    private static final ObterexAccount instance = new ObterexAccount();

    private Delegate delegate;
    /**
     * Null means signed out. It is set by keepSession or restoreSession and cleared by logout.
     */
    private ObterexSession session;

    public static ObterexAccount getInstance() {
        return instance;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public ObterexSession getSession() {
        return session;
    }

    public boolean isUserLoggedIn() {
        return session != null;
    }

    /**
     * Restores the saved session, if any, and tells the delegate whether there is one.
     */
    public void openSession() {
        restoreSession();
        // Reports only whether a session is now in memory; no server request is made.
        delegate.onOpenSession(session != null);
    }

    /**
     * Resumes the saved session, or else signs in with this device's express account.
     */
    public void login() {
        restoreSession();
        if (session != null) {
            delegate.onLoginSuccess(session);
        } else {
            // Falls back to express sign-in. It reuses the saved guest id, so repeated calls on
            // one device reach the same express account.
            login(ObterexAccountType.Express);
        }
    }

    public void login(ObterexAccountType type) {
        login(type, null);
    }

    /**
     * Express signs in with this device's guest id (an account is made on first use); email needs
     * the options "email" and "password".
     */
    public void login(ObterexAccountType type, Map<String, String> options) {
        if (type == ObterexAccountType.Express) {
            // guestId(false) reuses the saved id and makes and saves one only on first use.
            signIn(params("express_login", "guest_id", guestId(false)));
        } else if (type == ObterexAccountType.Email) {
            // A missing or empty email or password is rejected here without any request.
            if (options == null || isEmpty(options.get("email")) || isEmpty(options.get("password"))) {
                delegate.onLoginError(ObterexError.AccountEmailAndPasswordRequired);
                return;
            }
            signIn(params("email_login", "email", options.get("email"), "password", options.get("password")));
        } else {
            // Any other type, including null, is reported as not available.
            delegate.onLoginError(ObterexError.AccountPlatformNotAvailable);
        }
    }

    /** Signs in as a new express account, which this device keeps from then on. */
    public void createNewExpressAccount() {
        // guestId(true) saves the new id before the request is sent. Later express logins use it
        // even if this sign-in fails.
        signIn(params("express_login", "guest_id", guestId(true)));
    }

    public void register(String email, String password) {
        // A successful registration signs the player in, reporting through onLoginSuccess or
        // onLoginError like login.
        signIn(params("email_register", "email", email, "password", password));
    }

    public void resetPassword(final String email) {
        // Only the email is sent. onResetPasswordPending is called as soon as the server answers
        // with code 0.
        post(params("reset_password", "email", email), new PassportListener() {
            @Override
            public void onSuccess(JSONObject data) {
                delegate.onResetPasswordPending(email);
            }

            @Override
            public void onError(ObterexError error) {
                delegate.onResetPasswordError(error);
            }
        });
    }

    /**
     * Ends the session on the server and forgets it here, whatever the server answers.
     */
    public void logout() {
        // With no session nothing is sent, but the delegate still hears onLogout.
        if (session == null) {
            delegate.onLogout();
            return;
        }
        // The params are built first because they need the session key that the next line clears.
        Map<String, String> params = params("logout", "session_key", session.sessionKey);
        // Session and saved copy are dropped before the server answers, so isUserLoggedIn is false
        // at once. A failed request is only logged and still ends in onLogout.
        session = null;
        LocalStorageUtils.wipe(KEY_SESSION);
        post(params, new PassportListener() {
            @Override
            public void onSuccess(JSONObject data) {
                delegate.onLogout();
            }

            @Override
            public void onError(ObterexError error) {
                LogUtil.e(LOG_TAG, "logout: " + error.getErrorMsg());
                delegate.onLogout();
            }
        });
    }

    public void bind() {
        bind(ObterexAccountType.Email);
    }

    /**
     * Asks for an email and password in a dialog and binds them to the signed-in account.
     */
    public void bind(ObterexAccountType type) {
        if (session == null) {
            delegate.onBindAccountError(ObterexError.AccountNotLoggedIn);
            return;
        }
        if (type != ObterexAccountType.Email) {
            delegate.onBindAccountError(ObterexError.AccountPlatformNotAvailable);
            return;
        }
        // The dialog is built on ContextUtils' current activity.
        Activity activity = ContextUtils.getCurrentActivity();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText emailInput = new EditText(activity);
        emailInput.setHint("Email");
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText passwordInput = new EditText(activity);
        passwordInput.setHint("Password");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(emailInput);
        layout.addView(passwordInput);
        // setCancelable(false) means the dialog closes only through Bind or Cancel. Cancel reports
        // AccountBindCanceled, and Bind goes on to bindEmail.
        new AlertDialog.Builder(activity)
                .setTitle("Bind email")
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton("Bind", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are not checked here; empty ones go to the server as empty
                        // strings.
                        bindEmail(emailInput.getText().toString(), passwordInput.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.onBindAccountError(ObterexError.AccountBindCanceled);
                    }
                })
                .show();
    }

    private void bindEmail(String email, String password) {
        // Checked again because logout may have cleared the session while the dialog was open.
        if (session == null) {
            delegate.onBindAccountError(ObterexError.AccountNotLoggedIn);
            return;
        }
        post(params("bind_email", "session_key", session.sessionKey, "email", email, "password", password),
                new PassportListener() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // The reply's data replaces the saved session, so the account as the
                        // server now returns it is what is kept.
                        delegate.onBindAccountSuccess(keepSession(data));
                    }

                    @Override
                    public void onError(ObterexError error) {
                        delegate.onBindAccountError(error);
                    }
                });
    }

    public void unbind(ObterexAccountType type) {
        unbind(type, null);
    }

    /**
     * Unbinds the email from the signed-in account; a given email must be the one bound.
     */
    public void unbind(ObterexAccountType type, String platformIdOrEmail) {
        if (session == null) {
            delegate.onUnbindAccountError(ObterexError.AccountNotLoggedIn);
            return;
        }
        if (type != ObterexAccountType.Email) {
            delegate.onUnbindAccountError(ObterexError.AccountPlatformNotAvailable);
            return;
        }
        Map<String, String> params = params("unbind_email", "session_key", session.sessionKey);
        // Without an email only the session key is sent; a given email is added as an extra field.
        if (platformIdOrEmail != null) {
            params.put("email", platformIdOrEmail);
        }
        post(params, new PassportListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // As with binding, the reply becomes the new session and is saved.
                delegate.onUnbindAccountSuccess(keepSession(data));
            }

            @Override
            public void onError(ObterexError error) {
                delegate.onUnbindAccountError(error);
            }
        });
    }

    /**
     * Shows the session's user id, type and email; closing it tells the delegate.
     */
    public void showUserCenter() {
        // With no session nothing is shown and the delegate is not called.
        if (session == null) {
            LogUtil.e(LOG_TAG, "showUserCenter: no user logged in");
            return;
        }
        new AlertDialog.Builder(ContextUtils.getCurrentActivity())
                .setTitle("User center")
                .setMessage("User id: " + session.userId + "\nType: " + session.accountType
                        + "\nEmail: " + (session.email == null ? "-" : session.email))
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.onCloseUserCenter();
                    }
                })
                .show();
    }

    private void restoreSession() {
        String saved = LocalStorageUtils.retrieve(KEY_SESSION, null);
        // A session already in memory is never overwritten from storage. An unreadable saved value
        // is only logged and stays stored.
        if (session == null && saved != null) {
            try {
                session = ObterexSession.fromJson(new JSONObject(saved));
            } catch (JSONException e) {
                LogUtil.e(LOG_TAG, "saved session unreadable: " + e.getMessage());
            }
        }
    }

    private void signIn(Map<String, String> params) {
        post(params, new PassportListener() {
            @Override
            public void onSuccess(JSONObject data) {
                delegate.onLoginSuccess(keepSession(data));
            }

            @Override
            public void onError(ObterexError error) {
                delegate.onLoginError(error);
            }
        });
    }

    private ObterexSession keepSession(JSONObject data) {
        // The data comes from post, which passes an empty object when the reply has no "data". The
        // stored JSON is whatever toJsonString makes of the result.
        session = ObterexSession.fromJson(data);
        LocalStorageUtils.save(KEY_SESSION, session.toJsonString());
        return session;
    }

    /** This device's guest id for express accounts; a new one when asked or on first use. */
    private static String guestId(boolean renew) {
        // With renew the stored id is not read, so a fresh UUID is always made and saved.
        String guestId = renew ? null : LocalStorageUtils.retrieve(KEY_GUEST_ID, null);
        if (guestId == null) {
            guestId = UUID.randomUUID().toString();
            LocalStorageUtils.save(KEY_GUEST_ID, guestId);
        }
        return guestId;
    }

    private static Map<String, String> params(String action, String... keysAndValues) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", action);
        // Reads the arguments as key and value pairs, stops at an unpaired last key, and turns a
        // null value into "". For example, params("logout", "session_key", null) gives
        // {action=logout, session_key=""}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        }
        return params;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The error for a code that the Passport server answers. */
    private static ObterexError passportError(int code) {
        // Maps the server's codes 2 to 7 to account errors. Every other code, including -1 for a
        // reply without "code", becomes FailedToConnectPassportServer.
        switch (code) {
            case 2:
                return ObterexError.AccountNotLoggedIn;
            case 3:
                return ObterexError.AccountEmailTaken;
            case 4:
                return ObterexError.AccountUnknownEmail;
            case 5:
                return ObterexError.AccountWrongPassword;
            case 6:
                return ObterexError.AccountEmailNotBound;
            case 7:
                return ObterexError.AccountEmailAndPasswordRequired;
            default:
                return ObterexError.FailedToConnectPassportServer;
        }
    }

    /**
     * POSTs the form to the Passport server; an answer with a non-zero code, a body that is not
     * an answer or an unreachable server give the listener an error.
     */
    private static void post(final Map<String, String> params, final PassportListener listener) {
        StringRequest request = new StringRequest(Request.Method.POST,
                RuntimeConstantsUtils.getPassportClientEndpoint(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject answer;
                        try {
                            // A body that is not JSON is reported as a connection failure, not as
                            // an account error.
                            answer = new JSONObject(response);
                        } catch (JSONException e) {
                            listener.onError(ObterexError.FailedToConnectPassportServer);
                            return;
                        }
                        // Only code 0 counts as success. A missing code reads as -1, so
                        // {"msg":"x"} fails, and {"code":5} gives AccountWrongPassword.
                        if (answer.optInt("code", -1) == 0) {
                            JSONObject data = answer.optJSONObject("data");
                            // A missing "data" becomes an empty object, so listeners never receive
                            // null.
                            listener.onSuccess(data == null ? new JSONObject() : data);
                        } else {
                            listener.onError(passportError(answer.optInt("code", -1)));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this for network failures and HTTP error statuses; both are
                        // reported the same way.
                        LogUtil.e(LOG_TAG, "passport request failed: " + error);
                        listener.onError(ObterexError.FailedToConnectPassportServer);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these params as the POST body.
                return params;
            }
        };
        // Hands the request to NetworkUtils.add; the listener then runs from the request's Volley
        // callbacks.
        NetworkUtils.add(request);
    }
}
