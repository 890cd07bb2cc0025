package com.rfid.transpacket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the RFID reader stand-ins (the royalRay library here and the grip's serial port): the
 * tags "in the field", as the user gives them. They are read at each inventory from the system
 * property {@code rfid.tags} (entries separated by ';') or, when that is unset, from the file
 * named by {@code rfid.tags.file} (one entry a line). An entry is {@code EPC[,RSSI[,DATA]]}: EPC and
 * DATA in hex, RSSI the raw byte the reader reports (0..255, default 200, i.e. -56 dBm).
 */
public final class TagSource {
    public static final String PROP_TAGS = "rfid.tags";
    public static final String PROP_FILE = "rfid.tags.file";

    private TagSource() {
    }

    public static List<ReadTag> read() {
        List<ReadTag> tags = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        String inline = System.getProperty(PROP_TAGS);
        String file = System.getProperty(PROP_FILE);
        if (inline != null) {
            for (String e : inline.split(";")) {
                entries.add(e);
            }
        } else if (file != null) {
            try {
                entries.addAll(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
            } catch (IOException e) {
                return tags;
            }
        }
        for (String entry : entries) {
            String[] f = entry.trim().split("\\s*,\\s*");
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            ReadTag t = new ReadTag();
            t.epcId = f[0].toUpperCase();
            t.rssi = f.length > 1 ? Integer.parseInt(f[1]) : 200;
            t.memId = f.length > 2 ? f[2].toUpperCase() : "";
            t.antId = 1;
            tags.add(t);
        }
        return tags;
    }
}
