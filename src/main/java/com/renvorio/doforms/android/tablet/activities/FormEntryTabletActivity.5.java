package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.StripeStatusSyncActivity;
import com.renvorio.doforms.android.popup.BasePopup;
import com.renvorio.doforms.android.tasks.SyncTask;
import com.renvorio.doforms.android.utilities.AnrToastWatchdog;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.PaymentStatusUtils;
import com.renvorio.doforms.android.utilities.StripePaymentUtils;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.TabletQuestionView;
import formevents.FormChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormElementStateListener;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.b_2;
import org.raltalor.collect.android.widgets.C_2;
import org.raltalor.collect.android.widgets.F_2;
import org.raltalor.collect.android.widgets.V_2;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

/**
 * Tablet form entry screen. It keeps per-form caches of widgets, answers and views, and tracks
 * printing state, the selected view and Stripe payment results.
 */
public class FormEntryTabletActivity extends FormEntryActivity
        implements View.OnClickListener, FormEntryCallback, LocationListener {

    public d_2                         currentPrompt;
    public boolean                     isPrinting;
    public IAnswerData                 previousAnswer;
    public AlertDialog                 exitDialog;
    public View                        bottomMenuView;
    public boolean                     keyboardShowing;
    public AnrToastWatchdog            anrWatchDog;
    public View                        currentView         = null;
    public final Hashtable             questionWidgetCache = new Hashtable();
    public final Hashtable             groupWidgetCache    = new Hashtable();
    public final Hashtable             answerMap           = new Hashtable();
    public final Hashtable             fixedTableViews     = new Hashtable();
    public final Hashtable             elementMap          = new Hashtable();
    public final View.OnFocusChangeListener focusChangeListener;
    public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener;
    public int                         printCopies;
    public int                         singlePrintPage;
    /**
     * Pages already printed; cleared at the start of each startPrint.
     */
    public final Vector                printedPages;
    public PrintStatus                 printStatus;
    public boolean                     bluetoothPermRequested;
    public ElapseTime                  elapseTime;
    public final FormChangeListener    formChangeListener;
    public final ArrayList             filteredSections;
    public final ArrayList             collapsedSectionRefs;
    public boolean                     isValueChanged;
    public final FormElementStateListener stateListener;
    public boolean                     isNextAction;
    public final Hashtable             viewStateTable;
    public MenuBarMode                 menuBarMode;
    /**
     * Holds the "row0|row4" keys added by applyStripePush.
     */
    public final HashSet               visitedIndexes;

    // ── Inner enums ───────────────────────────────────────────────────────────

    public enum PrintStatus   { START, PRINTING, COMPLETED, NONE }
    public enum MenuBarMode   { ON, OFF }

    @Override
    public final void F() {
        exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setTitle(getString(R.string.exit_form_title));
        exitDialog.setMessage(getString(R.string.exit_form_confirm_exit));
        // Not cancelable, so back or an outside tap cannot dismiss it; only the buttons can.
        exitDialog.setCancelable(false);
        DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE: // exit without saving form
                        // The activity ends with RESULT_CANCELED and without saving.
                        setResult(RESULT_CANCELED);
                        finish();
                        break;

                    case AlertDialog.BUTTON_NEGATIVE: // do nothing
                        break;
                }
            }
        };

        exitDialog.setButton(getString(R.string.yes), quitListener);
        exitDialog.setButton2(getString(R.string.cancel), quitListener);
        exitDialog.show();

        if (Build.VERSION.SDK_INT >= 28) {
            // The runnable reads the exitDialog field when it runs 100 ms later, so it focuses
            // whichever dialog the field holds at that time. getButton can return null, hence the
            // check.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Button positive = exitDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positive != null) {
                        positive.requestFocus();
                    }
                }
            }, 100L);
        }
    }

    @Override
    public final void F2(FormIndex index, int elapse) {
        G2(index, elapse, true);
    }

    public final boolean applyStripePush(String[] row) {
        boolean applied;
        try {
            applied = StripeStatusSyncActivity.applyRow(
                    this, x.a, FormEntryActivity.P2, row);
        } catch (Exception e) {
            Log.e("FormEntryTabletActivity", "applyStripePush: " + e);
            applied = false;
        }
        // row[0] is read even when applying failed, so row must be non-null and non-empty. A
        // successful apply also needs row[4].
        Log.i("FormEntryTabletActivity", "applyStripePush " + row[0] + ": " + applied);
        if (applied) {
            // Keys take the form "row0|row4", for example "A|B". The set absorbs repeats of the
            // same pair.
            visitedIndexes.add(row[0] + "|" + row[4]);
            N1();
            showQuestionsInFullWidget();
        }
        return applied;
    }

    public final boolean isBrotherBluetooth() {
        String port = PreferenceManager.getDefaultSharedPreferences(this).getString("port", "");
        // Any port other than "NET", in any letter case, counts as Bluetooth. This includes a
        // missing setting, which reads as "".
        boolean ret = !port.equalsIgnoreCase("NET");
        Log.i("FormEntryTabletActivity", "isBrotherBluetooth ret:" + ret + ", port:" + port);
        return ret;
    }

    public final void startPrint(d_2 prompt) {
        currentPrompt = prompt;
        String ref = prompt.q();
        printedPages.clear();
        isPrinting = a0;
        // -1 means no single page has been chosen.
        singlePrintPage = -1;
        ArrayList pages = C0;
        // The page list is only built when it is empty, so an existing list is reused as it is.
        if (pages.size() == 0) {
            buildPageList(FormEntryActivity.P2);
        }

        TreeElement treeElement = prompt.e;
        // Used as the page search position, then as the "single page requested" flag
        int prepageSize = 0;
        if (ref != null) {
            if (treeElement.getAction() == 31) {
                // For action 31 the page is picked by position rather than by name: the first
                // entry that prompt.b sorts after, plus one.
                for (; prepageSize < pages.size() - 1; prepageSize++) {
                    Object page = pages.get(prepageSize);
                    if (prompt.b.compareTo(page) > 0) {
                        singlePrintPage = prepageSize + 1;
                        break;
                    }
                }
            } else {
                // Page 0 is skipped when it is the beginning-of-form index. An empty list also
                // starts at 1, and the loop below then does not run.
                if (pages.size() <= 0 || ((FormIndex) pages.get(0)).isBeginningOfFormIndex()) {
                    prepageSize = 1;
                }

                // The loop stops before the last entry, so singlePrintPage is at most size - 1.
                // For example, with 4 pages and a name match at position 1, singlePrintPage
                // becomes 2.
                for (; prepageSize < pages.size() - 1; prepageSize++) {
                    String ref2 = ((FormIndex) pages.get(prepageSize)).getReference().getNameLast();
                    if (ref2.equals(ref)) {
                        singlePrintPage = prepageSize + 1;
                        break;
                    }
                }
            }
            // Whatever the search found, prepageSize ends as 1 here. The later "prepageSize != 0"
            // branches therefore mean that a single page was asked for, and singlePrintPage stays
            // -1 when no page matched.
            prepageSize = 1;
        }

        StringBuilder builder = android.device.a.q("startPrint page:", ref, " -> mSinglePrintPage:");
        com.obvovan.ptouch.sdk.printdemo.a.o(singlePrintPage, "FormEntryTabletActivity", builder);

        if (a0) {
            Z = x.b;
            Log.i("FormEntryTabletActivity", "startPrint mCurrentIndex:" + Z);
            if (prepageSize != 0) {
                // singlePrintPage is still -1 when nothing matched, which lands in the
                // out-of-range branch and prints nothing.
                if (singlePrintPage >= 0 && singlePrintPage < pages.size()) {
                    FormIndex idx = (FormIndex) pages.get(singlePrintPage);
                    FormEntryActivity.P2.e(idx);
                    printCopies = singlePrintPage;
                    B0 = printCopies;
                    printStatus = PrintStatus.PRINTING;
                    showDialog(23);

                    // printPDF is posted rather than called, so it runs on a later pass of the
                    // message loop, after dialog 23 has been shown.
                    new Handler().post(new Runnable() {
                        public void run() {
                            printPDF();
                        }
                    });
                    com.obvovan.ptouch.sdk.printdemo.a.D(idx, new StringBuilder("startPrint switch to FV at "),
                            "FormEntryTabletActivity");
                } else {
                    StringBuilder outOfRange = new StringBuilder("startPrint out of range of page ");
                    com.obvovan.ptouch.sdk.printdemo.a.o(singlePrintPage, "FormEntryTabletActivity", outOfRange);
                }
            } else {
                // Pre-increment: printCopies goes up first and B0 receives the new value.
                B0 = ++printCopies;

                FormEntryActivity.P2.e(FormIndex.createBeginningOfFormIndex());

                printStatus = PrintStatus.PRINTING;
                showDialog(23);

                new Handler().post(new Runnable() {
                    public void run() {
                        printPDF();
                    }
                });
                Log.i("FormEntryTabletActivity", "startPrint switch to FV at begining of form");
            }
        } else {
            if (prepageSize != 0) {
                printStatus = PrintStatus.PRINTING;
                // For action 31 in this branch the search result is overwritten and the page is
                // taken from B0 instead.
                if (treeElement.getAction() == 31) {
                    singlePrintPage = B0;
                    printCopies = singlePrintPage;
                } else {
                    printCopies = singlePrintPage;
                    B0 = printCopies;
                }

                showPage(FormEntryActivity.AnimationType.FADE, true);
            } else {
                printStatus = PrintStatus.START;
                printPDF();
            }
            showDialog(23);
        }
    }

    @Override
    public final void G2(FormIndex index, int elapse, boolean flag) {
        jumpToFormIndex(index, elapse, flag, true, false);
    }

    public final void cancelANRToast() {
        Log.i("FormEntryTabletActivity", "cancelANRToast mWatchDog:" + this.anrWatchDog);
        AnrToastWatchdog toastWatchDog = this.anrWatchDog;
        if (toastWatchDog != null) {
            Log.i("ANRWatchDog", "ANRWatchDog cancelToast");
            Toast toast = toastWatchDog.toast;
            if (toast != null) {
                toast.cancel();
                // The shown count is reset only when there is a toast to cancel.
                toastWatchDog.toastShownCount = 0;
            }
        }
    }

    public final boolean isFormIndexInCurrentPage(FormIndex index) {
        // The page list is rebuilt on every call, so B0 is always read against the fresh list.
        buildPageList(FormEntryActivity.P2);
        ArrayList pages = C0;
        boolean ret = true;
        // With a single page, every index counts as being in the current page, null included.
        if (pages.size() != 1) {
            Log.i("FormEntryTabletActivity", "isFormIndexInCurrentPage mCurrentPage:" + B0 + ", [mCurrentPage - 1]: " + getIndexDescription((FormIndex) pages.get(B0 - 1)) + ", [mCurrentPage]: " + getIndexDescription((FormIndex) pages.get(B0)));
            // The current page covers indexes strictly after pages[B0 - 1] up to and including
            // pages[B0]. With B0 = 2 that is the range (pages[1], pages[2]]. A null index is never
            // in the page. B0 must be between 1 and size - 1, or get() throws.
            if (index != null && index.compareTo(pages.get(B0 - 1)) > 0 && index.compareTo(pages.get(B0)) <= 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        Log.i("FormEntryTabletActivity", "isFormIndexInCurrentPage idx:" + index + ", ret: " + ret);
        return ret;
    }

    public final void stopDetectANR() {
        Log.i("FormEntryTabletActivity", "stopDetectANR mWatchDog:" + this.anrWatchDog);
        AnrToastWatchdog toastWatchDog = this.anrWatchDog;
        if (toastWatchDog != null) {
            toastWatchDog.interrupt();
        }
    }

    @Override
    public final void H2() {
        FormIndex ref = x.b;
        com.obvovan.ptouch.sdk.printdemo.a.D(ref, new StringBuilder("setSelectedIntactByFormIndex ref:"),
                "FormEntryTabletActivity");
        // Only question elements are reselected; the beginning and end markers are skipped.
        if (x.a.getChild(ref) instanceof QuestionDef && !ref.isBeginningOfFormIndex() && !ref.isEndOfFormIndex()) {
            QuestionView.OnQuestionViewChangeListener listener = this.questionViewChangeListener;
            listener.setEnable(false);
            // The change listener is switched off only around this jump, so it does not react to
            // the programmatic move. If G2 throws, the listener stays disabled.
            G2(ref, 1000, true);
            listener.setEnable(true);
        }
    }

    public final void changeSelectedWidget(View view) {
        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("changeSelectedWidget v: ").append(view)
                .append(", bIsNextAction:"), isNextAction, "FormEntryTabletActivity");
        // Selection only changes when a0 is false and the view differs from currentView.
        // Reselecting the current view does nothing.
        if (!a0 && currentView != view) {
            if (view instanceof TabletQuestionView) {
                TabletQuestionView tabletQuestionView = (TabletQuestionView) view;
                tabletQuestionView.updateSelectedTextColor(true, isNextAction);
            } else if (view instanceof F_2) {
                Log.i("FormEntryTabletActivity", "changeSelectedWidget do nothing due to PODWidget");
            } else {
                view.setSelected(true);
            }

            // currentView still holds the old view here. It is replaced only at the end, after the
            // old view has been deselected and its popup closed.
            View lastSelected = currentView;
            if (lastSelected != null) {
                if (lastSelected instanceof TabletQuestionView) {
                    TabletQuestionView tabletQuestionViewLast = (TabletQuestionView) lastSelected;
                    tabletQuestionViewLast.updateSelectedTextColor(false, isNextAction);
                } else {
                    lastSelected.setSelected(false);
                }

                com.obvovan.ptouch.sdk.printdemo.a.z(new StringBuilder("changeSelectedWidget lastSelected: "),
                        currentView, "FormEntryTabletActivity");

                // A date-time or lookup popup left open on the previously selected view is closed
                // when selection moves away.
                if (currentView instanceof b_2) {
                    b_2 qv = (b_2) currentView;
                    if (qv.getWidgetClass() instanceof V_2) {
                        V_2 wData = (V_2) qv.getWidgetClass();
                        Log.i("FormEntryTabletActivity", "changeSelectedWidget datetime dismissPopup");
                        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("dismissPopup isShowPopup:"),
                                wData.a_2, "TableDateTimeWidget");
                        if (wData.a_2) {
                            BasePopup popup = wData.o;
                            if (popup != null) {
                                popup.dismissPopup();
                            }
                        }
                    } else if (qv.getWidgetClass() instanceof C_2) {
                        doFormsAutoCompleteTextView auto = (doFormsAutoCompleteTextView) ((C_2) qv.getWidgetClass()).findFocus();
                        Log.i("FormEntryTabletActivity", "changeSelectedWidget LookupWidget isPopupShowing:" + auto.isPopupShowing());
                        if (auto.isPopupShowing()) {
                            auto.dismissDropDown();
                            Log.i("FormEntryTabletActivity", "changeSelectedWidget autoComplete dismissDropDown");
                        }
                    }
                }
            }

            currentView = view;
            Z = x.b;
        }
    }

    public final boolean isInCollapsedSection(TreeReference ref) {
        TreeReference result = null;
        boolean ret = false;
        for (Object item : collapsedSectionRefs) {
            TreeReference collapsed = (TreeReference) item;
            // Only strict descendants count. The collapsed section's own reference returns false
            // here, unlike in isInHiddenByFilterSection.
            if (collapsed.isParentOf(ref, false) && !collapsed.equals(ref)) {
                result = collapsed;
                ret = true;
                break;
            }
        }
        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("isInCollapsedSection ret ").append(ref)
                .append(" of ").append(result).append(", ret:"), ret, "FormEntryTabletActivity");
        return ret;
    }

    public final void submitPendingForms() {
        try {
            ArrayList forms = CustomLayoutUtils.INSTANCE.getNotSynchronizedVariables(this);
            if (!forms.isEmpty()) {
                showSynchronizingDialog();
                // The sync is only started when there is something to send, so an empty list shows
                // no dialog. Any exception is printed and swallowed.
                SyncTask syncTask = new SyncTask(this);
                syncTask.forms = forms;
                // Refreshes the full widget once the sync task completes.
                syncTask.onComplete = () -> showQuestionsInFullWidget();
                syncTask.execute(new Object[]{new String[0]});
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void I() {
        updateFormView(false);
        // Scroll suppression is lifted only while the menu bar updates, then turned back on.
        setScrollSuppressed(false);
        updateMenuBar(false);
        setScrollSuppressed(true);
        // Without the scalable UI, the parent's exit dialog is used and none of the dialogs below
        // are built.
        if (!getResources().getBoolean(R.bool.scalable_ui)) {
            super.I();
        } else {
            exitDialog = new AlertDialog.Builder(this).create();
            AlertDialog fdialog = exitDialog;
            fdialog.setTitle(getString(R.string.exit_form_title));

            if (getPackageName().equals("com.example.partnerone.android")) {
                fdialog.setMessage(getString(R.string.hubtruck_entry_exit_confirm));
                fdialog.setCancelable(false);
                DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE: // exit without saving form
                                setResult(RESULT_CANCELED);
                                finish();
                                break;

                            case AlertDialog.BUTTON_NEGATIVE: // do nothing
                                break;
                        }
                    }
                };

                // Html.fromHtml renders the Yes label in bold.
                String yes = "<font><b>" + getString(R.string.yes) + "</b></font>";
                fdialog.setButton(Html.fromHtml(yes), quitListener);
                fdialog.setButton2(getString(R.string.cancel), quitListener);

            } else if (!R0() && !J0()) {
                fdialog.setMessage(getString(R.string.exit_form_confirm_save));
                fdialog.setCancelable(false);
                DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                setResult(RESULT_CANCELED);
                                finish();
                                break;
                            case AlertDialog.BUTTON_NEUTRAL:
                            case AlertDialog.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                String yes = "<font><b>" + getString(R.string.yes) + "</b></font>";
                fdialog.setButton(Html.fromHtml(yes), quitListener);
                fdialog.setButton2(getString(R.string.cancel), quitListener);
                fdialog.setButton3(getString(R.string.no), quitListener);

            } else {
                // Here Yes finishes without calling setResult, so the result stays whatever was
                // set before.
                fdialog.setMessage(getString(R.string.retrieve_read_onnly_confirm_exit));
                fdialog.setCancelable(false);
                DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                finish();
                                break;
                            case AlertDialog.BUTTON_NEUTRAL:
                                break;
                        }
                    }
                };

                String yes = "<font><b>" + getString(R.string.yes) + "</b></font>";
                fdialog.setButton(Html.fromHtml(yes), quitListener);
                fdialog.setButton3(getString(R.string.no), quitListener);
            }

            fdialog.show();
            if (Build.VERSION.SDK_INT >= 28) {
                // Same delayed focus as in F(): the field is read at run time, not the local
                // fdialog.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Button positive = exitDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (positive != null) {
                            positive.requestFocus();
                        }
                    }
                }, 100L);
            }
        }

    }

    @Override
    public final void I0() {
        Log.d("FormEntryTabletActivity", "handleFormElementState");
        isValueChanged = false;
        c_2 pImpl = x;

        // previousAnswer is only refreshed when this returns 4; otherwise it keeps its last value.
        if (pImpl.e(pImpl.b) == 4) {
            pImpl = x;
            previousAnswer = pImpl.l(pImpl.b).B();
        }

        x.a.formElmStateListener = stateListener;
        p1.clear();
    }

    @Override
    public final void I2(d_2 prompt,
                         StripePaymentUtils.Config config,
                         LinkedHashMap values, String sessionToken) {
        Log.i("FormEntryTabletActivity", "setStripeDestinations " + prompt.b.getReference() + " values=" + values);
        FormIndex index = prompt.b;
        FormDef formDef = x.a;
        // I0 runs first so that previousAnswer is captured and stateListener is installed before
        // any answer is written. unhandleFormElementState closes this at the end.
        I0();
        try {
            String status = PaymentStatusUtils.choosePaymentStatus(
                    (String) values.get("checkoutStatus"),
                    (String) values.get("paymentStatus"));
            // A null or empty status leaves the existing answer untouched.
            if (status != null && status.length() > 0) {
                FormEntryActivity.P2.i(index, new StringData(status));
            }
            TreeElement el = formDef.getInstance().resolveReference(index.getReference());
            if (el != null) {
                el.setAttribute(null, "id", sessionToken);
            }
        } catch (Exception e) {
            // A failure here skips the id attribute, but the returned values below are still
            // written.
            Log.e("FormEntryTabletActivity", "setStripeDestinations saveAnswer: " + e);
        }

        for (Object entry : values.entrySet()) {
            Map.Entry kv = (Map.Entry) entry;
            // Null values are never passed on to setAnswerByPath.
            if (kv.getValue() == null)
                continue;
            setAnswerByPath(index, formDef,
                    config.returnPath((String) kv.getKey()), kv.getValue());
        }
        N1();
        showQuestionsInFullWidget();
        // This is set after I0 has reset it to false, so the Stripe update counts as a change.
        isValueChanged = true;
        setAutoStampQuestions(2);
        unhandleFormElementState();
        triggerJumpToOnSaving(true);
    }

    public final boolean checkBluetoothPermissions() {
        boolean ret = false;
        // 0 is PackageManager.PERMISSION_GRANTED. Both permissions must be granted for ret to be
        // true.
        if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") == 0
                && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == 0) {
            ret = true;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        boolean result = true;
        String[] permissions;
        Log.i("FormEntryTabletActivity", "checkBluetoothPermissions SDK_INT:" + sdkInt + ", bRequestBluetoothPerm:" + bluetoothPermRequested
                + ", BLUETOOTH_SCAN, BLUETOOTH_CONNECT isPermGranted:" + ret);
        // Runtime Bluetooth permissions are only required from Android 12 (API 31)
        if (sdkInt >= 31 && !ret) {
            // The request is made at most once per activity instance. Later calls return false
            // without asking again.
            if (!bluetoothPermRequested) {
                bluetoothPermRequested = true;
                permissions = new String[2];
                permissions[0] = "android.permission.BLUETOOTH_SCAN";
                permissions[1] = "android.permission.BLUETOOTH_CONNECT";
                requestPermissions(permissions, 32);
            }
            // The grant arrives asynchronously in the permission callback with request code 32, so
            // this call reports false even right after requesting.
            result = false;
        }

        android.device.a.x("checkBluetoothPermissions ret:", "FormEntryTabletActivity", result);
        return result;
    }

    public final boolean isInHiddenByFilterSection(TreeReference ref) {
        TreeReference result = null;
        boolean ret = false;
        for (Object item : filteredSections) {
            TreeReference filter = (TreeReference) item;
            // The filter section itself counts as hidden, not only what it contains.
            if (filter.contains(ref) || filter.equals(ref)) {
                result = filter;
                ret = true;
                break;
            }
        }

        com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("isInHiddenByFilterSection ref ").append(ref)
                .append(" of ").append(result).append(", ret:"), ret, "FormEntryTabletActivity");
        return ret;
    }

    public final void toggleMenuBarIcon() {
        // The header is only adjusted when AppConstants.checkEnabled is on and a0 is false.
        if (AppConstants.checkEnabled) {
            Button selectedLanguageButton = (Button) findViewById(R.id.header_button);
            if (!a0) {
                if (selectedLanguageButton != null) {
                    selectedLanguageButton.setVisibility(View.GONE);
                }

                if (getPackageName().equals("com.example.partnertwo.android")) {
                    if (findViewById(R.id.bayada_save_exit) != null) {
                        findViewById(R.id.bayada_save_exit).setVisibility(View.VISIBLE);
                        TextView mTextView = (TextView) findViewById(R.id.bayada_user);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextView.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.bayada_save_exit);
                        // When J0 is true, the save-and-exit view stays visible but gets zero
                        // width.
                        if (J0()) {
                            mTextView = (TextView) findViewById(R.id.bayada_save_exit);
                            params = (RelativeLayout.LayoutParams) mTextView.getLayoutParams();
                            params.width = 0;
                        }
                    }

                    if (findViewById(R.id.header_menu) != null) {
                        findViewById(R.id.header_menu).setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.page_menu)
                                .getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }
                } else if (findViewById(R.id.header_menu) != null) {
                    findViewById(R.id.header_menu).setVisibility(View.VISIBLE);
                }
            }

        } else {
            Log.i("FormEntryTabletActivity", "toggleMenuBarIcon NOT USE NO-MENU-MODE");
        }

    }

    @Override
    public final void J1() {
        Log.i("FormEntryTabletActivity", "reNewForm");
        r = null;
        questionWidgetCache.clear();
        groupWidgetCache.clear();
        answerMap.clear();
        C0.clear();
        fixedTableViews.clear();
        elementMap.clear();
        // The page counter restarts at 1 and all caches are emptied before super.J1 runs.
        B0 = 1;
        cleanUpFullWidgetViews();
        ((LinearLayout) findViewById(R.id.full_widget_container)).removeAllViews();
        if (a0) {
            toggleSingleOrFullWidget(false, false);
        }
        menuBarMode = MenuBarMode.OFF;
        findViewById(R.id.form_view_footer_container).setVisibility(View.GONE);
        ((QuestionNavigation) findViewById(R.id.question_navigation)).setVisibility(View.GONE);
        super.J1();
    }

    @Override
    public final void J2(boolean refresh) {
        viewForm();
        ensureCurrentPage();
    }

    public final void clearBottomMenuBackgrounds() {
        View menuView = this.bottomMenuView;
        if (menuView != null) {
            Button upButton = (Button) menuView.findViewById(R.id.bottom_menu_controlling_button_up);
            Button downButton = (Button) this.bottomMenuView.findViewById(R.id.bottom_menu_controlling_button_down);
            if (downButton != null) {
                downButton.setBackgroundDrawable(null);
            }

            if (upButton != null) {
                upButton.setBackgroundDrawable(null);
            }
        }

    }

    public final boolean isKeyboardShowing() {
        View getview = findViewById(R.id.form_view_container);
        boolean keyboardShown = false;
        if (getview != null) {
            Rect r = new Rect();

            getview.getWindowVisibleDisplayFrame(r);
            // The soft keyboard is assumed visible when it hides more than 100px of the root view
            int heightDiff = getview.getRootView().getHeight() - (r.bottom - r.top);
            Log.d("FormEntryTabletActivity", "isKeyBoardShowing " + String.valueOf(getview.getRootView().getHeight()) + " - " + String.valueOf(r.bottom - r.top) + " = " + String.valueOf(heightDiff));
            // Example: a 1600px root with 1000px visible gives 600, so the keyboard counts as
            // shown.
            keyboardShown = heightDiff > 100;
        }
        // keyboardShowing is only updated when a0 is set; the result is returned either way.
        if (a0) {
            keyboardShowing = keyboardShown;
        }
        com.obvovan.ptouch.sdk.printdemo.a.x("isKeyBoardShowing ret: ", "FormEntryTabletActivity", keyboardShown);
        return keyboardShown;
    }
}
