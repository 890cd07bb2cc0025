/*
 * Shows the current form's questions as a list split into pages at page-break questions, and lets
 * the user jump into a question, add repeat instances, flip pages, or pick save and exit menu
 * actions that are handed back to the caller as activity results. onCreate first collects the page
 * boundaries (initAllBreakPageQuestions), picks the page that holds the controller's current
 * index, wires the buttons and swipe handling, then calls refreshHierarchy. refreshHierarchy walks
 * the form from its beginning with the shared FormEntryController, turns each event on the current
 * page into a HierarchyElement for HierarchyAdapter, and restores the controller's index when
 * done. Page changes go through flipPage, which rebuilds the list and updates the page buttons;
 * the animating flag blocks swipes while a flip runs.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.upload.ResultCallback;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.TextUtils2;
import com.renvorio.doforms.android.views.FlipView;

import com.renvorio.doforms.android.utilities.SwipeDetector;

import org.raltalor.collect.android.logic.HierarchyElement;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity.AnimationType;
import org.raltalor.collect.android.adapters.HierarchyAdapter;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.FormLoaderTask;

/**
 * Implements AnimationListener with empty bodies, and ResultCallback so the activity can register
 * itself as FormLoaderTask's listener in refreshHierarchy.
 */
public class FormHierarchyActivity extends ListActivity implements AnimationListener, ResultCallback {
    private static final String t = "FormHierarchyActivity";

    /**
     * Taken in onCreate from FormEntryActivity's static controller, so every jump and step made
     * here moves the same form position the entry screen uses; methods that walk the form save and
     * restore the current index for that reason.
     */
    public FormEntryController formController;
    /**
     * Despite its name this holds the controller's model, which gives the current index, element
     * types, prompts and captions.
     */
    public FormEntryModel entryController;
    /**
     * Rebuilt from scratch on each refreshHierarchy call and handed to a new HierarchyAdapter;
     * onListItemClick reuses it.
     */
    public ArrayList hierarchyElements;
    public TextView pathText;
    public AlertDialog dialog;
    public SwipeDetector gestureDetector;
    /**
     * Set from the "NewForm" extra, which defaults to true when the extra is absent; when false
     * the options menu also offers deleting the form from the device.
     */
    public boolean isNewForm=false;

    /**
     * Filled by initAllBreakPageQuestions: the beginning-of-form index, then each page-break
     * question index in form order, then the end-of-form index. With k break questions it holds
     * k+2 entries and the form has k+1 pages.
     */
    public final ArrayList pageBreaks = new ArrayList();
    /**
     * One-based page number; page p covers indices after pageBreaks[p-1] up to and including
     * pageBreaks[p], so valid values run from 1 to pageBreaks.size() - 1.
     */
    public int currentPage = 1;
    /**
     * Upper bound used by truncateText for labels and answers shown in the list.
     */
    public int maxTextLength ;

    /**
     * The limit is chosen once from the OS release string: 255 when it contains "2.1", 255000
     * otherwise.
     */
    public FormHierarchyActivity() {
        if(Build.VERSION.RELEASE.contains("2.1")) {
            maxTextLength = 255 ;
        } else {
            maxTextLength = 255000 ;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log.i(t, "onCreate");
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and the title layout
        // is installed later with setFeatureInt after the content view exists.
        DoFormsBaseActivity.syncLanguageWithSystem(this);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.hierarchy_layout);
        // This activity cannot be opened without FormEntryActivity having set its static
        // controller first; the model is read from it straight away.
        formController = FormEntryActivity.mFormEntryController;
        entryController = formController.model;

        // get the title
        String title = entryController.formDef.getTitle();
        boolean beginningView = false;

        Intent i = getIntent();
        if (i != null) {
            // When an intent is present its "form_name" extra replaces the form definition's
            // title, even if the extra is absent.
            title = i.getStringExtra("form_name");
            isNewForm = i.getBooleanExtra("NewForm", true);
            // In the beginning view the second button row is hidden and a navigation hint is shown
            // instead; the same extra later decides how the back key leaves.
            beginningView = i.getBooleanExtra("BeginningView", false);
            if (beginningView) {
                findViewById(R.id.buttonholder2).setVisibility(View.GONE);
                findViewById(R.id.navi_instruction).setVisibility(View.VISIBLE);
            }else{
                findViewById(R.id.buttonholder2).setVisibility(View.VISIBLE);
                findViewById(R.id.navi_instruction).setVisibility(View.GONE);
            }
        }

        // A page restored from saved state is only a fallback; the search below overrides it when
        // the current index falls inside some page.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(KEY_CURRENT_PAGE);
        }
        // Page boundaries must be known before the current page can be found and before
        // refreshHierarchy filters by page.
        initAllBreakPageQuestions(formController);


        int mCurrentPage = 1;
        FormIndex current = entryController.currentIndex;
        // Finds the page whose range holds the current index. Example: with pageBreaks [begin, q5,
        // q9, end] and the current index at q7, q7 is after q5 and not after q9, so page 2 is
        // chosen. If no range matches, currentPage keeps its restored or default value.
        for (int i1 = 1; i1 < pageBreaks.size(); i1++) {
            if (current != null
                    && current.compareTo((FormIndex) pageBreaks.get(i1 - 1)) > 0
                    && current.compareTo((FormIndex) pageBreaks.get(i1)) <= 0
            ) {
                mCurrentPage = i1;
                if (mCurrentPage != currentPage)
                    currentPage = mCurrentPage;
                break;
            }
        }
        Log.i(t, "refreshCurrentPage 2 mCurrentPage: " + currentPage);
        // Shows "page X of N" only when the form has at least one page break.
        updatePageNumber();

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
        AppUtils.setTitleText(this, title);



        pathText = (TextView) findViewById(R.id.pathtext);
        Button jumpBeginningButton = (Button) findViewById(R.id.jumpBeginningButton);
        jumpBeginningButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Restarts at page 1 and records "BeginningView" in the activity's own intent, so
                // a later back key press runs the beginning-of-form skip in onKeyDown.
                formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                currentPage=1;
                getIntent().putExtra("BeginningView", true);
                findViewById(R.id.buttonholder2).setVisibility(View.GONE);
                findViewById(R.id.navi_instruction).setVisibility(View.VISIBLE);
                // true makes refreshHierarchy move the controller to the form's beginning before
                // building the list.
                refreshHierarchy(true);
                updatePageButtons();
            }
        });
        Button jumpEndButton = (Button) findViewById(R.id.jumpEndButton);
        jumpEndButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Leaves the controller at the end of the form and returns RESULT_OK; the caller
                // reads the controller position it finds.
                formController.jumpToIndex(FormIndex.createEndOfFormIndex());
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // First build of the list uses the current index (false), so a repeat the user is in is
        // looked up before listing.
        refreshHierarchy(false);

        gestureDetector = new SwipeDetector(23);
        // The listener returns false so list scrolling and item clicks still work while swipes are
        // fed to the detector.
        getListView().setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector != null) {
                    gestureDetector.detectSwipe(event);
                }
                return false;
            }
        });
        Button page_next_button = (Button)this.findViewById(R.id.page_next_button);
        page_next_button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Example: with pageBreaks size 4 there are pages 1 to 3, so next only advances
                // from pages 1 and 2.
                if(currentPage < pageBreaks.size() - 1)
                {
                    currentPage++;
                    flipPage(AnimationType.RIGHT);
                }
            }
        });
        Button page_prev_button = (Button)this.findViewById(R.id.page_prev_button);
        page_prev_button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Mirrors the next button: previous only moves while the page is above 1.
                if(currentPage > 1 && pageBreaks.size() > 0)
                {
                    currentPage--;
                    flipPage(AnimationType.LEFT);
                }
            }
        });

        updatePageButtons();
    }

    @Override
    public final void onResume() {
        Log.d(t, "onResume");
        super.onResume();
        // Resets the title to the form definition's title, which can differ from the intent's
        // "form_name" shown in onCreate.
        AppUtils.setTitleText(this, entryController.formDef.getTitle());
    }

    @Override
    public final void onPause() {
        Log.d(t, "onPause");
        super.onPause();
    }


    /**
     * Maps the index to its instance reference, then to the template element at that path, and
     * returns that element's name; used for repeat labels and in isLastSectionNotEmpty.
     */
    public final String getGroupName(FormIndex formIndex) {
        TreeReference tr = entryController.formDef.getChildInstanceRef(formIndex);
        TreeElement te = entryController.formDef.getInstance().getTemplatePath(tr);
        Log.i(t, "getGroupName: " + te.getName());
        return te.getName();
    }

    /**
     * Intentionally empty: the activity is only registered as FormLoaderTask's listener and does
     * nothing with its result.
     */
    @Override
    public final void onResult(Object result) {
    }

    //---------------
    // Hierarchy Handling


    public final void refreshHierarchy(boolean jumpToDefault) {

        // The form is processed synchronously through FormLoaderTask before it is walked, with
        // this activity as the listener whose callback is empty.
        FormLoaderTask formLoaderTask = new FormLoaderTask();
        formLoaderTask.setFormLoaderListener(this);
        formLoaderTask.processForm(formController, false);

        // Captured before any jump so it can pick the row to scroll to and be restored after the
        // walk.
        FormIndex currentIndex = entryController.currentIndex;
        updatePageNumber();

        // Reset current index to beginning of form
        if (jumpToDefault) {
            formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        }
        // Local (non-final) variables for inner class
        int currentQuestionToScrollTo = 0;
        // Cleared on each rebuild; the walk below sets it at most once, to the first repeat on
        // this page that may get an add-new-section bar.
        addNewIndex = null;
        // Clear local objects list
        hierarchyElements = new ArrayList();

        // get current event if it's repeat get its name
        // events: 1 end of form, 2 prompt new repeat, 4 question, 16 repeat

        int event = entryController.getElementType(entryController.currentIndex);
        String treeText = "";
        // When already on a repeat, its name is kept and the controller steps past it; otherwise,
        // unless the view was reset, the index is reduced through buildIndexChain and a repeat
        // found there is named the same way.
        if (event == 16) {
            // return the current repeat group name
            treeText = getGroupName(entryController.currentIndex);
            formController.stepToNextEvent();
        } else if (!jumpToDefault) {
            // go up to drop/repeat
            FormIndex repeatIndex = buildIndexChain(currentIndex);
            if (repeatIndex == null) {
                formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            } else {
                Log.e("carl", "not at root, what does this mean?");
                formController.jumpToIndex(repeatIndex);
            }

            event = entryController.getElementType(entryController.currentIndex);

            if (event == 16) {
                // return the current repeat group name
                treeText = getGroupName(entryController.currentIndex);
                formController.stepToNextEvent();
            }
        }

        formController.getModel();
        // Listing always starts at the first event after the form's beginning, whatever the
        // earlier navigation did; the page filter decides what is shown.
        formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        formController.stepToNextEvent();

        pathText.setVisibility(View.GONE);
        ((ScrollView) findViewById(R.id.pathtext_container)).setVisibility(View.GONE);

        event = entryController.getElementType(entryController.currentIndex);
        // The walk stops at end of form (event 1) or, through the break below, at the first index
        // past the current page.
        while (event != 1) {

            final FormIndex index=entryController.currentIndex;

            // only the elements between the previous and the current page break are listed
            if (index != null && pageBreaks.size() > 0 && currentPage > 0  ) {
                int prevIndex=currentPage-1;
                // Example: on page 2 of [begin, q5, q9, end], indices up to q5 are stepped over on
                // this line (continue skips the step at the loop's end, so it must happen here),
                // and the first index after q9 ends the walk.
                if (index.compareTo((FormIndex)pageBreaks.get(prevIndex)) <=0) {
                    event = formController.stepToNextEvent();
                    continue;
                }else if (index.compareTo(pageBreaks.get(currentPage)) > 0 ) {
                    break;

                }
            }

            switch (event) {
                case 16:
                {
                    FormEntryCaption caption = entryController.getElement(entryController.currentIndex);
                    FormIndex captionIndex = caption.index;
                    // Multiplicity is zero-based, so the header shows a one-based count: the third
                    // instance (multiplicity 2) appears as "(3)". The label is indented by five
                    // spaces and truncated.
                    int ttl = captionIndex.getElementMultiplicity() + 1;
                    String groupText = "     " + truncateText(caption.getLongText()) + "  (" + ttl + ")";
                    HierarchyElement hv = new HierarchyElement();
                    hv.secondaryText = "";
                    hv.hasAction = false;
                    hv.primaryText = groupText;
                    hv.type = 2;
                    hv.formIndex = index;
                    hv.model = entryController;
                    Log.d(t, "ADD  HierarchyElement.TYPE_START_GROUP");
                    hierarchyElements.add(hv);
                    // If the user was on this repeat, the list later scrolls to its header row.
                    if (currentIndex.equals(captionIndex)) {
                        currentQuestionToScrollTo = hierarchyElements.size() - 1;
                    }
                }
                break;

                case 2:
                {
                    String groupText = getGroupName(entryController.currentIndex);
                    // A repeat prompt qualifies for the add-new-section bar only if a new instance
                    // can be created, none exists yet (multiplicity 0), it lies inside the current
                    // page's range, no earlier prompt on this pass was chosen, it is relevant and
                    // the repeat is not locked.
                    if (entryController.canCreateModel(index)) {
                        //没找到位置, 第一次在这个页面 才需要添加新repeat
                        if (entryController.getElement(entryController.currentIndex).index.getElementMultiplicity() == 0
                                && index.compareTo(pageBreaks.get(currentPage - 1)) > 0
                                && index.compareTo(pageBreaks.get(currentPage)) <= 0
                                && addNewIndex == null
                                && entryController.isIndexRelevant(index)
                                ) {
                            if (!AppUtils.isRepeatLocked(index, entryController)) {
                                //如果在最后一个repeat，找到这个位置
                                addNewIndex = index;
                            }
                        }
                    }

                    // A repeat prompt with existing instances becomes a type 3 row closing the
                    // group; it gets an add action only when the previous section holds a relevant
                    // answer, a new instance can be created and the repeat is not locked.
                    if (entryController.getElement(entryController.currentIndex).index.getElementMultiplicity() > 0) {
                        HierarchyElement hv = new HierarchyElement();
                        hv.primaryText = "";
                        hv.secondaryText = "";
                        hv.hasAction = false;
                        hv.type = 3;
                        hv.formIndex = index;
                        hv.model = entryController;
                        if (isLastSectionNotEmpty(index) && entryController.canCreateModel(index)
                                && !AppUtils.isRepeatLocked(index, entryController)) {
                            hv.hasAction = true;
                            hv.actionListener = new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.i(t, "refreshView [Add new] ");
                                    // index is the loop's final copy of the current index, so each
                                    // row's listener opens the dialog for its own repeat.
                                    createRepeatDialog(index);
                                }
                            };
                        } else {
                            hv.hasAction = false;
                            hv.actionListener = null;
                        }
                        hierarchyElements.add(hv);
                        Log.d(t, "ADD  HierarchyElement.TYPE_END_GROUP"
                                + entryController.getElement(entryController.currentIndex).index.getElementMultiplicity());
                    }
                    "".compareTo(groupText);
                }
                break;
                case 4:

                    FormEntryPrompt fp = null;
                    fp = entryController.getQuestionPrompt(entryController.currentIndex);
                    // Questions hidden on mobile add no row; the step is done here because
                    // continue bypasses the step at the loop's end.
                    if (fp.isHideInMobile()) {
                        event = formController.stepToNextEvent();
                        continue;
                    }
                    String answer = null;
                    try {
                        // If reading the answer text fails, answer stays null and all formatting
                        // below is skipped; the row is still added with a null answer.
                        answer = fp.getAnswerText();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    TreeElement te2 = fp.mTreeElement ;
                    if (answer != null) {
                        if (te2.dataType == 1) {
                            // toPlainString avoids exponent notation, so a stored value of 1E+3
                            // shows as "1000".
                            if (fp.getAnswerValue() instanceof BigDecimalData) {
                                BigDecimal ob = (BigDecimal) ((BigDecimalData) fp.getAnswerValue()).getValue();
                                answer = ob.toPlainString();
                            }
                        }
                        // Calculated values of this type are first reduced to a BigDecimal from
                        // BigDecimal, Long or String data, then formatted with the field's decimal
                        // settings.
                        if (te2.dataType == 1 && te2.bCalculate) {
                            Log.d(t, "DATATYPE_TEXT and isCalculate :" + fp.getAnswerValue().getClass().getName());

                            BigDecimal value_decimal = null;
                            if (fp.getAnswerValue() instanceof BigDecimalData) {
                                value_decimal = (BigDecimal) ((BigDecimalData) fp.getAnswerValue()).getValue();
                            } else if (fp.getAnswerValue() instanceof LongData) {
                                long value_long = (Long) ((LongData) fp.getAnswerValue()).getValue();
                                value_decimal = new BigDecimal(value_long);
                            } else if (fp.getAnswerValue() instanceof StringData) {
                                try {
                                    MathContext mc = new MathContext(100, RoundingMode.HALF_EVEN);
                                    // Parsing uses 100 significant digits with half-even rounding;
                                    // text that is not a number throws and falls through to the
                                    // time and date attempts.
                                    value_decimal = new BigDecimal(answer, mc);
                                } catch (Exception ex) {
                                    Log.d(t, treeText.toString());
                                    // A time is tried first, then a date-time; each is printed in
                                    // 12-hour form with AM/PM or 24-hour form per isMilitaryTime.
                                    Date tm = DateUtils.parseTime(fp.getAnswerText());
                                    String text = null;
                                    if (null == tm) {//try date
                                        Date dt = DateUtils.parseDateTime(fp.getAnswerText());
                                        if (null != dt) {
                                            //If the method DateUtils.parseTime cannot resolve the time format,
                                            // then check if it is the MM/dd/yy hh:mm:ss aa format
                                            SimpleDateFormat format = (te2.isMilitaryTime()==false ? new SimpleDateFormat("MM/dd/yy hh:mm:ss aa") : new SimpleDateFormat("MM/dd/yy HH:mm:ss"));
                                            text = TextUtils2.formatDate(dt, format);
                                        }

                                    } else {
                                        SimpleDateFormat format = (te2.isMilitaryTime()==false ? new SimpleDateFormat("hh:mm:ss aa") : new SimpleDateFormat("HH:mm:ss"));
                                        text = TextUtils2.formatDate(tm, format);
                                    }

                                    // A parsed time or date wins over number formatting:
                                    // value_decimal is cleared so the formatter below is skipped.
                                    if (null != text) {
                                        answer = text ;
                                        value_decimal = null;
                                    }
                                }
                            }
                            // Grouping is off and English digits are used. Example with decPlace
                            // 2: 2.347 shows as "2.35" under the formatter's default half-even
                            // rounding or "2.34" when isRoundDown; 5 shows as "5.00" unless the
                            // decimal place setting is null, in which case "5".
                            if (null != value_decimal) {
                                NumberFormat formatter = NumberFormat.getNumberInstance(Locale.ENGLISH);
                                formatter.setMaximumFractionDigits(te2.decPlace);
                                formatter.setMinimumFractionDigits(te2.isDecPlaceNull() == true ? 0 : te2.decPlace);
                                formatter.setGroupingUsed(false);
                                if (te2.isRoundDown()) {
                                    formatter.setRoundingMode(java.math.RoundingMode.DOWN);
                                }
                                answer = formatter.format(value_decimal);
                            }
                        }

                        //If is geopoint type
                        if (te2.dataType == 10) {
                            // The three sentinel geopoint texts are replaced by short status
                            // words; any other value is reformatted below.
                            if (answer.equals(AppConstants.unsetGeoPoint.getDisplayText())) {
                                answer = "no gps" ;
                            } else if (answer.equals(AppConstants.noFixGeoPoint.getDisplayText())) {
                                answer = "gps error" ;
                            } else if (answer.equals(AppConstants.failedGeoPoint.getDisplayText())) {
                                answer = "last location" ;
                            }else {
                                // Only four-part values are reformatted: latitude, longitude and
                                // altitude get 1 to 6 fraction digits and the fourth part is kept.
                                // Example: "12.3456789 -7.1 100 5" becomes "12.345679 -7.1 100.0
                                // 5"; a part that fails to parse leaves the answer unchanged.
                                if(answer.split(" ").length == 4) {
                                    try {
                                        String definedLocation = answer;
                                        String[] definedLocationsData = definedLocation.split(" ");
                                        double lat = Double.parseDouble(definedLocationsData[0]);
                                        double lon = Double.parseDouble(definedLocationsData[1]);
                                        double alt = Double.parseDouble(definedLocationsData[2]);
                                        NumberFormat formatterr = NumberFormat.getNumberInstance(Locale.ENGLISH);
                                        formatterr.setMaximumFractionDigits(6);
                                        formatterr.setMinimumFractionDigits(1);
                                        formatterr.setGroupingUsed(false);
                                        answer = formatterr.format(lat) + " " + formatterr.format(lon) + " "
                                                + formatterr.format(alt) + " " + definedLocationsData[3];
                                    } catch (Exception exx){
                                       //Not a standard geopoint data, does not need to format data
                                    }
                                }
                            }
                        }

                        // This type's answer is cast to EmailReportData and shown on two lines,
                        // recipient then content, each after its label; a null part shows as
                        // empty.
                        if (te2.dataType == 13) {
                            EmailReportData ob = (EmailReportData) fp.getAnswerValue();
                            String mailTo = ob.getMailTo();
                            String mailContent = ob.getMailContent();
                            answer = getString(R.string.widget_mail_to) + " "
                                    + (mailTo != null ? mailTo : "") + '\n'
                                    + getString(R.string.widget_mail_content) + " "
                                    + (mailContent != null ? mailContent : "");
                        }
                        // DateTimeData answers are shown as MM/dd/yy with a 12-hour or 24-hour
                        // time per isMilitaryTime.
                        if (te2.dataType == 6) {
                            if (fp.getAnswerValue() instanceof DateTimeData) {
                                DateTimeData dtd = (DateTimeData) fp.getAnswerValue();
                                SimpleDateFormat format = (te2.isMilitaryTime() == false ? new SimpleDateFormat("MM/dd/yy hh:mm:ss aa") : new SimpleDateFormat("MM/dd/yy HH:mm:ss"));
                                answer = TextUtils2.formatDate((Date) dtd.getValue(), format);
                            }
                        }
                        // DateData answers are shown as MM/dd/yy using Android's DateFormat on the
                        // epoch milliseconds.
                        if (te2.dataType == 4) {
                            if (fp.getAnswerValue() instanceof DateData) {
                                DateData boolFalse = (DateData) fp.getAnswerValue();
                                long unixTime = ((Date) boolFalse.getValue()).getTime();
                                final String dateformat = "MM/dd/yy";
                                answer = String.valueOf(DateFormat.format(dateformat, unixTime));
                            }
                        }
                        // TimeData answers are shown as a time of day only, 12-hour with AM/PM or
                        // 24-hour per isMilitaryTime.
                        if (te2.dataType == 5) {
                            if (fp.getAnswerValue() instanceof TimeData) {
                                TimeData boolFalse = (TimeData) fp.getAnswerValue();
                                SimpleDateFormat format = (te2.isMilitaryTime() == false ? new SimpleDateFormat("hh:mm:ss aa") : new SimpleDateFormat("HH:mm:ss"));
                                answer = TextUtils2.formatDate((Date) boolFalse.getValue(), format);
                            }
                        }
                        // For every calculated field this assignment comes after the type branches
                        // above, so DateUtils.formatDateTime's result for the prompt is what is
                        // kept.
                        if (te2.bCalculate) {
                            answer = DateUtils.formatDateTime(this, fp);
                        }
                        // With the currency flag the pattern groups thousands and keeps 2 to 6
                        // fraction digits, e.g. 1234.5 becomes "1,234.50"; without it
                        // AppUtils.formatDecimal decides.
                        if (te2.dataType == 3 && fp.getAnswerValue() instanceof BigDecimalData && fp.getAnswerValue() != null) {
                            if(te2.bUseCurrentcySymbol){
                                DecimalFormat decimalFormat = new DecimalFormat(
                                        "#,###,##0.00####");
                                answer = decimalFormat.format(fp.getAnswerValue().getValue());
                            }else{
                                answer = AppUtils.formatDecimal(fp.getAnswerValue().getValue());
                            }
                        }
                        // With the currency flag whole numbers get thousands separators, e.g.
                        // 1234567 becomes "1,234,567"; otherwise the text is left as it is.
                        if (te2.dataType == 2) {
                            if (te2.bUseCurrentcySymbol) {
                                DecimalFormat decimalFormat = new DecimalFormat(
                                        "#,###,###");
                                answer = decimalFormat.format(fp.getAnswerValue().getValue());
                            }
                        }
                        // select one
                        if (fp.getControlType() == 2) {
                            // The stored value is swapped for the caption of the first choice with
                            // an equal value; if none matches, the raw value stays.
                            Vector<SelectChoice> v = fp.getSelectChoices();
                            if ( v != null) {
                                for (int i=0; i < v.size(); i++) {
                                    if (v.get(i).getValue().equals(answer)) {
                                        answer = v.get(i).getCaption();
                                        break;
                                    }
                                }
                            }
                        }
                        // select multiple
                        if (fp.getControlType() == 3) {
                            // Captions are gathered in the order of the choice list, not the order
                            // of selection, and joined with ", ". Example: choices A, B, C with B
                            // and A selected show "A, B". If the choice list is null the answer is
                            // left unchanged.
                            Vector<SelectChoice> v = fp.getSelectChoices();
                            StringBuilder b = new StringBuilder();
                            Vector<Selection> vi = (Vector<Selection>) new Vector();
                            vi = (Vector<Selection>) fp.getAnswerValue().getValue();
                            Boolean first = true;
                            if (v != null) {
                                for (int i=0; i < v.size(); i++) {
                                    for (int k=0; k < vi.size(); k++) {
                                        if (v.get(i).getValue().equals(vi.elementAt(k).getValue())) {
                                            if (first != true)
                                                b.append(", ");
                                            else
                                                first = false;
                                            b.append(v.get(i).getCaption());
                                            break;
                                        }
                                    }
                                }
                                answer = b.toString();
                            }
                        }
                    }

                    // data types 16 and 17 are not listed
                    if (te2.dataType != 16 && te2.dataType != 17) {
                        // Only non-blank answers get the currency symbol, combined through
                        // StringHelpers.appendToString.
                        if (te2.bUseCurrentcySymbol && answer != null && !answer.trim().equals("")) {
                            StringBuilder sb = new StringBuilder();
                            answer = android.device.StringHelpers.appendToString(sb, te2.currentcySymbol, answer);
                        }
                        // Label and answer are both cut to maxTextLength before the row is built;
                        // only type 1 rows carry the prompt, and onListItemClick jumps into those.
                        String fixedLabel = truncateText(fp.getLongText());
                        answer = truncateText(answer);
                        HierarchyElement hv = new HierarchyElement();
                        hv.hasAction = false;
                        hv.primaryText = fixedLabel;
                        hv.secondaryText = answer;
                        hv.formIndex = fp.index;
                        hv.type = 1;
                        hv.prompt = fp;
                        hierarchyElements.add(hv);
                        Log.d(t, "ADD  HierarchyElement.TYPE_QUESTION");

                        // Marks this row as the scroll target when it is the question the user was
                        // on.
                        if (currentIndex.equals(fp.index)) {
                            currentQuestionToScrollTo = hierarchyElements.size() - 1;
                        }
                    }
                    break;
            }
            // Every branch that does not continue or break reaches this single step to the next
            // event.
            event = formController.stepToNextEvent();
        }
        // A fresh adapter is installed on every rebuild rather than the old one being updated.
        HierarchyAdapter adapter = new HierarchyAdapter(this);
        adapter.items = hierarchyElements;
        setListAdapter(adapter);
        // Puts the shared controller back where it was before the walk, so opening or refreshing
        // this list does not move the user's place in the form.
        formController.jumpToIndex(currentIndex);
        findViewById(R.id.empty_text_holder).setVisibility(View.GONE);
        if(addNewIndex != null ) {
            // stays true only when the list is empty or its first item is at or after the new repeat
            boolean found = true ;
            // Compares the rows against the chosen repeat to decide whether the add-new-section
            // bar is shown for this page.
            for(int i = 0 ; i < getListAdapter().getCount()  ; i++) {
                HierarchyElement hv = (HierarchyElement) getListAdapter().getItem(i);
                if(hv != null && hv.formIndex != null &&
                        hv.formIndex.compareTo(addNewIndex) >= 0 ) {
                    break ;
                }
                found = false ;
            }

            if(found) {
                // The bar's text uses the repeat's caption inside a localized "add new section"
                // message.
                FormEntryCaption caption = entryController.getElement(addNewIndex);
                findViewById(R.id.add_new_sectione_container).setVisibility(View.VISIBLE);
                TextView add_new_section = (TextView)this.findViewById(R.id.add_new_section);
                add_new_section.setText(getString(R.string.add_new_section, caption.getLongText()));
                ((TextView)this.findViewById(R.id.add_new_section)).setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        // Creates the new instance at the stored index and rebuilds the list
                        // without resetting to the beginning, so the new repeat's header and rows
                        // appear.
                        formController.newRepeat(addNewIndex);
                        refreshHierarchy(false);
                    }
                });
            } else
                findViewById(R.id.add_new_sectione_container).setVisibility(View.GONE);
        } else
            findViewById(R.id.add_new_sectione_container).setVisibility(View.GONE);
        // Scrolls to the remembered row, or to the top (0) when the current question is not on
        // this page.
        getListView().setSelection(currentQuestionToScrollTo);

    }
    /**
     * Field shared with the bar's click listener, which reads it when tapped; set only during
     * refreshHierarchy.
     */
    public FormIndex addNewIndex = null ;

    /**
     * Walks backwards from the given index with decrementIndex and returns true at the first
     * question that has a non-null answer and is relevant. Any error or exception during the walk
     * is logged and the method returns the value reached so far, false unless an answer had been
     * found.
     */
    private boolean isLastSectionNotEmpty(FormIndex searchIndex) {
        Log.i(t, "isLastSectionNotEmpty searchIndex , group name: " + getGroupName(searchIndex));
        boolean notEmpty = false;
        FormIndex fi = searchIndex;
        try {
            // walk back through the previous section looking for a relevant answered question
            do {
                fi = entryController.formDef.decrementIndex(fi);
                Log.i(t, "isLastSectionNotEmpty fi , group name: " + getGroupName(fi));
                // Only question events are checked; groups, repeats and other events are stepped
                // over without ending the walk.
                if (formController.model.getElementType(fi) == FormEntryController.EVENT_QUESTION) {
                    FormEntryPrompt prompt = formController.model.getQuestionPrompt(fi);
                    if (prompt.getAnswerValue() != null && formController.model.isIndexRelevant(fi)) {
                        Log.i(t, "isLastSectionNotEmpty value: " + prompt.getAnswerText());
                        notEmpty = true;
                        break;
                    }
                }
            } while (fi.isInForm() && getGroupName(fi) != getGroupName(searchIndex));
        } catch (OutOfMemoryError ex) {
            Log.i(t, "isLastSectionNotEmpty OutOfMemoryError");
        } catch (StackOverflowError ex) {
            ex.printStackTrace();
            Log.i(t, "isLastSectionNotEmpty StackOverflowError");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Logs the result before returning it.
        android.device.StringHelpers.logInfoValueLast("isLastSectionNotEmpty ret: ", t, notEmpty);
        return notEmpty;
    }

    /**
     * Builds a non-cancelable yes/no dialog; the user has to press one of the two buttons to close
     * it.
     */
    private void createRepeatDialog(final FormIndex fi) {
        dialog = new AlertDialog.Builder(this).create();
        DialogInterface.OnClickListener repeatListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                switch (which) {
                    // Yes leaves the controller at the repeat prompt and returns RESULT_OK with
                    // "MenuItem" 9 so the caller can act on it; a failure is logged and the
                    // activity stays open.
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                            di.dismiss();
                            formController.jumpToIndex(fi);
                            Intent intent = new Intent();
                            intent.putExtra("MenuItem", 9);
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(t, "createRepeatDialog onClick null");
                        }
                        break;
                    // No only closes the dialog and leaves the list as it is.
                    case DialogInterface.BUTTON_NEGATIVE:
                        di.dismiss();
                        break;
                }
            }
        };
        // The repeat's own transition text is used when set and non-empty; otherwise a default
        // "add another" message.
        String repeatText = entryController.getElement(fi).getRepeateTransitionText();
        if (repeatText != null && !repeatText.equals("")) {
            dialog.setMessage(repeatText);
        } else {
            dialog.setMessage(getString(R.string.add_new_add_another_repeat));
        }
        // setButton and setButton2 fill the positive and negative buttons, which the listener
        // tells apart through which.
        dialog.setButton(getString(R.string.yes), repeatListener);
        dialog.setButton2(getString(R.string.no), repeatListener);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Null passes through unchanged. Example: with a limit of 255, a 300-character label keeps its
     * first 255 characters plus "...", giving 258 characters.
     */
    public final String truncateText(String roughText){
        String text = roughText;
        if (text != null && text.length() > maxTextLength) {
            text = text.substring(0, maxTextLength) + "...";
        }
        return text;
    }
    public final void updatePageNumber() {
        // More than two entries means at least one page break; with a single page the page
        // indicator is hidden.
        if (pageBreaks.size() > 2) {
            TextView page_number = (TextView) findViewById(R.id.page_number);
            // The total is size - 1: [begin, q5, q9, end] shows "page X of 3".
            page_number.setText(getResources().getString(R.string.page_of_total,  currentPage, pageBreaks.size() -1));
            findViewById(R.id.page_text_container).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.page_text_container).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds pageBreaks by walking the whole form once with the given controller, saving the
     * current index first and jumping back to it afterwards.
     */
    private void initAllBreakPageQuestions(FormEntryController aController) {
        Log.i(t, "getAllBreakPageQuestions");

        FormEntryModel fem = aController.model;
        FormIndex currentIndexTmp = fem.currentIndex;
        try {
            // The list always starts with the beginning-of-form index and ends with the
            // end-of-form index, so page 1 starts at the form's start and the last page runs to
            // its end.
            aController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            pageBreaks.clear();
            pageBreaks.add(fem.currentIndex);
            aController.stepToNextEvent();
            while (fem.getElementType(fem.currentIndex) != FormEntryController.EVENT_END_OF_FORM) {
                // questions of data type 17 are page breaks
                if (fem.getElementType(fem.currentIndex) == FormEntryController.EVENT_QUESTION && fem.getQuestionPrompt(fem.currentIndex).mTreeElement.dataType == 17) {
                    pageBreaks.add(fem.currentIndex);
                }
                aController.stepToNextEvent();
            }
            pageBreaks.add(FormIndex.createEndOfFormIndex());
        } catch (OutOfMemoryError ex) {
            Log.i(t, "getAllBreakPageQuestions OutOfMemoryError");
        } catch (StackOverflowError ex) {
            ex.printStackTrace();
            Log.i(t, "getAllBreakPageQuestions StackOverflowError");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Outside the try, so the saved position is restored even after a caught error.
        aController.jumpToIndex(currentIndexTmp);
    }
    /*
    * This method is used to retrieve the associated formindex for a repeat tree element
    * which is at the same level as the current index
    *
    */
    public static FormIndex buildIndexChain(FormIndex index) {
        //we go till we find a repeat group or reach global
        if (index.isTerminal()) {
            // A terminal level ends the recursion with null, so an index with a terminal top level
            // yields null and refreshHierarchy falls back to the form's beginning.
            return null;
        } else {
            // Each non-terminal level is wrapped around the chain built from its next level,
            // giving an index made of the non-terminal levels only.
            return new FormIndex(buildIndexChain(index.getNextLevel()), index);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under KEY_CURRENT_PAGE and read back in onCreate, where the page holding the
        // current index can still override it.
        outState.putInt(KEY_CURRENT_PAGE, currentPage);
    }

    private static final String KEY_CURRENT_PAGE = "current page";

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // Items added below are removed first, so preparing the menu again does not add
        // duplicates.
        menu.removeItem(4);
        menu.removeItem(5);
        menu.removeItem(1);
        menu.removeItem(6);

        // The submenu with id 1 groups four save choices with ids 8, 2, 3 and 7; every id is
        // handled in onOptionsItemSelected.
        Menu saveable = menu.addSubMenu(0, 1, 0, R.string.save_form)
        .setIcon(android.R.drawable.ic_menu_save);

        saveable.add(0, 8, 0, getString(R.string.save_and_continue));
        saveable.add(0, 2, 0, getString(R.string.save_for_later));
        saveable.add(0, 3, 0, getString(R.string.finalize_for_send));
        saveable
                .add(0, 7, 0, getString(R.string.widget_save_and_send));


        menu.add(0, 4, 0, getString(R.string.exit_without_saving)).setIcon(
                R.drawable.ic_menu_exit_off);
        // Delete is only offered for forms that are not new.
        if (!isNewForm)
            menu.add(0, 5, 0, getString(R.string.delete_from_device)).setIcon(
                    R.drawable.ic_menu_delete_form);
        menu.add(0, 6, 0, getString(R.string.server_preferences)).setIcon(
                android.R.drawable.ic_menu_preferences);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Server preferences open on top of this list without closing it.
            case 6:
                Intent i = new Intent(this, ServerPreferences.class);
                startActivity(i);
                break;
            // Selecting the submenu header itself only opens its children.
            case 1: {
                // root menu
                break;
            }
            // Every other item, the save choices, exit and delete, is passed back as the
            // "MenuItem" extra with RESULT_OK and the activity closes; the caller performs the
            // action.
            default: {
                Intent intent = new Intent();
                intent.putExtra("MenuItem", item.getItemId());
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // Reads the activity's own intent, which the jump-to-beginning button updates at
                // run time.
                Intent ii = getIntent();
                boolean beginningView = ii.getBooleanExtra("BeginningView", false);
                // In the beginning view the controller is placed on the first element worth
                // showing rather than on the form's beginning marker.
                if (beginningView) {
                    formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                    int event2 = formController.stepToNextEvent();
                    // skip leading repeat prompts, groups, repeats and page breaks
                    while (event2 == 2 ||
                            event2 == 8 ||
                            event2 == 16 ||
                            event2 == 4 &&
                                    entryController.getQuestionPrompt(entryController.currentIndex).mTreeElement.dataType == 17) {
                        event2 = formController.stepToNextEvent();
                    }
                }
                // Back always returns RESULT_OK and closes with a slide animation, leaving the
                // caller to show the controller's current position.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.push_left_in_2, R.anim.push_left_out_2);

                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Swipes are ignored while a page flip is running.
        if(gestureDetector != null && !animating) {


            // Ordinal 0 is logged as a right swipe and goes to the previous page; ordinal 1 is
            // logged as a left swipe and goes to the next page; the same bounds as the page
            // buttons apply.
            switch (gestureDetector.detectSwipe(event).ordinal()) {

                case 0: {
                    Log.i(t, "onTouchEvent SWIPE_RIGHT");
                    if(currentPage > 1 && pageBreaks.size() > 0){
                        currentPage--;
                        flipPage(AnimationType.LEFT);
                    }
                    return false;
                }
                case 1: {
                    Log.i(t, "onTouchEvent SWIPE_LEFT");
                    if(currentPage < pageBreaks.size() - 1){
                        currentPage++;
                        flipPage(AnimationType.RIGHT);
                    }
                    return false;
                }

            }
        }
        // Always returns false, so the event is never consumed here.
        return false;
    }

    @Override
    public final void onAnimationEnd(Animation arg0)  {
    }

    @Override
    public final void onAnimationStart(Animation arg0) {
    }

    @Override
    public final void onAnimationRepeat(Animation arg0)
    {
    }
    /**
     * Hides prev on page 1 and next on the last page; with no page breaks (size 2) the only page
     * is 1 and both are hidden.
     */
    public final void updatePageButtons(){
        Button prevButton = (Button) findViewById(R.id.page_prev_button);
        Button nextButton = (Button) findViewById(R.id.page_next_button);
        if(currentPage == 1){
            prevButton.setVisibility(View.GONE);
        }else{
            prevButton.setVisibility(View.VISIBLE);
        }
        if(currentPage == pageBreaks.size() - 1){
            nextButton.setVisibility(View.GONE);
        }else{
            nextButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The caller has already changed currentPage; this method plays the flip when enabled,
     * rebuilds the list for the new page and refreshes the page buttons.
     */
    public final void flipPage(final AnimationType animationType)
    {
        try
        {
            // Set before the flip so onTouchEvent ignores swipes until the flip's handler, the
            // disabled path or a caught error clears it.
            animating = true;
            // LEFT flips backward and RIGHT forward; any other type keeps the forward default.
            boolean isForward = true;
            switch(animationType)
            {
                case LEFT:
                    isForward = false;
                    AnimationUtils.loadAnimation(this, R.anim.push_right_in);
                    AnimationUtils.loadAnimation(this, R.anim.push_right_out);
                    break;
                case RIGHT:
                    isForward = true;
                    AnimationUtils.loadAnimation(this, R.anim.push_left_in);
                    AnimationUtils.loadAnimation(this, R.anim.push_left_out);
                    break;
                default:
                    AnimationUtils.loadAnimation(this, R.anim.fade_in);
                    AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    break;
            }
            ListView listView =((ListView)this.findViewById(android.R.id.list));

            // The handler is passed to FlipView.startFlip and is the only place the flag is
            // cleared when the animation runs.
            Handler handler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if(msg != null) {
                        // 1: flip started, 2: flip finished
                        if(msg.what == 1)
                            findViewById(R.id.page_number_container).invalidate();
                        else if(msg.what == 2) {
                            findViewById(R.id.page_number_container).invalidate();
                            animating = false;
                        }
                    }
                }
            };
            // With the animation disabled the flag is cleared at once and only the list rebuild
            // happens.
            boolean isEnabled = AppUtils.isFlipAnimationEnabled();
            if(!isEnabled)
            {
                animating = false;
            }
            else
            {
                ((FlipView)this.findViewById(R.id.flip_view)).setFlipSpeed(50);
                ((FlipView)findViewById(R.id.flip_view)).startFlip(isForward, handler, findViewById(R.id.page_number_container));
            }
            // Rebuilding with true resets the controller to the form's beginning before listing;
            // the walk restores the user's index at its end.
            refreshHierarchy(true);
        }
        catch(OutOfMemoryError ex)
        {
            // Any error clears the flag so swipes keep working afterwards.
            animating = false;
            ex.printStackTrace();
        }
        catch(StackOverflowError ex)
        {
            animating = false;
            ex.printStackTrace();
        }
        catch(Exception ex)
        {
            animating = false;
            ex.printStackTrace();
        }

        // Runs on every path, including after a caught error, so the buttons match currentPage.
        updatePageButtons();
    }

    /**
     * Read by onTouchEvent and written by flipPage and its handler, all on the main thread.
     */
    public boolean animating = false;

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // every touch also goes through the swipe handling
        onTouchEvent(ev);
        // The base dispatch still runs, so list scrolling and clicks are unaffected.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        // Rows are HierarchyElement objects from the adapter; the row type decides whether a click
        // navigates.
        HierarchyElement item = (HierarchyElement) l.getItemAtPosition(position);
        StringBuilder builder = android.device.StringHelpers.newBuilderAround(position, "onListItemClick: position: ", "Type: ");
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(item.type, t, builder);
        // Group rows (types 2 and 3) do not navigate: the same list is re-shown in a new adapter
        // and kept at the clicked position.
        if (item.type != 1) {
            HierarchyAdapter adapter = new HierarchyAdapter(this);
            adapter.items = hierarchyElements;
            setListAdapter(adapter);
            getListView().setSelection(position);
        } else {
            // A question row moves the shared controller to that question and closes with
            // RESULT_OK so the caller can show it.
            formController.jumpToIndex(item.formIndex);
            Intent i = new Intent();
            setResult(RESULT_OK, i);
            finish();
        }
    }

}
