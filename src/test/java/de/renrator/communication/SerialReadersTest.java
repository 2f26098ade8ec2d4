/*
 * Tests readers on two serial ports: the Coppernic C-One expansion port (port type 0) and the
 * CASIO IT-G600 port (port type 52). Each test plugs a ReaderStandIn with a book of answers onto a
 * port, connects through RFIDFunctions, and checks answers and the request log. It also checks the
 * port's side state: expansion-port power on the C-One, and power and NFC on the IT-G600. The
 * @After method unplugs both ports so that each test starts with no reader on either.
 */
package de.renrator.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.casioeurope.mis.edt.EeicLibrary;

import de.renrator.exceptions.CommunicationException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.tc77_demosoft_uhflegic.AppWait;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.ReaderIDInfo;

import fr.coppernic.cpcframework.cpcpowermgmt.cone.PowerMgmt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.ReaderStandIn;

/** Jobs 8 and 9: readers on the serial ports of the Coppernic C-One (ANDSER) and the CASIO IT-G600 (ANDSER_ITG600). */
@RunWith(RobolectricTestRunner.class)
public class SerialReadersTest {

    /**
     * Device path the C-One reader is plugged in on.
     */
    private static final String C_ONE_PORT = "/dev/ttyHSL1";

    /** A reader that speaks 3000 and LEGIC: ID 4660, HW 12.34, FW 01.02; one tag, then none. */
    private static final String[] BOOK = {
            "3000 F6 -> 00 34 12 00 12 34 01 02 00",
            "v4 10 28 FF 01 00 -> 01",
            "3000 20 -> 00 78 56 34 12 01 01 04 E0",
            "3000 20 -> 24",
            "legic 0A 00 -> 00 00 00 00 00",
            "legic 0A 02 -> 00 00 00 34 12 00 12 34 01 02 00",
            "legic 00 02 -> 00",
            "legic 01 00 -> 00 01 04 11 22 33 44",
            "legic 01 00 -> 00 00"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used only to read the C-One expansion-port power in cOnePowered.
     */
    private final PowerMgmt power = new PowerMgmt(app);

    @After
    public void unplug() {
        ReaderStandIn.unplug(C_ONE_PORT);
        ReaderStandIn.unplug(EeicLibrary.SERIAL_PORT);
    }

    /**
     * True while the built-in expansion port is powered.
     */
    private boolean cOnePowered() {
        return power.getPower(PowerMgmt.PeripheralTypesCone.ExpansionPort, PowerMgmt.ManufacturersCone.BuiltIn,
                PowerMgmt.ModelsCone.None, PowerMgmt.InterfacesCone.ExpansionPort);
    }

    /**
     * Protocol 3 gets system mask 0x1 and any other protocol 0x40; the timeout is set before
     * initialize.
     */
    private static RFIDFunctions connect(RFIDFunctions rfid, int protocol) throws Exception {
        rfid.setInterfaceType(1356);
        rfid.setProtocolType(protocol);
        rfid.setSystemMask(protocol == 3 ? 0x1 : 0x40);
        rfid.setTimeout(0);
        rfid.initialize();
        AppWait.until(() -> !rfid.isConnecting(), 5000);
        return rfid;
    }

    /** Reader ID and identify through the facade on 3000 and on LEGIC, each time checking the port's state. */
    private void readerIdAndIdentify(int portType, BooleanSupplier powered, String... uids) throws Exception {
        // Each protocol gets a fresh RFIDFunctions on the same reader, so the 3000 run uses the
        // book's 3000 and v4 lines, and the LEGIC run uses the legic lines.
        for (int protocol : new int[] {3, 4098}) {
            RFIDFunctions rfid = connect(new RFIDFunctions(app, portType), protocol);
            AppWait.until(rfid::isConnected, 2000);
            // The port is powered while connected, and the check right after terminate shows power
            // goes off before isConnected turns false.
            assertTrue(powered.getAsBoolean());
            ReaderIDInfo id = rfid.readReaderID();
            assertEquals(4660, id.getReaderID());
            assertEquals("12.34", id.getHwInfo());
            assertEquals("01.02", id.getFwInfo());
            // uids[0] holds the 3000 UID and uids[1] the LEGIC one. The second identify returns
            // null because the book's next answers report no tag ("3000 20 -> 24", "legic 01 00 ->
            // 00 00").
            assertEquals(uids[protocol == 3 ? 0 : 1], HelperFunctions.bytesToHexStr(rfid.identify()));
            assertNull(rfid.identify());
            rfid.terminate();
            assertFalse(powered.getAsBoolean());
            AppWait.until(() -> !rfid.isConnected(), 2000);
        }
    }

    @Test
    public void cOneSerialReaderForLibraryCallers() throws Exception {
        ReaderStandIn reader = new ReaderStandIn(Arrays.asList(BOOK));
        ReaderStandIn.plugIn(C_ONE_PORT, reader);
        readerIdAndIdentify(0, this::cOnePowered, "78 56 34 12 01 01 04 E0", "11 22 33 44");
        // The serial link runs at 115200, where the USB link uses 57600.
        assertEquals(115200, reader.getBaudrate());
        // The failing hardware-information answer ("-> 01") does not stop readReaderID from
        // returning the ID, as the asserts above show.
        assertEquals(Arrays.asList("3000 F6", "v4 10 28 FF 01 00", "3000 20", "3000 20",
                "legic 0A 00", "legic 0A 02", "legic 01 00", "legic 00 02", "legic 01 00", "legic 00 02"), reader.requests());
    }

    @Test
    public void itg600SerialReaderForLibraryCallers() throws Exception {
        // The NFC feature must exist and NFC must be on before connecting, so that the test can
        // watch it go off and come back.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        nfc.enable();
        ReaderStandIn.plugIn(EeicLibrary.SERIAL_PORT, new ReaderStandIn(Arrays.asList(BOOK)));
        // NFC is off while the port is open, and on again once it is closed
        readerIdAndIdentify(52, () -> EeicLibrary.isPowerOn() && !nfc.isEnabled(), "78 56 34 12 01 01 04 E0", "11 22 33 44");
        // Closing the port turned NFC back on.
        assertTrue(nfc.isEnabled());
        // connecting again without a disconnect leaves one worker on the port, so every answer arrives whole
        ANDSER_ITG600 itg = new ANDSER_ITG600(app);
        for (int i = 0; i < 2; i++) {
            // Connecting twice with no disconnect in between.
            itg.connect("");
            AppWait.until(() -> !itg.isConnecting() && itg.isConnected(), 3000);
        }
        // Ten reads in a row, each of which must decode to the full ID 4660.
        for (int i = 0; i < 10; i++) {
            assertEquals(4660, Reader_3000.readReaderID(itg).getReaderID());
        }
        itg.disconnect();
    }

    @Test
    public void longAnswersSilenceAndNoReaderOnBothPorts() throws Exception {
        // A 3000 22 answer with 40 data bytes after its result byte, and a reader that stays
        // silent on F6.
        String[] book = {"3000 22 -> 00 " + "5A ".repeat(40), "3000 F6 -> silent"};
        for (String port : new String[] {C_ONE_PORT, EeicLibrary.SERIAL_PORT}) {
            // The same checks run on both ports, each with its own port type.
            int portType = port.equals(C_ONE_PORT) ? 0 : 52;
            ReaderStandIn.plugIn(port, new ReaderStandIn(Arrays.asList(book)));
            RFIDFunctions rfid = connect(new RFIDFunctions(app, portType), 3);
            AppWait.until(rfid::isConnected, 2000);
            CommunicationInterface serial = rfid.getCommunicationHandle();
            // Both calls below wait at most 300 ms.
            serial.setTimeout(300);
            // an answer of 45 bytes is read in pieces and put together
            byte[] answer = serial.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0x22, null, null, null), false, false);
            assertEquals(45, answer.length);
            assertEquals(0x5A, answer[42]);
            long start = System.currentTimeMillis();
            try {
                Reader_3000.readReaderID(serial);
                fail("a silent reader must give a CommunicationException");
            } catch (CommunicationException expected) {
                // The silent reader's exception comes only after the full 300 ms.
                assertTrue(System.currentTimeMillis() - start >= 300);
            }
            rfid.terminate();
            AppWait.until(() -> !rfid.isConnected(), 2000);

            // With no reader on the port, the connect fails, and terminate is still called on the
            // unconnected object.
            ReaderStandIn.unplug(port);
            RFIDFunctions none = connect(new RFIDFunctions(app, portType), 3);
            assertFalse(none.isConnected());
            none.terminate();
        }
    }
}
