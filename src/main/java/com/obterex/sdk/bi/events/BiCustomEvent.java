package com.obterex.sdk.bi.events;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event the game names; the values of its data are added to its properties.
 */
public class BiCustomEvent extends BiBaseEvent {

    public BiCustomEvent(String eventName, EventTag eventTag, JSONObject data) {
        super(eventName, eventTag);
        if (data == null) {
            return;
        }
        try {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                properties.put(key, data.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
