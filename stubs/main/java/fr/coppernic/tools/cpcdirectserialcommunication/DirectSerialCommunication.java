/*
 * REPLACEMENT for Coppernic's serial port library (fr.coppernic...), which no registry serves: the
 * members that ANDSER calls. A port is opened by its device path and moves the bytes to and from
 * the reader stand-in (standin.ReaderStandIn) plugged in at that path; a path with nothing plugged
 * in is no device and does not open.
 */
package fr.coppernic.tools.cpcdirectserialcommunication;

import standin.ReaderStandIn;

public class DirectSerialCommunication {

    private ReaderStandIn reader;
    private boolean open;

    /** Returns 0 when the port is open. */
    public synchronized int openCom(String device, int baudrate) {
        reader = device == null ? null : ReaderStandIn.at(device);
        if (reader == null || baudrate <= 0) return -1;
        open = true;
        reader.open();
        reader.setLines(baudrate, false, false);
        return 0;
    }

    public synchronized int closeCom() {
        open = false;
        return 0;
    }

    public synchronized int getQueueStatus() {
        return open ? reader.available() : 0;
    }

    /** Reads up to count bytes, waiting up to timeoutMs for them; returns how many were read. */
    public int receiveCom(int timeoutMs, int count, byte[] buffer) {
        ReaderStandIn r;
        synchronized (this) {
            if (!open) return -1;
            r = reader;
        }
        return r.read(buffer, count, timeoutMs);
    }

    public synchronized int sendCom(byte[] data, int length) {
        if (!open) return -1;
        reader.write(data, length);
        return length;
    }
}
