/*
 * Keeps crash log entries as a JSON array in memory, loaded from SharedUtil's persisted text when
 * the instance is built, or empty if that text does not parse. cachedCrashLog appends an entry,
 * persists the whole array and then calls sendCrashLog. sendCrashLog lets only one send run at a
 * time, using the mIsSendingLogs flag under the mSync monitor. It posts the array to a crash
 * endpoint, and the response callback clears the flag and wakes waiting callers. The callback
 * removes the sent entries only when the server answers 200.
 */
package com.evraren.internal.statisticsLog.v2;

import com.evraren.api.Constants;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasCrashLog {

    private static String TAG = "CrashLog";
    private static SelvasCrashLog sInstance = null;
    /**
     * Pending entries, oldest first. After each change the persisted copy is rewritten to match,
     * so entries survive a restart until a 200 response removes them.
     */
    private JSONArray mCrashLogs = null;
    private String mSync = null;
    /**
     * Set when a send starts and cleared by the early return or by the response callback; read and
     * written under mSync, and waiters in sendCrashLog loop on it.
     */
    private boolean mIsSendingLogs = false;

    private SelvasCrashLog() {
        mSync = "sync";
        try {
            mCrashLogs = new JSONArray(SharedUtil.getInstance().getCrashLog());
        } catch (JSONException e) {
            mCrashLogs = new JSONArray();
        }
    }

    /**
     * Builds the instance on the first call, and that is when the persisted logs are loaded; later
     * calls return the same object.
     */
    public static SelvasCrashLog getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasCrashLog();
        }
        return sInstance;
    }

    /**
     * Rebuilds the array with only its JSONObject elements, keeping their order; for example
     * [{"a":1}, "x", {"b":2}] becomes [{"a":1}, {"b":2}]. The sentCount taken after this call then
     * counts only real entries.
     */
    private void removeNonObjectLogs() {
        JSONArray copy = mCrashLogs;
        mCrashLogs = new JSONArray();

        for (int i = 0; i < copy.length(); i++) {
            JSONObject jsonObject = copy.optJSONObject(i);
            if (jsonObject != null) {
                mCrashLogs.put(jsonObject);
            }
        }
    }

    public void sendCrashLog() {
        SelvasLog.d(TAG, "[sendCrashLog]");
        synchronized (mSync) {
            // Waits while another send is in flight; the response callback's notifyAll wakes it.
            // An interrupt is ignored and the flag is checked again.
            while (mIsSendingLogs) {
                try {
                    mSync.wait();
                } catch (InterruptedException e) {
                }
            }
            mIsSendingLogs = true;
            try {
                // With nothing cached, no request is made and the flag is cleared at once.
                if (mCrashLogs.length() < 1) {
                    mIsSendingLogs = false;
                    SelvasLog.d("SelvasCrashLog", "[sendCrashLog] return, mCrashLogs : " + mCrashLogs);
                    return;
                } else {
                    removeNonObjectLogs();
                }
                JSONObject jo = new JSONObject();
                JSONObject joRequest = new JSONObject();

                // The batch is a copy: logs cached while it is in flight are not part of it.
                final int sentCount = mCrashLogs.length();
                jo.put("logs", new JSONArray(mCrashLogs.toString()));
                jo.put("client_timestamp", SelvasStatisticsV2Log.getFixedServerTime(System.currentTimeMillis()));

                // The first matching Constants flag picks a fixed endpoint. Otherwise the URL
                // comes from the client statistics URL, for example
                // ".../statistics/v1/3/logs/client" becomes ".../statistics/v1/3/logs/crash";
                // String.valueOf turns a null domain into the text "null".
                String HUB_STAT_CRASH_LOG_URL = "";
                if (Constants.getInstance().isFrAPI2()) {
                    HUB_STAT_CRASH_LOG_URL = "https://stats-a.example/statistics/v1/3/logs/crash";
                } else if (Constants.getInstance().isBMLive()) {
                    HUB_STAT_CRASH_LOG_URL = "https://stats-b.example/statistics/v1/3/logs/crash";
                } else if (Constants.getInstance().isHubAPI2()) {
                    HUB_STAT_CRASH_LOG_URL = "https://stats-c.example/statistics/v1/3/logs/crash";
                } else {
                    HUB_STAT_CRASH_LOG_URL = String.valueOf(SelvasStatisticsV2.getHubStatDomain()).replace("/logs/client", "/logs/crash");
                }
                joRequest.put("object", Constants.ApiURL.CRASH_LOG_URL);
                joRequest.put("url", HUB_STAT_CRASH_LOG_URL);
                joRequest.put("method", "POST");
                joRequest.put("isAttachToken", false);
                joRequest.put("argument", jo);

                RequestHandler.getInstance().request(joRequest, new ResponseListener() {
                    @Override
                    public void onResponse(String elapsedTime, String method, int resultCode, String result) {
                        // Only a 200 drops the sent logs, in memory and persisted; logs cached since
                        // stay. Any other code keeps them all for the next send.
                        synchronized (mSync) {
                            // 결과가 성공했을경우 크래시 로그 삭제 //
                            if (resultCode == HttpURLConnection.HTTP_OK) {
                                // Removes exactly the sent entries from the head. If 3 were sent
                                // and 2 were cached meanwhile, the array holds 5, and three
                                // remove(0) calls leave the 2 new ones, which are then persisted.
                                for (int i = 0; i < sentCount; i++) {
                                    mCrashLogs.remove(0);
                                }
                                SharedUtil.getInstance().putCrashLog(mCrashLogs.toString());
                            }
                            mIsSendingLogs = false;
                            mSync.notifyAll();
                        }
                    }
                });
            } catch (JSONException e) {
                return;
            }
        }
    }

    /**
     * Only writes its four arguments to the debug log; nothing is cached or sent.
     */
    public void buglyCrashLog(int crashType, String errorType, String errorMessage, String errorStack) {
        SelvasLog.d(TAG, "var1 : " + crashType + ", var2 : " + errorType + ", var3 : " + errorMessage + ", var4 : " + errorStack);
    }

    /**
     * Builds a CRASH-type entry through the V2 log builder and stores the given text under "log".
     * The array is persisted before sending, so the entry is kept if the send fails. The
     * sendCrashLog call may block while an earlier send is in flight. If a JSONException occurs,
     * the entry is dropped without notice.
     */
    void cachedCrashLog(String log) {
        JSONObject jo = null;
        try {
            jo = new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Crash.CRASH).build().getLog();
            jo.put("log", log);
            mCrashLogs.put(jo);
            SharedUtil.getInstance().putCrashLog(mCrashLogs.toString());

            // 크래시 로그 전송 //
            sendCrashLog();

        } catch (JSONException e) {
        }
    }
}
