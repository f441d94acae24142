/*
 * Stand-in for an electric or water meter (a device), on Robolectric's Bluetooth shadows. It offers
 * the meter service (write 0002, notify 0003 with its 2902 descriptor) and the device information
 * service, accepts a client's connection to its MAC, and answers each command line written to it
 * (ASCII, ending CR LF) with a line computed from its own state: NAME,OK[,values] or
 * NAME,ERR,code,reason. Every command after GET_RANDOM_KEY ends with sign() over the random key it
 * gave; an unbound meter takes only the steps that bind it or describe it.
 */
package stubs.meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

public class MeterStandIn {
    private static final UUID WRITE = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID MODEL_NUM = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final List<String> OPEN = Arrays.asList("GET_DEVICE_INFO_NODE_ID", "BIND", "QUERY_FEATURE_VALUE", "RESET");

    private final String mac;
    private final String serviceUuid;
    private final String modelNum;
    private final String featureValue;
    private final Map<String, String> settings = new HashMap<>();
    private final StringBuilder line = new StringBuilder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private String randomKey;
    private boolean bound;
    private boolean on = true;
    private double remaining;

    public MeterStandIn(String mac, String serviceUuid, String modelNum, String featureValue) {
        this.mac = mac;
        this.serviceUuid = serviceUuid;
        this.modelNum = modelNum;
        this.featureValue = featureValue;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(this::attach);
    }

    /**
     * Signature the meter expects after the body of a command: CRC-32 of key|body in hex.
     */
    public static String sign(String key, String body) {
        CRC32 crc = new CRC32();
        crc.update((key + "|" + body).getBytes(StandardCharsets.UTF_8));
        return String.format("%08X", crc.getValue());
    }

    public boolean isBound() {
        return bound;
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                // Android's BluetoothGattCharacteristic.setValue only stores the value locally and
                // sends nothing. This override instead hands every value set on the write
                // characteristic to the meter at once, before any writeCharacteristic call, so a
                // value that is set but never written is still answered.
                receive(value);
                return super.setValue(value);
            }
        });
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic model = new BluetoothGattCharacteristic(MODEL_NUM, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        model.setValue(modelNum.getBytes(StandardCharsets.UTF_8));
        info.addCharacteristic(model);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        main.post(() -> shadowOf(newGatt).notifyConnection(mac));
    }

    private void receive(byte[] piece) {
        line.append(new String(piece, StandardCharsets.US_ASCII));
        if (line.length() < 2 || !line.toString().endsWith("\r\n")) {
            return;
        }
        String reply = answer(line.substring(0, line.length() - 2));
        line.setLength(0);
        main.post(() -> {
            notify.setValue(reply.getBytes(StandardCharsets.US_ASCII));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        });
    }

    private String answer(String command) {
        String[] parts = command.split(",");
        String name = parts[0];
        if (name.equals("GET_RANDOM_KEY")) {
            randomKey = String.format("%08X", new SecureRandom().nextInt());
            return name + ",OK," + randomKey;
        }
        int cut = command.lastIndexOf(',');
        if (randomKey == null || cut < 0 || !sign(randomKey, command.substring(0, cut)).equals(command.substring(cut + 1))) {
            return name + ",ERR,2,bad signature";
        }
        if (!bound && !OPEN.contains(name) && !name.startsWith("GET_DEVICE_INFO_")) {
            return name + ",ERR,1,not bound";
        }
        Map<String, String> args = new HashMap<>();
        for (int i = 1; i < parts.length - 1; i++) {
            String[] kv = parts[i].split("=", 2);
            args.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String nodeId = mac.replace(":", "");
        switch (name) {
            case "GET_DEVICE_INFO_NODE_ID":
                return name + ",OK," + nodeId;
            case "GET_DEVICE_INFO_CARD_RSSI":
                return name + ",OK,-" + (40 + Integer.parseInt(nodeId.substring(10), 16) % 50);
            case "BIND":
                bound = true;
                settings.putAll(args);
                return name + ",OK," + featureValue;
            case "QUERY_FEATURE_VALUE":
                return name + ",OK," + featureValue;
            case "BATCH_UN_BIND":
            case "RESET":
                bound = false;
                remaining = 0;
                settings.clear();
                return name + ",OK";
            case "RECHARGE":
                remaining += Double.parseDouble(args.containsKey("rechargeKwh") ? args.get("rechargeKwh") : args.get("rechargeM3"));
                return name + ",OK," + amount(remaining);
            case "SET_REMAINDER_KWH":
            case "SET_REMAINDER_M3":
                remaining = Double.parseDouble(args.containsKey("remainderKwh") ? args.get("remainderKwh") : args.get("remainderM3"));
                return name + ",OK," + amount(remaining);
            case "CLEAR_METER":
                remaining = 0;
                return name + ",OK," + amount(remaining);
            case "SET_ON_OFF":
                on = "1".equals(args.get("onOff"));
                return name + ",OK," + (on ? 1 : 0);
            case "QUERY_STATE":
                return name + ",OK," + amount(remaining) + "," + (on ? 1 : 0);
            default:
                if (name.startsWith("GET_DEVICE_INFO_")) {
                    return name + ",OK," + name.substring(16).toLowerCase(Locale.ROOT) + "-" + nodeId;
                }
                settings.putAll(args);
                return name + ",OK";
        }
    }

    private static String amount(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
