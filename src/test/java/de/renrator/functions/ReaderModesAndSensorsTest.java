package de.renrator.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static de.renrator.functions.TestReader.bytes;
import static de.renrator.functions.TestReader.requestsSince;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.ReaderStandIn;

/** Job 14: reader modes, script and output data, custom user memory, auto-off; job 15: TELID sensor data. */
@RunWith(RobolectricTestRunner.class)
public class ReaderModesAndSensorsTest {

    /** "GATE-SCRIPT-V1.0", the SPC project name */
    private static final String NAME = "47 41 54 45 2D 53 43 52 49 50 54 2D 56 31 2E 30";
    /** custom user memory: its length (3), the contents, the rest unused */
    private static final String MEMORY = "03 C0 C1 C2 " + "FF ".repeat(60).trim();
    /** custom user memory that was never written: all erased, its length byte FF too */
    private static final String ERASED = "FF ".repeat(64).trim();

    private ReaderStandIn reader;
    private RFIDFunctions rfid;

    private RFIDFunctions connect(int protocol, int interfaceType, String... book) throws Exception {
        if (rfid != null) rfid.terminate();
        TestReader usb = new TestReader(protocol, interfaceType, r -> r.setTimeout(300), book);
        reader = usb.reader;
        rfid = usb.rfid;
        return rfid;
    }

    @After
    public void terminate() {
        if (rfid != null) rfid.terminate();
    }

    @Test
    public void readerModesScriptsAndMemoryOn3000AndV4() throws Exception {
        // 3000 and v4: reading the mode byte and project name, and writing the mode, custom memory and auto-off, each
        // as its protocol frames them; script data goes out as a 7E packet, a trigger as a v4 frame
        String[][] protocols = {
                {"3", "3000 FA 1E -> 00 01", "3000 E3 00 12 70 10 -> 00 " + NAME, "3000 E3 00 08 00 40 -> 00 " + MEMORY,
                        "3000 FA 1E|3000 E3 00 12 70 10", "3000 F9 1E 01", "v4 10 38 FF 00|3000 F9 1E 00",
                        "3000 E3 00 08 00 40", "3000 E2 00 08 00 03 C0 C1 C2", "3000 F5 05", "push 01 00 03 AA BB CC 9D 87"},
                {"4", "v4 10 24 FF 01 00 00 00 1E -> 00 01", "v4 10 24 FF 01 00 00 12 70 -> 00 " + NAME,
                        "v4 10 24 FF 01 00 00 08 00 -> 00 " + MEMORY,
                        "v4 10 24 FF 01 00 00 00 1E 01|v4 10 24 FF 01 00 00 12 70 10", "v4 10 24 FF 00 00 00 00 1E 01",
                        "v4 10 38 FF 00|v4 10 24 FF 00 00 00 00 1E 00",
                        "v4 10 24 FF 01 00 00 08 00 40", "v4 10 24 FF 00 00 00 08 00 03 C0 C1 C2", "v4 10 40 FF 00 05",
                        "push 02 00 00 06 00 AA BB CC 70 E2"}};
        for (String[] p : protocols) {
            // (the reader takes script data and a trigger without an answer)
            connect(Integer.parseInt(p[0]), 1356, p[1], p[2], p[3], "3000 -> 00", "v4 10 44 -> silent", "v4 -> 00", p[10]);
            // output that the reader sent by itself waits on the line until it is asked for
            assertArrayEquals(bytes("AA BB CC"), rfid.receiveOutputData(false));
            assertNull(rfid.receiveOutputData());

            int n = reader.requests().size();
            ReaderModeInfo mode = rfid.getReaderMode();
            assertEquals(ReaderModesEnum.SPC, mode.getMode());
            assertEquals("GATE-SCRIPT-V1.0", mode.getScriptName());
            assertEquals(Arrays.asList(p[4].split("\\|")), requestsSince(reader, n));

            n = reader.requests().size();
            assertTrue(rfid.setReaderMode(ReaderModesEnum.SPC));
            assertEquals(Arrays.asList(p[5]), requestsSince(reader, n));
            n = reader.requests().size();
            assertTrue(rfid.setReaderMode(ReaderModesEnum.DOC));
            assertEquals(Arrays.asList(p[6].split("\\|")), requestsSince(reader, n));

            // both go out without waiting for an answer, each before the next request
            n = reader.requests().size();
            assertTrue(rfid.sendScriptData(bytes("01 02"), false));
            assertTrue(rfid.sendScriptData(bytes("03 04"), true));
            assertArrayEquals(bytes("C0 C1 C2"), rfid.readCustomUserMemory());
            assertEquals(Arrays.asList("data 7E 01 02", "v4 10 44 FF 00 03 04"), requestsSince(reader, n).subList(0, 2));

            n = reader.requests().size();
            assertArrayEquals(bytes("C0 C1 C2"), rfid.readCustomUserMemory());
            assertTrue(rfid.programCustomUserMemory(bytes("C0 C1 C2")));
            assertTrue(rfid.setAutoOff(5));
            assertEquals(Arrays.asList(p[7], p[8], p[9]), requestsSince(reader, n));

            connect(Integer.parseInt(p[0]), 1356, p[3].replace(MEMORY, ERASED));
            try {
                rfid.readCustomUserMemory();
                fail("erased memory");
            } catch (MssException expected) {
                assertEquals("Custom memory not initialized", expected.toString());
            }
        }
        // a refused auto-off gives false
        connect(4, 1356, "v4 10 40 FF -> 01");
        assertFalse(rfid.setAutoOff(5));
        // the LEGIC handler has none of these
        connect(4098, 1356);
        assertEquals(ReaderModesEnum.DOC, rfid.getReaderMode().getMode());
        assertFalse(rfid.setReaderMode(ReaderModesEnum.SPC));
        assertFalse(rfid.setAutoOff(5));
        assertTrue(reader.requests().isEmpty());
    }

    /** A TELID detection answer of a sensor with no DIN 15459 UID: serial, product and version code, 10 ms to compute. */
    private static String detection(String quantity, String serial, String product, String version) {
        return quantity + " 00 " + serial + " 00 00 00 00 00 " + product + " " + version + " 00 00 01";
    }

    @Test
    public void sensorDataOn3000AndV4() throws Exception {
        // 3000: a pressure sensor (product 24, version 11) that needs its T241 calibration first; the values of the
        // example in the sensor's data sheet: 1100.0 mbar at 20.0 degrees
        connect(3, 1356, "3000 BD 04 00 -> 00 " + detection("04", "01 02 03", "24", "11"),
                "3000 F6 -> 00 34 12 00 12 34 01 02 00", "3000 BD 04 00 01 -> 00",
                "3000 BD FF 00 01 -> 00 04 00 B5 24 AB CD 71 83 6C C2 7B 41 6E 05",
                "3000 BD FF 00 -> 00 04 00 62 A7 A4 7B 41 44");
        TELIDSensorInfo sensor = rfid.getSensorData(4);
        assertEquals("66051", sensor.getSerialNumber());
        assertArrayEquals(new String[] {"p = 1100.0 mbar", "T = 20.0 \u00b0C"}, sensor.getSensorValueStrings());
        assertEquals(Arrays.asList("3000 BD 04 00", "3000 F6", "3000 BD 04 00 01", "3000 BD FF 00 01", "3000 F6",
                "3000 BD 04 00", "3000 BD FF 00"), reader.requests());

        // 3000: an acceleration sensor, x, y, z after the two header bytes
        connect(3, 1356, "3000 BD 08 00 -> 00 " + detection("08", "01 02 04", "10", "11"),
                "3000 BD FF 00 -> 00 08 00 E8 03 00 00 18 FC");
        sensor = rfid.getSensorData(8);
        assertArrayEquals(new double[] {1.0, 0.0, -1.0}, sensor.getSensorValues(), 0);
        assertArrayEquals(new String[] {"g", "g", "g"}, sensor.getSensorUnits());
        assertArrayEquals(new String[] {"x = ", "y = ", "z = "}, sensor.getSensorSymbols());

        // v4: the UHF sensor whose UII is "25SQCMICSLA1123456", sensor REF 1 and STANDARD
        String uii = "CB 54 D1 0C D2 43 4C C0 71 C7 2C F4 D7 68";
        connect(4, 868, "v4 30 10 FF 01 -> 00 01 0E " + uii,
                "v4 30 B0 FF 01 01 " + uii + " -> 00 00 65", "v4 30 B0 FF 01 03 " + uii + " -> 00 19 10");
        sensor = rfid.getSensorData(1);
        assertEquals("123456", sensor.getSerialNumber());
        assertArrayEquals(new String[] {"T = 25.2 \u00b0C"}, sensor.getSensorValueStrings());
        assertArrayEquals(new String[] {"T = 25.0 \u00b0C"}, rfid.getSensorData(3).getSensorValueStrings());
    }

    @Test
    public void valueArithmeticOfEachQuantity() throws Exception {
        // 3000 answers, by quantity and variant (the examples of the code's own comments)
        Object[][] answers = {
                {"00 00 A5", new double[] {165}},                // I/O pins
                {"01 00 19 10", new double[] {25.0}},             // temperature, 0.0625 degrees a step
                {"01 00 FF 00", new double[] {-1.0}},             // the same, negative
                {"01 01 19 00", new double[] {50.0}},             // temperature, 0.125 degrees a step
                {"01 01 FF 00", new double[] {-2.0}},             // the same, negative
                {"03 80 80 00 80 00", new double[] {50.0, 42.5}}, // humidity and temperature
                {"03 00 80 00 80 00", new double[] {56.5, 41.0}},
        };
        for (Object[] a : answers) {
            TELIDSensorInfo sensor = new TELIDSensorInfo(bytes(detection("01", "01 02 05", "10", "11")));
            sensor.setSensorValueBytes(bytes((String) a[0]));
            assertArrayEquals((String) a[0], (double[]) a[1], sensor.getSensorValues(), 0);
        }
        // voltage (sub-version 01): a signed 32-bit count of microvolts
        TELIDSensorInfo voltage = new TELIDSensorInfo(bytes("05 00 01 02 07 00 00 00 00 00 25 11 01 00 01"));
        voltage.setSensorValueBytes(bytes("05 00 FF ED 29 79"));
        assertArrayEquals(new double[] {-1.23}, voltage.getSensorValues(), 0);
        // pressure needs a calibration, and quantity 02 is not supported
        for (String unusable : new String[] {"04 00 62 A7 A4 7B 41 44", "02 00 00 00"}) {
            try {
                new TELIDSensorInfo(bytes(detection("04", "01 02 06", "24", "11"))).setSensorValueBytes(bytes(unusable));
                fail(unusable);
            } catch (WrongParameterException expected) {
                // no value
            }
        }
        // v4 sensors: REF 1 in quarter degrees with a 9-bit sign, REF 2 linear, EXTENDED in sixteenths with bit 0 set
        String uii = "CB 54 D1 0C D2 43 4C C0 71 C7 2C F4 D7 68";
        String[][] v4 = {{"01", "01 F8", "-2.0"}, {"02", "02 00", "2.8"}, {"04", "FF 81", "-1.0"}, {"04", "00 C9", "1.5"}};
        for (String[] t : v4) {
            connect(4, 868, "v4 30 10 FF 01 -> 00 01 0E " + uii, "v4 30 B0 FF 01 " + t[0] + " -> 00 " + t[1]);
            assertArrayEquals(t[1], new double[] {Double.parseDouble(t[2])},
                    rfid.getSensorData(Integer.parseInt(t[0])).getSensorValues(), 0);
        }
        // a STANDARD request answered in EXTENDED format is refused
        connect(4, 868, "v4 30 10 FF 01 -> 00 01 0E " + uii, "v4 30 B0 FF 01 03 -> 00 00 C9");
        try {
            rfid.getSensorData(3);
            fail("format mismatch");
        } catch (WrongParameterException expected) {
            // no value
        }
    }
}
