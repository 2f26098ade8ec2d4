package de.renrator.functions;

import de.renrator.tc77_demosoft_uhflegic.AppWait;
import de.renrator.utils.HelperFunctions;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import standin.ReaderStandIn;
import standin.UsbPlug;

/** For the tests: a reader stand-in plugged in over USB with RFIDFunctions connected to it, and the hex text of books and answers. */
public final class TestReader {

    public final ReaderStandIn reader;
    public final RFIDFunctions rfid;

    /** Plugs in a reader that answers from book, and connects to it with these settings, as a library caller does. */
    public TestReader(int protocol, int interfaceType, Consumer<RFIDFunctions> settings, String... book) throws Exception {
        reader = new ReaderStandIn(Arrays.asList(book));
        UsbPlug.plugIn(RuntimeEnvironment.getApplication(), reader);
        rfid = new RFIDFunctions(RuntimeEnvironment.getApplication(), 4);
        rfid.setInterfaceType(interfaceType);
        rfid.setProtocolType(protocol);
        settings.accept(rfid);
        rfid.initialize();
        AppWait.until(rfid::isConnected, 5000);
    }

    /** The requests that the reader got after its first count. */
    public static List<String> requestsSince(ReaderStandIn reader, int count) {
        List<String> all = reader.requests();
        return new ArrayList<>(all.subList(count, all.size()));
    }

    public static byte[] bytes(String hex) {
        return HelperFunctions.hexStrToBytes(hex.replace(" ", ""));
    }

    public static String hex(byte[] data) {
        return data == null ? null : HelperFunctions.bytesToHexStr(data);
    }

    public static String repeat(String hexByte, int times) {
        return (hexByte + " ").repeat(times).trim();
    }
}
