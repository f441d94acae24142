/*
 * Decodes reply frames read back from a passive NFC lock and drives each multi-step operation by
 * writing the next request frame through WriteSramDataUpdater. decodeAndDispatch is the entry
 * point: decode checks the header, message type and checksum, then decrypts the payload with a key
 * chosen per command. dispatchByCommand reads the status byte and routes to a handler chosen by
 * command code. Each handler acts only when the session's operation type matches, and either
 * queues the next frame built by NfcFrameEncoder or posts a result. Every path that ends an
 * operation goes through terminateSession, which marks the session completed and clears the
 * pending frame.
 */
package com.ttlock.bl.sdk.nfc.protocol.command;

import com.ttlock.bl.sdk.nfc.NfcLockSwitchState;
import com.ttlock.bl.sdk.nfc.NfcPassiveLockError;
import com.ttlock.bl.sdk.nfc.callback.NfcCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcCallbackDispatcher;
import com.ttlock.bl.sdk.nfc.callback.NfcGetStateCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcInitCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcLockCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcResetCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcUnlockCallback;
import com.ttlock.bl.sdk.nfc.model.NfcInitResult;
import com.ttlock.bl.sdk.nfc.model.NfcPassiveLockData;
import com.ttlock.bl.sdk.nfc.model.NfcPassiveLockToken;
import com.ttlock.bl.sdk.nfc.protocol.session.NfcSession;
import com.ttlock.bl.sdk.nfc.util.EncryptionUtil;
import com.ttlock.bl.sdk.util.AESUtil;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.LogUtil;

import java.util.Arrays;

public final class NfcFrameDecoder {

    /**
     * Bytes before the payload: two marker bytes, message type, message ID, command code and
     * payload length; the checksum byte follows the payload.
     */
    private static final int FRAME_HEADER_LEN = 6;

    private NfcFrameDecoder() {
    }

    /**
     * 构建操作请求帧
     * 根据当前的操作类型（如开锁、关锁、获取门锁状态），调用对应的帧编码方法，构建相应的命令帧。
     *
     * @param opType           操作类型
     * @param session          设备会话对象，包含操作所需的AES密钥、随机密钥等
     * @param currentMessageId 当前的消息 ID
     * @return 根据操作类型构建的帧数据，如果操作类型不匹配，返回null
     */
    private static byte[] buildOperationFrame(
            NfcOperationType opType,
            NfcSession session,
            byte currentMessageId) {
        // The first request after a login reply and the user-token retry share this method, so
        // both send an identical request built from the session's current token and random key;
        // the state poll during an unlock or lock takes its GET_SWITCH_STATE frame.
        switch (opType) {
            case UNLOCK:
                // Unlock and lock frames also carry lockData's next user token bytes, so these two
                // cases need session lock data to be non-null; the state query does not use it.
                return NfcFrameEncoder.buildUnlockFrame(
                        session.getAesKey(),
                        session.getCurrentToken(),
                        session.getRandomKey(),
                        session.getLockData().getNextUserTokenBytes(),
                        currentMessageId
                );
            case LOCK:
                return NfcFrameEncoder.buildLockFrame(
                        session.getAesKey(),
                        session.getCurrentToken(),
                        session.getRandomKey(),
                        session.getLockData().getNextUserTokenBytes(),
                        currentMessageId
                );

            case GET_SWITCH_STATE:
                return NfcFrameEncoder.buildQueryLockStateFrame(
                        session.getAesKey(),
                        session.getCurrentToken(),
                        session.getRandomKey(),
                        currentMessageId
                );
            default:
                return null;
        }
    }

    /**
     * 完成锁定操作，调用回调并终止会话
     *
     * @param callback          锁定回调，用于通知操作成功
     * @param session           设备会话对象
     * @param writeSramDataUpdater Sram数据更新回调
     */
    private static void completeLock(NfcLockCallback callback,
                                     NfcSession session,
                                     WriteSramDataUpdater writeSramDataUpdater) {
        // The callback is null when the session's callback is of another type, since getCallback
        // returns null on a mismatch; the session is ended either way.
        if (callback != null) {
            NfcCallbackDispatcher.postLockSuccess(callback);
        }
        terminateSession(session, writeSramDataUpdater);
    }

    /**
     * 完成解锁操作，调用回调并终止会话
     *
     * @param callback          解锁回调，用于通知操作成功
     * @param session           设备会话对象
     * @param writeSramDataUpdater Sram数据更新回调
     */
    private static void completeUnlock(NfcUnlockCallback callback,
                                       NfcSession session,
                                       WriteSramDataUpdater writeSramDataUpdater) {
        // The unlock result pairs the lock MAC with two tokens, the session's current token
        // (encoded) and lockData's next user token. Nothing is posted when the callback or
        // lockData is missing, but the session still ends.
        NfcPassiveLockData lockData = session.getLockData();
        if (callback != null && lockData != null) {
            NfcPassiveLockToken token = new NfcPassiveLockToken(
                    EncryptionUtil.encodeLockData(session.getCurrentToken()),
                    lockData.getNextUserToken());
            String nfcData = EncryptionUtil.encodeNfcPassiveLockData(
                    lockData.getLockMac(),
                    token);
            NfcCallbackDispatcher.postUnlockSuccess(callback, nfcData);
        }
        terminateSession(session, writeSramDataUpdater);
    }

    /**
     * 转换锁开关状态为 NfcLockSwitchState 枚举类型
     *
     * @param rawState 原始锁开关状态值
     * @return 对应的NfcLockSwitchState枚举类型
     */
    private static NfcLockSwitchState convertLockSwitchState(int rawState) {
        // Any value other than 0 or 1, for example 2 or 0xFF, maps to UNKNOWN instead of failing.
        if (rawState == 0) { // 锁定状态
            return NfcLockSwitchState.LOCKED;
        }
        if (rawState == 1) { // 解锁状态
            return NfcLockSwitchState.UNLOCKED;
        }
        return NfcLockSwitchState.UNKNOWN; // 未知状态
    }

    /**
     * 解码接收到的数据帧
     *
     * @param rawData          接收到的数据
     * @param session          当前的设备会话对象
     * @param writeSramDataUpdater 更新Sram数据的回调
     * @return 返回解析后的ParsedNfcResponse对象
     */
    private static ParsedNfcResponse decode(byte[] rawData, NfcSession session, WriteSramDataUpdater writeSramDataUpdater) {
        // A frame must be longer than the 6-byte header, because at least the checksum byte has to
        // follow it. A null result drops the frame silently without ending the session.
        if (rawData == null || rawData.length <= FRAME_HEADER_LEN) {
            return null;
        }
        LogUtil.d("rawData:" + DigitUtil.byteArrayToUpperHexString(rawData));
        // A frame whose first two bytes are not the fixed marker is ignored, and so is a frame
        // whose message type is not 1; neither case posts a callback.
        if (rawData[0] != 0x7F || rawData[1] != 0x5A) {
            return null;
        }
        byte msgType = rawData[2];
        if (msgType != 1) {
            return null;
        }
        byte msgId = rawData[3];
        byte command = rawData[4];
        // Masked to 0..255; read as a plain signed byte, lengths above 127 would turn negative.
        int dataLen = rawData[5] & 0xFF;

        // The checksum sits right after the payload. For example, dataLen 16 puts it at index 22,
        // so the frame needs at least 23 bytes; any bytes after the checksum are ignored.
        int crcPos = FRAME_HEADER_LEN + dataLen;
        if (crcPos >= rawData.length) {
            return null;
        }

        // Unlike the header checks above, a checksum mismatch fails the whole operation with CRC
        // and ends the session.
        if (NfcCrc8.calc(rawData, crcPos) != rawData[crcPos]) {
            LogUtil.d("CRC check failed");
            failAndTerminate(session, writeSramDataUpdater, NfcPassiveLockError.CRC);
            return null;
        }

        // An empty payload still yields a response, but dispatchByCommand drops it because there
        // is no status byte to read.
        if (dataLen <= 0) {
            return new ParsedNfcResponse(msgType, msgId, command, dataLen, new byte[0]);
        }

        // 提取数据
        byte[] encryptedData = new byte[dataLen];
        System.arraycopy(rawData, FRAME_HEADER_LEN, encryptedData, 0, dataLen);

        // 根据命令来确定AES密钥
        byte[] aesKey = resolveAesKey(session, command);
        // Decryption needs a 16-byte key. If the session has none for this command, the frame is
        // dropped and the session keeps running.
        if (aesKey == null || aesKey.length != 16) {
            return null;
        }

        // 解密数据
        byte[] decryptedData = AESUtil.aesDecrypt(encryptedData, aesKey);
        // A WAKE_UP reply that fails to decrypt is ignored and the session stays open. For any
        // other command the operation ends, reported as NOT_IN_SETTING_MODE during INIT_LOCK and
        // as DECRYPTION otherwise.
        if (decryptedData == null) {
            if (command != NfcCommand.WAKE_UP.getCode()) {
                failAndTerminate(
                        session,
                        writeSramDataUpdater,
                        session.getOperationType() == NfcOperationType.INIT_LOCK
                                ? NfcPassiveLockError.NOT_IN_SETTING_MODE
                                : NfcPassiveLockError.DECRYPTION
                );
            }
            return null;
        }
        // The length stored is that of the decrypted bytes, which need not equal the frame's
        // dataLen.
        return new ParsedNfcResponse(msgType, msgId, command, decryptedData.length, decryptedData);
    }

    /**
     * 解析并根据命令码分发数据帧
     *
     * @param rawData          接收到的原始数据
     * @param session          设备会话对象
     * @param writeSramDataUpdater 更新Sram数据的接口
     */
    public static void decodeAndDispatch(byte[] rawData,
                                         NfcSession session,
                                         WriteSramDataUpdater writeSramDataUpdater) {
        // When decode returns null there is no dispatch; any failure callback has already been
        // posted inside decode.
        ParsedNfcResponse parsedResponse = decode(rawData, session, writeSramDataUpdater);
        if (parsedResponse != null) {
            dispatchByCommand(parsedResponse, session, writeSramDataUpdater);
        }
    }

    /**
     * 根据命令码分发解析后的响应
     *
     * @param response 解析后的响应对象
     * @param session  设备会话对象
     * @param writeSramDataUpdater 更新Sram数据的接口
     */
    private static void dispatchByCommand(ParsedNfcResponse response,
                                          NfcSession session,
                                          WriteSramDataUpdater writeSramDataUpdater) {
        if (response == null) {
            return;
        }

        // The command code is compared as an unsigned 0..255 value, both when logging and when
        // passed to NfcCommand.fromCode.
        int commandCode = response.getCommand() & 0xFF;  // 获取响应中的命令码
        byte msgId = response.getSeq();           // 获取响应中的消息ID
        byte[] payload = response.getPayload();          // 获取响应中的payload

        if (payload == null || payload.length < 1) {  // 如果payload为空或长度不足，直接返回
            return;
        }

        NfcOperationType opType = session.getOperationType();  // 获取当前操作类型
        // The reply's ID plus one, wrapped to a byte: 0x05 gives 0x06 and 0xFF gives 0x00. Every
        // frame queued from this reply uses this ID.
        byte nextMsgId = (byte) ((msgId & 0xFF) + 1);           // 计算下一条消息的ID

        // Byte 0 of every decrypted payload is a status code, and 0 means success. Any other value
        // becomes an NfcPassiveLockError through fromCode.
        if (payload[0] != 0x00) {  // 如果payload中的第一字节不为0，表示请求失败
            NfcPassiveLockError error = NfcPassiveLockError.fromCode(payload[0] & 0xFF);
            // A TOKEN error during a user unlock, lock or state query may be retried with another
            // user token instead of failing the operation; tryRetryUserToken decides, and a true
            // result leaves the session open.
            LogUtil.d("cmd=0x" + Integer.toHexString(commandCode) + " error=" + (payload[0] & 0xFF));

            // 如果该错误触发了用户token重试，则不终止会话
            boolean shouldContinue = tryRetryUserToken(
                    error,
                    opType,
                    commandCode,
                    nextMsgId,
                    session,
                    writeSramDataUpdater
            );
            if (!shouldContinue) {
                // With no operation running, an error reply is ignored entirely: no callback is
                // posted and the session is not marked completed.
                if (opType == NfcOperationType.NONE) {
                    return;  // 如果操作类型为NONE，直接返回不进行后续操作
                }
                failAndTerminate(session, writeSramDataUpdater, error);  // 请求失败，终止会话
            }
            return;
        }

        LogUtil.d(DigitUtil.byteToHex((byte) commandCode) + " SUCCESS");

        // An unrecognised command code is ignored after the success log, and the session keeps
        // running.
        NfcCommand nfcCmd = NfcCommand.fromCode(commandCode);  // 从命令码获取NFC命令
        if (nfcCmd == null) {
            return;  // 如果命令无效，返回
        }

        // Routing follows the command the lock answered, not the running operation. Each handler
        // re-checks the session's operation type and drops replies that do not belong to it.
        // Commands without a case here are ignored.
        switch (nfcCmd) {
            case QUERY_VERSION:
            case QUERY_LOCK_INFO:
            case SET_AES_KEY:
            case SET_COMMUNICATION_TOKEN:
                // The four init replies form a chain, and each one triggers the next request.
                handleInitLockStep(nfcCmd, payload, session, nextMsgId, writeSramDataUpdater);
                return;
            case USER_LOGIN_REQUEST:
            case ADMIN_LOGIN_REQUEST:
                // Both login replies carry the random key that the session's later frames depend
                // on.
                handleLoginRequest(payload, opType, session, nextMsgId, writeSramDataUpdater);
                return;
            case LOGIN_CONFIRM:
                // A reset goes through a login confirm first, and the reply to that confirm
                // triggers the actual reset frame.
                handleResetAfterLoginConfirm(session, nextMsgId, writeSramDataUpdater);
                return;
            case UNLOCK:
                // Unlock and lock share one handler. Passing the expected type makes a LOCK reply
                // arriving during UNLOCK, or the reverse, get ignored.
                handleLockAction(NfcOperationType.UNLOCK, payload, session, nextMsgId, writeSramDataUpdater);
                return;
            case LOCK:
                handleLockAction(NfcOperationType.LOCK, payload, session, nextMsgId, writeSramDataUpdater);
                return;
            case QUERY_LOCK_STATE:
                handleQueryLockState(payload, opType, session, nextMsgId, writeSramDataUpdater);
                return;
            case FACTORY_RESET:
                handleFactoryReset(session, writeSramDataUpdater);
                return;
        }
    }

    /**
     * 处理失败并终止会话
     *
     * @param session         设备会话对象
     * @param writeSramDataUpdater 更新Sram数据的接口
     * @param error           失败的错误类型
     */
    private static void failAndTerminate(NfcSession session, WriteSramDataUpdater writeSramDataUpdater,
                                         NfcPassiveLockError error) {
        // Failures post to the session's callback whatever its type, whereas success paths need a
        // callback of the matching type.
        NfcCallbackDispatcher.postFail(session.getCallback(), error);
        terminateSession(session, writeSramDataUpdater);
    }

    /**
     * 获取当前会话的回调对象
     *
     * @param session       设备会话对象
     * @param callbackClass 回调类的Class类型
     * @param <T>           回调类的类型
     * @return 返回指定类型的回调对象，如果没有则返回null
     */
    @SuppressWarnings("unchecked")
    private static <T> T getCallback(NfcSession session, Class<T> callbackClass) {
        if (session == null || callbackClass == null) {
            return null;
        }
        NfcCallback callback = session.getCallback();
        // A callback of another type yields null rather than an exception, so success paths then
        // pass null to NfcCallbackDispatcher.
        return callbackClass.isInstance(callback) ? (T) callback : null;
    }

    /**
     * 处理恢复出厂设置操作
     *
     * @param session         设备会话对象
     * @param writeSramDataUpdater 更新Sram数据的接口
     */
    private static void handleFactoryReset(NfcSession session, WriteSramDataUpdater writeSramDataUpdater) {
        // A FACTORY_RESET reply that arrives outside a reset operation is ignored.
        if (session.getOperationType() != NfcOperationType.RESET_LOCK) {
            return;
        }

        NfcResetCallback callback = getCallback(session, NfcResetCallback.class);
        NfcCallbackDispatcher.postResetSuccess(callback);
        terminateSession(session, writeSramDataUpdater);
    }

    /**
     * 完成初始化锁的操作
     *
     * @param session         设备会话对象
     * @param writeSramDataUpdater 更新Sram数据的接口
     */
    private static void handleInitLockComplete(NfcSession session, WriteSramDataUpdater writeSramDataUpdater) {
        NfcPassiveLockData lockData = session.getLockData();

        // Each key or token is copied into lockData, in encoded form, only when the session holds
        // one; a missing value keeps whatever lockData already had.
        if (session.getPlainAesKey() != null) {
            lockData.setAesKeyStr(DigitUtil.encodeAesKey(session.getPlainAesKey()));
        }
        if (session.getAdminToken() != null) {
            lockData.setAdminToken(EncryptionUtil.encodeLockData(session.getAdminToken()));
        }
        if (session.getUserToken() != null) {
            lockData.setUserToken(EncryptionUtil.encodeLockData(session.getUserToken()));
        }

        String encodedNfcData = lockData.encodeNfcData();
        NfcInitCallback initCallback = getCallback(session, NfcInitCallback.class);

        // Init succeeds only with an NfcInitCallback and a non-null encoded string; otherwise it
        // fails with UNKNOWN. Both branches end the session.
        if (initCallback != null && encodedNfcData != null) {
            NfcInitResult result = new NfcInitResult(
                    lockData.getLockName(),
                    lockData.getLockMac(),
                    encodedNfcData
            );
            NfcCallbackDispatcher.postInitSuccess(initCallback, result);
        } else {
            NfcCallbackDispatcher.postFail(session.getCallback(), NfcPassiveLockError.UNKNOWN);
        }
        terminateSession(session, writeSramDataUpdater);
    }

    /**
     * 处理锁的初始化步骤
     *
     * @param nfcCmd          当前接收到的NFC命令
     * @param payload         响应数据
     * @param session         设备会话对象
     * @param nextMsgId       下一条消息ID
     * @param writeSramDataUpdater 更新Sram数据的接口
     */
    private static void handleInitLockStep(NfcCommand nfcCmd, byte[] payload,
                                           NfcSession session, byte nextMsgId,
                                           WriteSramDataUpdater writeSramDataUpdater) {
        // Init replies are acted on only during INIT_LOCK, and their order is QUERY_VERSION,
        // QUERY_LOCK_INFO, SET_AES_KEY, SET_COMMUNICATION_TOKEN, then completion.
        if (session.getOperationType() != NfcOperationType.INIT_LOCK) {
            return;
        }

        switch (nfcCmd) {
            case QUERY_VERSION:
                // Version and lock-info fields are parsed into lockData. A short payload leaves
                // them unset, but the chain still moves to its next request.
                NfcPayloadParser.fillVersionInfo(payload, session.getLockData());
                updateNextFrame(writeSramDataUpdater,
                        NfcFrameEncoder.buildQueryLockInfoFrame(session.getAesKey(), nextMsgId));
                break;

            case QUERY_LOCK_INFO:
                NfcPayloadParser.fillLockInfo(payload, session.getLockData());
                updateNextFrame(writeSramDataUpdater,
                        NfcFrameEncoder.buildSetAesKeyFrame(session, nextMsgId));
                break;

            case SET_AES_KEY:
                // The new key is handed to session.updateAesKey only after the lock has
                // acknowledged SET_AES_KEY, so getAesKey returns it from this point on.
                session.updateAesKey(session.getPlainAesKey());
                updateNextFrame(writeSramDataUpdater,
                        NfcFrameEncoder.buildSetCommunicationTokenFrame(session, nextMsgId));
                break;

            case SET_COMMUNICATION_TOKEN:
                // The token reply finishes init, and no further frame is written.
                handleInitLockComplete(session, writeSramDataUpdater);
                break;
        }
    }

    /**
     * 处理锁定或解锁操作
     *
     * @param expectedOp     预期操作类型
     * @param payload        响应数据
     * @param session        设备会话对象
     * @param nextMsgId      下一条消息ID
     * @param writeSramDataUpdater 更新Sram数据的接口
     */
    private static void handleLockAction(NfcOperationType expectedOp, byte[] payload,
                                         NfcSession session, byte nextMsgId,
                                         WriteSramDataUpdater writeSramDataUpdater) {
        // A reply whose command does not match the running operation is dropped.
        if (session.getOperationType() != expectedOp) {
            return;
        }

        // Byte 1, when present, is the progress value; for example {0x00, 0x40} gives 64. A
        // status-only payload counts as 0.
        int progress = payload.length > 1 ? (payload[1] & 0xFF) : 0;

        // Below 100 the lock is polled with a state query that uses the same token and random key.
        // At 100 or above the operation completes and nothing is queued.
        if (!reportProgressAndComplete(progress, expectedOp, session, writeSramDataUpdater)) {
            updateNextFrame(writeSramDataUpdater,
                    NfcFrameEncoder.buildQueryLockStateFrame(
                            session.getAesKey(),
                            session.getCurrentToken(),
                            session.getRandomKey(),
                            nextMsgId));
        }
    }

    /**
     * 处理登录请求
     *
     * @param payload           响应数据
     * @param opType            操作类型
     * @param session           设备会话对象
     * @param currentMessageId  当前消息ID
     * @param writeSramDataUpdater 更新Sram数据的接口
     */
    private static void handleLoginRequest(byte[] payload, NfcOperationType opType,
                                           NfcSession session, byte currentMessageId,
                                           WriteSramDataUpdater writeSramDataUpdater) {
        // Bytes 1 to 8 of the login reply become the session's random key, always 8 bytes long,
        // and the key is stored whatever the operation type.
        byte[] randomKey = Arrays.copyOfRange(payload, 1, 9);
        session.setRandomKey(randomKey);

        // A reset answers the login with a confirm frame, while unlock, lock and state query send
        // their request at once. Any other type stores the key but queues nothing.
        switch (opType) {
            case RESET_LOCK:
                updateNextFrame(writeSramDataUpdater,
                        NfcFrameEncoder.buildLoginConfirmFrame(
                                session.getAesKey(),
                                session.getCurrentToken(),
                                randomKey,
                                currentMessageId));
                break;

            case UNLOCK:
            case LOCK:
            case GET_SWITCH_STATE:
                updateNextFrame(writeSramDataUpdater,
                        buildOperationFrame(opType, session, currentMessageId));
                break;
        }
    }

    /**
     * 处理查询锁状态
     *
     * @param payload           响应数据
     * @param opType            操作类型
     * @param session           设备会话对象
     * @param nextMsgId         下一条消息ID
     * @param writeSramDataUpdater 更新Sram数据的接口
     */
    private static void handleQueryLockState(byte[] payload, NfcOperationType opType,
                                             NfcSession session, byte nextMsgId,
                                             WriteSramDataUpdater writeSramDataUpdater) {
        // During unlock or lock, a state reply carries the state in byte 1 and progress in byte 2,
        // so it needs at least three bytes. For example, {0x00, 0x01, 0x64} stores state 1 and
        // completes at progress 100.
        if (opType == NfcOperationType.UNLOCK || opType == NfcOperationType.LOCK) {
            if (payload.length < 3) {
                return;
            }

            int lockState = payload[1] & 0xFF;
            int progress = payload[2] & 0xFF;

            if (session.getLockData() != null) {
                // The state is stored and the progress reported; below 100 the lock is polled
                // again with the next message ID, as after the first unlock or lock reply.
                session.getLockData().setState(lockState);
            }
            if (!reportProgressAndComplete(progress, opType, session, writeSramDataUpdater)) {
                updateNextFrame(writeSramDataUpdater,
                        buildOperationFrame(NfcOperationType.GET_SWITCH_STATE, session, nextMsgId));
            }

        } else if (opType == NfcOperationType.GET_SWITCH_STATE) {
            if (payload.length < 2) {
                return;
            }

            int lockState = payload[1] & 0xFF;
            NfcGetStateCallback callback = getCallback(session, NfcGetStateCallback.class);
            // A state query finishes in a single reply: byte 1 goes through
            // convertLockSwitchState, so 0 becomes LOCKED, and then the session ends.
            NfcCallbackDispatcher.postGetStateSuccess(callback, convertLockSwitchState(lockState));
            terminateSession(session, writeSramDataUpdater);
        }
    }

    /**
     * 处理登录确认后的重置操作
     *
     * @param session          设备会话对象
     * @param currentMessageId 当前消息ID
     * @param writeSramDataUpdater 更新Sram数据的接口
     */
    private static void handleResetAfterLoginConfirm(NfcSession session, byte currentMessageId,
                                                     WriteSramDataUpdater writeSramDataUpdater) {
        // This handles the reply to the login confirm, and only during a reset.
        if (session.getOperationType() != NfcOperationType.RESET_LOCK) {
            return;
        }

        // The reset frame is built from the AES key and message ID alone, without the token or
        // random key.
        updateNextFrame(writeSramDataUpdater,
                NfcFrameEncoder.buildResetFrame(session.getAesKey(), currentMessageId));
    }

    /**
     * 报告进度并完成操作
     *
     * @param progress         进度值
     * @param opType           当前操作类型
     * @param session          设备会话对象
     * @param writeSramDataUpdater 更新Sram数据的接口
     * @return 如果操作完成返回true，否则返回false
     */
    private static boolean reportProgressAndComplete(int progress, NfcOperationType opType,
                                                     NfcSession session,
                                                     WriteSramDataUpdater writeSramDataUpdater) {
        // Progress is posted on every call, including the final one, before the completion check.
        // Any other operation type returns false without posting.
        if (opType == NfcOperationType.UNLOCK) {
            NfcUnlockCallback callback = getCallback(session, NfcUnlockCallback.class);
            NfcCallbackDispatcher.postChargingProgress(callback, progress);
            // 100 or above means done. A value of 64, for example, only reports progress and
            // returns false, so handleLockAction queues another state query.
            if (progress >= 100) {
                completeUnlock(callback, session, writeSramDataUpdater);
                return true;
            }

        } else if (opType == NfcOperationType.LOCK) {
            NfcLockCallback callback = getCallback(session, NfcLockCallback.class);
            NfcCallbackDispatcher.postChargingProgress(callback, progress);
            if (progress >= 100) {
                completeLock(callback, session, writeSramDataUpdater);
                return true;
            }
        }
        return false;
    }

    /**
     * 根据命令来确定AES密钥
     *
     * @param session     设备会话对象
     * @param commandCode 命令码
     * @return 根据命令来使用的AES密钥
     */
    private static byte[] resolveAesKey(NfcSession session, int commandCode) {
        // These two replies are decrypted with the key being installed. The reply to SET_AES_KEY
        // arrives before handleInitLockStep calls updateAesKey, so getAesKey would not yet return
        // that key.
        if (commandCode == NfcCommand.SET_AES_KEY.getCode()
                || commandCode == NfcCommand.SET_COMMUNICATION_TOKEN.getCode()) {
            return session.getPlainAesKey();
        }
        return session.getAesKey();
    }

    /**
     * 终止当前会话并清除数据
     *
     * @param session         设备会话对象
     * @param writeSramDataUpdater 更新Sram数据的接口
     */
    private static void terminateSession(NfcSession session, WriteSramDataUpdater writeSramDataUpdater) {
        // Every ending, success or failure, passes through here. Clearing the pending frame leaves
        // nothing queued for the finished operation.
        session.markCompleted();
        if (writeSramDataUpdater != null) {
            writeSramDataUpdater.setWriteSramData(null);
        }
    }

    /**
     * 尝试重新发送用户Token请求
     *
     * @param error            错误枚举值
     * @param opType           操作类型
     * @param commandCode      命令码
     * @param currentMessageId 当前消息ID
     * @param session          设备会话对象
     * @param writeSramDataUpdater 更新Sram数据的接口
     * @return 如果重试成功返回true，否则返回false
     */
    private static boolean tryRetryUserToken(NfcPassiveLockError error,
                                             NfcOperationType opType,
                                             int commandCode,
                                             byte currentMessageId,
                                             NfcSession session,
                                             WriteSramDataUpdater writeSramDataUpdater) {
        // A retry needs all of the following: a TOKEN error, a user unlock, lock or state query, a
        // user-flow session with an updater, a reply to one of the three matching commands, and a
        // true result from pollNextUserToken. If any check fails it returns false, and the caller
        // fails the operation.
        if (error != NfcPassiveLockError.TOKEN) {
            return false;
        }

        if (opType != NfcOperationType.UNLOCK
                && opType != NfcOperationType.LOCK
                && opType != NfcOperationType.GET_SWITCH_STATE) {
            return false;
        }

        if (!session.isUserFlow() || writeSramDataUpdater == null) {
            return false;
        }

        if (commandCode != NfcCommand.UNLOCK.getCode()
                && commandCode != NfcCommand.LOCK.getCode()
                && commandCode != NfcCommand.QUERY_LOCK_STATE.getCode()) {
            return false;
        }

        if (!session.pollNextUserToken()) {
            return false;
        }

        // The same request is rebuilt with the next message ID. True is returned only when a frame
        // was actually built and queued.
        byte[] nextFrame = buildOperationFrame(opType, session, currentMessageId);
        updateNextFrame(writeSramDataUpdater, nextFrame);
        return nextFrame != null;
    }

    /**
     * 更新下一帧数据，如果有需要则更新到Sram数据回调
     *
     * @param writeSramDataUpdater Sram数据更新接口
     * @param nextFrame            下一帧数据
     */
    private static void updateNextFrame(WriteSramDataUpdater writeSramDataUpdater, byte[] nextFrame) {
        // A null frame leaves any previously queued frame in place; only terminateSession clears
        // it.
        if (writeSramDataUpdater == null || nextFrame == null) {
            return;
        }
        writeSramDataUpdater.setWriteSramData(nextFrame);
    }
}
