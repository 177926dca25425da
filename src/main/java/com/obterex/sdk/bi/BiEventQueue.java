/*
 * Buffers BI event strings in two bounded deques, one for Core events and one for Custom and any
 * other tag, and posts them over HTTP to the configured endpoint. add() appends under that deque's
 * own lock and, once the size reaches the threshold, hands a copy to flush() and clears the deque.
 * flush() splits the copy into requests of at most 99 newline-joined lines that share one
 * timestamp and signature, and a failed request puts its events back at the front of the deque.
 * saveAll() and restoreAll() move pending events to and from local storage, and restoring feeds
 * them back through add(), so it can trigger a send.
 */
package com.obterex.sdk.bi;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class BiEventQueue {

  private static final String LOG_TAG = BiEventQueue.class.getSimpleName();
  /**
   * Per-deque cap: add() drops the oldest events to stay under it, and putBack() refuses to grow
   * past it.
   */
  private static final int QUEUE_LIMIT = 512;
  /**
   * Lines per request; 250 queued events go out as requests of 99, 99 and 52.
   */
  private static final int REQUEST_BATCH_SIZE = 99;

  /**
   * These settings are static, so each construction overwrites the values that every instance and
   * the static getters read.
   */
  private static String appKey;
  private static String dataVersion;
  private static String appTag;
  private static String endpoint;
  private static int threshold;

  /**
   * The deque object is also the lock for every read and write of its contents, including those
   * made from network callbacks through putBack().
   */
  private final Deque<String> kpiEventDeque;
  private final Deque<String> customEventDeque;

  public BiEventQueue(
      String appTag, String appKey, String dataVersion, String endpoint, int threshold) {
    this.appTag = appTag;
    this.appKey = appKey;
    this.dataVersion = dataVersion;
    this.endpoint = endpoint;
    this.threshold = threshold;

    this.kpiEventDeque = new LinkedBlockingDeque<>();
    this.customEventDeque = new LinkedBlockingDeque<>();
  }

  public void restoreAll() {
    restore(EventTag.Core);
    restore(EventTag.Custom);
  }

  /**
   * Stored events come back as one newline-joined string; each line is re-added through add(), so
   * with a low threshold the restore itself sends requests. Storage is wiped afterwards, even when
   * nothing was stored.
   */
  private void restore(EventTag eventTag) {
    String events = LocalStorageUtils.retrieve(eventTag.name(), null);
    if (events != null) {
      String[] eventList = events.split("\\n");
      for (String event : eventList) {
        add(eventTag, event);
      }
    }
    LocalStorageUtils.wipe(eventTag.name());
  }

  public void saveAll() {
    save(EventTag.Core);
    save(EventTag.Custom);
  }

  /**
   * Stores the deque as one newline-joined string under the tag's name and empties it, so until
   * restore() runs those events live only in storage. An empty deque writes nothing.
   */
  private void save(EventTag eventTag) {
    Deque<String> deque = getDequeByTag(eventTag);
    synchronized (deque) {
      if (deque.size() != 0) {
        String eventStrings = "";
        for (String event : deque) {
          eventStrings += "\n" + event;
        }
        // The loop puts a newline before every event, so dropping the first character turns
        // "\nx\ny" into "x\ny".
        LocalStorageUtils.save(eventTag.name(), eventStrings.substring(1));
        deque.clear();
      }
    }
  }

  public void add(BiBaseEvent event) {
    add(event.getEventTag(), event.toString());
  }

  public void add(EventTag eventTag, String eventString) {
    Deque<String> currentDeque = getDequeByTag(eventTag);
    synchronized (currentDeque) {
      // Keep the size limit
      while (currentDeque.size() >= QUEUE_LIMIT) {
        // remove() takes from the head, so the oldest event is the one dropped.
        currentDeque.remove();
      }
      currentDeque.add(eventString);
      Log.i(LOG_TAG, eventTag.name() + " queue size: " + currentDeque.size());
      // With the default threshold of 1, every add() sends at once.
      if (currentDeque.size() >= threshold) {
        // The copy is what gets sent; clearing the live deque first means new events and put-back
        // failures land in an empty queue.
        Deque<String> mirroredDeque = new LinkedBlockingDeque<>(currentDeque);
        currentDeque.clear();
        flush(eventTag, mirroredDeque);
      }
    }
  }

  /**
   * Returns false without adding when the deque is at QUEUE_LIMIT, which tells the caller to stop
   * returning the rest of a failed batch.
   */
  private boolean putBack(EventTag eventTag, String eventString) {
    Deque<String> currentDeque = getDequeByTag(eventTag);
    synchronized (currentDeque) {
      if (currentDeque.size() >= QUEUE_LIMIT) {
        return false;
      }
      // add_first to the front of the queue
      currentDeque.addFirst(eventString);
      return true;
    }
  }

  /**
   * Sends whatever each tag's deque holds; an empty deque sends no request, because flush() only
   * builds one when it has counted events.
   */
  public void forceFlush() {
    for (EventTag eventTag : EventTag.values()) {
      Deque<String> deque = getDequeByTag(eventTag);
      synchronized (deque) {
        // Sent from a copy and cleared, as add() does, so a later round does not send them again.
        flush(eventTag, new LinkedBlockingDeque<>(deque));
        deque.clear();
      }
    }
  }

  /**
   * Computes the tag, timestamp and signature once, so every request from one call carries the
   * same values. Full batches are sent inside the loop, and any remainder is sent after it.
   */
  private void flush(final EventTag eventTag, Deque<String> deque) {
    String appTagWithSuffix = appTag + eventTag.getTagSuffix();
    String timeStamp = "" + System.currentTimeMillis();
    String signature = ContextUtils.makeSignature(appTagWithSuffix, timeStamp, appKey);
    final ArrayList<String> queueList = new ArrayList<>();
    int count = 0;
    for (final String event : deque) {
      queueList.add(event);

      if (++count == REQUEST_BATCH_SIZE) {
        // Each request keeps its own batch so later batches don't resend it
        final ArrayList<String> batch = new ArrayList<>(queueList);
        queueList.clear();
        final String url =
            endpoint
                + "?tag="
                + appTagWithSuffix
                + "&timestamp="
                + timeStamp
                + "&num="
                + count
                + "&signature="
                + signature;
        final String message = TextUtils.join("\n", batch);
        Response.Listener<String> responseListener =
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                Log.i(LOG_TAG, "BI events flushed, request: " + url + "  " + "message:" + message);
                // In test mode, Custom responses are appended to ObterexBi's test array; the
                // record uses the event variable, which here is the event that filled the batch.
                if (ObterexBi.getInstance().isBiTestOpen && eventTag == EventTag.Custom) {
                  JSONObject biTemp = new JSONObject();
                  try {
                    biTemp.put("ts", SystemUtil.getTimeFromTs(System.currentTimeMillis()));
                    biTemp.put("event_name", new JSONObject(event).getString("event"));
                    biTemp.put("url", url);
                    biTemp.put("event_param", event);
                    Log.e("suiyi", "BITestJson:" + biTemp.toString());
                    ObterexBi.getInstance().BiTestArray.put(biTemp);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
              }
            };

        Response.ErrorListener errorListener =
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                Log.i(LOG_TAG, "BI events flushed, onErrorResponse: " + error.getMessage());

                if (ObterexBi.getInstance().isBiTestOpen && eventTag == EventTag.Custom) {
                  JSONObject biTemp = new JSONObject();
                  try {
                    biTemp.put("ts", SystemUtil.getTimeFromTs(System.currentTimeMillis()));
                    biTemp.put("event_name", new JSONObject(event).getString("event"));
                    biTemp.put("url", url);
                    biTemp.put("event_param", event);
                    Log.e("suiyi", "BITestJson:" + biTemp.toString());
                    ObterexBi.getInstance().BiTestArray.put(biTemp);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }

                // Put the failed events back at the front of the queue
                synchronized (batch) {
                  // Reversing before addFirst keeps the order: batch [a,b,c] is reversed to
                  // [c,b,a], each is pushed to the front, and the deque then starts a,b,c.
                  Collections.reverse(batch);
                  for (String s : batch) {
                    if (!putBack(eventTag, s)) {
                      break;
                    }
                  }
                }
              }
            };

        ObterexStringRequest stringRequest =
            new ObterexStringRequest(url, message, responseListener, errorListener);
        NetworkUtils.add(stringRequest);
        // Resetting the count makes the next 99 events form a new request and leaves the final
        // block to handle a partial batch.
        count = 0;
      }
    }

    // Don't forget to flush the final queue
    if (count != 0) {
      // Handles the leftover events; num is their count, for example 52 when 250 events were
      // flushed.
      final String url =
          endpoint
              + "?tag="
              + appTagWithSuffix
              + "&timestamp="
              + timeStamp
              + "&num="
              + count
              + "&signature="
              + signature;
      final String message = TextUtils.join("\n", queueList);
      Response.Listener<String> responseListener =
          new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
              Log.i(LOG_TAG, "BI events flushed, request: " + url);
              if (ObterexBi.getInstance().isBiTestOpen && eventTag == EventTag.Custom) {
                JSONObject biTemp = new JSONObject();
                try {
                  biTemp.put("ts", SystemUtil.getTimeFromTs(System.currentTimeMillis()));
                  biTemp.put("event_name", new JSONObject(message).getString("event"));
                  biTemp.put("url", url);
                  biTemp.put("event_param", message);
                  Log.e("suiyi", "BITestJson:" + biTemp.toString());
                  ObterexBi.getInstance().BiTestArray.put(biTemp);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            }
          };

      Response.ErrorListener errorListener =
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              Log.i(LOG_TAG, "BI events flushed, onErrorResponse: " + error.getMessage());

              // Put the failed events back at the front of the queue
              synchronized (queueList) {
                // Same restore-to-front step as for full batches, applied to the remainder list
                // that this listener alone now holds.
                Collections.reverse(queueList);
                for (String s : queueList) {
                  if (!putBack(eventTag, s)) {
                    break;
                  }
                }
              }
            }
          };

      ObterexStringRequest stringRequest =
          new ObterexStringRequest(url, message, responseListener, errorListener);
      NetworkUtils.add(stringRequest);
    }
  }

  public static String getAppTag() {
    return appTag;
  }

  public static String getDataVersion() {
    return dataVersion;
  }

  /**
   * Core maps to the KPI deque; Custom and any other tag share the custom deque.
   */
  private Deque<String> getDequeByTag(EventTag eventTag) {
    Deque<String> deque;
    switch (eventTag) {
      case Core:
        deque = kpiEventDeque;
        break;
      case Custom:
        deque = customEventDeque;
        break;
      default:
        deque = customEventDeque;
        break;
    }
    return deque;
  }
}
