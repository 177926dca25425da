package com.evraren.api;

import android.content.Context;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SharedUtil;
import com.evraren.internal.util.Util;

/**
 * The hub's endpoints and environment switches. The hub domain is the one stored through
 * SharedUtil.putHubServerDomain, else the manifest meta-data "com.evraren.hubDomain"; the
 * fallback domain is the meta-data "com.evraren.hubELBDomain".
 */
public class Constants {
    private static Constants sInstance = null;

    public enum ApiURL {
        REGISTER_PUSH_ID("/push/v1/device"),
        CRASH_LOG_URL("/statistics/v1/3/logs/crash"),
        // Purchase: the grey-market products, the Alipay purchase page and its receipt check.
        GREY_MARKET_PRODUCT("/purchase/v1/greymarket/products"),
        ALIPAY_PURCHASE_URL("/purchase/v1/alipay/purchase"),
        ALIPAY_RECEIPT_URL("/purchase/v1/alipay/receipt"),
        // Screens: the profile picture upload and removal, and the article page.
        PROFILE_PIC_UPLOAD_URL("/hub/v1/profile/image"),
        PROFILE_PIC_REMOVE_URL("/hub/v1/profile/image/remove"),
        ARTICLE_CONTENT_PAGE_URL("/hub/v1/articles");

        private final String mPath;

        ApiURL(String path) {
            mPath = path;
        }
    }

    private Constants() {
    }

    public static synchronized Constants getInstance() {
        if (sInstance == null) {
            sInstance = new Constants();
        }
        return sInstance;
    }

    private static Context context() {
        return InternalContext.getInstance().getApplicationContext();
    }

    private String getDomain() {
        String domain = SharedUtil.getInstance().getHubServerDomain();
        if (domain == null) {
            domain = Util.getMetatStringData(context(), "com.evraren.hubDomain");
        }
        return domain;
    }

    public boolean isHttps() {
        String domain = getDomain();
        return domain != null && domain.startsWith("https");
    }

    public boolean isFrAPI2() {
        return Util.getMetatBoolData(context(), "com.evraren.isFrAPI2", false);
    }

    public boolean isBMLive() {
        return Util.getMetatBoolData(context(), "com.evraren.isBMLive", false);
    }

    public boolean isHubAPI2() {
        return Util.getMetatBoolData(context(), "com.evraren.isHubAPI2", false);
    }

    public String getApiUrl(ApiURL api) {
        return getDomain() + api.mPath;
    }

    public String getUrl(ApiURL api, String suffix) {
        return getApiUrl(api) + suffix;
    }

    public static void changeToELBDomain() {
        String elbDomain = Util.getMetatStringData(context(), "com.evraren.hubELBDomain");
        if (elbDomain != null) {
            SharedUtil.getInstance().putHubServerDomain(elbDomain);
        }
    }
}
