package de.renrator.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static de.renrator.functions.TestReader.bytes;
import static de.renrator.functions.TestReader.hex;
import static de.renrator.functions.TestReader.repeat;

import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HardwareInfo;
import de.renrator.utils.ReaderIDInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.ReaderStandIn;

/** Jobs 11, 12 and 13: reader ID, identify, and read and write tag memory through the facade RFIDFunctions. */
@RunWith(RobolectricTestRunner.class)
public class RFIDFunctionsTest {

    private static final String U15693 = "78 56 34 12 01 01 04 E0";
    private static final String LEGIC_OS40 = "legic 0A 00 -> 00 00 00 00 00";
    private static final String LEGIC_OS50 = "legic 0A 00 -> 00 00 00 04 04 00 00 00 00 00 00";

    private ReaderStandIn reader;
    private RFIDFunctions rfid;

    private RFIDFunctions connect(int protocol, int interfaceType, long mask, String... book) throws Exception {
        if (rfid != null) rfid.terminate();
        TestReader usb = new TestReader(protocol, interfaceType, r -> {
            r.setSystemMask(mask);
            r.setTimeout(300);
            r.setPage(3);
        }, book);
        reader = usb.reader;
        rfid = usb.rfid;
        return rfid;
    }

    @After
    public void terminate() {
        if (rfid != null) rfid.terminate();
    }

    @Test
    public void readerIdOnEachProtocol() throws Exception {
        // 3000: the ID, with the v4 hardware information of a reader without ASICs
        connect(3, 1356, 1, "3000 F6 -> 00 34 12 00 12 34 01 02 00", "v4 10 28 FF 01 00 -> 00 01 02 03 04 05 06 07 06 00");
        ReaderIDInfo id = rfid.readReaderID();
        assertEquals(4660, id.getReaderID());
        assertEquals("12.34", id.getHwInfo());
        assertEquals("05.06.07", id.getFwInfo());
        assertTrue(id.getHwInformation().toString().endsWith("Protocol 3000\n   Protocol 4.1\nASIC(s):\n"));

        // v4: a 3-byte ID, and two ASICs, the second with two frequency flag bytes and a chip version 12 A5
        connect(4, 868, 0, "v4 10 10 FF 01 -> 00 56 34 12 05 06 07 08 80",
                "v4 10 28 FF 01 00 -> 00 01 02 03 04 05 06 07 06 02 05 00 02 03 12 34 06 01 84 01 01 12 A5");
        id = rfid.readReaderID();
        assertEquals(0x123456, id.getReaderID());
        HardwareInfo hw = id.getHwInformation();
        assertEquals("01.02", hw.getDeviceType());
        assertEquals("03.04", hw.getHwInfo());
        assertTrue(hw.toString().contains("Index: 0\nFreq: 13.56MHz\nASIC: HF\nChipVersion: 12 34\n"));
        assertTrue(hw.toString().contains("Index: 1\nFreq: 868MHz EU\nASIC: UHF\nChipVersion: 12 A5\n"));
        // v4 gives no ID when the hardware information fails
        connect(4, 868, 0, "v4 10 10 FF 01 -> 00 56 34 12 05 06 07 08 80", "v4 10 28 FF 01 00 -> 01");
        assertNull(rfid.readReaderID());

        // LEGIC: the ID block tells OS40 from OS50; an A800-series reader adds its v4 hardware information
        String idBlock = "legic 0A 02 -> 00 00 00 34 12 00 A8 11 01 02 00";
        String[][] legic = {{LEGIC_OS40, "4098"}, {LEGIC_OS50, "12290"}};
        for (String[] os : legic) {
            connect(4098, 1356, 0x40, os[0], idBlock, "v4 10 28 FF 01 00 -> 00 01 02 03 04 05 06 07 06 00");
            id = rfid.readReaderID();
            assertEquals(4660, id.getReaderID());
            assertEquals("A8.11", id.getHwInfo());
            assertEquals("05.06.07", id.getFwInfo());
            assertEquals(Integer.parseInt(os[1]), GlobalParameters.mProtocolType);
            assertEquals(4098, rfid.getProtocolType());
        }
        // a reader whose ID block does not start with 00 is not ready: no ID
        connect(4098, 1356, 0x40, "legic 0A 00 -> 00 01");
        assertNull(rfid.readReaderID());
    }

    @Test
    public void identifyEachFamily() throws Exception {
        String legicNone = "legic 01 -> 00 00";
        Object[][] families = {
                // protocol, interface, system mask, the answer with the tag, its UID, tag type and maximum length
                {3, 1356, 0x1L, new String[] {"3000 20 -> 00 " + U15693}, U15693, 4, 112},
                {3, 1356, 0x2L, new String[] {"3000 A1 -> 00 11 22 33 44 55 66 77 88"}, "11 22 33 44 55 66 77 88", 246, 32768},
                {3, 1356, 0x10L, new String[] {"3000 8C -> 00 21 22 23 24 25 26 27 28"}, "21 22 23 24 25 26 27 28", 242, 0},
                {3, 1356, 0x100L, new String[] {"3000 C8 -> 00 04 11 22 33 44 55 66"}, "04 11 22 33 44 55 66", 247, 48},
                {3, 1356, 0x200L, new String[] {"3000 B1 -> 00 31 32 33 34 35 36 37 38", "3000 B7 00 01 -> 00 00 00 00 00 00 20 00 00"},
                        "31 32 33 34 35 36 37 38", 249, 4112},
                {3, 1356, 0x8L, new String[] {"3000 B1 -> 00 31 32 33 34 35 36 37 38", "3000 B7 00 01 -> 00 00 00 00 00 00 00 00 00"},
                        "31 32 33 34 35 36 37 38", 243, 2000},
                {3, 1356, 0x800L, new String[] {"3000 CB 00 -> 00 01 02 03 04"}, "01 02 03 04", 250, 8192},
                {3, 1356, 0x80000000L, new String[] {"3000 9C 01 -> 00 30 00 E2 00 00 01"}, "30 00 E2 00 00 01", -1, -1},
                {4, 1356, 0x1L, new String[] {"v4 50 20 FF 01 -> 00 " + U15693}, U15693, 4, 112},
                {4, 1356, 0x100L, new String[] {"v4 50 24 FF 01 -> 00 04 A1 B2 C3"}, "04 A1 B2 C3", 247, 48},
                {4, 868, 0L, new String[] {"v4 30 10 FF 01 -> 00 01 0C E2 00 00 00 00 00 00 00 00 00 00 01"},
                        "E2 00 00 00 00 00 00 00 00 00 00 01", -1, -1},
                // the LEGIC reader sends ISO 15693 UIDs MSB first; the library keeps them LSB first, as 3000 gives them
                {4098, 1356, 0x1L, new String[] {LEGIC_OS40, "legic 01 01 -> 00 01 08 E0 04 01 01 12 34 56 78"}, U15693, 4, 112},
                {4098, 1356, 0x100L, new String[] {LEGIC_OS40, "legic 01 02 -> 00 01 07 04 11 22 33 44 55 66"},
                        "04 11 22 33 44 55 66", 247, 48},
                {4098, 1356, 0x800L, new String[] {LEGIC_OS40, "legic 01 03 -> 00 01 04 01 02 03 04"}, "01 02 03 04", 250, 8192},
                {4098, 1356, 0x40L, new String[] {LEGIC_OS40, "legic 01 00 -> 00 01 04 11 22 33 44"}, "11 22 33 44", 244, 0},
                {4098, 1356, 0x40L, new String[] {LEGIC_OS50, "legic 3D 00 01 00 -> 00 00 06 01 04 11 22 33 44"}, "11 22 33 44", 244, 0},
        };
        for (Object[] f : families) {
            List<String> book = new ArrayList<>(Arrays.asList((String[]) f[3]));
            book.addAll(Arrays.asList("legic 00 -> 00", legicNone, "legic 3D -> 00"));
            connect((int) f[0], (int) f[1], (long) f[2], book.toArray(new String[0]));
            GlobalParameters.mTagType = -1;
            assertEquals(Arrays.toString(f), f[4], hex(rfid.identify()));
            if ((int) f[5] >= 0) {
                assertEquals(Arrays.toString(f), f[5], GlobalParameters.mTagType);
                assertEquals(Arrays.toString(f), f[6], rfid.getTagMaxLength());
            }
        }
        // what getTagParameters describes
        connect(3, 1356, 0x1L, "3000 20 -> 00 " + U15693);
        assertTrue(rfid.getTagParameters().startsWith(
                "UID: " + U15693 + "\n\nTag Parameters:\n   Manufacturer: NXP\n   Tag Type: I-Code\u2122 SLI\n"));
    }

    /**
     * Writes data at an odd address, checks the block writes that the reader got (those that start with writes),
     * and reads the range back: each block answers first with its old content, then with the written one.
     */
    private void writeAndReadBack(byte[] uid, int from, String data, String writes, String... expected) throws Exception {
        int before = reader.requests().size();
        assertTrue(rfid.writeBytes(uid, from, bytes(data), false));
        List<String> asked = reader.requests();
        assertEquals(Arrays.asList(expected),
                asked.subList(before, asked.size()).stream().filter(r -> r.startsWith(writes)).collect(Collectors.toList()));
        assertEquals(data, hex(rfid.readBytes(uid, from, bytes(data).length)));
    }

    @Test
    public void readAndWriteEachFamily() throws Exception {
        byte[] u15693 = bytes(U15693);
        // ISO 15693, 4-byte blocks from block 0: bytes 6..10 lie in blocks 1 and 2
        connect(3, 1356, 0x1L, "3000 20 -> 00 " + U15693, "3000 21 -> 00",
                "3000 41 01 -> 00 10 11 12 13", "3000 41 01 -> 00 10 11 AA BB",
                "3000 41 02 -> 00 20 21 22 23", "3000 41 02 -> 00 CC DD EE 23", "3000 61 -> 00");
        writeAndReadBack(u15693, 6, "AA BB CC DD EE", "3000 61", "3000 61 01 10 11 AA BB", "3000 61 02 CC DD EE 23");
        // no data at a block start writes no block
        int before = reader.requests().size();
        assertTrue(rfid.writeBytes(u15693, 4, new byte[0], false));
        assertTrue(TestReader.requestsSince(reader, before).stream().noneMatch(r -> r.startsWith("3000 61")));
        // the same through addressed transparent commands, and through read/write multiple blocks
        String transp = "3000 7D 02 01 01 01 00 0A 00 00 ";
        connect(3, 1356, 0x10000001L, "3000 20 -> 00 " + U15693, "3000 21 -> 00",
                transp + "22 20 " + U15693 + " 01 -> 00 00 10 11 12 13", transp + "22 20 " + U15693 + " 01 -> 00 00 10 11 AA BB",
                transp + "22 20 " + U15693 + " 02 -> 00 00 20 21 22 23", transp + "22 20 " + U15693 + " 02 -> 00 00 CC DD EE 23",
                transp + "22 21 -> 00 00");
        writeAndReadBack(u15693, 6, "AA BB CC DD EE", transp + "22 21",
                transp + "22 21 " + U15693 + " 01 10 11 AA BB", transp + "22 21 " + U15693 + " 02 CC DD EE 23");
        String blocks = "3000 64 00 01 04 01 08 " + U15693;
        connect(3, 1356, 0x20000001L, "3000 20 -> 00 " + U15693,
                blocks + " 04 00 -> 00 10 11 12 13", blocks + " 04 00 -> 00 20 21 22 23", blocks + " 08 00 -> 00 10 11 AA BB CC DD EE 23",
                "3000 64 00 01 04 02 08 " + U15693 + " 04 00 -> 00 20 21 22 23", "3000 64 01 -> 00");
        // (writes go out with flags 00)
        writeAndReadBack(u15693, 6, "AA BB CC DD EE", "3000 64 01", "3000 64 01 00 04 01 08 " + U15693 + " 08 10 11 AA BB CC DD EE 23");

        // iID-L, 64-byte blocks: bytes 62..65 lie in blocks 0 and 1, bytes 8254..8257 in blocks 128 and 129
        byte[] uid = bytes("11 22 33 44 55 66 77 88");
        connect(3, 1356, 0x2L, "3000 A1 -> 00 11 22 33 44 55 66 77 88",
                "3000 DF 00 00 -> 00 " + repeat("A0", 64), "3000 DF 00 00 -> 00 " + repeat("A0", 62) + " 01 02",
                "3000 DF 00 01 -> 00 " + repeat("A1", 64), "3000 DF 00 01 -> 00 03 04 " + repeat("A1", 62),
                "3000 DF 00 80 -> 00 " + repeat("A0", 64), "3000 DF 00 80 -> 00 " + repeat("A0", 62) + " 01 02",
                "3000 DF 00 81 -> 00 " + repeat("A1", 64), "3000 DF 00 81 -> 00 03 04 " + repeat("A1", 62), "3000 DE -> 00");
        writeAndReadBack(uid, 62, "01 02 03 04", "3000 DE",
                "3000 DE 00 00 " + repeat("A0", 62) + " 01 02", "3000 DE 00 01 03 04 " + repeat("A1", 62));
        writeAndReadBack(uid, 8254, "01 02 03 04", "3000 DE",
                "3000 DE 00 80 " + repeat("A0", 62) + " 01 02", "3000 DE 00 81 03 04 " + repeat("A1", 62));

        // iID-G, 16-byte blocks; the large type (248) from block 125 on: page bit 0x40, address less 124, for reads
        // and writes; the write of the second block fails once (no tag) and is repeated with its own data
        String pico = "3000 B1 -> 00 11 22 33 44 55 66 77 88";
        connect(3, 1356, 0x8L, pico, "3000 B7 00 01 -> 00 00 00 00 00 00 20 00 00",
                "3000 93 48 01 -> 00 " + repeat("B7", 16), "3000 93 48 01 -> 00 " + repeat("B7", 14) + " 01 02",
                "3000 93 48 02 -> 00 " + repeat("B8", 16), "3000 93 58 02 -> 00 03 04 " + repeat("B8", 14),
                "3000 92 58 02 -> 24", "3000 92 -> 00");
        writeAndReadBack(uid, 2014, "01 02 03 04", "3000 92", "3000 92 48 01 " + repeat("B7", 14) + " 01 02",
                "3000 92 58 02 03 04 " + repeat("B8", 14), "3000 92 48 02 03 04 " + repeat("B8", 14));

        // PICO, 8-byte blocks from block 3
        connect(3, 1356, 0x200L, pico, "3000 B7 00 01 -> 00 00 00 00 00 00 00 00 00",
                "3000 B7 00 03 -> 00 " + repeat("D3", 8), "3000 B7 00 03 -> 00 D3 D3 D3 D3 D3 01 02 03",
                "3000 B7 00 04 -> 00 " + repeat("D4", 8), "3000 B7 10 04 -> 00 04 05 06 D4 D4 D4 D4 D4", "3000 B6 -> 00");
        writeAndReadBack(uid, 5, "01 02 03 04 05 06", "3000 B6",
                "3000 B6 00 03 D3 D3 D3 D3 D3 01 02 03", "3000 B6 10 04 04 05 06 D4 D4 D4 D4 D4");

        // ISO 14443A, 4-byte blocks from block 4; a read answers 16 bytes (4 blocks)
        byte[] uid14443 = bytes("04 11 22 33 44 55 66");
        connect(3, 1356, 0x100L, "3000 C8 -> 00 04 11 22 33 44 55 66",
                "3000 C9 05 -> 00 50 51 52 53 " + repeat("5F", 12), "3000 C9 05 -> 00 50 51 01 02 03 04 05 63 " + repeat("5F", 8),
                "3000 C9 06 -> 00 60 61 62 63 " + repeat("6F", 12), "3000 CA -> 00");
        writeAndReadBack(uid14443, 6, "01 02 03 04 05", "3000 CA", "3000 CA 05 50 51 01 02", "3000 CA 06 03 04 05 63");

        // ISO 14443B, 32-byte blocks in zones of 15: bytes 478..481 lie in block 14 of zone 0 and block 0 of zone 1
        byte[] uidB = bytes("01 02 03 04");
        String zone0 = "3000 D1 00 00 00 00 00 00 0E -> 00 ";
        String zone1 = "3000 D1 00 00 00 00 00 01 00 -> 00 ";
        connect(3, 1356, 0x800L, "3000 CB 00 -> 00 01 02 03 04",
                zone0 + repeat("0E", 32), zone0 + repeat("0E", 30) + " 01 02", zone1 + repeat("0F", 32), zone1 + "03 04 " + repeat("0F", 30),
                "3000 D0 -> 00");
        writeAndReadBack(uidB, 478, "01 02 03 04", "3000 D0",
                "3000 D0 00 00 00 00 00 00 0E " + repeat("0E", 30) + " 01 02", "3000 D0 00 00 00 00 00 01 00 03 04 " + repeat("0F", 30));

        // UHF (v4), memory bank 3, 2-byte words: bytes 5..8 lie in words 2 to 4
        String epc = "E2 00 00 00 00 00 00 00 00 00 00 01";
        String words = "v4 30 12 FF 01 03 00 00 ";
        connect(4, 868, 0L, "v4 30 10 FF 01 -> 00 01 0C " + epc,
                words + "02 01 -> 00 20 21", words + "04 01 -> 00 40 41", words + "02 03 -> 00 20 01 02 03 04 41", "v4 30 14 -> 00");
        writeAndReadBack(bytes(epc), 5, "01 02 03 04", "v4 30 14",
                "v4 30 14 FF 00 03 00 00 02 20 01 " + epc, "v4 30 14 FF 00 03 00 00 03 02 03 " + epc,
                "v4 30 14 FF 00 03 00 00 04 04 41 " + epc);

        // LEGIC segment 3 (the page), OS40 and OS50
        byte[] badge = bytes("11 22 33 44");
        String[][] segments = {{LEGIC_OS40, "legic 01 00 -> 00 01 04 11 22 33 44", "legic 02 00 00 00 00 -> 00 00 03 25", "legic 03 03 00 00 -> 00"},
                {LEGIC_OS50, "legic 3D 00 01 00 -> 00 00 06 01 04 11 22 33 44", "legic 3E 00 04 00 00 00 00 -> 00 00 03 25", "legic 19 03 00 00 -> 00"}};
        for (String[] os : segments) {
            connect(4098, 1356, 0x40000040L, os[0], os[1], os[2], os[3], "legic 00 -> 00", "legic 05 00 0A 05 -> 00 00 01 02 03 04 05",
                    "legic 04 -> 00");
            writeAndReadBack(badge, 10, "01 02 03 04 05", "legic 04", "legic 04 00 0A 05 01 02 03 04 05");
        }

        // ISO 15693 through the LEGIC reader: ENVELOPE with the tag's frames and their CRC (ISO 15693: CRC-16, low byte
        // first, complemented), OS40 and OS50
        String[][] envelopes = {{LEGIC_OS40, "legic 01 01 -> 00 01 08 E0 04 01 01 12 34 56 78", "legic 02 01 00 01 00 -> 00",
                        "legic 08 05 03 20 ", "legic 08", "legic 08 09 03 21 01 10 11 AA BB 2E EB", "legic 08 09 03 21 02 CC DD EE 23 50 0F"},
                {LEGIC_OS50, "legic 3D 00 01 01 -> 00 00 0A 01 08 " + U15693, "legic 3E 00 04 01 00 01 00 -> 00",
                        "legic 21 00 05 02 20 ", "legic 21", "legic 21 00 09 02 21 01 10 11 AA BB FB 74", "legic 21 00 09 02 21 02 CC DD EE 23 85 90"}};
        for (String[] os : envelopes) {
            connect(4098, 1356, 0x1L, os[0], os[1], os[2], "legic 00 -> 00",
                    os[3] + "01 -> 00 07 00 10 11 12 13 00 00", os[3] + "01 -> 00 07 00 10 11 AA BB 00 00",
                    os[3] + "02 -> 00 07 00 20 21 22 23 00 00", os[3] + "02 -> 00 07 00 CC DD EE 23 00 00", os[4] + " -> 00 02 00");
            // the blocks are framed for the tag type that identify found
            assertEquals(U15693, hex(rfid.identify()));
            writeAndReadBack(u15693, 6, "AA BB CC DD EE", os[5].substring(0, os[4].length() + 9), os[5], os[6]);
        }
    }

    @Test
    public void noTagReaderErrorsAndWrongUids() throws Exception {
        // "no tag" (24) ends in null once the timeout is over; any other result is a reader error
        String[][] silentFields = {{"3", "3000 20 -> 24"}, {"4", "v4 50 20 FF 01 -> 24"}, {"4098", "legic 01 01 -> 00 00"}};
        for (String[] field : silentFields) {
            connect(Integer.parseInt(field[0]), 1356, 0x1L, field[1], LEGIC_OS40, "legic 00 -> 00");
            long start = System.currentTimeMillis();
            assertNull(rfid.identify());
            assertTrue(System.currentTimeMillis() - start >= 300);
        }
        connect(3, 1356, 0x101L, "3000 20 -> 24", "3000 C8 -> 05");
        try {
            rfid.identify();
            fail("a reader error must throw");
        } catch (ReaderErrorException expected) {
            assertEquals(5, expected.getErrorNumber());
        }
        // the systems are asked in a fixed order and the first tag found wins
        connect(3, 1356, 0x901L, "3000 20 -> 24", "3000 C8 -> 00 04 11 22 33 44 55 66", "3000 CB 00 -> 00 01 02 03 04");
        assertEquals("04 11 22 33 44 55 66", hex(rfid.identify()));
        assertEquals(Arrays.asList("3000 20", "3000 C8"), reader.requests());

        // another tag in the field than the one asked for, and memory access that the interface does not have
        connect(3, 1356, 0x1L, "3000 20 -> 00 " + U15693);
        try {
            rfid.readBytes(bytes("11 22 33 44 55 66 77 88"), 0, 4);
            fail("a wrong UID must throw");
        } catch (WrongParameterException expected) {
            assertEquals(Arrays.asList("3000 20"), reader.requests());
        }
        connect(4, 1356, 0x1L);
        try {
            rfid.readBytes(bytes(U15693), 0, 4);
            fail("v4 has no HF memory access");
        } catch (WrongParameterException expected) {
            assertTrue(reader.requests().isEmpty());
        }
    }
}
