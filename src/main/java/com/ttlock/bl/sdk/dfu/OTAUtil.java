/*
 * Upgrade package helpers: the package JSON, its download to the upgrade file, and that file's path.
 */
package com.ttlock.bl.sdk.dfu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ttlock.bl.sdk.entity.LockUpdateInfo;
import com.ttlock.bl.sdk.service.ThreadPool;
import com.ttlock.bl.sdk.util.GsonUtil;
import com.ttlock.bl.sdk.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OTAUtil {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public interface DownloadCallback {
        void onDownloaded(boolean isOk);
    }

    /**
     * The package JSON as LockUpdateInfo; one without url when the text is not such JSON.
     */
    public static LockUpdateInfo getLockUpdateInfo(String firmwarePackage) {
        LockUpdateInfo info = GsonUtil.toObject(firmwarePackage, LockUpdateInfo.class);
        return info == null ? new LockUpdateInfo() : info;
    }

    public static String getUpgradeFilePath(Context context) {
        return new File(context.getFilesDir(), "dfu/firmware_package").getPath();
    }

    /**
     * Downloads url to the upgrade file on the thread pool; the result comes on the main thread.
     */
    public static void downloadUpdatePackage(Context context, LockUpdateInfo info, String url, DownloadCallback callback) {
        final File file = new File(getUpgradeFilePath(context));
        final Handler main = new Handler(Looper.getMainLooper());
        ThreadPool.getThreadPool().execute(() -> {
            boolean ok = false;
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                byte[] data = response.body() == null ? new byte[0] : response.body().bytes();
                if (response.isSuccessful() && data.length > 0) {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    }
                    ok = true;
                }
            } catch (Exception e) {
                LogUtil.w("download " + url + " failed: " + e.getMessage());
            }
            final boolean isOk = ok;
            main.post(() -> callback.onDownloaded(isOk));
        });
    }
}
