/*
 * Stand-in for a passive NFC lock behind its pass-through tag chip. The chip side keeps a 256-byte
 * SRAM (READ 30 addr answers 16 bytes, WRITE A2 addr takes 4) and session registers: NC_REG 7D /
 * NS_REG 21 while the lock waits for a frame, 7C / 29 while its reply waits to be read. The
 * transport's chip commands are blank, so any other request counts as the end of a transfer and
 * is answered with the registers. The lock side decrypts each request frame, checks keys, tokens
 * and login, keeps its state, and writes the reply frame followed by CR LF.
 */
package stubs.nfc;

import com.ttlock.bl.sdk.nfc.NfcPassiveLockError;
import com.ttlock.bl.sdk.nfc.protocol.command.NfcCommand;
import com.ttlock.bl.sdk.nfc.protocol.session.NfcSession;
import com.ttlock.bl.sdk.util.AESUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import helper.LockSdkHelper;

/**
 * Simulates the lock inside one object: transceive serves SRAM reads and writes, endTransfer turns
 * a fully written frame into a reply once per transfer, and answer runs the key, token, login and
 * motor-progress state. A turn started by UNLOCK or LOCK finishes only after repeated
 * QUERY_LOCK_STATE calls, and powerOff, setState and corruptNextReplyCrc let a test cut the
 * session, force the state or spoil one reply.
 */
public class StubPassiveLock {

    public static final int LOCKED = 0;
    public static final int UNLOCKED = 1;
    private static final int PROGRESS_STEP = 30;

    private final byte[] sram = new byte[256];
    private final String name;
    private boolean replyReady;
    private boolean written;
    private boolean read;

    private byte[] aesKey = NfcSession.DEFAULT_AES_KEY;
    private byte[] adminToken;
    private byte[] userToken;
    private byte[] nextUserToken;
    private byte[] randomKey;
    private boolean adminConfirmed;
    private int state = LOCKED;
    private int target = -1;
    private int progress;
    private boolean corruptNextCrc;
    private byte[] lastReply;

    public StubPassiveLock(String name) {
        this.name = name;
    }

    /** The answer to one NfcA request. */
    public synchronized byte[] transceive(byte[] req) {
        if (req.length == 2 && req[0] == 0x30) {
            int at = (req[1] & 0x3F) * 4;
            read |= replyReady;
            if (at == 0xF0) {
                endTransfer();
            }
            return Arrays.copyOfRange(sram, at, at + 16);
        }
        if (req.length == 6 && req[0] == (byte) 0xA2) {
            System.arraycopy(req, 2, sram, (req[1] & 0x3F) * 4, 4);
            written = true;
            return new byte[]{0x0A};
        }
        endTransfer();
        byte[] registers = new byte[16];
        registers[0] = (byte) (replyReady ? 0x7C : 0x7D);
        registers[6] = (byte) (replyReady ? 0x29 : 0x21);
        return registers;
    }

    private void endTransfer() {
        if (replyReady && read) {
            replyReady = false;
            read = false;
        } else if (!replyReady && written) {
            written = false;
            // a frame repeating the last message ID is a retransmission: answered again, not redone
            byte[] reply = lastReply != null && sram[3] == lastReply[3] ? lastReply : answer();
            lastReply = reply;
            Arrays.fill(sram, (byte) 0);
            System.arraycopy(reply, 0, sram, 0, reply.length);
            sram[reply.length] = 0x0D;
            sram[reply.length + 1] = 0x0A;
            replyReady = true;
        }
    }

    private byte[] answer() {
        int len = sram[5] & 0xFF;
        byte[] key = aesKey;
        if (sram[0] != 0x7F || sram[1] != 0x5A || LockSdkHelper.getChecksum(Arrays.copyOf(sram, 6 + len)) != sram[6 + len]) {
            return reply(NfcPassiveLockError.CRC.getCode(), key);
        }
        byte[] p = AESUtil.aesDecrypt(Arrays.copyOfRange(sram, 6, 6 + len), aesKey);
        if (p == null) {
            return reply(NfcPassiveLockError.DECRYPTION.getCode(), key);
        }
        int status = 0;
        byte[] data = new byte[0];
        NfcCommand command = NfcCommand.fromCode(sram[4] & 0xFF);
        switch (command == null ? NfcCommand.WAKE_UP : command) {
            case QUERY_VERSION:
                data = concat(field("NL-1"), field("1.0"), field("2.3"));
                break;
            case QUERY_LOCK_INFO:
                byte[] uuid = new byte[12];
                Arrays.fill(uuid, (byte) 0x5C);
                data = concat(new byte[]{0, 0, 0x01, 0x03}, uuid, new byte[16], field(name));
                break;
            case SET_AES_KEY:
                if (adminToken != null) {
                    status = NfcPassiveLockError.NOT_IN_SETTING_MODE.getCode();
                    break;
                }
                aesKey = key = Arrays.copyOf(p, 16);
                break;
            case SET_COMMUNICATION_TOKEN:
                adminToken = Arrays.copyOf(p, 16);
                userToken = Arrays.copyOfRange(p, 16, 32);
                break;
            case USER_LOGIN_REQUEST:
            case ADMIN_LOGIN_REQUEST:
                randomKey = new byte[8];
                new SecureRandom().nextBytes(randomKey);
                adminConfirmed = false;
                data = randomKey;
                break;
            case LOGIN_CONFIRM:
                adminConfirmed = authorized(p, adminToken);
                status = adminConfirmed ? 0 : NfcPassiveLockError.TOKEN.getCode();
                break;
            case UNLOCK:
            case LOCK:
                if (!authorized(p, userToken)) {
                    status = NfcPassiveLockError.TOKEN.getCode();
                    break;
                }
                target = command == NfcCommand.UNLOCK ? UNLOCKED : LOCKED;
                nextUserToken = Arrays.copyOfRange(p, 24, 40);
                progress = 40;
                data = new byte[]{(byte) progress};
                break;
            case QUERY_LOCK_STATE:
                if (!authorized(p, userToken)) {
                    status = NfcPassiveLockError.TOKEN.getCode();
                    break;
                }
                progress = Math.min(100, target < 0 ? 100 : progress + PROGRESS_STEP);
                if (target >= 0 && progress == 100) {
                    // the motor has turned: the user token moves on to the one the phone sent
                    state = target;
                    target = -1;
                    userToken = nextUserToken;
                }
                data = new byte[]{(byte) state, (byte) progress};
                break;
            case FACTORY_RESET:
                if (!adminConfirmed) {
                    status = NfcPassiveLockError.TOKEN.getCode();
                    break;
                }
                aesKey = NfcSession.DEFAULT_AES_KEY;
                adminToken = userToken = null;
                break;
            default:
                status = NfcPassiveLockError.UNKNOWN.getCode();
        }
        return reply(status, key, data);
    }

    private boolean authorized(byte[] p, byte[] token) {
        return token != null && randomKey != null && p.length >= 24
                && Arrays.equals(Arrays.copyOf(p, 16), token)
                && Arrays.equals(Arrays.copyOfRange(p, 16, 24), randomKey);
    }

    private byte[] reply(int status, byte[] key, byte[]... data) {
        byte[] payload = AESUtil.aesEncrypt(concat(new byte[]{(byte) status}, concat(data)), key);
        byte[] frame = concat(new byte[]{0x7F, 0x5A, 1, sram[3], sram[4], (byte) payload.length}, payload, new byte[1]);
        frame[frame.length - 1] = LockSdkHelper.getChecksum(Arrays.copyOf(frame, frame.length - 1));
        if (corruptNextCrc) {
            corruptNextCrc = false;
            frame[frame.length - 1] ^= 0x55;
        }
        return frame;
    }

    private static byte[] field(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return concat(new byte[]{(byte) b.length}, b);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** The phone's field is gone: the chip and an unfinished motor turn start over. */
    public synchronized void powerOff() {
        replyReady = written = read = false;
        randomKey = lastReply = null;
        target = -1;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized boolean isInSettingMode() {
        return adminToken == null;
    }

    public synchronized void corruptNextReplyCrc() {
        corruptNextCrc = true;
    }
}
