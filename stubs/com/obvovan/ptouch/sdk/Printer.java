/*
 * Stand-in for the label printer SDK's Printer (vendor SDK, not served). Sends the bytes of each
 * job to the printer the settings name: port NET is a TCP connection to ipAddress:9100 (e.g. a
 * listener on 127.0.0.1), FILE appends to the file named by macAddress; there is no Bluetooth
 * here. Templates sent with transferTemplate are kept in "templates.txt" in workPath.
 */
package com.obvovan.ptouch.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

public class Printer {
    public static final int RAW_PORT = 9100;
    private PrinterInfo info = new PrinterInfo();
    private File workPath;

    public void setPrinterInfo(PrinterInfo printerInfo) {
        info = printerInfo;
    }

    public PrinterInfo getPrinterInfo() {
        return info;
    }

    public void setWorkPath(File dir) {
        workPath = dir;
    }

    /** The label loaded, from the size set for the printer; null when none is set. */
    public Paper getPaper() {
        if (info.paperWidthMm <= 0) {
            return null;
        }
        return Paper.of(info.paperWidthMm, info.paperLengthMm, info.dpi);
    }

    public PrinterStatus printFile(String path) {
        File f = new File(path);
        if (!f.isFile()) {
            return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND);
        }
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            return send(data);
        } catch (IOException e) {
            return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND);
        }
    }

    public PrinterStatus send(byte[] data) {
        for (int copy = 0; copy < Math.max(1, info.numberOfCopies); copy++) {
            try (OutputStream out = open()) {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR);
            }
        }
        return new PrinterStatus();
    }

    private OutputStream open() throws IOException {
        switch (info.port) {
            case NET: {
                if (info.ipAddress == null || info.ipAddress.isEmpty()) throw new IOException("no printer address");
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(info.ipAddress, RAW_PORT), 5000);
                OutputStream raw = socket.getOutputStream();
                return new java.io.FilterOutputStream(raw) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        socket.close();
                    }
                };
            }
            case FILE:
                if (info.macAddress == null || info.macAddress.isEmpty()) throw new IOException("no output file");
                return new FileOutputStream(info.macAddress, true);
            default:
                throw new IOException("no Bluetooth printer here");
        }
    }

    public PrinterStatus transferTemplate(String path) {
        PrinterStatus status = printFile(path);
        if (status.errorCode == PrinterInfo.ErrorCode.ERROR_NONE) {
            try {
                File f = new File(path);
                CRC32 crc = new CRC32();
                crc.update(Files.readAllBytes(f.toPath()));
                String line = templateKey(f.getName()) + "\t" + f.getName() + "\t" + f.length() + "\t" + crc.getValue()
                        + "\t" + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()) + "\n";
                Files.write(templates().toPath(), line.getBytes(StandardCharsets.UTF_8),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (IOException e) {
                return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR);
            }
        }
        return status;
    }

    /** The templates sent to this printer; ERROR_TEMPLATE_NOT_EXIST in status when there are none. */
    public List<TemplateInfo> getTemplateList(PrinterStatus status) {
        List<TemplateInfo> list = new ArrayList<>();
        File f = templates();
        try {
            if (f.isFile()) {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    String[] cols = line.split("\t");
                    if (cols.length == 5) {
                        TemplateInfo t = new TemplateInfo();
                        t.key = Integer.parseInt(cols[0]);
                        t.fileName = cols[1];
                        t.fileSize = Long.parseLong(cols[2]);
                        t.checksum = Long.parseLong(cols[3]);
                        t.modifiedDate = cols[4];
                        list.add(t);
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
            return list;
        }
        status.errorCode = list.isEmpty() ? PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST : PrinterInfo.ErrorCode.ERROR_NONE;
        return list;
    }

    /** A template's key: the number its file name starts with (e.g. "12_label.blf" = 12), else 0. */
    static int templateKey(String fileName) {
        int i = 0;
        while (i < fileName.length() && Character.isDigit(fileName.charAt(i))) i++;
        return i == 0 ? 0 : Integer.parseInt(fileName.substring(0, Math.min(i, 9)));
    }

    private File templates() {
        File dir = workPath != null ? workPath : new File(System.getProperty("java.io.tmpdir"));
        String who = (info.port == PrinterInfo.Port.NET ? info.ipAddress : info.macAddress);
        return new File(dir, "templates-" + String.valueOf(who).replaceAll("[^A-Za-z0-9.]", "_") + ".txt");
    }
}
