/*
 * Tests readers over Bluetooth LE, reached through RFIDFunctions with port type 5 by part of a
 * name or by MAC, and the timed BLE scan of BluetoothDeviceScan. connect sets the same parameters
 * as the classic test but waits up to 8000 ms for connecting to end. The first test also checks
 * that terminate closes the GATT connection and that a connect with Bluetooth off throws without
 * leaving the object connecting. The second test checks which devices one scan reports and when it
 * reports them.
 */
package de.renrator.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import de.renrator.functions.RFIDFunctions;
import de.renrator.tc77_demosoft_uhflegic.AppWait;
import de.renrator.utils.BluetoothDeviceScan;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.BlePlug;
import standin.ReaderStandIn;

/** Job 7: readers over Bluetooth LE (ANDBLE); job 10, BLE part: the BLE scan for readers. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeTest {

    private static final String MAC = "00:07:80:AB:CD:EF";

    /**
     * Port type 5 selects ANDBLE; the wait is 8000 ms, not the classic test's 5000 ms.
     */
    private static RFIDFunctions connect(String nameOrMac, int protocol) throws Exception {
        RFIDFunctions rfid = new RFIDFunctions(RuntimeEnvironment.getApplication(), 5);
        rfid.setPortName(nameOrMac);
        rfid.setInterfaceType(1356);
        rfid.setProtocolType(protocol);
        rfid.setSystemMask(0x1);
        rfid.initialize();
        AppWait.until(() -> !rfid.isConnecting(), 8000);
        return rfid;
    }

    @Test
    public void bleReaderForLibraryCallers() throws Exception {
        ReaderStandIn reader = new ReaderStandIn(Arrays.asList(
                "3000 F6 -> 00 34 12 00 12 34 01 02 00",
                "3000 20 -> 00 78 56 34 12 01 01 04 E0",
                "v4 10 10 FF 01 -> 00 78 56 00 05 06 07 08 00",
                // hardware information with two ASICs: 27 bytes, two indications
                "v4 10 28 FF 01 00 -> 00 01 02 03 04 05 06 07 06 02 04 00 02 10 01 04 01 04 20 02",
                "v4 50 20 FF 01 -> 00 88 77 66 55 04 01 04 E0"));
        // Kept so that its GATT connections can be read through the Robolectric shadow after
        // terminate.
        BluetoothDevice device = BlePlug.plugIn("iID BLE 0815", MAC, reader);

        // "ble 08" reaches "iID BLE 0815": a fragment of the name, in another case.
        RFIDFunctions rfid = connect("ble 08", 3);
        AppWait.until(rfid::isConnected, 2000);
        ReaderIDInfo id = rfid.readReaderID();
        assertEquals(4660, id.getReaderID());
        assertEquals("12.34", id.getHwInfo());
        assertEquals("78 56 34 12 01 01 04 E0", HelperFunctions.bytesToHexStr(rfid.identify()));
        rfid.terminate();
        AppWait.until(() -> !rfid.isConnected(), 2000);
        // terminate closed the first GATT connection the device opened.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());

        RFIDFunctions byMac = connect(MAC, 4);
        AppWait.until(byMac::isConnected, 2000);
        id = byMac.readReaderID();
        assertEquals(0x5678, id.getReaderID());
        assertEquals("05.06.07", id.getFwInfo());
        assertEquals("88 77 66 55 04 01 04 E0", HelperFunctions.bytesToHexStr(byMac.identify()));
        byMac.terminate();
        AppWait.until(() -> !byMac.isConnected(), 2000);
        // One reader served both connections, so the log holds the 3000 run and then the v4 run.
        assertEquals(Arrays.asList("3000 F6", "v4 10 28 FF 01 00", "3000 20",
                "v4 10 10 FF 01", "v4 10 28 FF 01 00", "v4 50 20 FF 01"), reader.requests());

        // No device carries this name, so the connect ends without a link.
        RFIDFunctions nobody = connect("nobody", 3);
        assertFalse(nobody.isConnected());

        // a connect that cannot start its scan (Bluetooth off) throws and is not left connecting
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // A fresh ANDBLE is used directly, so the thrown exception reaches the test instead of
        // being handled by RFIDFunctions.
        ANDBLE off = new ANDBLE(RuntimeEnvironment.getApplication());
        try {
            off.connect(MAC);
            fail("connect without Bluetooth");
        } catch (RuntimeException expected) {
            assertFalse(off.isConnecting());
        }
    }

    @Test
    public void bleScanReportsEachReaderOnceAfterItsDuration() throws Exception {
        // Stays null until the scan hands over its list.
        AtomicReference<List<BluetoothDevice>> found = new AtomicReference<>();
        // with Bluetooth off there is no scanner: that scan fails, and does not block the next one
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        try {
            // The third argument is the scan's duration in ms, 400 here.
            BluetoothDeviceScan.startBleScan(BluetoothAdapter.getDefaultAdapter(), found::set, 400);
            fail("scan without Bluetooth");
        } catch (RuntimeException expected) {
            // no scanner
        }
        // A device that is already there when the scan starts is reported too.
        BluetoothDevice early = BlePlug.plugIn("iID early", "00:11:22:33:44:01", null);
        // Stores a copy of the list the callback receives.
        BluetoothDeviceScan.startBleScan(BluetoothAdapter.getDefaultAdapter(), list -> found.set(new ArrayList<>(list)), 400);
        // No iID in its name, so it is left out of the result.
        BlePlug.plugIn("Fitness tracker", "00:11:22:33:44:02", null);
        BluetoothDevice reader = BlePlug.plugIn("iID PENmini", "00:11:22:33:44:03", null);
        // The same reader seen a second time must appear only once.
        BlePlug.plugIn("iID PENmini", "00:11:22:33:44:03", null);
        // Nothing is reported before the 400 ms have passed.
        assertNull(found.get());
        AppWait.until(() -> found.get() != null, 2000);
        // Exactly the two readers, in the order they were first seen.
        assertEquals(Arrays.asList(early, reader), found.get());
    }
}
