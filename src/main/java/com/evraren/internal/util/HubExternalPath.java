package com.evraren.internal.util;

import android.content.Context;

import com.evraren.internal.context.InternalContext;

import java.io.File;

/**
 * Where the SDK keeps its image files: under the app's external cache, or its internal cache
 * when there is no external storage.
 */
public class HubExternalPath {

    private static File cacheDir(Context context) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(dir, "evraren");
    }

    public static String getBackgroundScreenShotFilePath() {
        return new File(cacheDir(InternalContext.getInstance().getApplicationContext()), "screenshot.png").getAbsolutePath();
    }

    /**
     * The folder for profile images, created when missing.
     */
    public static String getProfileImageCachePath(Context context) {
        File dir = new File(cacheDir(context), "profile");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The profile image file; with isNew an earlier file there is removed first.
     */
    public static String getPrfilImagePath(Context context, boolean isNew) {
        File file = new File(getProfileImageCachePath(context), "profile.jpg");
        if (isNew) {
            file.delete();
        }
        return file.getAbsolutePath();
    }
}
