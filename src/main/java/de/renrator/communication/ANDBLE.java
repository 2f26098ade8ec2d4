package de.renrator.communication;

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
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Holds at most one link at a time; each connect drops the references to the previous scan thread
 * and IO thread.
 */
public class ANDBLE implements CommunicationInterface {

    /** Service & Characteristic used for the data exchange with the BLE device */
    private static final UUID SERVICE_UUID = UUID.fromString("5fac82cd-1930-4ea7-b231-9eec25346491");
    /**
     * This characteristic must sit inside the service above and allow writing and indications, or
     * configureServices rejects the device.
     */
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("74eec393-34f5-4443-a9cf-9dd4606e380a");

    // Members *****************************************************************

    private final Context context;
    /**
     * Stays null on hardware without Bluetooth, which connect checks before scanning.
     */
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Created only after a complete setup; until then onCharacteristicChanged drops incoming data.
     */
    private IoThread ioThread;
    /**
     * Set by the scan callbacks and cleared by the disconnect callback; IoThread also uses it to
     * poll the link state.
     */
    private BluetoothDevice device;
    /**
     * Copy of the last discovered services, filled even when the data characteristic is not found.
     */
    private List<BluetoothGattService> services = null;

    /**
     * Set by the connected callback, closed and nulled when setup fails, on a late connection, or
     * by IoThread.shutdown.
     */
    private BluetoothGatt gatt = null;
    /**
     * characteristic and descriptor are either both set by a successful configureServices or both
     * cleared, so ScanConnectThread checks both before starting the IoThread.
     */
    private BluetoothGattCharacteristic characteristic = null;
    private BluetoothGattDescriptor descriptor = null;

    private ScanConnectThread scanThread;
    /**
     * Counts failed discoveries on the current connection and is reset each time a connection
     * comes up.
     */
    private int discoverRetries;

    /**
     * In milliseconds; the wait for sendAndReceive without an explicit wait time, for receiveOnly
     * and for sendOnly's write.
     */
    private int timeout = 1000;
    /**
     * The three flags are volatile because callers, the Bluetooth callbacks and both worker
     * threads read and write them.
     */
    private volatile boolean connected = false;
    private volatile boolean connecting = false;
    private volatile boolean disconnectRequested = false;
    /**
     * When true, IoThread returns the raw queued bytes instead of a checked frame.
     */
    private boolean disableProtocolCheck = false;

    public ANDBLE(Context _appContext) {
        this.context = _appContext;
        // The default adapter is null when the device has no Bluetooth hardware.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns the found GATT Services of BLE Device
     * @return List<BluetoothGattService> or null
     */
    public List<BluetoothGattService> getDeviceServices() {
        // Because the disconnect callback clears device, the list is hidden again once the link
        // drops.
        return (device != null) ? services : null;
    }

    /**
     * Returns true only if the service with SERVICE_UUID holds the data characteristic and that
     * characteristic is writable and had indications enabled; as a side effect it sets
     * characteristic and descriptor, and the first matching characteristic decides the result.
     */
    private boolean configureServices(List<BluetoothGattService> gattServices) {
        // A null list leaves the services copy from an earlier discovery in place.
        if (gattServices == null) return false;

        try {
            services = new ArrayList<BluetoothGattService>();
            services.addAll(gattServices);
        } catch (Exception e) { }

        // An exception inside one service is swallowed and the loop goes on with the next service.
        for (BluetoothGattService gattService : gattServices) {
            try {
                if (gattService.getUuid().compareTo(SERVICE_UUID) == 0) {
                    // Found the data Service, now configure its Characteristic
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if (gattCharacteristic.getUuid().compareTo(CHARACTERISTIC_UUID) == 0) {
                            // Found the data Characteristic, now configure it
                            characteristic = gattCharacteristic;
                            final int charaProp = gattCharacteristic.getProperties();

                            // Either write type is enough, with or without a write response.
                            final boolean canWrite = (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                                    (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;

                            boolean hasIndicate = false;

                            // Only the indicate property counts; a characteristic that only
                            // notifies leaves hasIndicate false and the setup fails.
                            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                // Enables local delivery to onCharacteristicChanged; the
                                // descriptor write below enables indications on the device side.
                                gatt.setCharacteristicNotification(gattCharacteristic, true);

                                BluetoothGattDescriptor desc = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                // Without this descriptor indications cannot be switched on, so
                                // hasIndicate stays false.
                                if (desc != null) {
                                    desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    gatt.writeDescriptor(desc);

                                    // save this Descriptor for disconnect cleanup
                                    descriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                    hasIndicate = true;
                                }
                            }

                            // Both conditions must hold; otherwise both fields are cleared so that
                            // ScanConnectThread treats the setup as failed and closes the
                            // connection.
                            if (canWrite == true && hasIndicate == true) {
                                // only if the Characteristic is writable and Indicate was registered,
                                // the BLE configuration is complete.
                                return true;
                            }
                            else {
                                characteristic = null;
                                descriptor = null;
                                return false;
                            }
                        } // if (gattCharacteristic.getUuid().compareTo(CHARACTERISTIC_UUID) == 0)
                    } // for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
                } // if (gattService.getUuid().compareTo(SERVICE_UUID) == 0)
            } catch (Exception e) { }
        }
        // Reached when no service or characteristic with the expected UUIDs was found.
        return false;
    }

    /**
     * Runs on the Bluetooth callback thread and reports progress to ScanConnectThread through
     * signalReady.
     */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {

                @Override
                public final void onConnectionStateChange(BluetoothGatt _gatt, int _status, int _newState) {
                    switch (_newState) {

                        // The connection's gatt is stored here and read later by ScanConnectThread
                        // and configureServices.
                        case BluetoothProfile.STATE_CONNECTED:
                            // save GATT instance
                            gatt = _gatt;

                            // connecting is false once ScanConnectThread has finished, for example
                            // after its 5 s wait ran out, so a connection that arrives late is
                            // closed at once.
                            if (connecting == true) {
                                // Attempts to Discover Services after Successful Connection
                                discoverRetries = 0;
                                try {
                                    // The result arrives in onServicesDiscovered; a false return
                                    // value is not checked here.
                                    _gatt.discoverServices();
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            }
                            else {
                                // Connecting was cancelled meanwhile -> release the connection
                                try {
                                    gatt.close();
                                } catch (Exception e) { }
                                gatt = null;
                                return;
                            }

                        // Clearing device also makes getDeviceServices return null, and
                        // signalReady wakes ScanConnectThread early, which then finds the setup
                        // incomplete and releases the connection.
                        case BluetoothProfile.STATE_DISCONNECTED:
                        case BluetoothProfile.STATE_DISCONNECTING:
                            device = null;
                            if (scanThread != null)
                                scanThread.signalReady();
                            break;

                        case BluetoothProfile.STATE_CONNECTING:
                        default:
                            break;

                    }
                }

                @Override
                public final void onServicesDiscovered(BluetoothGatt _gatt, int _status) {
                    // Same late-arrival check as in onConnectionStateChange: a discovery that ends
                    // after the attempt was abandoned closes the connection.
                    if (connecting == false) {
                        try {
                            gatt.close();
                        } catch (Exception e) { }
                        gatt = null;
                        return;
                    }

                    boolean servicesValid = false;

                    if (_status == BluetoothGatt.GATT_SUCCESS) {
                        // Try to find the GATT-Service and GATT-Characteristic
                        // which is required to send and receive Data over BLE connection
                        try {
                            // configureServices reads the gatt field, which the connected case set
                            // from this same connection.
                            servicesValid = configureServices(gatt.getServices());
                        } catch (Exception e) { }
                    }

                    // Wakes ScanConnectThread, which now finds characteristic and descriptor set
                    // and starts the IoThread.
                    if (servicesValid == true) {
                        // Discover Successful -> BLE Interface is ready to use
                        if (scanThread != null)
                            scanThread.signalReady();
                        return;
                    } else {
                        // Discovery failed, up to 3 attempts
                        discoverRetries++;
                        // Counting the first discovery, at most three discoveries run; after the
                        // third failure no signal is sent and ScanConnectThread waits out its 5 s
                        // and closes the connection.
                        if (discoverRetries < 3) {
                            // and Attempts to Discover Services again
                            try {
                                _gatt.discoverServices();
                                return;
                            } catch (Exception e) {
                                return;
                            }
                        }
                        else
                            return;
                    }
                }

                @Override
                public final void onCharacteristicWrite(BluetoothGatt _gatt, BluetoothGattCharacteristic _characteristic, int _status) {
                    // IoThread does not wait for this callback; it carries on as soon as
                    // writeCharacteristic returns true.
                    return;
                }

                @Override
                public final void onCharacteristicChanged(BluetoothGatt _gatt, BluetoothGattCharacteristic _characteristic) {
                    // Indications that arrive before the IoThread exists are dropped.
                    if (ioThread != null) {
                        byte[] val = _characteristic.getValue();
                        if (val != null) {
                            ioThread.feedInput(val);
                        }
                    }
                }
            };

    /**
     * The constructor starts the scan on the caller's thread; run then waits up to 5 s for a
     * match, stops the scan, connects, waits up to 5 s more for signalReady, and then either
     * starts the IoThread or releases the connection.
     */
    final class ScanConnectThread extends Thread {

        private BluetoothAdapter.LeScanCallback leCallback;
        private ScanCallback scanCallback;
        /**
         * Exactly one of deviceName and deviceAddress is set, depending on the constructor
         * argument.
         */
        private String deviceName = null;
        private String deviceAddress = null;
        /**
         * Each matching scan result adds one permit, but run takes only one; the last device
         * stored wins.
         */
        private final Semaphore foundSignal = new Semaphore(0, true);
        private final Semaphore connectSignal = new Semaphore(0, true);

        /**
         * Any colon marks the argument as a MAC address; anything else is matched as part of the
         * device name.
         */
        ScanConnectThread(String _typeOrMac) {
            // Check if Type or MAC was specified for Pairing
            if (_typeOrMac.contains(":") == true) {
                deviceAddress = _typeOrMac;
            }
            else {
                deviceName = _typeOrMac;
            }

            // Initialize Device Instance to NULL
            device = null;

            // Starts a Scan BLE Device with this Type or Address
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanCallback = new ScanCallback() {
                    @Override
                    public final void onScanResult(int callbackType, ScanResult result) {
                        if (result != null && result.getDevice() != null) {
                            // On this path the name matches as a case-insensitive substring of the
                            // device name.
                            if (deviceName != null && result.getDevice().getName() != null &&
                                    result.getDevice().getName().toLowerCase().contains(deviceName.toLowerCase())) {
                                outer().device = result.getDevice();
                                // Each match overwrites device, so the device connected is the
                                // last match stored before run reads the field.
                                foundSignal.release();
                            }
                            if (deviceAddress != null && result.getDevice().getAddress() != null &&
                                    result.getDevice().getAddress().compareToIgnoreCase(deviceAddress) == 0) {
                                outer().device = result.getDevice();
                                foundSignal.release();
                            }
                        }
                    }
                };

                leCallback = null;
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
            }
            else {
                leCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        if (device != null) {
                            if (deviceName != null && device.getName() != null &&
                                    device.getName().contains(deviceName)) {
                                // outer() is needed here because the callback parameter named
                                // device hides the ANDBLE field.
                                outer().device = device;
                                foundSignal.release();
                            }
                            if (deviceAddress != null && device.getAddress() != null &&
                                    device.getAddress().compareToIgnoreCase(deviceAddress) == 0) {
                                outer().device = device;
                                foundSignal.release();
                            }
                        }
                    }
                };

                scanCallback = null;
                bluetoothAdapter.startLeScan(leCallback);
            }
        }

        /**
         * Called by gattCallback after a successful setup and on disconnect, ending run's wait
         * early.
         */
        final void signalReady() {
            connectSignal.release();
        }

        public final void run() {
            try {
                // The acquire result is ignored; whether device was set decides what happens next.
                foundSignal.tryAcquire(5, TimeUnit.SECONDS);
            } catch (Exception e) { }

            // Stops searching for BLE devices
            if (scanCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The scan is stopped whether or not a device was found, so it never runs longer
                // than about 5 s.
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
            if (leCallback != null) {
                try {
                    bluetoothAdapter.stopLeScan(leCallback);
                } catch (Exception e) { }
            }

            // Is there a valid Device to connect?
            if (device != null) {
                // found device -> try to connect
                device.connectGatt(context, false, gattCallback);
                // Up to 5 s are allowed for connection, service discovery and configuration
                // together.
                try {
                    connectSignal.tryAcquire(5, TimeUnit.SECONDS);
                } catch (Exception e) { }

                // If Gatt Callback was initialized, the Gatt Object is successful discovered
                if (gatt != null) {
                    // Is everything now ready to create an IO Thread?
                    if (characteristic != null && descriptor != null) {
                        // A disconnect requested during the attempt discards a finished setup.
                        if (disconnectRequested == false) {
                            // IO Thread Setup
                            ioThread = new IoThread(gatt, characteristic, descriptor);
                            // connected is set before start so callers may send at once; the
                            // IoThread's run sets it again.
                            connected = true;
                            ioThread.start();
                            // connecting is cleared only after connected is set, so a caller
                            // polling isConnecting never sees both false on success.
                            connecting = false;
                            return;
                        }
                    }
                    // Setup of the interface failed,
                    // free all resources -> new connection can be tried.
                    try {
                        // Closing and nulling gatt lets a later connect start from a fresh
                        // connection.
                        gatt.close();
                    } catch (Exception e) { }
                    gatt = null;
                }
            }

            // connecting false with connected false tells a poller that the attempt failed.
            connecting = false;
        }

        /**
         * Gives the scan callbacks the ANDBLE instance, so they can set its device field.
         */
        final ANDBLE outer() {
            return ANDBLE.this;
        }
    }

    // CommunicationInterface methods **********************************************************

    @Override
    public void connect(String _typeOrMac) throws MssException {
        // Starts an asynchronous connect and returns at once; follow it with isConnecting and
        // isConnected. A null or empty _typeOrMac throws IllegalArgumentException. connecting
        // turns true only once the scan has started, so a connect that throws leaves it false.

        // Clean up possible last used Scan/Connect Thread and IO Thread
        if (scanThread != null) {
            scanThread = null;
        }
        if (ioThread != null) {
            // shutdown closes the old GATT connection and wakes the old IoThread.
            ioThread.shutdown();
            ioThread = null;
        }

        // Reset before anything else so an earlier disconnect does not cancel this new attempt.
        disconnectRequested = false;

        if (_typeOrMac == null)
            throw new IllegalArgumentException("Device Type or MAC is null");
        if (_typeOrMac.isEmpty() == true)
            throw new IllegalArgumentException("Device Type or MAC is empty");

        // Check whether BLE is supported or not
        if (bluetoothAdapter == null) {
            connecting = false;
            throw new MssException("Bluetooth Adapter is missing or disabled");
        }

        // Devices without the BLE system feature cannot scan for this transport.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false) {
            throw new MssException("BLE not supported");
        }

        // From Android 6 (API 23) on, BLE scans need a location permission.
        if (Build.VERSION.SDK_INT >= 23) {
            // Check whether the location permission is granted
            if (context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new MssException("Coarse Location permission must be granted\n" +
                        "Use \"requestPermissions\" with \"Manifest.permission.ACCESS_COARSE_LOCATION\"");
            }

            // Check if device GPS & Network Provider are disabled
            try {
                LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (gps_enabled == false && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false) {
                    throw new MssException("Location service is disabled");
                }
            } catch (Exception e) { }
        }

        // Start the Scan & Connect Thread
        scanThread = new ScanConnectThread(_typeOrMac);
        connecting = true;
        scanThread.start();
    }

    @Override
    public void disconnect() {
        // The flag makes the IoThread leave its loop and keeps a running ScanConnectThread from
        // starting one; connected turns false only when the IoThread's run ends.
        disconnectRequested = true;
        if (ioThread != null) {
            ioThread.shutdown();
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int _timeout) {
        // The value is in milliseconds and is only read at the next request.
        timeout = _timeout;
    }

    @Override
    public boolean isDTR() {
        // Fixed answers for the modem lines; the matching setters below do nothing on this
        // transport.
        return true;
    }

    @Override
    public void setDTR() {
    }

    @Override
    public void clearDTR() {
    }

    @Override
    public boolean isRTS() {
        return false;
    }

    @Override
    public void setRTS() {
    }

    @Override
    public void clearRTS() {
    }

    @Override
    public void setBaudrate(int _baudrate) {
        // The baud rate is only stored globally; nothing in this class uses it for the BLE link.
        GlobalParameters.mBaudrate = _baudrate;
    }

    @Override
    public void setDisableProtocolCheck(boolean disableProtocolCheck) {
        // IoThread reads this flag on every pass of its read loop, so a change takes effect on the
        // next request.
        this.disableProtocolCheck = disableProtocolCheck;
    }

    @Override
    public byte[] sendAndReceive(byte[] _cmdToSend,
                                 boolean _isBtDevice, boolean _isLegicProt) {
        // Returns null when the link is down or the IoThread is gone, the same result as a
        // timeout.
        if (connected == true) {
            if (ioThread != null) {
                // timeout serves both as the IoThread's read window and as this caller's wait.
                return ioThread.sendCommand(_cmdToSend, _isBtDevice, _isLegicProt, timeout);
            } else
                return null;
        } else
            return null;
    }

    @Override
    public byte[] sendAndReceive(byte[] _cmdToSend,
                                 boolean _isBtDevice, boolean _isLegicProt, int _maxWaitTimeMs) {
        if (connected == true) {
            if (ioThread != null) {
                return ioThread.sendCommand(_cmdToSend, _isBtDevice, _isLegicProt, _maxWaitTimeMs);
            } else
                return null;
        } else
            return null;
    }

    @Override
    public void sendOnly(byte[] _cmdToSend, boolean _isBtDevice) {
        if (connected == true) {
            if (ioThread != null) {
                // The command is silently dropped when not connected.
                ioThread.sendOnly(_cmdToSend, _isBtDevice);
            }
        }
    }

    @Override
    public byte[] receiveOnly(boolean _clearInputBuffer) {
        if (connected == true) {
            if (ioThread != null) {
                // Reads with the default timeout as the receive window.
                return ioThread.receiveOnly(timeout, _clearInputBuffer);
            } else
                return null;
        } else
            return null;
    }

    @Override
    public boolean isBtInterface() {
        return true;
    }

    // Private IO Thread *******************************************************************************
    final class IoThread extends Thread {

        /**
         * Fetched lazily on the first idle pass and then reused for link-state polls.
         */
        private BluetoothManager bluetoothManager;
        private final BluetoothGatt gatt;
        private final ByteQueue inputQueue;
        /**
         * Caps one reply at 4096 bytes; bytes beyond that stay in the queue until the next clear.
         */
        private byte[] readBuffer = new byte[4096];
        private final BluetoothGattDescriptor descriptor;
        private final BluetoothGattCharacteristic characteristic;

        /**
         * null means a receive-only request, which skips the write.
         */
        private byte[] pendingData;
        /**
         * The request fields are written by the synchronized caller methods before requestSignal
         * is released and read by run after acquiring it; the semaphore hand-off makes the writes
         * visible to run.
         */
        private boolean clearInput = true;
        private boolean legicProtocol = false;
        private boolean receiveOnly = false;
        private boolean responsePending = false;
        private int waitTimeout;

        /**
         * Read by the caller after responseSignal is acquired or its wait has timed out.
         */
        private byte[] response;
        private final Semaphore requestSignal = new Semaphore(0, true);
        private final Semaphore responseSignal = new Semaphore(0, true);

        IoThread(final BluetoothGatt _gatt, final BluetoothGattCharacteristic _characteristic, final BluetoothGattDescriptor _descriptor) {
            gatt = _gatt;
            characteristic = _characteristic;
            descriptor = _descriptor;
            inputQueue = new ByteQueue();
        }

        /**
         * Called on the Bluetooth callback thread; ByteQueue's synchronization lets run drain it
         * concurrently.
         */
        final void feedInput(byte[] _inputData) {
            if (_inputData != null) {
                inputQueue.append(_inputData);
            }
        }

        /**
         * Serves one request per iteration until disconnectRequested is set or an exception
         * escapes, then reports the link as down.
         */
        public final void run() {
            if (characteristic == null)
                return;

            if (descriptor == null)
                return;

            connected = true;

            for (;;) {
                if (disconnectRequested == true)
                    break;

                boolean requestPending = false;
                int byteCount = 0;

                try {
                    // Waits in 500 ms slices so idle passes can notice a dropped link.
                    requestPending = requestSignal.tryAcquire(500, TimeUnit.MILLISECONDS);

                    if (requestPending == false) {
                        if (bluetoothManager == null)
                            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

                        if (bluetoothManager != null) {
                            // A disconnecting or disconnected link sets disconnectRequested, which
                            // ends the loop on its next pass.
                            switch (bluetoothManager.getConnectionState(device, BluetoothGatt.GATT)) {
                                case BluetoothProfile.STATE_CONNECTING:
                                case BluetoothProfile.STATE_CONNECTED:
                                    break;
                                case BluetoothProfile.STATE_DISCONNECTING:
                                case BluetoothProfile.STATE_DISCONNECTED:
                                    disconnectRequested = true;
                                    break;
                            }
                        }
                    }
                } catch (Exception e) { }

                // No request yet, wait again
                if (requestPending == false)
                    continue;

                try {
                    if (disconnectRequested == true)
                        break;

                    // Discards stale bytes before writing, so data left over from earlier is not
                    // taken as the reply.
                    if (clearInput == true) {
                        try {
                            while (inputQueue.size() > 0)
                                inputQueue.take();
                        } catch (Exception e) { }
                    }

                    // A receive-only request has no pendingData and goes straight to reading.
                    if (pendingData != null && pendingData.length > 0) {
                        characteristic.setValue(pendingData);

                        // On a failed write responseSignal is not released; the caller waits out
                        // its own timeout and gets null.
                        if (gatt.writeCharacteristic(characteristic) == false)
                            // error in writing, skip this request
                            continue;
                    }

                    // sendOnly asks for no reply, so the thread returns to waiting right after
                    // the write.
                    if (responsePending == false) {
                        // done once written
                        responseSignal.release();
                        continue;
                    }

                    // Reset Readbuffer to be able to fill it with the following data
                    byte terminationByte = (byte) 0xFF;
                    // The first four header bytes are preset to 0xFF before each read.
                    readBuffer[0] = terminationByte;
                    readBuffer[1] = terminationByte;
                    readBuffer[2] = terminationByte;
                    readBuffer[3] = terminationByte;

                    // Remember how long we wait for complete telegram
                    long startTime = System.currentTimeMillis();

                    // Each pass either gathers header bytes or completes a frame and tests it with
                    // extractFrame; the loop ends on a valid frame or once waitTimeout
                    // milliseconds have passed since the write.
                    do {
                        // With the check off, extractFrame accepts any byte count. A sent command
                        // waits for the first bytes of its answer; a receive-only request ends on
                        // the first pass with whatever bytes are queued, possibly none.
                        if (disableProtocolCheck == true) {
                            // Overtake the Complete Data (protocol check deactivated)
                            while (inputQueue.size() > 0 && byteCount < readBuffer.length)
                                readBuffer[byteCount++] = inputQueue.take();

                            // With the check off, extractFrame copies whatever is buffered, so an
                            // empty receive-only result is a zero-length array rather than null.
                            response = extractFrame(readBuffer, byteCount, legicProtocol, receiveOnly);
                            if (response != null && (byteCount > 0 || pendingData == null)) {
                                responseSignal.release();
                                break;
                            }
                            Thread.sleep(10);
                        } else if (byteCount < 4) {
                            // Receive first 4 bytes
                            while (inputQueue.size() > 0 && byteCount <= 3)
                                readBuffer[byteCount++] = inputQueue.take();
                        } else {
                            // Determine the expected frame length from the header bytes
                            int lengthFrame;
                            if (disableProtocolCheck == false && byteCount >= 4) {
                                // Type byte 1: byte 2 plus 5, so a third byte of 0x03 gives 8
                                // bytes; type byte 2: bytes 2 and 3 as a big-endian count plus 4,
                                // so 0x00 0x10 gives 20 bytes.
                                switch (readBuffer[0]) {
                                    case 1:
                                        lengthFrame = (readBuffer[2] & 0xff) + 3 + 2;
                                        break;
                                    case 2:
                                        lengthFrame = ((readBuffer[2] & 0xff) << 8) + (readBuffer[3] & 0xff) + 4;
                                        break;
                                    default:
                                        if (legicProtocol == true) {
                                            // In a LEGIC frame byte 0 counts the bytes that follow
                                            // it: 0x05 gives a 6-byte frame.
                                            lengthFrame = (readBuffer[0] & 0xff) + 1;
                                        } else if (readBuffer[1] == 0x01) {
                                            // A frame with a leading sequence byte: byte 3 plus 6,
                                            // so a fourth byte of 0x04 gives 10 bytes.
                                            lengthFrame = (readBuffer[3] & 0xff) + 4 + 2;
                                        } else {
                                            lengthFrame = -1;
                                        }
                                        break;
                                }
                            } else {
                                lengthFrame = -1;
                            }

                            // Reads only up to the expected length, leaving later bytes queued.
                            while (inputQueue.size() > 0 && byteCount != lengthFrame && byteCount < readBuffer.length) {
                                // new data received, until expected no. of bytes reached
                                readBuffer[byteCount++] = inputQueue.take();
                            }

                            // An unknown header ends the read without releasing responseSignal, so
                            // the caller times out and gets null while the thread returns to
                            // waiting.
                            if (lengthFrame == -1) {
                                // problem in determination of no. of bytes to expect, serious error
                                break;
                            }

                            response = extractFrame(readBuffer, byteCount, legicProtocol, receiveOnly);
                            if (response != null) {
                                responseSignal.release();
                                break;
                            }
                            Thread.sleep(10);
                        }

                        // Overtake all remaining received data
                        while (inputQueue.size() > 0 && byteCount < readBuffer.length)
                            readBuffer[byteCount++] = inputQueue.take();

                        // Catches a frame completed by bytes that arrived during the pass; unlike
                        // the loop above, this one drains without the length limit.
                        response = extractFrame(readBuffer, byteCount, legicProtocol, receiveOnly);
                        if (response != null && (byteCount > 0 || pendingData == null)) {
                            responseSignal.release();
                            break;
                        }
                        Thread.sleep(10);
                    } while ((System.currentTimeMillis() - startTime) < waitTimeout);
                    // A timed-out read still returns to waiting for the next request; only an
                    // exception reaches the break below.
                    continue;
                } catch (Exception e) { }

                // Unexpected error, stop the IO Thread
                break;
            }
            // With connected false, ANDBLE reports the link as down and every send method returns
            // null.
            connected = false;
        }

        // Private Methods *************************************************************

        private byte[] extractFrame(byte[] _readDataBuff, int _byteCount, boolean _legicProt,
                                    boolean _receiveOnly)
        {
            // Returns a complete, validated frame or null; callers retry with more bytes until
            // their time runs out.
            if (disableProtocolCheck == false) {
                // Fewer than four bytes leave the header unreadable.
                if (_byteCount < 4)
                    return null;

                int lengthFrame = 0;
                boolean hasSeqNum = false;
                // Same length rules as in run, but here any unknown first byte outside LEGIC mode
                // is read as a frame with a leading sequence byte, without run's byte-1 test.
                switch (_readDataBuff[0]) {
                    case 1:
                        lengthFrame = (_readDataBuff[2]&0xff)+3+2;
                        hasSeqNum = false;
                        break;
                    case 2:
                        lengthFrame = ((_readDataBuff[2]&0xff) << 8) + (_readDataBuff[3]&0xff) + 4;
                        hasSeqNum = false;
                        break;
                    default: {
                        if (_legicProt == true) {
                            lengthFrame = (_readDataBuff[0]&0xff)+1;
                            hasSeqNum = false;
                        } else {
                            lengthFrame = (_readDataBuff[3]&0xff)+4+2;
                            hasSeqNum = true;
                        }
                    }
                }

                if (lengthFrame == 0)
                    return null;

                // For example, a type-1 header announcing 8 bytes with only 6 buffered yields
                // null.
                if (_byteCount < lengthFrame)
                    // frame is not yet complete
                    return null;

                byte[] resultBuff = null;

                // Byte 0 is the sequence number; the copy drops it, so a 10-byte frame gives 9
                // bytes starting at index 1.
                if (hasSeqNum == true) {
                    // For a receive-only request the leading sequence byte is stripped without
                    // being compared.
                    if ((_receiveOnly == true) || (_readDataBuff[0] == RFIDFunctions_v4.mProtocol_v4.getSeqNum())) {
                        resultBuff = new byte[lengthFrame - 1];
                        System.arraycopy(_readDataBuff, 1, resultBuff, 0, lengthFrame - 1);
                    } else
                        return null;
                } else {
                    // Bytes past the announced length are left out of the result.
                    resultBuff = new byte[lengthFrame];
                    System.arraycopy(_readDataBuff, 0, resultBuff, 0, lengthFrame);
                }

                if (resultBuff != null) {
                    // Type 2 needs a valid CRC and, unless receive-only, the current sequence
                    // number at index 1. Type 1 needs a valid CRC. Any other type is accepted
                    // unchecked, and only as a LEGIC frame.
                    switch (resultBuff[0]) {
                        case 2:
                            // Type-2 frames are checked with the v4 protocol's CRC routine.
                            if (RFIDFunctions_v4.mProtocol_v4.checkCRC(resultBuff) == false) {
                                return null;
                            }
                            if (_receiveOnly == false) {
                                if (resultBuff[1] != RFIDFunctions_v4.mProtocol_v4.getSeqNum())
                                    return null;
                            }
                            break;

                        case 1:
                            // Type-1 frames are checked with the 3000 protocol's CRC routine.
                            if (RFIDFunctions_3000.mProtocol_3000.checkCRC(resultBuff) == false) {
                                return null;
                            }
                            break;

                        default:
                            if (_legicProt == false)
                                return null;
                            break;
                    }
                }

                return resultBuff;
            } else {
                // With the check off, every buffered byte is returned, even when there are none.
                byte[] resultBuff = new byte[_byteCount];
                System.arraycopy(_readDataBuff, 0, resultBuff, 0, _byteCount);
                return resultBuff;
            }
        }

        /**
         * Synchronized so that only one request is outstanding; the caller blocks until a reply
         * arrives or _timeoutTime elapses, and gets null on a timeout unless the IoThread set a
         * response by then.
         */
        final synchronized byte[] sendCommand(byte[] _cmdToSend,
                                              boolean _isBtDevice, boolean _isLegicProt, int _timeoutTime) {
            if (connected == true) {
                pendingData = _cmdToSend;

                if (_isBtDevice == true) {
                    // A Bluetooth command whose first byte is 1 gets the incremented sequence
                    // number appended in a new array: a 5-byte command becomes 6 bytes with the
                    // number at index 5, and the caller's array is left untouched.
                    if (_cmdToSend[0] == 1) {
                        pendingData = new byte[_cmdToSend.length + 1];
                        RFIDFunctions_v4.mProtocol_v4.incSeqNum();
                        System.arraycopy(_cmdToSend, 0, pendingData, 0, _cmdToSend.length);
                        pendingData[_cmdToSend.length] = RFIDFunctions_v4.mProtocol_v4.getSeqNum();
                    }
                }

                legicProtocol = _isLegicProt;
                waitTimeout = _timeoutTime;
                // Input is cleared before every sent command, so only bytes arriving after the
                // write can form the reply.
                clearInput = true;
                receiveOnly = false;
                response = null;
                responsePending = true;
                // A permit that a reply left after its caller had given up is dropped first.
                responseSignal.drainPermits();
                // Wakes run, which then sees all the fields set above.
                requestSignal.release();

                try {
                    // Waits as long as the IoThread reads, so both sides give up at about the same
                    // time.
                    responseSignal.tryAcquire(_timeoutTime, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }

                return response;
            }
            else
                return null;
        }

        /**
         * Writes without waiting for a reply. waitTimeout 0 and responsePending false make the
         * IoThread skip the read phase. The same sequence-number rule applies as in sendCommand.
         */
        final synchronized void sendOnly(byte[] _cmdToSend, boolean _isBtDevice) {
            if (connected == true) {
                pendingData = _cmdToSend;

                if (_isBtDevice == true) {
                    if (_cmdToSend[0] == 1) {
                        pendingData = new byte[_cmdToSend.length + 1];
                        RFIDFunctions_v4.mProtocol_v4.incSeqNum();
                        System.arraycopy(_cmdToSend, 0, pendingData, 0, _cmdToSend.length);
                        pendingData[_cmdToSend.length] = RFIDFunctions_v4.mProtocol_v4.getSeqNum();
                    }
                }

                // With responsePending false, run releases responseSignal right after the write
                // and skips reading.
                waitTimeout = 0;
                response = null;
                responsePending = false;
                // Drops a leftover permit so the wait below cannot end before this write.
                responseSignal.drainPermits();
                requestSignal.release();
                // Returns once the IoThread has written it, so the next request cannot replace it
                try {
                    responseSignal.tryAcquire(timeout, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Waits for a frame without writing, because a null pendingData skips the write. Passing
         * false for _clearInputBuffer keeps bytes already queued, such as the reply to an earlier
         * sendOnly.
         */
        final synchronized byte[] receiveOnly(int _receiveTime, boolean _clearInputBuffer) {
            if (connected == true) {
                pendingData = null;
                // The caller's wait equals the IoThread's read window.
                waitTimeout = _receiveTime;
                clearInput = _clearInputBuffer;
                // receiveOnly makes extractFrame skip both sequence-number comparisons.
                receiveOnly = true;
                response = null;
                responsePending = true;
                responseSignal.drainPermits();
                requestSignal.release();

                try {
                    responseSignal.tryAcquire(_receiveTime, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }

                return response;
            }
            else
                return null;
        }

        /**
         * Called from disconnect and from connect; it closes the shared GATT connection and wakes
         * run.
         */
        final void shutdown() {
            if (ANDBLE.this.gatt != null) {
                if (ANDBLE.this.descriptor != null) {
                    try {
                        // The saved descriptor is written while the connection is still open,
                        // before close.
                        ANDBLE.this.gatt.writeDescriptor(ANDBLE.this.descriptor);
                    } catch (Exception e) { }
                    ANDBLE.this.descriptor = null;
                }
                try {
                    ANDBLE.this.gatt.close();
                } catch (Exception e) { }
                // Nulling the outer field lets ScanConnectThread and the callbacks see that no
                // connection is held.
                ANDBLE.this.gatt = null;
            }
            // Wakes run from its 500 ms wait so it can check disconnectRequested sooner.
            requestSignal.release();
        }
    }

    /**
     * First-in first-out byte buffer; all methods are synchronized because the Bluetooth callback
     * thread appends while the IoThread takes.
     */
    final static class ByteQueue {
        private final List<Byte> buffer = new ArrayList<Byte>();

        final synchronized void append(byte[] _input) {
            if (_input != null && _input.length > 0) {
                // Each byte is boxed and added one by one, keeping arrival order across calls.
                for (byte val:_input)
                    buffer.add(Byte.valueOf(val));
            }
        }

        final synchronized int size() {
            return buffer.size();
        }

        /**
         * Returns -1 when empty, which matches a real 0xFF byte, so callers check size before
         * taking.
         */
        final synchronized byte take() {
            if (buffer.size() > 0) {
                Byte buffByte = buffer.get(0);
                // Removing index 0 shifts the remaining elements, so each take costs time in
                // proportion to the queue length.
                buffer.remove(0);
                return (buffByte!=null) ? buffByte : (byte) -1;
            }
            else
                return -1;
        }
    }
}
