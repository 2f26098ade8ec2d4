/*
 * HOST SIDE (Robolectric stands for Android): plugs the reader stand-in into USB, as a user plugs
 * in the reader and grants the app USB permission. The device carries FTDI's VID 0x0403 and the
 * reader PID 0xB0C0, product "USB RFID Reader". Shared by the start (AppHost) and the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public final class UsbPlug {

    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    private UsbPlug() {
    }

    /** Adds the USB device, with permission granted, and the reader behind it. */
    public static UsbDevice plugIn(Context context, ReaderStandIn reader) {
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0xFF, 0xFF);
        intf.setEndpoints(new UsbEndpoint[] {out, in});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        cfg.setInterfaces(new UsbInterface[] {intf});
        UsbDevice device = new UsbDevice.Builder(DEVICE_NAME, 0x0403, 0xB0C0, 0, 0, 0, "FTDI", "USB RFID Reader", "1.0",
                new UsbConfiguration[] {cfg}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "RFID0001";
                    }
                });
        ReaderStandIn.plugIn(DEVICE_NAME, reader);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
