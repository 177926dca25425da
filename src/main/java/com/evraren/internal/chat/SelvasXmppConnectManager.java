/*
 * Keeps one shared XMPP chat connection and logs the current user into it. A connect call goes to
 * xmppConnectLoginManage, which either logs in on an open connection, opens a TLS-required TCP
 * connection to a known domain and port, or first fetches them with an HTTP request. The
 * connection listener's connected callback then runs loginXmpp, and its authenticated callback
 * answers the pending response listener. Any failure goes through tryRepeastReconnect, which
 * schedules another pass on a timer thread after five seconds until the retry count reaches
 * MAX_RETRY. The flags and counters are shared between these callbacks, the timer and callers, and
 * the SelvasChat objects in mChatMap are told of drops and reconnects.
 */
package com.evraren.internal.chat;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasXmppConnectManager {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SelvasXmppConnectManager sInstance = null;
    final String TAG = "SelvasXmppConnectManager";
    
    /**
     * Replaced by a new connection on each connectXmpp call; while it is null, isConnected and
     * isAuthenticated both report false.
     */
    XMPPConnection               mXmppConnection                = null;
    ConnectionConfiguration      mConnectionConfiguration       = null;
    /**
     * Holds the listener of the pending connect or disconnect; answerConnectListener clears it, so
     * a later call cannot answer it again.
     */
    Selvas.SelvasResponseListener mConnectListener               = null;
    /**
     * Group chats keyed by thread id; disconnect leaves every joined room and empties the map.
     */
    HashMap<String, MultiUserChat> mMultiUserChatMap            = null;
    /**
     * Stays null until getSelvasChatClass first runs, which is why each callback checks it for
     * null before iterating.
     */
    HashMap<String, SelvasChat>    mChatMap                     = null;
    /**
     * The domain and port are cached after the first successful lookup, and a port of -1 means the
     * lookup is still needed.
     */
    String                       mXmppDomain                    = null;
    int                          mXmppPort                      = -1;
    String                       mIdPw                          = null;
    final static int MAX_RETRY = 5;

    /**
     * Starts at 1, so a fresh manager allows four retries: isRetryConnect raises it 1→2→3→4→5, and
     * at 5 it refuses. After a login it is reset to 0, which allows five retries instead.
     */
    private int mTryConnectionCount = 1;
    /**
     * Set when the connection drops on an error, so the next successful login tells each chat
     * onReconnected.
     */
    private boolean mIsDisconnectedOnError = false;
    /**
     * Guards against overlapping attempts; it is cleared on close, on login, on final failure and
     * just before a timed retry.
     */
    private boolean mIsConnecting = false;
    private boolean mIsRepeatRetry = true;

    private ConnectionListener mXmppConnectionListener = new ConnectionListener() {
        @Override public void connected(XMPPConnection connection) {
            SelvasLog.d(TAG, "connected");
            // Login starts as soon as the socket connects, so connectXmpp never calls loginXmpp
            // itself.
            loginXmpp();
        }

        @Override public void authenticated(XMPPConnection connection) {
            SelvasLog.d(TAG, "[authenticated] mIsDisconnectedOnError : " + mIsDisconnectedOnError);
            // Reset so that a later failure gets a full set of retries again.
            mTryConnectionCount = 0;
            mIsConnecting = false;

            if(mIsDisconnectedOnError && mChatMap != null) {
                for(String key : mChatMap.keySet())
                    mChatMap.get(key).onReconnected();
            }
            mIsDisconnectedOnError = false;
            answerConnectListener(true);
        }

        @Override public void connectionClosed() {
            SelvasLog.d(TAG, "connectionClosed");
            // A normal close leaves mIsDisconnectedOnError unset, so chats get no onReconnected
            // after the next login.
            mIsConnecting = false;
        }

        @Override public void connectionClosedOnError(Exception error) {
            SelvasLog.d(TAG, "connectionClosedOnError");
            mIsDisconnectedOnError = true;
            mIsConnecting = false;
            if(mChatMap != null) {
                for(String key : mChatMap.keySet())
                    mChatMap.get(key).onDisconnectedXmpp();
            }
        }

        // The reconnection callbacks only log; retrying is driven by tryRepeastReconnect instead.
        @Override public void reconnectingIn(int seconds) {
            SelvasLog.d(TAG, "reconnectingIn");
        }

        @Override public void reconnectionFailed(Exception error) {
            SelvasLog.d(TAG, "reconnectionFailed");
        }

        @Override public void reconnectionSuccessful() {
            SelvasLog.d(TAG, "reconnectionSuccessful");
        }
    };

    public static SelvasXmppConnectManager getInstance() {
        if(sInstance == null)
            sInstance = new SelvasXmppConnectManager();
        return sInstance;
    }

    private SelvasXmppConnectManager() {
        mMultiUserChatMap = new HashMap<String, MultiUserChat>();
    }

    public MultiUserChat getMultiUserChat(String threadId) {
        // A null thread id returns null without touching the map.
        if(threadId == null) return null;
        return mMultiUserChatMap.get(threadId);
    }

    public void setMultiUserChat(String threadId, MultiUserChat multiUserChat) {
        mMultiUserChatMap.put(threadId, multiUserChat);
    }

    public void connect(Selvas.SelvasResponseListener listener) {
        // Defaults to retrying failed attempts.
        connect(true, listener);
    }

    public void connect(boolean isRepeat, Selvas.SelvasResponseListener listener) {
        SelvasLog.d(TAG, "connect : " + isAuthenticated());
        // When the user is already authenticated or has no user id, the listener is neither stored
        // nor called.
        if(!isAuthenticated()) {
            String userId = SelvasUserInfoClass.getInstance().getUserId();
            if(userId != null && userId.length() > 0) {
                // Replaces any listener still pending from an earlier connect.
                mConnectListener = listener;
                xmppConnectLoginManage(isRepeat);
            }
        }
    }

    private boolean isConnected() {
        return mXmppConnection != null && mXmppConnection.isConnected();
    }

    public boolean isAuthenticated() {
        if(mXmppConnection != null)
            return mXmppConnection.isAuthenticated();
        return false;
    }

    public void disconnect(Selvas.SelvasResponseListener listener) {
        mConnectListener = listener;

        // When not connected, the room and chat maps are left untouched and only the listener is
        // answered.
        if(isConnected()) {
            if(mMultiUserChatMap != null){
                for(String key : mMultiUserChatMap.keySet()){
                    MultiUserChat muc = mMultiUserChatMap.get(key);
                    try {
                        if(muc.isJoined())
                            muc.leave();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared after the loop rather than removed inside it, because removing from a
                // HashMap during keySet iteration throws ConcurrentModificationException.
                mMultiUserChatMap.clear();
            }

            if(mChatMap != null)
                mChatMap.clear();

            try {
                mXmppConnection.disconnect();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
        // Answers success whether or not a connection existed.
        answerConnectListener(true);
    }

    public void xmppConnectLoginManage(boolean isRepeat) {
        SelvasLog.d(TAG, "[xmppConnectLoginManage] isRepeat : " + isRepeat);

        // Returns early when an attempt is already running or the login already succeeded.
        if(mIsConnecting || isAuthenticated())
            return;
        mIsConnecting = true;

        // Stored so that timed retries keep the same retry policy.
        mIsRepeatRetry = isRepeat;
        if(isConnected())
            loginXmpp();
        else if(mXmppDomain != null && mXmppPort > -1)
            connectXmpp();
        else
            getXmppDomainPort(isRepeat);
    }

    private void connectXmpp() {
        SelvasLog.d(TAG, "[connectXmppServer] mTryConnectionCount : " + mTryConnectionCount);

        // Smack's Android setup runs with the application context before each new connection is
        // built.
        SmackAndroid.init(InternalContext.getInstance().getApplicationContext());
        mConnectionConfiguration = new ConnectionConfiguration(mXmppDomain, mXmppPort);
        mConnectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        mXmppConnection = new XMPPTCPConnection(mConnectionConfiguration);
        // The listener is added before connect so that the connected callback can start the login.
        mXmppConnection.addConnectionListener(mXmppConnectionListener);

        try {
            mXmppConnection.connect();
        } catch (SmackException e) {
            e.printStackTrace();
            tryRepeastReconnect();
        } catch (IOException e) {
            e.printStackTrace();
            tryRepeastReconnect();
        } catch (XMPPException e) {
            e.printStackTrace();
            tryRepeastReconnect();
        }
    }

    private void loginXmpp() {
        try {
            // The same value serves as account name and password
            mIdPw = "i" + SelvasAppInfoClass.getInstance().getGameClientId() +
                    SelvasUserInfoClass.getInstance().getUserId();
            SelvasLog.d(TAG, "[loginXmpp] logging in");
            // An account is created on every login; if the server rejects it with an error whose
            // message is "conflict", the catch below logs in anyway.
            AccountManager.getInstance(mXmppConnection).createAccount(mIdPw, mIdPw);
            mXmppConnection.login(mIdPw, mIdPw, "EvraRenChat");
        } catch (SmackException e) {
            e.printStackTrace();
            tryRepeastReconnect();
        } catch (IOException e) {
            e.printStackTrace();
            tryRepeastReconnect();
        } catch (XMPPException e) {
            e.printStackTrace();
            if ("conflict".equalsIgnoreCase(e.getMessage())) {
                SelvasLog.d(TAG, "conflict");
                try {
                    mXmppConnection.login(mIdPw, mIdPw, "EvraRenChat");
                } catch (SaslException e1) {
                    e1.printStackTrace();
                    tryRepeastReconnect();
                } catch (XMPPException e1) {
                    e1.printStackTrace();
                    tryRepeastReconnect();
                } catch (SmackException e1) {
                    e1.printStackTrace();
                    tryRepeastReconnect();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    tryRepeastReconnect();
                }
            } else if (e.getMessage().contains("not-authorized")) {
                // disconnect(null) would drop the listener that waits for this connect
                Selvas.SelvasResponseListener listener = mConnectListener;
                // disconnect answers the null listener, so nothing is called; it also leaves the
                // rooms and clears the chat map before the next attempt.
                disconnect(null);
                mConnectListener = listener;
                tryRepeastReconnect();
            } else {
                tryRepeastReconnect();
            }
        }
    }

    private void tryRepeastReconnect() {
        // isRetryConnect is called first and raises the count even when mIsRepeatRetry is false.
        if(isRetryConnect() && mIsRepeatRetry) {
            // Each retry uses its own Timer, which the task cancels so its thread ends after one
            // run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    // Cleared first because xmppConnectLoginManage returns at once while
                    // mIsConnecting is true.
                    mIsConnecting = false;
                    xmppConnectLoginManage(mIsRepeatRetry);
                }
            }, 5000);
        }
        else {
            // Final failure: the guard is released so a later connect can start, and the listener
            // gets the error.
            mIsConnecting = false;
            answerConnectListener(false);
        }
    }

    /**
     * Answers the listener of the last connect or disconnect, once.
     */
    private void answerConnectListener(boolean isSuccess) {
        // The listener is taken and cleared before it is called, so a callback that starts a new
        // connect sets a fresh listener instead of being answered twice.
        Selvas.SelvasResponseListener listener = mConnectListener;
        mConnectListener = null;
        if(listener == null)
            return;
        if(isSuccess)
            listener.onSuccess(200, 1000, new JSONObject());
        else
            listener.onError(600, 600, new JSONObject());
    }


    private boolean isRetryConnect() {
        SelvasLog.d(TAG, "[isRetryConnect] mTryConnectionCount : " + mTryConnectionCount);

        // Once the count reaches MAX_RETRY it stays there until a successful login resets it.
        if(mTryConnectionCount >= MAX_RETRY)
            return false;
        else {
            mTryConnectionCount++;
            return true;
        }
    }

    private void getXmppDomainPort(final boolean isRepetRetry) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The lookup is a plain GET to the timeline-domain URL, sent without the auth token.
            jsonObject.put("object", Constants.ApiURL.GET_TIMELINE_DOMAIN);
            jsonObject.put("method", "GET");
            jsonObject.put("isAttachToken", false);
        } catch (JSONException e) {}
        RequestHandler.getInstance().request(jsonObject, new ResponseListener() {
            @Override
            public void onResponse(String elapsedTime, String method, int statusCode, String response) {
                // Any status other than 200 counts as a failed attempt and goes through the retry
                // path.
                if(statusCode != HttpURLConnection.HTTP_OK)
                    tryRepeastReconnect();
                else {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing domain gives null and a missing port gives -1, so either one
                        // causes a retry; a port of 0 passes the check.
                        mXmppDomain = jsonObject.optString("domain", null);
                        mXmppPort = jsonObject.optInt("port", -1);
                        if(mXmppDomain != null && mXmppPort > -1)
                            connectXmpp();
                        else
                            tryRepeastReconnect();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        tryRepeastReconnect();
                    }
                }
            }
        });
    }

    /**
     * Builds the chat map on first use and returns one SelvasChat per key, so repeated calls with
     * the same key return the same object.
     */
    public SelvasChat getSelvasChatClass(String key) {
        if(mChatMap == null) mChatMap = new HashMap<String, SelvasChat>();
        // A null key is stored under a placeholder map key
        String mapKey = key;
        if(mapKey == null)
            mapKey = "selvashub!@#$%^&*()";

        SelvasChat chatClass = mChatMap.get(mapKey);
        if(chatClass == null) {
            // The chat is constructed with the key as given, so it still receives null, while only
            // the map uses the placeholder.
            chatClass = new SelvasChat(key);
            mChatMap.put(mapKey, chatClass);
        }

        return chatClass;
    }
}
