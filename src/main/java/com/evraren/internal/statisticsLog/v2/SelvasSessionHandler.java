package com.evraren.internal.statisticsLog.v2;

import com.evraren.internal.util.SharedUtil;

import java.util.UUID;

/**
 * The statistics session: it starts with the first screen, goes on across stops shorter than
 * SESSION_TIMEOUT, and ends with stopSession(true) or when the device id changes.
 */
public class SelvasSessionHandler {
    private static final long SESSION_TIMEOUT = 30 * 60 * 1000;
    private static SelvasSessionHandler sInstance = null;
    private String mSessionId = null;
    private boolean mIsSetSessionId = false;

    private SelvasSessionHandler() {
    }

    public static synchronized SelvasSessionHandler getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasSessionHandler();
        }
        return sInstance;
    }

    public synchronized void startSession() {
        long lastStop = SharedUtil.getInstance().getLastOnStopTime();
        if (lastStop > 0 && System.currentTimeMillis() - lastStop > SESSION_TIMEOUT) {
            resetSession();
        }
        getSessionId();
    }

    public synchronized void stopSession(boolean isFinish) {
        SharedUtil.getInstance().putLastOnStopTime();
        if (isFinish) {
            mSessionId = null;
        }
    }

    public synchronized String getSessionId() {
        if (mSessionId == null || mIsSetSessionId) {
            resetSession();
        }
        return mSessionId;
    }

    private synchronized void resetSession() {
        mSessionId = UUID.randomUUID().toString();
        mIsSetSessionId = false;
    }

    /**
     * With true, the next session id asked for is a new one.
     */
    public synchronized void isSetSessionId(boolean isSet) {
        mIsSetSessionId = isSet;
    }
}
