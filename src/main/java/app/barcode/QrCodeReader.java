package app.barcode;

import app.common.BitGrid;
import app.common.DecodedData;
import app.parcel.Config;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.b_2;
import com.google.zxing.e_2;
import com.google.zxing.qrcode.decoder.c_2;

import java.util.List;
import java.util.Map;

/**
 * Reader for QR Codes. This class attempts to decode a QR Code from an image.
 */
public final class QrCodeReader implements Reader {

  public static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  public final c_2 decoder = new c_2(0);

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * Locates and decodes a QR code in an image.
   *
   * @return the result holding the content encoded by the QR code
   */
  @Override
  public Result decode(Config image, Map hints)
          throws b_2, e_2, com.google.zxing.h_2 {
    DecodedData result;
    ResultPoint[] points;
    // Null hints or no PURE_BARCODE hint use the detector. Otherwise the image is sampled on a
    // straight grid between its outermost black pixels.
    if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      BitGrid bits = image.blackBits();
      com.google.zxing.qrcode.detector.c_2 detector = new com.google.zxing.qrcode.detector.c_2(bits);
      Config detectorResult = detector.b(hints);
      result = decoder.b((BitGrid) detectorResult.bits, hints);
      points = (ResultPoint[]) detectorResult.points;
    } else {
      BitGrid bits = image.blackBits();
      int[] leftTopBlack = bits.topLeftOnBit();
      int[] rightBottomBlack = bits.bottomRightOnBit();
      // Either corner being null means the image has no black pixel.
      if (leftTopBlack == null || rightBottomBlack == null) {
        throw com.google.zxing.h_2.a;
      }

      float moduleSize = moduleSize(leftTopBlack, bits);

      int top = leftTopBlack[1];
      int bottom = rightBottomBlack[1];
      int left = leftTopBlack[0];
      int right = rightBottomBlack[0];
      if (bottom - top != right - left) {
        // Special case, where bottom-right module wasn't black so we found something else in the last row
        // Assume it's a square, so use height as the width
        right = left + (bottom - top);
      }

      // Example: a region 210 px wide with 10 px modules gives round(21.0) = 21 modules.
      int matrixWidth = Math.round((right - left + 1) / moduleSize);
      int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
      if (matrixWidth <= 0 || matrixHeight <= 0) {
        throw com.google.zxing.h_2.a;
      }
      if (matrixHeight != matrixWidth) {
        // The module grid must be square
        throw com.google.zxing.h_2.a;
      }

      // Starting half a module in samples module centres, e.g. a 5 px nudge for 10 px modules.
      int nudge = (int) (moduleSize / 2.0f);
      top += nudge;
      left += nudge;

      BitGrid bits2 = new BitGrid(matrixWidth, matrixHeight);
      for (int y = 0; y < matrixHeight; y++) {
        // Row offsets are truncated per row, so rounding error does not accumulate.
        int iOffset = top + (int) (y * moduleSize);
        for (int x = 0; x < matrixWidth; x++) {
          if (bits.get(left + (int) (x * moduleSize), iOffset)) {
            bits2.set(x, y);
          }
        }
      }

      result = decoder.b(bits2, hints);
      // The pure path reports no corner points.
      points = NO_POINTS;
    }
    Result readerResult = new Result((String) result.text, result.rawBytes, points, BarcodeFormat.QR_CODE);
    List byteSegments = (List) result.byteSegments;
    if (byteSegments != null) {
      readerResult.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = (String) result.ecLevel;
    if (ecLevel != null) {
      readerResult.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return readerResult;
  }

  /**
   * Walks diagonally from the top-left black pixel through a finder pattern. Black 1, white 1,
   * black 3, white 1 and black 1 module give the fifth transition after 7 modules, e.g. 28 px / 7
   * = 4.0.
   */
  private static float moduleSize(int[] leftTopBlack, BitGrid image) throws com.google.zxing.h_2 {
    int height = image.height;
    int width = image.width;
    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    boolean inBlack = true;
    int transitions = 0;
    while (x < width && y < height) {
      if (inBlack != image.get(x, y)) {
        if (++transitions == 5) {
          break;
        }
        inBlack = !inBlack;
      }
      x++;
      y++;
    }
    // Reaching the image edge before the fifth transition means no complete finder pattern.
    if (x == width || y == height) {
      throw com.google.zxing.h_2.a;
    }
    return (x - leftTopBlack[0]) / 7.0f;
  }

}
