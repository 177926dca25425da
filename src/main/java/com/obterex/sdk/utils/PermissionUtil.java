/*
 * Requests the Android runtime permissions this app needs from an Activity. requestPermission adds
 * any caller-supplied names to three common permissions and hands the list to
 * findRequestPermission. findRequestPermission first confirms that each name is declared in the
 * app's own manifest. It then keeps the ones that checkPermission reports as not yet granted. The
 * missing ones are requested from the activity through a reflective call to requestPermissions, so
 * the outcome reaches that activity's permission-result callback under REQUEST_CODE.
 */
package com.obterex.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionUtil {
    private static String TAG = "PermissionUtil";
    /**
     * Code passed with every request; result handlers compare against it. It is public and not
     * final, so changing it affects all later requests.
     */
    public static int REQUEST_CODE = 1024;

    /**
     * check have this permission
     *
     * @param activity  activity
     * @param permission permission
     * @return true if the permission is granted
     */
    public static boolean checkPermission(Activity activity, String permission) {
        boolean ret = false;
        if (activity == null) {
            LogUtil.e(TAG, "checkpermission error : activity is null");
            return ret;
        }

        // Checks against this process's pid and uid, so the answer is the app's own grant state
        // for the permission.
        int checkPermission = activity.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        ret = (checkPermission == PackageManager.PERMISSION_GRANTED);

        return ret;
    }

    /**
     * request permission
     *
     * @param context
     * @param list
     */
    public static void requestPermission(Context context, List<String> list) {
        if (context == null) {
            LogUtil.e(TAG, "[requestPermission] context was null");
            return;
        }

        // validate
        if (!(context instanceof Activity)) {
            LogUtil.e(TAG, "[requestPermission] context must instanceof Activity");
            return;
        }

        // request
        LogUtil.e(TAG, "[requestPermission]");
        // Runtime requests happen only when the device is at API 23 or above and the app also
        // targets 23 or above. Otherwise nothing is requested and the call only logs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int thisAppTargetSdkVersion = context.getApplicationInfo().targetSdkVersion;
            if (thisAppTargetSdkVersion < Build.VERSION_CODES.M) {
                LogUtil.e(TAG, "Build.VERSION.SDK_INT < 23 && context.getApplicationInfo().targetSdkVersion < 23[requestPermission]");
            } else {
                try {
                    List<String> needRequestPermission = new ArrayList<>();
                    // common request
                    needRequestPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    needRequestPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    needRequestPermission.add(Manifest.permission.READ_PHONE_STATE);

                    // Extra names go after the three common ones and duplicates are not removed. A
                    // name given twice is checked twice and can appear twice in the request.
                    if (list != null && list.size() > 0) {
                        needRequestPermission.addAll(list);
                    }

                    // Throws RuntimeException for the first name not declared in the manifest. The
                    // catch below logs it, so in that case no request is made at all.
                    List<String> lackPermission = findRequestPermission(context, needRequestPermission);
                    if (lackPermission == null || lackPermission.isEmpty()) {
                        return;
                    }

                    LogUtil.e(TAG, "lackPermissions:" + lackPermission);
                    // Activity.requestPermissions(String[], int) is found and invoked reflectively
                    // on the given context, which the instanceof check above guarantees is an
                    // Activity.
                    Class<?> clazz = Class.forName("android.app.Activity");
                    Method method = clazz.getDeclaredMethod("requestPermissions", String[].class, int.class);
                    method.invoke(context, lackPermission.toArray(new String[lackPermission.size()]), REQUEST_CODE);
                } catch (Exception e) {
                    Log.e(TAG, "#unexcepted - requestPermission e:" + e.getMessage());
                }
            }
        } else {
            LogUtil.e(TAG, "Build.VERSION.SDK_INT < 23 && context.getApplicationInfo().targetSdkVersion < 23[requestPermission]");
        }
    }

    /**
     * find not permission
     *
     * @param context
     * @param needRequestPermission
     * @return the permissions that are not granted yet
     * @throws RuntimeException
     */
    public static List<String> findRequestPermission(Context context, List<String> needRequestPermission) {
        List<String> lackPermission = new ArrayList<>();
        List<PackageInfo> packageInfotList = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        // Lists every installed package with its requested permissions, then keeps only the first
        // entry whose package name equals this app's.
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo installedPackageItem : installedPackages) {
            if (installedPackageItem.packageName.equals(context.getApplicationInfo().packageName)) {
                packageInfotList.add(installedPackageItem);
                break;
            } else {
                continue;
            }
        }
        // check the request permission
        PackageInfo packageinfo = null;
        if (packageInfotList != null && packageInfotList.size() > 0)
            packageinfo = packageInfotList.get(0);
        // If this app's own entry is not found, the method logs and returns an empty list, so the
        // caller requests nothing.
        if (packageinfo == null) {
            Log.e(TAG, "packageinfo ==null");
        } else {
            // request permission
            String[] requestPermissions = packageinfo.requestedPermissions;
            Log.e(TAG, packageinfo.packageName);
            // When the app declares no permissions at all, the loop is skipped and an empty list
            // is returned without any manifest check.
            if (requestPermissions != null && requestPermissions.length > 0) {
                List<String> requestedPermissionsList = new ArrayList<>();
                // has request permission
                Collections.addAll(requestedPermissionsList, requestPermissions);

                for (String permissionitem : needRequestPermission) {
                    Log.e(TAG, "permission:" + permissionitem);
                    // The manifest check runs before the grant check. The first undeclared name
                    // aborts the whole scan and discards the names already collected.
                    if (!requestedPermissionsList.contains(permissionitem)) {
                        throw new RuntimeException(permissionitem + " permission not register in " + "AndroidManifest");
                    }

                    // The cast requires context to be an Activity; a non-Activity context fails
                    // here.
                    if (!checkPermission((Activity) context, permissionitem)) {
                        lackPermission.add(permissionitem);
                    }
                }
            }
        }

        return lackPermission;
    }
}
