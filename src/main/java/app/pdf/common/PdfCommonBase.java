/*
 * Abstract base adopting PDFBox's COSObjectable and leaving its method to subclasses.
 */
package app.pdf.common;

public abstract class PdfCommonBase implements com.tom_roush.pdfbox.pdmodel.common.COSObjectable {
}
