/*
 * Hands each NFC operation outcome to its callback on the Android main thread by posting a lambda
 * to one shared main-looper Handler. Every public method goes through post, so a null callback
 * turns the call into a no-op and nothing is queued.
 */
package com.ttlock.bl.sdk.nfc.callback;

import android.os.Handler;
import android.os.Looper;

import com.ttlock.bl.sdk.nfc.NfcLockSwitchState;
import com.ttlock.bl.sdk.nfc.NfcPassiveLockError;
import com.ttlock.bl.sdk.nfc.model.NfcInitResult;

/**
 * Posts results from the NFC thread to the main thread; a null callback is skipped.
 */
public final class NfcCallbackDispatcher {

    /**
     * Bound to the main looper, so posted runnables run in posting order on the UI thread,
     * whichever thread posts them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NfcCallbackDispatcher() {
    }

    /**
     * The null check happens before posting, so the lambda's later call on the callback only runs
     * for a non-null callback.
     */
    private static void post(Object callback, Runnable r) {
        if (callback != null) {
            MAIN.post(r);
        }
    }

    public static void postFail(NfcCallback callback, NfcPassiveLockError error) {
        post(callback, () -> callback.onFail(error));
    }

    public static void postInitSuccess(NfcInitCallback callback, NfcInitResult result) {
        post(callback, () -> callback.onInitSuccess(result));
    }

    public static void postUnlockSuccess(NfcUnlockCallback callback, String nfcData) {
        post(callback, () -> callback.onUnlockSuccess(nfcData));
    }

    public static void postLockSuccess(NfcLockCallback callback) {
        post(callback, () -> callback.onLockSuccess());
    }

    public static void postChargingProgress(NfcUnlockCallback callback, int progress) {
        post(callback, () -> callback.onChargingProgress(progress));
    }

    public static void postChargingProgress(NfcLockCallback callback, int progress) {
        post(callback, () -> callback.onChargingProgress(progress));
    }

    public static void postGetStateSuccess(NfcGetStateCallback callback, NfcLockSwitchState state) {
        post(callback, () -> callback.onGetStateSuccess(state));
    }

    public static void postResetSuccess(NfcResetCallback callback) {
        post(callback, () -> callback.onResetSuccess());
    }
}
