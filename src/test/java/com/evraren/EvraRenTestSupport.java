package com.evraren;

import static org.junit.Assert.fail;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.friends.AddressDbOpenHelper;
import com.evraren.internal.statisticsLog.v2.SelvasCrashLog;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsCache;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Log;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SharedUtil;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.HubServer;

/** Test support: a fresh SDK for each test's application, and waiting for worker threads. */
public final class EvraRenTestSupport {

    private EvraRenTestSupport() {
    }

    /** The SDK's singletons outlive Robolectric's per-test application, so each test starts them anew. */
    public static void resetSdk() throws Exception {
        clear(SharedUtil.class, "instance");
        clear(DeviceUtils.class, "sInstance");
        clear(SelvasStatisticsV2.class, "sInstance");
        clear(SelvasStatisticsCache.class, "sInstance");
        clear(SelvasCrashLog.class, "sInstance");
        clear(SelvasStatisticsV2Log.class, "sServerTimeOffSet");
        clear(AddressDbOpenHelper.class, "sInstance");
        AddressDbOpenHelper.mDB = null;
        InternalContext.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
    }

    /** A fresh SDK whose hub and statistics domains are a new hub stand-in. */
    public static HubServer startHub() throws Exception {
        resetSdk();
        HubServer hub = new HubServer();
        SharedUtil.getInstance().putHubServerDomain(hub.url());
        SelvasStatisticsV2.setHubStatUrl(hub.url());
        return hub;
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Waits up to 20 s for the condition. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
