package com.evraren.internal.statisticsLog.v2;

import org.json.JSONObject;

/**
 * A kind of statistics log: its event type and action, and how much of the device and user it
 * carries.
 */
public interface ISelvasStatisticsV2Type {
    /**
     * The event type, e.g. "push".
     */
    String getType();

    /**
     * The default event action, e.g. "recv".
     */
    String getString();

    boolean isInstant();

    /**
     * True when every log of this kind carries the full device and user fields.
     */
    boolean isFullLog();

    /**
     * A new, empty log object for this kind.
     */
    JSONObject getLog();
}
