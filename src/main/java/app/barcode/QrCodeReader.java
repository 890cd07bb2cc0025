/*
 * Reads a QR code from a binarized image and returns its text, raw bytes, corner points and
 * metadata. Without the PURE_BARCODE hint, a Detector finds and samples the code and the Decoder
 * reads the sampled grid. With the hint, the image is taken to hold only an upright, unskewed
 * code. The grid is then rebuilt by estimating the module size from the top-left finder pattern
 * and sampling one pixel per module. Both paths produce the same Result; byte segments and error
 * correction level are attached only when the decoder reports them.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

import java.util.List;
import java.util.Map;

/**
 * Reader for QR Codes. This class attempts to decode a QR Code from an image.
 */
public final class QrCodeReader implements Reader {

  /**
   * Shared empty array returned as the result points in pure-barcode mode, where no corner
   * locations are computed.
   */
  public static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  public final Decoder decoder = new Decoder();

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
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    // Passing null hints always takes the detector path, since the pure-barcode branch needs the
    // PURE_BARCODE key present.
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map hints)
          throws NotFoundException, ChecksumException, FormatException {
    DecoderResult result;
    ResultPoint[] points;
    // Only the presence of the PURE_BARCODE key matters here; its mapped value is never read.
    if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      BitMatrix bits = image.getBlackMatrix();
      Detector detector = new Detector(bits);
      DetectorResult detectorResult = detector.detect(hints);
      result = decoder.decode(detectorResult.getBits(), hints);
      points = detectorResult.getPoints();
    } else {
      BitMatrix bits = image.getBlackMatrix();
      int[] leftTopBlack = bits.getTopLeftOnBit();
      int[] rightBottomBlack = bits.getBottomRightOnBit();
      if (leftTopBlack == null || rightBottomBlack == null) {
        throw NotFoundException.getNotFoundInstance();
      }

      // Must run after the null check above, because it indexes leftTopBlack directly.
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

      // For example, left 10 and right 93 with a module size of 4.0 give round(84 / 4.0) = 21
      // modules per side, the smallest QR grid.
      int matrixWidth = Math.round((right - left + 1) / moduleSize);
      int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
      if (matrixWidth <= 0 || matrixHeight <= 0) {
        throw NotFoundException.getNotFoundInstance();
      }
      if (matrixHeight != matrixWidth) {
        // The module grid must be square
        throw NotFoundException.getNotFoundInstance();
      }

      // Shifting by half a module makes each sample land near a module's centre. With module size
      // 4.0 the shift is 2, so column 0 is read at pixel 12 and column 20 at 12 + 80 = 92.
      int nudge = (int) (moduleSize / 2.0f);
      top += nudge;
      left += nudge;

      BitMatrix bits2 = new BitMatrix(matrixWidth, matrixHeight);
      for (int y = 0; y < matrixHeight; y++) {
        int iOffset = top + (int) (y * moduleSize);
        for (int x = 0; x < matrixWidth; x++) {
          if (bits.get(left + (int) (x * moduleSize), iOffset)) {
            bits2.set(x, y);
          }
        }
      }

      result = decoder.decode(bits2, hints);
      points = NO_POINTS;
    }
    Result readerResult = new Result(result.getText(), result.getRawBytes(), points, BarcodeFormat.QR_CODE);
    List byteSegments = result.getByteSegments();
    // Metadata is added only for non-null values, so callers must allow these keys to be absent.
    if (byteSegments != null) {
      readerResult.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = result.getECLevel();
    if (ecLevel != null) {
      readerResult.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return readerResult;
  }

  /**
   * Walks diagonally from the top-left black pixel across the finder pattern, which runs black,
   * white, black, white, black over 7 modules. The fifth colour change is the first pixel past the
   * pattern, so the distance walked covers 7 modules. For example, 4-pixel modules stop the walk
   * 28 pixels in, giving 28 / 7.0 = 4.0. Reaching the image edge first means no complete pattern
   * was found and throws NotFoundException.
   */
  private static float moduleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
    int height = image.getHeight();
    int width = image.getWidth();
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
    if (x == width || y == height) {
      throw NotFoundException.getNotFoundInstance();
    }
    return (x - leftTopBlack[0]) / 7.0f;
  }

}
