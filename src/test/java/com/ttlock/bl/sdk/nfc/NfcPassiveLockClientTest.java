/*
 * Robolectric tests that tap a StubPassiveLock through a StubNfcTag and check the exact order of
 * callbacks the NFC client reports. Each tap builds a new tag over the same lock and runs one
 * operation. It then pumps the main looper until a result or failure ends the operation, and
 * finally removes the tag. JUnit makes a new instance for each test, so each test gets its own
 * lock; an operation that needs lock data must follow initLock, which stores the nfcData that init
 * returned.
 */
package com.ttlock.bl.sdk.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.Tag;
import android.os.Looper;

import com.ttlock.bl.sdk.nfc.callback.NfcGetStateCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcInitCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcLockCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcResetCallback;
import com.ttlock.bl.sdk.nfc.callback.NfcUnlockCallback;
import com.ttlock.bl.sdk.nfc.model.NfcInitResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import stubs.nfc.StubNfcTag;
import stubs.nfc.StubPassiveLock;

@RunWith(RobolectricTestRunner.class)
public class NfcPassiveLockClientTest {

    /**
     * The init test expects these bytes back as the lock MAC "04:1A:2B:3C:4D:5E".
     */
    private static final byte[] TAG_ID = {0x04, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E};

    private final NfcPassiveLockClient client = NfcPassiveLockClient.getDefault();
    private final StubPassiveLock lock = new StubPassiveLock("Front door");
    /**
     * Set by initLock from the init result and passed to every later tap in the same test.
     */
    private String nfcData;

    /** Records every callback; a result or a failure ends the operation. */
    private static class Recorder implements NfcInitCallback, NfcUnlockCallback, NfcLockCallback,
            NfcGetStateCallback, NfcResetCallback {
        final List<String> events = new ArrayList<>();
        NfcInitResult initResult;
        boolean done;

        /**
         * Only results and failures end an operation; onChargingProgress records its event but
         * leaves done false.
         */
        private void end(String event) {
            events.add(event);
            done = true;
        }

        @Override public void onFail(NfcPassiveLockError error) { end("fail " + error); }
        @Override public void onInitSuccess(NfcInitResult result) { initResult = result; end("init"); }
        @Override public void onChargingProgress(int progress) { events.add("progress " + progress); }
        @Override public void onUnlockSuccess(String data) { end("unlocked"); }
        @Override public void onLockSuccess() { end("locked"); }
        @Override public void onGetStateSuccess(NfcLockSwitchState state) { end("state " + state); }
        @Override public void onResetSuccess() { end("reset"); }
    }

    /** One tap of the phone on the lock: runs the operation until its callback ends it. */
    private Recorder tap(BiConsumer<Tag, Recorder> operation) throws Exception {
        StubNfcTag stubTag = new StubNfcTag(lock);
        Recorder recorder = new Recorder();
        operation.accept(stubTag.create(TAG_ID), recorder);
        // Waits up to ten seconds; the assertion after the loop turns a timeout into a clear
        // failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!recorder.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        stubTag.remove();
        // Idles once more after the tag is removed, so main-thread work queued around the removal
        // runs before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("operation ended", recorder.done);
        return recorder;
    }

    private void initLock() throws Exception {
        Recorder r = tap(client::initLock);
        // A successful init reports no progress events, only "init".
        assertEquals(Arrays.asList("init"), r.events);
        nfcData = r.initResult.getNfcData();
    }

    @Test
    public void initReturnsTheLocksNameAndMac() throws Exception {
        Recorder r = tap(client::initLock);
        assertEquals(Arrays.asList("init"), r.events);
        assertEquals("Front door", r.initResult.getLockName());
        assertEquals("04:1A:2B:3C:4D:5E", r.initResult.getLockMac());
        assertFalse(lock.isInSettingMode());
    }

    @Test
    public void unlockAndLockReportProgressThenSuccess() throws Exception {
        initLock();
        // Unlock and lock both report charging progress at 40, 70 and 100 before their success
        // callback.
        assertEquals(Arrays.asList("progress 40", "progress 70", "progress 100", "unlocked"),
                tap((tag, r) -> client.unlock(tag, nfcData, r)).events);
        assertEquals(StubPassiveLock.UNLOCKED, lock.getState());
        // The unlock moved the lock to the next user token: the same lock data still works
        // because the operation retries with that token.
        assertEquals(Arrays.asList("progress 40", "progress 70", "progress 100", "locked"),
                tap((tag, r) -> client.lock(tag, nfcData, r)).events);
        assertEquals(StubPassiveLock.LOCKED, lock.getState());
    }

    @Test
    public void readStateReturnsTheStateSet() throws Exception {
        initLock();
        // Sets the state on the lock directly, bypassing the client, so the read shows what the
        // lock holds.
        lock.setState(StubPassiveLock.UNLOCKED);
        assertEquals(Arrays.asList("state UNLOCKED"),
                tap((tag, r) -> client.getLockSwitchState(tag, nfcData, r)).events);
        lock.setState(StubPassiveLock.LOCKED);
        assertEquals(Arrays.asList("state LOCKED"),
                tap((tag, r) -> client.getLockSwitchState(tag, nfcData, r)).events);
    }

    @Test
    public void resetReturnsTheLockToSettingMode() throws Exception {
        initLock();
        assertEquals(Arrays.asList("reset"), tap((tag, r) -> client.resetLock(tag, nfcData, r)).events);
        assertTrue(lock.isInSettingMode());
        // A second init after the reset shows the lock can be set up again.
        initLock();
    }

    @Test
    public void aReplyWithABadCrcEndsInTheCrcError() throws Exception {
        initLock();
        // Only the next reply gets a bad CRC, so the operation must fail with the CRC error and no
        // success.
        lock.corruptNextReplyCrc();
        assertEquals(Arrays.asList("fail CRC"),
                tap((tag, r) -> client.getLockSwitchState(tag, nfcData, r)).events);
    }
}
