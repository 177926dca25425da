/*
 * Turns each incoming Firebase data message into a status-bar notification, unless a check stops
 * it first. Messages whose origin is helpshift go straight to Core.handlePush. Other messages pass
 * through a series of checks: the global push switch, the group and night-time block, and whether
 * the app is running. Each outcome is logged as a statistics event keyed by ch_push_mgr_id. A
 * message that passes has its payload copied into a JSONObject, its text fields URL-decoded,
 * device-state flags added and optional images saved to private files, and is then shown through
 * SelvasNotification.
 */
package com.evraren.internal.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Core;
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
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EvraRenFMS extends FirebaseMessagingService {


    private static final String TAG = "EvraRenFMS";

    /**
     * Fixed file names in app-private storage; each download overwrites the same file, and on
     * success the payload's URL key is replaced by this name.
     */
    static final String CONTENT_IMAGE = "selvas_push_image.png";
    static final String TITLE_IMAGE = "selvas_title_image.png";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String origin = data.get("origin");

        if (origin != null && origin.equals("helpshift")) {
            try {
                Core.handlePush(this, data);
            } catch (Exception e) {
                SelvasLog.e(TAG, e.getMessage(), e);
            } catch (Error e) {
                SelvasLog.e(TAG, e.getMessage(), e);
            }
            return;
        }

        Context context = getApplicationContext();

        // Fills the shared InternalContext only while it is still empty, leaving a context set
        // elsewhere in place.
        if (InternalContext.getInstance().getApplicationContext() == null) {
            InternalContext.getInstance().setApplicationContext(context);
        }

        String pushId = data.get("ch_push_mgr_id");

        if (pushId != null) {
            sendPushLog(SelvasStatisticsV2Constants.StatisticsV2Push.RECV, pushId);
        }

        if (!SelvasNotiInfoClass.getInstance().getPushOnOff()) {
            if (pushId != null) {
                sendPushLog(SelvasStatisticsV2Constants.StatisticsV2Push.OFF, pushId);
            }

            SelvasLog.d(TAG, "[onMessageReceived] push on/off settings is off");

            return;
        }

        String groupId = data.get("group_id");

        if (isBlockGroupId(groupId)) {
            sendPushLog(SelvasStatisticsV2Constants.StatisticsV2Push.OFF, pushId);

            return;
        }

        boolean isRunningApp = Util.isRunningApp(context);
        if (isRunningApp) {
            // The metadata flag defaults to true, so while the app is running pushes are skipped
            // unless the flag is set to false.
            boolean notInPlaying = Util.getMetatBoolData(context, "com.evraren.noti.notInPlaying", true);
            if (notInPlaying) {
                SelvasLog.d(TAG, "[onMessageReceived] running applications");

                if (pushId != null) {
                    sendPushLog(SelvasStatisticsV2Constants.StatisticsV2Push.SKIP, pushId);
                }

                return;
            }
        }

        boolean isScreenOff = Util.isSCreenOFF(context);
        boolean isHomeScreen = Util.isHomeScreen(context);
        boolean isBig = Util.getMetatBoolData(context, "com.evraren.noti.isBig", false);

        try {

            // Runs before the payload is built: a running app logs OPEN and clears stored ids,
            // otherwise the arrival time is stored under the push id.
            sendPushOpenLog(isRunningApp, context, pushId);

            // Copies every payload entry as a string; the puts that follow overwrite or add keys
            // on this copy, while data itself stays unchanged.
            JSONObject jsonObject = new JSONObject(data);

            jsonObject.put("group_id", groupId);

            if (!TextUtils.isEmpty(pushId)) {
                // Adds the id as an integer under pushId, next to the original ch_push_mgr_id
                // string.
                jsonObject.put("pushId", Integer.valueOf(pushId));
            }

            /* 페이로드로 부터 수신받은 메세지중에 URL 인코딩된 값을 디코딩해서 해당 키값에 업데이트하고 이미지를 다운받아 push_image_url 키값을 업데이트한다.*/
            String alertStr = jsonObject.optString("alert", null);
            // getDecodeUrlString returns null for a missing or empty field, and put with a null
            // value removes the key, so such fields drop out of the payload.
            jsonObject.put("alert", getDecodeUrlString(alertStr));

            String msg2Str = jsonObject.optString("msg2", null);
            jsonObject.put("msg2", getDecodeUrlString(msg2Str));

            String tickerStr = jsonObject.optString("android_ticker", null);
            jsonObject.put("android_ticker", getDecodeUrlString(tickerStr));

            String titleStr = jsonObject.optString("android_title", null);
            jsonObject.put("android_title", getDecodeUrlString(titleStr));




            // 부가정보
            jsonObject.put("isScreenOff", isScreenOff);
            jsonObject.put("isRunningApp", isRunningApp);
            jsonObject.put("isHomeScreen", isHomeScreen);
            jsonObject.put("isBig", isBig);

            // If the download fails or is skipped, push_image_url keeps the original,
            // still-encoded URL from the payload.
            String pushImageUrl = getDecodeUrlString(data.get("push_image_url"));

            Random rand = new Random();
            // A single delay from 0 to 9999 is drawn and shared by both image downloads.
            int randomTime = rand.nextInt(10000);
            if (pushImageUrl != null) {
                boolean downloadContentResult = downloadImage(context, randomTime, pushImageUrl, CONTENT_IMAGE);
                if (downloadContentResult) {
                    jsonObject.put("push_image_url", CONTENT_IMAGE);
                }
            }



            //화면켜짐 상태에서 앱 실행중이 아니고 홈 화면이 아닐때는 타이틀 이미지는 표시하지 않는다.
            if (isScreenOff || isRunningApp || isHomeScreen) {
                String titleImageUrl = data.get("push_popuptitle_image_url");
                titleImageUrl = getDecodeUrlString(titleImageUrl);

                if (titleImageUrl != null) {
                    boolean downloadTitleResult = downloadImage(context, randomTime, titleImageUrl, TITLE_IMAGE);
                    if (downloadTitleResult) {
                        jsonObject.put("push_popuptitle_image_url", TITLE_IMAGE);
                    }

                    launchPushNoti(context, jsonObject);
                } else {
                    launchPushNoti(context, jsonObject);
                }

            } else {
                launchPushNoti(context, jsonObject);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 외부 URL 에 있는 이미지를 다운받는다
     *
     * @param context          Context
     * @param randomTime       Delay before download (microseconds)
     * @param strUrl           Image URL Address
     * @param useNotifyImgName Save Image Name
     * @return isSuccess True or False
     */
    private boolean downloadImage(Context context, int randomTime, String strUrl, String useNotifyImgName) {

        // Returns true only after the whole stream has been copied; any exception gives false.
        boolean isSuccess;

        InputStream in = null;
        FileOutputStream out = null;

        try {
            // Sleeps in microseconds, so the largest delay, 9999, lasts about 10 ms.
            TimeUnit.MICROSECONDS.sleep(randomTime);

            URL url = new URL(strUrl);
            in = new BufferedInputStream(url.openStream());

            // MODE_PRIVATE replaces any earlier file with the same name.
            out = context.openFileOutput(useNotifyImgName, Context.MODE_PRIVATE);

            byte[] buf = new byte[1024];

            int n;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while (-1 != (n = in.read(buf, 0, buf.length))) {
                out.write(buf, 0, n);
            }

            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            Util.close(in);
            Util.close(out);
        }

        return isSuccess;
    }

    /**
     * 푸시 노티(상태바)
     *
     * @param jsonObject jsonObject
     */
    private void launchPushNoti(Context context, JSONObject jsonObject) {

        // The notification is built from the fully assembled payload, including the decoded text,
        // the state flags and any local image names.
        SelvasNotification noti = new SelvasNotification(context, jsonObject);
        noti.show(false);
    }

    private void sendPushOpenLog(boolean isRunningApp, Context context, String pushId) {
        // All stored push ids live in one preferences file named PUSH_MESSAGE_PUSH_ID.
        SharedPreferences.Editor editor = context.getSharedPreferences("PUSH_MESSAGE_PUSH_ID", Context.MODE_PRIVATE).edit();
        if (isRunningApp) {
            sendPushLog(SelvasStatisticsV2Constants.StatisticsV2Push.OPEN, pushId);

            // Clears every stored id, not only this one; apply writes asynchronously.
            editor.clear();
            editor.apply();
        } else {
            // A null id is stored under the key "null"; commit writes synchronously before the
            // notification is built.
            editor.putLong(String.valueOf(pushId), System.currentTimeMillis());
            editor.commit();
        }
    }

    private String getDecodeUrlString(String pEncodeData) {
        // For example, "50%25+off" decodes to "50% off", because %25 becomes a percent sign and +
        // becomes a space.
        if (pEncodeData == null || pEncodeData.isEmpty()) {
            return null;
        } else {
            try {
                return URLDecoder.decode(pEncodeData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
    }


    private boolean isBlockGroupId(String groupId) {

        SelvasLog.d(TAG, "[isBlockGroupId] groupId : " + groupId);

        int id;

        if (groupId == null) {
            return false;
        }

        // A group id that is not integer text, an empty one included, names no group and is not
        // blocked. Ids of 0 or below are never blocked.
        try {
            id = Integer.valueOf(groupId);
        } catch (NumberFormatException e) {
            return false;
        }


        // Ids of 0 or below skip both checks and return false.
        if(id > 0) {
            boolean isOn = SelvasNotiInfoClass.getInstance().getGroupPushOnOff(id);

            if (!isOn) {
                SelvasLog.e(TAG, "[isBlockGroupId] block group push msg, groupId : " + id);
                return true;
            }

            // Only ids 1 to 100 are subject to the night block, and only when the user's country
            // is "KR".
            if (id < 101) {
                boolean isBlockNightPush = SelvasNotiInfoClass.getInstance().getIsBlockNightPush();

                if (isBlockNightPush) {

                    String country = SelvasUserInfoClass.getInstance().getCountry();

                    if ("KR".equals(country)) {
                        try {

                            long now = System.currentTimeMillis();
                            Date nowDate = new Date(now);

                            // The current time is formatted and then parsed back, so it shares the
                            // parsed constants' base date and only the time of day is compared.
                            SimpleDateFormat sdfNow = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);
                            String nowTime = sdfNow.format(nowDate);
                            Date currentTime = sdfNow.parse(nowTime);

                            // 블럭처리 21~08시

                            Date startTime = sdfNow.parse("21:00:00");
                            Date endTime = sdfNow.parse("08:00:00");

                            SelvasLog.d(TAG, "[isBlockGroupId] now : " + currentTime);

                            // For example, 22:15:00 is after 21:00:00 and 07:59:59 is before
                            // 08:00:00, so both are blocked; exactly 21:00:00 and 08:00:00 are
                            // neither, so they pass.
                            if (currentTime.after(startTime) || currentTime.before(endTime)) {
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

        return false;
    }

    private void sendPushLog(SelvasStatisticsV2Constants.StatisticsV2Push type, String pushId) {
        SelvasLog.d(TAG, "[sendPushLog] type : " + type + ", pushId : " + pushId);
        try {
            // String.valueOf turns a null id into the target "null".
            SelvasStatisticsV2Log statisticsLog = new SelvasStatisticsV2Log.Builder(type)
                    .setTarget(String.valueOf(pushId))
                    .build();

            SelvasStatisticsV2.getInstance().sendLog(statisticsLog);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
