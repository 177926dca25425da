/*
 * Singleton BI module that reads its settings from a JSON config, chooses the primary or backup
 * log endpoint and owns the BiEventQueue that holds the events. Tracing calls go to the queue
 * directly or build a typed event and call its trace(). Lifecycle callbacks save the queue on
 * pause, restore it on resume, emit session start and end events, and flush on stop. A background
 * thread fetches the advertising ID, which is cached in a field and in local storage. When a
 * specific helper app is installed, test mode collects Custom send records and broadcasts them on
 * stop.
 */
package com.obterex.sdk.bi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.BiCustomEvent;
import com.obterex.sdk.bi.events.BiKpiNewUserEvent;
import com.obterex.sdk.bi.events.BiKpiPaymentEvent;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.bi.events.BiPaymentFailCustomEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexBi extends BaseModule {

  private static final String LOG_TAG = ObterexBi.class.getSimpleName();

  /**
   * Local-storage key for the last advertising ID that was fetched, read by getGooglePlayAdId()
   * when the field is still empty.
   */
  public static final String KEY_GOOGLE_PLAY_AD_ID = "OBTEREX_BI_GOOGLE_PLAY_AD_ID";

  private static final ObterexBi instance = new ObterexBi();

  private BiEventQueue eventQueue;
  private String googlePlayAdId;
  private String installSource;
  /**
   * Static session flag that gates the session start and end events in onStart, onStop and
   * onUserLogout; it is set only through setIsSessionStarted.
   */
  private static boolean isSessionStarted;
  private String valideEndPoint = "";

  /**
   * Test mode is set in initialize(); BiTestArray is created only when it is on, and BiEventQueue
   * appends records to it.
   */
  public boolean isBiTestOpen = false;
  public JSONArray BiTestArray = null;

  public static ObterexBi getInstance() {
    return instance;
  }

  public void setInstallSource(String installSource) {
    this.installSource = installSource;
  }


  /**
   * Returns at once if already initialized. Missing required keys throw and are caught below,
   * which leaves eventQueue null and the module uninitialized, so the queue-backed calls do
   * nothing.
   */
  @Override
  public void initialize(JSONObject config) throws Exception {
    if (isModuleInitialized()) {
      return;
    }

    try {
      String appTag = config.getString("bi_app_tag");
      String appKey = config.getString("bi_app_key");
      String dataVersion = config.getString("data_version");
      String[] endPoint = {config.getString("log_server_url")};

      // Without a backup key the log server stands as its own backup.
      String backUpEndpoint = endPoint[0];
      if (config.has("log_server_url_backup")) {
        backUpEndpoint = config.getString("log_server_url_backup");
      }
      // Without cache_threshold each event triggers its own request.
      int cacheThreshold = 1;
      if (config.has("cache_threshold")) {
        cacheThreshold = config.getInt("cache_threshold");
      }

      initializeGooglePlayAdId();
      // 进行backup用ping和切换
      String configEndpointBackup = RuntimeConstantsUtils.getConfigEndpointBackup();
      if(!TextUtils.isEmpty(configEndpointBackup)) {
        if (!RuntimeConstantsUtils.isUseBackup()){
          String[] strs = endPoint[0].split("/");
          Log.e("suiyi111","bi host:" + strs[2]);
          if(strs.length>0){
            // The endpoint switches only when a backup is configured and the ping fails; with no
            // runtime backup set, the primary is kept without a ping.
            boolean isAvalid = SystemUtil.ping(strs[2]);
            Log.e("suiyi111","bi isAvalid:" + isAvalid);
            if(!isAvalid) {
              endPoint[0] = backUpEndpoint;
            }
          }
        }else{//切备用
          endPoint[0] = backUpEndpoint;
        }
      }
      Log.e("suiyi111","bi endpoint:"+endPoint[0]);
      // The queue is built only after the endpoint is chosen, because the endpoint is fixed in it
      // for the whole run.
      eventQueue = new BiEventQueue(appTag, appKey, dataVersion, endPoint[0], cacheThreshold);
      moduleConfig = config;
      moduleInitialized = true;
      // 测试bi的检查
      isBiTestOpen = SystemUtil.isAppInstall("com.diandian.bitestswitch");
      if (isBiTestOpen) {
        BiTestArray = new JSONArray();
      }
      Log.e(LOG_TAG,"isBiTestOpen:"+isBiTestOpen);

    } catch (Exception e) {
      e.printStackTrace();
      Log.e(LOG_TAG, "BI Module initialize failed");
    }
  }

  public void flush() {
    if (eventQueue != null) {
      eventQueue.forceFlush();
    }
  }

  public String getInstallSource() {
    return installSource;
  }

  public void traceEvent(BiBaseEvent event) {
    if (eventQueue != null) {
      eventQueue.add(event);
    }
  }

  /**
   * Goes straight to the Custom deque without an event wrapper.
   */
  public void traceRawEvent(JSONObject rawData) {
    if (eventQueue != null) {
      eventQueue.add(EventTag.Custom, rawData.toString());
    }
  }

  /**
   * Known KPI names build their typed events and ignore rawData; payment keeps rawData but is sent
   * as a Core custom event. Any other name becomes a Custom event.
   */
  public void traceEvent(String eventName, JSONObject rawData) {
    switch(eventName) {
      case "session_start":
        new BiKpiSessionStartEvent().trace();
        break;
      case "new_user":
        new BiKpiNewUserEvent().trace();
        break;
      case "payment":
        new BiCustomEvent(eventName, EventTag.Core, rawData).trace();
        break;
      case "session_end":
        new BiKpiSessionEndEvent().trace();
        break;
      default:
        new BiCustomEvent(eventName, EventTag.Custom, rawData).trace();
        break;
    }
  }

  public static void setIsSessionStarted(boolean sessionStarted) {
    Log.e(LOG_TAG,"setIsSessionStarted:" + sessionStarted);
    isSessionStarted = sessionStarted;
  }

  public static boolean isIsSessionStarted() {
    Log.e(LOG_TAG,"isIsSessionStarted:" + isSessionStarted);
    return isSessionStarted;
  }

  /**
   * BaseModule implementation
   */
  @Override
  public void onNewUser(String uid) {
    new BiKpiNewUserEvent().trace();
  }

  @Override
  public void onUserLogin(String uid) {
  }

  @Override
  public void onUserInfoUpdate(Map<String, String> userInfoMap) {}

  /**
   * The session end event is sent only when the static flag says a session was started.
   */
  @Override
  public void onUserLogout() {
      if(isIsSessionStarted()) {
          new BiKpiSessionEndEvent().trace();
      }
  }

  /**
   * A null error means success: the required keys are read from params, and if any is missing,
   * JSONException is caught and no event is traced. orderId is optional and defaults to "".
   */
  @Override
  public void onPayment(String productName,
                        String productId,
                        String orderId,
                        JSONObject params,
                        JSONObject error) {
    // Payment is success
    if (error == null) {
      try {
        String realAmount = params.getString("real_amount");
        String realCurrency = params.getString("real_currency");
        String virtualCurrency = params.getString("virtual_currency");
        String paymentType = params.getString("payment_type");
        String transactionId = "";
        if(params.has("orderId")) {
            transactionId = params.getString("orderId");
        }
        String itemType = params.getString("type");

        BiKpiPaymentEvent event = new BiKpiPaymentEvent(
            realAmount, realCurrency, productName, paymentType, productName,
            productId, itemType, virtualCurrency, "", "", transactionId
        );
        event.trace();
      } catch (JSONException e) {
        Log.e(LOG_TAG, "Failed to trace payment event");
        e.printStackTrace();
      }
    } else {
        // If error lacks type or error_original, the exception is caught and the missing values
        // stay null in the failure event.
        String type = null;
        String errorOriginal = null;
        if(error!=null) {
            try {
                type = error.getString("type");
                errorOriginal = error.getString("error_original");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
      BiPaymentFailCustomEvent event = new BiPaymentFailCustomEvent(
          "", "",
          productName, "", "", productId, type, "", "", "", errorOriginal
      );

      event.trace();
    }
  }

  @Override
  public boolean isUserLoginRequired() {
    return false;
  }

  /**
   * Session start is traced only when there is a session ID and the session flag is set.
   */
  @Override
  public void onStart() {
    Log.d(LOG_TAG, "Obterex Bi onStart");
    if(ContextUtils.getSessionId() != null && ObterexBi.isIsSessionStarted()){
        new BiKpiSessionStartEvent().trace();
    }
  }

  /**
   * Re-adds the events that onPause saved; this can start sends right away.
   */
  @Override
  public void onResume() {//恢复
      if (eventQueue != null) {
        eventQueue.restoreAll();
      }
  }

  /**
   * Moves pending events to local storage and empties the queues.
   */
  @Override
  public void onPause() {//暂停
      if (eventQueue != null) {
        eventQueue.saveAll();
      }

  }

  @Override
  public void onStop() {
      Log.d(LOG_TAG, "Obterex Bi onStop");

      // Sends the collected test records as a broadcast; the extra named as a file path carries
      // the JSON text itself.
      if(isBiTestOpen && BiTestArray != null &&  BiTestArray.length() > 0) {
          final Context currentContext = ContextUtils.getCurrentActivity();
          Log.d(LOG_TAG, "send bi test broadcast");
          final Intent intent = new Intent("com.diandian.bitestswitch");
          intent.addCategory("bitestswitch");

          intent.putExtra("bi_test_file_path",BiTestArray.toString());
          intent.putExtra("game_id",ContextUtils.getGameId());

          try {
              intent.putExtra("type", 0);
              // If the app label cannot be found, the exception is caught and the broadcast still
              // goes out without game_name.
              intent.putExtra("game_name",currentContext.getPackageManager().getApplicationLabel(currentContext.getPackageManager().getApplicationInfo(currentContext.getPackageName(), 0)));
          } catch (PackageManager.NameNotFoundException e) {
              e.printStackTrace();
          }
          ContextUtils.getCurrentActivity().sendBroadcast(intent);
          Log.e("BiTestPrint",BiTestArray.toString());
      }
    // Queues the session end event and then force-flushes, so that event goes out with the rest of
    // the pending events.
    if(ContextUtils.getSessionId() != null && ObterexBi.isIsSessionStarted()) {
        new BiKpiSessionEndEvent().trace();
        flush();
    }

  }

  /**
   * Unlike onStop, this checks only the session ID, not the session flag.
   */
  @Override
  public void onDestroy() {
      if(ContextUtils.getSessionId() != null) {
          new BiKpiSessionEndEvent().trace();
      }
  }

  /**
   * Returns at once if an ID is already held; otherwise every call starts a new thread that loads
   * AdvertisingIdClient by reflection and stores the ID in the field and in local storage.
   */
  private void initializeGooglePlayAdId() {
    Log.i(LOG_TAG, "ObterexBi initializeGooglePlayAdId");
    if (googlePlayAdId != null) {
      return;
    }
    (new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  Object adInfo =
                      ReflectionUtils.invokeStaticMethod(
                          "com.google.android.gms.ads.identifier.AdvertisingIdClient",
                          "getAdvertisingIdInfo",
                          new Class<?>[] {Context.class},
                          ContextUtils.getCurrentActivity());
                  // This is written from the background thread, so callers may see null until the
                  // fetch completes.
                  googlePlayAdId =
                      (String) ReflectionUtils.invokeInstanceMethod(adInfo, "getId", null);
                  if (googlePlayAdId != null) {
                    LocalStorageUtils.save(KEY_GOOGLE_PLAY_AD_ID, googlePlayAdId);
                  }
                  Log.i(LOG_TAG, "Google Play advertising ID: " + googlePlayAdId);
                } catch (Exception exception) {
                  exception.printStackTrace();
                  Log.e(LOG_TAG, "Failed to retrieve Google Play advertising ID");
                }
              }
            }))
        .start();
  }

  /**
   * The fetch is asynchronous, so the check right after starting it may still see null; it then
   * falls back to the ID saved by an earlier successful fetch, or to null.
   */
  public String getGooglePlayAdId() {
    Log.i(LOG_TAG, "ObterexBi getGooglePlayAdId");
    if (googlePlayAdId == null) {
      initializeGooglePlayAdId();
    }

    if (googlePlayAdId != null) {
      return googlePlayAdId;
    }

    String adId = LocalStorageUtils.retrieve(KEY_GOOGLE_PLAY_AD_ID, null);
    Log.i(LOG_TAG, "get google play ad id from local = " + adId);
    return adId;
  }
}
