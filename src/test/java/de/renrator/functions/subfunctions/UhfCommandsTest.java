/*
 * Sends the v4 UHF commands of ISO18000_6_v4 and Reader_v4 to a scripted reader built through
 * TestReader, and checks the requests it records together with the values returned. The first test
 * covers inventories in their answer formats, word reads and writes, password access through
 * direct tag commands, EPC rewriting and reader settings. The second covers select-mask encoding,
 * how byte ranges split into word commands, and which results become null or an exception. connect
 * must run first in each test, since it sets the reader and the handler that the assertions use.
 */
package de.renrator.functions.subfunctions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static de.renrator.functions.TestReader.bytes;
import static de.renrator.functions.TestReader.hex;
import static de.renrator.functions.TestReader.requestsSince;

import de.renrator.exceptions.ReaderErrorException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.functions.RFIDFunctions;
import de.renrator.functions.TestReader;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.EpcMaskHelper;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.UHF_ScanResults;
import de.renrator.utils.UHF_TagScanInfo;
import de.renrator.utils.UHF_TagUII;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import standin.ReaderStandIn;

/** Job 18: UHF commands on v4 readers, through ISO18000_6_v4 and Reader_v4 with the communication handle. */
@RunWith(RobolectricTestRunner.class)
public class UhfCommandsTest {

    /**
     * Two 12-byte EPCs that differ only in their last byte.
     */
    private static final String EPC1 = "E2 00 00 00 00 00 00 00 00 00 00 01";
    private static final String EPC2 = "E2 00 00 00 00 00 00 00 00 00 00 02";
    /** direct commands (ISO 18000-6C to the tag) */
    private static final String DIRECT = "v4 30 D4 FF 00 ";

    private ReaderStandIn reader;
    private RFIDFunctions rfid;

    private CommunicationInterface connect(String... book) throws Exception {
        // The lambda given to TestReader does nothing.
        TestReader usb = new TestReader(4, 868, r -> { }, book);
        reader = usb.reader;
        rfid = usb.rfid;
        return rfid.getCommunicationHandle();
    }

    @After
    public void terminate() {
        if (rfid != null) rfid.terminate();
    }

    @Test
    public void uhfCommandsForLibraryCallers() throws Exception {
        String memory = "";
        // Bytes 00 to 3F, the 64 bytes of a 32-word answer to the first secure read.
        for (int i = 0; i < 64; i++) memory += String.format(" %02X", i);
        // The two "v4 30 10 FF 01" entries answer the two readEPCCodes calls: first with two EPCs,
        // then with result 24. The catch-all "v4 10 -> 00" answers the reader settings that have
        // no entry of their own.
        CommunicationInterface comm = connect(
                // inventories: EPCs; PC and UII; by antenna; with RSSI; with a mask; then no tag (24)
                "v4 30 10 FF 01 -> 00 02 0C " + EPC1 + " 0C " + EPC2, "v4 30 10 FF 01 -> 24",
                "v4 30 10 FF 01 01 -> 00 02 0E 30 00 " + EPC1 + " 0E 30 00 " + EPC2,
                "v4 30 10 FF 09 01 01 -> 00 02 01 01 0E 30 00 " + EPC1 + " 02 01 0E 30 00 " + EPC2,
                "v4 30 10 FF 09 01 05 -> 00 01 01 01 11 00 FE 70 30 00 " + EPC1,
                "v4 30 10 FF 09 01 0D 01 20 00 00 10 E2 00 -> 00 01 02 01 11 00 FF 38 30 00 " + EPC2,
                // words of bank 3 at word 4, read and written
                "v4 30 12 FF 01 03 00 00 04 02 -> 00 08 09 0A 0B", "v4 30 14 -> 00",
                // secure access: select, authenticate (password 11 22 33 44), read, write, end
                DIRECT + "00 " + EPC1 + " -> 00 AB CD", DIRECT + "A3 AB CD 11 22 33 44 -> 00 AB CE",
                DIRECT + "A1 AB CE 03 00 00 00 00 00 20 -> 00 AB CE" + memory,
                DIRECT + "A1 AB CE 03 00 00 00 20 00 03 -> 00 AB CE 40 41 42 43 44 45",
                DIRECT + "A1 AB CE 03 00 00 00 02 00 01 -> 00 AB CE 04 05",
                DIRECT + "A1 AB CE 03 00 00 00 03 00 01 -> 00 AB CE 06 07", DIRECT + "A2 -> 00 AB CE", DIRECT + "01 -> 00",
                // reader settings
                "v4 10 1A FF 01 -> 00 05", "v4 10 -> 00", "v4 10 24 FF 01 00 00 10 00 01 -> 00 5A");
        byte[] epc1 = bytes(EPC1);

        List<byte[]> epcs = ISO18000_6_v4.readEPCCodes(comm);
        assertEquals(Arrays.asList(EPC1, EPC2), Arrays.asList(hex(epcs.get(0)), hex(epcs.get(1))));
        assertTrue(ISO18000_6_v4.readEPCCodes(comm).isEmpty());
        // Each UII entry has length 0E = 14 bytes: the PC 30 00 followed by the 12 EPC bytes.
        List<UHF_TagUII> uiis = ISO18000_6_v4.readUIIs(comm);
        assertEquals(EPC2, hex(uiis.get(1).getUiiBytes()));
        assertEquals("30 00", hex(uiis.get(1).getPcBytes()));
        // In this answer each tag is preceded by its antenna number, so EPC2 appears under antenna
        // 2.
        UHF_ScanResults byAntenna = ISO18000_6_v4.readUIIs_Antenna(comm);
        assertEquals(EPC2, hex(byAntenna.getFoundTagsOnAntenna(2).get(0).getUII().getUiiBytes()));
        UHF_TagScanInfo strongest = ISO18000_6_v4.readUIIs_AntennaRssi(comm).getFoundTags().get(0);
        assertEquals(-40.0, strongest.getRSSI(), 0);
        // EPC bank (1), from bit 0x20, 16 bits E2 00
        UHF_TagScanInfo masked = ISO18000_6_v4.readUIIs_AntennaRssi(comm, (byte) 1, 0x20, (byte) 16, bytes("E2 00")).getFoundTags().get(0);
        assertEquals(EPC2, hex(masked.getUII().getUiiBytes()));
        assertEquals(-20.0, masked.getRSSI(), 0);

        int n = reader.requests().size();
        assertEquals("08 09 0A 0B", hex(ISO18000_6_v4.readWords(comm, 3, 4, 2, epc1)));
        assertTrue(ISO18000_6_v4.writeWord(comm, 3, 4, bytes("AB CD"), epc1));
        // The EPC is appended to both requests. Word 4 goes out as "00 00 04", and the write
        // carries its two bytes AB CD.
        assertEquals(Arrays.asList("v4 30 12 FF 01 03 00 00 04 02 " + EPC1, "v4 30 14 FF 00 03 00 00 04 AB CD " + EPC1),
                requestsSince(reader, n));

        // bytes 1 to 0x45: from an odd start, in two reads (32 words, then 3)
        n = reader.requests().size();
        // Bytes 1 to 0x45 lie in words 0 to 0x22, which is 35 words. They are read as 0x20 words
        // from word 0, then 3 from word 0x20. The expected bytes are those answers joined, without
        // byte 0.
        String expected = HelperFunctions.bytesToHexStr(Arrays.copyOfRange(bytes(memory + " 40 41 42 43 44 45"), 1, 0x46));
        assertEquals(expected, hex(ISO18000_6_v4.readBytes_secure(comm, epc1, 3, 1, 0x45, bytes("11 22 33 44"))));
        // The five requests are select, authenticate, two reads and end. The handle AB CD from
        // select becomes AB CE after authenticate, and later requests carry AB CE.
        assertEquals(5, requestsSince(reader, n).size());
        // bytes 5 and 6 with the password: word 2 keeps its first byte (04), word 3 its second (07)
        n = reader.requests().size();
        // Byte 5 is the second byte of word 2 and byte 6 is the first byte of word 3. Both words
        // are read first (04 05 and 06 07) and written back as 04 AA and BB 07.
        assertTrue(ISO18000_6_v4.writeBytes_secure(comm, epc1, 3, 5, bytes("AA BB"), bytes("11 22 33 44")));
        assertEquals(Arrays.asList(DIRECT + "00 " + EPC1, DIRECT + "A3 AB CD 11 22 33 44",
                DIRECT + "A1 AB CE 03 00 00 00 02 00 01", DIRECT + "A1 AB CE 03 00 00 00 03 00 01",
                DIRECT + "A2 AB CE 03 00 00 00 02 04 AA 01", DIRECT + "A2 AB CE 03 00 00 00 03 BB 07 01", DIRECT + "01"),
                requestsSince(reader, n));
        // a new PC (word 1) and EPC (from word 2) of bank 1
        n = reader.requests().size();
        // The PC goes to word 1 of bank 1. The four EPC bytes go to words 2 and 3, one write
        // request per word.
        assertTrue(ISO18000_6_v4.writeEpc(comm, epc1, bytes("20 00"), bytes("12 34 56 78"), bytes("11 22 33 44")));
        assertEquals(Arrays.asList(DIRECT + "00 " + EPC1, DIRECT + "A3 AB CD 11 22 33 44", DIRECT + "A2 AB CE 01 00 00 00 01 20 00",
                DIRECT + "A2 AB CE 01 00 00 00 02 12 34", DIRECT + "A2 AB CE 01 00 00 00 03 56 78", DIRECT + "01"), requestsSince(reader, n));

        n = reader.requests().size();
        assertTrue(Reader_v4.setPower(comm, (byte) 0x1E, (byte) 0x1F));
        assertTrue(Reader_v4.setQ(comm, (byte) 5));
        // getQ takes its value from the answer "00 05".
        assertEquals(5, Reader_v4.getQ(comm));
        assertTrue(Reader_v4.setRFState(comm, (byte) 1));
        assertTrue(Reader_v4.setLed(comm, (byte) 3, (byte) 10));
        assertTrue(Reader_v4.setBuzzer(comm, (byte) 1, (byte) 20));
        assertTrue(Reader_v4.writeEEPROM(comm, (byte) 0, 0x1000, (byte) 0x5A));
        assertEquals(0x5A, Reader_v4.readEEPROM(comm, (byte) 0, 0x1000));
        assertTrue(Reader_v4.softReset(comm));
        // Thursday 17 December 2026, 09:30:05: the day field holds the day of the month
        assertTrue(Reader_v4.setDateTime(comm, new GregorianCalendar(2026, Calendar.DECEMBER, 17, 9, 30, 5)));
        assertEquals(Arrays.asList("v4 10 16 FF 00 1E 1F", "v4 10 1A FF 00 05", "v4 10 1A FF 01", "v4 10 14 FF 00 01",
                "v4 10 32 FF 00 03 0A", "v4 10 30 FF 00 01 14", "v4 10 24 FF 00 00 00 10 00 5A", "v4 10 24 FF 01 00 00 10 00 01",
                "v4 10 26 FF 00", "v4 10 36 FF 00 EA 0B 11 09 1E 05"), requestsSince(reader, n));
    }

    @Test
    public void masksWordSplittingAndResults() throws Exception {
        // select masks: memory bank, the bit pointer in 3 EBV bytes, the length in bits, the mask rounded up to bytes
        assertEquals("01 20 00 00 0C E2 00", hex(EpcMaskHelper.getEpcFilterBytes((byte) 1, 0x20, (byte) 12, bytes("E2 00 FF"))));
        // 0x80 needs two EBV bytes (81 00), padded with 00. 0x4000 needs three: 81 80 00.
        assertEquals("01 81 00 00 08 E2", hex(EpcMaskHelper.getEpcFilterBytes((byte) 1, 0x80, (byte) 8, bytes("E2"))));
        assertEquals("03 81 80 00 08 E2", hex(EpcMaskHelper.getEpcFilterBytes((byte) 3, 0x4000, (byte) 8, bytes("E2"))));
        try {
            // Nine bits need two mask bytes, but only one is given.
            EpcMaskHelper.getEpcFilterBytes((byte) 1, 0, (byte) 9, bytes("E2"));
            fail("9 bits need 2 mask bytes");
        } catch (IllegalArgumentException expected) {
            // no mask
        }

        String words = "v4 30 12 FF 01 03 00 00 ";
        CommunicationInterface comm = connect("v4 30 10 FF 01 -> 00 01 0C " + EPC1,
                words + "00 20 -> 00 " + "11 ".repeat(64).trim(), words + "20 20 -> 00 " + "22 ".repeat(64).trim(),
                words + "40 0B -> 00 " + "33 ".repeat(22).trim(), words + "02 01 -> 00 20 21", words + "04 01 -> 00 40 41",
                "v4 30 14 -> 00", "v4 30 12 FF 01 02 -> 24", "v4 30 12 FF 01 01 -> 05", "v4 10 1A FF 00 -> 24");
        byte[] epc1 = bytes(EPC1);
        // 150 bytes from 0: 32 words, 32 words, then 11
        int n = reader.requests().size();
        // 150 bytes are 75 words: 0x20, 0x20, then 0x0B. An inventory comes first to find the EPC
        // in the field.
        byte[] read = ISO18000_6_v4.readBytes(comm, epc1, 3, 0, 150);
        assertEquals(Arrays.asList("v4 30 10 FF 01", words + "00 20 " + EPC1, words + "20 20 " + EPC1, words + "40 0B " + EPC1),
                requestsSince(reader, n));
        // Byte 64 is the first byte of the second chunk, and byte 149 the last byte of the 22-byte
        // third chunk.
        assertEquals((byte) 0x22, read[64]);
        assertEquals((byte) 0x33, read[149]);
        // bytes 5 to 8 lie in words 2 to 4: the first and last word keep their other byte
        n = reader.requests().size();
        // Word 2 (bytes 4 and 5) is read as 20 21 and keeps 20. Word 4 (bytes 8 and 9) is read as
        // 40 41 and keeps 41. Word 3 is fully overwritten, so it is not read.
        assertTrue(ISO18000_6_v4.writeBytes(comm, epc1, 3, 5, bytes("01 02 03 04"), false));
        List<String> written = new ArrayList<>();
        // Only the write requests are kept, since the inventory and the reads of the edge words
        // come in between.
        for (String r : requestsSince(reader, n)) if (r.startsWith("v4 30 14")) written.add(r);
        assertEquals(Arrays.asList("v4 30 14 FF 00 03 00 00 02 20 01 " + EPC1, "v4 30 14 FF 00 03 00 00 03 02 03 " + EPC1,
                "v4 30 14 FF 00 03 00 00 04 04 41 " + EPC1), written);
        // an EPC that is not in the field is refused before any access
        try {
            // The inventory answer holds only EPC1, so EPC2 is rejected.
            ISO18000_6_v4.readBytes(comm, bytes(EPC2), 3, 0, 2);
            fail("wrong EPC");
        } catch (WrongParameterException expected) {
            // no access
        }

        // no tag (24) is null or false; any other result, and any error of a reader setting, is an error
        assertNull(ISO18000_6_v4.readWords(comm, 2, 0, 1, epc1));
        try {
            ISO18000_6_v4.readWords(comm, 1, 0, 1, epc1);
            fail("result 05");
        } catch (ReaderErrorException expected) {
            assertEquals(5, expected.getErrorNumber());
        }
        try {
            // "v4 10 1A FF 00" is answered with 24. Unlike a tag read, a reader setting throws
            // even on 24.
            Reader_v4.setQ(comm, (byte) 5);
            fail("a reader setting refused with 24");
        } catch (ReaderErrorException expected) {
            assertEquals(0x24, expected.getErrorNumber());
        }
        n = reader.requests().size();
        try {
            // Q 11 is refused before any request is sent.
            Reader_v4.setQ(comm, (byte) 11);
            fail("Q above 10");
        } catch (WrongParameterException expected) {
            assertFalse(requestsSince(reader, n).size() > 0);
        }
    }
}
