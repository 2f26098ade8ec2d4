/*
 * Wraps one UsbDevice, which the scanner collects into a list and reads back through getDevice.
 */
package de.renrator.communication;

import android.hardware.usb.UsbDevice;

/**
 * Simple wrapper for UsbDevice
 */
final class UsbDeviceHolder {
    private final UsbDevice device;

    public UsbDeviceHolder(UsbDevice dev) {
        device = dev;
    }

    public final UsbDevice getDevice() {
        return device;
    }
}
