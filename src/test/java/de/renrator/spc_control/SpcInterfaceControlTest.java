package de.renrator.spc_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.tc77_demosoft_uhflegic.AppWait;
import de.renrator.utils.HelperFunctions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.BtPlug;
import standin.ReaderStandIn;
import standin.UsbPlug;

/** Job 16: SPC interface control, with the reader's heartbeats and data coming in by themselves. */
@RunWith(RobolectricTestRunner.class)
public class SpcInterfaceControlTest {

    /** Reader 0x123456, reference field 1000 against capacitor voltage 900: the battery is perfect. */
    private static final String HEARTBEAT = "H563412000000000003E80384";

    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final SpcInterfaceCallback callback = new SpcInterfaceCallback() {
        @Override
        public void spcReaderHeartbeatReceived(ReaderHeartbeat heartbeat) {
            received.add("heartbeat " + Integer.toHexString(heartbeat.getReaderID()) + " " + heartbeat.getBatStatus());
        }

        @Override
        public void spcRawDataReceived(RawDataReceived data) {
            received.add(Integer.toHexString(data.getReaderID()) + ": " + data.getDataReceived());
        }
    };
    private SpcInterfaceControl spc;

    @After
    public void close() {
        ReaderStandIn.unplug("/dev/ttyHSL1");
        if (spc != null) spc.closeCommunicationPort();
    }

    /** A push line with text as the reader sends it. */
    private static String push(String text) {
        return "push " + HelperFunctions.bytesToHexStr(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** A push line with text in a v4 answer frame (result 00), as the reader sends it with protocol. */
    private static String pushInFrame(String text) {
        return "push " + HelperFunctions.bytesToHexStr(
                RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0, null, null, text.getBytes(StandardCharsets.US_ASCII)));
    }

    private void awaitReceived(String... expected) throws InterruptedException {
        AppWait.until(() -> received.size() >= expected.length, 5000);
        assertEquals(Arrays.asList(expected), received);
    }

    @Test
    public void spcReaderOnUsbAndOnSerialPort() throws Exception {
        // USB, without protocol: two lines arrive together, then one in two pieces
        ReaderStandIn reader = new ReaderStandIn(Arrays.asList(push(":" + HEARTBEAT + "@"), push(":TAG 0001@:TAG 0002@"),
                push(":TAG 00"), push("03@")));
        UsbPlug.plugIn(RuntimeEnvironment.getApplication(), reader);
        spc = new SpcInterfaceControl(RuntimeEnvironment.getApplication(), callback, 4, "USB");
        spc.openCommunicationPort();
        awaitReceived("heartbeat 123456 PERFECT", "123456: TAG 0001", "123456: TAG 0002", "123456: TAG 0003");
        spc.sendSpcRequest("RESET");
        AppWait.until(() -> !reader.requests().isEmpty(), 2000);
        assertEquals(Arrays.asList("data 7E 52 45 53 45 54"), reader.requests());
        spc.closeCommunicationPort();
        AppWait.until(() -> !spc.getIsCommunicationPortOpen(), 2000);
        // opened again, the control reports again
        received.clear();
        UsbPlug.plugIn(RuntimeEnvironment.getApplication(), new ReaderStandIn(Arrays.asList(push(":" + HEARTBEAT + "@"))));
        spc.openCommunicationPort();
        awaitReceived("heartbeat 123456 PERFECT");
        spc.closeCommunicationPort();
        AppWait.until(() -> !spc.getIsCommunicationPortOpen(), 2000);

        // two controls for two Bluetooth readers: each opens its own port
        received.clear();
        BtPlug.plugIn("iID SPC", "00:07:80:00:00:01", new ReaderStandIn(Arrays.asList(push(":" + HEARTBEAT + "@"))));
        spc = new SpcInterfaceControl(RuntimeEnvironment.getApplication(), callback, 2, "00:07:80:00:00:01");
        new SpcInterfaceControl(RuntimeEnvironment.getApplication(), callback, 2, "00:07:80:00:00:02");
        spc.openCommunicationPort();
        awaitReceived("heartbeat 123456 PERFECT");
        spc.closeCommunicationPort();

        // the serial port of the C-One, with protocol, and another prefix and suffix
        received.clear();
        ReaderStandIn serialReader = new ReaderStandIn(Arrays.asList(pushInFrame("<" + HEARTBEAT + ">"),
                pushInFrame("<TAG 0004>"), "v4 10 44 -> silent"));
        ReaderStandIn.plugIn("/dev/ttyHSL1", serialReader);
        spc = new SpcInterfaceControl(RuntimeEnvironment.getApplication(), callback, 0, "COM", true);
        spc.setDataPrefix("<");
        spc.setDataSuffix(">");
        spc.openCommunicationPort();
        awaitReceived("heartbeat 123456 PERFECT", "123456: TAG 0004");
        spc.sendSpcRequest("RESET");
        AppWait.until(() -> !serialReader.requests().isEmpty(), 2000);
        assertEquals(Arrays.asList("v4 10 44 FF 00 52 45 53 45 54"), serialReader.requests());
    }

    @Test
    public void framingHeartbeatsAndBatteryStatus() throws Exception {
        // suffix-only framing: data before the first heartbeat is dropped, the old heartbeat form counts too, an
        // empty line is skipped
        UsbPlug.plugIn(RuntimeEnvironment.getApplication(), new ReaderStandIn(Arrays.asList(
                push("TAG 0000\n"), push("26S" + HEARTBEAT.substring(1) + "\nTAG 0001\nTAG 00"), push("02\n\nTAG 0003\n"))));
        spc = new SpcInterfaceControl(RuntimeEnvironment.getApplication(), callback, 4, "USB");
        spc.setDataPrefix("");
        spc.setDataSuffix("\n");
        spc.openCommunicationPort();
        awaitReceived("heartbeat 123456 PERFECT", "123456: TAG 0001", "123456: TAG 0002", "123456: TAG 0003");
        spc.closeCommunicationPort();

        // battery status from the reference field against 1.15 times the capacitor voltage (here 1000)
        String[][] battery = {{"0456", "PERFECT"}, {"041A", "GOOD"}, {"03E8", "MEDIUM"}, {"0384", "LOW"}};
        for (String[] b : battery) {
            ReaderHeartbeat heartbeat = new ReaderHeartbeat(HelperFunctions.hexStrToBytes("5634120000000000" + b[0] + "03E8"));
            assertEquals(b[0], ReaderHeartbeat.BatStatus.valueOf(b[1]), heartbeat.getBatStatus());
            assertEquals(0x123456, heartbeat.getReaderID());
        }
        // without the battery bytes, or with a part of them, the status is unknown; without 3 bytes there is no reader ID
        assertEquals(ReaderHeartbeat.BatStatus.UNKNOWN, new ReaderHeartbeat(HelperFunctions.hexStrToBytes("5634120000000000")).getBatStatus());
        assertEquals(ReaderHeartbeat.BatStatus.UNKNOWN, new ReaderHeartbeat(HelperFunctions.hexStrToBytes("56341200000000000456")).getBatStatus());
        assertEquals(0, new ReaderHeartbeat(HelperFunctions.hexStrToBytes("5634")).getReaderID());
        assertFalse(spc.getIsCommunicationPortOpening());
    }
}
