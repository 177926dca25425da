package com.evraren.internal.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.evraren.internal.util.SelvasLog;

import java.io.File;

import org.json.JSONObject;

/**
 * Posts the system notification for one push, from the JSON that the push services build:
 * title {@code android_title} (else the app's label), text {@code alert}, ticker
 * {@code android_ticker}, and the downloaded image when {@code push_image_url} names a file.
 * A tap opens the app's launch activity.
 */
public class SelvasNotification {
    private static final String TAG = "SelvasNotification";
    static final String CHANNEL_ID = "evraren_push";

    private final Context context;
    private final JSONObject pushData;

    public SelvasNotification(Context context, JSONObject pushData) {
        this.context = context;
        this.pushData = pushData;
    }

    /**
     * @param showPopup the push services always pass false: the push popup screen is not part of
     *                  this program, so only the status-bar notification is posted.
     */
    public void show(boolean showPopup) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());

        String title = pushData.optString("android_title", null);
        String alert = pushData.optString("alert", null);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setSmallIcon(context.getResources().getIdentifier("noti_small_icon", "drawable", context.getPackageName()))
                .setContentTitle(TextUtils.isEmpty(title) ? appName : title)
                .setContentText(alert)
                .setTicker(pushData.optString("android_ticker", null))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        int defaults = 0;
        if (pushData.optBoolean("sound")) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (pushData.optBoolean("vibrate")) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (pushData.optBoolean("led")) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }
        builder.setDefaults(defaults);

        // After a failed download push_image_url still holds the URL, which names no file here.
        String imageName = pushData.optString("push_image_url", null);
        Bitmap image = null;
        if (imageName != null && new File(context.getFilesDir(), imageName).isFile()) {
            image = BitmapFactory.decodeFile(new File(context.getFilesDir(), imageName).getPath());
        }
        if (image != null) {
            builder.setLargeIcon(image).setStyle(new Notification.BigPictureStyle().bigPicture(image));
        } else if (pushData.optBoolean("isBig")) {
            builder.setStyle(new Notification.BigTextStyle().bigText(alert));
        }

        int notificationId = pushData.optInt("pushId", 0);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        SelvasLog.d(TAG, "[show] id : " + notificationId + ", title : " + title);
        manager.notify(notificationId, builder.build());
    }
}
