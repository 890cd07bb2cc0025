package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import paths.StoragePaths;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.DbLookupAdapter;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TabletQuestionView;
import com.renvorio.doforms.android.views.TabletRepeatQuestionView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.doforms.android.widgets.ContainerWidget;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import localization.MissingLocaleTextException;
import localization.NoLocaleSetException;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

public class FormEntryTabletActivity extends FormEntryActivity
        implements View.OnClickListener, FormEntryCallback, LocationListener {

    public PopupWindow popupWindow;
    /**
     * Keys are FormIndex objects, matched with equals.
     */
    public final Hashtable questionWidgetCache = new Hashtable<>();
    public boolean isHeaderVisible;
    public int currentIndex;
    public String currentTitle;
    public String exportPath;
    public int menuBarState;
    public DebouncedClickListener formHelper;
    public final Vector changedTreeElements = new Vector<>();
    public final Hashtable fixedTableViews = new Hashtable<>();
    public View bottomMenuView;
    public LocationManager locationManager;
    public Location lastLocation;
    public ProgressDialog progressDialog2;
    public AlertDialog alertDialog2;

    public final View.OnFocusChangeListener focusChangeListener;
    public final View.OnClickListener clickListener;
    public final ArrayList itemList;

    public final Vector breakIndexes;
    public final Vector autoStampGeoList;
    public final Vector pendingActions;
    public boolean printing;

    /**
     * Logs wall-clock time since construction or the last start(). For example, 1500 ms prints 1.5
     * second(s).
     */
    public class ElapseTime {
        String functionName;
        Date ellapedTime;

        public ElapseTime(String functionName) {
            this.functionName = functionName;
            start();
        }

        public void end() {
            Log.i("ElapseTime", "ELAPSED TIME: " + functionName + ": "
                    + (new Date().getTime() - ellapedTime.getTime()) / 1000F + " second(s)");
        }

        public void start() {
            ellapedTime = new Date();
        }
    }

    /**
     * Removes at most one entry, the first key equal to ref. The loop stops right after removing
     * it.
     */
    public final void removeIndexFromViews(FormIndex ref) {
        for (Enumeration e = questionWidgetCache.keys(); e.hasMoreElements(); ) {
            FormIndex fi = (FormIndex) e.nextElement();
            if (fi.equals(ref)) {
                questionWidgetCache.remove(fi);
                break;
            }
        }
    }

    @Override
    public final View traverseQuestionWidget(ViewGroup vg, FormIndex ref) {
        View ret = null;
        try {
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child instanceof AnswerWidget) {
                    AnswerWidget e = (AnswerWidget) child;
                    if (e.getQuesionView() != null && !e.getQuesionView().tableMode && e.getQuesionView().getFormIndex().equals(ref)) {
                        Log.i("FormEntryTabletActivity", "traverseQuestionWidget e.getQuesionView(): " + e.getQuesionView() + ", child: " + child);
                        return child;
                    }

                } else if (child instanceof FixedTableQuesionView) {
                    FixedTableQuesionView e = (FixedTableQuesionView) child;
                    if (e.getFormIndex() != null && e.getFormIndex().equals(ref)) return child;
                    // A fixed table matches on its own index first, and only then are its cells
                    // searched.
                    if (ret == null) ret = traverseQuestionWidget((ViewGroup) child, ref);
                    if (ret != null) return ret;

                } else if (child instanceof TabletRepeatQuestionView) {
                    TabletRepeatQuestionView e = (TabletRepeatQuestionView) child;
                    // Repeat views match only on their own index; their children are not searched.
                    if (e.getFormIndex() != null && e.getFormIndex().equals(ref))
                        return child;

                } else if (child instanceof ScoreCardView) {
                    ScoreCardView scv = (ScoreCardView) child;
                    if (scv.isTable) continue;
                    if (scv.getFormIndex() != null && scv.getFormIndex().equals(ref)) {
                        return child;
                    } else if (scv.getCommentEditText() != null && scv.getCommentEditText().getFormIndex().equals(ref)) { // find comment rather than whole scorecard
                        ret = child;
                        Log.i("FormEntryTabletActivity", "traverseQuestionWidget FOUND: " + child + ", comment index: " + scv.getCommentEditText().getFormIndex() + ", index: [" + ref + "]");
                        return ret;
                    }

                } else if (child instanceof ViewGroup) {
                    if (ret == null) ret = traverseQuestionWidget((ViewGroup) child, ref);
                    if (ret != null) return ret;
                }
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Rebuilds pageBreakList by walking the whole form from the beginning. The list starts with
     * the beginning-of-form index and ends with the end-of-form index, so consecutive entries
     * bound each page. If the walk throws, the list may be partial, but the model is still moved
     * back to its original index.
     */
    public final void computeAllBreakPageQuestions(FormEntryController fc2) {
        Log.i("FormEntryTabletActivity", "getAllBreakPageQuestionsNew_drf");

        ElapseTime etime = new ElapseTime("getAllBreakPageQuestionsNew_drf");
        final FormEntryModel fem = fc2.model;
        FormIndex originalIndex = fem.currentFormIndex;
        final FormDef formDef = fem.form;
        menuBarState = 0;
        try {
            // Walking moves the controller, which is why originalIndex is saved above and restored
            // after the try block.
            fc2.jumpToIndex(FormIndex.createBeginningOfFormIndex());

            final ArrayList pageBreakList = this.pageBreakList;
            pageBreakList.clear();
            pageBreakList.add(fem.currentFormIndex);

            IfConditionCallback ifConditionCallback = new IfConditionCallback() {

                @Override
                public boolean check(String group, String question, String answer, String reference) {
                    // Only groups whose name starts with "[explanation]" are conditional on an
                    // answered explanation. Every other condition passes.
                    if (group.startsWith("[explanation]")) {
                        return formEntryModel.hasAnsweredExplanation(group, question, answer, reference);
                    }
                    return true;
                }
            };
            FormIndex index = fem.currentFormIndex;
            do {
                index = formDef.incrementIndexByCondition(index, ifConditionCallback);
                if (index.getReference() != null) {
                    boolean rel = fem.isIndexRelevant(index);
                    // In a do-while loop, continue still evaluates the loop condition, so skipping
                    // irrelevant elements cannot stop the walk from ending at end of form.
                    if (!rel) {
                        continue;
                    }
                }

                // 4: question event, 16: group event
                if (fem.getEvent(index) == 4) {
                    FormEntryPrompt prompt = fem.getQuestionPrompt(index);
                    if (prompt.mTreeElement.dataType == 17 && fem.isIndexRelevant(index)) {
                        pageBreakList.add(index); // add barcode to Fixed table
                        // When this question is the first top-level element with no repeat
                        // instance, the beginning-of-form entry added above is dropped, so the
                        // list starts at this question.
                        if (index.getLocalIndex() == 0 && index.getInstanceIndex() == -1) {
                            pageBreakList.remove(0); // remove root
                        }

                        menuBarState = 1;
                    } else if (menuBarState >= 100) {
                        FormIndex nextIndex = formDef.incrementIndex(index);

                        if (!(fem.getEvent(nextIndex) == 4 && fem.getQuestionPrompt(nextIndex).mTreeElement.dataType == 17 && fem.isIndexRelevant(nextIndex)) && index.getInstanceIndex() == -1) {
                            pageBreakList.add(index);
                            menuBarState = 0;
                        }
                    }
                } else if (fem.getEvent(index) == 16) {
                    if (menuBarState >= 100) {
                        FormIndex groupIndex = formDef.buildIndex(autoStampGeoList, breakIndexes, pendingActions);
                        pageBreakList.add(groupIndex);
                        menuBarState = 0;
                    }
                }
            } while (index.isInForm());

            // Pages are bounded by consecutive entries, so this closing entry is what gives the
            // last page its end.
            pageBreakList.add(FormIndex.createEndOfFormIndex()); // add form end for final review and edit control

            Log.i("FormEntryTabletActivity", "getAllBreakPageQuestionsNew_drf mPageBreakList:" + pageBreakList.size());
        } catch (OutOfMemoryError e1) {
            Log.i("FormEntryTabletActivity", "getAllBreakPageQuestionsNew_drf OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormEntryTabletActivity", "getAllBreakPageQuestionsNew_drf StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        fc2.jumpToIndex(originalIndex);
        etime.end();
    }

    /**
     * A page is the range after pageBreakList[pageIndex - 1] up to and including
     * pageBreakList[pageIndex]. Views at or before the earlier boundary, or after the later one,
     * are cleaned up and detached. When the list is not empty, pageIndex must be at least 1 and
     * less than the list size.
     */
    public final void removeViewsNotOnPage() {
        ViewGroup vg = (LinearLayout) findViewById(R.id.full_widget_container);
        // find index to remove
        Vector toRemove = new Vector<>();
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            FormIndex fi = null;
            if (child instanceof TabletQuestionView) {
                TabletQuestionView tqView = (TabletQuestionView) child;
                fi = tqView.getFormIndex();
            } else if (child instanceof FixedTableQuesionView) {
                FixedTableQuesionView qView = (FixedTableQuesionView) child;
                fi = qView.getFormIndex();
            }

            if (fi != null && pageBreakList.size() > 0) {
                if (fi.compareTo(pageBreakList.get(pageIndex - 1)) <= 0 || fi.compareTo(pageBreakList.get(pageIndex)) > 0) {

                    if (child instanceof TabletQuestionView) {
                        TabletQuestionView tabletQuestionView = (TabletQuestionView) child;
                        if (tabletQuestionView.widgetContainer != null) {
                            ((ContainerWidget) tabletQuestionView.widgetContainer).cleanUp();
                        }
                        if (tabletQuestionView.auxWidget != null) {
                            ((AnswerWidget) tabletQuestionView.auxWidget).cleanUp();
                        }

                        // The prompt is cleared only in release builds.
                        if (AppConstants.isRelease) {
                            tabletQuestionView.setFormEntryPrompt(null);
                        }
                    } else if (child instanceof FixedTableQuesionView) {
                        ((FixedTableQuesionView) child).cleanUpChildren();
                    }

                    toRemove.add(child);
                    // Cached entries are dropped as well, so later lookups by index never return a
                    // detached view.
                    removeIndexFromViews(fi);

                    if (child instanceof FixedTableQuesionView) {
                        Log.i("FormEntryTabletActivity", "removeViewIfNotOnPage table ref: " + fi.toString());
                        // fixedTableViews is keyed by FormIndex.toString(), not by the FormIndex
                        // itself. cleanUpView uses the same string form.
                        fixedTableViews.remove(fi.toString());
                    }
                }
            }
        }

        // remove views from list
        for (int i = 0; i < toRemove.size(); i++) {
            View child = (View) toRemove.get(i);
            vg.removeView(child);
        }
    }

    @Override
    public final void triggerActionOnClick() {
        // The node gets the temporary value "SET" only while its triggerables run, inside
        // handleFormElementState and unhandleFormElementState. It is reset to null straight after,
        // so the stored answer stays empty. Reordering these steps would make triggers see a
        // different value or leave "SET" saved in the instance.
        FormIndex currentIndex = formEntryModel.currentFormIndex;
        Log.i("FormEntryTabletActivity", "triggerActionOnClick ref: " + currentIndex);
        TreeElement node = formEntryModel.form.getInstance().resolveReference(currentIndex.getReference());
        node.setValue(new StringData("SET"));
        handleFormElementState();
        formEntryModel.form.triggerTriggerables(currentIndex.getReference());
        unhandleFormElementState();
        node.setValue(null);

        // Refresh questions
        showQuestionsInFullWidget();
    }

    /**
     * Returns the file name stored in preferences under the key of the setting file, or "" if none
     * is stored. If that file is missing, it is downloaded to binFilesDir as key + ".bin" with a
     * 60 s timeout and then linked. The returned value is still the one read before the download.
     */
    public final String getBinFile(FormEntryPrompt prompt) {
        IFormElement node = prompt.element;
        String settingFile;
        try {
            settingFile = prompt.form.getLocalizer().d(((QuestionDef) node).getPrinterSettingFileID());
        } catch (MissingLocaleTextException e) {
            // fall back to the raw setting file values
            settingFile = ((QuestionDef) node).getPrinterSettingFileValues();
        } catch (NoLocaleSetException e) {
            System.err.println("Warning: No Locale set yet (while attempting to getActionParamSendValues())");
            settingFile = null;
        } catch (Exception e2) {
            e2.printStackTrace();
            settingFile = null;
        }

        // link file if not exist
        String optionName = AppUtils.toFileKey(settingFile);

        final SharedPreferences sp = this.getSharedPreferences("PrinterSettingFilePref", Context.MODE_PRIVATE);
        String binFile = "";
        if (sp.contains(optionName)) binFile = sp.getString(optionName, "");

        File bin = new File(StoragePaths.binDir + binFile);
        if (!bin.exists()) {
            try {
                final String destBaseDir = StoragePaths.binDir;
                FileUtils.ensureDirectory(destBaseDir);
                String destFile = destBaseDir + optionName + ".bin";
                boolean ret = AppUtils.downloader.downloadFile(settingFile, destFile, null, 60000);
                if (ret) {
                    AppUtils.linkBinFile(this, destFile, optionName);
                    Log.i("FormEntryTabletActivity", "getBinFile link successfully: " + destFile);
                } else {
                    Log.e("FormEntryTabletActivity", "getBinFile link failed");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i("FormEntryTabletActivity", "getBinFile binFile: " + binFile);
        return binFile;
    }

    public final void resizeBottomSpacer() {
        // resize spacer for bottom popup menu
        int scrH = getWindowManager().getDefaultDisplay().getHeight();
        float headerH = getResources().getDimension(R.dimen.doforms_header_height);
        float footerH2 = getResources().getDimension(R.dimen.form_view_controlling_container_width);
        int footerH = getMenuPopupHeight();
        Log.i("FormEntryTabletActivity", "resizeBottomSpacer scrH:" + scrH + ",headerH: " + headerH + ",footerH: " + footerH + ",footerH2: " + footerH2);
        // The cast truncates the difference before the integer *3/4. Example: screen 1200, header
        // 100, popup 200, controls 100 gives (1200-400)*3/4 = 600.
        int height = (int) (scrH - (headerH + footerH + footerH2)) * 3 / 4;

        View v = findViewById(R.id.bottom_spacer_for_menu_popup);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.height = height;
        v.setLayoutParams(lp);
        Log.i("FormEntryTabletActivity", "resizeBottomSpacer height:" + height);
    }


    @Override
    public final void refreshAnswer(FormIndex ref) {
        // 4: question event
        if (this.formEntryModel.getEvent(ref) != 4) return;

        QuestionView qv = findViewByIndex(ref);
        if (qv instanceof TabletQuestionView) {
            TabletQuestionView tqv = (TabletQuestionView) qv;
            tqv.setAnswer(this.formEntryModel.getQuestionPrompt(ref));
        } else {
            for (Enumeration e = fixedTableViews.keys(); e.hasMoreElements(); ) {  // get all views since there is no inner View for table
                String tableRef = (String) e.nextElement();
                FixedTableQuesionView fixedTableQuesionView = (FixedTableQuesionView) fixedTableViews.get(tableRef);
                if (fixedTableQuesionView.hasCellAt(ref)) { // table contains questions
                    FormEntryModel m = this.formEntryModel;
                    Log.i("FixedTableQuesionView", "setAnswerForCell ");
                    TextView cellText = fixedTableQuesionView.findCellTextView(ref);
                    View cellView = fixedTableQuesionView.findCellView(ref);
                    if (cellText != null) {
                        FormEntryPrompt prompt = m.getQuestionPrompt(ref);
                        if (prompt.z() != null && !prompt.z().equals("")) {
                            cellText.setText(fixedTableQuesionView.getCellText(prompt));
                            Log.i("FixedTableQuesionView", "setAnswerForCell text: " + fixedTableQuesionView.getCellText(prompt));
                        } else {
                            // A null or empty answer shows a single space instead of the cell
                            // text.
                            cellText.setText(" ");
                        }
                    } else if (cellView instanceof ScoreCardView) {
                        Log.i("FixedTableQuesionView", "setAnswerForCell scoreCardView instanceof ScoreCardView");
                    }
                    AnswerWidget widget = fixedTableQuesionView.findWidget(ref);
                    if (widget != null) {
                        Log.i("FixedTableQuesionView", "setAnswerForCell widget:" + widget);
                        widget.setAnswer(m.getQuestionPrompt(widget.getQuesionView().getFormIndex()));
                    }
                }
            }
        }
    }


    /**
     * The user is only asked when an adapter exists and is off. This returns without waiting, so
     * the adapter may still be disabled, or null on devices without Bluetooth.
     */
    public final BluetoothAdapter enableBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return mBluetoothAdapter;
    }

    /**
     * The height is limited only while printing and when the adapter has items; otherwise it is
     * WRAP_CONTENT. With viewable height 800, field 40 and item 50: 800*3/4-40-25 = 535. 20 items
     * (1000) give 535, while 5 items (250) wrap. Non-DbLookupAdapter adapters leave totalH at 0,
     * so they always wrap.
     */
    public final void resizeDropDownHeight(doFormsAutoCompleteTextView autoComplete) {
        // fix height:
        int count = 0;
        ListAdapter adapter = autoComplete.getAdapter();
        if (adapter != null) count = autoComplete.getAdapter().getCount();
        int height2 = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (count > 0 && printing) {
            int viewableH = getViewableHeight();
            int totalH = 0, dropDownH = 0, itemH = 0;
            dropDownH = viewableH * 3 / 4 - autoComplete.getHeight();

            if (autoComplete.getAdapter() instanceof DbLookupAdapter) {
                DbLookupAdapter dbAdapter = (DbLookupAdapter) autoComplete.getAdapter();
                // measure one sample item
                View item = LayoutInflater.from(this).inflate(dbAdapter.itemLayoutId, null, false);
                if (item instanceof TextView) {
                    ((TextView) item).setText("text");
                } else if (item instanceof ViewGroup && item.findViewById(R.id.text) instanceof TextView) {
                    ((TextView) item.findViewById(R.id.text)).setText("text");
                }
                // measure(0, 0) passes UNSPECIFIED specs, giving the sample item's natural height.
                item.measure(0, 0);
                itemH = item.getMeasuredHeight();
                Log.i("DBLookupAdapter", "getItemHeight height:" + itemH);
                totalH = autoComplete.getAdapter().getCount() * itemH;
                dropDownH -= itemH / 2;
            }

            Log.i("FormEntryTabletActivity", "resizeDropDownHeight viewableH:" + viewableH + ", autoComplete.getHeight():" + autoComplete.getHeight() + ", totalH:" + totalH + ", dropDownH:" + dropDownH);

            if (totalH < dropDownH) height2 = ViewGroup.LayoutParams.WRAP_CONTENT;
            else height2 = dropDownH;
        }
        // popupWindow must already be set when this runs.
        Log.i("FormEntryTabletActivity", "resizeDropDownHeight mBottomMenuPopupWindow.isShowing():" + popupWindow.isShowing() + ", count:" + count + ", dropDownH:" + (height2 == ViewGroup.LayoutParams.WRAP_CONTENT ? "WRAP_CONTENT" : height2));
        autoComplete.setDropDownHeight(height2);
    }

    /**
     * Climbs parents until it reaches an AnswerWidget or the inside widget container. Returns null
     * if the chain ends first.
     */
    public final QuestionView getCurrentFocusQuestionView(View view) {
        doFormsLinearLayout widgetContainer = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
        if (view instanceof AnswerWidget) {
            return ((AnswerWidget) view).getQuesionView();
        }
        QuestionView qv = null;
        if (view != null && view != widgetContainer) {
            qv = getCurrentFocusQuestionView((View) view.getParent());
        }
        Log.i("FormEntryTabletActivity", "getCurrentFocusQV qv: " + qv);
        return qv;
    }

    /**
     * Updates are removed first so no further fix arrives after this point. When gpsMaxError is
     * positive and the fix is less accurate, nothing is stored and exportPath keeps its earlier
     * value. currentTitle is set in every case.
     */
    public final void returnLocation() {
        locationManager.removeUpdates(this);

        Dialog progressDialog = this.progressDialog2;
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog2.dismiss();
        }
        if (lastLocation != null) {
            Log.i("FormEntryTabletActivity", "returnLocation LOCATION_RESULT" + lastLocation.getLatitude() + " " + lastLocation.getLongitude() + " " + lastLocation.getAltitude() + " " + lastLocation.getAccuracy());
            if (gpsMaxError > 0.0 && lastLocation.getAccuracy() > gpsMaxError) {
                Log.i("FormEntryTabletActivity", "returnLocation mGpsMaxError: " + gpsMaxError + "< getAccuracy: " + lastLocation.getAccuracy());
            } else {
                // The format is "latitude longitude altitude accuracy", separated by single
                // spaces.
                exportPath = lastLocation.getLatitude() + " " + lastLocation.getLongitude() + " " + lastLocation.getAltitude() + " " + lastLocation.getAccuracy();
                // save setting
                SharedPreferences settings = getSharedPreferences(
                        "LocationPrefsFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("lastAccuracy", Float.toString(lastLocation.getAccuracy()));
                // Readers of LocationPrefsFile must use this exact key spelling.
                editor.putString("lastAltitute", Double.toString(lastLocation.getAltitude()));
                editor.putString("lastLatitude", Double.toString(lastLocation.getLatitude()));
                editor.putString("lastLongitude", Double.toString(lastLocation.getLongitude()));
                editor.commit();
            }

        }
        Log.i("FormEntryTabletActivity", "returnLocation ret: " + exportPath);
        currentTitle = "ExitLocationCapture";
    }

    @Override
    public final void cleanUpView(FormIndex ref) {
        if (AppConstants.isOffline)
            Log.i("FormEntryTabletActivity", "cleanUpView fi: " + ref);
        // Looks the table up by the same string key used when tables are stored and removed
        // elsewhere. An unknown ref does nothing.
        FixedTableQuesionView fixedTableQuesionView = (FixedTableQuesionView) fixedTableViews.get(ref.toString());
        if (fixedTableQuesionView != null) {
            fixedTableQuesionView.cleanUpChildren();
            if (fixedTableQuesionView.getParent() != null)
                ((LinearLayout) fixedTableQuesionView.getParent()).removeView(fixedTableQuesionView);
            fixedTableViews.remove(ref.toString());
        }
    }

}
