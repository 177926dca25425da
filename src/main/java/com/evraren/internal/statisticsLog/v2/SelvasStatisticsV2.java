/*
 * Sends general statistics logs in batches. sendLog(log), running on a worker pool, appends the
 * log text and a comma to SelvasStatisticsCache, then schedules mSendCachedLogRunnable on a
 * one-thread scheduler. It schedules only when a stats URL is known and no send is in flight.
 * sendCachedLog wraps the cached text into a JSON array and posts it at most ten entries per
 * request. After a 200 it posts the remainder, and once everything is sent the cache's send file
 * is deleted. A failure writes the logs back to the cache and raises a failure count that delays
 * later sends; mIsSendingLogs and mSync keep sends one at a time.
 */
package com.evraren.internal.statisticsLog.v2;

import android.text.TextUtils;

import com.evraren.api.Constants;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.net.HttpURLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasStatisticsV2 {
    /**
     * Delay before a send when nothing has failed; each new log replaces the pending send, so logs
     * arriving within this window go in one request.
     */
    private final long DELAY_MILLIS = 100;
    /**
     * Largest number of entries posted in one request.
     */
    private final int MAX_LOG_COUNT = 10;
    private final Executor mExecutor;
    private String TAG = "SelvasStatisticsV2";
    private static SelvasStatisticsV2 sInstance = null;
    private final ScheduledThreadPoolExecutor mScheduledThreadPoolExecutor;
    /**
     * Consecutive failed sends; reset by a 200 or by a response flagged "exception". It selects
     * the backoff delay in sendLog.
     */
    private int mSendFailedCount;
    private boolean mIsSendingLogs = false;

    private static String mStatDomain = null;
    public static void setHubStatUrl(String url) {
        mStatDomain = url + "/statistics/v1/3/logs/client";
    }

    public static String getHubStatDomain() {
        return mStatDomain;
    }

    /**
     * A URL set earlier through setHubStatUrl is kept. Otherwise the first matching Constants flag
     * wins, and after that the application meta-data key "com.evraren.statDomain". If none applies
     * the URL stays null, and sendLog then only caches logs.
     */
    private SelvasStatisticsV2() {
        if (mStatDomain == null) {
            if (Constants.getInstance().isFrAPI2()) {
                mStatDomain = "https://stats-a.example/statistics/v1/3/logs/client";

            } else if (Constants.getInstance().isBMLive()) {
                mStatDomain = "https://stats-b.example/statistics/v1/3/logs/client";
            } else if (Constants.getInstance().isHubAPI2()){
                mStatDomain = "https://stats-c.example/statistics/v1/3/logs/client";
            } else if (mStatDomain == null) {
                String metaStatUrl = Util.getMetatStringData(InternalContext.getInstance().getApplicationContext(), "com.evraren.statDomain");
                if(metaStatUrl != null) {
                    mStatDomain = metaStatUrl + "/statistics/v1/3/logs/client";
                }
            }
        }
        mSendFailedCount = 0;
        // One thread, so scheduled sends run one after another.
        this.mScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
         mExecutor = new Executor();
    }

    public static SelvasStatisticsV2 getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasStatisticsV2();
        }
        return sInstance;
    }

    // 공용 로그 //
    public void sendLog(final SelvasStatisticsV2Log log) {
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                String logText = String.valueOf(log.getLog());
                // Each entry is stored with a trailing comma, so the cache holds a comma-separated
                // list that sendCachedLog turns into a JSON array.
                SelvasStatisticsCache.getInstance().cacheLogs(logText + ",");
                if (!TextUtils.isEmpty(SelvasStatisticsV2.mStatDomain) && !mIsSendingLogs) {
                    long delayMins = 0;
                    // Backoff by failure count: 1 failure gives 3 minutes, 2 give 30, 3 or more
                    // give 60.
                    if (mSendFailedCount > 0) {
                        if (mSendFailedCount > 2) {
                            delayMins = 60;

                        } else if (mSendFailedCount > 1) {
                            delayMins = 30;

                        } else {
                            delayMins = 3;
                        }
                    }
                    BlockingQueue<Runnable> queue = mScheduledThreadPoolExecutor.getQueue();

                    if (delayMins > 0) {
                        SelvasLog.d(TAG, "[run] delayMins : " + delayMins);
                        // During backoff a send that is already scheduled is left alone and no new
                        // one is added, so new logs do not push the retry further out.
                        if (!queue.isEmpty()) {
                            return;
                        }

                        mScheduledThreadPoolExecutor.schedule(mSendCachedLogRunnable, delayMins, TimeUnit.MINUTES);
                    } else {
                        // With no failures, any pending send is dropped and rescheduled 100 ms
                        // out, which joins a burst of logs into one send.
                        if (!queue.isEmpty()) {
                            queue.clear();
                        }

                        mScheduledThreadPoolExecutor.schedule(mSendCachedLogRunnable, DELAY_MILLIS, TimeUnit.MILLISECONDS);
                    }
                }
            }
        });
    }
        /**
         * The same runnable is scheduled every time.
         */
        private final Runnable mSendCachedLogRunnable = new Runnable() {
            @Override
            public void run() {
                sendCachedLog();
            }
        };
        private final Object mSync = new Object();
        /**
         * Waits until no send is in flight, then takes the cached text and drops its trailing
         * comma; for example '{"a":1},{"b":2},' becomes '[{"a":1},{"b":2}]'. If that text does not
         * parse, the send file is deleted and the flag cleared; null cached text only clears the
         * flag.
         */
        private void sendCachedLog() {
            synchronized (mSync) {
                while (mIsSendingLogs) {
                    try {
                        mSync.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mIsSendingLogs = true;
                String cacheLogs = SelvasStatisticsCache.getInstance().getLogs();
                if (cacheLogs != null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("[");
                    builder.append(cacheLogs.substring(0, cacheLogs.length() - 1));
                    builder.append("]");
                    try {
                        JSONArray jsonArray = new JSONArray(builder.toString());
                        sendLog(jsonArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        SelvasStatisticsCache.getInstance().deleteSendFile();
                        mSync.notifyAll();
                        mIsSendingLogs = false;
                        SelvasLog.d(TAG, "[sendCachedLog] mIsSendingLogs : " + mIsSendingLogs);
                    }
                } else {
                    SelvasLog.e(TAG, "[sendCachedLog] cachedLog is null");
                    mIsSendingLogs = false;
                    mSync.notifyAll();
                }
            }
        }

    /**
     * Entered with mSync already held, both from sendCachedLog and from its own callback. Only the
     * first MAX_LOG_COUNT entries go in this request. With 23 logs, the first request holds 0–9,
     * and its 200 callback calls this method again with the other 13. That call posts 10 of them
     * and then the last 3, and only after that is the send file deleted.
     */
    private void sendLog(final JSONArray logs) {
        synchronized (mSync) {
            JSONObject jo = new JSONObject();
            JSONObject request = new JSONObject();
            try {

                if (logs.length() >= MAX_LOG_COUNT) {
                    JSONArray copiedArray = new JSONArray();
                    for (int i = 0; i < MAX_LOG_COUNT; i++) {
                            copiedArray.put(logs.getJSONObject(i));
                    }
                    jo.put("logs", copiedArray);
                } else {
                    jo.put("logs", logs);
                }
                jo.put("client_timestamp", SelvasStatisticsV2Log.getFixedServerTime(System.currentTimeMillis()));
                request.put("not_statistics", false);
                request.put("url", mStatDomain);
                request.put("argument", jo);
                request.put("isAttachToken", false);
                request.put("method", "POST");
            } catch (JSONException e) {
                e.printStackTrace();

                mIsSendingLogs = false;
                SelvasLog.d(TAG, "[sendLog] mIsSendingLogs : " + mIsSendingLogs);
            }
            RequestHandler.getInstance().request(request, new ResponseListener() {
                @Override
                public void onResponse(String elapsedTime, String method, int statusCode, String result) {
                    synchronized (mSync) {
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            mSendFailedCount = 0;
                            if (logs.length() >= MAX_LOG_COUNT) {
                                JSONArray copiedArray = new JSONArray();
                                for (int i = MAX_LOG_COUNT; i < logs.length(); i++) {
                                    try {
                                        copiedArray.put(logs.getJSONObject(i));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (copiedArray.length() > 0) {
                                    // keeps the sending state while the remaining logs are sent
                                    sendLog(copiedArray);
                                    return;
                                } else {
                                    SelvasStatisticsCache.getInstance().deleteSendFile();
                                }

                            } else {
                                SelvasStatisticsCache.getInstance().deleteSendFile();
                            }
                        } else {
                            // A failed response whose JSON body has "exception": true resets the
                            // count, so the next send is not delayed. Any other body, including
                            // one that does not parse, adds one to the count.
                            boolean isException = false;
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                isException = jsonObject.optBoolean("exception", false);
                                if (isException) {
                                    mSendFailedCount = 0;
                                } else {
                                    mSendFailedCount++;
                                }
                            } catch (JSONException e) {
                                mSendFailedCount++;
                            }

                            // Turns the whole array given to this call back into cache form, not
                            // only the batch of ten. A comma goes before the closing bracket and
                            // the brackets are stripped, so '[{"a":1},{"b":2}]' becomes
                            // '{"a":1},{"b":2},'.
                            StringBuilder logWithCommaStr = new StringBuilder(logs.toString());
                            logWithCommaStr.insert(logWithCommaStr.length() - 1, ",");

                            SelvasStatisticsCache.getInstance().rewriteFailLog(logWithCommaStr.substring(1, logWithCommaStr.length() - 1));
                        }
                        // Clears the flag and wakes any waiting sendCachedLog. The 200 path that
                        // still has logs left returns earlier, so the flag stays set while those
                        // logs are sent.
                        mIsSendingLogs = false;
                        mSync.notifyAll();
                    }
                }
            });
        }
    }

    /**
     * The SynchronousQueue holds nothing, so each task goes straight to a thread, up to
     * MAX_THREADS. A rejected task runs on the thread that submitted it.
     */
    private final class Executor extends ThreadPoolExecutor {

        /**
         * Core threads kept even when idle.
         */
        private static final int MIN_THREADS = 2;

        private static final int MAX_THREADS = 10;

        /**
         * Threads above the core count end after this many idle seconds.
         */
        private static final long EXCESS_THREAD_LIFETIME = 60;

        Executor() {
            super(MIN_THREADS, MAX_THREADS, EXCESS_THREAD_LIFETIME, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    new RejectedExecutionHandler() {

                        @Override
                        public void rejectedExecution(final Runnable r, final ThreadPoolExecutor e) {
                            SelvasLog.e(TAG, "Can't submit runnable " + r.toString());
                            r.run();
                        }
                    });
        }
    }
}
