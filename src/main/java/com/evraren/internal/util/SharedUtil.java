/*
 * Stores the SDK's user, attribution, friend-cache, article, statistics and crash-log values in
 * one app-private SharedPreferences file, reached through a lazily created singleton. Every getter
 * reads through getPref, and every setter queues its change on the one Editor that getEditor hands
 * out, then calls apply, so the in-memory values change at once and the disk write happens later.
 * Friend caches keep JSON text next to a wall-clock timestamp, both written in the same apply. The
 * clear methods differ in scope: clearUserInfo drops account values, clearArticleInfo drops
 * article times, clearDeviceCache drops account values plus caches, and clear wipes the whole
 * file.
 */
package com.evraren.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasUserInfoClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedUtil {
    /**
     * These strings are the on-disk key names; renaming one makes values already stored under the
     * old name unreachable, and reads fall back to their defaults.
     */
    private static final String KEY_IS_SHOW_AGREE_PAGE = "Is_Show_Agree_Page";
    private static final String KEY_USER_ID = "User_Id";
    private static final String KEY_GUEST_NICK = "Guest_Nick";
    private static final String KEY_GUEST_GENDER = "Guest_Gender";
    private static final String KEY_GUEST_AGE = "Guest_Age";
    private static final String KEY_IS_REGISTER_PHONENUM = "Is_Register_PhoneNum";
    private static final String KEY_REFERRERDATA = "referrerData";
    private static final String KEY_FBSOURCE = "fbSource";
    private static final String KEY_UTMSOURCE = "utmSource";
    private static final String KEY_UTMCAMPAIGN = "utmCampaign";
    private static final String KEY_IS_QUERY_FOR_REWARD = "Is_query_for_reward";
    private static final String KEY_IS_INVITEES_USER = "Is_invitees_user";
    private static final String KEY_IS_NEW_ACCOUNT = "Is_new_account_2";
    private static final String KEY_IS_CALLED_OPEN_URL = "Is_called_open_url";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_EXTERNAL_LANGUAGE = "external_language";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LAST_STOP_TIME = "Last_Stop_time";
    private static final String KEY_STORE_TYPE = "store_type";
    private static final String KEY_EXTERNAL_ID = "External_Id";
    private static final String KEY_IS_INTERNAL_USER = "isInternalUser";

    private static final String KEY_PROPOSER = "Proposer";
    private static final String KEY_SHOW_ARTICLE_TIME = "showArticleTime";
    private static final String KEY_SHOW_CLAN_ARTICLE_TIME = "showClanArticleTime";
    private static final String KEY_APP_VERSION = "App_Version";
    private static final String KEY_CRASH_LOG = "CrashLog";

    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_SECRET_KEY = "secret_key";

    /**
     * The fixed suffix on these friend-cache keys is part of the stored name, so changing it
     * orphans existing caches rather than migrating them.
     */
    private static final String KEY_APP_FRIENDS_CACHING_INTERVAL = "AppFriendsCachingInterval_3.3.2.0001";
    private static final String KEY_GAME_FRIENDS_CACHING_INTERVAL = "GameFriendsCachingInterval_3.3.2.0001";
    private static final String KEY_APP_FRIENDLIST_UPDATED_AT = "AppFriendListUpdatedAt_3.3.2.0001";
    private static final String KEY_GAME_FRIENDLIST_UPDATED_AT = "GameFriendListUpdatedAt_3.3.2.0001";
    private static final String KEY_GAME_FRIENDS_EX = "GameFriendsEx";
    private static final String KEY_HUB_FRIENDS_EX = "HubFriendsEx";
    private static final String KEY_INVITATION_LIST_EX = "InvationListEx";
    private static final String KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME = "GameHubFriendsExCachingTime";
    private static final String KEY_INVITATION_LIST_EX_CACHING_TIME = "InvationListExCachingTime";
    private static final String KEY_APP_FRIENDLIST = "AppFriend_3.3.2.0001";
    private static final String KEY_GAME_FRIENDLIST = "GameFriend_3.3.2.0001";
    private static final String KEY_ADRESSBOOK_FRIENDLIST = "AdressBookFriends_3.3.2.0001";
    /**
     * Used as a prefix with the provider id appended, e.g. provider "abc" gives "Friend_abc";
     * removing the bare key elsewhere only matches that exact key, not the per-provider ones.
     */
    private static final String KEY_SOCIAL_FRIENDLIST = "Friend_";
    private static final String KEY_SOCIAL_FRIENDLIST_UPDATED_AT = "SocialFriendListUpdatedAt_";
    private static final String KEY_SERVER_TIME_OFFSET = "ServerTimeOffSet";
    /**
     * 15 * 60 * 1000 = 900000 ms; returned by getAppFriendsCachingInterval whenever no interval is
     * stored.
     */
    private static final long DEFAULT_APP_FRIENDS_CACHING_INTERVAL = 15 * 60 * 1000;  // 15min
    /**
     * 5 * 60 * 1000 = 300000 ms, the fallback for getGameFriendsCachingInterval.
     */
    private static final long DEFAULT_GAME_FRIENDS_CACHING_INTERVAL = 5 * 60 * 1000;  // 5min
    private static final String KEY_SOCIAL_LIST = "Social_List";
    private static final String KEY_TEMP_LOG = "tempLog";

    private static final String KEY_STATISTICS_V2 = "StatisticsV2";
    private static final String KEY_NOT_FIXED_STATISTICS_V2 = "NotFixedStatisticsV2";
    private static final String KEY_LAST_TIME_LINE_TIME = "lastTimeLineTime";

    private static final String KEY_FCM_TOKEN = "fcmToken";
    private static final String KEY_IS_FIRST_INSTALLED = "Is_first_installed";
    private static final String KEY_HUB_SERVER_DOMAIN = "HubServerDomain";

    private static final String KEY_IS_PLAY_GAME_SIGNED_IN = "isPlayGameSignedIn";

    private static final String KEY_IS_MATCHED_GOOLGE_ACCOUNT = "Is_matched_google_account";

    /**
     * Both fields start null and are filled on first use by getPref and getEditor, so no file
     * access happens until a value is read or written.
     */
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private static volatile SharedUtil instance;
    private SharedUtil() {
    }

    /**
     * Double-checked locking on a volatile field gives one instance per class loader; construction
     * does no I/O, so calling this before InternalContext is ready is harmless until a getter or
     * setter runs.
     */
    public static SharedUtil getInstance() {
        if(instance == null) {
            synchronized (SharedUtil.class) {
                if(instance == null) instance = new SharedUtil();
            }
        }

        return instance;
    }

    /**
     * Works for any key, including composite ones such as category or stop-show keys.
     */
    public boolean has(String key) {
        return getPref().contains(key);
    }

    public void remove(String key) {
        getEditor().remove(key).apply();
    }

    public void removeFriendsCache(){
        // Each provider's list and time stand under their own keys, named by the social list.
        try {
            // With no stored list, String.valueOf(null) yields "null", the JSONArray constructor
            // throws JSONException, and the loop is skipped; an unparsable list is skipped the
            // same way.
            JSONArray socialArray = new JSONArray(String.valueOf(getSocialList()));
            for (int i = 0; i < socialArray.length(); i++) {
                // These removals sit on the shared Editor and are committed only by the apply at
                // the end of the chain below; the list must be read here before that chain removes
                // KEY_SOCIAL_LIST, or the per-provider keys could no longer be found.
                getEditor().remove(KEY_SOCIAL_FRIENDLIST + socialArray.getString(i)).remove(KEY_SOCIAL_FRIENDLIST_UPDATED_AT + socialArray.getString(i));
            }
        } catch (JSONException e) {
        }
        getEditor().remove(KEY_APP_FRIENDLIST)
                .remove(KEY_GAME_FRIENDLIST)
                .remove(KEY_ADRESSBOOK_FRIENDLIST)
                .remove(KEY_SOCIAL_FRIENDLIST)
                .remove(KEY_SOCIAL_LIST)
                .remove(KEY_APP_FRIENDLIST_UPDATED_AT)
                .remove(KEY_GAME_FRIENDLIST_UPDATED_AT)
                .remove(KEY_SOCIAL_FRIENDLIST_UPDATED_AT)
                .remove(KEY_GAME_FRIENDS_EX)
                .remove(KEY_HUB_FRIENDS_EX)
                .remove(KEY_INVITATION_LIST_EX)
                .apply();
    }

    /**
     * Drops account and attribution values, but leaves the phone-number flag, proposer, friend
     * caches, article times, store type, app version, hub domain and first-install and agree-page
     * flags in place.
     */
    public void clearUserInfo() {
        getEditor().remove(KEY_USER_ID)
                .remove(KEY_GUEST_GENDER)
                .remove(KEY_GUEST_NICK)
                .remove(KEY_EXTERNAL_ID)
                .remove(KEY_LANGUAGE)
                .remove(KEY_EXTERNAL_LANGUAGE)
                .remove(KEY_COUNTRY)
                .remove(KEY_UTMSOURCE)
                .remove(KEY_UTMCAMPAIGN)
                .remove(KEY_FBSOURCE)
                .remove(KEY_IS_QUERY_FOR_REWARD)
                .remove(KEY_IS_NEW_ACCOUNT)
                .remove(KEY_REFERRERDATA)
                .remove(KEY_GUEST_AGE)
                .remove(KEY_IS_INVITEES_USER)
                .remove(KEY_IS_CALLED_OPEN_URL)
                .remove(KEY_IS_MATCHED_GOOLGE_ACCOUNT)
                .remove(KEY_IS_INTERNAL_USER)
                .remove(KEY_IS_PLAY_GAME_SIGNED_IN)
                .remove(KEY_FCM_TOKEN)
                .apply();
    }

    /**
     * Category last-open keys are not touched here; only clearDeviceCache sweeps them.
     */
    public void clearArticleInfo() {
        getEditor().remove(KEY_SHOW_ARTICLE_TIME)
                .remove(KEY_SHOW_CLAN_ARTICLE_TIME)
                .remove(KEY_LAST_TIME_LINE_TIME)
                .apply();
    }

    /**
     * removeFriendsCache applies its own batch first; the category removals queued in the loop
     * below are then committed together with the long chain by its single apply.
     */
    public void clearDeviceCache() {
        removeFriendsCache();
        // Category last-open times stand under "category" followed by the category id.
        for (String key : getPref().getAll().keySet()) {
            // Removal goes through the Editor, not the map returned by getAll, so the key set
            // being iterated is not changed during the loop; the bare "category" key also matches
            // the prefix.
            if (key.startsWith(KEY_CATEGORY)) getEditor().remove(key);
        }
        // Server time offset, hub domain, store type, app version, client id and secret,
        // first-install and agree-page flags, temp, statistics and crash logs survive this call.
        getEditor().remove(KEY_USER_ID)
                .remove(KEY_GUEST_NICK)
                .remove(KEY_GUEST_AGE)
                .remove(KEY_GUEST_GENDER)
                .remove(KEY_IS_REGISTER_PHONENUM)
                .remove(KEY_PROPOSER)
                .remove(KEY_REFERRERDATA)
                .remove(KEY_FBSOURCE)
                .remove(KEY_UTMSOURCE)
                .remove(KEY_UTMCAMPAIGN)
                .remove(KEY_IS_QUERY_FOR_REWARD)
                .remove(KEY_IS_INVITEES_USER)
                .remove(KEY_IS_NEW_ACCOUNT)
                .remove(KEY_IS_CALLED_OPEN_URL)
                .remove(KEY_IS_MATCHED_GOOLGE_ACCOUNT)
                .remove(KEY_LANGUAGE)
                .remove(KEY_EXTERNAL_LANGUAGE)
                .remove(KEY_COUNTRY)
                .remove(KEY_EXTERNAL_ID)
                .remove(KEY_SHOW_ARTICLE_TIME)
                .remove(KEY_SHOW_CLAN_ARTICLE_TIME)
                .remove(KEY_LAST_TIME_LINE_TIME)
                .remove(KEY_CATEGORY)
                .remove(KEY_APP_FRIENDLIST)
                .remove(KEY_GAME_FRIENDLIST)
                .remove(KEY_ADRESSBOOK_FRIENDLIST)
                .remove(KEY_SOCIAL_FRIENDLIST)
                .remove(KEY_SOCIAL_LIST)
                .remove(KEY_APP_FRIENDLIST_UPDATED_AT)
                .remove(KEY_GAME_FRIENDLIST_UPDATED_AT)
                .remove(KEY_SOCIAL_FRIENDLIST_UPDATED_AT)
                .remove(KEY_APP_FRIENDS_CACHING_INTERVAL)
                .remove(KEY_GAME_FRIENDS_CACHING_INTERVAL)
                .remove(KEY_GAME_FRIENDS_EX)
                .remove(KEY_HUB_FRIENDS_EX)
                .remove(KEY_INVITATION_LIST_EX)
                .remove(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME)
                .remove(KEY_INVITATION_LIST_EX_CACHING_TIME)
                .remove(KEY_IS_INTERNAL_USER)
                .remove(KEY_IS_PLAY_GAME_SIGNED_IN)
                .remove(KEY_FCM_TOKEN)
                .apply();

    }

    /**
     * Also removes composite keys such as stop-show and category entries, and resets flags to
     * their read defaults, e.g. getIsFirstInstalled returns true again.
     */
    public void clear() {
        getEditor().clear().apply();
    }

    public void putFCMToken(String fcmToken) {
        getEditor().putString(KEY_FCM_TOKEN, fcmToken).apply();
    }

    public String getFCMToken() {
        // Returns null when no token was stored or after clearUserInfo or clearDeviceCache.
        return getPref().getString(KEY_FCM_TOKEN, null);
    }

    public void putServerTimeOffset(long offset) {
        getEditor().putLong(KEY_SERVER_TIME_OFFSET, offset).apply();
    }

    public long getServerTimeOffset() {
        // Returns 0 when no offset was ever stored; none of the clearing methods except clear
        // removes it.
        return getPref().getLong(KEY_SERVER_TIME_OFFSET, 0);
    }

    public void putHubServerDomain(String domain) {
        getEditor().putString(KEY_HUB_SERVER_DOMAIN, domain).apply();
    }

    public String getHubServerDomain() {
        return getPref().getString(KEY_HUB_SERVER_DOMAIN, null);
    }

    public void putGuestNick(String guestNick) {
        getEditor().putString(KEY_GUEST_NICK, guestNick).apply();
    }

    public void putGuestAge(int guestAge) {
        getEditor().putInt(KEY_GUEST_AGE, guestAge).apply();
    }

    public void putGuestGender(String guestGender) {
        getEditor().putString(KEY_GUEST_GENDER, guestGender).apply();
    }

    public void putUserId(String userId) {
        getEditor().putString(KEY_USER_ID, userId).apply();
    }

    public void putAppVersion(String appVersion) {
        getEditor().putString(KEY_APP_VERSION, appVersion).apply();
    }

    public void putIsPlayGameSignedIn(boolean isPlayGameSignedIn) {
        getEditor().putBoolean(KEY_IS_PLAY_GAME_SIGNED_IN, isPlayGameSignedIn).apply();
    }

    public boolean getIsPlayGameSignedIn() {
        // Defaults to false, so a cleared or never-set value reads as signed out.
        return getPref().getBoolean(KEY_IS_PLAY_GAME_SIGNED_IN, false);
    }

    public void putStoreType(String storeType) {
        getEditor().putString(KEY_STORE_TYPE, storeType).apply();
    }

    public String getStoreType() {
        // When no store type was written, a fixed store name is returned instead of null, so
        // callers never see null here.
        return getPref().getString(KEY_STORE_TYPE, "googleplaystore");
    }

    public String getGuestNick() {
        return getPref().getString(KEY_GUEST_NICK, null);
    }

    public int getGuestAge() {
        // Absent values use different sentinels: age reads 0, gender reads "", while nick and user
        // id read null, so each caller must check the matching one.
        return getPref().getInt(KEY_GUEST_AGE, 0);
    }

    public String getGuestGender() {
        return getPref().getString(KEY_GUEST_GENDER, "");
    }

    public String getUserId() {
        return getPref().getString(KEY_USER_ID, null);
    }

    public String getAppVersion() {
        // Falls back to "1.0" when no version was saved; no clearing method except clear removes
        // it.
        return getPref().getString(KEY_APP_VERSION, "1.0");
    }

    public void putProposer(String proposer) {
        getEditor().putString(KEY_PROPOSER, proposer).apply();
    }

    public String getProposer() {
        return getPref().getString(KEY_PROPOSER, null);
    }

    public void putUtmSource(String utmSource) {
        getEditor().putString(KEY_UTMSOURCE, utmSource).apply();
    }

    /**
     * Tests presence only, so a stored empty string still counts as existing.
     */
    public boolean isExistUtmSource() {
        return getPref().contains(KEY_UTMSOURCE);
    }

    public String getUtmSource() {
        return getPref().getString(KEY_UTMSOURCE, null);
    }

    public void putFbSource(String fbSource) {
        getEditor().putString(KEY_FBSOURCE, fbSource).apply();
    }

    public String getFbSource() {
        return getPref().getString(KEY_FBSOURCE, null);
    }

    public void putUtmCampaign(String utmCampaign) {
        getEditor().putString(KEY_UTMCAMPAIGN, utmCampaign).apply();
    }

    public String getUtmCampaign() {
        return getPref().getString(KEY_UTMCAMPAIGN, null);
    }

    public void putIsQueryForReward(boolean isQueryForReward) {
        getEditor().putBoolean(KEY_IS_QUERY_FOR_REWARD, isQueryForReward).apply();
    }

    public boolean getIsQueryForReward() {
        return getPref().getBoolean(KEY_IS_QUERY_FOR_REWARD, false);
    }

    public void putInviteesStatus(SelvasUserInfoClass.INVITEES_STATUS value) {
        // Stores the enum's ordinal, so reordering or inserting constants in INVITEES_STATUS
        // changes what already stored numbers mean.
        getEditor().putInt(KEY_IS_INVITEES_USER, value.ordinal()).apply();
    }

    public SelvasUserInfoClass.INVITEES_STATUS getInviteesStatus() {
        // Defaults to NOT_SET_INVITEES_USER's ordinal; e.g. a stored 2 maps to values()[2], and a
        // stored number at or beyond values().length throws ArrayIndexOutOfBoundsException.
        int index = getPref().getInt(KEY_IS_INVITEES_USER, SelvasUserInfoClass.INVITEES_STATUS.NOT_SET_INVITEES_USER.ordinal());
        return SelvasUserInfoClass.INVITEES_STATUS.values()[index];
    }

    public void putIsNewAccount(boolean isNewAccount) {
        getEditor().putBoolean(KEY_IS_NEW_ACCOUNT, isNewAccount).apply();
    }

    public boolean getIsNewAccount() {
        return getPref().getBoolean(KEY_IS_NEW_ACCOUNT, false);
    }

    public void putIsCalledOpenUrl(boolean isCalledOpenUrl) {
        getEditor().putBoolean(KEY_IS_CALLED_OPEN_URL, isCalledOpenUrl).apply();
    }

    public boolean getIsCalledOpenUrl() {
        return getPref().getBoolean(KEY_IS_CALLED_OPEN_URL, false);
    }

    public void putIsMatchedGoogleAccount(boolean isMatchedGoogleAccount) {
        getEditor().putBoolean(KEY_IS_MATCHED_GOOLGE_ACCOUNT, isMatchedGoogleAccount).apply();
    }

    public boolean getIsFirstInstalled() {
        // Defaults to true, so the flag reads as first install until something stores false.
        return getPref().getBoolean(KEY_IS_FIRST_INSTALLED, true);
    }

    public void putIsFirstInstalled(boolean isFirstInstalled) {
        getEditor().putBoolean(KEY_IS_FIRST_INSTALLED, isFirstInstalled).apply();
    }


    public boolean getIsMatchedGoogleAccount() {
        // Defaults to true, unlike the other account flags; after clearUserInfo or
        // clearDeviceCache removes it, reads return true again.
        return getPref().getBoolean(KEY_IS_MATCHED_GOOLGE_ACCOUNT, true);
    }

    public void putReferrerData(String referrerData) {
        getEditor().putString(KEY_REFERRERDATA, referrerData).apply();
    }

    public String getReferrerData() {
        return getPref().getString(KEY_REFERRERDATA, null);
    }

    public void putTempLog(String log){
        getEditor().putString(KEY_TEMP_LOG, log).apply();
    }

    public String getTempLog(){
        // Returns null when no temp log exists; no clearing method except clear removes it.
        return getPref().getString(KEY_TEMP_LOG, null);
    }

    public void putExternalLanguage(String language){
        getEditor().putString(KEY_EXTERNAL_LANGUAGE, language).apply();
    }

    public String getExternalLanguage(){
        return getPref().getString(KEY_EXTERNAL_LANGUAGE, null);
    }

    public void putCountry(String country){
        getEditor().putString(KEY_COUNTRY, country).apply();
    }

    public String getCountry(){
        return getPref().getString(KEY_COUNTRY, null);
    }

    public void putGameClientId(String clientId){
        getEditor().putString(KEY_CLIENT_ID, clientId).apply();
    }

    /**
     * Client id and secret key are kept across clearUserInfo and clearDeviceCache; only clear
     * removes them.
     */
    public String getGameClientId(){
        return getPref().getString(KEY_CLIENT_ID, null);
    }

    public void putGameSeceretKey(String seceretKey){
        getEditor().putString(KEY_SECRET_KEY, seceretKey).apply();
    }

    public String getGameSecretKey(){
        return getPref().getString(KEY_SECRET_KEY, null);
    }

    public void putShowArticleTime(long time){
        getEditor().putLong(KEY_SHOW_ARTICLE_TIME, time).apply();
    }

    public long getShowArticleTime(){
        // 0 stands for never shown, and is also what reads return after clearArticleInfo or
        // clearDeviceCache.
        return getPref().getLong(KEY_SHOW_ARTICLE_TIME, 0L);
    }

    public void putShowClanArticleTime(long time){
        getEditor().putLong(KEY_SHOW_CLAN_ARTICLE_TIME, time).apply();
    }

    public long getShowClanArticleTime(){
        return getPref().getLong(KEY_SHOW_CLAN_ARTICLE_TIME, 0L);
    }

    public void putLastOnStopTime(){
        // Records the current wall-clock time in milliseconds rather than a caller-supplied value.
        getEditor().putLong(KEY_LAST_STOP_TIME, System.currentTimeMillis()).apply();
    }

    public long getLastOnStopTime(){
        return getPref().getLong(KEY_LAST_STOP_TIME, 0L);
    }

    public void putLastTimeLineTime(long time){
        getEditor().putLong(KEY_LAST_TIME_LINE_TIME, time).apply();
    }

    public long getLastTimeLineTime(){
        return getPref().getLong(KEY_LAST_TIME_LINE_TIME, 0L);
    }

    public void putIsShowAgreePage(boolean isShowAgreePage){
        getEditor().putBoolean(KEY_IS_SHOW_AGREE_PAGE, isShowAgreePage).apply();
    }

    public boolean getIsShowAgreePage(){
        // Defaults to true, so the agree page is reported as due until false is stored; the
        // clearing methods other than clear keep it.
        return getPref().getBoolean(KEY_IS_SHOW_AGREE_PAGE, true);
    }

    public void putIsRegisterPhoneNumber(boolean isRegisterPhoneNumber){
        getEditor().putBoolean(KEY_IS_REGISTER_PHONENUM, isRegisterPhoneNumber).apply();
    }

    public boolean getIsRegisterPhoneNumber(){
        // The phone-number flag survives clearUserInfo but is removed by clearDeviceCache.
        return getPref().getBoolean(KEY_IS_REGISTER_PHONENUM, false);
    }

    public void putExternalId(String externalId){
        getEditor().putString(KEY_EXTERNAL_ID, externalId).apply();
    }

    public String getExternalId(){
        return getPref().getString(KEY_EXTERNAL_ID, null);
    }

    public void putIsInternalUser(boolean isInternalUser){
        getEditor().putBoolean(KEY_IS_INTERNAL_USER, isInternalUser).apply();
    }

    public boolean getIsInternalUser(){
        // Defaults to false when unset or cleared.
        return getPref().getBoolean(KEY_IS_INTERNAL_USER, false);
    }

    public void putCategoryLastOpenTime(int categoryId, JSONObject articleId){
        // Each category gets its own key, e.g. categoryId 12 gives "category12"; the value is the
        // JSON object's text, and a null object throws NullPointerException.
        getEditor().putString(KEY_CATEGORY + categoryId, articleId.toString()).apply();
    }

    public String getCategoryLastOpenTime(int categoryId){
        // Returns "{}" when nothing is stored for that category, so callers can always parse the
        // result as a JSON object.
        return getPref().getString(KEY_CATEGORY + categoryId, new JSONObject().toString());
    }

    public void putAppFriendsCache(JSONArray friends){
        // A null list is passed as a null string, which the Editor treats as removing the key, yet
        // the timestamp is still set to now; afterwards the cache reads null while its cached time
        // is fresh.
        getEditor()
                .putString(KEY_APP_FRIENDLIST, friends == null ? null : friends.toString())
                .putLong(KEY_APP_FRIENDLIST_UPDATED_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * Same pairing as the app cache: list text and timestamp land in one apply, and a null list
     * removes the text but still stamps the time.
     */
    public void putGameFriendsCache(JSONArray friends){
        getEditor()
                .putString(KEY_GAME_FRIENDLIST, friends == null ? null : friends.toString())
                .putLong(KEY_GAME_FRIENDLIST_UPDATED_AT, System.currentTimeMillis())
                .apply();
    }

    public String getAppFriendsCache(){
        return getPref().getString(KEY_APP_FRIENDLIST, null);
    }

    public String getGameFriendsCache(){
        return getPref().getString(KEY_GAME_FRIENDLIST, null);
    }

    public String getAddressBookFriendsCache(){
        return getPref().getString(KEY_ADRESSBOOK_FRIENDLIST, null);
    }

    public void putAddressBookFriendsCache(String friends){
        // Takes prebuilt text and writes no timestamp, unlike the app and game caches.
        getEditor().putString(KEY_ADRESSBOOK_FRIENDLIST, friends).apply();
    }

    public void putSocialFriendsCache(String providerId, JSONArray friends){
        // A null provider id returns before any write, so neither the social list nor a cache
        // entry is created.
        if(providerId == null){
            return;
        }

        // Registers the provider first so removeFriendsCache can later find and delete the
        // per-provider keys built below.
        putSocialList(providerId);
        String exFriendsKey             = KEY_SOCIAL_FRIENDLIST + providerId;
        String exFriendsUpatedKey       = KEY_SOCIAL_FRIENDLIST_UPDATED_AT + providerId;
        getEditor()
                .putString(exFriendsKey, friends == null ? null : friends.toString())
                .putLong(exFriendsUpatedKey, System.currentTimeMillis())
                .apply();
    }

    public String getSocialFriendsCache(String providerId){
        // A null provider id builds the key "Friend_null" and reads that.
        String exFriendsKey             = KEY_SOCIAL_FRIENDLIST + providerId;
        return getPref().getString(exFriendsKey, null);
    }

    private void putSocialList(String providerId){
        // Keeps the social list as a JSON array of provider ids with no duplicates: an id already
        // present returns early without writing.
        String socialList = getSocialList();
        if(socialList != null){
            try {
                JSONArray socialArray = new JSONArray(socialList);
                int count = socialArray.length();
                for(int i = 0 ; i < count; i++){
                    if(providerId.equals(socialArray.getString(i))){
                        return;
                    }
                }
                socialArray.put(providerId);
                getEditor().putString(KEY_SOCIAL_LIST, socialArray.toString()).apply();
            } catch (JSONException e) {
                // An unparsable stored list is left as it is and the provider is not added, so its
                // cache keys are not swept by removeFriendsCache.
                e.printStackTrace();
            }
        }else{
            // First provider ever: starts a one-element array, e.g. provider "abc" stores ["abc"].
            JSONArray socialArray = new JSONArray();
            socialArray.put(providerId);
            getEditor().putString(KEY_SOCIAL_LIST, socialArray.toString()).apply();
        }
    }

    public String getSocialList() {
        return getPref().getString(KEY_SOCIAL_LIST, null);
    }

    public long getAppFriendsCachedTime(){
        // 0 means the app list was never cached or its time was cleared.
        return getPref().getLong(KEY_APP_FRIENDLIST_UPDATED_AT, 0);
    }

    public long getSocialFriendCachedTime(String providerId){
        String exFriendsUpatedKey       = KEY_SOCIAL_FRIENDLIST_UPDATED_AT + providerId;
        // Reads the per-provider time written by putSocialFriendsCache, 0 when absent.
        return getPref().getLong(exFriendsUpatedKey, 0);
    }

    public long getGameFriendsCachedTime(){
        return getPref().getLong(KEY_GAME_FRIENDLIST_UPDATED_AT, 0);
    }


    public long getAppFriendsCachingInterval(){
        // Only reads and removes the interval key; when it is absent the 900000 ms default
        // applies.
        return getPref().getLong(KEY_APP_FRIENDS_CACHING_INTERVAL, DEFAULT_APP_FRIENDS_CACHING_INTERVAL);
    }

    public long getGameFriendsCachingInterval(){
        return getPref().getLong(KEY_GAME_FRIENDS_CACHING_INTERVAL, DEFAULT_GAME_FRIENDS_CACHING_INTERVAL);
    }

    public String getStopShowEventId(String eventId) {
        // The key is the stored user id followed by the event id, e.g. user "u1" and event "e9"
        // give "u1e9"; with no user id it becomes "nulle9", so values are per user.
        return getPref().getString(getUserId() + eventId, null);
    }

    public void putStopShowEventId(String eventId, String stopShowYmd) {
        // These composite keys are absent from every removal list above; clear wipes them with
        // everything else.
        getEditor().putString(getUserId() + eventId, stopShowYmd).apply();
    }

    public void putGameFriendsEx(JSONArray friends){
        // friends must be non-null, as toString is called on it directly; this write shares its
        // caching-time key with putHubFriendsEx, so either one refreshes the time for both.
        getEditor()
                .putString(KEY_GAME_FRIENDS_EX, friends.toString())
                .putLong(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME, System.currentTimeMillis())
                .apply();
    }

    public String getGameFriendsEx(){
        // Returns "[]" when nothing is cached, so the result always parses as a JSON array.
        return getPref().getString(KEY_GAME_FRIENDS_EX, new JSONArray().toString());
    }

    public void putHubFriendsEx(JSONArray friends){
        // Stamps the same KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME as putGameFriendsEx, so
        // getGameHubCachingTime reflects whichever of the two was written last.
        getEditor()
                .putString(KEY_HUB_FRIENDS_EX, friends.toString())
                .putLong(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME, System.currentTimeMillis())
                .apply();
    }

    public String getHubFriendsEx(){
        return getPref().getString(KEY_HUB_FRIENDS_EX, new JSONArray().toString());
    }

    public void putInvitationListEx(JSONArray users, boolean isUpdateCachingTime){
        // Only when true is the caching time stamped; false replaces the list but keeps the
        // earlier time, so its age still counts from the last stamped write.
        if(isUpdateCachingTime) {
            getEditor()
                    .putString(KEY_INVITATION_LIST_EX, users.toString())
                    .putLong(KEY_INVITATION_LIST_EX_CACHING_TIME, System.currentTimeMillis())
                    .apply();
        }else{
            getEditor()
                    .putString(KEY_INVITATION_LIST_EX, users.toString())
                    .apply();
        }
    }

    public String getInvitationListEx(){
        return getPref().getString(KEY_INVITATION_LIST_EX, new JSONArray().toString());
    }

    public long getGameHubCachingTime(){
        return getPref().getLong(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME, 0);
    }

    public void putGameHubCachingTime(long lastTime){
        // Overwrites the shared game and hub time directly with the caller's value instead of the
        // current clock.
        getEditor().putLong(KEY_GAME_HUB_FRIENDS_EX_CACHING_TIME, lastTime).apply();
    }

    public long getInvitationListExCachingTime(){
        // 0 when no invitation list was ever stored with a time stamp.
        return getPref().getLong(KEY_INVITATION_LIST_EX_CACHING_TIME, 0);
    }

    public void putStatisticsV2Log(String log){
        // The caller passes the whole log text, which replaces the stored value; nothing is
        // appended here.
        getEditor().putString(KEY_STATISTICS_V2, log).apply();
    }

    public String getStatisticsV2Log(){
        // Defaults to "[]"; these statistics logs survive every clearing method except clear.
        return getPref().getString(KEY_STATISTICS_V2, new JSONArray().toString());
    }

    public void putNotFixedStatisticsV2Log(String log){
        // Kept apart from the fixed statistics log, with the same whole-text replacement and "[]"
        // default.
        getEditor().putString(KEY_NOT_FIXED_STATISTICS_V2, log).apply();
    }

    public String getNotFixedStatisticsV2Log(){
        return getPref().getString(KEY_NOT_FIXED_STATISTICS_V2, new JSONArray().toString());
    }

    public void putCrashLog(String log){
        // Crash log text is replaced whole on each call and survives clearUserInfo and
        // clearDeviceCache.
        getEditor().putString(KEY_CRASH_LOG, log).apply();
    }

    public String getCrashLog(){
        return getPref().getString(KEY_CRASH_LOG, new JSONArray().toString());
    }

    private SharedPreferences.Editor getEditor() {
        // One Editor is created lazily and reused by every method, so whichever apply runs next
        // commits all changes pending on it, including ones queued by other methods.
        if(editor == null) {
            synchronized (SharedUtil.class) {
                editor = getPref().edit();
            }
        }

        return editor;
    }

    /**
     * The file is named from the package, e.g. "evraren.com.example.app", and is private to the
     * app; InternalContext must already hold an application context before the first read or
     * write.
     */
    private SharedPreferences getPref() {
        // The opened SharedPreferences is cached after the first call, so the context and file
        // name are looked up only once.
        if(pref == null) {
            synchronized (SharedUtil.class) {
                Context context = InternalContext.getInstance().getApplicationContext();
                pref = context.getSharedPreferences("evraren." + context.getPackageName(), Context.MODE_PRIVATE);
            }
        }

        return pref;
    }
}
