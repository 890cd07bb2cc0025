/*
 * Stand-in for Honeywell's AIDC SDK BarcodeReader (vendor, not served). A software trigger takes
 * the next line of the scan input file named by the system property "honeywell.scan.file" and
 * reports it as a read; with no input left it reports a failed read.
 */
package com.honeywell.aidc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeReader {
    public static final String SCAN_FILE_PROPERTY = "honeywell.scan.file";
    private static int linesTaken;

    private final List<BarcodeListener> barcodeListeners = new ArrayList<>();
    private final List<TriggerListener> triggerListeners = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private boolean claimed;
    private boolean closed;

    BarcodeReader() {
    }

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException {
        if (name == null || name.isEmpty()) throw new UnsupportedPropertyException(name);
        properties.put(name, value);
    }

    /** Sets several properties at once; unnamed entries are skipped (callers don't handle a refusal here). */
    public void setProperties(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey() != null && !e.getKey().isEmpty()) properties.put(e.getKey(), e.getValue());
        }
    }

    public void claim() throws ScannerUnavailableException {
        if (closed) throw new ScannerUnavailableException();
        claimed = true;
    }

    public void release() {
        claimed = false;
    }

    public void close() {
        claimed = false;
        closed = true;
    }

    public void softwareTrigger(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        if (closed) throw new ScannerUnavailableException();
        if (!claimed) throw new ScannerNotClaimedException();
        for (TriggerListener l : new ArrayList<>(triggerListeners)) {
            l.onTriggerEvent(new TriggerStateChangeEvent(this, on));
        }
        if (!on) {
            return;
        }
        String data = nextInput();
        for (BarcodeListener l : new ArrayList<>(barcodeListeners)) {
            if (data != null) {
                l.onBarcodeEvent(new BarcodeReadEvent(this, data));
            } else {
                l.onFailureEvent(new BarcodeFailureEvent(this));
            }
        }
    }

    private static synchronized String nextInput() {
        String file = System.getProperty(SCAN_FILE_PROPERTY);
        if (file == null) {
            return null;
        }
        try {
            List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
            if (linesTaken >= lines.size()) {
                return null;
            }
            return lines.get(linesTaken++);
        } catch (IOException e) {
            return null;
        }
    }
}
