/*
 * HOST SIDE (Robolectric stands for Android): plugs the reader stand-in in over Bluetooth classic,
 * as a user pairs the reader: a bonded device with the reader's name and address on an enabled
 * adapter. ReaderSocket, the shadow of every RFCOMM socket (robolectric.properties names it),
 * connects to the reader plugged in at the socket's device address, or fails as a real socket
 * does when nothing answers, and carries the bytes to and from that reader. The reader is on a
 * Bluetooth link (ReaderStandIn.setBluetoothLink). Shared by the tests and any try.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.HashSet;
import java.util.Set;

public final class BtPlug {

    private BtPlug() {
    }

    /** Bonds a device with that name and address; the reader (or none) answers behind it. */
    public static BluetoothDevice plugIn(String name, String address, ReaderStandIn reader) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        if (reader != null) {
            reader.setBluetoothLink(true);
            ReaderStandIn.plugIn(address, reader);
        }
        return device;
    }

    @Implements(BluetoothSocket.class)
    public static class ReaderSocket extends ShadowBluetoothSocket {

        @RealObject
        private BluetoothSocket socket;

        private volatile boolean closed;
        private Thread answers;

        @Implementation
        @Override
        protected void connect() throws IOException {
            BluetoothDevice device = socket.getRemoteDevice();
            ReaderStandIn reader = device == null ? null : ReaderStandIn.at(device.getAddress());
            if (reader == null) throw new IOException("read failed, socket might closed or timeout");
            super.connect();
            setOutputStream(new PipedOutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    byte[] data = new byte[len];
                    System.arraycopy(b, off, data, 0, len);
                    reader.write(data, len);
                }

                @Override
                public void close() {
                    closed = true;
                    answers.interrupt();
                    try {
                        answers.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            reader.open();
            answers = new Thread(() -> {
                byte[] buffer = new byte[1024];
                try {
                    while (!closed && !Thread.interrupted()) {
                        int n = reader.read(buffer, Math.max(1, Math.min(reader.available(), buffer.length)), 100);
                        if (n > 0) getInputStreamFeeder().write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // the code closed its end of the socket
                }
            }, "bt-reader " + device.getAddress());
            answers.setDaemon(true);
            answers.start();
        }
    }
}
