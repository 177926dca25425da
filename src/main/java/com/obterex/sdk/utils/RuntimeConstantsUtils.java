/*
 * Holds process-wide SDK settings in static fields: the config and passport endpoints, versions,
 * environment, a backup config endpoint and the supported UI languages. update applies overrides
 * from a key/value map and resolves the ${env} placeholder in the config endpoint from the
 * environment. It also switches logging on for sandbox and off otherwise. The getters read the
 * current static values, so results depend on whether update or the setters ran first. The
 * language methods map the device's default locale onto the supported table and fall back to
 * English.
 */
package com.obterex.sdk.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Util of any dynamic constants
 */
public class RuntimeConstantsUtils {
    private static final String LOG_TAG = "RuntimeConstantsUtils";
    private static String configEndpoint = "https://cfg${env}.gamesdk.example/api/config";
    private static boolean isUseBackup = false;
    private static String configEndpoint_backup = "";
    private static String configVersion = "4.0";
    private static String environment = "production";
    private static String passportEndpoint = "https://passport.gamesdk.example";
    private static String passportVersion = "3";
    /**
     * Keys are language codes, with Chinese split by region into zh_CN and zh_TW; values are
     * English display names used by getLanguageTag.
     */
    private static final Map<String, String> supportedLanguages;

    static {
        supportedLanguages = new HashMap<>();
        supportedLanguages.put("ar", "Arabic");
        supportedLanguages.put("nl", "Dutch");
        supportedLanguages.put("en", "English");
        supportedLanguages.put("fr", "French");
        supportedLanguages.put("de", "German");
        supportedLanguages.put("id", "Indonesian");
        supportedLanguages.put("it", "Italian");
        supportedLanguages.put("ja", "Japanese");
        supportedLanguages.put("ko", "Korean");
        supportedLanguages.put("nb", "Norwegian");
        supportedLanguages.put("pl", "Polish");
        supportedLanguages.put("pt", "Portuguese");
        supportedLanguages.put("ru", "Russian");
        supportedLanguages.put("zh_CN", "Simplified Chinese");
        supportedLanguages.put("es", "Spanish");
        supportedLanguages.put("sv", "Swedish");
        supportedLanguages.put("th", "Thai");
        supportedLanguages.put("zh_TW", "Traditional Chinese");
        supportedLanguages.put("tr", "Turkish");
    }

    /**
     * Used to update runtime items
     *
     * @param customItems Updated items
     */
    public static void update(Map<String, String> customItems) {
        if (customItems == null) return;

        // containsKey is used rather than a null check, so a key present with a null value sets
        // that field to null.
        if (customItems.containsKey("passport_version")) {
            passportVersion = customItems.get("passport_version");
        }

        if (customItems.containsKey("config_version")) {
            configVersion = customItems.get("config_version");
        }

        if (customItems.containsKey("environment")) {
            environment = customItems.get("environment");
        }

        LogUtil.d(LOG_TAG, "Note: You're changing the SDK's settings, be careful of what you're doing.");
        LogUtil.d(LOG_TAG, "------------------------------");
        // For sandbox, ${env} becomes "-sandbox", giving a cfg-sandbox host; any other environment
        // removes the placeholder. The replacement rewrites the stored field, so once substituted,
        // later calls find no placeholder and keep the first host.
        if ("sandbox".equals(environment)) {
            configEndpoint = configEndpoint.replace("${env}", "-" + environment);
            LogUtil.setLOG(true);
        } else {
            configEndpoint = configEndpoint.replace("${env}", "");
            LogUtil.setLOG(false);
        }
        // Applied after the placeholder step, so an explicit config_endpoint always wins over the
        // environment-derived one.
        if (customItems.containsKey("config_endpoint")) {
            configEndpoint = customItems.get("config_endpoint");
        }
        LogUtil.d(LOG_TAG, " # Passport Version: " + passportVersion);
        LogUtil.d(LOG_TAG, " # Config API Endpoint: " + configEndpoint);
        LogUtil.d(LOG_TAG, " # Config Version: " + configVersion);
        LogUtil.d(LOG_TAG, " # Environment: " + environment);
        LogUtil.d(LOG_TAG, "------------------------------");
    }

    /**
     * Gets the config endpoint.
     *
     * @return The config endpoint.
     */
    public static String getConfigEndpoint(String productId) {
        // productId is not used; every caller gets the same stored endpoint.
        return configEndpoint;
    }

    /**
     * Gets config version.
     *
     * @return The config version
     */
    public static String getConfigVersion() {
        return configVersion;
    }

    /**
     * Returns the runtime environment.
     *
     * @return The environment.
     */
    public static String getEnvironment() {
        return environment;
    }

    /**
     * Gets Passport client API endpoint.
     *
     * @return The Passport client API endpoint.
     */
    public static String getPassportClientEndpoint() {
        // The passport version is appended as a ver query parameter, e.g. version 3 gives
        // ".../client_api.php?ver=3".
        return passportEndpoint + "/client_api.php" + "?ver=" + passportVersion;
    }

    /**
     * Gets Passport server API endpoint.
     *
     * @return The Passport server API endpoint.
     */
    public static String getPassportServerEndpoint() {
        return passportEndpoint + "/server_api.php";
    }

    /**
     * Replaces the base shared by the client and server endpoint getters, not only the client one.
     */
    public static void setPassportClientEndpoint(String url) {
        passportEndpoint = url;
    }

    /**
     * Gets the Passport version
     *
     * @return The Passport version
     */
    public static String getPassportVersion() {
        return passportVersion;
    }

    public static boolean isProduction() {
        // Equality with "production" only; sandbox or any other value counts as non-production.
        return environment.equals("production");
    }

    public static String getLanguageCode() {
        String code = DeviceUtils.getLanguage(Locale.getDefault());
        // Returns the code only if it is a table key. Chinese keys carry a region suffix, so a
        // bare "zh" falls back to "en".
        if (supportedLanguages.containsKey(code)) {
            return code;
        } else {
            return "en";
        }
    }

    public static String getLanguageTag() {
        String code = DeviceUtils.getLanguage(Locale.getDefault());
        // Chinese is resolved by country. CN and SG map to zh_CN ("Simplified Chinese"), and any
        // other country, for example HK, maps to zh_TW ("Traditional Chinese").
        if (code.equals("zh")) {
            // Language and country alone: a locale with a script prints as zh_CN_#Hans.
            code = "zh_" + Locale.getDefault().getCountry();
            if (!code.equals("zh_CN") && !code.equals("zh_SG")) {
                code = "zh_TW";
            } else {
                code = "zh_CN";
            }
        }
        if (supportedLanguages.containsKey(code)) {
            return supportedLanguages.get(code);
        } else {
            return "English";
        }
    }

    public static void setConfigEndpointBackup(String url) {
        String backupEndpoint;
        if (url.endsWith("/")) {
            backupEndpoint = url + "api/config";
        } else {
            backupEndpoint = url + "/api/config";
        }
        configEndpoint_backup = backupEndpoint;
    }

    public static String getConfigEndpointBackup() {
        return configEndpoint_backup;
    }

    /**
     * Whether the backup endpoint is in use
     *
     * @return true if the backup endpoint is used
     */
    public static boolean isUseBackup() {
        return isUseBackup;
    }

    /**
     * Only stores the flag; nothing in this class switches getConfigEndpoint to the backup value.
     */
    public static void setUseBackup(boolean useBackup) {
        isUseBackup = useBackup;
    }
}
