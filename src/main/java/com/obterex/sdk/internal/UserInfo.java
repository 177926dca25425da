/*
 * Holds the logged-in user's uid, fixed at construction, plus five optional profile strings that
 * update fills from maps the game supplies. The getters return null for any value never supplied.
 */
package com.obterex.sdk.internal;

import java.util.Map;

/**
 * The logged-in user and what the game told of it through logUserInfoUpdate.
 */
public class UserInfo {
    private final String uid;
    private String gameServerId;
    private String level;
    private String vipLevel;
    private String gameUserId;
    private String uidCreateTs;

    public UserInfo(String uid) {
        this.uid = uid;
    }

    /** Takes the values the map holds under the names BI events give them. */
    public void update(Map<String, String> userInfo) {
        // Only keys present in the map overwrite a field, so updates merge: {"level":"5"} changes
        // level and keeps gameServerId. A key present with a null value sets its field to null.
        if (userInfo.containsKey("gameserver_id")) gameServerId = userInfo.get("gameserver_id");
        if (userInfo.containsKey("level")) level = userInfo.get("level");
        if (userInfo.containsKey("vip_level")) vipLevel = userInfo.get("vip_level");
        if (userInfo.containsKey("game_user_id")) gameUserId = userInfo.get("game_user_id");
        if (userInfo.containsKey("created_ts")) uidCreateTs = userInfo.get("created_ts");
    }

    public String getUid() {
        return uid;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public String getLevel() {
        return level;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getUidCreateTs() {
        return uidCreateTs;
    }
}
