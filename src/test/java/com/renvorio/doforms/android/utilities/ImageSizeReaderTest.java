package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;

/** The image type and width come from the file header alone (ImageWidget keeps JPEGs by it). */
public class ImageSizeReaderTest {

    private static ImageSizeReader read(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        ImageSizeReader reader = new ImageSizeReader();
        reader.input = new ByteArrayInputStream(data);
        reader.parse();
        return reader;
    }

    @Test
    public void jfifJpegIsReadPastItsApp0Segment() {
        ImageSizeReader r = read(0xFF, 0xD8,
                0xFF, 0xE0, 0x00, 0x10, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0, // APP0 (JFIF)
                0xFF, 0xC0, 0x00, 0x11, 8, 0x01, 0xE0, 0x02, 0x80, 3); // SOF0: 480 high, 640 wide
        assertEquals(0, r.format);
        assertEquals("JPEG", ImageSizeReader.FORMAT_NAMES[r.format]);
        assertEquals(640, r.width);
    }

    @Test
    public void pngAndGifByTheirSignatures() {
        ImageSizeReader png = read(0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A,
                0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 1, 0x2C, 0, 0, 0, 0x64, 8, 2, 0, 0, 0);
        assertEquals("PNG", ImageSizeReader.FORMAT_NAMES[png.format]);
        assertEquals(300, png.width);

        ImageSizeReader gif = read('G', 'I', 'F', '8', '9', 'a', 0x20, 0x01, 0x10, 0x00, 0, 0, 0);
        assertEquals("GIF", ImageSizeReader.FORMAT_NAMES[gif.format]);
        assertEquals(288, gif.width);
    }

    @Test
    public void aWrongSignatureLeavesTheFormatUnknown() {
        // PNG's first two bytes but not the rest of its signature
        ImageSizeReader r = read(0x89, 'P', 'X', 'X', 0, 0, 0, 0,
                0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 1, 0x2C, 0, 0, 0, 0x64, 8, 2, 0, 0, 0);
        assertEquals(-1, r.format);
    }
}
