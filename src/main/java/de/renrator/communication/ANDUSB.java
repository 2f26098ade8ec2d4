/*
 * Connects an Android app to an FTDI USB RFID reader through the D2xx library and exchanges
 * command and response frames with it. connect starts a DeviceScanThread that asks for USB
 * permission, picks and opens a device, configures it and hands it to a DeviceIoThread; connect
 * itself returns at once, so callers poll isConnecting and isConnected. Each public send or
 * receive call posts one request to the I/O thread through the requestSignal semaphore, then
 * blocks on responseSignal until a frame is parsed or its wait runs out. The volatile connected,
 * connecting and disconnectRequested flags are shared by the caller, both threads and the detach
 * receiver.
 */
package de.renrator.communication;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * USB communication implementation for Android (FTDI D2xx)
 */
public class ANDUSB implements CommunicationInterface {

    private Context appContext;
    private D2xxManager d2xxManager;
    private DeviceScanThread scanner;
    private DeviceIoThread ioThread;
    /**
     * Milliseconds; serves as the default reply wait, as the timeout of each device read, and as
     * the wait of receiveOnly and sendOnly.
     */
    private int timeout = 1000;
    /**
     * Set by the scanner once a device is open and cleared when the I/O loop ends; every send and
     * receive method returns early while it is false.
     */
    private volatile boolean connected = false;
    private volatile boolean connecting = false;
    /**
     * Read by both threads: it stops a scan before it begins, makes a finished scan close the
     * device it found, and ends the I/O loop.
     */
    private volatile boolean disconnectRequested = false;
    /**
     * When true the I/O thread skips header parsing and hands back whatever bytes arrived.
     */
    private boolean disableProtocolCheck = false;

    public ANDUSB(Context _appContext) {
        appContext = _appContext;
        try {
            // If getInstance throws, d2xxManager is left null and connect then fails with an
            // MssException.
            d2xxManager = D2xxManager.getInstance(_appContext);
            // Registers six vendor and product ID pairs with the library before any scan runs.
            d2xxManager.setVIDPID(0x0403, 0xB0C0);
            d2xxManager.setVIDPID(0x0403, 0xB0C1);
            d2xxManager.setVIDPID(0x0403, 0xB0C2);
            d2xxManager.setVIDPID(0x0403, 0xB0C3);
            d2xxManager.setVIDPID(0x0403, 0xB0C4);
            d2xxManager.setVIDPID(0x0403, 0xB0C5);
            // The library is told not to request permission itself; DeviceScanThread does that
            // through UsbManager.
            d2xxManager.setRequestPermission(false);
            d2xxManager.setUsbRegisterBroadcast(false);

            // Register USB detach receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                        // The receiver checks only the action, so the removal of any USB device
                        // closes the current connection.
                        disconnect();
                    }
                }
            };
            _appContext.getApplicationContext().registerReceiver(receiver, filter);
        } catch (D2xxManager.D2xxException ex) {
            ex.printStackTrace();
            d2xxManager = null;
        }
    }

    @Override
    public void connect(String address) throws MssException {
        // The address is not used; the device is found by scanning. connecting stays true until
        // the scan thread finishes, or is reset here if the manager is missing.
        connecting = true;
        // A previous scanner is only dropped, not stopped, while an existing I/O thread has its
        // device closed first.
        if (scanner != null) scanner = null;
        if (ioThread != null) {
            ioThread.closeDevice();
            ioThread = null;
        }
        // Cleared after the old device is closed, so the new scan and I/O thread are not stopped
        // by an earlier disconnect.
        disconnectRequested = false;
        if (d2xxManager == null) {
            connecting = false;
            throw new MssException("USB Manager is null");
        }
        // The scan runs on its own thread; this method returns before any device is open.
        scanner = new DeviceScanThread();
        scanner.start();
    }

    @Override
    public void disconnect() {
        // The flag is set before closing, so the I/O loop, once closeDevice wakes it, exits
        // instead of waiting for another request; a scan still running closes any device it finds.
        disconnectRequested = true;
        if (ioThread != null) {
            ioThread.closeDevice();
        }
    }

    @Override
    public boolean isConnected() { return connected; }

    @Override
    public boolean isConnecting() { return connecting; }

    @Override
    public int getTimeout() { return timeout; }

    @Override
    public void setTimeout(int timeout) { this.timeout = timeout; }

    @Override
    public boolean isDTR() {
        // The public DTR state is the inverse of the thread's dtr flag: setDTR calls
        // setDtr(false), which drives the line with clrDtr, and clearDTR calls setDtr(true). The
        // RTS methods below use the same mapping.
        if (ioThread != null) return !ioThread.getDtr();
        return false;
    }

    @Override
    public void setDTR() {
        if (ioThread != null) ioThread.setDtr(false);
    }

    @Override
    public void clearDTR() {
        if (ioThread != null) ioThread.setDtr(true);
    }

    @Override
    public boolean isRTS() {
        if (ioThread != null) return !ioThread.getRts();
        return false;
    }

    @Override
    public void setRTS() {
        if (ioThread != null) ioThread.setRts(false);
    }

    @Override
    public void clearRTS() {
        if (ioThread != null) ioThread.setRts(true);
    }

    @Override
    public void setBaudrate(int _baudrate) {
        // The rate goes to an open device and is also stored in GlobalParameters.mBaudrate, which
        // the scanner reads when configuring the next device it opens.
        if (ioThread != null && ioThread.device != null) {
            try { ioThread.device.setBaudRate(_baudrate); } catch (Exception e) {}
        }
        GlobalParameters.mBaudrate = _baudrate;
    }

    @Override
    public void setDisableProtocolCheck(boolean disable) {
        disableProtocolCheck = disable;
    }

    @Override
    public byte[] sendAndReceive(byte[] _cmdToSend, boolean _isBtDevice, boolean _isLegicProt, int _maxWaitTimeMs) {
        // Returns null while no device is connected, the same value a timed-out or rejected reply
        // gives.
        if (!connected || ioThread == null) return null;
        return ioThread.sendAndWait(_cmdToSend, _isBtDevice, _isLegicProt, _maxWaitTimeMs);
    }

    @Override
    public byte[] sendAndReceive(byte[] _cmdToSend, boolean _isBtDevice, boolean _isLegicProt) {
        if (!connected || ioThread == null) return null;
        // Uses the timeout field as the reply wait.
        return ioThread.sendAndWait(_cmdToSend, _isBtDevice, _isLegicProt, timeout);
    }

    @Override
    public void sendOnly(byte[] _cmdToSend, boolean _isBtDevice) {
        if (!connected || ioThread == null) return;
        ioThread.sendWithoutResponse(_cmdToSend, _isBtDevice);
    }

    @Override
    public byte[] receiveOnly(boolean _clearInBuffer) {
        if (!connected || ioThread == null) return null;
        // Sends nothing and waits up to timeout for the next frame; _clearInBuffer decides whether
        // bytes already queued are discarded first.
        return ioThread.receiveWait(timeout, _clearInBuffer);
    }

    @Override
    public boolean isBtInterface() { return false; }

    /**
     * Scanner thread that finds and opens FTDI USB devices
     */
    final class DeviceScanThread extends Thread {
        /**
         * Fair semaphore with no initial permits: the scan blocks on it after each permission
         * request until the broadcast arrives.
         */
        private final Semaphore permissionSignal = new Semaphore(0, true);
        private final BroadcastReceiver permissionReceiver;
        private final PendingIntent permissionIntent;

        DeviceScanThread() {
            permissionReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    // Releases on the broadcast whatever the user chose, so the scan goes on and
                    // addUsbDevice is tried whether or not permission was granted.
                    if ("de.renrator.usbpermissionrequest".equals(intent.getAction())) {
                        permissionSignal.release();
                    }
                }
            };
            // Request code 0 and flags 0; the intent carries the same action the receiver filters
            // for.
            permissionIntent = PendingIntent.getBroadcast(appContext.getApplicationContext(), 0,
                    new Intent("de.renrator.usbpermissionrequest"), 0);
            IntentFilter filter = new IntentFilter("de.renrator.usbpermissionrequest");
            appContext.getApplicationContext().registerReceiver(permissionReceiver, filter);
        }

        @Override
        public final void run() {
            // A disconnect requested before this thread runs ends the scan without touching any
            // device.
            if (disconnectRequested) return;

            FT_Device foundDevice = null;
            UsbManager usbManager = (UsbManager) appContext.getApplicationContext().getSystemService(Context.USB_SERVICE);
            if (usbManager != null) {
                List<UsbDeviceHolder> usbDevices = new ArrayList<UsbDeviceHolder>();
                Collection<UsbDevice> devices = usbManager.getDeviceList().values();
                if (devices.size() > 0) {
                    for (UsbDevice usbDevice : devices) {
                        // Only devices the D2xx manager recognises as FTDI devices are kept.
                        if (d2xxManager.isFtDevice(usbDevice)) {
                            usbDevices.add(new UsbDeviceHolder(usbDevice));
                        }
                    }
                    if (usbDevices.size() > 0) {
                        int ftDevCount = 0;
                        for (UsbDeviceHolder holder : usbDevices) {
                            // Permission is requested one device at a time; the scan waits for the
                            // broadcast of each request before moving on.
                            if (!usbManager.hasPermission(holder.getDevice())) {
                                usbManager.requestPermission(holder.getDevice(), permissionIntent);
                                try {
                                    permissionSignal.acquire();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // ftDevCount keeps the value returned by the last addUsbDevice call,
                            // and that count decides which branch below opens a device.
                            ftDevCount = d2xxManager.addUsbDevice(holder.getDevice());
                        }
                        if (ftDevCount > 0) {
                            // With one device, index 0 is opened; a device returned but not open
                            // is closed, and a null result leaves foundDevice null.
                            if (ftDevCount == 1) {
                                FT_Device device = d2xxManager.openByIndex(appContext, 0);
                                if (device != null && !device.isOpen()) {
                                    try { device.close(); } catch (Exception e) {}
                                } else {
                                    foundDevice = device;
                                }
                            } else {
                                // With several devices, the info list is read and the first device
                                // whose description starts with "USB RFID " and opens is used; any
                                // that fail to open are closed and the search continues.
                                D2xxManager.FtDeviceInfoListNode[] deviceInfos = new D2xxManager.FtDeviceInfoListNode[ftDevCount];
                                d2xxManager.getDeviceInfoList(ftDevCount, deviceInfos);
                                for (int i = 0; i < ftDevCount; i++) {
                                    if (deviceInfos[i].description.startsWith("USB RFID ")) {
                                        FT_Device device = d2xxManager.openByIndex(appContext, i);
                                        if (device != null && device.isOpen()) {
                                            foundDevice = device;
                                            break;
                                        }
                                        try { device.close(); } catch (Exception e) {}
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (foundDevice != null) {
                // A disconnect requested during the scan closes the device instead of using it.
                if (disconnectRequested) {
                    try { foundDevice.close(); } catch (Exception e) {}
                } else {
                    // Configured with the stored baud rate, 8 data bits and zero values for the
                    // stop-bit, parity and flow-control arguments.
                    foundDevice.setBaudRate(GlobalParameters.mBaudrate);
                    foundDevice.setDataCharacteristics((byte) 8, (byte) 0, (byte) 0);
                    foundDevice.setFlowControl((short) 0, (byte) 0, (byte) 0);
                    // ioThread is assigned before start because the I/O thread's run calls setDTR,
                    // which acts through this field.
                    ioThread = new DeviceIoThread(foundDevice);
                    connected = true;
                    ioThread.start();
                }
            }
            try {
                appContext.unregisterReceiver(permissionReceiver);
            } catch (Exception e) {}
            // connecting drops to false whether or not a device was found; isConnected tells
            // which.
            connecting = false;
        }
    }

    /**
     * I/O thread that handles all USB data communication
     */
    final class DeviceIoThread extends Thread {
        /**
         * Frame the I/O thread writes for the current request; null for a receive-only request.
         */
        private byte[] pendingCommand;
        /**
         * Result handed back to the caller: each request sets it to null, and the I/O thread
         * replaces it with the parsed frame before releasing responseSignal.
         */
        private byte[] response;
        /**
         * Reply wait of the current request; the read loop stops once this many milliseconds have
         * passed since the write.
         */
        private int timeoutMs;
        /**
         * Holds one incoming frame; reads never fill it beyond its 4096 bytes.
         */
        private byte[] receiveBuffer = new byte[4096];
        /**
         * Staging area, so each device read takes at most 16 bytes.
         */
        private byte[] readChunk = new byte[16];
        private boolean dtr = false;
        private boolean rts = false;
        /**
         * Whether bytes already queued are discarded before the next write.
         */
        private boolean flushInput = true;
        private boolean legicProtocol = false;
        /**
         * Set for receiveWait; it waives the sequence-number checks in parseResponse.
         */
        private boolean receiveOnly = false;
        /**
         * When false the I/O thread releases the caller right after the write and reads nothing.
         */
        private boolean expectResponse = false;
        final FT_Device device;

        DeviceIoThread(FT_Device dev) {
            device = dev;
        }

        @Override
        public final void run() {
            if (device == null) return;

            connected = true;
            // Calls the outer setDTR, which drives the line through clrDtr, then waits 100 ms
            // before serving requests.
            setDTR();
            try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }

            while (!disconnectRequested) {
                try {
                    // Wait for next request
                    requestSignal.acquire();
                    // The thread blocks on requestSignal until a send or receive method posts a
                    // request or closeDevice releases a permit; after a closeDevice wake-up this
                    // check ends the loop without touching the device.
                    if (disconnectRequested) break;

                    // Flush input buffer
                    if (flushInput) {
                        try {
                            // Reads and discards queued bytes until the queue reports none, so
                            // stale data is not taken as the reply.
                            int inputBytes = device.getQueueStatus();
                            while (inputBytes > 0) {
                                byte[] flush = new byte[inputBytes];
                                device.read(flush, inputBytes, timeout);
                                inputBytes = device.getQueueStatus();
                            }
                        } catch (Exception e) {}
                    }

                    // Send command
                    if (pendingCommand != null && pendingCommand.length > 0) {
                        device.write(pendingCommand);
                    }

                    // Read response if expected; a request without one is done once written
                    if (!expectResponse) { responseSignal.release(); continue; }

                    int messageLen = -1;
                    // Initialize buffer with 0xFF sentinel bytes
                    receiveBuffer[0] = (byte)0xFF;
                    receiveBuffer[1] = (byte)0xFF;
                    receiveBuffer[2] = (byte)0xFF;
                    receiveBuffer[3] = (byte)0xFF;

                    // startTime is taken after the write, so timeoutMs covers only the reply. When
                    // it runs out the loop ends without releasing responseSignal, and the caller
                    // returns after its own wait with whatever response holds.
                    long startTime = System.currentTimeMillis();
                    int bytesReceived = 0;

                    while (true) {
                        if (disableProtocolCheck) {
                            // Transparent mode: read all available data
                            while (device.getQueueStatus() > 0) {
                                int readSize = device.getQueueStatus();
                                // Each pass reads at most 16 bytes and never beyond the buffer's
                                // end; a full buffer stops reading.
                                if (readSize > 16) readSize = 16;
                                if (readSize > receiveBuffer.length - bytesReceived) readSize = receiveBuffer.length - bytesReceived;
                                if (readSize <= 0) break;
                                device.read(readChunk, readSize, timeout);
                                for (int i = 0; i < readSize; i++) {
                                    receiveBuffer[bytesReceived] = readChunk[i];
                                    bytesReceived++;
                                }
                            }
                            // In transparent mode parseResponse never returns null. A sent
                            // command waits for the first bytes of its answer; a receive-only
                            // request ends on the first pass, possibly with an empty array.
                            response = parseResponse(receiveBuffer, bytesReceived, legicProtocol, receiveOnly);
                            if (response != null && (bytesReceived > 0 || receiveOnly)) {
                                responseSignal.release();
                                break;
                            }
                            Thread.sleep(10);
                        } else {
                            // Protocol check mode
                            // First read at least 4 bytes to determine protocol
                            if (bytesReceived >= 4) {
                                // Parse protocol header to determine expected length
                                switch (receiveBuffer[0]) {
                                    // Type 1 header: the total length is the third byte plus 5, so
                                    // a third byte of 5 gives 10 bytes.
                                    case 1:
                                        messageLen = ((receiveBuffer[2] & 0xFF) + 3) + 2;
                                        break;
                                    case 2:
                                        // Type 2 header: the third and fourth bytes form a
                                        // big-endian length, plus 4; bytes 0x01 and 0x02 give 258
                                        // + 4 = 262.
                                        messageLen = ((receiveBuffer[2] & 0xFF) << 8) + (receiveBuffer[3] & 0xFF) + 4;
                                        break;
                                    default:
                                        if (legicProtocol) {
                                            // LEGIC frame: the first byte counts the bytes that
                                            // follow, so 7 gives 8 in all.
                                            messageLen = (receiveBuffer[0] & 0xFF) + 1;
                                        } else if (receiveBuffer[1] == 1) {
                                            // Otherwise the first byte is a sequence number, the
                                            // second must be 1, and the fourth byte plus 6 is the
                                            // total length; 10 gives 16.
                                            messageLen = (receiveBuffer[3] & 0xFF) + 4 + 2;
                                        } else {
                                            // Any other header is unknown and ends the wait below.
                                            messageLen = -1;
                                        }
                                        break;
                                }

                                // Read remaining bytes until messageLen reached
                                while (device.getQueueStatus() > 0) {
                                    // Reads only up to messageLen, so bytes of a following frame
                                    // stay queued; each read is also capped at 16 bytes and at the
                                    // buffer's free space. With messageLen of -1 the missing count
                                    // is negative and nothing is read.
                                    int missingBytes = messageLen - bytesReceived;
                                    int queueAhead = device.getQueueStatus();
                                    int toRead = missingBytes > queueAhead ? queueAhead : missingBytes;
                                    if (toRead > 16) toRead = 16;
                                    if (toRead > receiveBuffer.length - bytesReceived) toRead = receiveBuffer.length - bytesReceived;
                                    if (toRead <= 0) break;
                                    // Copies actuallyRead bytes, which may be fewer than requested
                                    // if the read times out.
                                    int actuallyRead = device.read(readChunk, toRead, timeout);
                                    for (int i = 0; i < actuallyRead; i++) {
                                        receiveBuffer[bytesReceived] = readChunk[i];
                                        bytesReceived++;
                                    }
                                }

                                // An unknown header leaves response null and releases nothing, so
                                // the caller gets null when its own wait expires.
                                if (messageLen == -1) break;
                                // parseResponse returns null until the frame is complete and its
                                // checks pass; the loop then sleeps 10 ms and reads again.
                                response = parseResponse(receiveBuffer, bytesReceived, legicProtocol, receiveOnly);
                                if (response != null) {
                                    responseSignal.release();
                                    break;
                                }
                                Thread.sleep(10);
                            } else {
                                // Not enough bytes yet, read more
                                while (device.getQueueStatus() > 0) {
                                    // Fills only the four header bytes here; the rest is read once
                                    // the length is known on a later pass.
                                    int missingBytes = 4 - bytesReceived;
                                    if (missingBytes <= 0) break;
                                    int queueAhead = device.getQueueStatus();
                                    int toRead = missingBytes > queueAhead ? queueAhead : missingBytes;
                                    if (toRead > 0) {
                                        int actuallyRead = device.read(readChunk, toRead, timeout);
                                        for (int i = 0; i < actuallyRead; i++) {
                                            receiveBuffer[bytesReceived] = readChunk[i];
                                            bytesReceived++;
                                        }
                                    }
                                }
                            }
                        }

                        // Timeout check
                        if (System.currentTimeMillis() - startTime >= timeoutMs) break;
                    }
                } catch (Exception ex) {
                    // Any exception from the device calls ends the I/O loop, and connected is
                    // cleared after it.
                    break;
                }
            }
            connected = false;
        }

        /**
         * Parse received data into a complete response message
         */
        private byte[] parseResponse(byte[] data, int length, boolean legic, boolean receiveOnly) {
            // Returns null while the frame is short or fails its sequence or checksum test; in
            // transparent mode it returns a copy of every received byte.
            int messageLen;
            byte[] result;

            if (!disableProtocolCheck) {
                // Parse protocol header
                if (length < 4) return null;
                // seqCheck stays true only for the non-LEGIC default header, whose leading
                // sequence byte is removed from the result.
                boolean seqCheck = true;
                switch (data[0]) {
                    case 1:
                        messageLen = ((data[2] & 0xFF) + 3) + 2;
                        seqCheck = false;
                        break;
                    case 2:
                        messageLen = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF) + 4;
                        seqCheck = false;
                        break;
                    default:
                        if (legic) {
                            messageLen = (data[0] & 0xFF) + 1;
                            seqCheck = false;
                        } else {
                            // Unlike the read loop, the second byte is not checked here; a fourth
                            // byte of 10 gives 16 bytes, of which 15 are returned.
                            messageLen = (data[3] & 0xFF) + 4 + 2;
                        }
                        break;
                }

                // Reject zero-length messages
                if (messageLen == 0) return null;

                // Check if we have the complete message
                if (length < messageLen) return null;

                // Strip the leading sequence number byte
                if (seqCheck) {
                    // Check sequence number
                    boolean seqValid = receiveOnly || (data[0] == RFIDFunctions_v4.mProtocol_v4.getSeqNum());
                    // A receive-only request accepts any sequence byte; otherwise the first byte
                    // must equal the current v4 sequence number. The copy drops that byte, so 16
                    // received bytes yield 15.
                    if (seqValid) {
                        result = new byte[messageLen - 1];
                        System.arraycopy(data, 1, result, 0, messageLen - 1);
                    } else {
                        return null;
                    }
                } else {
                    result = new byte[messageLen];
                    System.arraycopy(data, 0, result, 0, messageLen);
                }
            } else {
                // Transparent mode - return all received data
                result = new byte[length];
                System.arraycopy(data, 0, result, 0, length);
                return result;
            }

            // Checksum validation for non-transparent mode
            if (result != null) {
                // The checksum is chosen by the result's first byte, which after stripping is the
                // frame's second byte: 1 uses the 3000 protocol check, 2 uses the v4 check plus a
                // match of result[1] with the sequence number, and any other value passes only for
                // LEGIC frames.
                switch (result[0]) {
                    case 1:
                        if (!RFIDFunctions_3000.mProtocol_3000.checkCRC(result)) return null;
                        break;
                    case 2:
                        if (!RFIDFunctions_v4.mProtocol_v4.checkCRC(result)) return null;
                        if (!receiveOnly && result[1] != RFIDFunctions_v4.mProtocol_v4.getSeqNum()) return null;
                        break;
                    default:
                        if (!legic) return null;
                        break;
                }
            }
            return result;
        }

        /**
         * Synchronized, so only one request at a time fills the shared request fields; the caller
         * blocks here for up to maxWaitMs.
         */
        final synchronized byte[] sendAndWait(byte[] cmd, boolean isBtDevice, boolean legic, int maxWaitMs) {
            if (!connected) return null;

            pendingCommand = cmd;
            // For a Bluetooth frame starting with 1, the sequence number is incremented and
            // appended: {1, a, b} with a new number of 5 becomes {1, a, b, 5}.
            if (isBtDevice && cmd[0] == 1) {
                // Add sequence number
                pendingCommand = new byte[cmd.length + 1];
                RFIDFunctions_v4.mProtocol_v4.incSeqNum();
                System.arraycopy(cmd, 0, pendingCommand, 0, cmd.length);
                pendingCommand[cmd.length] = RFIDFunctions_v4.mProtocol_v4.getSeqNum();
            }
            legicProtocol = legic;
            timeoutMs = maxWaitMs;
            flushInput = true;
            receiveOnly = false;
            response = null;
            expectResponse = true;

            // A permit that a reply left after its caller had given up is dropped first.
            responseSignal.drainPermits();
            // Signal the I/O thread to send
            requestSignal.release();

            // Wait for response
            try {
                // Returns when the I/O thread releases responseSignal or after maxWaitMs; on a
                // timeout or interrupt response is returned as it stands, null unless the I/O
                // thread has already assigned it.
                responseSignal.tryAcquire(maxWaitMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}

            return response;
        }

        /**
         * flushInput, legicProtocol and receiveOnly keep their values from the previous request.
         */
        final synchronized void sendWithoutResponse(byte[] cmd, boolean isBtDevice) {
            if (!connected) return;

            pendingCommand = cmd;
            if (isBtDevice && cmd[0] == 1) {
                pendingCommand = new byte[cmd.length + 1];
                RFIDFunctions_v4.mProtocol_v4.incSeqNum();
                System.arraycopy(cmd, 0, pendingCommand, 0, cmd.length);
                pendingCommand[cmd.length] = RFIDFunctions_v4.mProtocol_v4.getSeqNum();
            }
            timeoutMs = 0;
            response = null;
            expectResponse = false;

            responseSignal.drainPermits();
            requestSignal.release();
            // Returns once the I/O thread has written it, so the next request cannot replace it
            try { responseSignal.tryAcquire(timeout, TimeUnit.MILLISECONDS); } catch (Exception e) {}
        }

        /**
         * The timeout parameter shadows the outer field and sets both the read window and the
         * caller's wait.
         */
        final synchronized byte[] receiveWait(int timeout, boolean flush) {
            if (!connected) return null;

            // No command is written, and the next frame is parsed with receiveOnly set, which
            // waives the sequence-number checks.
            pendingCommand = null;
            timeoutMs = timeout;
            flushInput = flush;
            receiveOnly = true;
            response = null;
            expectResponse = true;

            responseSignal.drainPermits();
            requestSignal.release();

            try {
                responseSignal.tryAcquire(timeout, TimeUnit.MILLISECONDS);
            } catch (Exception e) {}

            return response;
        }

        /**
         * clearDTR here is the outer method, so it acts through the ioThread field; errors from it
         * or from close are ignored, and requestSignal is released even when close fails, so a
         * thread blocked in acquire wakes and can see disconnectRequested.
         */
        final void closeDevice() {
            try {
                clearDTR();
                device.close();
            } catch (Exception e) {}
            // Release the I/O thread from waiting
            requestSignal.release();
        }

        /**
         * Reports the last value written by setDtr, false before any call; the device itself is
         * not queried.
         */
        final boolean getDtr() {
            if (device != null) return dtr;
            return false;
        }

        /**
         * The flag changes only if the device call does not throw.
         */
        final void setDtr(boolean on) {
            if (device != null) {
                try {
                    if (on) {
                        device.setDtr();
                    } else {
                        device.clrDtr();
                    }
                    dtr = on;
                } catch (Exception e) {}
            }
        }

        final boolean getRts() {
            if (device != null) return rts;
            return false;
        }

        /**
         * Works like setDtr, but for the RTS line.
         */
        final void setRts(boolean on) {
            if (device != null) {
                try {
                    if (on) {
                        device.setRts();
                    } else {
                        device.clrRts();
                    }
                    rts = on;
                } catch (Exception e) {}
            }
        }

        // Semaphores for thread synchronization
        private final Semaphore requestSignal = new Semaphore(0, true);
        /**
         * requestSignal carries one permit per posted request or close, responseSignal one per
         * finished request; both start empty and are fair.
         */
        private final Semaphore responseSignal = new Semaphore(0, true);
    }
}
