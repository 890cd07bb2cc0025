package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.LocationListener;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.ZebraPrintTableView;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import listeners.FormChangeListener;
import org.elrovex.core.model.FormElementStateListener;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.activities.FormEntryActivity;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback,
        LocationListener {

    public final ArrayList questionViews;
    public final Hashtable questionWidgetCache = new Hashtable();
    public final Hashtable groupWidgetCache = new Hashtable();
    public final Hashtable answerMap = new Hashtable();
    public final Hashtable fixedTableViews = new Hashtable();
    public final Hashtable elementTable;
    public final Hashtable elementMap = new Hashtable();
    public int currentIndex;
    public final FormChangeListener formChangeListener;
    public final FormElementStateListener stateListener;
    public boolean inQuestionView = false;
    public String exportPath;
    public d_2 currentPrompt;
    public boolean isHeaderVisible;
    public AlertDialog alertDialog2;
    public AlertDialog alertDialog;
    public ProgressDialog progressDialog2;
    public PrintStatus printStatus;
    public boolean isPrinting;
    public int singlePrintPage;
    public int printCopies;

    /**
     * True only when exactly one expanded reference shares this reference's parent. No match gives
     * false.
     */
    public final boolean containsOnlyOneSection(FormIndex i) {
        Vector vector1 = x.a.getInstance().expandReference(i.getReference().genericize());
        int count = 0;
        for (int x = 0; x < vector1.size(); x++) {
            TreeReference r = (TreeReference) vector1.get(x);
            if (i.getReference().getParentRef().equals(r.getParentRef())) {
                ++count;
            }
        }
        com.obvovan.ptouch.sdk.printdemo.a.n(count, "containsOnlyOneSection count:", "FormEntryTabletActivity");
        return count == 1;
    }

    /**
     * Each comma-separated entry must be TYPE|reference. Entries without exactly two parts, whose
     * reference does not resolve to a String, or with an unknown type are skipped.
     */
    public final void printFiles(d_2 headerPrompt) {
        com.obvovan.ptouch.sdk.printdemo.a.D(headerPrompt.b, new StringBuilder("printFileToZebra ref:"),
                "FormEntryTabletActivity");
        currentPrompt = headerPrompt;
        String sFiles = headerPrompt.q();
        // Entries have the form TYPE|reference, separated by commas
        String files[] = sFiles.split(",");
        final String PDF = "PDF", PNG = "PNG", ZPL = "ZPL";
        // One try wraps the whole loop, so an exception stops every entry after it.
        try {
            for (String r : files) {
                String rs[] = r.split("\\|");
                if (rs.length == 2) {
                    String type = rs[0];
                    Object obj = i0(rs[1], currentPrompt.b.getReference());
                    if (!(obj instanceof String)) {
                        continue;
                    }
                    String path = X((String) obj);
                    if (StringUtils.isEmpty(r))
                        continue;
                    // PDF entries are printed only on Brother printers.
                    if (PDF.equals(type)) {
                        if (AppUtils.instance.isBrotherPrinter(this)) {
                            getPaper2(currentPrompt);

                            // Add file to printing list
                            Log.i("FormEntryTabletActivity", "printFileToZebra Brother add:" + type + " | " + path);
                            sendPdfToPrinter(path);
                        } else {
                            Log.i("FormEntryTabletActivity", "printFileToZebra return due to [Not support PDF]");
                        }
                    } else if (PNG.equals(type)) {
                        Vector vector = new Vector();
                        vector.add(path);
                        if (AppUtils.instance.isBrotherPrinter(this)) {
                            getPaper2(currentPrompt);
                            // Add file to printing list
                            Log.i("FormEntryTabletActivity", "printFileToZebra Brother add:" + type + " | " + path);

                            processPrint(new PrintBrotherCallback(vector, currentPrompt));
                        } else {
                            Log.i("FormEntryTabletActivity", "printFileToZebra add:" + type + " | " + path);
                            processPrint(new PrintCallback(vector, currentPrompt));
                        }
                    } else if (ZPL.equals(type)) {
                        Vector vector = new Vector();
                        vector.add(path);
                        Log.i("FormEntryTabletActivity", "printFileToZebra add:" + type + " | " + path);
                        processPrint(new PrintZebraZPLCallback(vector, currentPrompt));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void S2() {
        // Delegates to the base class only while a0 is set.
        if (a0) {
            super.S2();
        }
    }

    @Override
    public final void T1() {
        viewForm();
    }

    /**
     * Runs one step of a page-by-page print and only acts in START or PRINTING. Each call handles
     * the page on screen, then shows the next page and returns, so the next page is printed only
     * when this runs again.
     */
    public final void printPDF() {
        try {
            if (printStatus == PrintStatus.START || printStatus == PrintStatus.PRINTING) {
                LinearLayout container = (LinearLayout) findViewById(R.id.full_widget_container);
                Log.i("FormEntryTabletActivity", "printPDF page:" + printCopies + ", status:" + printStatus
                        + ", mSinglePrintPage:" + singlePrintPage + ", child count:" + container.getChildCount());
                // An empty container means the page views are not built yet. Nothing changes here,
                // so a later call can retry.
                if (container.getChildCount() == 0) {
                    Log.i("FormEntryTabletActivity", "printPDF return to wait for view generated");
                    return;
                }

                Log.i("FormEntryTabletActivity", "printPDF mPrintStatus:" + printStatus);
                // In START no page is exported. The status only moves on to PRINTING below.
                if (printStatus == PrintStatus.PRINTING) {
                    // Export the currently shown page and send it to the printer
                    Vector files = new Vector();
                    ViewGroup v = (ViewGroup) findViewById(R.id.inside_widget_container);
                    exportViewsToFiles(v, files);

                    // Checked before Zebra and Brother. It is taken when the device brand equals
                    // the prompt's print type.
                    if (Build.BRAND.equalsIgnoreCase(this.currentPrompt.e.getPrintType())) {
                        Log.i("FormEntryTabletActivity", "printPDF Senraise");
                        processPrint(new PrintSenraiseCallback(files, currentPrompt));
                    } else if (AppUtils.isZebraPrinter(this)) {
                        Log.i("FormEntryTabletActivity", "printPDF exportZebra");
                        printDocument(files);
                    } else if (AppUtils.instance.isBrotherPrinter(this)) {
                        getPaper2(currentPrompt);
                        processPrint(new PrintBrotherCallback(files, currentPrompt));
                    } else {
                        // Fallback for other printers. Nothing is sent if no PDF could be built.
                        String file = createPdfFromFiles(files);
                        if (file != null) {
                            sendPdfToPrinter(file);
                        }
                    }

                }

                // The page list is built on demand when it is empty.
                final ArrayList GO_TO = C0;
                if (GO_TO.size() == 0) {
                    buildPages(P2);
                }

                // Show the next page in printing mode until the last page (indices start from 0)
                if (printCopies != singlePrintPage && printCopies < (GO_TO.size() - 1)) {
                    Log.i("FormEntryTabletActivity", "printPDF Step #1: Show FV in printing mode for each page");
                    printStatus = PrintStatus.PRINTING;
                    B0 = ++printCopies;

                    showPage(AnimationType.FADE, true);
                    return;
                } else {
                    PrintStatus s = printStatus = PrintStatus.COMPLETED;
                    printCopies = 0;
                    singlePrintPage = 0;
                    B0 = 0;
                    ZebraPrintTableView.cleanUp();
                    Log.i("FormEntryTabletActivity", "printPDF mJumpAfterScanIndex " + h1);
                    // A pending jump index is used once, in place of the current index, and then
                    // cleared.
                    if (h1 != null) {
                        Z = h1;
                        h1 = null;
                    }
                    Log.i("FormEntryTabletActivity", "printPDF mCurrentIndex: " + Z);
                    if (P2 != null) {
                        P2.e(Z);
                        if (isPrinting) {
                            onQuestionViewClick();
                        } else {
                            ensureCurrentPage();
                        }
                    } else {
                        Log.i("FormEntryTabletActivity", "printPDF mFormEntryController = null ");
                    }

                    removeDialog(23);
                    I1.set(false);
                    Log.i("FormEntryTabletActivity", "printPDF " + s);
                }
            }
        } catch (Error err) {
            err.printStackTrace();
            I1.set(false);
            removeDialog(23);
        } catch (Exception ex) {
            ex.printStackTrace();
            I1.set(false);
            removeDialog(23);
        }
    }

    @Override
    public final void T() {
        // The widget caches and page list are cleared before the views are rebuilt, so no widget
        // from the old layout is reused.
        super.T();
        LinearLayout container = (LinearLayout) findViewById(R.id.full_widget_container);
        questionWidgetCache.clear();
        groupWidgetCache.clear();
        fixedTableViews.clear();
        elementMap.clear();
        answerMap.clear();
        C0.clear();
        cleanUpFullWidgetViews();
        container.removeAllViews();
        showQuestionsInFullWidget();
        // Returns to the index that was current before the rebuild.
        jumpToIndexWithFlag(x.b, 1000, true);
    }

    public final void showDeleteRepeatDialog(FormIndex index) {
        alertDialog2 = new AlertDialog.Builder(this).create();
        final FormIndex whichPage = x.b;

        // The controller is moved to the repeat only so its labels can be read.
        P2.e(index);

        try {
            org.elrovex.form.api.a group = x.c(index);

            // Multiplicity starts at 0, so the first repeat is shown as "(1)".
            int mult = group.b.getElementMultiplicity() + 1;
            String title = group.d() + " (" + mult + ")";
            String subtitle = P2.a.c(index).m().i0();
            // A non-empty subtitle replaces the number in the title.
            if (!StringUtils.isEmpty(subtitle)) {
                title = group.d() + " (" + subtitle + ")";
            }

            alertDialog2.setTitle(getString(R.string.delete_repeat));
            alertDialog2.setMessage(getString(R.string.delete_repeat_confirm,
                    title));

            // The same listener handles both Yes and No and is given the repeat's index.
            DialogInterface.OnClickListener dialogYesNoListener =
                    new FormEntryTabletActivity$61(this, index);

            alertDialog2.setCancelable(false);
            alertDialog2.setButton(getString(R.string.yes),
                    dialogYesNoListener);
            alertDialog2.setButton2(getString(R.string.no), dialogYesNoListener);
            alertDialog2.show();
        } finally {
            // Restores the page position even if reading the labels throws.
            P2.e(whichPage);
        }
    }

    /**
     * A print run moves from START to PRINTING to COMPLETED.
     */
    public enum PrintStatus {
        START,
        PRINTING,
        COMPLETED,
        NONE;
    }
}
