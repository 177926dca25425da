package com.evraren.internal.statisticsLog.v2;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file cache of comma-terminated statistics logs. getLogs moves what is cached into the send
 * file, so logs that come in while it is being sent go to the cache file; the send file is
 * deleted once sent, or its logs go back into the cache when the send fails.
 */
public class SelvasStatisticsCache {
    private static final String TAG = "SelvasStatisticsCache";
    private static SelvasStatisticsCache sInstance = null;
    private final File mCacheFile;
    private final File mSendFile;

    private SelvasStatisticsCache() {
        File dir = InternalContext.getInstance().getApplicationContext().getFilesDir();
        mCacheFile = new File(dir, "evraren_statistics_cache");
        mSendFile = new File(dir, "evraren_statistics_send");
    }

    public static synchronized SelvasStatisticsCache getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasStatisticsCache();
        }
        return sInstance;
    }

    public synchronized void cacheLogs(String logs) {
        write(mCacheFile, logs, true);
    }

    /**
     * Every log not yet sent, or null when there is none.
     */
    public synchronized String getLogs() {
        String logs = read(mSendFile) + read(mCacheFile);
        mCacheFile.delete();
        if (logs.isEmpty()) {
            mSendFile.delete();
            return null;
        }
        write(mSendFile, logs, false);
        return logs;
    }

    public synchronized void deleteSendFile() {
        mSendFile.delete();
    }

    /**
     * Puts the logs that failed back at the head of the cache.
     */
    public synchronized void rewriteFailLog(String logs) {
        write(mCacheFile, logs + read(mCacheFile), false);
        mSendFile.delete();
    }

    private static String read(File file) {
        if (!file.exists()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
            return new String(data, 0, offset, "UTF-8");
        } catch (IOException e) {
            SelvasLog.e(TAG, "[read]", e);
            return "";
        } finally {
            Util.close(in);
        }
    }

    private static void write(File file, String text, boolean append) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            SelvasLog.e(TAG, "[write]", e);
        } finally {
            Util.close(out);
        }
    }
}
