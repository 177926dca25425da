/*
 * Receives GCM messages and either turns them into a local notification or hands them on to
 * another service. Messages carrying "fromEvraRen" pass, in order, a push on/off check, a group
 * and night block and a running-app check, each logged through sendPushLog. They are then
 * converted to a JSON object with booleans and URL-decoded text. Up to two images are downloaded
 * through ImageDownloadTask before launchPushNoti shows the notification. The volatile flags tie
 * the download callbacks to launchPushNoti so that each push is shown once, after every image it
 * names has ended. Other messages go to the service named in this service's manifest meta-data.
 */
package com.evraren.internal.push.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GcmReceiver;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.push.SelvasNotiInfoClass;
import com.evraren.internal.push.SelvasNotification;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Constants;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EvraRenGCMListenerService extends GcmListenerService {

    private static String TAG = EvraRenGCMListenerService.class.getSimpleName();

    /**
     * Set once each image download has ended, or when its URL is empty. A notification with images
     * is shown only when both are true. Each push sets the flags again; they are written on the
     * message thread and read in download callbacks on the main thread, so they are volatile.
     */
    private volatile boolean isDoneContentImageUrl = false;
    private volatile boolean isDoneTitleImageUrl = false;

    /**
     * True while the current push has not been shown yet. launchPushNoti clears it, and each push
     * sets it to true again before any download starts.
     */
    private volatile boolean isNotSendNotiOption = true;

    /**
     * The downloaded images are saved under these fixed names in the app's private files,
     * replacing the files from any earlier push. On success the name takes the place of the URL in
     * the notification JSON.
     */
    final static String CONTENT_IMAGE = "selvas_push_image.png";
    final static String TITLE_IMAGE = "selvas_title_image.png";

    /**
     * The checks run in a fixed order: receive log, push switch, group block, running app. Each
     * early return ends the message with no notification.
     */
    @Override
    public void onMessageReceived(String from, final Bundle data) {

        final Context context = getApplicationContext();
        // The context is stored only when none is set, so one set earlier is kept.
        if (InternalContext.getInstance().getApplicationContext() == null) {
            InternalContext.getInstance().setApplicationContext(context);
        }

        SelvasLog.d(TAG, "[onMessageReceived] from: " + from);
        SelvasLog.d(TAG, "[onMessageReceived] data: " + data);

        // A null group id passes isBlockGroupId as not blocked.
        final String groupId = data.getString("group_id");

        // Any non-null value under the key, even empty text, marks the message as EvraRen's.
        if (data.getString("fromEvraRen") != null) {
            // The id may be null. sendPushLog then logs the text "null" as its target, because
            // String.valueOf turns a null String into "null".
            final String pushId = data.getString("ch_push_mgr_id");

            // push recv log
            sendPushLog( SelvasStatisticsV2Constants.StatisticsV2Push.RECV, pushId);

            // push on/off
            if (!SelvasNotiInfoClass.getInstance().getPushOnOff()) {
                if (pushId != null) {
                    // push off log
                    sendPushLog(SelvasStatisticsV2Constants.StatisticsV2Push.OFF, pushId);
                }
                SelvasLog.d(TAG, "[onMessageReceived] push on/off settings is off");
                return;
            }

            // group block
            if (isBlockGroupId(groupId)) {
                // push off log
                sendPushLog(SelvasStatisticsV2Constants.StatisticsV2Push.OFF, pushId);
                return;
            }

            // This value is worked out once and used three times: for the skip rule, for the open
            // log and as the isRunningApp JSON field.
            boolean isRunningApp = Util.isRunningApp(context);
            // set noti in playing
            if (isRunningApp && Util.getMetatBoolData(
                context, "com.evraren.noti.notInPlaying", true
            )) {
                SelvasLog.d(TAG, "[onMessageReceived] running applications");
                if (pushId != null) {
                    // push skip log
                    sendPushLog(SelvasStatisticsV2Constants.StatisticsV2Push.SKIP, pushId);
                }
                return;
            }

            // The screen state is taken when the push arrives and reaches the notification only
            // through the JSON fields below.
            final boolean isScreenOff = Util.isSCreenOFF(context);
            final boolean isHomeScreen = Util.isHomeScreen(context);

            try {
                // When the app is running this logs OPEN now. Otherwise it stores the receipt time
                // under the push id.
                sendPushOpenLog(isRunningApp, context, pushId);

                final JSONObject bundleToJson = bundletoJson(data);
                // Extras arrive as text. Boolean.valueOf gives true only for "true", ignoring
                // case, so "TRUE" gives true while "1", "yes" or a missing key give false.
                bundleToJson.put("led", Boolean.valueOf(bundleToJson.optString("led", "false")));
                bundleToJson.put("sound", Boolean.valueOf(bundleToJson.optString("sound", "false")));
                bundleToJson.put("screen_on", Boolean.valueOf(bundleToJson.optString("screen_on", "false")));
                bundleToJson.put("vibrate", Boolean.valueOf(bundleToJson.optString("vibrate", "false")));

                if (!TextUtils.isEmpty(pushId)) {
                    // The id is stored as a number, so the text "57" becomes 57.
                    bundleToJson.put("pushId", Integer.valueOf(pushId));
                }

                // default - if vibrate param is null => set vibrate is off
                bundleToJson.put("vibrate", Boolean.valueOf(bundleToJson.optString("vibrate", "false")));

                // url decode
                bundleToJson.put("alert", getDecodeUrlString(bundleToJson.optString("alert", null)));
                bundleToJson.put("msg2", getDecodeUrlString(bundleToJson.optString("msg2", null)));
                bundleToJson.put("android_ticker", getDecodeUrlString(bundleToJson.optString("android_ticker", null)));
                bundleToJson.put("android_title", getDecodeUrlString(bundleToJson.optString("android_title", null)));

                // running values
                bundleToJson.put("isScreenOff", isScreenOff);
                bundleToJson.put("isRunningApp", isRunningApp);
                bundleToJson.put("isHomeScreen", isHomeScreen);

                // The URLs are read from the raw Bundle and decoded only for downloading. The JSON
                // keeps the encoded URL unless a successful download swaps in the file name.
                final String pushImageUrl = getDecodeUrlString(data.getString("push_image_url"));
                final String popUpTitleImageUrl = getDecodeUrlString(data.getString("push_popuptitle_image_url"));


                // This push's flags are set before any download starts: it is not shown yet, and an
                // image without a URL is already done.
                isNotSendNotiOption = true;
                isDoneContentImageUrl = TextUtils.isEmpty(pushImageUrl);
                isDoneTitleImageUrl = TextUtils.isEmpty(popUpTitleImageUrl);

                // With no images, the notification is shown at once on the message thread.
                if (TextUtils.isEmpty(pushImageUrl) && TextUtils.isEmpty(popUpTitleImageUrl)) {
                    launchPushNoti(context, bundleToJson);

                } else {
                    // random delay before each download, in microseconds
                    int delayTime = new Random().nextInt(10000);

                    if (TextUtils.isEmpty(pushImageUrl)) {
                        isDoneContentImageUrl = true;
                    } else {
                        // onPostExecute runs the callback on the main thread. A failed download
                        // still sets the flag, and the notification is then shown with the
                        // original URL left in place.
                        downloadImage(context, delayTime, pushImageUrl, CONTENT_IMAGE, new ImageDownloadTask.ImageDownloadListener() {
                            @Override
                            public void onImageDownload(boolean isSuccess) {
                                isDoneContentImageUrl = true;

                                if (isSuccess) {
                                    try {
                                        bundleToJson.put("push_image_url", CONTENT_IMAGE);
                                    } catch (JSONException e) {
                                        /* ignore */
                                    }
                                }

                                // The notification is launched by whichever download finishes
                                // second. When a URL is empty, its flag is already set, so the
                                // one remaining callback launches it alone.
                                if (isDoneTitleImageUrl) {
                                    launchPushNoti(context, bundleToJson);
                                }
                            }
                        });
                    }

                    if (TextUtils.isEmpty(popUpTitleImageUrl)) {
                        isDoneTitleImageUrl = true;
                    } else {
                        // The title image follows the same pattern as the content image, under the
                        // other flag and key.
                        downloadImage(context, delayTime, popUpTitleImageUrl, TITLE_IMAGE, new ImageDownloadTask.ImageDownloadListener() {
                            @Override
                            public void onImageDownload(boolean isSuccess) {
                                isDoneTitleImageUrl = true;

                                if (isSuccess) {
                                    try {
                                        bundleToJson.put("push_popuptitle_image_url", TITLE_IMAGE);
                                    } catch (JSONException e) {
                                        /* ignore */
                                    }
                                }

                                if (isDoneContentImageUrl) {
                                    launchPushNoti(context, bundleToJson);
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Messages without the "fromEvraRen" key are handed on to the service named in this
            // service's own manifest meta-data. If that entry is absent, the message is dropped.
            ComponentName cn = new ComponentName(context, getClass());
            try {
                PackageManager packageManager = context.getPackageManager();
                ServiceInfo srvInfo = packageManager.getServiceInfo(cn, PackageManager.GET_META_DATA);
                if (srvInfo != null && srvInfo.metaData != null) {
                    String forwardService = srvInfo.metaData.getString("com.evraren.push.gcm.forward");
                    SelvasLog.d(TAG, "metaInfo : " + forwardService);

                    if (!TextUtils.isEmpty(forwardService)) {
                        // The message is rebuilt as a RECEIVE intent carrying the same extras plus
                        // "from", with "message_type" set to null. The component uses this app's
                        // package, so the forward target must be a class inside this app.
                        Intent intent = new Intent();
                        intent.setAction("com.google.android.c2dm.intent.RECEIVE");
                        // add from
                        data.putString("from", from);
                        data.putString("message_type", null);
                        intent.putExtras(data);
                        intent.setComponent(new ComponentName(getPackageName(), forwardService));
                        GcmReceiver.startWakefulService(getApplicationContext(), intent);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Each extra is copied under its own key. A value that put rejects is skipped, and a null
     * value leaves its key out.
     */
    private JSONObject bundletoJson(Bundle bundle) {
        JSONObject obj = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                obj.put(key, bundle.get(key));
            } catch (JSONException e) {
                /* ignore */
            }
        }
        return obj;
    }

    /**
     * Each call starts its own AsyncTask. The order of the arguments matches the casts in
     * doInBackground: context, URL, file name.
     */
    private void downloadImage(
        Context context,
        int delayTime,
        String imageUrlStr,
        String filename,
        ImageDownloadTask.ImageDownloadListener listener
    ) {
        ImageDownloadTask task = new ImageDownloadTask(delayTime, listener);
        task.execute(
            context,
            imageUrlStr,
            filename
        );
    }

    /**
     * Shows at most one notification per push: the first call clears the flag, which the next push
     * sets again, and later calls for the same push do nothing. It is synchronized so that two
     * download callbacks finishing together cannot both show it.
     */
    private synchronized void launchPushNoti(Context context, JSONObject bundleToJson) {
        if (isNotSendNotiOption) {
            isNotSendNotiOption = false;
            SelvasNotification selvasNotification = new SelvasNotification(context, bundleToJson);
            selvasNotification.show(false);
        }
    }

    /**
     * The preferences file maps push id text to receipt time in milliseconds. While the app runs,
     * the whole file is cleared with apply, which is asynchronous. Otherwise an entry is added
     * with commit, which writes at once, so id "57" maps to the current millis. A null id is
     * stored under the key "null".
     */
    private void sendPushOpenLog(boolean isRunningApp, Context context, String pushId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PUSH_MESSAGE_PUSH_ID", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (isRunningApp) {
            sendPushLog(SelvasStatisticsV2Constants.StatisticsV2Push.OPEN, pushId);
            editor.clear();
            editor.apply();
        } else {
            editor.putLong(String.valueOf(pushId), System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * The decoder is UTF-8, with "+" read as a space. The result is null for null or empty input,
     * and also when decoding throws UnsupportedEncodingException.
     */
    private String getDecodeUrlString(String urlStr) {
        String result = null;

        if (urlStr != null && !urlStr.isEmpty()) {
            try {
                result = URLDecoder.decode(urlStr, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Blocks the push when its group is switched off, or, for group ids below 101
     * in KR with night blocking on, between 21:00 and 08:00.
     */
    private boolean isBlockGroupId(String groupId) {
        SelvasLog.d(TAG, "[isBlockGroupId] groupId : " + groupId);
        if (groupId != null) {
            int id;
            try {
                id = Integer.valueOf(groupId);
            } catch (NumberFormatException e) {
                // Not integer text, an empty id included: it names no group to block.
                return false;
            }
            // Zero and negative ids are never blocked.
            if (id > 0) {

                // group push block
                if (!SelvasNotiInfoClass.getInstance().getGroupPushOnOff(id)) {
                    SelvasLog.e(TAG, "[isBlockGroupId] block group push msg, groupId : " + id);
                    return true;
                }

                // Only ids 1 to 100 are under the night rule. Higher ids are blocked only by their
                // group switch.
                if (id < 101) {
                    if (SelvasNotiInfoClass.getInstance().getIsBlockNightPush()) {
                        if ("KR".equals(SelvasUserInfoClass.getInstance().getCountry())) {
                            Date now, from, to;

                            try {
                                // Formatting and then parsing removes the date, so all three
                                // values fall on the same day in the device time zone and compare
                                // as times of day. For example, 22:30:00 and 07:59:59 are blocked,
                                // but exactly 21:00:00 and 08:00:00 are not, since neither after
                                // nor before includes equality.
                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                                now = sdf.parse(sdf.format(new Date(System.currentTimeMillis())));
                                from = sdf.parse("21:00:00");
                                to = sdf.parse("08:00:00");

                                SelvasLog.d(TAG, "[isBlockGroupId] now : " + now);

                                if (now.after(from) || now.before(to)) {
                                    SelvasLog.e(TAG, "[isBlockGroupId] night push off");
                                    return true;
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * push log
     */
    private void sendPushLog(SelvasStatisticsV2Constants.StatisticsV2Push pushType, String pushId) {
        SelvasLog.d(TAG, "[sendPushLog] type : " + pushType + ", pushId : " + pushId);

        try {
            SelvasStatisticsV2Log selvasStatisticsLog = new SelvasStatisticsV2Log.Builder(pushType).setTarget(String.valueOf(pushId)).build();
            SelvasStatisticsV2.getInstance().sendLog(selvasStatisticsLog);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The untyped arguments are the Context, the URL text and the file name, in that order. The
     * result is true only after the whole stream has been copied.
     */
    private static class ImageDownloadTask extends AsyncTask<Object, String, Boolean> {
        interface ImageDownloadListener {
            void onImageDownload(boolean isSuccess);
        }

        final int delayTime;
        final ImageDownloadListener listener;

        ImageDownloadTask(int delayTime, ImageDownloadListener listener) {
            this.delayTime = delayTime;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            Context context = (Context) args[0];
            BufferedInputStream bufferedInputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                // The task waits the given delay before it opens the connection.
                TimeUnit.MICROSECONDS.sleep(delayTime);
                URL url = new URL((String) args[1]);
                bufferedInputStream = new BufferedInputStream(url.openStream());
                // MODE_PRIVATE overwrites any existing file with the same name.
                fileOutputStream = context.openFileOutput((String) args[2], Context.MODE_PRIVATE);
                byte[] byteArray = new byte[1024];
                int byteCount;

                // The stream is copied in chunks of up to 1024 bytes until read returns -1 at the
                // end of the stream.
                while ((byteCount = bufferedInputStream.read(byteArray, 0, 1024)) != -1) {
                    fileOutputStream.write(byteArray, 0, byteCount);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Util.close(bufferedInputStream);
                Util.close(fileOutputStream);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // This runs on the main thread and passes the download result to the listener.
            listener.onImageDownload(isSuccess);
        }
    }
}
