/*
 * Stand-in for the built-in receipt printer service (vendor app, not served). There is no print
 * head here: what it is given is appended, as text, to receipt_printer.txt in the app's files
 * folder (barcodes and images as a bracketed line, raw ESC/POS bytes as hex). There is no PSAM
 * card reader: the PSAM calls answer code -1 with no data.
 */
package recieptservice.com.recieptservice.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import recieptservice.com.recieptservice.PrinterInterface;
import recieptservice.com.recieptservice.PsamCallback;

public class PrinterService extends Service {
    public static final String OUTPUT = "receipt_printer.txt";

    private final PrinterInterface.Stub binder = new PrinterInterface.Stub() {
        @Override
        public void setTextSize(float size) {
        }

        @Override
        public void printTableText(String[] text, int[] colsWidth, int[] colsAlign) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < text.length; i++) {
                int width = colsWidth != null && i < colsWidth.length ? colsWidth[i] : text[i].length();
                line.append(String.format("%-" + Math.max(1, width) + "s", text[i]));
            }
            write(line.append('\n').toString());
        }

        @Override
        public void setLineHeight(float lineHeight) {
        }

        @Override
        public void setTextBold(boolean bold) {
        }

        @Override
        public void setTextDoubleWidth(boolean doubleWidth) {
        }

        @Override
        public void setTextDoubleHeight(boolean doubleHeight) {
        }

        @Override
        public void setAlignment(int alignment) {
        }

        @Override
        public void setCode(String code) {
        }

        @Override
        public void setDark(int darkness) {
        }

        @Override
        public void printText(String text) {
            write(text);
        }

        @Override
        public void activatePSAMCard(int cardNo, PsamCallback callback) {
            noCard(callback);
        }

        @Override
        public void checkPSAMCard(int cardNo, PsamCallback callback) {
            noCard(callback);
        }

        @Override
        public void deactivatePSAMCard(int cardNo, PsamCallback callback) {
            noCard(callback);
        }

        @Override
        public void transmitPSAMCard(int cardNo, byte[] data, PsamCallback callback) {
            noCard(callback);
        }

        @Override
        public void printQRCode(String data, int moduleSize, int errorLevel) {
            write("[QR " + data + "]\n");
        }

        @Override
        public void print128BarCode(String data, int type, int height, int width) {
            write("[CODE128 " + data + "]\n");
        }

        @Override
        public void printBarCode(String data, int codeType, int moduleSize, int symbology) {
            write("[BARCODE " + symbology + " " + data + "]\n");
        }

        @Override
        public void printPDF417Code(String data, int moduleSize, int errorLevel) {
            write("[PDF417 " + data + "]\n");
        }

        @Override
        public void printBitmap(Bitmap bitmap) {
            write("[IMAGE " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]\n");
        }

        @Override
        public void nextLine(int lines) {
            write("\n".repeat(Math.max(0, lines)));
        }

        @Override
        public void printEpson(byte[] data) {
            StringBuilder hex = new StringBuilder("[ESC/POS");
            for (byte b : data) {
                hex.append(String.format(" %02x", b));
            }
            write(hex.append("]\n").toString());
        }
    };

    private static void noCard(PsamCallback callback) {
        if (callback != null) {
            callback.onResult(-1, new byte[0]);
        }
    }

    private synchronized void write(String text) {
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), OUTPUT), true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            android.util.Log.e("PrinterService", "cannot write " + OUTPUT, e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
