/* Stand-in for the label printer SDK's Paper (vendor SDK, not served): a label size in mm and in printer dots. */
package com.obvovan.ptouch.sdk;

public class Paper {
    public int mPaperId;
    public String mPaperName;
    public String mPaperNameInch;
    public float mPaperWidth;
    public float mPaperHeight;
    public int mPaperWidthDot;
    public int mPaperHeightDot;
    public int mImageAreaWidthDot;
    public int mImageAreaHeightDot;
    public int mPhysicalOffsetXDot;
    public int mPhysicalOffsetYDot;
    public float mLabelWidth;
    public float mLabelLength;
    public int mLabelType;
    public int mPinOffsetLeft;
    public int mPinOffsetRight;

    /** A label of widthMm x lengthMm (length 0 = continuous roll) at dpi dots per inch. */
    public static Paper of(float widthMm, float lengthMm, int dpi) {
        Paper p = new Paper();
        p.mPaperWidth = p.mLabelWidth = widthMm;
        p.mPaperHeight = p.mLabelLength = lengthMm;
        p.mPaperWidthDot = p.mImageAreaWidthDot = Math.round(widthMm * dpi / 25.4f);
        p.mPaperHeightDot = p.mImageAreaHeightDot = Math.round(lengthMm * dpi / 25.4f);
        p.mLabelType = lengthMm > 0 ? 1 : 0;
        p.mPaperName = Math.round(widthMm) + "mm" + (lengthMm > 0 ? " x " + Math.round(lengthMm) + "mm" : "");
        p.mPaperNameInch = String.format(java.util.Locale.US, "%.2f\"", widthMm / 25.4f)
                + (lengthMm > 0 ? String.format(java.util.Locale.US, " x %.2f\"", lengthMm / 25.4f) : "");
        return p;
    }
}
