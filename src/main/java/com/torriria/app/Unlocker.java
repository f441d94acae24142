/*
 * Uses an atomic busy flag so only one cloud unlock runs at a time. A call made while another is
 * running fails at once on the caller's thread. Otherwise a worker thread checks the token and the
 * lock id, calls Api.unlock, and posts the outcome to the main thread.
 */
package com.torriria.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/** 远程开锁：同一时间只跑一次，结果回到主线程。 */
public final class Unlocker {
    private Unlocker() {}

    public interface Callback {
        /** @param battery 锁电量，-1=未知 */
        void onSuccess(int battery);
        void onFailure(String error);
    }

    private static final AtomicBoolean BUSY = new AtomicBoolean(false);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static boolean isBusy() { return BUSY.get(); }

    public static void unlock(Context ctx, Callback cb) {
        Context app = ctx.getApplicationContext();
        // compareAndSet lets only one caller move the flag from false to true, even when callers
        // race.
        if (!BUSY.compareAndSet(false, true)) {
            cb.onFailure("已有开锁在进行");
            return;
        }
        new Thread(() -> {
            String err = null;
            try {
                if (Prefs.accessToken(app).isEmpty()) throw new Exception("未登录");
                if (Prefs.lockId(app) == 0) throw new Exception("未选择门锁");
                Api.unlock(app);
            } catch (Exception e) {
                // Some exceptions carry a null message, so toString is used to keep the error text
                // non-null.
                err = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            String error = err;
            MAIN.post(() -> {
                // The flag is cleared on the main thread before the callback runs, so a callback
                // can start the next unlock.
                BUSY.set(false);
                // Api.unlock reports no battery level, so success always passes -1.
                if (error == null) cb.onSuccess(-1);
                else cb.onFailure(error);
            });
        }, "unlock").start();
    }
}
