/*
 * Tests the 3000-protocol HF subfunction classes by connecting RFIDFunctions over USB to a reader
 * that answers from a book, then passing the communication handle to each static subfunction call.
 * Each book line holds a request and, after the arrow, the reader's answer, whose first byte is
 * the result code. The test then compares the full list of requests the reader received, so it
 * checks both the frames each method builds and how it parses the answers. The first test covers
 * every tag family and reader command in one fixed order, then the DTR power states. The second
 * covers anticollision recursion, a multi-block read-modify-write, and how result codes become
 * null, false or exceptions.
 */
package de.renrator.functions.subfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static de.renrator.functions.TestReader.bytes;
import static de.renrator.functions.TestReader.hex;
import static de.renrator.functions.TestReader.repeat;

import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.TestReader;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.ISO14443A_UidSak;
import de.renrator.utils.NTAG_VersionInfo;
import de.renrator.utils.PowerStateEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ReaderStandIn;

/** Job 19: HF commands on 3000 readers, through the subfunction classes with the communication handle. */
@RunWith(RobolectricTestRunner.class)
public class HfCommandsTest {

    /**
     * The first UID of the inventory answer, also sent by the addressed transparent ISO 15693
     * commands, so the expected requests can be built from it.
     */
    private static final String UID = "78 56 34 12 01 01 04 E0";
    /** transparent commands: ISO 15693, ISO 14443A (no CRC check), ISO 14443A (CRC both ways) */
    private static final String T15693 = "3000 7D 02 01 01 01 00 0A 00 00 ";
    /**
     * Unlike the other two headers, this one ends right after 00 0A, so the tag command bytes
     * follow it directly; all three end with a space so appended hex stays well formed.
     */
    private static final String T14443 = "3000 7D 02 02 00 00 00 0A ";
    private static final String T14443_CRC = "3000 7D 02 02 02 02 00 0A 00 00 ";
    /** the ISO 15693 inventory with anticollision */
    private static final String INVENTORY = "3000 7D 82 01 01 01 00 0A 00 00";

    private ReaderStandIn reader;
    private RFIDFunctions rfid;

    /**
     * Always protocol 3 on the 1356 interface with no extra settings; each test calls it once, so
     * no earlier connection has to be terminated here.
     */
    private CommunicationInterface connect(String... book) throws Exception {
        TestReader usb = new TestReader(3, 1356, r -> { }, book);
        reader = usb.reader;
        rfid = usb.rfid;
        return rfid.getCommunicationHandle();
    }

    @After
    public void terminate() {
        // rfid stays null if connect threw before assigning it.
        if (rfid != null) rfid.terminate();
    }

    @Test
    public void hfCommandsForLibraryCallers() throws Exception {
        // Several book lines, such as 3000 61 or 3000 C1, are shorter than the frames recorded for
        // them, and the answers are listed in the order the calls below use them.
        CommunicationInterface comm = connect(
                INVENTORY + " -> 00 02 08 " + UID + " 08 78 56 34 12 01 02 04 E0",
                "3000 41 01 -> 00 10 11 12 13", "3000 61 -> 00", "3000 62 -> 00",
                T15693 + "22 20 " + UID + " 01 -> 00 00 10 11 12 13", T15693 + "22 21 -> 00 00",
                "3000 C0 -> 00 02 04 11 22 33 44 07 04 55 66 77 88 99 AA",
                T14443 + "07 00 26 -> 00 44 00", T14443 + "00 00 93 20 -> 00 11 22 33 44 44", T14443_CRC + "93 70 -> 00 08",
                T14443_CRC + "30 04 -> 00 " + repeat("4F", 16), T14443_CRC + "1B -> 00 AB CD",
                T14443_CRC + "60 -> 00 00 04 04 02 01 00 0F 03",
                "3000 C1 00 -> 00", "3000 C1 60 04 -> 00 " + repeat("5F", 16), "3000 C1 -> 00",
                "3000 CB 00 -> 00 01 02 03 04", "3000 CC -> 00", "3000 CD -> 00",
                "3000 D1 00 00 00 00 00 01 02 -> 00 " + repeat("B2", 32), "3000 D0 -> 00",
                "3000 B1 -> 00 11 22 33 44 55 66 77 88", "3000 B7 00 03 -> 00 " + repeat("D3", 8), "3000 B6 -> 00",
                "3000 90 -> 00 21 22 23 24 25 26 27 28", "3000 93 00 02 -> 00 " + repeat("C2", 16), "3000 92 -> 00",
                "3000 94 -> 00", "3000 A1 -> 00 31 32 33 34 35 36 37 38", "3000 A3 02 -> 00 A1 A2 A3 A4", "3000 A2 -> 00",
                "3000 D3 00 02 -> 00 " + repeat("E2", 16), "3000 D2 -> 00", "3000 8C -> 00 41 42 43 44 45 46 47 48",
                T15693 + "26 01 -> 00 00 " + UID, "3000 9C 01 -> 00 30 00 E2 00 00 00 00 00 00 00 00 00 00 01",
                "3000 71 -> 00 11 22 33 44",
                "3000 F6 -> 00 34 12 00 12 34 01 02 00", "3000 21 -> 00", "3000 FA 10 -> 00 05", "3000 F9 -> 00",
                "3000 E3 00 01 10 04 -> 00 A1 A2 A3 A4", "3000 E2 -> 00", "3000 F4 -> 00", "3000 F5 -> 00");
        byte[] uid = bytes(UID);

        // ISO 15693: the inventory, blocks, and the addressed transparent forms
        List<byte[]> found = ISO15693_3000.inventoryAnticollision(comm);
        // The answer carries two 8-byte UIDs, each after a length byte 08, and the list keeps
        // their order.
        assertEquals(Arrays.asList(UID, "78 56 34 12 01 02 04 E0"), Arrays.asList(hex(found.get(0)), hex(found.get(1))));
        assertEquals("10 11 12 13", hex(ISO15693_3000.readBlock(comm, (byte) 1)));
        assertTrue(ISO15693_3000.writeBlock(comm, (byte) 1, bytes("A1 A2 A3 A4")));
        assertTrue(ISO15693_3000.lockBlock(comm, (byte) 1));
        // With tag type 4, the frame is 22 20, the UID and the block number, with no trailing 00;
        // the second test shows type 22 adding one.
        assertEquals("10 11 12 13", hex(ISO15693_3000.readBlockAddressed_transp(comm, 4, uid, (byte) 1)));
        assertTrue(ISO15693_3000.writeBlockAddressed_transp(comm, 4, uid, (byte) 1, bytes("A1 A2 A3 A4")));

        // ISO 14443A: all UIDs; UID and SAK (08: a 1K card); the Type 2 READ; NTAG; a selected card
        List<byte[]> uids = ISO14443A_3000.readUIDs(comm);
        assertEquals(Arrays.asList("11 22 33 44", "04 55 66 77 88 99 AA"), Arrays.asList(hex(uids.get(0)), hex(uids.get(1))));
        ISO14443A_UidSak uidSak = ISO14443A_3000.readUidSak(comm);
        assertEquals("11 22 33 44", hex(uidSak.getUid()));
        // The tag type is derived from the SAK answer 08; only the resulting code is pinned here.
        assertEquals(196, uidSak.getTagType());
        assertEquals(repeat("4F", 16), hex(ISO14443A_3000.readBlock_transparent(comm, (byte) 4)));
        // The two answer bytes AB CD come back as one int, high byte first: 0xABCD.
        assertEquals(0xABCD, NTAG_3000.NTAG_PasswordAuth(comm, bytes("01 02 03 04")));
        NTAG_VersionInfo version = NTAG_3000.NTAG_GetVersion(comm);
        // The answer after result 00 is 00 04 04 02 01 00 0F 03, so the vendor ID is the byte at
        // index 1, the product subtype the byte at index 3 and the storage size the byte at index
        // 6.
        assertEquals(4, version.getVendorID());
        assertEquals(2, version.getProductSubType());
        assertEquals(0x0F, version.getStorageSize());
        // The request puts the UID length 07 before the 7 UID bytes: 3000 C1 00 07 04 55 66 77 88
        // 99 AA.
        assertTrue(ISO14443A_3000.select(comm, bytes("04 55 66 77 88 99 AA")));
        // The selected-card calls all use command C1, with sub-commands 60 read, 80 write, E0 halt
        // and F0 close, as the request list below shows.
        assertEquals(repeat("5F", 16), hex(ISO14443A_3000.selectedReadBlocks(comm, (byte) 4)));
        assertTrue(ISO14443A_3000.selectedWriteBlock(comm, (byte) 4, bytes("A1 A2 A3 A4")));
        assertTrue(ISO14443A_3000.selectedHalt(comm));
        assertTrue(ISO14443A_3000.selectClose(comm));

        // ISO 14443B: 32-byte blocks of a zone
        assertEquals("01 02 03 04", hex(ISO14443B_3000.readUID(comm)));
        assertTrue(ISO14443B_3000.activate(comm));
        assertTrue(ISO14443B_3000.setActiveZone(comm, 1));
        assertEquals(repeat("B2", 32), hex(ISO14443B_3000.readBlock32(comm, 1, 2, 7, 0, (byte) 0, null)));
        assertTrue(ISO14443B_3000.writeBlock32(comm, 1, 2, 7, 0, bytes(repeat("B3", 32)), (byte) 0, null));

        // PICO, iID-G, iID-L, iID-N
        assertEquals(repeat("D3", 8), hex(PICO_3000.readBlock(comm, (byte) 0, (byte) 3)));
        assertTrue(PICO_3000.writeBlock(comm, (byte) 0, (byte) 3, bytes(repeat("D4", 8))));
        assertEquals("21 22 23 24 25 26 27 28", hex(iID_G_3000.readROC(comm)));
        // mTagType is a global static that readROC sets as a side effect, so each assertion holds
        // only right after its own call: 243 after iID-G, 242 after iID-N and 244 after LEGIC.
        assertEquals(243, GlobalParameters.mTagType);
        assertEquals(repeat("C2", 16), hex(iID_G_3000.readBlock16(comm, (byte) 0, (byte) 2)));
        assertTrue(iID_G_3000.writeBlock16(comm, (byte) 0, (byte) 2, bytes(repeat("C3", 16))));
        assertTrue(iID_G_3000.setLockBit(comm, (byte) 2));
        assertEquals("31 32 33 34 35 36 37 38", hex(iID_L_3000.readROC(comm)));
        assertEquals("A1 A2 A3 A4", hex(iID_L_3000.readBlock(comm, (byte) 2)));
        assertTrue(iID_L_3000.writeBlock(comm, (byte) 2, bytes("A5 A6 A7 A8")));
        assertEquals(repeat("E2", 16), hex(iID_L_3000.readBlock16(comm, 2)));
        assertTrue(iID_L_3000.writeBlock16(comm, 2, bytes(repeat("E3", 16))));
        assertEquals("41 42 43 44 45 46 47 48", hex(iID_N_3000.readROC(comm)));
        assertEquals(242, GlobalParameters.mTagType);

        // a transparent inventory, the UHF EPC of a dual reader, a LEGIC UID
        assertEquals("00 " + UID, hex(Transparent_3000.execute(comm, (byte) 2, (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 10,
                null, bytes("26 01"))));
        // The two answer bytes before the 12 UII bytes are not part of getUiiBytes.
        assertEquals("E2 00 00 00 00 00 00 00 00 00 00 01", hex(DualHfUhf_3000.read_UhfUid(comm).getUiiBytes()));
        assertEquals("11 22 33 44", hex(LEGIC_3000.readUID(comm)));
        assertEquals(244, GlobalParameters.mTagType);

        // the reader
        assertEquals(4660, Reader_3000.readReaderID(comm).getReaderID());
        assertTrue(Reader_3000.setOption(comm, (byte) 2));
        // The answer 00 05 gives the result code followed by the single byte value 5.
        assertEquals(5, Reader_3000.readEEPROM(comm, 0x10));
        assertTrue(Reader_3000.writeEEPROM(comm, 0x10, (byte) 6));
        // Address 0x110 goes out as three bytes, 00 01 10, followed by the length 04.
        assertEquals("A1 A2 A3 A4", hex(Reader_3000.readBytesEEPROM(comm, 0x110, 4)));
        assertTrue(Reader_3000.writeBytesEEPROM(comm, 0x110, bytes("A5 A6 A7 A8")));
        assertTrue(Reader_3000.ledControl(comm, (byte) 3));
        // The auto-off value goes out as one raw byte: 0x25 becomes F5 25.
        assertTrue(Reader_3000.setAutoOff(comm, 0x25));

        // The whole log in call order, so any extra, missing or reordered frame fails the test.
        assertEquals(Arrays.asList(INVENTORY, "3000 41 01", "3000 61 01 A1 A2 A3 A4", "3000 62 01",
                T15693 + "22 20 " + UID + " 01", T15693 + "22 21 " + UID + " 01 A1 A2 A3 A4",
                "3000 C0", T14443 + "07 00 26", T14443 + "00 00 93 20", T14443_CRC + "93 70 11 22 33 44 44", T14443_CRC + "30 04",
                T14443_CRC + "1B 01 02 03 04", T14443_CRC + "60", "3000 C1 00 07 04 55 66 77 88 99 AA", "3000 C1 60 04",
                "3000 C1 80 04 A1 A2 A3 A4", "3000 C1 E0", "3000 C1 F0",
                "3000 CB 00", "3000 CC", "3000 CD 01", "3000 D1 00 00 00 00 00 01 02", "3000 D0 00 00 00 00 00 01 02 " + repeat("B3", 32),
                "3000 B7 00 03", "3000 B6 00 03 " + repeat("D4", 8), "3000 90", "3000 93 00 02", "3000 92 00 02 " + repeat("C3", 16),
                "3000 94 02", "3000 A1", "3000 A3 02", "3000 A2 02 A5 A6 A7 A8", "3000 D3 00 02", "3000 D2 00 02 " + repeat("E3", 16),
                "3000 8C", T15693 + "26 01", "3000 9C 01", "3000 71",
                "3000 F6", "3000 21 02", "3000 FA 10", "3000 F9 10 06", "3000 E3 00 01 10 04", "3000 E2 00 01 10 A5 A6 A7 A8",
                "3000 F4 03", "3000 F5 25"), reader.requests());

        // power states through DTR (ANDUSB drives the line inverted: idle is DTR low)
        assertEquals(PowerStateEnum.IDLE, ReaderPowerStates.getPowerState(comm));
        assertFalse(reader.isDtr());
        assertTrue(ReaderPowerStates.setSuspendState(comm));
        assertEquals(PowerStateEnum.SUSPEND, ReaderPowerStates.getPowerState(comm));
        assertTrue(reader.isDtr());
        // Asking for suspend while already suspended returns false.
        assertFalse(ReaderPowerStates.setSuspendState(comm));
        assertTrue(ReaderPowerStates.setIdleState(comm));
        assertFalse(reader.isDtr());
    }

    @Test
    public void anticollisionTransparentBytesAndResults() throws Exception {
        CommunicationInterface comm = connect(
                // collisions in slot 3, then in slot 5 of that, then in slot 2 of that, which holds two tags
                INVENTORY + " -> 25 02 08 " + UID + " 00 03", INVENTORY + " 04 03 -> 25 01 00 05", INVENTORY + " 08 53 -> 25 01 00 02",
                INVENTORY + " 0C 02 53 -> 00 02 08 53 02 00 00 00 01 04 E0 08 53 02 00 10 00 01 04 E0",
                // an ISO 14443A tag whose user memory starts at block 4; a READ answers 4 blocks
                "3000 C8 -> 00 04 11 22 33 44 55 66", T14443_CRC + "30 05 -> 00 50 51 52 53 " + repeat("5F", 12),
                T14443_CRC + "30 06 -> 00 60 61 62 63 " + repeat("6F", 12), "3000 CA -> 00",
                "3000 41 02 -> 24", "3000 41 03 -> 05", "3000 61 -> 24", "3000 21 -> 24", T15693 + "22 23 -> 05",
                T14443 + "07 00 26 -> 00 44 00", T14443 + "00 00 93 20 -> 00 11 22 33", T14443_CRC + "60 -> 00 00 04 04");

        // Each collision answer (result 25) repeats the inventory with a mask that grows by 4 bits
        // per level: slot 3 gives mask 3, then slot 5 gives 0x53, then slot 2 gives 0x253, each
        // sent after its bit count 04, 08 or 0C.
        List<byte[]> found = ISO15693_3000.inventoryAnticollision(comm);
        // The two UIDs of the deepest level begin 53 02, which matches the mask 0x253 in their low
        // bits.
        assertEquals(Arrays.asList(UID, "53 02 00 00 00 01 04 E0", "53 02 00 10 00 01 04 E0"),
                Arrays.asList(hex(found.get(0)), hex(found.get(1)), hex(found.get(2))));
        // The fourth request is the deepest level, so the collisions are followed one level at a
        // time before any other request.
        assertEquals(INVENTORY + " 0C 02 53", reader.requests().get(3));

        // bytes 6 to 10 of the ISO 14443A tag through the transparent READ: blocks 5 and 6 are written
        int n = reader.requests().size();
        // User memory starts at block 4, with 4 bytes per block, so byte 6 is offset 2 of block 5;
        // the 5 bytes fill 50 51 01 02 in block 5 and 03 04 05 63 in block 6, and the untouched
        // bytes 50 51 and 63 come from the READs.
        assertTrue(ISO14443A_3000.writeBytes_transparent(comm, bytes("04 11 22 33 44 55 66"), 6, bytes("01 02 03 04 05"), false));
        List<String> written = new ArrayList<>();
        // Only the CA writes are kept, because the READs of the same blocks are interleaved with
        // them.
        for (String r : reader.requests().subList(n, reader.requests().size())) if (r.startsWith("3000 CA")) written.add(r);
        assertEquals(Arrays.asList("3000 CA 05 50 51 01 02", "3000 CA 06 03 04 05 63"), written);

        // "no tag" (24) is null or false, any other result a reader error; reader commands throw on both
        assertNull(ISO15693_3000.readBlock(comm, (byte) 2));
        try {
            // Result 05 is not no tag, so it becomes a ReaderErrorException carrying that number.
            ISO15693_3000.readBlock(comm, (byte) 3);
            fail("result 05");
        } catch (ReaderErrorException expected) {
            assertEquals(5, expected.getErrorNumber());
        }
        // The same no tag result 24 turns a write into false instead of a null.
        assertFalse(ISO15693_3000.writeBlock(comm, (byte) 2, bytes("00 00 00 00")));
        // Each exception is stored so all three cases run before their assertions.
        MssException[] thrown = new MssException[3];
        try {
            // A reader command throws even on 24, where a tag command would give null or false.
            Reader_3000.setOption(comm, (byte) 1);
        } catch (ReaderErrorException e) {
            thrown[0] = e;
        }
        // the addressed transparent frame follows the tag type (22: with a trailing 00); the reader's error keeps
        // its code; a type without a frame sends nothing
        try {
            ISO15693_3000.readBlockAddressed_transp(comm, 22, bytes(UID), (byte) 1);
        } catch (ReaderErrorException e) {
            thrown[1] = e;
        }
        // Type 22 appends a trailing 00 after the block number.
        assertEquals(T15693 + "22 23 " + UID + " 01 00", reader.requests().get(reader.requests().size() - 1));
        n = reader.requests().size();
        try {
            // Tag type 5 has no addressed frame, so it throws WrongParameterException before
            // sending anything, which keeps the request count at n.
            ISO15693_3000.readBlockAddressed_transp(comm, 5, bytes(UID), (byte) 1);
        } catch (WrongParameterException e) {
            thrown[2] = e;
        }
        assertEquals(n, reader.requests().size());
        assertEquals(0x24, ((ReaderErrorException) thrown[0]).getErrorNumber());
        assertEquals(5, ((ReaderErrorException) thrown[1]).getErrorNumber());
        assertTrue(thrown[2] != null);
        // a short anticollision answer, and a short NTAG version, are "no tag" (24)
        for (int i = 0; i < 2; i++) {
            try {
                // The UID answer 11 22 33 has only three bytes, and the NTAG version answer 00 04
                // 04 is too short to parse; both become result 24.
                if (i == 0) ISO14443A_3000.readUidSak(comm);
                else NTAG_3000.NTAG_GetVersion(comm);
                fail("short answer");
            } catch (ReaderErrorException expected) {
                assertEquals(0x24, expected.getErrorNumber());
            }
        }
    }
}
