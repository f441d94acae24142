/*
 * Each public builder names one command and the plain fields it carries; buildFrame concatenates
 * those fields, encrypts them with the given key and wraps the result in the header and checksum.
 * Commands without fields encrypt an empty plaintext. A null return means encryption failed and no
 * frame exists to send.
 */
package com.ttlock.bl.sdk.nfc.protocol.command;

import com.ttlock.bl.sdk.nfc.protocol.session.NfcSession;
import com.ttlock.bl.sdk.util.AESUtil;

import java.io.ByteArrayOutputStream;

/**
 * Request frames: 7F 5A, message type 0, message ID, command code, payload length, the payload
 * AES-encrypted, then CRC-8 over all bytes before it. The same layout as the lock's replies,
 * which carry message type 1.
 */
public final class NfcFrameEncoder {

    private static final byte MSG_TYPE_REQUEST = 0;

    private NfcFrameEncoder() {
    }

    /**
     * Fields are written in argument order, so each builder's argument order is the plaintext
     * order inside the payload.
     */
    private static byte[] buildFrame(NfcCommand command, byte[] aesKey, byte msgId, byte[]... fields) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (byte[] field : fields) {
            // Each field must be non-null, because field.length would throw on null.
            plain.write(field, 0, field.length);
        }
        byte[] payload = AESUtil.aesEncrypt(plain.toByteArray(), aesKey);
        // A null from the encryptor is passed on to the caller instead of producing a frame with
        // no payload.
        if (payload == null) {
            return null;
        }
        // Seven bytes surround the payload: six header bytes plus the trailing checksum, so a
        // 16-byte payload gives a 23-byte frame.
        byte[] frame = new byte[payload.length + 7];
        frame[0] = 0x7F;
        frame[1] = 0x5A;
        frame[2] = MSG_TYPE_REQUEST;
        frame[3] = msgId;
        frame[4] = (byte) command.getCode();
        // The length is cast to one byte: a 32-byte payload writes 0x20, and lengths of 256 and
        // above keep only their low eight bits.
        frame[5] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        // The checksum covers the header and payload, everything except its own last slot, so it
        // must be computed after the payload copy.
        frame[frame.length - 1] = NfcCrc8.calc(frame, frame.length - 1);
        return frame;
    }

    public static byte[] buildQueryVersionFrame(byte[] aesKey, byte msgId) {
        return buildFrame(NfcCommand.QUERY_VERSION, aesKey, msgId);
    }

    public static byte[] buildQueryLockInfoFrame(byte[] aesKey, byte msgId) {
        return buildFrame(NfcCommand.QUERY_LOCK_INFO, aesKey, msgId);
    }

    /** The new key, sent under the key still in force. */
    public static byte[] buildSetAesKeyFrame(NfcSession session, byte msgId) {
        // getAesKey is the key in force (the default one during init) and encrypts the frame,
        // while getPlainAesKey is the new key carried inside it; building this frame does not
        // change the session's key.
        return buildFrame(NfcCommand.SET_AES_KEY, session.getAesKey(), msgId, session.getPlainAesKey());
    }

    public static byte[] buildSetCommunicationTokenFrame(NfcSession session, byte msgId) {
        // Admin token first, then user token, in the plaintext.
        return buildFrame(NfcCommand.SET_COMMUNICATION_TOKEN, session.getAesKey(), msgId,
                session.getAdminToken(), session.getUserToken());
    }

    public static byte[] buildUserLoginRequestFrame(byte[] aesKey, byte msgId) {
        return buildFrame(NfcCommand.USER_LOGIN_REQUEST, aesKey, msgId);
    }

    public static byte[] buildAdminLoginRequestFrame(byte[] aesKey, byte msgId) {
        return buildFrame(NfcCommand.ADMIN_LOGIN_REQUEST, aesKey, msgId);
    }

    public static byte[] buildLoginConfirmFrame(byte[] aesKey, byte[] token, byte[] randomKey, byte msgId) {
        // Token precedes the random key in the plaintext.
        return buildFrame(NfcCommand.LOGIN_CONFIRM, aesKey, msgId, token, randomKey);
    }

    public static byte[] buildUnlockFrame(byte[] aesKey, byte[] token, byte[] randomKey, byte[] nextUserToken, byte msgId) {
        return buildFrame(NfcCommand.UNLOCK, aesKey, msgId, token, randomKey, nextUserToken);
    }

    public static byte[] buildLockFrame(byte[] aesKey, byte[] token, byte[] randomKey, byte[] nextUserToken, byte msgId) {
        return buildFrame(NfcCommand.LOCK, aesKey, msgId, token, randomKey, nextUserToken);
    }

    public static byte[] buildQueryLockStateFrame(byte[] aesKey, byte[] token, byte[] randomKey, byte msgId) {
        return buildFrame(NfcCommand.QUERY_LOCK_STATE, aesKey, msgId, token, randomKey);
    }

    public static byte[] buildResetFrame(byte[] aesKey, byte msgId) {
        return buildFrame(NfcCommand.FACTORY_RESET, aesKey, msgId);
    }
}
