/*
 * Stand-in for the Zebra Link-OS SDK's ZebraPrinter (not served): prints an image as a ZPL ^GFA
 * graphic (1 bit a dot, dark pixels print) over its connection.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageI;
import java.nio.charset.StandardCharsets;

public class ZebraPrinter implements GraphicsUtil {
    private final Connection connection;

    ZebraPrinter(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void printImage(ZebraImageI image, int x, int y, int width, int height, boolean insideFormat)
            throws ConnectionException {
        int w = width > 0 ? width : image.getWidth();
        int h = height > 0 ? height : image.getHeight();
        int bytesPerRow = (w + 7) / 8;
        StringBuilder hex = new StringBuilder(bytesPerRow * h * 2);
        for (int row = 0; row < h; row++) {
            int sy = row * image.getHeight() / h;
            for (int b = 0; b < bytesPerRow; b++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int col = b * 8 + i;
                    if (col < w && isDark(image.getPixel(col * image.getWidth() / w, sy))) {
                        bits |= 0x80 >> i;
                    }
                }
                hex.append(Character.forDigit(bits >> 4, 16)).append(Character.forDigit(bits & 15, 16));
            }
        }
        int total = bytesPerRow * h;
        String zpl = "^FO" + x + "," + y + "^GFA," + total + "," + total + "," + bytesPerRow + ","
                + hex.toString().toUpperCase() + "^FS";
        if (!insideFormat) {
            zpl = "^XA" + zpl + "^XZ";
        }
        connection.write(zpl.getBytes(StandardCharsets.US_ASCII));
    }

    private static boolean isDark(int argb) {
        int alpha = (argb >>> 24) & 0xff;
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        return alpha >= 128 && (r * 299 + g * 587 + b * 114) / 1000 < 128;
    }
}
