package com.obrovik.usdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obrovik.usdk.bean.FBInfo;
import com.obrovik.usdk.bean.RegionInfo;
import com.obrovik.usdk.io.bean.ResultBean;
import com.obrovik.usdk.io.packet.CMDPkg;
import com.obrovik.usdk.io.packet.DecryUtils;
import com.obrovik.usdk.io.packet.ScanHexDataParser;
import com.obrovik.usdk.rfid.util.FBCalculationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The grip frame layer and the region table the RFID jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RfidRulesTest {
    private static final String TAG_FRAME =
            "110100000000010200F39F157E11000000" + "10C8000000E28011700000020A1B2C3D4E";

    @Test
    public void framesAreBuiltAndReassembled() {
        DecryUtils.setClearFiled();
        // A command the SDK sends (length and CRC little-endian) reads back as the same command.
        ResultBean sent = DecryUtils.parseProtocolData(false, CMDPkg.GetCMD("VERSON?"));
        assertEquals("03", sent.type);
        assertTrue(sent.res03.endsWith("VERSON?"));

        // A frame split over two chunks waits for its second half.
        assertNull(DecryUtils.parseProtocolData(false, TAG_FRAME.substring(0, 20)));
        ResultBean tag = DecryUtils.parseProtocolData(false, TAG_FRAME.substring(20));
        assertEquals("02", tag.type);
        assertEquals("E28011700000020A1B2C3D4E", tag.tagList.get(0).epc);
        assertEquals(0xC8, tag.tagList.get(0).rssi);

        // Two frames in one chunk: the second is handed back to be parsed next; noise before a
        // frame mark is dropped.
        ResultBean first = DecryUtils.parseProtocolData(false, "0000" + CMDPkg.GetCMD("RFDSTOPIVT!") + TAG_FRAME);
        assertEquals("03", first.type);
        assertEquals(TAG_FRAME, first.remainingContent);
    }

    @Test
    public void aFrameWithAnOverlongLengthDoesNotStallTheStream() {
        DecryUtils.setClearFiled();
        // Its length field (0x40000000, little-endian) doubled overflows; the frame is dropped.
        assertNull(DecryUtils.parseProtocolData(false, "1101000000000103000000000000000040"));
        ResultBean next = DecryUtils.parseProtocolData(false, CMDPkg.GetCMD("VERSON?"));
        assertEquals("03", next.type);
        assertTrue(next.res03.endsWith("VERSON?"));
    }

    @Test
    public void aScannedBarcodeKeepsItsBytes() {
        // a space and a Cyrillic Er in UTF-8 are 20 D0 A0, whose digits hold "0D0A" across the bytes
        assertArrayEquals(new byte[]{0x20, (byte) 0xD0, (byte) 0xA0}, new ScanHexDataParser().parse("FF20D0A0FF").get(0));
        // a CR LF pair itself is dropped
        assertArrayEquals(new byte[]{0x41, 0x42}, new ScanHexDataParser().parse("FF410D0A42FF").get(0));
    }

    @Test
    public void countriesMapToTheirBands() {
        RegionInfo germany = FBCalculationUtils.readLine(FBCalculationUtils.GetRegionInformation("GER"));
        assertEquals(9, germany.region_enum);
        FBInfo eu = FBCalculationUtils.getfb(germany.region_enum);
        assertEquals(865.7, eu.minFreq, 0.001);
        assertEquals(867.5, eu.maxFreq, 0.001);
        assertEquals(3, eu.maxfre);
        assertEquals(2, FBCalculationUtils.GetFrequencyBand().get("USA").intValue());
        assertNull(FBCalculationUtils.GetRegionInformation("XYZ"));
        assertNull(FBCalculationUtils.getfb(99));
    }
}
