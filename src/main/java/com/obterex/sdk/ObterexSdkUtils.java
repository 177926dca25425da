/*
 * Reads app details: the base64 SHA digest of the app's first signing certificate, and a string
 * resource looked up by name that falls back to the name itself.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ObterexSdkUtils {

    /**
     * Returns null when the package is not found, the digest algorithm is unavailable or there are
     * no signatures. Base64.DEFAULT ends its output with a newline.
     */
    public static String getHashKey(Context context) {
        String key = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    DeviceUtils.getPackageName(context), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) { }
        return key;
    }

    /** @hide **/
    public static String getLocalizedMessage(String stringName) {
        Activity activity = ContextUtils.getCurrentActivity();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws, so the name
        // is returned unchanged.
        int resId = activity.getResources().getIdentifier(stringName, "string",
                activity.getPackageName());
        try {
            return activity.getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
            return stringName;
        }
    }

}
