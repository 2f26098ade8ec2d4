/*
 * HOST SIDE (Robolectric stands for Android): plugs the reader stand-in in over Bluetooth LE, on a
 * phone with BLE on which the app may use location. plugIn is one advertisement of the reader
 * (name and address): scans that start later find it (ShadowBluetoothLeScanner), running ones get
 * it at once. Connecting its GATT (ShadowBluetoothDevice's connection interceptor) connects at
 * once and offers the reader's data service: one characteristic that takes writes and indicates,
 * with its client configuration descriptor. What the code writes goes to the reader stand-in; its
 * answers come back as indications of at most 20 bytes each, while indications are enabled, until
 * the GATT is closed. The reader is on a Bluetooth link (ReaderStandIn.setBluetoothLink).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BlePlug {

    /** The reader's data service and characteristic, and the standard client configuration descriptor. */
    public static final UUID SERVICE = UUID.fromString("5fac82cd-1930-4ea7-b231-9eec25346491");
    public static final UUID DATA = UUID.fromString("74eec393-34f5-4443-a9cf-9dd4606e380a");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BlePlug() {
    }

    /** One advertisement of a reader with that name and address; the reader (or none) answers behind it. */
    public static BluetoothDevice plugIn(String name, String address, ReaderStandIn reader) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        if (reader != null) {
            reader.setBluetoothLink(true);
            shadowOf(device).setGattConnectionInterceptor(gatt -> connect(context, device, gatt, reader));
        }
        ScanResult advertisement = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(advertisement);
        for (ScanCallback running : scanner.getScanCallbacks())
            running.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        return device;
    }

    private static void connect(Context context, BluetoothDevice device, BluetoothGatt gatt, ReaderStandIn reader) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);

        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        AtomicBoolean indicate = new AtomicBoolean();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                reader.write(value, value.length);
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                indicate.set(Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
                app.onDescriptorWrite(g, d, status);
            }
        });
        reader.open();
        Thread radio = new Thread(() -> {
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            byte[] buffer = new byte[20];
            try {
                while (!shadowOf(gatt).isClosed()) {
                    int n = indicate.get() ? reader.read(buffer, Math.min(reader.available(), buffer.length), 0) : 0;
                    if (n == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    data.setValue(Arrays.copyOf(buffer, n));
                    app.onCharacteristicChanged(gatt, data);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "ble-reader " + device.getAddress());
        radio.setDaemon(true);
        radio.start();
    }
}
