/*
 * REPLACEMENT for CASIO's Enterprise Developer Tools (com.casioeurope.mis.edt), which no registry
 * serves: the expansion interface (EEIC) that ANDSER_ITG600 calls. The service is ready at once;
 * the serial device opens only while the interface has power, and moves the bytes to and from the
 * reader stand-in (standin.ReaderStandIn) plugged in at port SERIAL_PORT. With nothing plugged in
 * there is no serial device: open throws UnsupportedOperationException, as the library's calls may.
 */
package com.casioeurope.mis.edt;

import com.casioeurope.mis.edt.type.LibraryCallback;

import standin.ReaderStandIn;

public class EeicLibrary {

    /** Where a reader stand-in is plugged in to answer on the expansion serial device. */
    public static final String SERIAL_PORT = "eeic-serial";

    private static volatile boolean power;

    public static void onLibraryReady(LibraryCallback callback) {
        try {
            callback.onLibraryReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isPowerOn() {
        return power;
    }

    public static boolean setPower(boolean on) {
        power = on;
        if (!on) SerialDevice.close();
        return true;
    }

    public static class SerialDevice {

        private static ReaderStandIn reader;
        private static boolean open;

        public static synchronized boolean open(int baudrate, boolean hwFlow, int bitLen, int parity, int stopBit) {
            if (!power) return false;
            reader = ReaderStandIn.at(SERIAL_PORT);
            if (reader == null) throw new UnsupportedOperationException("no serial device on the expansion interface");
            open = true;
            reader.open();
            reader.setLines(baudrate, false, false);
            return true;
        }

        public static synchronized boolean close() {
            boolean wasOpen = open;
            open = false;
            return wasOpen;
        }

        public static synchronized boolean write(byte[] data) {
            if (!open) return false;
            reader.write(data, data.length);
            return true;
        }

        /** Reads up to length waiting bytes of the open port; with none, waits a little and returns 0. */
        public static int read(byte[] buffer, int length) {
            synchronized (SerialDevice.class) {
                if (open && reader.available() > 0) return reader.read(buffer, length, 0);
            }
            try { Thread.sleep(10); } catch (InterruptedException e) { return 0; }
            return 0;
        }
    }
}
