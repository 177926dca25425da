package com.evraren.internal.info;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

/**
 * The game's registration with the hub, kept in SharedUtil's preferences. Compatible mode (the
 * older device id) is turned on by the manifest meta-data "com.evraren.isCompatible".
 */
public class SelvasAppInfoClass {
    private static SelvasAppInfoClass sInstance = null;

    private SelvasAppInfoClass() {
    }

    public static synchronized SelvasAppInfoClass getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasAppInfoClass();
        }
        return sInstance;
    }

    public String getGameClientId() {
        return SharedUtil.getInstance().getGameClientId();
    }

    public String getAppVersion() {
        return SharedUtil.getInstance().getAppVersion();
    }

    public String getStoreType() {
        return SharedUtil.getInstance().getStoreType();
    }

    public boolean isCompatible() {
        return Util.getMetatBoolData(InternalContext.getInstance().getApplicationContext(), "com.evraren.isCompatible", false);
    }
}
