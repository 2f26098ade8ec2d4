/*
 * Sends LEGIC handler commands to a scripted USB reader, whose book lists request prefixes with
 * their answers, and checks both the requests recorded and the values returned. One test runs the
 * same sequence on an OS40 and an OS50 reader: reader ID and ID blocks, inventories of four
 * systems, segment reads and writes, personal badge IDs and ISO 15693 blocks through ENVELOPE. It
 * then initializes the handler again on an OS40 reader. The other test sends every direct command
 * of both command tables, and checks TLV parsing, the ENVELOPE frames and how the segment page and
 * address are encoded. connect must run before any of these calls, since it sets the reader, the
 * handler and the global protocol type.
 */
package de.renrator.functions.subfunctions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.renrator.functions.TestReader.bytes;
import static de.renrator.functions.TestReader.hex;
import static de.renrator.functions.TestReader.requestsSince;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDGroup_LEGIC_OS40;
import de.renrator.protocoldefinitions.CMDGroup_LEGIC_OS50;
import de.renrator.tc77_demosoft_uhflegic.AppWait;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.Tlv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ReaderStandIn;
import standin.UsbPlug;

/** Job 20: LEGIC commands on OS40 and OS50 readers, through the LEGIC subfunction classes. */
@RunWith(RobolectricTestRunner.class)
public class LegicCommandsTest {

    /**
     * Answers to the ID block request 0A 00. Which one the book holds decides the protocol type
     * the handler ends with after connecting: 4098 for OS40 and 12290 for OS50, as the first test
     * asserts.
     */
    private static final String OS40 = "legic 0A 00 -> 00 00 00 00 00";
    private static final String OS50 = "legic 0A 00 -> 00 00 00 04 04 00 00 00 00 00 00";
    /**
     * An 8-byte ISO 15693 UID. It is used in the inventory answers and as the tag of the ENVELOPE
     * calls, and it reappears unchanged inside the frame built for tag type 245.
     */
    private static final String UID15693 = "78 56 34 12 01 01 04 E0";

    /**
     * Replaced by each connect. Tests take requests().size() before a call and then use
     * requestsSince, so that they look only at the requests that call produced.
     */
    private ReaderStandIn reader;
    /**
     * Set by connect and terminated after each test. The end of the first test also reuses it on a
     * second reader.
     */
    private RFIDFunctions_LEGIC legic;

    /** Connects a LEGIC handler over USB, as a caller of readPersonalBadgeID builds it, and reads the reader's ID. */
    private CommunicationInterface connect(String... book) throws Exception {
        reader = new ReaderStandIn(Arrays.asList(book));
        UsbPlug.plugIn(RuntimeEnvironment.getApplication(), reader);
        // mProtocolType is global and the OS50 pass leaves it at 12290, so each connect resets it
        // to 4098 before initialize.
        GlobalParameters.mProtocolType = 4098;
        legic = new RFIDFunctions_LEGIC(RuntimeEnvironment.getApplication(), 4);
        // Page 3 is the segment number: the segment selects in the first test carry 03 (os[6] +
        // "03 00 00"), and page 5 gives "legic 03 05 00 00" in the second test.
        legic.setSystemMask(0x40L);
        legic.setPage(3);
        legic.initialize();
        // Waits until isConnected holds, with a limit of 5000, so the handle returned is ready for
        // the commands that follow.
        AppWait.until(legic::isConnected, 5000);
        return legic.getCommunicationHandle();
    }

    @After
    public void terminate() {
        // legic stays null when connect throws before the handler is built.
        if (legic != null) legic.terminate();
    }

    /**
     * Turns each UID into a hex string, because assertEquals on lists of byte[] would compare
     * array identity, not content.
     */
    private static List<String> hexList(List<byte[]> list) {
        List<String> r = new ArrayList<>();
        for (byte[] b : list) r.add(hex(b));
        return r;
    }

    @Test
    public void legicCommandsOnOs40AndOs50() throws Exception {
        String badge = "11 22 33 44";
        // Each row holds: [0] the ID block answer that picks the OS; [1] to [4] the inventories of
        // LEGIC, ISO 15693, ISO 14443A and 14443B (the last one empty); [5] the first badge
        // selection answered with 00 00 03 25; [6] the segment select prefix; [7] another
        // selection entry; [8] the ENVELOPE prefix; [9] the expected protocol type.
        String[][] readers = {
                {OS40, "legic 01 00 -> 00 02 04 " + badge + " 04 55 66 77 88",
                        "legic 01 01 -> 00 02 08 E0 04 01 01 12 34 56 78 08 E0 04 01 02 12 34 56 78",
                        "legic 01 02 -> 00 01 07 04 A1 A2 A3 A4 A5 A6", "legic 01 03 -> 00 00",
                        "legic 02 00 00 00 00 -> 00 00 03 25", "legic 03 ", "legic 02 01 00 01 00 -> 00", "legic 08 ", "4098"},
                {OS50, "legic 3D 00 01 00 -> 00 00 06 01 04 " + badge + " 00 06 01 04 55 66 77 88",
                        "legic 3D 00 01 01 -> 00 00 0A 01 08 " + UID15693 + " 00 0A 01 08 78 56 34 12 02 01 04 E0",
                        "legic 3D 00 01 02 -> 00 00 09 01 07 04 A1 A2 A3 A4 A5 A6", "legic 3D 00 01 03 -> 00",
                        "legic 3E 00 04 00 00 00 00 -> 00 00 03 25", "legic 19 ", "legic 3E 00 04 01 00 01 00 -> 00", "legic 21 ", "12290"}};
        for (String[] os : readers) {
            boolean os50 = os[0].equals(OS50);
            // After the row's entries, the book answers in the order of the calls below. It holds
            // segment selects for page 3 and page 0, reads at 00 07 and 00 0A, the write code 04,
            // and an ENVELOPE answer whose block data is 10 11 12 13.
            CommunicationInterface comm = connect(os[0], "legic 0A 02 -> 00 00 00 34 12 00 12 34 01 02 00", "legic 00 -> 00",
                    "legic 09 -> 00", os[1], os[2], os[3], os[4], os[5], os[6] + "03 00 00 -> 00", os[6] + "00 00 00 -> 00", os[7],
                    "legic 05 00 00 07 -> 00 00 12 34 56 78 9A BC DE", "legic 05 00 0A 05 -> 00 00 01 02 03 04 05", "legic 04 -> 00",
                    os[8] + "-> 00 07 00 10 11 12 13 00 00");
            // the reader: its ID, and the command set its ID block tells
            assertEquals(4660, legic.readReaderID().getReaderID());
            // The protocol type follows the reader's ID block: it stays 4098 on OS40 and becomes
            // 12290 on OS50.
            assertEquals(Integer.parseInt(os[9]), GlobalParameters.mProtocolType);
            // getIDB returns the answer without its leading result byte. The book answers "00 00
            // 00 34 12 …", and the first 00 is gone from the expected "00 00 34 12 …".
            assertEquals("00 00 34 12 00 12 34 01 02 00", hex(Reader_LEGIC.getIDB(comm, (byte) 2)));
            // setIDB and setApplState return true when their answer is result 00.
            assertTrue(Reader_LEGIC.setIDB(comm, (byte) 3, bytes("01 02")));
            assertTrue(Reader_LEGIC.setApplState(comm, (byte) 2));

            // the inventories of the four systems: two badges, two ISO 15693 tags, one ISO 14443A card, no 14443B card
            assertEquals(Arrays.asList(badge, "55 66 77 88"),
                    hexList(os50 ? LEGIC_RF_LEGIC50.readUIDs(comm) : LEGIC_RF_LEGIC40.readUIDs(comm)));
            // OS40 answers with a count followed by length-prefixed UIDs (02, then 08 and 8 bytes,
            // twice). OS50 nests a TLV of type 01 inside a TLV of type 00 for each tag, for
            // example "00 0A 01 08" followed by the UID. Both forms yield the same list.
            assertEquals(Arrays.asList(UID15693, "78 56 34 12 02 01 04 E0"),
                    hexList(os50 ? ISO15693_LEGIC50.readUIDs(comm) : ISO15693_LEGIC40.readUIDs(comm)));
            assertEquals(Arrays.asList("04 A1 A2 A3 A4 A5 A6"),
                    hexList(os50 ? ISO14443A_LEGIC50.readUIDs(comm) : ISO14443A_LEGIC40.readUIDs(comm)));
            // The OS40 answer "00 00" carries a count of zero, and the OS50 answer "00" carries no
            // TLV at all; both give an empty list.
            assertTrue((os50 ? ISO14443B_LEGIC50.readUIDs(comm) : ISO14443B_LEGIC40.readUIDs(comm)).isEmpty());

            // segment 3 of the badge: read and written; the personal badge ID of the first badge, and of this one
            byte[] uid = bytes(badge);
            // The read goes out as "legic 05 00 0A 05": address 10 high byte first, then length 5.
            // The answer "00 01 02 03 04 05" loses its result byte.
            assertEquals("01 02 03 04 05", hex(os50 ? LEGIC_FS_LEGIC50.readBytes(comm, uid, 10, 5) : LEGIC_FS_LEGIC40.readBytes(comm, uid, 10, 5)));
            int n = reader.requests().size();
            assertTrue(os50 ? LEGIC_FS_LEGIC50.writeBytes(comm, uid, 10, bytes("0A 0B")) : LEGIC_FS_LEGIC40.writeBytes(comm, uid, 10, bytes("0A 0B")));
            List<String> asked = requestsSince(reader, n);
            // The last three requests are the select of segment 3, the write "04 00 0A 02 0A 0B"
            // (address 00 0A, length 2, then the data), and "00 02", which resets the application
            // state. The write code is the same on both OS.
            assertEquals(Arrays.asList(os[6] + "03 00 00", "legic 04 00 0A 02 0A 0B", "legic 00 02"), asked.subList(asked.size() - 3, asked.size()));
            // The read "05 00 00 07" answers 12 34 56 78 9A BC DE. The expected ID shows the first
            // four bytes in decimal (0x12345678 = 305419896) and the last three in hex. It is the
            // same with and without a UID.
            assertEquals("305419896 | 9ABCDE", legic.readPersonalBadgeID());
            assertEquals("305419896 | 9ABCDE", legic.readPersonalBadgeID(uid));
            // searched after ISO 15693, the second badge is selected by its index among the badges
            legic.setSystemMask(0x41L);
            n = reader.requests().size();
            if (os50) LEGIC_FS_LEGIC50.readBytes(comm, bytes("55 66 77 88"), 10, 5);
            else LEGIC_FS_LEGIC40.readBytes(comm, bytes("55 66 77 88"), 10, 5);
            assertTrue(requestsSince(reader, n).contains(os50 ? "legic 3E 00 04 00 01 00 00" : "legic 02 00 01 00 00"));
            // Restores the mask that the rest of the loop expects.
            legic.setSystemMask(0x40L);

            // ISO 15693 blocks through ENVELOPE (the tag's own frames), the last write resets the application state
            GlobalParameters.mTagType = 4;
            byte[] tag = bytes(UID15693);
            // readBlock goes through ENVELOPE (os[8]) and returns only the four block bytes 10 11
            // 12 13 out of the book's answer.
            assertEquals("10 11 12 13", hex(os50 ? ISO15693_LEGIC50.readBlock(comm, (byte) 1, tag) : ISO15693_LEGIC40.readBlock(comm, (byte) 1, tag)));
            assertTrue(os50 ? ISO15693_LEGIC50.writeBlock(comm, (byte) 1, tag, bytes("A1 A2 A3 A4"))
                    : ISO15693_LEGIC40.writeBlock(comm, (byte) 1, tag, bytes("A1 A2 A3 A4")));
            n = reader.requests().size();
            assertTrue(os50 ? ISO15693_LEGIC50.writeBytes(comm, tag, 4, bytes("A1 A2 A3 A4"), false)
                    : ISO15693_LEGIC40.writeBytes(comm, tag, 4, bytes("A1 A2 A3 A4"), false));
            asked = requestsSince(reader, n);
            // A writeBytes that ends in a block write sends the ENVELOPE as its next-to-last
            // request and "00 02" as its last.
            assertTrue(asked.get(asked.size() - 2).startsWith(os[8]));
            assertEquals("legic 00 02", asked.get(asked.size() - 1));
            // no data at a block start writes no block
            n = reader.requests().size();
            // Empty data still returns true, but no ENVELOPE goes out.
            assertTrue(os50 ? ISO15693_LEGIC50.writeBytes(comm, tag, 4, new byte[0], false)
                    : ISO15693_LEGIC40.writeBytes(comm, tag, 4, new byte[0], false));
            assertTrue(requestsSince(reader, n).stream().noneMatch(r -> r.startsWith(os[8])));
            // Terminated inside the loop so the next pass connects afresh; the After method would
            // only terminate the last handler.
            legic.terminate();
        }
        // the same handler, initialized again at another reader, probes that one: OS40 after OS50
        AppWait.until(() -> !legic.getCommunicationHandle().isConnected(), 2000);
        reader = new ReaderStandIn(Arrays.asList(OS40, "legic 0A 02 -> 00 00 00 34 12 00 12 34 01 02 00"));
        UsbPlug.plugIn(RuntimeEnvironment.getApplication(), reader);
        legic.initialize();
        AppWait.until(legic::isConnected, 5000);
        assertEquals(4660, legic.readReaderID().getReaderID());
        assertEquals(4098, GlobalParameters.mProtocolType);
    }

    /** One direct command as a caller sends it. */
    private interface Command {
        /**
         * Wraps each direct call so that the table below can hold it next to its command code.
         */
        CommandAnswerInfo send(CommunicationInterface comm) throws MssException;
    }

    @Test
    public void directCommandsTlvsEnvelopesAndSegments() throws Exception {
        // The single entry "legic -> 00 AA BB" answers every LEGIC request with result 00 and data
        // AA BB, so each command below gets the same answer.
        CommunicationInterface comm = connect(OS40, "legic -> 00 AA BB");
        // Arbitrary arguments: this test checks only the command code sent and the answer
        // returned.
        byte[] d = bytes("01 02");
        byte b = 1;
        // every direct command sends its code of the command table, and gives what the answer carries
        Object[][] commands = {
                {CMDGroup_LEGIC_OS40.APPL_STATE, (Command) c -> LEGIC_DIRECT_OS40.applState(c, b)},
                {CMDGroup_LEGIC_OS40.SEARCH_TXP, (Command) c -> LEGIC_DIRECT_OS40.searchTxp(c, b)},
                {CMDGroup_LEGIC_OS40.SEARCH_TXP_2, (Command) c -> LEGIC_DIRECT_OS40.searchTxp2(c, b)},
                {CMDGroup_LEGIC_OS40.SELECT_TXP, (Command) c -> LEGIC_DIRECT_OS40.selectTxp(c, b, b, b, b)},
                {CMDGroup_LEGIC_OS40.SELECT_TXP_2, (Command) c -> LEGIC_DIRECT_OS40.selectTxp2(c, b, b, b, b)},
                {CMDGroup_LEGIC_OS40.SEARCH_SEGMENT, (Command) c -> LEGIC_DIRECT_OS40.searchSegment(c, b, b, d)},
                {CMDGroup_LEGIC_OS40.SEARCH_SEGMENT_2, (Command) c -> LEGIC_DIRECT_OS40.searchSegment2(c, b, b, d)},
                {CMDGroup_LEGIC_OS40.SELECT_USER_KEY, (Command) c -> LEGIC_DIRECT_OS40.selectUserKey(c, b)},
                {CMDGroup_LEGIC_OS40.SWITCH_FS, (Command) c -> LEGIC_DIRECT_OS40.switchFs(c, b)},
                {CMDGroup_LEGIC_OS40.READ, (Command) c -> LEGIC_DIRECT_OS40.read(c, 1, b)},
                {CMDGroup_LEGIC_OS40.WRITE, (Command) c -> LEGIC_DIRECT_OS40.write(c, 1, d)},
                {CMDGroup_LEGIC_OS40.MAKE_CRC, (Command) c -> LEGIC_DIRECT_OS40.makeCrc(c, b, 1, 1, b)},
                {CMDGroup_LEGIC_OS40.CHECK_CRC, (Command) c -> LEGIC_DIRECT_OS40.checkCrc(c, b, 1, 1, b)},
                {CMDGroup_LEGIC_OS40.READ_DCF, (Command) LEGIC_DIRECT_OS40::readDcf},
                {CMDGroup_LEGIC_OS40.WRITE_DCF, (Command) c -> LEGIC_DIRECT_OS40.writeDcf(c, 1)},
                {CMDGroup_LEGIC_OS40.SET_IDB, (Command) c -> LEGIC_DIRECT_OS40.setIDB(c, b, d)},
                {CMDGroup_LEGIC_OS40.GET_IDB, (Command) c -> LEGIC_DIRECT_OS40.getIDB(c, b)},
                {CMDGroup_LEGIC_OS40.SET_PORT, (Command) c -> LEGIC_DIRECT_OS40.setPort(c, b, b)},
                {CMDGroup_LEGIC_OS40.GET_PORT, (Command) LEGIC_DIRECT_OS40::getPort},
                {CMDGroup_LEGIC_OS40.SET_BUZZER, (Command) c -> LEGIC_DIRECT_OS40.setBuzzer(c, 1, 1)},
                {CMDGroup_LEGIC_OS40.SET_USER_KEY, (Command) c -> LEGIC_DIRECT_OS40.setUserKey(c, b, b, b, d)},
                {CMDGroup_LEGIC_OS40.GET_USER_KEY, (Command) c -> LEGIC_DIRECT_OS40.getUserKey(c, b)},
                {CMDGroup_LEGIC_OS40.SEND_NDEF_MESSAGE, (Command) c -> LEGIC_DIRECT_OS40.sendNdefMessage(c, 2, d)},
                {CMDGroup_LEGIC_OS40.POLL_NDEF_MESSAGE, (Command) LEGIC_DIRECT_OS40::pollNdefMessage},
                {CMDGroup_LEGIC_OS40.AUTH_A, (Command) LEGIC_DIRECT_OS40::auth_A},
                {CMDGroup_LEGIC_OS40.AUTH_B, (Command) c -> LEGIC_DIRECT_OS40.auth_B(c, d)},
                {CMDGroup_LEGIC_OS40.ENCRYPTED, (Command) c -> LEGIC_DIRECT_OS40.encrypted(c, d)},
                {CMDGroup_LEGIC_OS40.AUTHENTICATE_TXP, (Command) c -> LEGIC_DIRECT_OS40.authenticateTxp(c, d)},
                {CMDGroup_LEGIC_OS40.MIFARE, (Command) c -> LEGIC_DIRECT_OS40.mifare(c, d)},
                {CMDGroup_LEGIC_OS40.ENVELOPE, (Command) c -> LEGIC_DIRECT_OS40.envelope(c, d)},
                {CMDGroup_LEGIC_OS40.ENVELOPE_2, (Command) c -> LEGIC_DIRECT_OS40.envelope_2(c, d)},
                {CMDGroup_LEGIC_OS40.GET_INFO, (Command) c -> LEGIC_DIRECT_OS40.getInfo(c, b, b)},
                {CMDGroup_LEGIC_OS40.SET_MASTER_DATA_TIMEOUT, (Command) c -> LEGIC_DIRECT_OS40.setMasterDataTimeout(c, b)},
                {CMDGroup_LEGIC_OS40.ADD_MASTER_DATA, (Command) c -> LEGIC_DIRECT_OS40.addMasterData(c, true, 1)},
                {CMDGroup_LEGIC_OS40.GET_MASTER_DATA, (Command) c -> LEGIC_DIRECT_OS40.getMasterData(c, b, true)},
                {CMDGroup_LEGIC_OS40.CLEAR_MASTER_DATA, (Command) c -> LEGIC_DIRECT_OS40.clearMasterData(c, b)},
                {CMDGroup_LEGIC_OS40.ADD_SEGMENT, (Command) c -> LEGIC_DIRECT_OS40.addSegment(c, b, d)},
                {CMDGroup_LEGIC_OS40.REMOVE_SEGMENT, (Command) c -> LEGIC_DIRECT_OS40.removeSegment(c, b)},
                {CMDGroup_LEGIC_OS40.READ_AMp_DATA, (Command) LEGIC_DIRECT_OS40::readAmpData},
                {CMDGroup_LEGIC_OS40.WRITE_AMp_DATA, (Command) c -> LEGIC_DIRECT_OS40.writeAmpData(c, true, true, 1)},
                {CMDGroup_LEGIC_OS40.CONFIG_TXP, (Command) LEGIC_DIRECT_OS40::configTxp},
                {CMDGroup_LEGIC_OS40.LEGIC_CASH, (Command) c -> LEGIC_DIRECT_OS40.legicCash(c, b, d)},
                {CMDGroup_LEGIC_OS50.SLEEP, (Command) c -> LEGIC_DIRECT_OS50.sleep(c, d)},
                {CMDGroup_LEGIC_OS50.SEARCH, (Command) c -> LEGIC_DIRECT_OS50.search(c, d)},
                {CMDGroup_LEGIC_OS50.SELECT, (Command) c -> LEGIC_DIRECT_OS50.select(c, d)},
                {CMDGroup_LEGIC_OS50.AUTHENTICATE, (Command) c -> LEGIC_DIRECT_OS50.authenticate(c, d)},
                {CMDGroup_LEGIC_OS50.SEARCH_SEGMENT, (Command) c -> LEGIC_DIRECT_OS50.searchSegment(c, b, b, d)},
                {CMDGroup_LEGIC_OS50.CONNECTABLE, (Command) c -> LEGIC_DIRECT_OS50.connectable(c, d)},
                {CMDGroup_LEGIC_OS50.GET_FILE_INFO, (Command) c -> LEGIC_DIRECT_OS50.getFileInfo(c, d)},
                {CMDGroup_LEGIC_OS50.SWITCH_FS, (Command) c -> LEGIC_DIRECT_OS50.switchFs(c, b)},
                {CMDGroup_LEGIC_OS50.ENVELOPE, (Command) c -> LEGIC_DIRECT_OS50.envelope(c, d)},
                {CMDGroup_LEGIC_OS50.MIFARE, (Command) c -> LEGIC_DIRECT_OS50.mifare(c, d)},
                {CMDGroup_LEGIC_OS50.INSIDE_SECURE, (Command) c -> LEGIC_DIRECT_OS50.insideSecure(c, d)},
                {CMDGroup_LEGIC_OS50.GET_WAKEUP_REASON, (Command) LEGIC_DIRECT_OS50::getWakeupReason},
                {CMDGroup_LEGIC_OS50.READ, (Command) c -> LEGIC_DIRECT_OS50.read(c, 1, b)},
                {CMDGroup_LEGIC_OS50.WRITE, (Command) c -> LEGIC_DIRECT_OS50.write(c, 1, d)},
                {CMDGroup_LEGIC_OS50.MAKE_CRC, (Command) c -> LEGIC_DIRECT_OS50.makeCrc(c, b, 1, 1, b)},
                {CMDGroup_LEGIC_OS50.CHECK_CRC, (Command) c -> LEGIC_DIRECT_OS50.checkCrc(c, b, 1, 1, b)},
                {CMDGroup_LEGIC_OS50.SELECT_USER_KEY, (Command) c -> LEGIC_DIRECT_OS50.selectUserKey(c, b)},
                {CMDGroup_LEGIC_OS50.LC_MESSAGE, (Command) c -> LEGIC_DIRECT_OS50.lcMessage(c, d)},
                {CMDGroup_LEGIC_OS50.BLE_GET_DEVICE_INFO, (Command) c -> LEGIC_DIRECT_OS50.bleGetDeviceInfo(c, d)},
                {CMDGroup_LEGIC_OS50.BLE_GET_LINK_PARAMETER, (Command) c -> LEGIC_DIRECT_OS50.bleGetLinkParameter(c, d)},
                {CMDGroup_LEGIC_OS50.BLE_SET_LINK_PARAMETER, (Command) c -> LEGIC_DIRECT_OS50.bleSetLinkParameter(c, d)},
                {CMDGroup_LEGIC_OS50.BLE_SERVER, (Command) c -> LEGIC_DIRECT_OS50.bleServer(c, d)},
                {CMDGroup_LEGIC_OS50.BLE_POLL_EVENT, (Command) LEGIC_DIRECT_OS50::blePollEvent},
                {CMDGroup_LEGIC_OS50.BLE_ENVELOPE, (Command) c -> LEGIC_DIRECT_OS50.bleEnvelope(c, d)},
                {CMDGroup_LEGIC_OS50.BLE_TERMINATE_LINK, (Command) LEGIC_DIRECT_OS50::bleTerminateLink},
                {CMDGroup_LEGIC_OS50.BLE_SECURITY, (Command) c -> LEGIC_DIRECT_OS50.bleSecurity(c, d)},
                {CMDGroup_LEGIC_OS50.SET_IDB, (Command) c -> LEGIC_DIRECT_OS50.setIDB(c, b, d)},
                {CMDGroup_LEGIC_OS50.GET_IDB, (Command) c -> LEGIC_DIRECT_OS50.getIDB(c, b)},
                {CMDGroup_LEGIC_OS50.SET_USER_KEY, (Command) c -> LEGIC_DIRECT_OS50.setUserKey(c, b, b, b, d)},
                {CMDGroup_LEGIC_OS50.GET_USER_KEY, (Command) c -> LEGIC_DIRECT_OS50.getUserKey(c, b)},
                {CMDGroup_LEGIC_OS50.GET_CHIP_ID, (Command) LEGIC_DIRECT_OS50::getChipID},
                {CMDGroup_LEGIC_OS50.VCP_LOAD_PARSE, (Command) c -> LEGIC_DIRECT_OS50.vcpLoadParse(c, b, d)},
                {CMDGroup_LEGIC_OS50.VCP_GET_TAG, (Command) c -> LEGIC_DIRECT_OS50.vcpGetTag(c, d)},
                {CMDGroup_LEGIC_OS50.VCP_ACCEPT_TAG, (Command) c -> LEGIC_DIRECT_OS50.vcpAcceptTag(c, 1, d)},
                {CMDGroup_LEGIC_OS50.HST_AUTH_A, (Command) LEGIC_DIRECT_OS50::hstAuth_A},
                {CMDGroup_LEGIC_OS50.HST_AUTH_B, (Command) c -> LEGIC_DIRECT_OS50.hstAuth_B(c, d)},
                {CMDGroup_LEGIC_OS50.HST_ENCRYPTED, (Command) c -> LEGIC_DIRECT_OS50.hstEncrypted(c, d)},
                {CMDGroup_LEGIC_OS50.SET_PORT, (Command) c -> LEGIC_DIRECT_OS50.setPort(c, d)},
                {CMDGroup_LEGIC_OS50.GET_PORT, (Command) LEGIC_DIRECT_OS50::getPort},
                {CMDGroup_LEGIC_OS50.TEST_MODE, (Command) c -> LEGIC_DIRECT_OS50.testMode(c, d)},
                {CMDGroup_LEGIC_OS50.TWI_TRANSFER_DATA, (Command) c -> LEGIC_DIRECT_OS50.twiTransferData(c, b, d, b)},
        };
        // Each command must send exactly one request, and its first byte must be the table's code.
        for (Object[] command : commands) {
            int n = reader.requests().size();
            CommandAnswerInfo answer = ((Command) command[1]).send(comm);
            // command[0] unboxes to a byte, so %02X gives two hex digits, such as "legic 0A".
            String code = String.format("legic %02X", (byte) command[0]);
            List<String> asked = requestsSince(reader, n);
            // A space is appended to the request so that a command sent without arguments, such as
            // "legic 0A" alone, still matches code + " ".
            assertTrue(code + " " + asked, asked.size() == 1 && (asked.get(0) + " ").startsWith(code + " "));
            // The result byte 00 is split off, and the remaining AA BB becomes the data.
            assertEquals(0, answer.getResult());
            assertArrayEquals(bytes("AA BB"), answer.getData());
        }

        // TLVs: built as type, length, value; a list stops at a value that runs past the end
        assertEquals("01 02 AA BB", hex(new Tlv((byte) 1, bytes("AA BB")).getTlvByteArray()));
        // The list holds "00 06 …" (type 00, six bytes) and "02 01 05". "03 05 CC" claims five
        // bytes but only one is left, so it is dropped and the size is 2.
        List<Tlv> list = Tlv.getTlvList(bytes("00 06 01 04 11 22 33 44 02 01 05 03 05 CC"));
        assertEquals(2, list.size());
        // The value of the first TLV is itself a TLV list, whose type 01 holds the badge UID.
        assertEquals("11 22 33 44", hex(Tlv.findTlvWithType(Tlv.getTlvList(list.get(0).getV()), (byte) 1).getV()));
        assertEquals("05", hex(Tlv.findTlvWithType(list, (byte) 2).getV()));
        assertNull(Tlv.findTlvWithType(list, (byte) 3));
        // a length byte of 128 and more counts unsigned
        byte[] stream = new byte[132];
        stream[1] = (byte) 130;
        assertEquals(130, Tlv.getTlvList(stream).get(0).getV().length);

        // the tag frames in ENVELOPE carry the ISO 15693 CRC (complemented, low byte first), framed by tag type
        String[][] frames = {{"4", "legic 08 05 03 20 01 12 1B"}, {"22", "legic 08 06 03 23 01 00 94 2C"},
                {"245", "legic 08 0D 23 20 " + UID15693 + " 01 30 72"}};
        // Each tag type is set before the read, and the last request recorded must be exactly its
        // ENVELOPE frame. Type 245 places the UID inside the frame.
        for (String[] f : frames) {
            GlobalParameters.mTagType = Integer.parseInt(f[0]);
            ISO15693_LEGIC40.readBlock(comm, (byte) 1, bytes(UID15693));
            assertEquals(f[1], reader.requests().get(reader.requests().size() - 1));
        }
        GlobalParameters.mTagType = 4;
        ISO15693_LEGIC50.readBlock(comm, (byte) 1, bytes(UID15693));
        // OS50 sends ENVELOPE as "legic 21 00" with its own framing. Its frame differs from the
        // OS40 one in one byte (02 instead of 03), so the two CRC bytes differ as well.
        assertEquals("legic 21 00 05 02 20 01 CE 41", reader.requests().get(reader.requests().size() - 1));

        // segment access: the page is the segment number; the address goes out high byte first
        connect(OS40, "legic 01 00 -> 00 01 04 11 22 33 44", "legic 02 -> 00 00 03 25", "legic 03 -> 00",
                "legic 05 -> 00 00 01 02 03", "legic 00 -> 00");
        // The reconnect gives a fresh request list, so the list can be compared whole. Page 5
        // appears in "03 05 00 00", and address 0x0102 goes out as "05 01 02 03": high byte, low
        // byte, then length 3.
        legic.setPage(5);
        assertEquals("01 02 03", hex(LEGIC_FS_LEGIC40.readBytes(legic.getCommunicationHandle(), bytes("11 22 33 44"), 0x0102, 3)));
        assertEquals(Arrays.asList("legic 01 00", "legic 02 00 00 00 00", "legic 03 05 00 00", "legic 05 01 02 03", "legic 00 02"),
                reader.requests());
    }
}
