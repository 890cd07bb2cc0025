package com.renvorio.doforms.android.tablet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.elrovex.form.api.FormEntryController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.renvorio.doforms.android.TestSupport;
import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

import paths.StoragePaths;

/**
 * The form screen's print export: a page exported as an image goes into an A4 PDF (through the
 * pdfbox-android stand-in), which Apache PDFBox reads back with that image on its page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
public class FormPdfExportTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Visit</h:title><model><instance><data id='visit'><note/></data></instance>"
            + "<bind nodeset='/data/note' type='string'/></model></h:head>"
            + "<h:body><input ref='/data/note'><label>Note</label></input></h:body></h:html>";

    @Test
    public void printedPageIsExportedAsPdfAndReadBack() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        FormEntryTabletActivity screen = TestSupport.openForm("visit", FORM);
        FormEntryController fc = FormEntryActivity.mFormEntryController;
        assertNotNull("form loaded", fc);
        fc.stepToNextEvent();
        // the prompt being printed, as startPrint keeps it
        screen.currentPrompt = fc.getModel().getQuestionPrompt(fc.getModel().getCurrentIndex());

        // the page as exportFormViewToBitmaps leaves it: a JPEG file
        File pageImage = new File(StoragePaths.appPath, "page_1.jpg");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "jpg", pageImage);
        Vector<String> files = new Vector<>();
        files.add(pageImage.getAbsolutePath());
        screen.printCopies = 1;
        String pdf = screen.createPdfFromFiles(files);

        assertEquals(new File(StoragePaths.appPath, "visit_Page_1.pdf").getAbsolutePath(), new File(pdf).getAbsolutePath());
        assertFalse("the page image is removed once in the PDF", pageImage.exists());
        try (PDDocument doc = PDDocument.load(new File(pdf))) {
            assertEquals(1, doc.getNumberOfPages());
            PDPage page = doc.getPage(0);
            assertEquals(595f, page.getMediaBox().getWidth(), 0.01f);
            assertEquals(842f, page.getMediaBox().getHeight(), 0.01f);
            boolean found = false;
            for (COSName name : page.getResources().getXObjectNames()) {
                PDImageXObject img = (PDImageXObject) page.getResources().getXObject(name);
                found |= img.getWidth() == 400 && img.getHeight() == 200;
            }
            assertTrue("the page image is drawn on the PDF page", found);
        }
    }
}
