package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the Bluetooth LE wall clock (the device), played through Robolectric's Bluetooth
 * shadows. It advertises under a model name to the adapter's LE scan callbacks, accepts each GATT
 * connection the app opens to its address, offers service 5301 with characteristic 5302 (the app
 * writes there) and 5303 (notifications, with its 2902 descriptor, allowed; it notifies once the
 * app has written 2902), and answers the app's writes as the clock does: 0x37 + id stores the pin
 * when it has none, 0x37/0x38 are answered with 0x39 + its pin, a time packet (0x31, second,
 * minute, hour, day, month, year % 100, rssi) sets its time and is answered with 0x91. Created
 * with a pin of its own, it plays a clock bound to another phone. Like the radio, it answers
 * later: every callback to the app is posted to the main looper.
 */
public class FakeClock {
    public static final UUID SERVICE = UUID.fromString("00005301-0000-0041-4C50-574953450000");
    public static final UUID WRITE = UUID.fromString("00005302-0000-0041-4C50-574953450000");
    public static final UUID NOTIFY = UUID.fromString("00005303-0000-0041-4C50-574953450000");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public byte[] pin;
    /** The clock's time, set by the last time packet; null until then. */
    public Calendar time;
    /** Every packet the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();
    /** False plays a clock that never finishes service discovery. */
    public boolean discovers = true;
    /** Whether the app has written 2902 to enable notifications on this connection. */
    public boolean notifying;
    public BluetoothGatt gatt;
    public BluetoothGattCallback app;
    public BluetoothGattCharacteristic notifier;
    public final Handler radio = new Handler(Looper.getMainLooper());

    public FakeClock(BluetoothAdapter adapter, String address, String name, byte... ownPin) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        pin = ownPin.length > 0 ? ownPin : null;
    }

    /** One advertisement to every LE scan running on the adapter. */
    public void advertise(BluetoothAdapter adapter) {
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Every scan gets a fixed signal strength of -60 and an empty scan record, whereas a
            // real LE advertisement reaches onLeScan with the measured strength and the advertised
            // bytes.
            cb.onLeScan(device, -60, new byte[0]);
        }
    }

    /** A new GATT client from the app: offer the service and connect. */
    void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt s = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(n);
        s.addDiscoverableService(service);
        s.allowCharacteristicNotification(n);
        // Every RSSI read reports the same -60, whereas a real link reports a value that changes
        // with distance.
        s.setRssi(-60);
        gatt = newGatt;
        notifier = n;
        notifying = false;
        app = s.getGattCallback();
        s.setGattCallback(new Radio(app));
        radio.post(() -> shadowOf(newGatt).notifyConnection(device.getAddress()));
    }

    /** A notification from the clock to the app (once it enabled them), delivered later on the main looper. */
    public void notifyApp(int... packet) {
        byte[] b = new byte[packet.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) packet[i];
        BluetoothGatt g = gatt;
        radio.post(() -> {
            if (shadowOf(g).isClosed() || !notifying) return;
            notifier.setValue(b);
            app.onCharacteristicChanged(g, notifier);
        });
    }

    /** The link drops (out of range, power loss). */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    void answer(byte[] v) {
        received.add(v);
        int head = v.length > 0 ? v[0] & 0xff : -1;
        if (head == 0x37 && pin == null) pin = Arrays.copyOfRange(v, 1, v.length);
        if (head == 0x37 || head == 0x38) {
            int[] p = new int[1 + (pin == null ? 0 : pin.length)];
            p[0] = 0x39;
            for (int i = 1; i < p.length; i++) p[i] = pin[i - 1] & 0xff;
            notifyApp(p);
        } else if (head == 0x31 && v.length >= 8) {
            time = Calendar.getInstance();
            time.clear();
            time.set(2000 + v[6], v[5] - 1, v[4], v[3], v[2], v[1]);
            notifyApp(0x91);
        }
    }

    /** Hands the shadow's synchronous callbacks to the app later, as the Bluetooth stack does. */
    class Radio extends BluetoothGattCallback {
        final BluetoothGattCallback to;

        Radio(BluetoothGattCallback to) {
            this.to = to;
        }

        void later(BluetoothGatt g, Runnable r) {
            // Callbacks here run on the main looper, whereas Android delivers
            // BluetoothGattCallback calls on a Binder thread unless a Handler was given to
            // connectGatt.
            radio.post(() -> {
                if (!shadowOf(g).isClosed()) r.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            later(g, () -> to.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (discovers) later(g, () -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CONFIG.equals(d.getUuid())) notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            later(g, () -> to.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            later(g, () -> to.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue().clone();
            later(g, () -> {
                to.onCharacteristicWrite(g, c, status);
                answer(v);
            });
        }
    }
}
