/*
 * REPLACEMENT for FTDI's D2xx library (com.ftdi.j2xx), which no registry serves: one opened FTDI
 * USB-serial port, with the members that ANDUSB calls. It keeps its line settings and moves the
 * bytes to and from the reader stand-in (standin.ReaderStandIn) plugged in at its USB device; with
 * none plugged in, nothing answers.
 */
package com.ftdi.j2xx;

import android.hardware.usb.UsbDeviceConnection;

import standin.ReaderStandIn;

public class FT_Device {

    private final UsbDeviceConnection connection;
    private final ReaderStandIn reader;
    private boolean open = true;
    private int baudRate = 9600;
    private byte dataBits = 8;
    private byte stopBits;
    private byte parity;
    private short flowControl;
    private boolean dtr;
    private boolean rts;

    FT_Device(UsbDeviceConnection connection, String deviceName) {
        this.connection = connection;
        this.reader = ReaderStandIn.at(deviceName);
        if (reader != null) {
            reader.open();
            lines();
        }
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        if (!open) return;
        open = false;
        connection.close();
    }

    public synchronized boolean setBaudRate(int baudRate) {
        if (!open || baudRate <= 0) return false;
        this.baudRate = baudRate;
        lines();
        return true;
    }

    public synchronized boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        if (!open) return false;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        return true;
    }

    public synchronized boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        if (!open) return false;
        this.flowControl = flowControl;
        return true;
    }

    public boolean setDtr() { return line(true, rts); }
    public boolean clrDtr() { return line(false, rts); }
    public boolean setRts() { return line(dtr, true); }
    public boolean clrRts() { return line(dtr, false); }

    /** Bytes waiting to be read. */
    public int getQueueStatus() {
        if (!isOpen() || reader == null) return 0;
        return reader.available();
    }

    /** Reads up to length bytes, waiting up to waitMs for them; returns how many were read. */
    public int read(byte[] data, int length, long waitMs) {
        if (!isOpen()) return -1;
        if (reader == null) return 0;
        return reader.read(data, length, waitMs);
    }

    public int write(byte[] data) {
        if (!isOpen()) return -1;
        if (reader != null) reader.write(data, data.length);
        return data.length;
    }

    private synchronized boolean line(boolean dtr, boolean rts) {
        if (!open) return false;
        this.dtr = dtr;
        this.rts = rts;
        lines();
        return true;
    }

    private void lines() {
        if (reader != null) reader.setLines(baudRate, dtr, rts);
    }
}
