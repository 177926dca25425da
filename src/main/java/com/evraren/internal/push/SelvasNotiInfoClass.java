package com.evraren.internal.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;

/**
 * The user's push settings, read from the EvraRen preferences of the app: push is on, every
 * group is on and the night block is off until a setting says otherwise.
 */
public class SelvasNotiInfoClass {
    private static final String KEY_PUSH_ON_OFF = "pushOnOff";
    private static final String KEY_GROUP_PUSH_ON_OFF = "groupPushOnOff_";
    private static final String KEY_IS_BLOCK_NIGHT_PUSH = "isBlockNightPush";

    private static SelvasNotiInfoClass instance;

    private SelvasNotiInfoClass() {
    }

    public static synchronized SelvasNotiInfoClass getInstance() {
        if (instance == null) {
            instance = new SelvasNotiInfoClass();
        }
        return instance;
    }

    public boolean getPushOnOff() {
        return getPref().getBoolean(KEY_PUSH_ON_OFF, true);
    }

    public boolean getGroupPushOnOff(int groupId) {
        return getPref().getBoolean(KEY_GROUP_PUSH_ON_OFF + groupId, true);
    }

    public boolean getIsBlockNightPush() {
        return getPref().getBoolean(KEY_IS_BLOCK_NIGHT_PUSH, false);
    }

    private SharedPreferences getPref() {
        Context context = InternalContext.getInstance().getApplicationContext();
        return context.getSharedPreferences("evraren." + context.getPackageName(), Context.MODE_PRIVATE);
    }
}
