/*
 * Reads only an image stream's header bytes to learn its format code and width, without decoding
 * pixels. parse takes the first two bytes from input and branches on them. Short headers are read
 * into a buffer and decoded inline with the static byte helpers. JPEG markers, the 64-byte header
 * of code 4, the chunked header of code 5 and PNM text headers each go to their own parse method.
 * Results land in the public fields, which parse resets first; input must be set beforehand and is
 * consumed as parsing goes.
 */
package com.renvorio.doforms.android.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Fast image size reader using file header
 */
public final class ImageSizeReader {
	/**
	 * Index into FORMAT_NAMES, or -1 when parse recognised no header.
	 */
	public int format;
	/**
	 * Pixel width from the header, reset to -1 by parse; some branches store it before their
	 * checks, so read it together with format.
	 */
	public int width;
	/**
	 * Bits of bitBuffer that readBits has not yet used; 0 makes the next call load a fresh byte,
	 * and bitBuffer keeps only those low bits.
	 */
	public int bitCount;
	public int bitBuffer;
	public InputStream input;
	
	/** Names of the format codes parse() sets (0 JPEG ... 11 SWF); -1 is an unknown format. */
	public static final String[] FORMAT_NAMES = new String[]{"JPEG", "GIF", "PNG", "BMP", "PCX", "IFF", "RAS", "PBM", "PGM", "PPM", "PSD", "SWF"};

	/**
	 * Texts from JPEG comment segments and PNM '#' lines, in stream order; null when there were
	 * none.
	 */
	public ArrayList comments;
	
	/**
	 * Runs after parse has consumed two bytes, so b[0..1] continue the tag, b[2..5] hold an unused
	 * length and b[6..9] a form type that must be one of two values. It then walks chunks with an
	 * 8-byte id-plus-length header, skipping each one. Odd lengths are rounded up, so a length of
	 * 21 skips 22 bytes. At chunk id 1112361028 it reads a big-endian width and height and a depth
	 * byte. A short read, a rejected value or end of stream gives false.
	 */
	public final boolean parseRiffHeader()
            throws IOException {
        final byte[] b = new byte[10];
        if (readBytes(10, b) != 10) {
            return false;
        }
        if (!matchBytes(b, new byte[]{0x52, 0x4d}, 2)) { // "FORM": "RM" after "FO"
            return false;
        }
        int fmt = ((b[6] & 0xFF) << 24) | ((b[7] & 0xFF) << 16)
                | ((b[8] & 0xFF) << 8) | (b[9] & 0xFF);
        if (fmt != 1229734477 && fmt != 1346522400) {
            return false;
        }
        while (readBytes(8, b) == 8) {
            int id = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16)
                    | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
            int len = ((b[4] & 0xFF) << 24) | ((b[5] & 0xFF) << 16)
                    | ((b[6] & 0xFF) << 8) | (b[7] & 0xFF);
            if ((len & 1) == 1) {
                ++len;
            }
            if (id == 1112361028) {
                if (readBytes(9, b) != 9) {
                    return false;
                }
                format = 5;
                width = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
                int height = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
                int bpp = b[8] & 0xFF;
                if ((width <= 0) || (height <= 0) || (bpp <= 0) || (bpp >= 33)) {
                    return false;
                }
                return true;
            }
            skipBytes(len);
        }

        return false;
    }
	/**
	 * Walks the segments after the start marker. Each step reads a 2-byte marker and a big-endian
	 * length that counts its own two bytes, hence the len - 2 skips. Marker 65504 is read and
	 * skipped, 65534 adds its text to comments, and 65472..65487 (except 65476 and 65480) yields
	 * the width and ends the walk. Other markers are skipped. A short read, or a marker whose high
	 * byte is not 0xFF, gives false.
	 */
	public final boolean parseJpegSegments()
            throws IOException
    {
        byte abyte0[] = new byte[12];
        do
        {
            if(readBytes(4, abyte0) != 4)
                return false;
            int seg_bytes = readShortBE(0, abyte0);
            int len = readShortBE(2, abyte0);
            if((seg_bytes & 0xFF00) != 0xff00)
                return false;
            if(seg_bytes == 65504)
            {
                if(len < 14)
                    return false;
                if(readBytes(12, abyte0) != 12)
                    return false;
                if(matchBytes(new byte[] {0x4a, 0x46, 0x49, 0x46, 0x00}, abyte0, 5)) // "JFIF\0"
                {
                    switch(abyte0[7])
                    {
                    case 1: 
                        readShortBE(8, abyte0);
                        readShortBE(10, abyte0);
                        break;

                    case 2: 
                        readShortBE(8, abyte0);
                        readShortBE(10, abyte0);
                        break;
                    }
                }
                // 12 bytes were read after the 2-byte length field, so len - 14 bytes remain; a
                // length of 16 skips 2.
                skipBytes(len - 14);
                continue;
            } else
            if(len > 2 && seg_bytes == 65534)
            {
                // A length of 10 leaves 8 bytes of text, decoded as ISO-8859-1 and trimmed.
                byte abyte1[] = new byte[len -= 2];
                if(readBytes(len, abyte1) != len)
                    return false;
                String comment = (new String(abyte1, "iso-8859-1")).trim();
                if(comments == null)
                    comments = new ArrayList();
                comments.add(comment);
                continue;
            } else
            if(seg_bytes >= 65472 && seg_bytes <= 65487 && seg_bytes != 65476 && seg_bytes != 65480)
            {
                if(readBytes(6, abyte0) != 6)
                    return false;
                format = 0;
                width = readShortBE(3, abyte0);
                readShortBE(1, abyte0);
                return true;
            }
            skipBytes(len - 2);
        } while(true);
    }
	/**
	 * Reads the 64 bytes after the two magic bytes. Byte 0 must be 1 and byte 1 is the bits per
	 * plane. Little-endian bounds minx, miny, maxx and maxy sit at 2..9, and byte 63 holds the
	 * plane count. Width includes both bounds, so minx 0 and maxx 639 give 640. Only 1 plane with
	 * 1, 2, 4 or 8 bits, or 3 planes with 8 bits, is accepted.
	 */
	public final boolean parseFixedHeader()
            throws IOException
    {
        byte abyte0[] = new byte[64];
        if(readInto(abyte0) != 64)
            return false;
        if(abyte0[0] != 1)
            return false;
        int minx = readShortLE(2, abyte0);
        int miny = readShortLE(4, abyte0);
        int maxx = readShortLE(6, abyte0);
        int maxy = readShortLE(8, abyte0);
        if(minx < 0 || maxx < minx || miny < 0 || maxy < miny)
            return false;
        width = maxx - minx + 1;
        int bpp = abyte0[1];
        int planes = abyte0[63];
        if(planes != 1 || bpp != 1 && bpp != 2 && bpp != 4 && bpp != 8)
            if(planes != 3 || bpp != 8)
                return false;
        readShortLE(10, abyte0);
        readShortLE(10, abyte0);
        format = 4;
        return true;
    }
	
	/**
	 * The argument is the digit after the leading letter, 1 to 6, and (format - 1) % 3 maps it to
	 * code 7, 8 or 9, so 1 and 4 both give 7. It reads lines up to each line feed, skips blank
	 * lines and collects '#' lines. The first other line gives width and height, e.g. "640 480".
	 * Code 7 stops there; 8 and 9 also need a following non-negative integer line.
	 */
	public final boolean parsePnmHeader(final int format) throws IOException
    {
        if(format < 1 || format > 6)
            return false;
        this.format = new int[] {
            7, 8, 9
        }[(format - 1) % 3];
        boolean gotSize = false;
        do
        {
            StringBuilder sb = new StringBuilder();
            boolean done = false;
            int nextByte;
            do
            {
            	nextByte = input.read();
            	if(done = (nextByte == -1 || nextByte == 10))
                    break;
            	sb.append((char)nextByte);
            } while(!done);
            String nextLine = sb.toString();
            nextLine = nextLine.trim();
            if(nextLine.length() < 1)
            {
                // end of stream reached before the header was complete
                if(nextByte == -1)
                    return false;
                continue;
            }
            if(nextLine.charAt(0) == '#')
            {
                if(nextLine.length() > 1)
                {
                    nextLine = nextLine.substring(1);
                    if(comments == null)
                        comments = new ArrayList();
                    comments.add(nextLine);
                }
                continue;
            }
            if(gotSize)
            {
                int bpp;
                try
                {
                    bpp = Integer.parseInt(nextLine);
                }
                catch(NumberFormatException e)
                {
                    return false;
                }
                if(bpp < 0)
                    return false;
                // i runs to 24, so any value from 0 up to (1 << 25) - 1 returns true, and larger
                // values leave the loop and return false.
                for(int i = 0; i < 25; i++)
                    if(bpp < 1 << i + 1)
                        return true;

                break;
            }
            int firstSpace = nextLine.indexOf(' ');
            if(firstSpace == -1)
                return false;
            String smaller = nextLine.substring(0, firstSpace);
            int lastSpace = nextLine.lastIndexOf(' ');
            if(lastSpace == -1)
                return false;
            String larger = nextLine.substring(lastSpace + 1);
            int iHeight;
            try
            {
                width = Integer.parseInt(smaller);
                iHeight = Integer.parseInt(larger);
            }
            catch(NumberFormatException e)
            {
                return false;
            }
            if(width < 1 || iHeight < 1)
                return false;
            if(this.format == 7)
                return true;
            gotSize = true;
        } while(true);
        return false;
    }

    /**
     * An IOException ends parsing silently, keeping whatever the branch had set. At end of stream
     * read() gives -1, which & 0xFF turns into 255, and no branch accepts 255 then 255, so an
     * empty stream leaves format and width at -1. Buffer offsets are two less than file offsets
     * because the magic bytes were already read.
     */
    public final void parse()
    {
        width = -1;
        format = -1;
        comments = null;
        try
        {
            byte[] buf;
            int magic1 = input.read() & 0xFF;
            int magic2 = input.read() & 0xFF;
            if(magic1 == 71 && magic2 == 73) {
	              buf = new byte[11];
	
	            if(readInto(buf) == 11 && (matchBytes(buf, new byte[] {0x46, 0x38, 0x37, 0x61}, 4 ) || matchBytes(buf, new byte[] {0x46, 0x38, 0x39, 0x61}, 4))) {
	                format = 1;
	                width = readShortLE(4, buf);
	                int height = readShortLE(6, buf);
	            }
	
	            return;
            } else
            if(magic1 == 137 && magic2 == 80) {
	            buf = new byte[27];
	            if(readInto(buf) == 27 && matchBytes(buf, new byte[] {0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a}, 6)){
	            	format = 2;
	                width = readIntBE(14, buf);
	                int height = readIntBE(18, buf);
	            }
	            return;
            } if(magic1 == 255 && magic2 == 216) {
            	parseJpegSegments();
            	return;
            }
            if(magic1 == 66 && magic2 == 77) {
	            buf = new byte[44];
	            if(readInto(buf) == 44) {
	                // Width and height are little-endian ints at offsets 16 and 20; format becomes
	                // 3 only if both are positive and the bit count is one of the listed values.
	                width = readIntLE(16, buf);
	                int height = readIntLE(20, buf);
	
	                if((width < 1 || height < 1)) {
	                    return;
	                }
	                int bpp = readShortLE(26, buf);
	                if(bpp != 1 && bpp != 4 && bpp != 8 && bpp != 16 && bpp != 24 && bpp != 32)
	                    return;
	                int compression = readIntLE(36, buf);
	                int bitmapsize = readIntLE(40, buf);
	
	                format = 3;
	            }
	            return;
            } if(magic1 == 10 && magic2 < 6) {
            	parseFixedHeader();
            	return;
            }
            if(magic1 == 70 && magic2 == 79) {
            	parseRiffHeader();
            	return;
            } if(magic1 == 89 && magic2 == 166) {
	            buf = new byte[14];
	            if(readInto(buf) == 14 && matchBytes(buf, new byte[] {0x6a, (byte) 0x95}, 2)) {
	                format = 6;
	                width = readIntBE(2, buf);
	                int height = readIntBE(6, buf);
	                int depth = readIntBE(10, buf);
	            }
	            return;
            } if(magic1 == 80 && (magic2 >= 49 && magic2 <= 54)) {
                parsePnmHeader(magic2 - 48);
                return;
            }
            if(magic1 == 56 && magic2 == 66) {
	            buf = new byte[24];
	            if(readInto(buf) == 24 && matchBytes(buf, new byte[] {0x50, 0x53}, 2)) {
	                format = 10;
	                width = readIntBE(16, buf);
	                int height = readIntBE(12, buf);
	                int nlayers = readShortBE(10, buf);
	                int version = readShortBE(20, buf);
	            }
            	return;
            } if(magic1 != 70 || magic2 != 87)
            	return;
            buf = new byte[6];
            if(readInto(buf) == 6) {
                format = 11;
                int nbits = (int)readBits(5);
                int xmin = readSignedBits(nbits);
                int xmax = readSignedBits(nbits);
                int  ymin = readSignedBits(nbits);
                int ymax = readSignedBits(nbits);
                // Integer division, so xmax 2000 gives a width of 100.
                width = xmax / 20;
            }
        }
        catch(IOException e) { }
    }
	public static int readShortBE(final int offset, byte[] buffer) {
        return ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
    }
    public static int readIntLE(final int offset, byte[] buffer){
        return ((buffer[offset + 3] & 0xFF) << 24) | ((buffer[offset + 2] & 0xFF) << 16)
                | ((buffer[offset + 1] & 0xFF) << 8) | (buffer[offset] & 0xFF);
    }
    public static int readShortLE(final int offset, byte[] buffer) {
        return ((buffer[offset] & 0xFF)) | ((buffer[offset + 1] & 0xFF) << 8);
    }
    public static int readIntBE(final int offset, byte[] buffer) {
        return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
    }
	/**
	 * True when the first num bytes of both arrays match; num of 0 or less gives true without
	 * reading either array.
	 */
	public static boolean matchBytes(byte buffer1[], byte buffer2[], int num) {
        int i = 0;
        int i1 = 0;
        do
        {
            if(num <= 0)
                break;
            byte b1 = buffer1[i++];
            byte b2 = buffer2[i1++];
            if(b1 != b2)
                return false;
            num--;
        } while(true);
        return true;
    }

	/**
	 * One read call, which may return fewer than num bytes or -1; callers treat any other count as
	 * failure.
	 */
	public final int readBytes(int num, byte buffer[])
	            throws IOException
	{
	        return input.read(buffer, 0, num);
    }
	
	public final int readInto(byte buffer[])
            throws IOException
    {
        return input.read(buffer);
    }
	
	/**
	 * Sign-extends an n-bit field: for n 5, the value 16 has bit 4 set, so the higher bits are
	 * filled and the result is -16.
	 */
	public final int readSignedBits(int n)
            throws IOException
    {
        long i = readBits(n);
        long m = 1L << n - 1;
        if((i & m) != 0L)
            i |= -1L << n;
        return (int)i;
    }

    /**
     * Returns n bits, most significant first, across byte boundaries. Example: from a fresh byte
     * with n 5, shift is -3, so the top 5 bits are returned. bitCount becomes 3, and the mask 255
     * >> 5 keeps the 3 low bits for the next call.
     */
    public final long readBits(int n)
            throws IOException
    {
        if(n == 0)
            return 0L;
        long ret = 0L;
        if(bitCount == 0)
        {
            bitBuffer = input.read();
            bitCount = 8;
        }
        int shift;
        while((shift = n - bitCount) > 0) 
        {
            ret |= (long)(bitBuffer << shift);
            n -= bitCount;
            bitBuffer = input.read();
            bitCount = 8;
        }
        ret |= bitBuffer >> -shift;
        bitCount -= n;
        bitBuffer &= 255 >> 8 - bitCount;
        return ret;
    }
    
    /**
     * skip may move fewer bytes than asked or none; on 0, one read tells end of stream, which
     * stops the loop, apart from a byte that counts as skipped.
     */
    public final void skipBytes(int amount)
            throws IOException
    {
        while(amount > 0) 
        {
            long n = input.skip(amount);
            if(n > 0L)
                amount -= n;
            else if(input.read() == -1)
                return; // end of stream, nothing left to skip
            else
                amount--;
        }
    }
}
