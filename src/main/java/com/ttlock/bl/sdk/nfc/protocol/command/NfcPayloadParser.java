/*
 * Parses decrypted lock replies into NfcPassiveLockData. One method reads the feature value, UUID,
 * auth code and lock name from a fixed layout, and the other reads the model, hardware and
 * firmware strings from length-prefixed fields. Both skip byte 0, the status byte, and write
 * nothing unless every field they need is present.
 */
package com.ttlock.bl.sdk.nfc.protocol.command;

import com.ttlock.bl.sdk.nfc.model.NfcPassiveLockData;
import com.ttlock.bl.sdk.util.DigitUtil;
import com.ttlock.bl.sdk.util.LogUtil;

import java.util.Arrays;

public final class NfcPayloadParser {
    private NfcPayloadParser() {}

    /**
     * 填充锁的详细信息
     *
     * @param payload  设备返回的字节数据
     * @param lockData 无源NFC锁数据对象，用于存储解析后的锁信息
     */
    public static void fillLockInfo(byte[] payload, NfcPassiveLockData lockData) {
        // 参数有效性检查：如果payload为空或lockData为空，或者payload长度不足，直接返回
        if (payload == null || lockData == null || payload.length < 34) {
            // After the status byte the layout is: bytes 1 to 4 feature value, 5 to 16 UUID as
            // hex, 17 to 32 auth code, 33 the name length, then the name. That makes 34 bytes the
            // minimum.
            return;
        }

        // 提取特征值
        String featureValue = DigitUtil.convertToFeatureValue(Arrays.copyOfRange(payload, 1, 5));
        // 提取锁的UUID
        String uuid = DigitUtil.byteArrayToUpperHexString(Arrays.copyOfRange(payload, 5, 17));

        // 提取authCode并解码
        String authCode = DigitUtil.byteArrayToUpperHexString(Arrays.copyOfRange(payload, 17, 33));
        LogUtil.d("authCode: " + authCode);
        if ("00000000000000000000000000000000".equals(authCode)) {
            authCode = "";
        } else {
            authCode = DigitUtil.encodeLockData(authCode);
        }
        LogUtil.d("encode authCode: " + authCode);

        // 解析锁名称的长度
        int lockNameLen = payload[33] & 0xFF;

        // 验证payload的长度是否足够提取锁名称
        if (payload.length < 34 + lockNameLen) {
            // A name length of 10, for example, needs at least 44 bytes; a shorter payload returns
            // before any setter runs, leaving lockData unchanged.
            return;
        }

        // 提取锁名称
        String lockName = new String(payload, 34, lockNameLen);

        // 将解析出的信息设置到lockData中
        lockData.setFeatureValue(featureValue);
        // The setters run only after every field has parsed, and the name bytes are decoded with
        // the platform's default charset.
        lockData.setUuid(uuid);
        lockData.setAuthCode(authCode);
        lockData.setLockName(lockName);
    }

    /**
     * 填充锁的版本信息
     *
     * @param payload  设备返回的字节数据
     * @param lockData 无源NFC锁数据对象，用于存储解析后的版本信息
     */
    public static void fillVersionInfo(byte[] payload, NfcPassiveLockData lockData) {
        // 参数有效性检查：如果payload为空或lockData为空，或者payload长度不足，直接返回
        if (payload == null || lockData == null || payload.length < 2) {
            return;
        }

        // 解析模型号长度
        int modelNumLen = payload[1] & 0xFF;
        // Each string is a length byte followed by its bytes. For example, {00, 02, 'A','B', 01,
        // 'X', 01, 'Y'} gives model "AB" at 2 to 3, the hardware length at 4 with "X" at 5, and
        // the firmware length at 6 with "Y" at 7, so 8 bytes are needed.
        int hardwareRevLenPos = 2 + modelNumLen;

        // 验证payload的长度是否足够提取模型号
        if (payload.length < hardwareRevLenPos) {
            return;
        }

        // 提取模型号
        String modelNum = new String(payload, 2, modelNumLen);

        // 检查是否有足够数据提取硬件版本号
        if (payload.length <= hardwareRevLenPos) {
            return;
        }
        int hardwareRevLen = payload[hardwareRevLenPos] & 0xFF;
        int hardwareRevStart = hardwareRevLenPos + 1;
        int firmwareRevLenPos = hardwareRevStart + hardwareRevLen;

        // 验证payload的长度是否足够提取硬件版本号
        if (payload.length < firmwareRevLenPos) {
            return;
        }

        // 提取硬件版本号
        String hardwareRevision = new String(payload, hardwareRevStart, hardwareRevLen);

        // 检查是否有足够数据提取固件版本号
        if (payload.length <= firmwareRevLenPos) {
            return;
        }
        int firmwareRevLen = payload[firmwareRevLenPos] & 0xFF;
        int firmwareRevStart = firmwareRevLenPos + 1;

        // 验证payload的长度是否足够提取固件版本号
        if (payload.length < firmwareRevStart + firmwareRevLen) {
            return;
        }

        // 提取固件版本号
        String firmwareRevision = new String(payload, firmwareRevStart, firmwareRevLen);

        // 将解析出的版本信息设置到lockData中
        lockData.setModelNum(modelNum);
        // Only a fully parsed payload updates these three fields; any truncation keeps all their
        // previous values.
        lockData.setHardwareRevision(hardwareRevision);
        lockData.setFirmwareRevision(firmwareRevision);
    }
}
