package com.android.hw;

import com.rfid.transpacket.ReadTag;
import com.rfid.transpacket.TagSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

/**
 * Stand-in for the device maker's JNI serial port (libhwSerial; not available). Its other end
 * acts as the grip's RFID module speaking the grip frame protocol (0x11 header, op code, CRC-32
 * and length little-endian, payload):
 * <ul>
 * <li>each command frame is answered with a reply frame (op 03) holding the command text and
 * "OK": a set command ("XXX!args") keeps its arguments, a query ("XXX?") answers with what the
 * set command last gave (VERSON? with the system property {@code rfid.grip.version}, default
 * 1.0);</li>
 * <li>RFDSTARTIVT! (inventory) and RFDSTIVT! (single inventory) then send one tag frame (op 02)
 * per tag of {@link TagSource}, what the user gave; RFDSTOPIVT! ends the inventory.</li>
 * </ul>
 * Reads block until the module sends something.
 */
public class SerialPort {
    private static final String PREFIX = "00000000000000000101";
    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    private final Map<String, String> values = new HashMap<>();
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private volatile boolean closed;
    private volatile Thread inventory;

    private final InputStream input = new InputStream() {
        private byte[] pending = new byte[0];
        private int pos;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (pos >= pending.length) {
                if (closed) {
                    throw new IOException("closed");
                }
                try {
                    pending = toHost.take();
                    pos = 0;
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            int n = Math.min(len, pending.length - pos);
            System.arraycopy(pending, pos, b, off, n);
            pos += n;
            return n;
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            fromHost.write(b, off, len);
            handleFrames();
        }
    };

    public SerialPort(String path, int baudRate) {
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void close() {
        closed = true;
        inventory = null;
        toHost.offer(new byte[0]);
    }

    private void handleFrames() {
        byte[] buf = fromHost.toByteArray();
        int start = 0;
        while (true) {
            while (start < buf.length && buf[start] != 0x11) {
                start++;
            }
            if (buf.length - start < 17) {
                break;
            }
            int len = (buf[start + 13] & 0xFF) | (buf[start + 14] & 0xFF) << 8 | (buf[start + 15] & 0xFF) << 16
                    | (buf[start + 16] & 0xFF) << 24;
            if (len < 0 || buf.length - start - 17 < len) {
                break;
            }
            String payload = new String(buf, start + 17, len, StandardCharsets.ISO_8859_1);
            boolean command = buf[start + 6] == 0x01 && payload.length() >= 10;
            start += 17 + len;
            if (command) {
                answer(payload.substring(10));
            }
        }
        fromHost.reset();
        fromHost.write(buf, start, buf.length - start);
    }

    private void answer(String text) {
        int end = 0;
        while (end < text.length() && text.charAt(end) != '!' && text.charAt(end) != '?') {
            end++;
        }
        if (end == text.length()) {
            return;
        }
        String cmd = text.substring(0, end + 1);
        String name = text.substring(0, end);
        if (cmd.endsWith("!")) {
            values.put(name, text.substring(end + 1));
            send("03", ascii(PREFIX, cmd + "OK"));
            if (cmd.equals("RFDSTARTIVT!") || cmd.equals("RFDSTIVT!")) {
                startInventory();
            } else if (cmd.equals("RFDSTOPIVT!")) {
                inventory = null;
            }
        } else {
            String value = values.get(name);
            if (value == null && name.equals("VERSON")) {
                value = System.getProperty("rfid.grip.version", "1.0");
            }
            send("03", ascii(PREFIX, cmd + "OK" + (value == null ? "" : value)));
        }
    }

    private void startInventory() {
        final List<ReadTag> tags = TagSource.read();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                for (ReadTag tag : tags) {
                    if (inventory != Thread.currentThread()) {
                        return;
                    }
                    String record = hex2(tag.rssi) + "000000" + tag.epcId;
                    send("02", hex2(record.length() / 2) + record);
                }
            }
        }, "grip-inventory");
        inventory = t;
        t.start();
    }

    private static String ascii(String prefixHex, String text) {
        StringBuilder sb = new StringBuilder(prefixHex);
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            sb.append(hex2(b & 0xFF));
        }
        return sb.toString();
    }

    private static String hex2(int v) {
        return String.format("%02X", v & 0xFF);
    }

    /** Sends one whole frame with the op code and the payload (hex). */
    private void send(String op, String payloadHex) {
        byte[] payload = new byte[payloadHex.length() / 2];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) Integer.parseInt(payloadHex.substring(2 * i, 2 * i + 2), 16);
        }
        CRC32 crc = new CRC32();
        crc.update(payload);
        long c = crc.getValue();
        byte[] frame = new byte[17 + payload.length];
        frame[0] = 0x11;
        frame[1] = 0x01;
        frame[6] = 0x01;
        frame[7] = (byte) Integer.parseInt(op, 16);
        for (int i = 0; i < 4; i++) {
            frame[9 + i] = (byte) (c >> (8 * i));
            frame[13 + i] = (byte) (payload.length >> (8 * i));
        }
        System.arraycopy(payload, 0, frame, 17, payload.length);
        toHost.offer(frame);
    }
}
