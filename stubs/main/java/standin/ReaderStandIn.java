/*
 * STAND-IN for the RFID reader, a device that is not rebuilt here. It answers the request frames
 * of the 3000, v4 and LEGIC protocols from an "answer book", a plain text file, one rule a line:
 *
 *   <protocol> <request hex prefix> -> <result hex> <data hex...>
 *   <protocol> <request hex prefix> -> silent
 *   push <hex...>
 *
 * protocol is 3000, v4 or legic; the prefix is the request without its framing (3000: CMDG then
 * its bytes; v4: CMDG, the two command bytes, params and data; LEGIC: CMD then its bytes). Lines
 * with the same left side are answered in turn, cycling; the longest matching prefix wins; an
 * unmatched request gets result FF and no data. Each answer is framed here, with this file's own
 * CRC code (3000 "01 RES LEN data CRC", v4 "02 SEQ LEN LEN RES data CRC" echoing the request's
 * SEQ, LEGIC "LEN CMD RES data CRC"). A request whose CRC is wrong is kept as "bad frame" and not
 * answered. "push" lines are sent unframed, in order, once the port is open: the first at once, each
 * further one 300 ms after the one before. '#' starts a comment.
 * A script data packet (7E and its data, as one write) is kept as "data <hex>" and not answered.
 * On a Bluetooth link (setBluetoothLink) a 3000 request ends in a sequence byte after its CRC, and
 * the answer carries that byte in front of its frame.
 * Every request is kept (requests()) and written to a log file when one is set.
 * Readers are plugged in at a port name (a USB device name, a serial device path) with plugIn().
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

public class ReaderStandIn {

    private static final Map<String, ReaderStandIn> PLUGGED = new ConcurrentHashMap<>();

    /** The time between two push lines, as a reader sends its output over time. */
    public static final long PUSH_GAP_MS = 300;

    /** What the answer book says for one left side; a null answer is "silent". */
    private static final class Rule {
        final String protocol;
        final byte[] prefix;
        final List<byte[]> answers = new ArrayList<>();
        int turn;

        Rule(String protocol, byte[] prefix) {
            this.protocol = protocol;
            this.prefix = prefix;
        }
    }

    private final Map<String, Rule> rules = new LinkedHashMap<>();
    private final List<byte[]> pushes = new ArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private Path log;
    private byte[] in = new byte[0];
    private byte[] out = new byte[0];
    private int baudrate;
    private boolean dtr;
    private boolean rts;
    private boolean bluetooth;

    public ReaderStandIn(List<String> book) {
        for (String line : book) {
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (text.isEmpty()) continue;
            if (text.startsWith("push ")) {
                pushes.add(hex(text.substring(5)));
                continue;
            }
            int arrow = text.indexOf("->");
            String[] left = text.substring(0, arrow).trim().split("\\s+", 2);
            String protocol = left[0];
            if (!protocol.equals("3000") && !protocol.equals("v4") && !protocol.equals("legic"))
                throw new IllegalArgumentException("unknown protocol in: " + line);
            byte[] prefix = hex(left.length > 1 ? left[1] : "");
            String right = text.substring(arrow + 2).trim();
            Rule rule = rules.computeIfAbsent(protocol + " " + toHex(prefix), k -> new Rule(protocol, prefix));
            rule.answers.add(right.equals("silent") ? null : hex(right));
        }
    }

    public static ReaderStandIn fromFile(Path book) throws IOException {
        return new ReaderStandIn(Files.readAllLines(book, StandardCharsets.UTF_8));
    }

    public static void plugIn(String port, ReaderStandIn reader) {
        PLUGGED.put(port, reader);
    }

    public static void unplug(String port) {
        PLUGGED.remove(port);
    }

    /** The reader plugged in at this port, or null. */
    public static ReaderStandIn at(String port) {
        return PLUGGED.get(port);
    }

    public void setLog(Path logFile) {
        log = logFile;
    }

    /** Every request received so far, as "<protocol> <request hex prefix>" (or "bad frame <hex>", "data <hex>"). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public synchronized int getBaudrate() { return baudrate; }
    public synchronized boolean isDtr() { return dtr; }
    public synchronized boolean isRts() { return rts; }

    /** The port's line settings as the reader sees them. */
    public synchronized void setLines(int baudrate, boolean dtr, boolean rts) {
        this.baudrate = baudrate;
        this.dtr = dtr;
        this.rts = rts;
    }

    public synchronized void setBluetoothLink(boolean on) {
        bluetooth = on;
    }

    /** The port was opened: the pushes are sent, the first at once, each further one PUSH_GAP_MS after the last. */
    public synchronized void open() {
        in = new byte[0];
        if (pushes.isEmpty()) return;
        send(pushes.get(0));
        Thread later = new Thread(() -> {
            for (byte[] p : pushes.subList(1, pushes.size())) {
                LockSupport.parkNanos(PUSH_GAP_MS * 1_000_000L);
                synchronized (this) {
                    send(p);
                }
            }
        }, "reader pushes");
        later.setDaemon(true);
        later.start();
    }

    /**
     * Bytes from the host. Each complete frame is answered at once; the call returns after the
     * time that the request and its answer take on the line at its baud rate (10 bits a byte).
     */
    public void write(byte[] data, int length) {
        int baud;
        int moved;
        synchronized (this) {
            baud = baudrate;
            moved = length - out.length;
            receive(Arrays.copyOf(data, length));
            moved += out.length;
        }
        if (baud > 0) LockSupport.parkNanos(moved * 10_000_000_000L / baud);
    }

    private void receive(byte[] data) {
        in = concat(in, data);
        while (in.length > 0) {
            int total;
            if (in[0] == 1) total = in.length >= 3 ? (in[2] & 0xFF) + 5 + (bluetooth ? 1 : 0) : -1;
            else if (in[0] == 2) total = in.length >= 4 ? ((in[2] & 0xFF) << 8) + (in[3] & 0xFF) + 4 : -1;
            else if (in[0] == 0x7E) total = in.length;
            else total = (in[0] & 0xFF) + 1;
            if (total < 0 || in.length < total) return;
            byte[] frame = Arrays.copyOf(in, total);
            in = Arrays.copyOfRange(in, total, in.length);
            answer(frame);
        }
    }

    /** How many answer bytes wait for the host. */
    public synchronized int available() {
        return out.length;
    }

    /** Takes up to length waiting bytes, waiting up to waitMs for length of them. */
    public synchronized int read(byte[] buffer, int length, long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        try {
            for (long left = waitMs; out.length < length && left > 0; left = end - System.currentTimeMillis())
                wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int n = Math.min(length, out.length);
        System.arraycopy(out, 0, buffer, 0, n);
        out = Arrays.copyOfRange(out, n, out.length);
        return n;
    }

    private void answer(byte[] frame) {
        if (frame[0] == 0x7E) {
            record("data " + toHex(frame), "not answered");
            return;
        }
        String protocol;
        byte[] request;
        boolean crcOk;
        boolean seq = bluetooth && frame[0] == 1;
        int n = frame.length - (seq ? 1 : 0);
        int crc = crc16(frame, n - 2);
        if (frame[0] == 1 || frame[0] == 2) {
            protocol = frame[0] == 1 ? "3000" : "v4";
            crcOk = n >= (frame[0] == 1 ? 5 : 7) && (frame[n - 2] & 0xFF) == (crc & 0xFF) && (frame[n - 1] & 0xFF) == crc >> 8;
            request = frame[0] == 1 ? concat(new byte[] {frame[1]}, Arrays.copyOfRange(frame, 3, n - 2))
                                    : Arrays.copyOfRange(frame, 4, Math.max(4, n - 2));
        } else {
            protocol = "legic";
            crcOk = n >= 4 && (frame[n - 2] & 0xFF) == crc >> 8 && (frame[n - 1] & 0xFF) == (crc & 0xFF);
            request = Arrays.copyOfRange(frame, 1, Math.max(1, n - 2));
        }
        if (!crcOk) {
            record("bad frame " + toHex(frame), "not answered");
            return;
        }
        Rule best = null;
        for (Rule r : rules.values()) {
            if (r.protocol.equals(protocol) && startsWith(request, r.prefix)
                    && (best == null || r.prefix.length > best.prefix.length)) best = r;
        }
        byte[] result = {(byte) 0xFF};
        if (best != null) {
            result = best.answers.get(best.turn);
            best.turn = (best.turn + 1) % best.answers.size();
        }
        String asked = protocol + " " + toHex(request);
        if (result == null) {
            record(asked, "silent");
            return;
        }
        record(asked, toHex(result));
        byte res = result[0];
        byte[] data = Arrays.copyOfRange(result, 1, result.length);
        byte[] reply;
        if (protocol.equals("3000")) {
            reply = concat(new byte[] {1, res, (byte) data.length}, data);
        } else if (protocol.equals("v4")) {
            int len = data.length + 3;
            reply = concat(new byte[] {2, frame[1], (byte) (len >> 8), (byte) len, res}, data);
        } else {
            reply = concat(new byte[] {(byte) (data.length + 4), frame[1], res}, data);
        }
        reply = Arrays.copyOf(reply, reply.length + 2);
        int c = crc16(reply, reply.length - 2);
        boolean highFirst = protocol.equals("legic");
        reply[reply.length - 2] = (byte) (highFirst ? c >> 8 : c);
        reply[reply.length - 1] = (byte) (highFirst ? c : c >> 8);
        send(seq ? concat(new byte[] {frame[n]}, reply) : reply);
    }

    private void send(byte[] bytes) {
        out = concat(out, bytes);
        notifyAll();
    }

    private void record(String request, String answer) {
        requests.add(request);
        if (log == null) return;
        try {
            Files.write(log, (request + " -> " + answer + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** CRC-16, reflected polynomial 0x8408, start 0xFFFF, over the first length bytes. */
    static int crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return crc;
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        return bytes.length >= prefix.length && Arrays.equals(Arrays.copyOf(bytes, prefix.length), prefix);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] hex(String text) {
        String digits = text.replaceAll("\\s+", "");
        byte[] r = new byte[digits.length() / 2];
        if (digits.length() % 2 != 0) throw new IllegalArgumentException("odd hex: " + text);
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", b));
        return sb.toString();
    }
}
