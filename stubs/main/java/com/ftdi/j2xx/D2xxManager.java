/*
 * REPLACEMENT for FTDI's D2xx library (com.ftdi.j2xx), which no registry serves: the members that
 * ANDUSB calls, written from its calls. It finds the FTDI devices among the UsbManager's devices by
 * the VID/PIDs registered with setVIDPID and opens them as FT_Device, which moves the bytes to and
 * from the reader stand-in (standin.ReaderStandIn) plugged in at that USB device.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class D2xxManager {

    public static class D2xxException extends IOException {
        public D2xxException(String message) {
            super(message);
        }
    }

    /** What getDeviceInfoList tells of one device. */
    public static class FtDeviceInfoListNode {
        public String description;
    }

    private static D2xxManager instance;

    private final UsbManager usbManager;
    private final Set<Long> vidPids = new HashSet<>();
    private final List<UsbDevice> devices = new ArrayList<>();
    private boolean requestPermission = true;
    private boolean registerBroadcast = true;

    private D2xxManager(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        UsbManager usb = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
        if (usb == null) throw new D2xxException("No USB host");
        if (instance == null || instance.usbManager != usb) instance = new D2xxManager(usb);
        return instance;
    }

    public synchronized boolean setVIDPID(int vendorId, int productId) {
        return vidPids.add(((long) vendorId << 16) | productId);
    }

    public void setRequestPermission(boolean request) {
        requestPermission = request;
    }

    public void setUsbRegisterBroadcast(boolean register) {
        registerBroadcast = register;
    }

    public synchronized boolean isFtDevice(UsbDevice device) {
        return device != null && vidPids.contains(((long) device.getVendorId() << 16) | device.getProductId());
    }

    /** Adds an FTDI device to the list that openByIndex uses; returns how many the list holds. */
    public synchronized int addUsbDevice(UsbDevice device) {
        devices.removeIf(d -> !usbManager.getDeviceList().containsKey(d.getDeviceName()));
        if (isFtDevice(device) && devices.stream().noneMatch(d -> d.getDeviceName().equals(device.getDeviceName())))
            devices.add(device);
        return devices.size();
    }

    public synchronized int getDeviceInfoList(int numDevs, FtDeviceInfoListNode[] list) {
        int n = Math.min(Math.min(numDevs, list.length), devices.size());
        for (int i = 0; i < n; i++) {
            list[i] = new FtDeviceInfoListNode();
            list[i].description = devices.get(i).getProductName();
        }
        return n;
    }

    /** Opens the device at that index of the list, or returns null when it cannot be opened. */
    public synchronized FT_Device openByIndex(Context context, int index) {
        if (index < 0 || index >= devices.size()) return null;
        UsbDevice device = devices.get(index);
        if (!usbManager.hasPermission(device)) return null;
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) return null;
        return new FT_Device(connection, device.getDeviceName());
    }
}
