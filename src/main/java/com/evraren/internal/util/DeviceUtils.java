/*
 * Collects device and environment facts (OS name and release, screen size, network type, CPU core
 * count and frequency, memory, Play Store presence, Android ID, advertising ID, a hashed device
 * identifier and the Wi-Fi MAC address) through one lazily created instance. Most values are read
 * once and cached in fields. For values read from system files, a failure flag stops later calls
 * from retrying. Creating the instance starts a background thread that fetches the advertising ID.
 * If the already computed identifier matches a blacklisted value, that thread swaps the
 * advertising ID in for the Android ID and recomputes the identifier.
 */
package com.evraren.internal.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasSessionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holder of cached device values; obtain it only through getInstance, since the
 * constructor is private.
 */
public class DeviceUtils {
    public static final String OS_NAME = "android";

    public static final String MOBILE = "mobile";
    public static final String WIFI = "wifi";
    private static DeviceUtils sInstance = null;
    private final String TAG = "DeviceUtils";

    private String mOsVersion = null;
    private String mAndroidId = null;
    private String mAdid = null;
    private String mDisplayInfo = null;

    private String mMaxFreq = null;
    private String mTotalMem = null;
    private String mCpuCores = null;
    private String mUdid = null;

    /**
     * These flags are set when reading the underlying source fails, so later getter calls return
     * the cached value without reading again.
     */
    private boolean mIsCpuCoresException =false;
    private boolean mIsMaxFreqException =false;
    private boolean mIsTotalMemException =false;

    /**
     * Null means the Play Store check has not run yet; after the first check it holds the cached
     * answer.
     */
    private Boolean mHasGooglePlayStore = null;
    /**
     * Static and filled by each constructor call; duplicate puts just overwrite the same two keys.
     */
    private static HashMap<String, Integer> mUdidBlackList = new HashMap<String, Integer>();
    /**
     * Set by checkAbnormalUDID and cleared by changeUDID once the identifier has been recomputed
     * from the swapped ID.
     */
    private Boolean mIsChangeAndroidID = false;

    private DeviceUtils() {
        initBlackList();

        // The advertising ID lookup is a blocking call that the Play Services client refuses on
        // the main thread, so it runs on its own thread and mAdid stays null until it finishes.
        Thread adIdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                setAdid();
            }
        });
        adIdThread.start();
    }

    private void initBlackList() {
        mUdidBlackList.put("cf95dc53f383f9a836fd749f3ef439cd", 1);
        mUdidBlackList.put("d41d8cd98f00b204e9800998ecf8427e", 1);
    }

    /**
     * The first call builds the instance, which also starts the advertising ID thread.
     */
    public static DeviceUtils getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceUtils();
        }

        return sInstance;
    }

    public String getDisplayInfo() {
        return mDisplayInfo;
    }

    /**
     * Only a SIM in the ready state is read; the first three characters become the first field and
     * the rest the second, e.g. "45005" gives ("450", "05"). Any exception, including a code
     * shorter than three characters, yields null.
     */
    public static OperatorData getMccCode(Context context) {
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telManager != null) {
                if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    String simCode = telManager.getSimOperator();
                    if (simCode != null) {
                        return new OperatorData(simCode.substring(0, 3), simCode.substring(3));
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns the country code of the configured locale, e.g. "KR"; it can be empty when the
     * locale has no country.
     */
    public static String getDeviceCoutnry( Context context){
        return context.getResources().getConfiguration().locale.getCountry();
    }

    @SuppressWarnings("deprecation")
    public void setDisplayInfo(Activity activity) {
        try {
            WindowManager windowManager = activity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                mDisplayInfo = metrics.widthPixels + "x" + metrics.heightPixels;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                mDisplayInfo = String.valueOf(display.getWidth()) + "x" + display.getHeight();
            } else {
                Point point = new Point();
                display.getSize(point);
                mDisplayInfo = String.valueOf(point.x) + "x" + point.y;
            }
        } catch (Exception | Error e) {
        }
    }

    /**
     * Only TYPE_MOBILE maps to "mobile"; every other active network type is reported as "wifi".
     * Null means no active network or a failed lookup.
     */
    public String checkNetworkStatus() {
        String networkType = null;

        try {
            ConnectivityManager cm = (ConnectivityManager) InternalContext.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkType = MOBILE;
                    SelvasLog.d(TAG, "[checkNetworkStatus] mobile");
                } else {
                    networkType = WIFI;
                    SelvasLog.d(TAG, "[checkNetworkStatus] wifi");
                }
            }
        } catch (Exception e) {
        }

        return networkType;
    }

    /**
     * Computed once; a failure in the file-based path sets mIsCpuCoresException, and the "0" it
     * returned stays cached.
     */
    public String getCpuCores() {
        if (mCpuCores == null && !mIsCpuCoresException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mCpuCores = String.valueOf(Runtime.getRuntime().availableProcessors());
            } else {
                mCpuCores = getCpuCoresOldWay();
            }
        }

        return mCpuCores;
    }

    /**
     * Counts entries named cpu plus exactly one digit, so cpu0 through cpu9 match. When listFiles
     * returns null, the resulting exception sets the failure flag.
     */
    private String getCpuCoresOldWay() {
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            String cpuCores =  String.valueOf(files.length);

            // A count of zero falls through to the "0" return below.
            if (Integer.parseInt(cpuCores) > 0) {
                return cpuCores;

            }

        } catch (Exception e) {
            mIsCpuCoresException =  true;
            e.printStackTrace();
        }

        return "0";
    }

    /**
     * Reads the first line of the file once. A non-numeric line caches "0" and stops retries,
     * while a missing file leaves mMaxFreq null, so the next call tries again.
     */
    public String getMaxFreq() {
        RandomAccessFile reader = null;
        try {
            if (mMaxFreq == null && !mIsMaxFreqException) {
                String maxFreq;
                reader = new RandomAccessFile(	"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
                maxFreq = reader.readLine();

                // validates the value as a number
                Integer.parseInt(maxFreq);
                // An empty file makes readLine return null, and parseInt(null) throws
                // NumberFormatException, so that case also ends in the cached "0".
                mMaxFreq = maxFreq;
            }
        } catch (NumberFormatException e) {
            mIsMaxFreqException = true;
            mMaxFreq = "0";
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            Util.close(reader);
        }

        return mMaxFreq;
    }

    /**
     * Uses ActivityManager when an application context exists on API 16 and up, otherwise
     * /proc/meminfo; either result is cached.
     */
    public String getTotalMem() {
        if (mTotalMem == null && !mIsTotalMemException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Context context = InternalContext.getInstance().getApplicationContext();
                if (context == null) {
                    mTotalMem = getMaxMemOldWay();
                } else {
                    mTotalMem = getMaxMemNewWay(context);
                }
            } else {
                mTotalMem = getMaxMemOldWay();
            }
        }

        return mTotalMem;
    }

    /**
     * totalMem is in bytes and is divided by 1000, e.g. 4,000,000,000 bytes gives "4000000",
     * roughly matching the kB figure from /proc/meminfo.
     */
    private String getMaxMemNewWay(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memInfo);

        return String.valueOf(memInfo.totalMem / 1000);
    }

    /**
     * Takes the last run of digits on the first line, e.g. "MemTotal: 3809872 kB" gives "3809872".
     * A non-positive value returns "0".
     */
    private String getMaxMemOldWay() {
        RandomAccessFile reader = null;
        String result = null;

        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String totalMemoryLine = reader.readLine();
            Pattern pattern = Pattern.compile("(\\d+)");
            Matcher matcher = pattern.matcher(totalMemoryLine);

            while (matcher.find()) {
                result = matcher.group(1);
            }

            if (Integer.parseInt(result) > 0) {
                return result;

            }
        } catch (IOException e) {
            // Only an IOException marks the memory read as failed for later calls.
            mIsTotalMemException =  true;
            e.printStackTrace();
        } finally {
            Util.close(reader);
        }

        return "0";
    }

    /**
     * Checks for the Play Store package once and caches the Boolean.
     */
    public boolean isInstalledGooglePlayStore() {
        if (mHasGooglePlayStore == null) {
            mHasGooglePlayStore = Util.checkIsInstalledApp(InternalContext.getInstance().getApplicationContext(), "com.android.vending");
        }

        return mHasGooglePlayStore;
    }

    /**
     * True only when the telephony service reports PHONE_TYPE_NONE; any exception leaves the
     * answer false.
     */
    public boolean isWifiOnlyDevice() {
        boolean wifiOnly = false;

        try {
            Context context = InternalContext.getInstance().getApplicationContext();
            TelephonyManager telephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (TelephonyManager.PHONE_TYPE_NONE == telephoneManager.getPhoneType()) {
                wifiOnly = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wifiOnly;
    }

    /**
     * Cached after the first call, e.g. "android_13".
     */
    public String getOsVersion() {
        if (mOsVersion == null) {
            mOsVersion = getOs() + "_" + getAndroidVersion();
        }

        return mOsVersion;
    }

    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDevice_model(){
        return Build.MODEL.toUpperCase();
    }

    /**
     * Not cached; each call reads fresh metrics from the window service's default display.
     */
    public DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics  = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics;
    }

    /**
     * Family comes from the first cpuinfo line that starts with "Processor" and a tab, taking the
     * text after the first colon; otherwise it stays "unknown".
     */
    public JSONObject getProcessorInfo() {
        String family = "unknown";

        try {
            List<String> info;
            info = cat("/proc/cpuinfo");
            for (String line:info){
                if(line.startsWith("Processor\t")){
                    family = line.split(":")[1].trim();
                    break;
                }
            }
        } catch (Exception e) {
        }

        String min = "0";
        String max = "0";
        // the max frequency is only read when the min frequency could be read
        try {
            // cat returns an empty list instead of throwing when a file can't be read, so get(0)
            // throws and the remaining values keep "0".
            min = cat("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq").get(0);
            max = cat("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").get(0);
        } catch (Exception e) {
        }

        JSONObject processorJsonInfo = new JSONObject();

        try {
            processorJsonInfo.put("family", family);
            processorJsonInfo.put("min", min);
            processorJsonInfo.put("max", max);
        } catch (JSONException e) {
        }

        return processorJsonInfo;
    }

    /**
     * Returns every line read before any failure, so a missing or unreadable file yields an empty
     * list.
     */
    private List<String> cat(String fileName){
        List<String> result = new ArrayList<String>();
        FileInputStream fin = null;
        InputStreamReader isr = null;
        BufferedReader fReader = null;
        String line = null;

        try {
            fin = new FileInputStream(fileName);
            isr = new InputStreamReader(fin);

            fReader = new BufferedReader(isr, 8192);

            while ((line = fReader.readLine()) != null) {
                result.add(line);
            }

            fReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(fin);
        }

        return result;
    }

    /**
     * Computed once, from serial plus Android ID when the app info reports compatible, else from
     * the Android ID alone. changeUDID may later replace it.
     */
    public String getUdid(){
        if(mUdid == null) {
            SelvasAppInfoClass selvasAppInfo = SelvasAppInfoClass.getInstance();
            if(selvasAppInfo.isCompatible()) {
                mUdid = Util.getMD5HashValue(getSerial() + getAndroidId());
            } else {
                mUdid = Util.getMD5HashValue(getAndroidId());
            }
        }
        return mUdid;
    }

    public String getSerial() {
        return Build.SERIAL;
    }

    /**
     * A failed lookup leaves mAndroidId null and is retried on the next call. Once
     * checkAbnormalUDID swaps in the advertising ID, that value is returned instead.
     */
    public String getAndroidId() {
        if (mAndroidId == null) {
            try {
                mAndroidId = Settings.Secure.getString(InternalContext.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
        }

        return mAndroidId;
    }

    /**
     * The swap needs mUdid to be already set by getUdid; if it is still null, containsKey finds no
     * match. It also needs a non-null advertising ID and a non-compatible app info.
     */
    private boolean checkAbnormalUDID(){
        SelvasAppInfoClass selvasAppInfo = SelvasAppInfoClass.getInstance();
        if(mUdidBlackList.containsKey(mUdid) && !selvasAppInfo.isCompatible()) {
            if(mAdid != null) {
                mIsChangeAndroidID = true;
                mAndroidId = mAdid;
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the identifier from the swapped Android ID and flags the session handler, then
     * clears the pending flag so the swap applies once.
     */
    private void changeUDID(){
        SelvasAppInfoClass selvasAppInfo = SelvasAppInfoClass.getInstance();

        if(mIsChangeAndroidID && !selvasAppInfo.isCompatible()){
            mUdid= Util.getMD5HashValue(getAndroidId());

            SelvasSessionHandler.getInstance().isSetSessionId(true);
            mIsChangeAndroidID = false;
        }
    }

    /**
     * Runs on the background thread from the constructor; any Exception or Error is printed and
     * leaves mAdid as it was.
     */
    private void setAdid(){
        AdvertisingIdClient.Info adInfo = null;
        try {
            // Google ADID 조회
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(InternalContext.getInstance().getApplicationContext());
            mAdid = adInfo.getId();

            if(checkAbnormalUDID())
                changeUDID();

        } catch(Exception e){
            e.printStackTrace();
        } catch(Error e){
            e.printStackTrace();
        }
    }

    public String getAdid(){
        return mAdid;
    }

    /**
     * Below API 23 the Wi-Fi manager supplies the address. From API 23 the wlan0 interface's bytes
     * are formatted as uppercase hex pairs, e.g. bytes 0x0A, 0xAB give "0A:AB". Null is returned
     * when there is no wlan0, no hardware address, or an exception.
     */
    public String getMACAddress(Context context) {
        int sdk = Build.VERSION.SDK_INT;

        try {
            if (sdk < Build.VERSION_CODES.M) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();

                return info.getMacAddress();
            } else {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (!nif.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }

                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return null;
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        res1.append(String.format("%02X:", b));
                    }

                    // Drops the trailing colon left by the loop; an empty byte array gives "".
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception e) {}

        return null;
    }

    /**
     * Always the OS_NAME constant; getOsVersion builds its prefix from it.
     */
    public String getOs(){
        return OS_NAME;
    }
}
