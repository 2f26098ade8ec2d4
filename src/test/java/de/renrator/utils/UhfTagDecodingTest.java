/*
 * Checks the decoding that the UHF screen relies on. Raw inventory answers become tag objects with
 * antenna, RSSI and either an EPC or a DIN 15459 UID. Two-byte RSSI and XPC words ahead of the UII
 * get their own case. 6-bit ASCII conversion must round-trip, and a UID must split into its
 * fields.
 */
package de.renrator.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the UHF screen rests on: inventory answers to tags with antenna, RSSI and UII, and DIN 15459 text. */
public class UhfTagDecodingTest {

    private static byte[] hex(String s) {
        // Strips spaces so the byte strings in the tests can be written grouped for reading.
        return HelperFunctions.hexStrToBytes(s.replace(" ", ""));
    }

    // "25SUN12345ABC" in 6-bit ASCII, then EOT (6-bit 0x21) and spaces
    private static final String UII_6BIT = "CB 54 D5 3B 1C B3 D3 50 42 0E 18 20";

    @Test
    public void inventoryWithAntennasAndThreeByteRssi() {
        // The answer packs two tag entries back to back; the asserts show the first decodes to an
        // EPC on antenna 1 and the second to a 6-bit UID on antenna 2.
        UHF_ScanResults results = UHF_ScanResults.newInstance_PcEpcAntennaRssi(hex(
                "02 01 01 11 00 FE 70 30 00 E2 00 00 00 00 00 00 00 00 00 00 01"
                + " 02 01 11 00 FE 20 31 A2 " + UII_6BIT));
        assertEquals(2, results.getFoundTags().size());
        UHF_TagScanInfo epc = results.getFoundTags().get(0);
        UHF_TagScanInfo iso = results.getFoundTags().get(1);
        assertEquals(1, epc.getAntennaNumber());
        assertEquals(-40.0, epc.getRSSI(), 1e-9);
        assertTrue(epc.getUII().getIsEpc());
        assertArrayEquals(hex("E2 00 00 00 00 00 00 00 00 00 00 01"), epc.getUII().getUiiBytes());
        assertEquals(2, iso.getAntennaNumber());
        assertEquals(-48.0, iso.getRSSI(), 1e-9);
        assertTrue(iso.getUII().getIsUid());
        assertEquals("25SUN12345ABC", iso.getUII().getUid().getUidString());
        // Filtering by antenna keeps only the tags read on that antenna, here just the UID tag.
        assertEquals(1, results.getFoundTagsOnAntenna(2).size());
        // A null answer yields null rather than an empty result set.
        assertNull(UHF_ScanResults.newInstance_PcEpcAntennaRssi(null));
    }

    @Test
    public void twoByteRssiAndXpcWordsBeforeTheUii() {
        // even entry length: 2 RSSI bytes (gain format); PC 0x02 with XPC 0x80.. and its extension
        UHF_TagScanInfo tag = UHF_TagScanInfo.initializeNew_PcEpcAntennaRssi(
                hex("55 00 32 00 80 01 00 02 AA BB"), 3);
        // The expected value follows the gain formula: 10.5 + 3.0103 - 71 - 3 gives about -60.49
        // dBm.
        assertEquals(5 * 2.1 + 10 * Math.log10(2) - 71 - 3, tag.getRSSI(), 1e-9);
        assertArrayEquals(hex("AA BB"), tag.getUII().getUiiBytes());
        // The XPC words are kept apart from the UII, so the UII bytes hold only the two trailing
        // bytes.
        assertArrayEquals(hex("80 01 00 02"), tag.getUII().getXpcBytes());
    }

    @Test
    public void din15459TextInSixBitAscii() {
        byte[] encoded = HelperFunctions.fromASCII_To6bitASCII("25SUN12345ABC").getArray();
        // Without the dummy bit count, decoding from offset 0 still returns the full 13-character
        // text.
        assertEquals("25SUN12345ABC", HelperFunctions.from6bitASCII_ToASCII(encoded, 0));
        // with the encoder's dummy bits, text of any length comes back as it was
        for (String text : new String[] {"A", "ABC", "25SUN"}) {
            HelperFunctions.Result6bitAsciiConvert sixBit = HelperFunctions.fromASCII_To6bitASCII(text);
            // Passing the encoder's dummy bit count lets the decoder skip the padding, so short
            // texts of different lengths come back unchanged.
            assertEquals(text, HelperFunctions.from6bitASCII_ToASCII(sixBit.getArray(), sixBit.getDummyBitNumber(), false));
        }
        DIN15459_UID uid = new DIN15459_UID(hex(UII_6BIT));
        // The UID text splits into data identifier, issuing agency code and company data, in that
        // order.
        assertEquals("25S", uid.getDataIdentifier());
        assertEquals("UN", uid.getIssuingAgencyCode());
        assertEquals("12345ABC", uid.getCompanyData());
        assertFalse(uid.getIsQcUid());
        // A UID with QC in the agency code position counts as a QC UID, while the UN one above
        // does not.
        assertTrue(new DIN15459_UID("25SQCMICS1234").getIsQcUid());
    }
}
