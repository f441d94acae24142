package com.ttlock.bl.sdk.nfc.protocol.session;

import com.ttlock.bl.sdk.nfc.callback.NfcCallback;
import com.ttlock.bl.sdk.nfc.model.NfcPassiveLockData;
import com.ttlock.bl.sdk.nfc.protocol.command.NfcOperationType;
import com.ttlock.bl.sdk.nfc.util.EncryptionUtil;
import com.ttlock.bl.sdk.util.DigitUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * One operation on one lock: its callback, keys and tokens, and the random key of its login.
 * Init starts on the key of a lock in setting mode and installs a new key and tokens; every other
 * operation uses those from the lock data. A user operation may try its user token, then the
 * next one (the lock moves to that one after each unlock or lock).
 */
public class NfcSession {

    public static final byte[] DEFAULT_AES_KEY = DigitUtil.hexString2ByteArray("000102030405060708090A0B0C0D0E0F");

    private static final SecureRandom RANDOM = new SecureRandom();

    private final NfcOperationType operationType;
    private final NfcCallback callback;
    private final NfcPassiveLockData lockData;
    private final byte[] plainAesKey;
    private byte[] aesKey;
    private byte[] adminToken;
    private byte[] userToken;
    private final List<byte[]> userTokens = new ArrayList<>();
    private byte[] currentToken;
    private byte[] randomKey;
    private volatile boolean completed;

    private NfcSession(NfcOperationType operationType, NfcCallback callback, NfcPassiveLockData lockData,
                       byte[] aesKey, byte[] plainAesKey) {
        this.operationType = operationType;
        this.callback = callback;
        this.lockData = lockData;
        this.aesKey = aesKey;
        this.plainAesKey = plainAesKey;
    }

    private static byte[] randomBytes(int len) {
        byte[] bytes = new byte[len];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static NfcSession forInit(NfcCallback callback, String lockMac) {
        NfcPassiveLockData lockData = new NfcPassiveLockData();
        lockData.setLockMac(lockMac);
        lockData.setNextUserToken(EncryptionUtil.encodeLockData(randomBytes(16)));
        NfcSession session = new NfcSession(NfcOperationType.INIT_LOCK, callback, lockData,
                DEFAULT_AES_KEY, randomBytes(16));
        session.adminToken = randomBytes(16);
        session.userToken = randomBytes(16);
        return session;
    }

    public static NfcSession forOperation(NfcOperationType type, NfcCallback callback, NfcPassiveLockData lockData) {
        byte[] key = NfcPassiveLockData.decode(lockData.getAesKeyStr());
        NfcSession session = new NfcSession(type, callback, lockData, key, key);
        session.adminToken = NfcPassiveLockData.decode(lockData.getAdminToken());
        session.userToken = NfcPassiveLockData.decode(lockData.getUserToken());
        if (session.isUserFlow()) {
            session.userTokens.add(session.userToken);
            session.userTokens.add(lockData.getNextUserTokenBytes());
            session.pollNextUserToken();
        } else {
            session.currentToken = session.adminToken;
        }
        return session;
    }

    public boolean isUserFlow() {
        return operationType == NfcOperationType.UNLOCK
                || operationType == NfcOperationType.LOCK
                || operationType == NfcOperationType.GET_SWITCH_STATE;
    }

    /** Moves to the next user token not yet tried; false when none is left. */
    public boolean pollNextUserToken() {
        while (!userTokens.isEmpty()) {
            byte[] token = userTokens.remove(0);
            if (token != null) {
                currentToken = token;
                return true;
            }
        }
        return false;
    }

    public NfcOperationType getOperationType() {
        return operationType;
    }

    public NfcCallback getCallback() {
        return callback;
    }

    public NfcPassiveLockData getLockData() {
        return lockData;
    }

    public byte[] getAesKey() {
        return aesKey;
    }

    /** The key init installs, or the lock data's key for other operations. */
    public byte[] getPlainAesKey() {
        return plainAesKey;
    }

    public void updateAesKey(byte[] aesKey) {
        this.aesKey = aesKey;
    }

    public byte[] getAdminToken() {
        return adminToken;
    }

    public byte[] getUserToken() {
        return userToken;
    }

    public byte[] getCurrentToken() {
        return currentToken;
    }

    public byte[] getRandomKey() {
        return randomKey;
    }

    public void setRandomKey(byte[] randomKey) {
        this.randomKey = randomKey;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        completed = true;
    }
}
