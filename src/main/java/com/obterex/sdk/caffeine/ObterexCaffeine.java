/*
 * Singleton module that turns a config object into a set of push helpers and picks the server URL
 * they register against. initialize() loads each adapter listed under "adapters" by building a
 * class name from it, initializes that helper with its own config section and keys it in a map. It
 * then picks the primary or backup server URL from the backup settings and a ping. Lifecycle calls
 * onStart and onUserLogin are forwarded to every registered helper.
 */
package com.obterex.sdk.caffeine;

import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexCaffeine extends BaseModule {
    private static final String LOG_TAG = ObterexCaffeine.class.getSimpleName();
    private static final ObterexCaffeine instance = new ObterexCaffeine();

    private Map<String, BaseCaffeineHelper> caffeineHelpers;
    private String registerUrl;

    public static ObterexCaffeine getInstance() {
        return instance;
    }

    private ObterexCaffeine() {
        caffeineHelpers = new HashMap<>();
    }

    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        // Repeat calls after a successful setup do nothing. A failed setup leaves the flag false,
        // so a later call runs again.
        if (isModuleInitialized()) {
            return;
        }

        try {
            JSONArray adapters = moduleConfig.getJSONArray("adapters");
            for (int i = 0; i < adapters.length(); i ++) {
                String adapter = adapters.getString(i).toLowerCase();
                // The lowercased adapter name is also the key of that adapter's config object, so
                // a list entry "FCM" needs a config section "fcm".
                JSONObject adapterConfig = moduleConfig.getJSONObject(adapter);
                BaseCaffeineHelper helper = getHelper(adapter);
                helper.initialize(adapterConfig);
                caffeineHelpers.put(adapter, helper);
            }
            Log.i(LOG_TAG, "Enabled helpers: " + caffeineHelpers.keySet());
            registerUrl = moduleConfig.getString("caffeine_server_url");
            // The backup URL matters only when a backup config endpoint exists. In backup mode it
            // is taken outright. Otherwise the primary host is pinged, and the backup is used only
            // when the ping fails and a backup key is present.
            if(!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
                if(!RuntimeConstantsUtils.isUseBackup()){
                    // Host part of "scheme://host/..." is at index 2
                    String[] splitResult = registerUrl.split("/");
                    // A URL without "//" splits into two pieces or fewer, so no host is pinged and
                    // the primary URL is kept.
                    if(splitResult.length > 2){
                        Log.e("suiyi111","push host:"+splitResult[2]);
                        boolean isAvalid=SystemUtil.ping(splitResult[2]);
                        Log.e("suiyi111","push isAvalid:"+isAvalid);
                        if(!isAvalid && moduleConfig.has("caffeine_server_url_backup")){
                            registerUrl = moduleConfig.getString("caffeine_server_url_backup");
                        }
                    }
                }else{
                    // If this key is absent, getString throws and the module stays uninitialized,
                    // although helpers added above remain in the map.
                    registerUrl = moduleConfig.getString("caffeine_server_url_backup");
                }
            }
            Log.e("suiyi111","caffeine finally url:"+registerUrl);

            this.moduleConfig = moduleConfig;
            moduleInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Caffeine module initialize failed");
        }
    }

    private BaseCaffeineHelper getHelper(String adapter) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        adapter = adapter.toLowerCase();
        // For example, "fcm" resolves to com.obterex.sdk.caffeine.fcm.ObterexFcmHelper. An empty
        // name throws at charAt(0).
        String helperPath = String.format("com.obterex.sdk.caffeine.%s.Obterex%c%sHelper", adapter, Character.toUpperCase(adapter.charAt(0)), adapter.substring(1));
        // The named class must expose a static getInstance returning a BaseCaffeineHelper;
        // anything else fails with a reflection or cast exception.
        return (BaseCaffeineHelper) ReflectionUtils.invokeStaticMethod(helperPath, "getInstance", null);
    }

    @Override
    public void onStart() {
        // HashMap iteration gives no fixed order, so helpers are started in no particular
        // sequence.
        for (String adapter: caffeineHelpers.keySet()) {
            caffeineHelpers.get(adapter).onStart();
        }
    }

    @Override
    public void onUserLogin(String userId) {
        for (String module: caffeineHelpers.keySet()) {
            caffeineHelpers.get(module).onUserLogin(userId);
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        // This module does not require a logged-in user, unlike modules that return true here.
        return false;
    }

    /**
     * Null until initialize has succeeded in selecting a URL.
     */
    public String getRegisterUrl() {
        return registerUrl;
    }
}
