package org.raltalor.collect.android.tasks;

import android.os.AsyncTask;
import android.util.Log;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;

public final class FormLoaderTask extends AsyncTask {
    public String formPath;
    public final Hashtable bluetoothFieldMap = new Hashtable();
    public String deviceAddress = "";
    public String formTitle = "";
    public TreeElement currentElement = null;
    public final Vector<String> savedElements = new Vector();

    // Clears every answer whose file name carries the signature marker and restores the current index.
    public final boolean clearSignatureAllQuestions(String mediaFolderPath, FormEntryController fc) {
        Log.i("FormLoaderTask", "clearSignatureAllQuestions");
        FormEntryModel fem = fc.a;
        FormIndex globalStartIndex = fem.b;
        fc.e(FormIndex.createBeginningOfFormIndex());
        FormLoaderTask$10 condition = new FormLoaderTask$10(this);
        // Read again after the call above rather than reusing globalStartIndex, so the walk starts
        // from the index that call leaves.
        FormIndex memoryIndex = fem.b;
        boolean mSignatureClear = false;

        try {
            // A do-while loop, so one step is always taken before the in-form test ends the walk.
            do {
                memoryIndex = fem.a.incrementIndexByCondition(memoryIndex, condition);
                if(fem.e(memoryIndex) == 4) {
                    FormEntryPrompt prompt = fem.l(memoryIndex);
                    int questionType = prompt.F();
                    if(prompt.B() != null && questionType == 15) {
                        String mediaFileName = prompt.B().getDisplayText();
                        File signatureFile = new File(mediaFolderPath + mediaFileName);
                        // Only answers whose display text contains the "$$S$$" marker are cleared;
                        // other type-15 answers with media are left as they are.
                        if(mediaFileName.contains("$$S$$")) {
                            mSignatureClear = true;
                            fc.i(memoryIndex, null);
                            Log.i("FormLoaderTask", "clearSignatureAllQuestions filename:" + mediaFileName);
                        }
                    }
                }
            } while(memoryIndex.isInForm());
        } catch (OutOfMemoryError outOfMemoryError) {
            Log.i("FormLoaderTask", "clearSignatureAllQuestions OutOfMemoryError");
        } catch (StackOverflowError stackOverflowError) {
            stackOverflowError.printStackTrace();
            Log.i("FormLoaderTask", "clearSignatureAllQuestions StackOverflowError");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Puts back the index saved before the walk. The catches above let this run after an
        // OutOfMemoryError, StackOverflowError or other exception, but not after any other Error.
        fc.e(globalStartIndex);
        return mSignatureClear;
    }

    // Adds a new row to each check-list repeat that auto-adds rows and has not reached its maximum.
    public final void createExtraRowForCheckList(FormEntryController fc) {
        try {
            FormLoaderTask$4 condition = new FormLoaderTask$4(this);
            Vector reference = new Vector();
            FormIndex index = FormIndex.createBeginningOfFormIndex();
            while(true) {
                FormEntryModel model = fc.a;
                index = model.a.incrementIndexByCondition(index, condition);
                // Generic references are recorded so each repeat is handled once, not once for
                // every instance it already has.
                if(model.e(index) == 2 && !reference.contains(index.getReference().genericize())) {
                    FormEntryCaption caption = model.c(index);
                    TreeElement node = model.a.getInstance().getTemplatePath(index.getReference());
                    if(node.bUseCheckList && node.isAutoAddNewRow()) {
                        int curRowCount = caption.b.getElementMultiplicity();
                        int maxRowNumber = node.getMaxRowNumber();
                        Log.i("FormLoaderTask", "createExtraRowForCheckList curRowCount:" + curRowCount + ", maxRowNumber:" + node.getMaxRowNumber());
                        // A maximum of zero or less means no limit. With a maximum of 3, a repeat
                        // with 2 rows gains one and a repeat with 3 rows does not.
                        if(maxRowNumber <= 0 || maxRowNumber > curRowCount) {
                            Log.i("FormLoaderTask", "createExtraRowForCheckList newRepeatN " + index.getReference());
                            fc.g(index);
                        }
                    }
                    reference.add(index.getReference().genericize());
                }

                // This test comes after the body, so the last index is also checked before the
                // loop returns.
                if(!index.isInForm()) {
                    return;
                }
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            System.out.println("createExtraRowForCheckList OutOfMemoryError");
        } catch (StackOverflowError stackOverflowError) {
            stackOverflowError.printStackTrace();
            System.out.println("createExtraRowForCheckList StackOverflowError");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void createDefaultRepeatSection(FormEntryController fc, boolean appearanceMode) {
        createRepeatSection(fc, appearanceMode, false, null);
    }
}
