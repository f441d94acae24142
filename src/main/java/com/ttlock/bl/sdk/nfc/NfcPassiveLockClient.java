/*
 * Starts each passive NFC lock operation by building an NfcSession and sending its first frame
 * through a new SRAM transport over the tag. Init builds its session from the tag's UID and no
 * stored data. Every other operation first decodes nfcData and fails with UNKNOWN when it can't.
 * Reset opens with an admin login, while unlock, lock and state queries open with a user login.
 * What follows the first frame is left to the session.
 */
package com.ttlock.bl.sdk.nfc;

import android.nfc.Tag;

import com.ttlock.bl.sdk.nfc.callback.NfcCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcCallbackDispatcher;
import com.ttlock.bl.sdk.nfc.callback.NfcGetStateCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcInitCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcLockCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcResetCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcUnlockCallback;
import com.ttlock.bl.sdk.nfc.model.NfcPassiveLockData;
import com.ttlock.bl.sdk.nfc.protocol.command.NfcFrameEncoder;
import com.ttlock.bl.sdk.nfc.protocol.command.NfcOperationType;
import com.ttlock.bl.sdk.nfc.protocol.internal.NfcAThread;
import com.ttlock.bl.sdk.nfc.protocol.internal.NfcSramTransport;
import com.ttlock.bl.sdk.nfc.protocol.session.NfcSession;
import com.ttlock.bl.sdk.nfc.util.EncryptionUtil;

/**
 * Public entry for passive NFC locks: each call takes the Tag the reader found, starts the
 * operation's session with its first frame, and reports on the main thread. nfcData is the string
 * that init returned in NfcInitResult.
 */
public class NfcPassiveLockClient {

    /**
     * The first frame of every session uses message id 1.
     */
    private static final byte FIRST_MSG_ID = 1;

    /**
     * Created when the class loads; the client holds no state of its own between calls.
     */
    private static final NfcPassiveLockClient INSTANCE = new NfcPassiveLockClient();

    public static NfcPassiveLockClient getDefault() {
        return INSTANCE;
    }

    public void initLock(Tag tag, NfcInitCallback callback) {
        // A null tag passes a null MAC and still goes on to start.
        NfcSession session = NfcSession.forInit(callback, tag == null ? null : lockMacOf(tag.getId()));
        // Init begins with a version query, encrypted with the session's key.
        start(tag, NfcFrameEncoder.buildQueryVersionFrame(session.getAesKey(), FIRST_MSG_ID), session);
    }

    public void unlock(Tag tag, String nfcData, NfcUnlockCallback callback) {
        startUserOperation(tag, nfcData, NfcOperationType.UNLOCK, callback);
    }

    public void lock(Tag tag, String nfcData, NfcLockCallback callback) {
        startUserOperation(tag, nfcData, NfcOperationType.LOCK, callback);
    }

    public void getLockSwitchState(Tag tag, String nfcData, NfcGetStateCallback callback) {
        startUserOperation(tag, nfcData, NfcOperationType.GET_SWITCH_STATE, callback);
    }

    public void resetLock(Tag tag, String nfcData, NfcResetCallback callback) {
        NfcSession session = session(nfcData, NfcOperationType.RESET_LOCK, callback);
        if (session != null) {
            // Reset logs in as admin, unlike the user login of the other operations.
            start(tag, NfcFrameEncoder.buildAdminLoginRequestFrame(session.getAesKey(), FIRST_MSG_ID), session);
        }
    }

    private void startUserOperation(Tag tag, String nfcData, NfcOperationType type, NfcCallback callback) {
        NfcSession session = session(nfcData, type, callback);
        if (session != null) {
            start(tag, NfcFrameEncoder.buildUserLoginRequestFrame(session.getAesKey(), FIRST_MSG_ID), session);
        }
    }

    private NfcSession session(String nfcData, NfcOperationType type, NfcCallback callback) {
        NfcPassiveLockData lockData = EncryptionUtil.decodeNfcData(nfcData);
        // When the data can't be decoded or has no AES key, the callback hears UNKNOWN through the
        // dispatcher and no frame is sent.
        if (lockData == null || lockData.getAesKeyStr() == null) {
            NfcCallbackDispatcher.postFail(callback, NfcPassiveLockError.UNKNOWN);
            return null;
        }
        return NfcSession.forOperation(type, callback, lockData);
    }

    private void start(Tag tag, byte[] frame, NfcSession session) {
        // Every operation gets a new transport in the same mode, with the session passed in to
        // handle the exchange.
        new NfcSramTransport(tag, NfcAThread.MODE_6699_A1_256).sendFrame(frame, session);
    }

    /** The lock is known by its tag UID, written as colon-separated hex. */
    private static String lockMacOf(byte[] id) {
        // Example: UID bytes 04 A1 3F give "04:A1:3F", and an empty UID gives "". Masking with
        // 0xFF keeps each byte at two hex digits instead of a sign-extended value.
        StringBuilder mac = new StringBuilder();
        for (byte b : id) {
            if (mac.length() > 0) {
                mac.append(':');
            }
            mac.append(String.format("%02X", b & 0xFF));
        }
        return mac.toString();
    }
}
