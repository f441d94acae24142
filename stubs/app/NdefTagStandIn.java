/*
 * Stand-in for a blank writable NDEF tag (type 2), for tests: a Tag whose tag service keeps the
 * NDEF message written to it.
 */
package stubs.app;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;

public final class NdefTagStandIn {
    public final Tag tag;
    public volatile NdefMessage written;

    public NdefTagStandIn(int maxSize) {
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[] {INfcTag.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "ndefWrite":
                            NdefMessage msg = (NdefMessage) args[1];
                            if (msg.getByteArrayLength() > maxSize) return -1;
                            written = msg;
                            return 0;
                        case "ndefRead": return written;
                        case "isTagUpToDate": case "isNdef": case "isPresent": case "ndefIsWritable": return true;
                        default: return m.getReturnType() == int.class ? 0
                                : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        tag = new Tag(new byte[] {4, 1, 2, 3, 4, 5, 6}, new int[] {TagTechnology.NDEF},
                new Bundle[] {ndef}, 1, 0L, service);
        // Robolectric's connect() shadow doesn't record the technology on the Tag; the tag stays in the field.
        tag.setConnectedTechnology(TagTechnology.NDEF);
    }
}
