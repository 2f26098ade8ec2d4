/*
 * Checks a firmware update end to end against a reader that answers from a book of "request ->
 * answer" lines. firmware builds a patterned image with a valid flag and a config byte. rff wraps
 * that image, with header fields and its MD5, into the RFF text that FwUpdateInfo parses. update
 * plugs the reader in on USB, runs FwUpdateControl until a report reaches 100 percent and returns
 * every report. The first test traces the states, the pages written and every other request; the
 * second checks that a bad MD5, an empty RFF and images for other hardware are refused, the last
 * before any flash request is sent.
 */
package de.renrator.service_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.renrator.exceptions.MssException;
import de.renrator.tc77_demosoft_uhflegic.AppWait;
import de.renrator.utils.FwUpdateInfo;
import de.renrator.utils.HelperFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import standin.ReaderStandIn;
import standin.UsbPlug;

/** Job 17: a firmware update from an RFF image. */
@RunWith(RobolectricTestRunner.class)
public class FwUpdateControlTest {

    /** A reader with hardware A9.01 (reader information and hardware information), script engine off. */
    private static final String[] READER = {
            "v4 10 10 FF 01 -> 00 34 12 00 A9 01 05 06 00", "v4 10 28 FF 01 00 -> 00 01 02 A9 01 05 06 07 06 00",
            "v4 10 24 FF 01 00 00 00 1E 01 -> 00 00", "3000 -> 00", "3000 F6 -> 00 34 12 00 A9 01 05 06 00"};

    /** Firmware for the A9 family: its reader info block at 0x157C0 says valid (1) and config value config. */
    private static byte[] firmware(int config) {
        // The array reaches just past the info block at 0x157C0, so its length is 0x157C0 + 40 =
        // 88,040 bytes.
        byte[] fw = new byte[0x157C0 + 40];
        // The i >> 8 term shifts each 256-byte block, since i * 7 alone repeats every 256 bytes;
        // pages that differ make a page written to the wrong address fail the comparison in
        // firmwareUpdateOverUsb.
        for (int i = 0; i < fw.length; i++) fw[i] = (byte) (i * 7 + (i >> 8));
        // Only these two bytes are set on purpose, the valid flag and the config value, and
        // rffChecksAndCompatibility changes each of them in turn.
        fw[0x157C1] = 1;
        fw[0x157C5] = (byte) config;
        return fw;
    }

    /**
     * A null md5 takes the real digest of fw, with the spaces that bytesToHexStr puts between
     * bytes stripped; a given md5 is used as it stands, so a test can supply a wrong one.
     */
    private static byte[] rff(byte[] fw, int hwConfig, String md5) throws Exception {
        if (md5 == null) md5 = HelperFunctions.bytesToHexStr(MessageDigest.getInstance("MD5").digest(fw)).replace(" ", "");
        // HW_CONFIG 169 is 0xA9, and with HW_INDEX 1 the parsed hardware reads A9.01; FW_CONFIG 5,
        // FW_INDEX 6 and FW_BUILD 8 give 05.06.08.
        return ("<RFF><Description>Test firmware 5.6.8</Description><HW_CONFIG>" + hwConfig + "</HW_CONFIG>"
                + "<HW_INDEX>1</HW_INDEX><FW_CONFIG>5</FW_CONFIG><FW_INDEX>6</FW_INDEX><FW_BUILD>8</FW_BUILD>"
                + "<MD5>" + md5 + "</MD5><FWData>" + Base64.getEncoder().encodeToString(fw) + "</FWData></RFF>")
                .getBytes(StandardCharsets.US_ASCII);
    }

    /** Runs an update over USB until it ends; returns what the callback saw. */
    private static List<FwUpdateProcessInfo> update(FwUpdateInfo fwInfo, ReaderStandIn reader) throws Exception {
        UsbPlug.plugIn(RuntimeEnvironment.getApplication(), reader);
        // Reports arrive from the app's background threads while the test thread polls the list in
        // AppWait.until, so the list is synchronized.
        List<FwUpdateProcessInfo> seen = Collections.synchronizedList(new ArrayList<>());
        FwUpdateControl control = new FwUpdateControl(RuntimeEnvironment.getApplication(), fwInfo, seen::add, 4, "USB");
        // The baud rate is set on the handle before initialize starts the update.
        control.getCommunicationHandle().setBaudrate(115200);
        control.initialize();
        // A finished update and an error must both end on a 100 percent report, or this wait fails
        // after 60 seconds; the error case in rffChecksAndCompatibility relies on that.
        AppWait.until(() -> !seen.isEmpty() && seen.get(seen.size() - 1).getProgressPercentage() == 100, 60000);
        control.terminate();
        return seen;
    }

    @Test
    public void firmwareUpdateOverUsb() throws Exception {
        // The RFF carries the correct digest, since md5 is null.
        FwUpdateInfo fwInfo = new FwUpdateInfo(rff(firmware(0), 169, null));
        assertEquals("Test firmware 5.6.8", fwInfo.getDescription());
        assertEquals("A9.01", fwInfo.getHwInfo());
        assertEquals("05.06.08", fwInfo.getFwInfo());
        // the A9 family flashes 78 KB: 624 pages of 128 bytes from address 256, each read back as written
        byte[] image = fwInfo.getFwBytes();
        // getFwBytes holds 78 * 1024 = 79,872 bytes, fewer than the 88,040 bytes that firmware
        // built.
        assertEquals(78 * 1024, image.length);
        // A copy of READER, so the shared array stays unchanged for the other test.
        List<String> book = new ArrayList<>(Arrays.asList(READER));
        // A 128-byte read at address 0 gets its own answer; like every page read it starts with
        // 00, then 01 DE and 126 FF bytes make up the 128.
        book.add("3000 EC 01 00 00 00 80 -> 00 01 DE " + "FF ".repeat(126).trim());
        // 79,872 / 128 = 624 page reads, each answered with the page it should hold, so the
        // read-back passes only when every flashed page matches.
        for (int page = 0; page < image.length / 128; page++) {
            // Page 0 sits at 0x000100, and page 623 at 256 + 79,744 = 80,000 = 0x013880, written
            // high byte first as 01 38 80.
            int address = 256 + page * 128;
            book.add(String.format("3000 EC 01 %02X %02X %02X 80 -> 00 ", address >> 16, (address >> 8) & 0xFF, address & 0xFF)
                    + HelperFunctions.bytesToHexStr(Arrays.copyOfRange(image, page * 128, page * 128 + 128)));
        }
        ReaderStandIn reader = new ReaderStandIn(book);

        List<FwUpdateProcessInfo> seen = update(fwInfo, reader);
        // Consecutive reports of the same state collapse into one entry, so states lists each
        // phase once in order.
        List<FwUpdateProcessState> states = new ArrayList<>();
        int percent = -1;
        for (FwUpdateProcessInfo info : seen) {
            if (states.isEmpty() || states.get(states.size() - 1) != info.getState()) states.add(info.getState());
            // Progress must rise strictly with every report, so no two reports share a percentage.
            assertTrue(info.getProgressPercentage() > percent);
            percent = info.getProgressPercentage();
        }
        assertEquals(Arrays.asList(FwUpdateProcessState.PortOpened, FwUpdateProcessState.ReaderFound, FwUpdateProcessState.Preparations,
                FwUpdateProcessState.PreparingMemory, FwUpdateProcessState.WritingData, FwUpdateProcessState.CheckingWrittenData,
                FwUpdateProcessState.COMPLETED), states);
        // The final text carries the reader's answer, which in the book still names 05.06.07, not
        // the image's 05.06.08.
        assertEquals("4660 - HW: A9.01 - FW: 05.06.07", seen.get(seen.size() - 1).getExtraDescription());

        // the pages that the reader got hold exactly the image
        byte[] flashed = new byte[image.length];
        // Requests other than page writes and page reads are kept in order for the last check.
        List<String> others = new ArrayList<>();
        for (String request : reader.requests()) {
            // Writes start with 3000 EC 00 and reads with 3000 EC 01; reads go into neither
            // flashed nor others.
            if (!request.startsWith("3000 EC 00 ")) {
                if (!request.startsWith("3000 EC 01 ")) others.add(request);
                continue;
            }
            // substring(5) drops "3000 ", so r[0] is EC, r[1] the 00 of a write, r[2] to r[4] the
            // address high byte first, and the 128 data bytes start at r[5].
            byte[] r = HelperFunctions.hexStrToBytes(request.substring(5).replace(" ", ""));
            int address = ((r[2] & 0xFF) << 16) + ((r[3] & 0xFF) << 8) + (r[4] & 0xFF);
            // Addresses below 256 lie before the image; address 256 maps to offset 0 of flashed,
            // and 0x013880 maps to 79,744.
            if (address >= 256) System.arraycopy(r, 5, flashed, address - 256, 128);
        }
        // A page that was never written stays zero in flashed and fails this check.
        assertArrayEquals(image, flashed);
        // flash access, three 64 KB blocks erased, back to normal mode, EEPROM 255 and today's date (BCD) at 58, restart
        Calendar now = Calendar.getInstance();
        // Two-digit decimal fields read as hex bytes form BCD, so day 25 becomes the byte 0x25;
        // Calendar months count from 0, hence the + 1.
        String today = String.format("%02d %02d %02d", now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH));
        // The list is compared in order, so an extra, missing or reordered request fails,
        // including the repeat of the second request after the restart.
        assertEquals(Arrays.asList("v4 10 10 FF 01", "v4 10 28 FF 01 00", "v4 10 24 FF 01 00 00 00 1E 01",
                "3000 EB 01 23 24 25 26", "3000 EC 03 00 00 00", "3000 EC 03 01 00 00", "3000 EC 03 02 00 00",
                "3000 EB 00", "3000 F9 FF FF", "3000 E2 00 00 3A " + today, "3000 F3 01", "3000 F6", "v4 10 28 FF 01 00"), others);
    }

    @Test
    public void rffChecksAndCompatibility() throws Exception {
        // a wrong MD5, and no RFF at all, are refused
        for (byte[] bad : new byte[][] {rff(firmware(0), 169, "00112233445566778899AABBCCDDEEFF"), "<RFF/>".getBytes()}) {
            try {
                new FwUpdateInfo(bad);
                // Reached only if the constructor returned, meaning the input was accepted.
                fail("must be refused");
            } catch (MssException expected) {
                // no update info
            }
        }
        // only the hardware of the header, whose image names the same config value, may take it
        FwUpdateInfo a9 = new FwUpdateInfo(rff(firmware(0), 169, null));
        // Matches the header: 0xA9 is the 169 of HW_CONFIG and 1 is its HW_INDEX.
        assertTrue(a9.checkCompatibilityWith((byte) 0xA9, (byte) 1));
        // A different index or a different hardware value is refused even with a valid image.
        assertFalse(a9.checkCompatibilityWith((byte) 0xA9, (byte) 2));
        assertFalse(a9.checkCompatibilityWith((byte) 0xAB, (byte) 1));
        // The header still says 0xA9 index 1, but a config byte other than 0 at 0x157C5 gets the
        // image refused, so the check reads the image as well as the header.
        for (int otherConfig : new int[] {1, 3, 0x0B}) {
            assertFalse(new FwUpdateInfo(rff(firmware(otherConfig), 169, null)).checkCompatibilityWith((byte) 0xA9, (byte) 1));
        }
        // With the valid flag at 0x157C1 cleared, the image is refused although everything else
        // matches.
        byte[] invalid = firmware(0);
        invalid[0x157C1] = 0;
        assertFalse(new FwUpdateInfo(rff(invalid, 169, null)).checkCompatibilityWith((byte) 0xA9, (byte) 1));

        // an image for other hardware ends the update before anything is flashed
        ReaderStandIn reader = new ReaderStandIn(Arrays.asList(READER));
        // firmware(3) passes the MD5 check but not the compatibility check, so the update stops
        // with an error report.
        List<FwUpdateProcessInfo> seen = update(new FwUpdateInfo(rff(firmware(3), 169, null)), reader);
        assertEquals(FwUpdateProcessState.ERROR_ReaderNotCompatible, seen.get(seen.size() - 1).getState());
        // Only the first two READER requests were sent, so no script engine setting, flash access
        // or erase took place.
        assertEquals(Arrays.asList("v4 10 10 FF 01", "v4 10 28 FF 01 00"), reader.requests());
    }
}
