/*
 * Installs the SDK, builds its feature modules from a loaded config and passes user and activity
 * lifecycle events on to them. install() loads the config asynchronously. Modules that need no
 * login are initialized at once, and the others wait in pendingModules until logNewUser or
 * logUserLogin creates them. Lifecycle callbacks that arrive before the config succeeds are held
 * in jobQueue through runOrDelay, then run by runJobsInQueue as soon as sdkInstalled turns true.
 * All state is static and shared by every caller, and callApi reaches module methods by reflection
 * using names of the form module.method.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.internal.CrashCollectionHandler;
import com.obterex.sdk.internal.EnabledModules;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.PermissionUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexSdk {
    private static final String LOG_TAG = ObterexSdk.class.getSimpleName();

    private static final String SDK_NAME = "Obterex SDK for Android";
    private static final String SDK_VERSION = "3.1.2";

    /**
     * Set to true only inside the config success callback. It gates runOrDelay, isModuleEnabled,
     * isModuleHelperEnabled and a repeat install() call.
     */
    private static boolean sdkInstalled = false;
    /**
     * Holds lifecycle jobs issued while sdkInstalled is false. runJobsInQueue polls them out and
     * runs them right after a successful install.
     */
    private static final JobQueue jobQueue = new JobQueue();
    /**
     * Modules keyed by lowercased config name. Lifecycle and user events fan out through it, and
     * callApi looks modules up in it.
     */
    private static final EnabledModules enabledModules = new EnabledModules();
    /**
     * Config of each module whose isUserLoginRequired() returned true, keyed by lowercased name.
     * Entries stay here after onNewUser or onUserLogin initializes them, so each later login
     * initializes them again.
     */
    private static final Map<String, JSONObject> pendingModules = new HashMap<>();

    /** @hide **/
    public static String biAppTag = null;

    // listeners
    public static OnReceivePushNotificationListener notificationListener = null;
    public static OnReceiveMarketingMessageListener marketingListener = null;
    /**
     * Set by setGameLanguage from SystemUtil's mapping. When it is null, the locale is left
     * unchanged.
     */
    public static String gameLanguageCode = null;
    /**
     * True between onStart and onStop. ContextUtils keeps its own foreground flag, which onResume
     * and onPause set.
     */
    public static boolean isForeground = false;

    /**
     * Reports the install result. onSuccess comes after the config is parsed and the queued jobs
     * have run. onError comes when the config fails to load or cannot be read.
     */
    public interface OnInstallSdkListener {

        void onSuccess();

        void onError(ObterexError error);
    }

    public interface OnReceivePushNotificationListener {

        void onPushRegisterReady(boolean push, String deviceToken);

        void onPushNotificationClickBack(String rawMessage);

        void onReceivePushNotification(String message, boolean isBackground, String rawMessage);
    }

    public interface OnReceiveMarketingMessageListener {

        void onReceiveMarketingMessage(String title, String content, String data);
    }

    /**
     * Passed to setGameLanguage, which turns it into a code through SystemUtil.getLanguageCode.
     */
    public enum ObterexLanguage {
        Arabic,
        Dutch,
        English,
        French,
        German,
        Indonesian,
        Italian,
        Japanese,
        Korean,
        Norwegian,
        Polish,
        Portuguese,
        Russian,
        SimplifiedChinese,
        Spanish,
        Swedish,
        Thai,
        TraditionalChinese,
        Turkish,
    }

    // Initializers
    private static void crashHandler(Context context){
        CrashCollectionHandler crashCollectionHandler = CrashCollectionHandler.getInstance();
        crashCollectionHandler.init(context);
    }

    /**
     * Same as the five-argument install, with no launch options.
     */
    public static void install(final Activity activity, final String gameId, final String secretKey,
                               OnInstallSdkListener listener) {
        install(activity, gameId, secretKey, null, listener);
    }

    /**
     * Logs the call and requests permissions, even on a repeat call, before checking the installed
     * flag. On a first call it stores the context, applies launch options, marks first launch and
     * starts the config load. The listener is answered only from the config callback.
     */
    public static void install(final Activity activity, final String gameId, final String secretKey,
                               Map<String, String> launchOptions, final OnInstallSdkListener listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("activity", activity.getLocalClassName());
            jsonObject.put("gameId", gameId);
            // Launch options are logged as a nested JSON string rather than an object. With null
            // options the key is dropped, because JSONObject.put with a null value removes it.
            jsonObject.put("settings", launchOptions != null ? new JSONObject(launchOptions).toString() : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<String> permissions = null;
        // Only the keys of the map given to setExtraPermission are requested. When none were set,
        // PermissionUtil receives null.
        if(extraPermission != null && extraPermission.size() > 0){
            permissions = new ArrayList<>(extraPermission.keySet());
        }
        PermissionUtil.requestPermission(activity, permissions);
        // Only a finished install is caught here, because sdkInstalled stays false until the
        // config callback succeeds.
        if (isSdkInstalled()) {
            Log.w(LOG_TAG, "ObterexSdk.install() is called more than once, please check your codes.");
            return;
        }
        // save context
        ContextUtils.initialize(activity, gameId, secretKey);
        LogUtil.LogToFile(jsonObject.toString(), "install", LOG_TAG);
        // update runtime constants
        RuntimeConstantsUtils.update(launchOptions);
        // mark first launch
        LocalStorageUtils.saveFirstLaunchIfNeed();
        // load config document
        ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {

            @Override
            public void onSuccess(JSONObject config) {
                try {
                    // The config lists module names under "modules" and holds each module's
                    // settings under a key equal to its name. A missing key throws and fails the
                    // whole install.
                    JSONArray jsonArray = config.getJSONArray("modules");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String name = jsonArray.getString(i);
                        JSONObject moduleConfig = config.getJSONObject(name);
                        // Resolved by reflection. A name with no matching class throws into the
                        // catch below, so modules already initialized remain in enabledModules
                        // while the listener gets an error.
                        BaseModule module = getModuleByName(name);
                        boolean loginRequired = module.isUserLoginRequired();
                        if (!loginRequired) {
                            module.initialize(moduleConfig);
                            // Stored under the lowercased name, which is the key that callApi,
                            // isModuleEnabled and the user events use.
                            enabledModules.put(name.toLowerCase(), module);
                        } else {
                            // initialize module later if we don't have an user id
                            pendingModules.put(name.toLowerCase(), moduleConfig);
                        }
                    }
                    // logging
                    Log.i(LOG_TAG, "Obterex SDK version: " + SDK_VERSION);
                    Log.i(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
                    Log.i(LOG_TAG, "Pending modules: " + pendingModules.keySet());
                    // pass flag
                    if (!isSdkInstalled()) {
                        // Set before the queue is run, so that runOrDelay calls made by those jobs
                        // or afterward run directly instead of being queued.
                        sdkInstalled = true;
                        runJobsInQueue();
                        listener.onSuccess();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "The configuration document is not in a well format.");
                    e.printStackTrace();
                    // Any parse or module-loading exception is reported as SdkNotInstall, whatever
                    // its cause.
                    listener.onError(ObterexError.SdkNotInstall);
                    Log.e(LOG_TAG, "The configuration error" + e.getMessage());
                }
            }

            @Override
            public void onError(ObterexError error) {
                Log.e(LOG_TAG, "Failed to install Obterex SDK, error: " + error.getErrorMsg());
                // The loader's own error is passed through unchanged. sdkInstalled stays false and
                // the queued jobs stay queued.
                listener.onError(error);
            }
        });
    }

    /** @hide**/
    public static void setGameLanguage(ObterexLanguage language) {
        // Reads the current activity from ContextUtils, which onStart, onResume, onPause and
        // onActivityResult keep up to date.
        Log.i(LOG_TAG, "setGameLanguage language code = " + language);
        gameLanguageCode = SystemUtil.getLanguageCode(language);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("language",gameLanguageCode);
            LogUtil.LogToFile(jsonObject.toString(), "setGameLanguage", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (gameLanguageCode != null) {
            Resources resources = ContextUtils.getCurrentActivity().getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            // The two Chinese codes map to fixed locales that carry a country. Any other code
            // becomes a language-only Locale, so "fr" gives new Locale("fr").
            if (gameLanguageCode.equals("zh_CN")) {
                config.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (gameLanguageCode.equals("zh_TW")) {
                config.locale = Locale.TRADITIONAL_CHINESE;
            } else {
                config.locale = new Locale(ObterexSdk.gameLanguageCode);
            }
            // The change applies to that activity's Resources object and is not stored by this
            // class.
            resources.updateConfiguration(config, dm);
        }
    }

    /** @hide**/
    public static void setConfigEndpointBackup(String endpoint) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("endpointBackup",endpoint);
            LogUtil.LogToFile(jsonObject.toString(), "setConfigEndpointBackup", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only logs the endpoint and hands it to RuntimeConstantsUtils; nothing here reloads the
        // config.
        RuntimeConstantsUtils.setConfigEndpointBackup(endpoint);
    }

    // Listeners
    public static void registerPushNotificationListener(OnReceivePushNotificationListener listener) {
        // Replaces any earlier listener, so only one is held at a time, and null clears it.
        ObterexSdk.notificationListener = listener;
    }

    public static void registerMarketingListener(OnReceiveMarketingMessageListener listener) {
        ObterexSdk.marketingListener = listener;
    }

    // SDK states
    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    /**
     * Reads the flag that install() sets through saveFirstLaunchIfNeed.
     */
    public static boolean isFirstLaunch() {
        return LocalStorageUtils.isFirstLaunch();
    }

    // Module helpers
    private static BaseModule getModuleByName(String name) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Maps a config name to its class by convention. The lowercased name is the package, and
        // the class is "Obterex" plus the name with its first letter capitalized. Example: "Bi"
        // becomes com.obterex.sdk.bi.ObterexBi, and "deepLink" becomes ObterexDeeplink. The class
        // needs a static getInstance(). An empty name throws from charAt(0).
        name = name.toLowerCase();
        String className = String.format(
                "com.obterex.sdk.%s.Obterex%c%s", name, Character.toUpperCase(name.charAt(0)),
                name.substring(1));
        return (BaseModule) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    /**
     * Expects the lowercased name used as the map key. Returns false before install succeeds, even
     * for modules already placed in the map.
     */
    public static boolean isModuleEnabled(String moduleName) {
        return isSdkInstalled() && enabledModules.containsKey(moduleName);
    }

    /**
     * Asks the module itself whether the named helper is on, but only once the module is installed
     * and enabled.
     */
    public static boolean isModuleHelperEnabled(String moduleName, String helperName) {
        return isSdkInstalled() && enabledModules.containsKey(moduleName)
                && enabledModules.get(moduleName).isHelperEnabled(helperName);
    }

    // APIs
    public static Object callApi(String apiName, Class[] parameterTypes, Object... parameters) {
        String[] components = apiName.split("\\.");
        // Rejects names without exactly one dot, such as "bi" or "a.b.c".
        if (components == null || components.length != 2) {
            Log.e(LOG_TAG, "Error in callApi(), invalid api name: " + apiName);
            return null;
        }
        String module = components[0].toLowerCase(), method = components[1];
        if (!isModuleEnabled(module)) {
            Log.e(LOG_TAG, "Error in callApi(), module not enabled: " + module);
            return null;
        }
        try {
            return ReflectionUtils.invokeInstanceMethod(enabledModules.get(module), method,
                    parameterTypes, parameters);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The target method must take (Bundle, ObterexCallback). A bad name, a disabled module and any
     * exception from the invocation all reach the listener as ReflectionError.
     */
    public static void callApi(String apiName, Bundle parameters, ObterexCallback listener) {
        String[] components = apiName.split("\\.");
        if (components == null || components.length != 2) {
            Log.e(LOG_TAG, "Error in callApi(), invalid api name: " + apiName);
            listener.onError(ObterexError.ReflectionError);
            return;
        }
        String module = components[0].toLowerCase(), method = components[1];
        if (!isModuleEnabled(module)) {
            Log.e(LOG_TAG, "Error in callApi(), module not enabled: " + module);
            listener.onError(ObterexError.ReflectionError);
            return;
        }
        try {
            // The method's return value is dropped, so results reach the caller only through the
            // callback.
            ReflectionUtils.invokeInstanceMethod(enabledModules.get(module), method,
                    new Class[] {Bundle.class, ObterexCallback.class},
                    parameters, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(ObterexError.ReflectionError);
        }
    }

    // User lifecycle
    public static void logNewUser(String userId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", userId);
            LogUtil.LogToFile(jsonObject.toString(), "logNewUser", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onNewUser(userId);
    }

    /**
     * Same as logNewUser, but the modules get onUserLogin, which reaches them even when a pending
     * module fails to load.
     */
    public static void logUserLogin(String userId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", userId);
            LogUtil.LogToFile(jsonObject.toString(), "logUserLogin", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onUserLogin(userId);
    }

    public static void logUserLogout() {
        LogUtil.LogToFile(null, "logUserLogout", LOG_TAG);
        onUserLogout();
    }

    /**
     * Traces a session-start event only when onStart has created a session id. It marks the BI
     * session as started so that endGameServer can pair with it.
     */
    public static void startGameServer() {
        Log.d(LOG_TAG, "startGameServer");
        LogUtil.LogToFile(null, "startGameServer", LOG_TAG);
        if (ContextUtils.getSessionId() != null) {
            ObterexBi.setIsSessionStarted(true);
            new BiKpiSessionStartEvent().trace();
        }
    }

    public static void endGameServer() {
        Log.d(LOG_TAG, "endGameServer");
        LogUtil.LogToFile(null, "endGameServer", LOG_TAG);
        // Ends only a session that startGameServer started, and only once, because the flag is
        // cleared after tracing.
        if (ContextUtils.getSessionId() != null && ObterexBi.isIsSessionStarted()) {
            Log.d(LOG_TAG, "endGameServer in");
            new BiKpiSessionEndEvent().trace();
            ObterexBi.setIsSessionStarted(false);
        }
    }

    /**
     * The user info is logged as a nested JSON string, and then ContextUtils and the modules are
     * updated.
     */
    public static void logUserInfoUpdate(Map<String, String> userInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userInfo", new JSONObject(userInfo).toString());
            LogUtil.LogToFile(jsonObject.toString(), "logUserInfoUpdate", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onUserInfoUpdate(userInfo);
    }

    /**
     * Unlike the other user calls, this writes no file log and forwards straight to the modules.
     */
    public static void logPayment(String productName, String productId, String orderId,
                                  JSONObject params, JSONObject error) {
        onPayment(productName, productId, orderId, params, error);
    }

    // Event handlers
    private static void onNewUser(String userId) {
        // Starts the session first. Then each pending module is created, initialized with its
        // stored config and added to enabledModules under the same lowercased key.
        ContextUtils.startSession(userId);
        try {
            for (String name : pendingModules.keySet()) {
                BaseModule module = getModuleByName(name);
                module.initialize(pendingModules.get(name));
                enabledModules.put(name, module);
            }
            Log.i(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
            // Inside the try, so a pending module that fails to load stops the loop and also means
            // no module hears of the new user.
            enabledModules.onNewUser(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onUserLogin(String userId) {
        ContextUtils.startSession(userId);
        try {
            for (String name : pendingModules.keySet()) {
                BaseModule module = getModuleByName(name);
                module.initialize(pendingModules.get(name));
                enabledModules.put(name, module);
            }
            Log.i(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so enabled modules hear of the login even when a pending module failed
            // to load.
            enabledModules.onUserLogin(userId);
        }
    }

    private static void onUserLogout() {
        // Modules are told of the logout before ContextUtils ends the session.
        enabledModules.onUserLogout();
        ContextUtils.endSession();
    }

    private static void onUserInfoUpdate(Map<String, String> userInfo) {
        // ContextUtils is updated before the modules are notified.
        ContextUtils.onUserInfoUpdate(userInfo);
        enabledModules.onUserInfoUpdate(userInfo);
    }

    private static void onPayment(String productName, String productId, String orderId,
                                  JSONObject params, JSONObject error) {
        enabledModules.onPayment(productName, productId, orderId, params, error);
    }

    // Activity lifecycle events
    public static void onStart(Activity currentActivity) {
        Log.i(LOG_TAG, "onStart()");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("activity", currentActivity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(), "onStart", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ContextUtils.setCurrentActivity(currentActivity);

        isForeground =  true;
        ContextUtils.createSessionId();

        Log.i(LOG_TAG, "ObterexSdk onStart intent action =  " + ContextUtils.getCurrentActivity().getIntent().getAction());

        runOrDelay(new JobQueue.Job() {

            @Override
            public void run() {
                enabledModules.onStart();
            }
        });
    }

    public static void onResume(final Activity currentActivity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("activity", currentActivity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(), "onResume", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "onResume()");
        ContextUtils.setCurrentActivity(currentActivity);
        // ContextUtils' foreground flag follows resume and pause, while isForeground follows start
        // and stop.
        ContextUtils.setIsAppInForeground(true);

        runOrDelay(new JobQueue.Job() {

            @Override
            public void run() {
                enabledModules.onResume();
            }
        });
    }

    public static void onPause(final Activity currentActivity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("activity", currentActivity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(), "onPause", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "onPause()");

        ContextUtils.setCurrentActivity(currentActivity);
        ContextUtils.setIsAppInForeground(false);

        runOrDelay(new JobQueue.Job() {

            @Override
            public void run() {
                enabledModules.onPause();
            }
        });
    }

    public static void onStop(final Activity currentActivity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("activity", currentActivity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(), "onStop", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "onStop()");
        // Cleared at once, while the module onStop and the session-id reset may be deferred.
        isForeground =  false;
        // The session id is cleared after the modules' onStop, inside the same job, so while
        // install is pending both wait together.
        runOrDelay(new JobQueue.Job() {

            @Override
            public void run() {
                enabledModules.onStop();
                ContextUtils.clearSessionId();
            }
        });
    }

    public static void onRequestPermissionsResult(int requestCode, String [] permission, int[] grantResults){
        if(PermissionUtil.REQUEST_CODE == requestCode){
            for(int i = 0 ;i < grantResults.length - 1 ; i++){
            }
        }
    }

    public static void onDestroy(final Activity currentActivity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("activity", currentActivity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(), "onDestroy", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "onDestroy()");
        // Module teardown may be deferred, but the log dump below runs at once.
        runOrDelay(new JobQueue.Job() {

            @Override
            public void run() {
                enabledModules.onDestroy();
            }
        });

        // Runs only when LogUtil holds collected entries. A broadcast carrying the game id and app
        // label is sent from the current activity, the log is printed and the collected entries
        // are cleared.
        JSONObject log = LogUtil.getLogMap();
        if (log != null) {
            Log.e("apiTestPrint", "mapcount123:" + log.length());
            Context context = ContextUtils.getCurrentActivity();
            String category = "bitestswitch";
            String actionId = "com.diandian." + category;
            Log.d(LOG_TAG, "send api process test broadcast");
            Intent intent = new Intent(actionId);
            intent.addCategory(category);
            intent.putExtra("bi_test_file_path",new JSONObject().toString());
            intent.putExtra("game_id", ContextUtils.getGameId());
            try {
                intent.putExtra("type", 1);
                // The type extra is set before the label lookup, so if the package is not found,
                // only the game_name extra is missing.
                intent.putExtra("game_name",context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            ContextUtils.getCurrentActivity().sendBroadcast(intent);
            Log.e("apiTestPrint", log.toString());
            // Cleared after the broadcast, so the next onDestroy reports only newer entries.
            LogUtil.clearLogSet();
        }
    }

    public static void onActivityResult(final Activity currentActivity, final int requestCode,
                                        final int resultCode, final Intent data) {
        Log.i(LOG_TAG, "onActivityResult()");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("activity", currentActivity.getLocalClassName());
            LogUtil.LogToFile(jsonObject.toString(), "onActivityResult", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Refreshes the current activity right away, while the forwarding of the result to the
        // modules may be queued.
        ContextUtils.setCurrentActivity(currentActivity);
        runOrDelay(new JobQueue.Job() {

            @Override
            public void run() {
                enabledModules.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Unlike the other lifecycle hooks, this neither logs to file nor touches the current
     * activity.
     */
    public static void onInstallReferrerReceiver(final Context context, final Intent intent){
        Log.i(LOG_TAG, "onInstallReferrerReceiver()");
        runOrDelay(new JobQueue.Job() {

            @Override
            public void run() {
                enabledModules.onInstallReferrerReceiver(context,intent);
            }
        });
    }

    /**
     * Runs the job on the calling thread once installed, and otherwise queues it. A null job is
     * ignored.
     */
    private static void runOrDelay(JobQueue.Job job) {
        if (job == null) {
            return;
        }
        if (isSdkInstalled()) {
            job.run();
        } else {
            jobQueue.add(job);
        }
    }

    /**
     * Polls until the queue returns null. Before install it does nothing and leaves the jobs
     * queued.
     */
    private static void runJobsInQueue() {
        if (!isSdkInstalled()) {
            return;
        }
        while (true) {
            JobQueue.Job job = jobQueue.poll();
            if (job == null) {
                break;
            }
            job.run();
        }
    }

    /**
     * Looks up a string resource named fp_versionInfo in the app's package. Returns null when it
     * is absent, because getIdentifier gives 0 and getString then throws.
     */
    public static String getVersionInfo(Context context){
        try{
            String versionInfo = context.getString(context.getResources().getIdentifier("fp_versionInfo","string",context.getPackageName()));
            Log.e("suiyi","versionInfo:" + versionInfo);
            return versionInfo;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isForeground() {
        return isForeground;
    }

    /**
     * setTypeList replaces the whole list by assignment, and getSocialTypeList returns that same
     * list object.
     */
    private static List<String> SocialTypeList = new ArrayList<>();
    public static void setTypeList(List<String> type) {
        SocialTypeList = type;
    }

    public static List<String> getSocialTypeList() {
        return SocialTypeList;
    }


    /**
     * Null until setExtraPermission stores a map. install() requests only its keys, and the values
     * are not read in this class.
     */
    private static HashMap<String, String> extraPermission = null;
    /**
     * 请求额外的权限
     */
    public static void setExtraPermission(Context context, HashMap<String,String> permissions){
        // Stored only when both the device and the app's target SDK are at API 23 or higher.
        // Otherwise the earlier value stays.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            extraPermission = permissions;
        }else{
            Log.e(LOG_TAG,"requestExtraPermission system version or targetsdkversion low 23");
        }
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }
}
