/*
 * Stand-in for the phone's NFC service and a tag in its field: builds an android.nfc.Tag whose
 * NfcA exchanges go to a StubPassiveLock while it stays in the field, for tests under Robolectric
 * (which has no NfcA shadow). One StubNfcTag stands for one tap of the phone on the lock.
 */
package stubs.nfc;

import android.nfc.Tag;
import android.os.Bundle;

import java.lang.reflect.Proxy;

public final class StubNfcTag {

    private static final int TECH_NFC_A = 1;
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_TAGLOST = 2;

    private final StubPassiveLock lock;
    private boolean present = true;

    public StubNfcTag(StubPassiveLock lock) {
        this.lock = lock;
    }

    /** Takes the tag out of the field: the chip loses power and every later exchange fails. */
    public void remove() {
        synchronized (lock) {
            present = false;
            lock.powerOff();
        }
    }

    private byte[] transceive(byte[] req) throws InterruptedException {
        Thread.sleep(1);
        synchronized (lock) {
            return present ? lock.transceive(req) : null;
        }
    }

    public Tag create(byte[] id) throws Exception {
        ClassLoader loader = Tag.class.getClassLoader();
        Class<?> service = Class.forName("android.nfc.INfcTag", true, loader);
        Class<?> result = Class.forName("android.nfc.TransceiveResult", true, loader);
        Object tagService = Proxy.newProxyInstance(loader, new Class<?>[]{service}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "transceive":
                    byte[] back = transceive((byte[]) args[1]);
                    return result.getConstructor(int.class, byte[].class)
                            .newInstance(back == null ? RESULT_TAGLOST : RESULT_SUCCESS, back);
                case "isPresent":
                    return present;
                case "isTagUpToDate":
                    return true;
                default:
                    Class<?> type = method.getReturnType();
                    return type == int.class ? 0 : type == boolean.class ? Boolean.FALSE : null;
            }
        });
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        Tag tag = (Tag) Tag.class.getConstructor(byte[].class, int[].class, Bundle[].class, int.class, long.class, service)
                .newInstance(id, new int[]{TECH_NFC_A}, new Bundle[]{nfcA}, 1, 0L, tagService);
        // Robolectric's NfcA.connect() only flips a flag; transceive also needs the tag's technology set
        Tag.class.getMethod("setConnectedTechnology", int.class).invoke(tag, TECH_NFC_A);
        return tag;
    }
}
