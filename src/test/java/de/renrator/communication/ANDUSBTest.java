/*
 * Tests the USB link that RFIDFunctions opens with port type 4, with a ReaderStandIn plugged in
 * through UsbPlug that answers from its book of lines. Each test connects, takes the link's
 * CommunicationInterface, and drives it either directly or through the Reader_3000, Reader_v4 and
 * Reader_LEGIC helpers. The tests check decoded answers, the reader's request log, its line
 * settings (baud rate, DTR, RTS) and how long failing calls wait. The reader field is replaced on
 * each connect, so assertions on it always concern the current test's reader.
 */
package de.renrator.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.renrator.exceptions.CommunicationException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Reader_LEGIC;
import de.renrator.functions.subfunctions.Reader_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.tc77_demosoft_uhflegic.AppWait;
import de.renrator.utils.ReaderIDInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.ReaderStandIn;
import standin.UsbPlug;

/** Job 5: the USB link (ANDUSB over FTDI D2xx) to a reader, and the frames that cross it. */
@RunWith(RobolectricTestRunner.class)
public class ANDUSBTest {

    /**
     * Set by connect; the tests read its request log and line state after driving the link.
     */
    private ReaderStandIn reader;

    /**
     * Builds the reader from the given book lines, plugs it in and connects with protocol type 3.
     * Connecting is waited out first and isConnected only after that, each for up to 5000 ms, so a
     * failed connect shows as a timeout here.
     */
    private RFIDFunctions connect(String... book) throws Exception {
        reader = new ReaderStandIn(Arrays.asList(book));
        UsbPlug.plugIn(RuntimeEnvironment.getApplication(), reader);
        RFIDFunctions rfid = new RFIDFunctions(RuntimeEnvironment.getApplication(), 4);
        rfid.setProtocolType(3);
        rfid.initialize();
        AppWait.until(() -> !rfid.isConnecting(), 5000);
        AppWait.until(rfid::isConnected, 5000);
        return rfid;
    }

    @Test
    public void usbLinkForLibraryCallers() throws Exception {
        // Two F6 requests are sent below but the book has one answer line for F6 and one push
        // line.
        RFIDFunctions rfid = connect("3000 F6 -> 00 34 12 00 01 02 03 04 00", "push 01 00 01 55 6A 03");
        CommunicationInterface usb = rfid.getCommunicationHandle();
        // 57600 is the baud rate the link sets on the reader when it connects, before any
        // setBaudrate call.
        assertEquals(57600, reader.getBaudrate());

        // F6 with no further parameters; the same request is sent three times in this test.
        byte[] request = RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xF6, null, null, null);
        byte[] answer = usb.sendAndReceive(request, usb.isBtInterface(), false);
        // getDataBytes strips the frame down to the eight data bytes of the book answer, 34 12 00
        // 01 02 03 04 00.
        assertArrayEquals(new byte[] {0x34, 0x12, 0, 1, 2, 3, 4, 0}, RFIDFunctions_3000.mProtocol_3000.getDataBytes(answer));
        // sendOnly does not wait for an answer, so the test polls up to 2000 ms until the reader
        // has logged both requests.
        usb.sendOnly(request, false);
        AppWait.until(() -> reader.requests().size() == 2, 2000);
        assertEquals(Arrays.asList("3000 F6", "3000 F6"), reader.requests());
        // the answer to sendOnly waits on the line; receiveOnly takes it
        assertEquals(0, RFIDFunctions_3000.mProtocol_3000.getResultByte(usb.receiveOnly(false)));

        // The change is checked on the reader's side of the line, not only on the handle.
        usb.setBaudrate(115200);
        assertEquals(115200, reader.getBaudrate());
        // ANDUSB's DTR and RTS sense is the inverse of the device line
        usb.setDTR();
        assertTrue(usb.isDTR());
        assertFalse(reader.isDtr());
        usb.clearDTR();
        assertFalse(usb.isDTR());
        assertTrue(reader.isDtr());
        usb.setRTS();
        assertTrue(usb.isRTS());
        assertFalse(reader.isRts());
        usb.clearRTS();
        assertFalse(usb.isRTS());
        assertTrue(reader.isRts());

        // After terminate, the old handle still exists but sendAndReceive on it returns null
        // rather than throwing.
        rfid.terminate();
        AppWait.until(() -> !rfid.isConnected(), 2000);
        assertNull(usb.sendAndReceive(request, false, false));
    }

    @Test
    public void framesOfTheThreeProtocols() throws Exception {
        // One link carries frames of all three protocols; the reader's book has one answer line
        // per protocol.
        RFIDFunctions rfid = connect(
                "3000 F6 -> 00 34 12 00 01 02 03 04 00",
                "v4 10 10 FF 01 -> 00 78 56 00 05 06 07 08 00",
                "legic 0A 02 -> 00 00 00 BC 9A 00 09 0A 0B 0C 00");
        CommunicationInterface usb = rfid.getCommunicationHandle();

        // From the answer 00 34 12 00 01 02 03 04 00, the ID 0x1234 comes from the bytes 34 12 and
        // the hardware info "01.02" from the bytes 01 02.
        ReaderIDInfo id3000 = Reader_3000.readReaderID(usb);
        // The request log below shows the v4 request went out twice, and both calls yield the same
        // ID 0x5678.
        ReaderIDInfo idV4 = Reader_v4.getReaderInformation(usb);
        ReaderIDInfo idV4Again = Reader_v4.getReaderInformation(usb);
        ReaderIDInfo idLegic = Reader_LEGIC.readReaderID(usb);

        assertEquals(0x1234, id3000.getReaderID());
        assertEquals("01.02", id3000.getHwInfo());
        assertEquals(0x5678, idV4.getReaderID());
        assertEquals(0x5678, idV4Again.getReaderID());
        // The LEGIC answer gives ID 0x9ABC from bytes BC 9A and hardware info "09.0A" from bytes
        // 09 0A.
        assertEquals(0x9ABC, idLegic.getReaderID());
        assertEquals("09.0A", idLegic.getHwInfo());
        assertEquals(Arrays.asList("3000 F6", "v4 10 10 FF 01", "v4 10 10 FF 01", "legic 0A 02"), reader.requests());
    }

    @Test
    public void rejectsBadAnswerAndTimesOut() throws Exception {
        RFIDFunctions rfid = connect(
                "push 01 00 01 55 6A 04 01 00 01 55 6A 03",   // bad CRC, then a good frame
                "3000 F6 -> silent",
                "legic 0A -> 02",
                // 4050 bytes take 700 ms on the line, then a short answer
                "v4 10 10 FF 01 -> 00 " + "AB ".repeat(4050), "v4 10 10 FF 01 -> 00 78 56 00 05 06 07 08 00");
        CommunicationInterface usb = rfid.getCommunicationHandle();
        // Each receive below waits at most 300 ms.
        usb.setTimeout(300);

        // The first pushed frame fails its check, so receiveOnly gives null instead of throwing;
        // the next call gets the good frame with its single data byte 0x55.
        assertNull(usb.receiveOnly(false));
        assertArrayEquals(new byte[] {0x55}, RFIDFunctions_3000.mProtocol_3000.getDataBytes(usb.receiveOnly(false)));

        // The reader stays silent on F6, so the call throws only once the 300 ms timeout has run
        // out.
        long start = System.currentTimeMillis();
        try {
            Reader_3000.readReaderID(usb);
            fail("no answer must throw");
        } catch (CommunicationException expected) {
            assertTrue(System.currentTimeMillis() - start >= 300);
        }
        try {
            // The answer 02 is a result byte other than 0, and getIDB turns it into a
            // ReaderErrorException carrying that number.
            Reader_LEGIC.getIDB(usb, (byte) 2);
            fail("an error result must throw");
        } catch (de.renrator.exceptions.ReaderErrorException expected) {
            assertEquals(2, expected.getErrorNumber());
        }
        // an answer that comes after its caller gave up does not answer the next request
        try {
            Reader_v4.getReaderInformation(usb);
            fail("the answer is late");
        } catch (CommunicationException expected) {
            // The 300 ms already waited plus this 600 ms outlast the 700 ms the long answer needs
            // on the line, so it has arrived in full before the next request.
            Thread.sleep(600);
        }
        // The next request gets its own answer line, 0x5678, and not the bytes of the late one.
        assertEquals(0x5678, Reader_v4.getReaderInformation(usb).getReaderID());
        // with the protocol check off, a command still waits for its answer (none comes)
        usb.setDisableProtocolCheck(true);
        start = System.currentTimeMillis();
        usb.sendAndReceive(RFIDFunctions_3000.mProtocol_3000.getCommandToSend((byte) 0xF6, null, null, null), false, false);
        // The return value is not checked; only the time waited for the silent reader is.
        assertTrue(System.currentTimeMillis() - start >= 300);
    }
}
