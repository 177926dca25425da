/*
 * Holds the SDK's process-wide state in static fields. initialize records the activity, game id
 * and key that other utilities read: ConfigUtils signs with the id and key, and LocalStorageUtils
 * and NetworkUtils reach the app context through the current activity. It therefore has to run
 * before them. The session id and the logged-in user are set and cleared independently of each
 * other. User info updates go to local storage as well as to the current user, and the class also
 * supplies the device's first routable address and the MD5 hex signature used for requests.
 */
package com.obterex.sdk.utils;

import android.app.Activity;

import com.obterex.sdk.internal.UserInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * What the SDK knows of the running game: its activity, id and key, the session and the user.
 */
public class ContextUtils {
    private static Activity currentActivity;
    private static String gameId;
    private static String gameKey;
    private static String sessionId;
    private static UserInfo currentUser;
    private static boolean isAppInForeground;

    public static void initialize(Activity activity, String id, String secretKey) {
        currentActivity = activity;
        gameId = id;
        gameKey = secretKey;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    /**
     * Each call replaces the session id with a new random UUID. After clearSessionId, getSessionId
     * returns null until this is called again.
     */
    public static void createSessionId() {
        sessionId = UUID.randomUUID().toString();
    }

    public static void clearSessionId() {
        sessionId = null;
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * A new UserInfo for the uid replaces any current one. endSession sets it back to null, and
     * onUserInfoUpdate then skips the user update.
     */
    public static void startSession(String uid) {
        currentUser = new UserInfo(uid);
    }

    public static void endSession() {
        currentUser = null;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    /**
     * Keeps the server id, level and VIP level for the current user and, as the most recent
     * values, for events sent while no user is logged in.
     */
    public static void onUserInfoUpdate(Map<String, String> userInfo) {
        String serverId = userInfo.get("gameserver_id");
        String level = userInfo.get("level");
        String vipLevel = userInfo.get("vip_level");
        // A key missing from the map comes back null and leaves its stored value as it was, so a
        // partial map updates only the keys it carries.
        if (serverId != null) LocalStorageUtils.save("CONTEXT_UTILS_RECENTLY_SERVERID", serverId);
        if (level != null) LocalStorageUtils.save("CONTEXT_UTILS_RECENTLY_LEVEL", level);
        if (vipLevel != null) LocalStorageUtils.save("CONTEXT_UTILS_RECENTLY_VIPLEVEL", vipLevel);
        // The field is read once into a local so that the null check and the update act on the
        // same user.
        UserInfo user = currentUser;
        if (user != null) {
            user.update(userInfo);
        }
    }

    public static void setIsAppInForeground(boolean foreground) {
        isAppInForeground = foreground;
    }

    /** The first address of this device that is neither loopback nor link-local, or null. */
    public static String getExternalIp() {
        try {
            // Interfaces and addresses are walked in the order the system lists them, and the
            // first match wins; the match may be IPv4 or IPv6. An exception from the listing is
            // printed and yields null, as does a device with only loopback or link-local
            // addresses.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The MD5 hex digest of the parts joined in order. */
    public static String makeSignature(String... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (String part : parts) {
                // String.valueOf turns a null part into the text "null" instead of throwing. Parts
                // are fed with no separator, so ("ab", "c") and ("a", "bc") give the same digest.
                md.update(String.valueOf(part).getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                // Each byte becomes two lowercase hex digits, so the result is 32 characters long.
                // A negative byte such as -1 is formatted as its unsigned value, ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Callers are spared a checked exception; any failure here surfaces as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
