/*
 * Tests readers over Bluetooth classic, reached through RFIDFunctions with port type 2 and found
 * among bonded devices by part of a name or by MAC, plus the list of paired readers. connect sets
 * the name or MAC, interface 1356, the protocol and system mask 0x1, then waits up to 5000 ms for
 * connecting to end. Callers then wait on isConnected themselves, or assert that it stayed false
 * when no reader answers.
 */
package de.renrator.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import java.util.Arrays;
import java.util.Collections;

import standin.BtPlug;
import standin.ReaderStandIn;

/** Job 6: readers over Bluetooth classic (ANDBT); job 10, paired part: the bonded readers. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicTest {

    /**
     * Bonded address of the reader; the tests connect with it in upper and in lower case.
     */
    private static final String MAC = "00:07:80:12:34:56";

    private static RFIDFunctions connect(String nameOrMac, int protocol) throws Exception {
        RFIDFunctions rfid = new RFIDFunctions(RuntimeEnvironment.getApplication(), 2);
        // The tests show both a name fragment in another case ("penmini" for "iID PENmini 1234")
        // and a lower-case MAC reaching the same device.
        rfid.setPortName(nameOrMac);
        rfid.setInterfaceType(1356);
        rfid.setProtocolType(protocol);
        rfid.setSystemMask(0x1);
        rfid.initialize();
        AppWait.until(() -> !rfid.isConnecting(), 5000);
        return rfid;
    }

    @Test
    public void bluetoothReaderForLibraryCallers() throws Exception {
        ReaderStandIn reader = new ReaderStandIn(Arrays.asList(
                "3000 F6 -> 00 34 12 00 12 34 01 02 00",
                "3000 20 -> 00 78 56 34 12 01 01 04 E0",
                "v4 10 10 FF 01 -> 00 78 56 00 05 06 07 08 00",
                "v4 10 28 FF 01 00 -> 00 01 02 03 04 05 06 07 06 00",
                "v4 50 20 FF 01 -> 00 88 77 66 55 04 01 04 E0"));
        // The same reader serves both connections below, so its request log covers both.
        BtPlug.plugIn("iID PENmini 1234", MAC, reader);

        RFIDFunctions rfid = connect("penmini", 3);
        AppWait.until(rfid::isConnected, 2000);
        // With protocol 3, readReaderID sends 3000 F6 and then the v4 hardware-information
        // request, as the log below shows; 4660 is 0x1234 from bytes 34 12.
        ReaderIDInfo id = rfid.readReaderID();
        assertEquals(4660, id.getReaderID());
        assertEquals("12.34", id.getHwInfo());
        assertEquals("78 56 34 12 01 01 04 E0", HelperFunctions.bytesToHexStr(rfid.identify()));
        rfid.terminate();
        AppWait.until(() -> !rfid.isConnected(), 2000);

        // The same device again, found by MAC and spoken to with protocol 4.
        RFIDFunctions byMac = connect(MAC.toLowerCase(), 4);
        AppWait.until(byMac::isConnected, 2000);
        id = byMac.readReaderID();
        assertEquals(0x5678, id.getReaderID());
        assertEquals("05.06.07", id.getFwInfo());
        assertEquals("88 77 66 55 04 01 04 E0", HelperFunctions.bytesToHexStr(byMac.identify()));
        byMac.terminate();
        AppWait.until(() -> !byMac.isConnected(), 2000);
        // 3000 requests went out with a sequence byte after their CRC, and the answers came back with it in front
        assertEquals(Arrays.asList("3000 F6", "v4 10 28 FF 01 00", "3000 20",
                "v4 10 10 FF 01", "v4 10 28 FF 01 00", "v4 50 20 FF 01"), reader.requests());
    }

    @Test
    public void pairedReaderList() {
        // Three devices are bonded, but only this one is listed: a name with no iID and a name
        // with iID not at its start are both left out.
        BluetoothDevice reader = BtPlug.plugIn("iID PENmini 1234", MAC, new ReaderStandIn(Collections.emptyList()));
        BtPlug.plugIn("Headset", "00:11:22:33:44:55", null);
        BtPlug.plugIn("My iID reader", "00:11:22:33:44:66", null);
        assertEquals(Collections.singletonList(reader), BluetoothDeviceScan.getPairedDevices(BluetoothAdapter.getDefaultAdapter()));
    }

    @Test
    public void sequenceByteOfAnswersAndFailedConnections() throws Exception {
        // an answer with a leading sequence byte (0x33) comes without it
        BtPlug.plugIn("iID PENmini 1234", MAC, new ReaderStandIn(Collections.singletonList("push 33 01 00 01 55 6A 03")));
        // The upper-case MAC exactly as bonded.
        RFIDFunctions rfid = connect(MAC, 3);
        AppWait.until(rfid::isConnected, 2000);
        // The pushed frame starts with sequence byte 0x33; receiveOnly hands it back without that
        // byte.
        assertEquals("01 00 01 55 6A 03", HelperFunctions.bytesToHexStr(rfid.getCommunicationHandle().receiveOnly(false)));
        rfid.terminate();

        // a bonded device that does not answer fails after the socket retries; an unknown name fails at once
        BtPlug.plugIn("iID switched off", "00:11:22:33:44:77", null);
        // "switched off" matches the bonded "iID switched off", which has no reader behind it;
        // "nobody" matches no device. Both end neither connecting nor connected once connect's
        // wait is over.
        for (String name : new String[] {"switched off", "nobody"}) {
            RFIDFunctions none = connect(name, 3);
            assertFalse(none.isConnecting());
            assertFalse(none.isConnected());
        }
    }
}
