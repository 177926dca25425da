/*
 * Defines the statistics log kinds as enums implementing ISelvasStatisticsV2Type. The push kinds
 * report neither instant nor full logging, while the crash kind reports both as true.
 */
package com.evraren.internal.statisticsLog.v2;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The statistics log kinds.
 */
public class SelvasStatisticsV2Constants {

    public enum StatisticsV2Push implements ISelvasStatisticsV2Type {
        RECV, OFF, SKIP, OPEN;

        public String getType() { return "push"; }

        /**
         * Locale.US keeps the lowercased name the same on every device locale, so SKIP gives
         * "skip" even where the default locale would change the letter I.
         */
        public String getString() { return name().toLowerCase(Locale.US); }

        public boolean isInstant() { return false; }

        public boolean isFullLog() { return false; }

        public JSONObject getLog() { return new JSONObject(); }
    }

    public enum StatisticsV2Crash implements ISelvasStatisticsV2Type {
        CRASH;

        public String getType() { return "crash"; }

        public String getString() { return name().toLowerCase(Locale.US); }

        public boolean isInstant() { return true; }

        public boolean isFullLog() { return true; }

        public JSONObject getLog() { return new JSONObject(); }
    }
}
