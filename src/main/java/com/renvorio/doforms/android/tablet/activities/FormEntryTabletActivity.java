package com.renvorio.doforms.android.tablet.activities;

import com.renvorio.doforms.android.listeners.FormEntryCallback;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.printprocess.BasePrint;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.ElapsedTimer;
import com.renvorio.doforms.android.utilities.LoadingTaskRunner;
import com.renvorio.doforms.android.views.ScoreCardView.OnScoreCardChangeListener;
import com.renvorio.doforms.android.utilities.SwipeDetector;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import org.elrovex.core.model.FormElementStateListener;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;
import android.os.Handler;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TableTextView;
import com.renvorio.doforms.android.views.doFormsEditText;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xpath.expr.XPathFuncExpr;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.views.BorderedCell;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.TabletQuestionView;
import com.renvorio.doforms.android.views.TabletRepeatQuestionView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import org.elrovex.core.model.FormDef;
import org.elrovex.model.xform.XPathReference;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;
import org.raltalor.collect.android.widgets.HintSettable;
import org.raltalor.collect.android.widgets.FormWidget;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;
import com.renvorio.doforms.android.utilities.AnrToastWatchdog;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.MapUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.NumberPicker;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.xpath.XPathConditional;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AnswerWidget;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.Html;
import androidx.core.content.ContextCompat;
import com.renvorio.doforms.android.activities.StripeStatusSyncActivity;
import com.renvorio.doforms.android.popup.BasePopup;
import com.renvorio.doforms.android.tasks.SynchronizationVariablesTask;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StripePaymentUtils;
import java.util.LinkedHashMap;
import java.util.Map;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.StringData;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import java.util.Arrays;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import com.renvorio.doforms.android.utilities.UiActionRunnable;
import com.renvorio.doforms.android.utilities.FormNode;
import com.renvorio.doforms.android.views.FlipView;
import java.util.Iterator;
import java.util.List;
import com.renvorio.doforms.android.views.AnswerProvider;
import com.obvovan.ptouch.sdk.Paper;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.raltalor.collect.android.widgets.ScoreSummaryWidget;
import paths.StoragePaths;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.WindowManager;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import org.elrovex.form.api.FormEntryCaption;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import android.view.KeyEvent;
import android.widget.ImageView;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSNumber;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import java.io.File;
import java.io.FileInputStream;
import com.tom_roush.pdfbox.util.PDFBoxResourceLoader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape2;

import java.util.EnumSet;


import com.renvorio.doforms.android.widgets.TabletTrendWidget;
import org.raltalor.collect.android.widgets.CounterWidget;
import org.raltalor.collect.android.widgets.EmailReportWidget;
import org.raltalor.collect.android.widgets.WidgetMarker;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import com.renvorio.doforms.android.adapters.DbLookupAdapter;
import java.util.Enumeration;
import org.elrovex.core.util.NoLocalizedTextException;
import org.elrovex.core.util.UnregisteredLocaleException;
import com.renvorio.doforms.android.activities.HoneywellActivity;
import org.elrovex.core.model.condition.Triggerable;
import org.raltalor.collect.android.tasks.RelevantRepeatTask;
import org.raltalor.collect.android.widgets.CustomInputWidget;
import org.raltalor.collect.android.widgets.FormViewWidget;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.doforms.android.views.doFormsButton;
import org.elrovex.core.model.instance.FormInstance;
import org.raltalor.collect.android.widgets.ActionWidget;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Display;
import android.view.MotionEvent;
import org.raltalor.collect.android.widgets.MinimumWidthProvider;
import android.view.Menu;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import com.obvovan.ptouch.sdk.printdemo.printprocess.ImagePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.PdfPrint;
import java.util.Set;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.raltalor.collect.android.activities.GeoPointActivity;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.GraphicsUtil;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.TemplateInfo;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplateRemove;
import com.renvorio.doforms.android.zebra.settings.ZebraSettingsDialog;
import printing.PrinterPreferences;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import org.elrovex.xpath.parser.XPathSyntaxException;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplatePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplateTransfer;

import com.sr.SrPrinter;
import android.annotation.SuppressLint;
import android.view.inputmethod.EditorInfo;
import com.renvorio.doforms.android.widgets.TabletAudioWidget;
import com.renvorio.doforms.android.widgets.TabletImageWidget;
import com.renvorio.doforms.android.widgets.TabletSignatureWidget;
import com.renvorio.doforms.android.widgets.TabletSketchWidget;
import com.renvorio.doforms.android.widgets.TabletVideoWidget;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.BlankWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.ImageViewerWidget;
import org.raltalor.collect.android.widgets.NfcWidget;
import org.raltalor.collect.android.widgets.ComboBoxWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import android.os.AsyncTask;
import com.renvorio.doforms.android.views.CompoundGroup;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.obvovan.ptouch.sdk.printdemo.SharedHelpers;
import org.elrovex.core.model.GroupDef;
import com.renvorio.doforms.android.utilities.TextUtils2;
import android.app.Activity;
import android.content.pm.PackageManager;
import com.renvorio.doforms.android.activities.DetectKeyboardHeightActivity;
import android.widget.ListView;
import com.renvorio.doforms.android.adapters.ModeArrayAdapter;
import android.widget.AdapterView;
import com.renvorio.doforms.android.listeners.SyncCompleteListener;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils.UserVariables;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener, com.renvorio.doforms.android.listeners.RetrieveCallback {

    /** Logs how long a named operation took, measured from start() to end(). */
    public class ElapseTime {
        Date elapseTime;
        String functionName;

        /**
         * The constructor calls start(), so end() always has a reference time even if start() is
         * never called directly.
         */
        public ElapseTime(String functionName) {
            this.functionName = functionName;
            start();
        }

        public void end() {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(com.obvovan.ptouch.sdk.printdemo.SharedHelpers.currentTimeMillis() - elapseTime.getTime(),
                    1000.0F, new StringBuilder("ELAPSED TIME: ").append(functionName).append(": "), " second(s)",
                    "ElapseTime");
        }

        /**
         * Calling start() again resets the reference time, so end() measures only from the most
         * recent start.
         */
        public void start() {
            this.elapseTime = new Date();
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

    public enum MenuBarMode {
        ON,
        OFF
    }

    public static final int DEFAULT_INDEX = 0;
    public MsgDialog msgDialog;

    public FormEntryPrompt                         currentPrompt;
    public boolean                     isPrinting;
    public IAnswerData pendingAnswer;
    public boolean closing;
    public Looper looper;

    public Location lastLocation;
	public ProgressDialog										progressDialog;
    public AlertDialog infoDialog;
    public int currentIndex;
    public LocationManager locationManager;

    public SwipeDetector gestureDetector;
    public Toast toast;
    public AlertDialog confirmDialog;
    public View                        bottomMenuView;
    public DebouncedClickListener formHelper;

    public PopupWindow popupWindow;
    public DebouncedClickListener alternateFormHelper;

    public boolean isHeaderVisible;

    /**
     * Offset of the bottom popup from the screen bottom in pixels. 0 means no popup is placed.
     */
    public int keyboardHeight;

    /**
     * Maps an input type, as a decimal string, to an Integer keyboard height.
     */
    public Hashtable cachedWidgets;
    public final Hashtable             questionWidgetCache = new Hashtable();
    public final Hashtable             groupWidgetCache    = new Hashtable();
    public final Hashtable             answerMap           = new Hashtable();
    /** The answers the score view counts (FormEntryActivity.collectAnswers); answerMap holds the repeats' bottom section views. */
    public Hashtable answerCache;
    public final Hashtable<String, FixedTableQuesionView> fixedTableViews = new Hashtable<>();
    public final Hashtable             elementMap          = new Hashtable();
    /**
     * Keyed by FormIndex; maps an add-new index to its bottom section view.
     */
    public final Hashtable optionCache = new Hashtable();
    public final Hashtable booleanValuesByKey = new Hashtable<>();
    public boolean inQuestionView = false;
    public final View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The outer instance is needed here because "this" inside the anonymous listener is
            // the listener, not the activity.
            FormEntryActivity activity = FormEntryTabletActivity.this;
            if (FormEntryTabletActivity.this.validateCurrentAnswer()) {
                // viewForm() runs with the question view change listener disabled and re-enabled
                // afterwards. Keep these three calls in this order so the listener is back on once
                // the form has been shown.
                questionViewChangeListener.setEnable(false);
                viewForm();
                questionViewChangeListener.setEnable(true);
            }
        }
    };
    public boolean printing = false;
    /**
     * Vector and Hashtable synchronize each single call, but a sequence of calls, such as a check
     * followed by an add, still needs its own locking.
     */
    public final Vector deferredActions = new Vector<>();
	public FormIndex											indexForSkip;
	public View													scoreView;
    public boolean containsLocation;
    public boolean                     isNextAction;
    public FormIndex lastIndex;
    public boolean                     bluetoothPermRequested;
	public final View.OnFocusChangeListener						focusChangeListener;
    public boolean gpsFallbackShown;
    public final OnQuestionViewChangeListener questionViewChangeListener;
	public final int											defaultPage;
    public final ScoreCardView.OnScoreCardChangeListener scoreCardChangeListener;
	public BasePrint											basePrint;
    public int                         printCopies;
    /**
     * Pages already printed; cleared at the start of each startPrint.
     */
    public final Vector                printedPages = new Vector();

    /**
     * Runnables queued here are consumed by the touch interceptor set in onCreate. On a finger
     * lift or cancel, only the first one runs and the rest are dropped.
     */
    public final Vector pendingActions = new Vector();
    public PrintStatus                 printStatus;
    public boolean exportPending;
    public ElapseTime                  elapseTime;
    public boolean cleanUpPending;
	public final Vector											printQueue;
    public boolean formLoaded;
    public boolean savePending;
    public final Vector categoryElements = new Vector();
    public boolean resumed;
	public boolean												refreshPending;
    public String currentTitle;
    public AlertDialog gpsDialog;
    public boolean locationReceived;
    public String pendingMessage;
	public boolean												dialogShowing;

	public final Hashtable cachedItems = new Hashtable<>();
    public final ArrayList menuItems = new ArrayList();
    public MenuBarMode                 menuBarMode;
	public int													menuBarState;
    public LoadingTaskRunner executorService;
    /**
     * Holds keys of the form "first|fifth" read by containsSkippedKey.
     */
    public final HashSet<String> visitedIndexes = new HashSet<String>();
    public ProgressDialog printProgressDialog;
	public static final int										CLASS_ID = 0;
    public AlertDialog alertDialog;
	public final Hashtable										widgetTable					= new Hashtable<>();
	public FormIndex											addNewSectionIndex;
	public boolean												hasError;
	public boolean												clickInProgress;
	public boolean												isSkipRunning;
    public boolean                     isValueChanged;
    /** true if an answer has been changed (false only while a question view is toggled and redrawn). */
    public boolean                     isAnswerChanged;
	public int													printTotal;
	public boolean												printCancelled;
	public boolean												timerRunning;
	public final ArrayList										addedItems;
	public final ArrayList										removedItems;
	public boolean												isLoading;
	public boolean												isReloading;
	public final FormElementStateListener						stateListener;
	public final Vector											changedParentRefs;
	public final Hashtable										repeatCountOldValues;
	public boolean												repeatsUnchanged;
	public String												lastMessage;
	public AlertDialog											messageDialog;
	public String												searchText;
	public boolean												isSearching;
	public final View.OnClickListener							pageButtonListener;
	public final View.OnClickListener							widgetContainerClickListener;
	public final Hashtable										primaryTable;
	public final Hashtable										secondaryTable;
	public Hashtable											activeTable;
	public final ArrayList										primaryList;
	public final ArrayList										secondaryList;
	public final Vector											pendingRefs;
	public final Vector											handledRefs;
	public final Vector											skippedRefs;
	public ElapsedTimer											fullWidgetTimer;
	public final HashSet										processedIndexes;

	public FormEntryTabletActivity()
	{
		new Date();
		addNewSectionIndex = null;
		scoreView = null;
		hasError = false;
		clickInProgress = false;
		indexForSkip = null;
		isSkipRunning = false;
		// the bottom bar's Next goes on to the next question
		nextButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performNextAction(mFormEntryModel.currentIndex);
			}
		};
		focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onFocusChange 2 inside_widget_container mbSingleWidget:")
						.append(mbSingleWidget).append(", refreshPending...:").append(refreshPending).append(", v:").append(v).append(", focus:"), hasFocus,
						"FormEntryTabletActivity");

				// Until P2 is set, focus changes are ignored.
				if (FormEntryActivity.mFormEntryController != null)
				{
					// Only a view gaining focus outside a0 mode, and not during a refresh, is
					// handled here.
					if ((!mbSingleWidget) && (hasFocus) && (!refreshPending))
					{
						if (validateCurrentAnswer())
						{
							Log.e("FormEntryTabletActivity", "onFocusChange 2 inside_widget_container hide keyboard");
							hideTemporarilyBottomBar();
							InputMethodManager mgr = (InputMethodManager) getSystemService("input_method");
							mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
						else
						{
							// An invalid answer sends the user back to the current index instead
							// of letting focus move on.
							jumpToIndexWithFlag(mFormEntryModel.currentIndex, 1000, true);
						}
					}
				}
			}
		};
		// table cell click listener; created but not kept
		new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				try
				{
					// get form index
					FormIndex formIndex = ((TableTextView) v).getFormIndex();
					FormEntryActivity.mFormEntryController.jumpToIndex(formIndex);
					int classId = FormEntryTabletActivity.CLASS_ID;
					clearFocusAndHideKeyboard(true, true);
					// navigate to the index
					toggleSingleOrFullWidget(true, false);
					// to refresh
					refreshCurrentView();
				}
				catch (Exception ex)
				{
					// On failure, this navigates to the cell's index again and only logs details
					// of the prompt there; no refresh is attempted.
					try
					{
						FormIndex formIndex = ((TableTextView) v).getFormIndex();
						FormEntryActivity.mFormEntryController.jumpToIndex(formIndex);
						int classId = FormEntryTabletActivity.CLASS_ID;
						org.elrovex.form.api.FormEntryModel model = mFormEntryModel;
						final FormEntryPrompt p = model.getQuestionPrompt(model.currentIndex);
						Log.e("FormEntryTabletActivity", "tableCellClickListener onClick: FormIndex: " + formIndex);
						Log.e("FormEntryTabletActivity", "tableCellClickListener onClick p.getDataName(): " + p.getDataName());
						Log.e("FormEntryTabletActivity", "tableCellClickListener onClick p.getLookup(): " + p.mTreeElement.getLookup());
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
					ex.printStackTrace();
				}
			}
		};
		isAnswerChanged = true;
		questionViewChangeListener = new QuestionViewChangeHandler(this);
		defaultPage = 1000;
		scoreCardChangeListener = new ScoreCardView.OnScoreCardChangeListener() {
			@Override
			public boolean onCheckedChanged(ScoreCardView scoreCardView)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				Log.i("FormEntryTabletActivity", "OnScoreCardChangeListener onCheckedChanged , currentScoreCardView:"
						+ currentScoreCardView + ", scoreCardView:" + scoreCardView + ", mCurrentView:"
						+ mCurrentView + ", scoreCardView.getFormIndex():" + scoreCardView.getFormIndex());
				boolean bValidated = false;
				// No validation is needed when there is no current view and either no card is
				// current or the same card is clicked again.
				if ((mCurrentView == null) && ((currentScoreCardView == null) || (currentScoreCardView == scoreCardView)))
				{
					bValidated = true;
				}
				else
				{
					bValidated = validateCurrentAnswer();
				}

				if (bValidated)
				{
					// to save the answer for previous question
					if (mCurrentView != null)
					{
						saveCurrentAnswer(false);
					}
					currentScoreCardView = scoreCardView;
					FormIndex formIndex = scoreCardView.getFormIndex();
					mCurrentView = null;
					FormEntryActivity.mFormEntryController.jumpToIndex(formIndex);
					final FormEntryPrompt p = mFormEntryModel.getQuestionPrompt(formIndex);
					// j2 is bracketed by handleFormElementState and unhandleFormElementState.
					// Writes made outside this pair are not covered by that handling.
					handleFormElementState();
					saveScoreCardAnswer(scoreCardView.getAnswer(), false);
					unhandleFormElementState();

					// check for auto stamp
					triggerAutoStampWhenSpecifiedQuestionAnswered();

					// see if this will trigger any other questions
					Vector triggerables = mFormEntryModel.formDef.getTriggerTriggerables(formIndex.getReference());
					TreeElement element = p.mTreeElement;
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("OnScoreCardChangeListener onCheckedChanged getTriggerTriggerables: ")
							.append(triggerables).append(", getCategory: "), element.category, "FormEntryTabletActivity");

					if (triggerables != null)
					{
						mFormEntryModel.formDef.evaluateTriggerables(triggerables, formIndex.getReference());
						saveScoreCardComment(false);
						saveCurrentFocusAnswer(false);
						showQuestionsInFullWidget();
					}
					else if (element.category != null)
					{
						saveScoreCardComment(false);
						showQuestionsInFullWidget();
					}

					changeSelectedWidget(scoreCardView);
					clearFocusAndHideKeyboard(true, true);
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("OnScoreCardChangeListener onCheckedChanged isSkipRunning: "),
							isSkipRunning, "FormEntryTabletActivity");

					if (isAllowSkip())
					{
						if (mFormEntryModel.getElementType(mFormEntryModel.currentIndex) == FormEntryController.EVENT_QUESTION)
						{
							// Scroll suppression is lifted before the delay and restored in the
							// task only when the skip does not run.
							setScrollSuppressed(false);

							final FormEntryPrompt currentPrompt = mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex);
							// clickInProgress is captured now, not when the delayed task runs. A
							// click that starts during the 100 ms wait does not stop the skip, but
							// one already in progress does.
							final boolean bRunSkip = !clickInProgress;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run()
								{
									int classId = FormEntryTabletActivity.CLASS_ID;
									com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("OnScoreCardChangeListener onCheckedChanged AFTER 100 milisecs, bSaving: ")
											.append(saving).append(", bRunSkip: "), bRunSkip, "FormEntryTabletActivity");
									if ((!saving) && (bRunSkip))
									{
										processSkipAction(currentPrompt);
									}
									else
									{
										setScrollSuppressed(true);
									}
									com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("OnScoreCardChangeListener onCheckedChanged isSkipRunning: "),
											isSkipRunning, "FormEntryTabletActivity");
								}
							}, 100L);
						}
					}
				}
				else
				{
					// When validation fails, the card is reset to the model's stored answer and
					// focus jumps back to the current index.
					FormIndex formIndex = scoreCardView.getFormIndex();
					scoreCardView.setAnswer(mFormEntryModel.getQuestionPrompt(formIndex));
					jumpToIndexWithFlag(mFormEntryModel.currentIndex, 100, true);
				}
				return bValidated;
			}

			@Override
			public void onClick(View v)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				Log.i("FormEntryTabletActivity", "OnScoreCardChangeListener onClick , v: " + v + ", isFocused: " + v.isFocused());

				// launch keyboard
				if ((!mbSingleWidget) && (v.isFocused()))
				{
					showMenuPopup();

					// force to show
					Log.i("FormEntryTabletActivity", "OnScoreCardChangeListener onClick force show keyboard");
					InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
					// This forces the soft keyboard to show only when the view already has focus
					// outside a0 mode.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
				}
			}

			@Override
			public void onCommentChanged(doFormsEditText editTextComment, boolean hasFocus)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				Log.i("FormEntryTabletActivity", "OnScoreCardChangeListener onCommentChanged editTextComment.getFormIndex():" + editTextComment.getFormIndex()
						+ ", mbSingleWidget: " + mbSingleWidget + " , hasFocus: " + hasFocus + " answer: " + editTextComment.getAnswer());
				if (!mbSingleWidget)
				{
					if (hasFocus)
					{
						showMenuPopup();
					}
					else
					{
						hideMenuPopup();
					}

					if (!hasFocus)
					{
						// The comment is written at its own index, and then the model is moved
						// back to oldFormIndex so the current position does not change.
						final FormIndex oldFormIndex = mFormEntryModel.currentIndex;
						final FormIndex formIndex = editTextComment.getFormIndex();
						FormEntryActivity.mFormEntryController.jumpToIndex(formIndex);
						saveScoreCardAnswer(editTextComment.getAnswer(), false);
						// jump back to previous view
						FormEntryActivity.mFormEntryController.jumpToIndex(oldFormIndex);
					}
					else
					{
						editTextComment.setCursorVisible(true);
						if (validateCurrentAnswer())
						{
							final FormIndex formIndex = editTextComment.getFormIndex();
							FormEntryActivity.mFormEntryController.jumpToIndex(formIndex);
							changeSelectedWidget((ScoreCardView) editTextComment.getParent());
							mCurrentView = null;
						}
						else
						{
							editTextComment.setCursorVisible(false);
							jumpToIndexWithFlag(mFormEntryModel.currentIndex, 100, true);
						}
					}
				}
			}
		};
		basePrint = null;
		printCopies = 0;
		printTotal = 0;
		printQueue = new Vector<>();
		printStatus = PrintStatus.NONE;
		printCancelled = false;
		elapseTime = null;
		timerRunning = false;
		addedItems = new ArrayList<>();
		removedItems = new ArrayList<>();
		isLoading = false;
		isReloading = false;
		stateListener = new FormElementStateListener() {
			@Override
			public void formElementStateChanged(TreeElement element, int flag, IAnswerData oldValue)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				Log.i("FormEntryTabletActivity", "formElementStateChanged question.getName():" + element.getName() + ", getParentRef: "
						+ element.getRef().getParentRef() + ", getRef: " + element.getRef()
						+ ", mCurrentActionAutoStampQuestion: " + currentActionAutoStampQuestion + ", flag: " + flag);
				TreeReference ref = element.getRef();
				if (flag == 17)
				{
					// Only the first event for a reference is recorded. n1 and o1 are filled only
					// when the reference is new to m1, and m2 is never queued in o1.
					if (!changedTreeElements.contains(ref))
					{
						changedTreeElements.add(ref);
						int dataType = element.dataType;
						if (dataType == 10)
						{
							changedGeoPointRefs.add(ref);
						}
						else if ((dataType == 19 || dataType == 23 || element.isRetrieve())
								&& !ref.equals(currentActionAutoStampQuestion)
								&& !pendingAutoRunRefs.contains(ref))
						{
							pendingAutoRunRefs.add(ref);
						}
					}
				}
				else if (flag == 256)
				{
					// The reference is cloned so that setting funcName leaves the element's own
					// reference untouched. The tagged copy is what goes into o1 and m1.
					TreeReference reference = ref.clone();
					reference.funcName = "autoRunModify";
					if (!reference.equals(currentActionAutoStampQuestion) && !pendingAutoRunRefs.contains(reference))
					{
						com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugValueLast("formElementStateChanged add auto run modify ref:",
								"FormEntryTabletActivity", reference);
						pendingAutoRunRefs.add(reference);
						if (!changedTreeElements.contains(reference))
						{
							changedTreeElements.add(reference);
						}
					}
				}
				else if (flag == 18)
				{
					if (!changedRepeatReferences.contains(ref))
					{
						com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugValueLast("formElementStateChanged CHANGE_CHANGED_REPEAT ref:",
								"FormEntryTabletActivity", ref);
						changedRepeatReferences.add(ref);
					}
				}
				else if (element.getName().equals("repeat_count"))
				{
					if (oldValue == null)
					{
						Log.i("FormEntryTabletActivity", "formElementStateChanged set 0 for oldVal null");
						// A null old value is treated as 0, so getDisplayText can be called on it
						// and a first count of 3 is compared against 0.
						oldValue = new LongData(0L);
					}
					// check whether the repeat count has changed
					IAnswerData newValue = element.getValue();
					Double newNumber = 0.0;
					Log.d("FormEntryTabletActivity", "isRepeatCountChanged: oldAns: " + oldValue + " ;newAns: " + newValue);
					Log.d("FormEntryTabletActivity", "isRepeatCountChanged: oldAns: " + oldValue.getDisplayText());
					Double oldNumber = XPathFuncExpr.toNumeric(oldValue.getDisplayText());
					if (newValue != null)
					{
						Log.d("FormEntryTabletActivity", "isRepeatCountChanged: newAns: " + newValue.getDisplayText());
						newNumber = XPathFuncExpr.toNumeric(newValue.getDisplayText());
					}
					int oldCount = oldNumber.intValue();
					int newCount = newNumber.intValue();
					// Both counts are truncated to int before comparing, so 2.7 and 2.2 both
					// become 2 and are not treated as a change. A missing new value counts as 0,
					// so null to 0 is also not a change.
					boolean changed = !(Math.abs(oldCount - newCount) == 0);
					Log.d("FormEntryTabletActivity",
							android.device.StringHelpers.newPairBuilder("isRepeatCountChanged: fa:", oldCount, newCount, ", fb:", ", ret:")
									.append(changed).toString());
					if (changed)
					{
						// put replaces the entry, so if the same element changes twice, the old
						// value from the first change is overwritten. changedParentRefs has no
						// duplicate check, so the same parent can appear more than once.
						repeatCountOldValues.put(element, oldValue);
						changedParentRefs.add(ref.getParentRef());
					}
				}
			}

			@Override
			public void formElementStateChanged(IFormElement element, int flag)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				Log.i("FormEntryTabletActivity", "formElementStateChanged question.getLabelInnerText():" + element.getLabelInnerText()
						+ ", flag: " + flag);
			}

			@Override
			public void formElementStateChanged(TreeReference reference, int flag)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				Log.i("FormEntryTabletActivity", "formElementStateChanged questionRef:" + reference + ", flag: " + flag);
				// Any change reported by reference marks the repeats as changed and records the
				// parent for later handling.
				changedParentRefs.add(reference.getParentRef());
				repeatsUnchanged = false;
			}
		};
		// The listener above reads changedParentRefs and repeatCountOldValues, which are only
		// assigned here. Any callback fired before this point would see null, so keep these
		// assignments ahead of anything that can trigger form element events.
		changedParentRefs = new Vector<>();
		repeatCountOldValues = new Hashtable<>();
		refreshPending = false;
		repeatsUnchanged = true;
		lastMessage = "";
		messageDialog = null;
		dialogShowing = false;
		searchText = "";
		isSearching = false;
		pageButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				// Page buttons have view ids offset by 100, so id 103 means page 3.
				StringBuilder builder = new StringBuilder("setPageButtonListener onClick  mbSingleWidget: ")
						.append(mbSingleWidget).append(", page: ").append(view.getId() - 100)
						.append(", mCurrentPage: ");
				com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(mCurrentPage, "FormEntryTabletActivity", builder);
				if (mbSingleWidget)
				{
					// If saving the current answer fails, the page click is ignored.
					if (saveCurrentAnswer(true))
					{
						pageIndexes.clear();
						computeAllBreakPageQuestions(FormEntryActivity.mFormEntryController);
						mCurrentPage = view.getId() - 100;
						PaginationView paginationView = (PaginationView) findViewById(R.id.paginationview);
						paginationView.populatePageButtons(pageIndexes, mFormEntryModel);
						paginationView.setSelectedIndex(mCurrentPage);
						if (pageIndexes.size() > 0)
						{
							// Pages are 1-based, so page 3 uses C0 entry 2. The size check only
							// ensures C0 is non-empty, not that B0 - 1 is within range.
							FormIndex bookmark = (FormIndex) pageIndexes.get(mCurrentPage - 1);
							com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("setPageButtonListener jumpToIndex: "),
									(bookmark != null ? bookmark.getReference() : "null"), "FormEntryTabletActivity");
							FormEntryActivity.mFormEntryController.jumpToIndex((FormIndex) pageIndexes.get(mCurrentPage - 1));
							// step until a question or the end of the form is reached
							int type = stepQuestionView(true, true);
							// The loop ends only when stepQuestionView returns 4 or 1; any other
							// value keeps stepping.
							while (true)
							{
								if (type == 4)
								{
									break;
								}
								else if (type == 1)
								{
									break;
								}
								type = stepQuestionView(true, true);
							}

							refreshCurrentView();
						}
					}
				}
				else if (validateCurrentAnswer())
				{
					saveScoreCardComment(false);
					setScrollSuppressed(false);
					saveCurrentFocusAnswer(false);
					setScrollSuppressed(true);

					int prevPage = mCurrentPage;
					mCurrentPage = view.getId() - 100;
					if (pageIndexes.size() > 0)
					{
						// same page: show the normal view again
						if (AppConstants.isRelease && prevPage == mCurrentPage)
						{
							showQuestionsInFullWidget();
							return;
						}
						// C0.get(B0) is the entry after this page's bookmark. Landing exactly on
						// it, or anywhere off the current page, resets the model to the page
						// bookmark.
						if (!isFormIndexInCurrentPage(mFormEntryModel.currentIndex) || mFormEntryModel.currentIndex.equals(pageIndexes.get(mCurrentPage)))
						{
							Log.i("FormEntryTabletActivity", "setPageButtonListener SEARCH TOP INDEX FOR PAGE idx: " + pageIndexes.get(mCurrentPage - 1));
							// set it to the bookmark
							FormEntryActivity.mFormEntryController.jumpToIndex((FormIndex) pageIndexes.get(mCurrentPage - 1));
						}
						showPage(FormEntryActivity.AnimationType.FADE, false);
					}
				}
				else
				{
					jumpToIndexWithFlag(mFormEntryModel.currentIndex, 1000, true);
				}
			}
		};
		widgetContainerClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onClick inside_widget_container mbSingleWidget:"),
						mbSingleWidget, "FormEntryTabletActivity");

				if (!mbSingleWidget)
				{
					// When d1() holds, the current index is kept in Z before o2() runs; otherwise
					// the next action is performed at the current index.
					if (isKeyboardShowing())
					{
						mCurrentIndex = mFormEntryModel.currentIndex;
						clearFocusAndHideKeyboard(false, true);
					}
					else
					{
						performNextAction(mFormEntryModel.currentIndex);
					}
				}
			}
		};
		primaryTable = new Hashtable<>();
		secondaryTable = new Hashtable<>();
		// activeTable starts out as the same object as primaryTable, not a copy.
		activeTable = primaryTable;
		primaryList = new ArrayList<>();
		secondaryList = new ArrayList<>();
		menuBarMode = MenuBarMode.OFF;
		menuBarState = 0;
		pendingRefs = new Vector<>();
		handledRefs = new Vector<>();
		skippedRefs = new Vector<>();
		fullWidgetTimer = new ElapsedTimer("showQuestionsInFullWidget");
		processedIndexes = new HashSet<>();
		progressDialog = null;
	}
    public boolean isKeyBoardVisible;
    public int savedIndex;
    public int savedCount;
    public boolean stateFlag;
    public Vector trackedItems;

    public Hashtable valueTable;
    public Vector savedItems;

    public static void setElapseTime(FormEntryTabletActivity activity, ElapseTime time) {
        activity.elapseTime = time;
    }

    public static FormEntryModel getFormModel(FormEntryTabletActivity activity) {
        return activity.mFormEntryModel;
    }

    /**
     * Toggles the bottom menu: a bar that is shown is hidden with a slide-down animation, and a
     * hidden one is shown with a slide-up. isShown is true only when the view and all its
     * ancestors are visible, so a bar inside a hidden parent counts as hidden and is made visible.
     */
    public static void animateBottomMenu(FormEntryTabletActivity activity) {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("animateBottomMenu isKeyBoardVisible:"),
                activity.isKeyBoardVisible, "FormEntryTabletActivity");
        FormEntryBottomMenu bottomMenuButton = (FormEntryBottomMenu) activity.findViewById(R.id.bottom_menu_container);
        bottomMenuButton.clearAnimation();

        FormEntryBottomMenu bottomMenuButtonPopup = (FormEntryBottomMenu) activity.bottomMenuView
                .findViewById(R.id.bottom_menu_container_popup);
        bottomMenuButtonPopup.clearAnimation();

        Animation slideAnimation = null;
        if (activity.isKeyBoardVisible && !activity.popupMenuDisabled) {
            // When the keyboard is up and the popup menu is enabled, the popup's state decides the
            // direction, and the inline bar is set to match it.
            if (bottomMenuButtonPopup.isShown()) {
                bottomMenuButton.setVisibility(View.GONE);
                if (!activity.popupMenuDisabled)
                    bottomMenuButtonPopup.setVisibility(View.GONE);
                slideAnimation = AnimationUtils.loadAnimation(activity,
                        R.anim.slide_in_down);
            } else {
                bottomMenuButton.setVisibility(View.VISIBLE);
                if (!activity.popupMenuDisabled)
                    bottomMenuButtonPopup.setVisibility(View.VISIBLE);
                slideAnimation = AnimationUtils.loadAnimation(activity,
                        R.anim.slide_in_up);
            }
            activity.adjustBottomMenuControls(activity.findViewById(android.R.id.content),
                    bottomMenuButton);
            if (!activity.popupMenuDisabled)
                activity.adjustBottomMenuControls(activity.bottomMenuView,
                        bottomMenuButtonPopup);
        } else {
            if (bottomMenuButton.isShown()) {
                bottomMenuButton.setVisibility(View.GONE);
                slideAnimation = AnimationUtils.loadAnimation(activity,
                        R.anim.slide_in_down);
            } else {
                bottomMenuButton.setVisibility(View.VISIBLE);
                slideAnimation = AnimationUtils.loadAnimation(activity,
                        R.anim.slide_in_up);
            }
            activity.adjustBottomMenuControls(activity.findViewById(android.R.id.content),
                    bottomMenuButton);
            bottomMenuButton.startAnimation(slideAnimation);
        }
        Log.i("FormEntryTabletActivity", "animateBottomMenu bottomMenuButton.isShown():"
                + bottomMenuButton.isShown());
        Log.i("FormEntryTabletActivity", "animateBottomMenu bottomMenuButtonPopup.isShown():"
                + bottomMenuButtonPopup.isShown());
    }

    /**
     * Returns the number of nodes visited and removes hasRememberValue="true" from every topmost
     * node that carries it. The children of a flagged node are not visited. A null node gives 0.
     * Example: a root with one flagged child and one unflagged child holding two leaves gives 1 +
     * 1 + (1 + 2) = 5.
     */
    public static int clearRememberFlags(TreeElement node) {
        int numberOfSubmittableNodes = 0;

        if (node != null) {
            String boolVal = node.getAttributeValue(null, "hasRememberValue");
            numberOfSubmittableNodes = 1;
            // Only the exact string "true" counts. Any other value, such as "TRUE", keeps the
            // attribute and the walk descends into the children.
            if (boolVal != null && "true".equals(boolVal)) {
                node.setAttribute(null, "hasRememberValue", null);
                Log.i("FormEntryTabletActivity", "clearRememberFlag " + node.getRef());
            } else {
                for (int i = 0; i < node.getNumChildren(); i++) {
                    numberOfSubmittableNodes = numberOfSubmittableNodes
                            + clearRememberFlags(node.getChildAt(i));
                }
            }
        }

        return numberOfSubmittableNodes;
    }

    /**
     * Counts the topmost nodes that have a category and are contained in filter. Once a node
     * matches, its descendants are not counted. Containment uses the elements' equals. Example: a
     * group without a category whose two children are both in filter gives 2. A null node gives 0.
     */
    public static int countElementsInVector(TreeElement node, Vector<?> filter) {
        int numberOfSubmittableNodes = 0;

        if (node != null) {
            if (node.category != null && filter.contains(node)) {
                numberOfSubmittableNodes = 1;
            } else {
                numberOfSubmittableNodes = 0;

                for (int i = 0; i < node.getNumChildren(); i++) {
                    numberOfSubmittableNodes = numberOfSubmittableNodes
                            + countElementsInVector(node.getChildAt(i), filter);
                }
            }
        }

        return numberOfSubmittableNodes;
    }

    /**
     * Walks only the container's direct children from top to bottom. Each bordered cell is
     * compared with the nearest non-GONE sibling above it, and the shared edge is drawn at most
     * once. Nested containers are not visited.
     */
    public static void redrawBorderAboveBelow(LinearLayout container) {
        // decide for each pair of neighbouring bordered cells which of them draws the shared border
        try {
            BorderedCell prevBorderedCellView = null;
            BorderedCell currBorderedCellView = null;

            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = container.getChildAt(i);
                if (child instanceof BorderedCell) {
                    currBorderedCellView = (BorderedCell) child;
                    if (currBorderedCellView.isBorderEnabled()) {
                        // && binds tighter than ||, so the sub-table exclusion applies only to
                        // FixedTableQuesionView; every TabletQuestionView and
                        // TabletRepeatQuestionView with borders enabled is processed.
                        if (currBorderedCellView instanceof TabletQuestionView
                                || currBorderedCellView instanceof TabletRepeatQuestionView
                                || currBorderedCellView instanceof FixedTableQuesionView
                                        && !currBorderedCellView.isSubTable()) {
                            int prevChildIndex = i - 1;
                            boolean searchNext = false;
                            String logStr = "";
                            if (i > 0) {
                                View prevChild = container.getChildAt(prevChildIndex);
                                // The top section of a repeat is compared with the child two
                                // positions back instead of its direct predecessor.
                                if (currBorderedCellView instanceof TabletRepeatQuestionView
                                        && ((TabletRepeatQuestionView) currBorderedCellView)
                                                .getSectionType().equals(
                                                        TabletRepeatQuestionView.SectionType.TOP_SECTION)) {
                                    prevChildIndex = i - 2;
                                    prevChild = container.getChildAt(prevChildIndex);
                                    Log.i("FormEntryTabletActivity",
                                            "redrawBorderAboveBelow 1 new found [" + prevChildIndex
                                                    + "] "
                                                    + container.getChildAt(prevChildIndex)
                                                            .getClass().getSimpleName());
                                }

                                // GONE children take no space, so the scan walks backwards to the
                                // nearest child that is not GONE and compares against that one.
                                // INVISIBLE children still count as neighbours.
                                if (prevChild.getVisibility() == View.GONE)
                                    searchNext = true;
                                if (searchNext) {
                                    for (; prevChildIndex >= 0; prevChildIndex--) {
                                        prevChild = container.getChildAt(prevChildIndex);
                                        if (prevChild.getVisibility() != View.GONE) {
                                            Log.i("FormEntryTabletActivity", "redrawBorderAboveBelow 2 new found ["
                                                    + prevChildIndex + "] "
                                                    + prevChild.getClass().getSimpleName());
                                            break;
                                        }

                                    }

                                }

                                if (prevChild instanceof BorderedCell)
                                    prevBorderedCellView = (BorderedCell) prevChild;
                                else
                                    prevBorderedCellView = null;
                            }
                            if (prevBorderedCellView != null && prevBorderedCellView.isBorderVisible()) {
                                if (prevBorderedCellView.hasBottomBorder() != currBorderedCellView.hasTopBorder()) {
                                    logStr = "1";
                                    // borders differ: each cell keeps its own setting
                                    prevBorderedCellView.setBelowBorderVisible(prevBorderedCellView.hasBottomBorder());
                                    currBorderedCellView.setSelectedStyle(currBorderedCellView.hasTopBorder());
                                } else if (prevBorderedCellView.hasBottomBorder()) {
                                    // Both branches hide the previous cell's bottom edge and show
                                    // the current cell's top edge, so the shared line is always
                                    // drawn by the lower cell whichever width is larger.
                                    if (currBorderedCellView.getAboveBorderWidth() > prevBorderedCellView
                                            .getBelowBorderWidth()) {
                                        logStr = "2.1";
                                        // current cell has width of border
                                        // larger, first not draw 'bottom',
                                        // second draw 'top'
                                        prevBorderedCellView.setBelowBorderVisible(false);
                                        currBorderedCellView.setSelectedStyle(true);
                                    } else {
                                        // current cell has width of border
                                        // smaller or equal, first not draw
                                        // 'bottom', second draw 'top'
                                        logStr = "2.2";
                                        prevBorderedCellView.setBelowBorderVisible(false);
                                        currBorderedCellView.setSelectedStyle(true);
                                    }
                                } else {
                                    // Neither cell wants the shared edge: two adjacent fixed
                                    // tables are left as they are, and any other pair has both
                                    // edges hidden.
                                    if (currBorderedCellView instanceof FixedTableQuesionView
                                            && prevBorderedCellView instanceof FixedTableQuesionView) {
                                        // No handle
                                        logStr = "3.1";
                                    } else {
                                        // normal cell, first not draw
                                        // 'bottom', second not draw 'top'
                                        logStr = "3.2";
                                        prevBorderedCellView.setBelowBorderVisible(false);
                                        currBorderedCellView.setSelectedStyle(false);
                                    }
                                }
                                Log.i("FormEntryTabletActivity",
                                        "redrawBorderAboveBelow [" + i + "] "
                                                + currBorderedCellView.getName() + ", case:"
                                                + logStr + ", prevView below:"
                                                + prevBorderedCellView.getBelowBorderWidth()
                                                + ", currView above:"
                                                + currBorderedCellView.getAboveBorderWidth());
                            } else {
                                // With no visible bordered cell above, a fixed table hides all its
                                // borders and any other cell shows its top edge.
                                if (currBorderedCellView instanceof FixedTableQuesionView) {
                                    ((FixedTableQuesionView) currBorderedCellView)
                                            .setBorderVisible(
                                                    FixedTableQuesionView.BorderStyle.ALL, false);
                                    logStr = "4.1";
                                } else {
                                    // set visible to normal cell
                                    currBorderedCellView.setSelectedStyle(true);
                                    logStr = "4.2";
                                }
                                Log.i("FormEntryTabletActivity",
                                        "redrawBorderAboveBelow [" + i + "] "
                                                + currBorderedCellView.getName() + ", case:"
                                                + logStr);
                            }
                        }

                    }

                }
                prevBorderedCellView = currBorderedCellView;
            }
        } catch (Error e) {
            // Any Error or Exception ends the pass where it occurred; cells already processed keep
            // their new border settings.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums getLeft up the parent chain until the parent is rootView, giving currView's x offset
     * inside rootView. Example: left 10 inside a parent at left 30 whose parent is rootView gives
     * 40. Scroll offsets are not subtracted. A null currView gives 0.
     */
    public static int getLeftXForQuestionView(View rootView, View currView) {
        int ret = 0;
        if (currView != null)
            ret = currView.getLeft();

        if (currView != null && currView.getParent() != rootView)
            ret += getLeftXForQuestionView(rootView, (View) currView.getParent());

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(ret, "getLeftXForQuestionView ret:", "FormEntryTabletActivity");
        return ret;
    }

    /**
     * Same walk as getLeftXForQuestionView, summing getTop instead.
     */
    public static int getTopYForQuestionView(View rootView, View currView) {
        int ret = 0;
        if (currView != null)
            ret = currView.getTop();

        if (currView != null && currView.getParent() != rootView)
            ret += getTopYForQuestionView(rootView, (View) currView.getParent());

        return ret;
    }

    /**
     * label is passed down and reassigned whenever a question view with a form index is met. A
     * question without an index therefore uses the label of the last indexed question before it in
     * the same loop, or the label handed in by the enclosing call.
     */
    public static void hideNoPrintView(ViewGroup container, String label) {
        try {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child instanceof FixedTableQuesionView) {
                    TableLayout tableImput = (TableLayout) child.findViewById(R.id.table_body);
                    for (int j = 0; j < tableImput.getChildCount(); j++) {
                        final TableRow tRow = (TableRow) tableImput.getChildAt(j);
                        for (int k = 0; k < tRow.getChildCount(); k++) {
                            if (tRow.getChildAt(k) instanceof org.raltalor.collect.android.views.QuestionView) {

                                org.raltalor.collect.android.views.QuestionView questionView = (org.raltalor.collect.android.views.QuestionView) child;
                                if (questionView.getFormIndex() != null)
                                    label = questionView.getFormIndex().getReference().toString();

                                FormWidget formWidget = questionView.getWidgetClass();

                                if (formWidget instanceof HintSettable) {
                                    Log.i("FormEntryTabletActivity", "hideNoPrintView " + label);
                                    ((HintSettable) formWidget).setHint(label);
                                }
                            }
                        }
                    }
                    // After its cells are handled, the fixed table is also descended as an
                    // ordinary ViewGroup.
                    hideNoPrintView((ViewGroup) child, label);
                } else if (child instanceof org.raltalor.collect.android.views.QuestionView) {
                    org.raltalor.collect.android.views.QuestionView questionView = (org.raltalor.collect.android.views.QuestionView) child;
                    if (questionView.getFormIndex() != null)
                        label = questionView.getFormIndex().getReference().toString();

                    FormWidget formWidget = questionView.getWidgetClass();

                    if (formWidget instanceof HintSettable) {
                        Log.i("FormEntryTabletActivity", "hideNoPrintView " + label);
                        ((HintSettable) formWidget).setHint(label);
                    }
                } else if (child instanceof ViewGroup) {
                    hideNoPrintView((ViewGroup) child, label);
                }
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the subtree read-only. Action widgets whose action code is in the list lose their
     * button and image. Other groups are descended. Leaf views stop taking clicks, long clicks and
     * focus. Action widgets with any other code are neither descended nor changed.
     */
    public static void removeActionButtons(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);

            if (view instanceof org.raltalor.collect.android.widgets.ActionWidget) {
                org.raltalor.collect.android.widgets.ActionWidget actionWidget = (org.raltalor.collect.android.widgets.ActionWidget) view;
                if (actionWidget.prompt.mTreeElement.getAction() == 15
                        || actionWidget.prompt.mTreeElement.getAction() == 6
                        || actionWidget.prompt.mTreeElement.getAction() == 12
                        || actionWidget.prompt.mTreeElement.getAction() == 21
                        || actionWidget.prompt.mTreeElement.getAction() == 25
                        || actionWidget.prompt.mTreeElement.getAction() == 13
                        || actionWidget.prompt.mTreeElement.getAction() == 9
                        || actionWidget.prompt.mTreeElement.getAction() == 26
                        || actionWidget.prompt.mTreeElement.getAction() == 27) {

                    Log.i("org.raltalor.collect.android.widgets.a",
                            "removeActionButton" + actionWidget.prompt.mTreeElement.getAction());
                    if (actionWidget.findViewById(R.id.action_button) != null)
                        actionWidget.findViewById(R.id.action_button).setVisibility(View.GONE);

                    if (actionWidget.findViewById(R.id.action_image) != null)
                        actionWidget.findViewById(R.id.action_image).setVisibility(View.GONE);
                }
            } else if (view instanceof ViewGroup) {
                removeActionButtons((ViewGroup) view);
            } else {
                view.setClickable(false);
                view.setLongClickable(false);
                view.setFocusable(false);
                // Clearing the compound drawables removes any icons drawn around the text, in
                // addition to making the field non-interactive.
                if (view instanceof AutoCompleteTextView)
                    ((AutoCompleteTextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

        }
        // Disabling a ViewGroup does not disable its children, which is why the leaves are made
        // non-interactive one by one above.
        viewGroup.setEnabled(false);
    }

    public final void setAnswerByPath(FormIndex currentFormIndex, FormDef currentFormDef, String qPath,
            Object idSelected) {
        Log.i("FormEntryTabletActivity", "setAnswerByPath path: " + qPath + " ; Value: " + idSelected);
        try {
            // The flag is saved here and restored once the answer is written, so it reads true
            // only while setAutoStampQuestions(2) runs, and a completed call leaves isValueChanged
            // as the caller had it.
            boolean isValueChangedBak = isValueChanged;
            if (qPath != null && !qPath.equals("")) {
                TreeReference xPathRef = XPathReference.getPathExpr(qPath).getReference();

                // A relative path is resolved against the current question's reference, so it
                // lands in the same repeat instance as that question.
                TreeReference ref = xPathRef.contextualize(currentFormIndex.getReference());

                TreeElement branchElement = currentFormDef.getInstance().resolveReference(ref);
                // A path that resolves to no node leaves the instance untouched; only the flag
                // restore below runs.
                if (branchElement != null) {
                    IAnswerData answerData = null;
                    // A null idSelected leaves answerData null, so the target question's answer is
                    // cleared.
                    if (idSelected != null) {
                        String idSelectedStr = XPathFuncExpr.toString(idSelected);
                        answerData = LookupUtils.getPopulateValue(this, idSelectedStr, branchElement,
                                branchElement.bIsSearchUndValue, FormEntryActivity.mFormEntryController, false);
                        Log.i("FormEntryTabletActivity", "setAnswerByPath set answerData: " + answerData.getDisplayText());
                    } else {
                        Log.i("FormEntryTabletActivity", "setAnswerByPath set answerData: " + answerData);
                    }

                    // The cast below requires the value of a type 5 or 6 node to be a Date;
                    // rounding replaces the value inside answerData before it is written.
                    if (answerData != null && answerData.getValue() != null) {
                        // data types 5 and 6 hold a time value that is rounded to the minute interval
                        if (5 == branchElement.dataType
                                || 6 == branchElement.dataType) {
                            Date date = (Date) answerData.getValue();
                            answerData.setValue(AppUtils.instance.roundDate(branchElement
                                    .getMinuteInterval(), branchElement.getRounding(), date));
                        }
                    }

                    // The answer is written before triggerTriggerables so that dependent
                    // calculations and relevance are evaluated against the new value.
                    branchElement.setAnswer(answerData);

                    mFormEntryModel.formDef.triggerTriggerables(branchElement.getRef());

                    // Auto-stamp questions whose trigger path equals the generic form of
                    // formModel.b's reference are emptied. genericize drops repeat indices, so a
                    // trigger path stored without them matches any repeat instance.
                    // setAutoStampQuestions(2) runs only after this clearing.
                    for (TreeReference tr : (Vector<TreeReference>) changedTreeElements) {
                        TreeElement trigged = mFormEntryModel.formDef.getInstance().resolveReference(tr);
                        TreeReference varTrigg = mFormEntryModel.currentIndex.getReference();
                        if (varTrigg.genericize().toString().equals(trigged.getAutoStampTriggerPath())) {
                            Log.i("FormEntryTabletActivity", "setAnswerByPath set null for ref: " + tr);
                            trigged.setValue(null);
                        }
                    }

                    isValueChanged = true;

                    setAutoStampQuestions(2);
                }

            } else {
                Log.i("FormEntryTabletActivity",
                        "setAnswerByPath DO NOT SET due to path is null or empty: " + qPath + " ; Value: " + idSelected);
            }

            isValueChanged = isValueChangedBak;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the popup menu. If the view focused in the question container is an auto-complete
     * field, its drop-down height is recomputed and its lookup widget, when present, receives
     * KEYBOARD_DONE.
     */
    public final void hideTemporarilyBottomBar() {
        Log.d("FormEntryTabletActivity", "hideTemporarilyBottomBar");

        hideMenuPopup();
        View currFocus = ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).getCurrentFocus();
        Log.i("FormEntryTabletActivity", "hideTemporarilyBottomBar currFocus:" + currFocus);

        if (currFocus != null) {
            if (currFocus instanceof doFormsAutoCompleteTextView) {

                doFormsAutoCompleteTextView autoCompleteTextView = (doFormsAutoCompleteTextView) currFocus;
                resizeDropDownHeight(autoCompleteTextView);
                if (((doFormsAutoCompleteTextView) currFocus).getLookupWidget() != null) {
                    ((doFormsAutoCompleteTextView) currFocus).getLookupWidget().requestDropDown(
                            LookupWidget.Action.KEYBOARD_DONE);
                }
            }
        }

    }

    /**
     * Fresh MATCH_PARENT params replace the previous ones, so any layout rules and margins the two
     * layouts carried are dropped.
     */
    public final void resetLayoutParams() {
        ((RelativeLayout) findViewById(R.id.rl)).setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout questionPageLayout = (RelativeLayout) findViewById(R.id.question_navigation);
        questionPageLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        questionPageLayout.invalidate();
    }

    /**
     * Attaches the menu actions inside menuLayout. Buttons checked for null may be absent from
     * some layouts; the others must exist, or setting the listener throws.
     */
    public final void initMenuButtons(final View menuLayout) {
        View saveAndContinueButton = menuLayout.findViewById(R.id.save_and_continue_button);
        saveAndContinueButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                close(true);
            }

        });

        View saveAndExitButton = menuLayout.findViewById(R.id.save_and_exit_button);
        if (saveAndExitButton != null) {
            saveAndExitButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // finish() follows close(true), so the closing work starts before the activity
                    // is torn down.
                    close(true);
                    finish();
                }

            });
        }

        View saveFormButton = menuLayout.findViewById(R.id.save_form_button);
        saveFormButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                saveForm(false);
            }

        });

        View exitButton1 = menuLayout.findViewById(R.id.exit1_button);
        exitButton1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                close(false, false);
            }

        });

        View exitInQVButton = menuLayout.findViewById(R.id.exit_in_qv_button);
        if (exitInQVButton != null) {
            exitInQVButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    close(true, false);
                }
            });
        }

        View exitButton2 = menuLayout.findViewById(R.id.exit2_button);
        exitButton2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                close(false, false);
            }

        });

        View clearAnwserButton = menuLayout.findViewById(R.id.clear_answer_button);
        clearAnwserButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (currentPrompt != null)
                    currentPrompt.getAnswerText();
                clearCurrentQuestion(cachedWidgets);
            }

        });

        View doneWithQuestionButton = menuLayout.findViewById(R.id.done_with_question_button);
        doneWithQuestionButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                performNextAction(mFormEntryModel.currentIndex);
            }

        });

        View rememberAnswerButton = menuLayout.findViewById(R.id.remember_answer_button);
        rememberAnswerButton.setOnClickListener(new RememberAnswerClickListener(this)); // Remember or Forget, as its label says

        View deleteSectionButton = menuLayout.findViewById(R.id.delete_section_button);
        if (deleteSectionButton != null) {
            deleteSectionButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    showDeleteRepeatDialog(mFormEntryModel.currentIndex);
                }

            });
        }

        // Delete listeners are attached only when instancePath is non-empty. Both delete buttons
        // are hidden later in this method whatever instancePath holds.
        if (instancePath == null || instancePath.equals("")) {
            Button deleteFromDeviceButton1 = (Button) menuLayout
                    .findViewById(R.id.delete_from_device_button_1);
            deleteFromDeviceButton1.setVisibility(View.GONE);

            int rotate = getWindowManager().getDefaultDisplay().getOrientation();
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(rotate, "rotate : ", "FormEntryTabletActivity");
            if (rotate == Surface.ROTATION_90 || rotate == Surface.ROTATION_270)
                ((Button) menuLayout.findViewById(R.id.delete_from_device_button_2)).setEnabled(false);
            else
                ((Button) menuLayout.findViewById(R.id.delete_from_device_button_2)).setEnabled(false);
        } else {
            Button deleteFromDeviceButton1 = (Button) menuLayout
                    .findViewById(R.id.delete_from_device_button_1);
            deleteFromDeviceButton1.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // formModel is checked at click time, so a press before the model exists does
                    // nothing.
                    if (mFormEntryModel != null)
                        createDeleteFileDialog();
                }

            });
            Button deleteFromDeviceButton2 = (Button) menuLayout
                    .findViewById(R.id.delete_from_device_button_2);
            deleteFromDeviceButton2.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (mFormEntryModel != null)
                        createDeleteFileDialog();
                }

            });
        }

        Button settingButton = (Button) menuLayout.findViewById(R.id.settings_button);
        settingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleSingleOrFullWidget(false, false);
            }
        });

        if (menuLayout.findViewById(R.id.question_view_button) != null) {
            Button questionViewButton = (Button) menuLayout.findViewById(R.id.question_view_button);
            questionViewButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleSingleOrFullWidget(true, false);
                }
            });
        }

        // Looked up from the root view, because the controlling buttons may sit outside
        // menuLayout.
        Button controllingMenuButtonUp = (Button) menuLayout.getRootView().findViewById(
                R.id.bottom_menu_controlling_button_up);
        Log.i("FormEntryTabletActivity", "initMenuButtons controlling_menu_button_up:" + controllingMenuButtonUp);
        if (controllingMenuButtonUp != null) {
            controllingMenuButtonUp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMenuPopup();
                }
            });
        }

        Button controllingMenuButtonDown = (Button) menuLayout.getRootView().findViewById(
                R.id.bottom_menu_controlling_button_down);
        if (controllingMenuButtonDown != null) {
            controllingMenuButtonDown.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideTemporarilyBottomBar();
                }
            });
        }

        ((Button) menuLayout.findViewById(R.id.delete_from_device_button_1)).setVisibility(View.GONE);
        ((Button) menuLayout.findViewById(R.id.delete_from_device_button_2)).setVisibility(View.GONE);

        QuestionNavigation questionNavigation = (QuestionNavigation) findViewById(R.id.question_navigation);
        if (questionNavigation != null) {
            // The navigation bar's controlling button toggles the bottom menu through
            // animateBottomMenu.
            questionNavigation.setMenuControllingButtonListener(new View.OnClickListener() {
                public void onClick(View v) {
                    animateBottomMenu(FormEntryTabletActivity.this);
                }
            });

        }

        if (menuLayout.findViewById(R.id.save_and_continue_in_qv_button) != null) {
            View saveAndContinueInQVButton = menuLayout
                    .findViewById(R.id.save_and_continue_in_qv_button);
            saveAndContinueInQVButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    close(true, true);
                }

            });
        }

        // Under this one package name the question-view save-and-continue button is always
        // disabled.
        if (getPackageName().equals("com.example.partnerapp.android")) {
            ((Button) menuLayout.findViewById(R.id.save_and_continue_in_qv_button)).setEnabled(false);
        }

        // Each id is checked against the activity's layout before the matching button in
        // menuLayout is disabled.
        if (isReadOnlyForm()) {
            int[] arrBtnName = new int[]{
                    R.id.save_and_continue_in_qv_button,
                    R.id.save_form_button,
                    R.id.save_and_continue_button,
                    R.id.save_and_exit_button
            };

            for (int i = 0; i < arrBtnName.length; i++) {
                if (findViewById(arrBtnName[i]) instanceof Button) {
                    Button btn = (Button) menuLayout.findViewById(arrBtnName[i]);
                    btn.setEnabled(false);
                }
            }
        }
    }

    /**
     * Returns a cropped copy of what v1 currently draws, or null if cropping fails.
     */
    public static Bitmap getScreenViewBitmap(FormEntryTabletActivity formEntryTabletActivity, View v1) {
        // The cache is copied before caching is turned off, because disabling the drawing cache
        // discards the cached bitmap.
        v1.setDrawingCacheEnabled(true);
        v1.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(v1.getDrawingCache());

        v1.setDrawingCacheEnabled(false);

        Log.i("FormEntryTabletActivity", "getScreenViewBitmap thumbnail Path :" + b);
        Bitmap _bitmapScaled = null;

        if (b != null) {
            Matrix matrix = new Matrix();
            matrix.postScale(1f, 1f);
            _bitmapScaled = null;
            // A view 10 pixels or less in width or height makes the crop throw; the exception is
            // caught and the method returns null.
            try {
                // crop 10 pixels off the right and bottom edges
                _bitmapScaled = Bitmap.createBitmap(b, 0, 0, b.getWidth() - 10,
                        b.getHeight() - 10,
                        null,
                        false);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            // The cropped bitmap is a separate one, so the uncropped copy is recycled here whether
            // or not the crop succeeded.
            b.recycle();
            b = null;

        }

        return _bitmapScaled;

    }

    public AlertDialog alertDialog2;

    public DebouncedClickListener formButanitexClickListener;
    public AnrToastWatchdog            anrWatchDog;

    public final View.OnClickListener nextButtonListener;

    public final void showKeyboardOnFocusedView() {
        View focused = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // From SDK 36, a focused view gets showSoftInput. Otherwise, or with nothing focused, the
        // keyboard is forced by toggleSoftInput. Failures are logged, not rethrown.
        boolean bShowSoftInput = android.os.Build.VERSION.SDK_INT >= 36 && focused != null;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("showKeyboardOnFocusedView SDK:")
                .append(Build.VERSION.SDK_INT).append(", bShowSoftInput:").append(bShowSoftInput)
                .append(", focused:"), focused, "FormEntryTabletActivity");
        try {
            if (bShowSoftInput)
                imm.showSoftInput(focused, 0);
            else
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception e) {
            Log.e("FormEntryTabletActivity", "showKeyboardOnFocusedView exception:" + e.getMessage());
        }
    }

    public final void processRoute(FormEntryPrompt fep) {
        FormEntryModel model = mFormEntryModel;
        FormDef formDef = model.formDef;
        // The route is evaluated in the context of the current question's reference.
        EvaluationContext ec = new EvaluationContext(formDef.exprEvalContext,
                model.currentIndex.getReference());
        MapUtils.openMapOfRoute(this, formDef.getInstance(), ec, fep.mTreeElement.getRoute());
    }

    public final void initNextButton() {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("initNextButton : mbSingleWidget:"),
                mbSingleWidget, "FormEntryTabletActivity");
        // A single-widget form never shows the footer and leaves menuBarMode unchanged.
        if (mbSingleWidget == false) {
            View nextContainer = findViewById(R.id.form_view_footer_container);
            if (nextContainer != null) {
                nextContainer.setVisibility(View.VISIBLE);

                LinearLayout paginationContainer = (LinearLayout) findViewById(R.id.paginationview_cont);
            }

            // ON makes showMenuPopup measure the keyboard height with a delayed task instead of
            // approximating it.
            menuBarMode = MenuBarMode.ON;

            nextContainer = bottomMenuView.findViewById(R.id.form_view_footer_container);
            if (nextContainer != null) {
                nextContainer.setVisibility(View.VISIBLE);

                LinearLayout paginationContainer = (LinearLayout) findViewById(R.id.paginationview_cont);
            }
        }
    }

    /** Hides the bottom menu popup that showMenuPopup shows above the soft keyboard. */
    public final void hideMenuPopup() {
        Log.i("FormEntryTabletActivity", "hideMenuPopup");
        printing = false;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    // Shows the bottom menu popup above the soft keyboard
    public final void showMenuPopup() {
        AppUtils.logStackTrace("showMenuPopup");
        Log.i("FormEntryTabletActivity", "showMenuPopup");
        int orientation = getResources().getConfiguration().orientation;
        boolean bShowMenuPopup = getResources().getBoolean(R.bool.show_menu_popup_landscape);
        Log.i("FormEntryTabletActivity", "showMenuPopup orientation: " + orientation + ", hardKeyboardHidden: "
                + getResources().getConfiguration().hardKeyboardHidden + ", bShowMenuPopup: "
                + bShowMenuPopup);
        // Returns early in landscape when the show_menu_popup_landscape resource is false. It also
        // returns whenever a hardware keyboard is exposed, whatever the orientation.
        if (!bShowMenuPopup && orientation == Configuration.ORIENTATION_LANDSCAPE
                || getResources().getConfiguration().hardKeyboardHidden
                == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Log.i("FormEntryTabletActivity", "showMenuPopup END due to landscape with [show_menu_popup_landscape]: false");
            return;
        }

        doFormsLinearLayout insideWidgetContainer = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
        View currFocus = insideWidgetContainer.getCurrentFocus();
        Log.i("FormEntryTabletActivity", "showMenuPopup Lookup ?  " + currFocus);
        // With neither the Next button nor the page bar shown, there is no popup to place. Only
        // the lookup dropdown and scrolling are handled.
        if (!AppUtils.getShowNavigationBar(this) && !AppUtils.getShowPageView(this)) {

            if (currFocus instanceof doFormsAutoCompleteTextView) {
                doFormsAutoCompleteTextView be = (doFormsAutoCompleteTextView) currFocus;
                if (be.getLookupWidget() != null) {
                    // Half the display height is assumed for a lookup and cached under its input
                    // type. A later call for the same type then reuses that value, for example 640
                    // on a 1280 pixel display.
                    keyboardHeight = getWindowManager().getDefaultDisplay().getHeight() / 2;
                    printing = true;

                    cachedWidgets.put(
                            String.valueOf(((AutoCompleteTextView) currFocus).getInputType()),
                            keyboardHeight);
                    be.getLookupWidget().requestDropDown(LookupWidget.Action.LAST);
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(keyboardHeight, "FormEntryTabletActivity",
                            new StringBuilder("showMenuPopup requestDropDownByAction LAST for Lookup with keyboardHeight:"));
                }
            }

            if (currFocus instanceof AnswerWidget) {
                scrollToCurrentQuestion(((AnswerWidget)currFocus).getQuesionView(), false);
            } else {
                scrollToCurrentQuestion(currFocus, false);
            }
            Log.i("FormEntryTabletActivity", "showMenuPopup END due to both Next button and Page bar not showed");
            return;
        }

        int inputType = 0;
        // Only an EditText that raises the soft keyboard on focus counts as keyboard input. A
        // NumberPicker is treated as numeric input so it gets its own cache entry.
        if (currFocus instanceof EditText) {
            EditText e = (EditText) currFocus;
            if (e.getShowSoftInputOnFocus()) {
                inputType = e.getInputType();
            }
        } else if (currFocus instanceof NumberPicker) {
            inputType = InputType.TYPE_CLASS_NUMBER;
        } else if (currFocus instanceof AutoCompleteTextView) {
            AutoCompleteTextView be = (AutoCompleteTextView) currFocus;
            inputType = be.getInputType();
        }

        int previousPos = keyboardHeight;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(previousPos, "FormEntryTabletActivity",
                new StringBuilder("showMenuPopup currFocus:").append(currFocus).append(", inputType:")
                .append(inputType).append(", previousPos:"));
        if (currFocus instanceof AnswerWidget) {
            QuestionView quesionView = ((AnswerWidget) currFocus).getQuesionView();
            // A question flagged to hide the keyboard forces TYPE_NULL, so no height is looked up
            // and the popup is left as it is.
            if (quesionView.getFormEntryPrompt().mTreeElement.isHideKeyboard()) {
                Log.i("FormEntryTabletActivity", "showMenuPopup set inputType NULL of ref:"
                        + quesionView.getFormEntryPrompt().mTreeElement.getRef());
                inputType = 0;
            }
        }
        // Reset before detection. With TYPE_NULL the method ends with keyboardHeight at 0.
        keyboardHeight = 0;
        if (inputType != InputType.TYPE_NULL) {

            // detect soft keyboard
            if (cachedWidgets.containsKey(String.valueOf(inputType))) {
                keyboardHeight = (Integer) cachedWidgets.get(String.valueOf(inputType));
                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(keyboardHeight, "FormEntryTabletActivity",
                        new StringBuilder("showMenuPopup cached keyboardHeight:"));
            } else {
                if (menuBarMode == MenuBarMode.OFF) {
                    // Approximation without measuring. On a display of height 1280, a normal-size
                    // screen in portrait, or the listed device model, gives 640. A larger screen
                    // in portrait gives 426, and landscape gives 640.
                    int s = getWindowManager().getDefaultDisplay().getHeight();
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if( ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                                Configuration.SCREENLAYOUT_SIZE_NORMAL) || Build.MODEL.contains("GT-P1000")) {
                            keyboardHeight = s / 2;
                        } else {
                            keyboardHeight = s / 3;
                        }
                    } else {
                        keyboardHeight = s / 2;
                    }
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(keyboardHeight, "FormEntryTabletActivity",
                            new StringBuilder("showMenuPopup MenuBarMode.OFF: get approximate keyboardHeight:"));
                } else {
                    // start delayed task to detect whether the soft keyboard is shown
                    Log.i("FormEntryTabletActivity", "showMenuPopup start detect height");
                    // In ON mode the height is measured by the task posted below after 1000 ms.
                    // Until then keyboardHeight stays 0, so the popup is hidden by the branch
                    // further down.
                    detectingKeyboardHeight = true;
                    new Handler().postDelayed(
                            new KeyboardHeightDetector(this, inputType), 1000);

                    if (currFocus instanceof AnswerWidget) {
                        scrollToCurrentQuestion(((AnswerWidget)currFocus).getQuesionView(), false);
                    } else {
                        scrollToCurrentQuestion(currFocus, false);
                    }
                }
            }

            // display popup if keyboard height > 0
            if (keyboardHeight > 0) {
                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(keyboardHeight, "FormEntryTabletActivity",
                        new StringBuilder("showMenuPopup keyboardHeight:"));
                printing = true;

                View currParent = findViewById(android.R.id.content);
                // show menu popup with actual or approximate keyboard height
                if (previousPos != keyboardHeight) {
                    Log.i("FormEntryTabletActivity", "showMenuPopup mMenuBarMode:" + menuBarMode);

                    if (menuBarMode == MenuBarMode.ON) {
                        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(keyboardHeight, "FormEntryTabletActivity",
                                new StringBuilder("showMenuPopup showAtLocation:"));
                        try {
                            // Dismissed first so showAtLocation places a fresh popup at the new
                            // offset from the bottom.
                            popupWindow.dismiss();
                            popupWindow.showAtLocation(currParent, Gravity.BOTTOM, 0, keyboardHeight);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Rect r = new Rect();
                        bottomMenuView.getWindowVisibleDisplayFrame(r);

                        FormEntryBottomMenu temp = (FormEntryBottomMenu) bottomMenuView.findViewById(R.id.bottom_menu_container_popup);
                        View c = findViewById(R.id.bottom_menu_container);
                        // The popup's menu mirrors the visibility of the menu in the main layout.
                        if (c.isShown())
                            temp.setVisibility(View.VISIBLE);
                        else
                            temp.setVisibility(View.GONE);

                        adjustBottomMenuControls(bottomMenuView, temp);
                    }

                    // Scrolls only when the popup was not shown before, so the focused question is
                    // not hidden behind the newly opened popup.
                    if (previousPos == 0) {
                        if (currFocus instanceof AnswerWidget) {
                            scrollToCurrentQuestion(((AnswerWidget)currFocus).getQuesionView(), false);
                        } else {
                            scrollToCurrentQuestion(currFocus, false);
                        }
                    }

                    PaginationView pagination = (PaginationView) bottomMenuView.findViewById(R.id.paginationview);
                    pagination.scrollToSelectedItem(mCurrentPage);
                }

                if (currFocus instanceof doFormsAutoCompleteTextView) {
                    doFormsAutoCompleteTextView be = (doFormsAutoCompleteTextView) currFocus;
                    if (be.getLookupWidget() != null)
                        be.getLookupWidget().requestDropDown(LookupWidget.Action.LAST);
                }
            } else {
                hideMenuPopup();
            }
        }
    }

    public final void setMiPosDestinations(Intent data) {
        Log.i("FormEntryTabletActivity", "setMiPosDestinations");
        // A null result intent leaves the form untouched.
        if (data != null) {
            FormEntryModel model = mFormEntryModel;
            FormEntryPrompt fep = model.getQuestionPrompt(model.currentIndex);

            // A missing amount extra becomes 0.00. Missing string extras are passed on as null.
            double totalAmount = data.getDoubleExtra("geopagos.response.total_amount", 0.00);
            String cardHolderName = data.getStringExtra("geopagos.response.card_holder_name");
            String cardHolderNumber = data.getStringExtra("geopagos.response.card_number");
            String authCode = data.getStringExtra("geopagos.response.authorization_code");
            String referenceNumber = data.getStringExtra("geopagos.response.reference_number");
            String payMethodName = data.getStringExtra("geopagos.response.payment_method_name");

            FormEntryModel model2 = mFormEntryModel;
            FormIndex current = model2.currentIndex;
            FormDef form = model2.formDef;

            // Paired with unhandleFormElementState below; all six answers are written inside that
            // bracket.
            handleFormElementState();

            TreeElement ele = fep.mTreeElement;
            setAnswerByPath(current, form, ele.getMiPosAmountPath(), totalAmount);
            setAnswerByPath(current, form, ele.getMiPosCardHolderNamePath(), cardHolderName);
            setAnswerByPath(current, form, ele.getMiPosCardHolderNumberPath(), cardHolderNumber);
            setAnswerByPath(current, form, ele.getMiPosAuthorizationCodePath(), authCode);
            setAnswerByPath(current, form, ele.getMiPosRefPath(), referenceNumber);
            setAnswerByPath(current, form, ele.getMiPosPayMethodPath(), payMethodName);

            submitPendingForms();
            showQuestionsInFullWidget();

            isValueChanged = true;
            setAutoStampQuestions(2);
            unhandleFormElementState();

            // This path passes true, while processSetDestinations passes false.
            triggerJumpToOnSaving(true);
        }
    }

    public final void initBottomBarPopup() {
        int popupWidth = LinearLayout.LayoutParams.MATCH_PARENT, popupHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = getLayoutInflater();
        bottomMenuView = inflater.inflate(R.layout.form_entry_bottom_bar_popup, null);

        // display bottom menu to pop up window
        popupWindow = new PopupWindow(bottomMenuView, popupWidth, popupHeight, false);

        // init bottom menu buttons
        initMenuButtons(bottomMenuView);

        // adjust bottom menu controls
        FormEntryBottomMenu mBottomMenu = (FormEntryBottomMenu) bottomMenuView.findViewById(R.id.bottom_menu_container_popup);
        adjustBottomMenuControls(bottomMenuView, mBottomMenu);

        // init next button
        View nextButton = bottomMenuView.findViewById(R.id.bottom_menu_controlling_button_next);
        if (nextButton != null) {
            // Clicks on Next are debounced with a 1000 ms window.
            formButanitexClickListener = new DebouncedClickListener(
                    nextButton, nextButtonListener, 1000);
        }

        // init previous/next question buttons
        PaginationView pagination = (PaginationView) bottomMenuView.findViewById(R.id.paginationview);
        pagination.setPageButtonListener(pageButtonListener);

        //adjust screen margins
        if ((AppUtils.getShowNavigationBar(FormEntryTabletActivity.this)
                || AppUtils.getShowPageView(FormEntryTabletActivity.this))) {
            if (!AppUtils.getShowNavigationBar(FormEntryTabletActivity.this)) {
                RelativeLayout rl2 = (RelativeLayout) bottomMenuView.findViewById(R.id.bottom_menu_controlling_container2);
                ViewGroup.LayoutParams lp2 = rl2.getLayoutParams();
                lp2.width = 0;
            } else if (!AppUtils.getShowPageView(FormEntryTabletActivity.this)) {
                LinearLayout ll2 = (LinearLayout) bottomMenuView.findViewById(R.id.paginationview_cont);
                ViewGroup.LayoutParams lp2 = ll2.getLayoutParams();
                lp2.width = 0;
                lp2.height = 0;
            }
        } else {
            RelativeLayout rl2 = (RelativeLayout) bottomMenuView.findViewById(R.id.form_view_footer_container);
            ViewGroup.LayoutParams lp2 = rl2.getLayoutParams();
            lp2.height = 0;
        }

        // apply theme color for buttons
        applyThemeColor(bottomMenuView.findViewById(R.id.bottom_menu_controlling_button_next));
        applyThemeColor(bottomMenuView.findViewById(R.id.paginationview_cont));
    }

    public final void showSynchronizingDialog() {
        View view = View.inflate(this, R.layout.form_update_title, null);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(R.string.user_variables_synchronizing_message);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCustomTitle(view);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled by the user, so it stays up until code dismisses the one
        // held in progressDialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public final void processSetDestinations(FormEntryPrompt fep) {
        try {
            TreeElement ele = fep.mTreeElement;
            String destinations = ele.getActionDestinations();
            Log.i("FormEntryTabletActivity", "processSetDestinations: destinations : " + destinations);
            if (destinations == null || destinations.equals(""))
                return;

            // Each comma-separated part must be a complete ref=expression pair. A comma inside an
            // expression splits it into pieces that do not parse as pairs.
            String[] destinationArray = destinations.split(",");
            if (destinationArray != null && destinationArray.length > 0) {

                boolean rearrangeIntent = true;

                int formAction = fep.mTreeElement.getAction();
                // no re-arrange for these actions unless trigger action logic is set
                for (int action : new int[] {6, 15, 12, 21, 6, 25, 9, 34, 35, 41, 11}) {
                    if (formAction == action && !ele.isIsTriggerActionLogic()) {
                        rearrangeIntent = false;
                        break;
                    }
                }

                FormEntryModel model = mFormEntryModel;
                FormIndex formIndex = model.currentIndex;
                FormDef formDef = model.formDef;

                // Paired with unhandleFormElementState after all destinations are written. Every
                // answer change in between happens inside that bracket.
                handleFormElementState();
                for (String destination : destinationArray) {
                    if (destination == null || destination.equals("") )
                        continue;

                    Log.i("FormEntryTabletActivity",
                            "processSetDestinations: destination : " + destination);
                    String refPath = "";
                    Object value = "";
                    // A destination with a trailing "=" such as "total=" splits to one part.
                    // Appending two quotes turns it into "total=''", which assigns an empty string
                    // literal. More than one "=" gives more than two parts, and that destination
                    // is skipped.
                    String[] refAndValue = destination.trim().split("=");
                    if (refAndValue != null && refAndValue.length == 1)
                        refAndValue = (destination + "''").trim().split("=");
                    Log.i("FormEntryTabletActivity",
                            "processSetDestinations: parts : " + refAndValue.length);
                    if (refAndValue.length == 2) {
                        refPath = refAndValue[0];
                        value = refAndValue[1];

                        if (refPath.startsWith("variable")) {
                            // The name is the text between the first and last single quote, so
                            // "variable('region')" yields region. A ref without quotes gives a
                            // substring from indexes that do not bracket a name.
                            String varName = refPath.substring(refPath.indexOf("'") + 1,
                                    refPath.lastIndexOf("'"));

                            CustomLayoutUtils preUtil = CustomLayoutUtils.INSTANCE;
                            // check variable is editable
                            if (preUtil.getUserVariable(this, varName) != null) {
                                XPathConditional expr = new XPathConditional(
                                        value.toString());
                                EvaluationContext ec = new EvaluationContext(
                                        formDef.exprEvalContext, formIndex.getReference());
                                ec.isConstraint = true;
                                ec.candidateValue = null;

                                Object valueEval = expr.evalRaw(formDef.getInstance(), ec);

                                Log.i("FormEntryTabletActivity",
                                        "processSetDestinations: variable : " + varName + " = " + valueEval);

                                preUtil.updateUserVariable(this, varName,
                                        valueEval);

                            } else {
                                Log.i("FormEntryTabletActivity",
                                        "processSetDestinations: not set variable due to variable not exist or not editable : "
                                        + varName);
                            }
                        } else { // question
                            TreeReference refAtCurrent = XPathReference.getPathExpr(refPath).getReference().contextualize(formIndex.getReference());
                            TreeElement targetElement = formDef.getInstance().resolveReference(refAtCurrent);
                            if (targetElement != null) {
                                XPathConditional expr = new XPathConditional(
                                        value.toString());
                                EvaluationContext ec = new EvaluationContext(
                                        formDef.exprEvalContext, formIndex.getReference());
                                ec.isConstraint = true;
                                ec.candidateValue = null;

                                Object valueEval = expr.evalRaw(formDef.getInstance(), ec);

                                Log.i("FormEntryTabletActivity", "processSetDestinations: value : " + valueEval
                                        +", dataType:" + targetElement.dataType
                                        +", class:" + (valueEval != null ? valueEval.getClass() : ""));

                                IAnswerData answer = null;

                                if (valueEval != null) {
                                    // support date types
                                    if (valueEval instanceof DateTime) {
                                        if (4 == targetElement.dataType) {
                                            answer = new DateData((Date)valueEval);
                                        } else if (5 == targetElement.dataType) {
                                            answer = new TimeData((Date)valueEval);
                                        } else if (6 == targetElement.dataType) {
                                            answer = new DateTimeData((Date)valueEval);
                                        }
                                    }
                                    if (answer == null) {
                                        answer = LookupUtils.getPopulateValue(this, XPathFuncExpr.toString(valueEval),
                                                targetElement, targetElement.bIsSearchUndValue,
                                                FormEntryActivity.mFormEntryController, false);
                                    }
                                }

                                if (answer != null && answer.getValue() != null) {
                                    // Rounding runs after conversion, so both the DateTime path
                                    // and the lookup path honour the element's minute interval and
                                    // rounding.
                                    if (5 == targetElement.dataType ||
                                            6 == targetElement.dataType)
                                        answer.setValue(AppUtils.roundDate(targetElement.getMinuteInterval(),
                                                targetElement.getRounding(),
                                                (Date) answer.getValue()));
                                }

                                // A null evaluation result or a failed conversion sets a null
                                // answer, which clears the target.
                                targetElement.setAnswer(answer);

                                mFormEntryModel.formDef.triggerTriggerablesLU(refAtCurrent);

                                // re-arrange answer-intents
                                if (rearrangeIntent) {
                                    mFormEntryModel.formDef.triggerTriggerables(targetElement.getRef());

                                    // reset the auto stamp questions triggered by the current question
                                    for (TreeReference reference : (Vector<TreeReference>) changedTreeElements) {
                                        TreeElement element =
                                                mFormEntryModel.formDef.getInstance().resolveReference(reference);
                                        TreeReference currentReference = mFormEntryModel.currentIndex.getReference();
                                        String triggerStr = element.getAutoStampTriggerPath();

                                        if (currentReference.genericize().toString().equals(triggerStr)) {
                                            Log.i("FormEntryTabletActivity", "processSetDestinations set null for ref: " + reference);
                                            element.setValue(null);
                                        }
                                        Log.i("FormEntryTabletActivity", "processSetDestinations AutoStampQuestionList: " + element.getName());
                                    }

                                    isValueChanged = true;
                                    FormLoaderTask mFormLoaderTask = new FormLoaderTask();
                                    mFormLoaderTask.setFormLoaderListener(this);
                                    mFormLoaderTask.processForm(FormEntryActivity.mFormEntryController, false);
                                    setAutoStampQuestions(2);    // refresh auto stamp
                                }
                            }
                        }
                    }
                }
                FormEntryActivity.mFormEntryController.jumpToIndex(fep.index);

                refreshView();
                submitPendingForms();

                formDef.resetNeededFuntions(new String[]{"variable"});

                showQuestionsInFullWidget();

                isValueChanged = true;
                setAutoStampQuestions(2);
                unhandleFormElementState();

                triggerJumpToOnSaving(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isAllowSkip() {
        // Skipping is allowed only while the header is hidden.
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("isAllowSkip :"), !isHeaderVisible,
                "FormEntryTabletActivity");
        return !isHeaderVisible;
    }

    public final void startDetectANR(int elapsedTime) {
        Log.i("FormEntryTabletActivity", "startDetectANR elapsedTime:" + elapsedTime + ", anrWatchDog:" + anrWatchDog);
        // An existing watchdog is cancelled and stopped first, so only one runs at a time.
        if (anrWatchDog != null) {
            Log.i("FormEntryTabletActivity", "startDetectANR cleanup old one");
            cancelANRToast();
            stopDetectANR();
        }

        anrWatchDog = null;
        anrWatchDog = new AnrToastWatchdog(getApplicationContext(), elapsedTime);
        anrWatchDog.start();
    }
    public IAnswerData                 previousAnswer;
    public AlertDialog                 exitDialog;
    public boolean                     keyboardShowing;
    public int                         singlePrintPage;
    public final ArrayList             filteredSections = new ArrayList();
    public final ArrayList<TreeReference> collapsedSectionRefs = new ArrayList<TreeReference>();

    @Override
    public final void createExitDialog() {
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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
    public final void jumpToIndexWithFlag(FormIndex index, int elapse) {
        jumpToIndexWithFlag(index, elapse, true);
    }

    public final boolean applyStripePush(String[] row) {
        boolean applied;
        try {
            applied = StripeStatusSyncActivity.applyRow(
                    this, mFormEntryModel.formDef, FormEntryActivity.mFormEntryController, row);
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
            recalculateForm();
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

    public final void startPrint(FormEntryPrompt prompt) {
        currentPrompt = prompt;
        String ref = prompt.getActionParam();
        printedPages.clear();
        isPrinting = mbSingleWidget;
        // -1 means no single page has been chosen.
        singlePrintPage = -1;
        ArrayList pages = pageIndexes;
        // The page list is only built when it is empty, so an existing list is reused as it is.
        if (pages.size() == 0) {
            computeAllBreakPageQuestions(FormEntryActivity.mFormEntryController);
        }

        TreeElement treeElement = prompt.mTreeElement;
        // Used as the page search position, then as the "single page requested" flag
        int prepageSize = 0;
        if (ref != null) {
            if (treeElement.getAction() == 31) {
                // For action 31 the page is picked by position rather than by name: the first
                // entry that prompt.b sorts after, plus one.
                for (; prepageSize < pages.size() - 1; prepageSize++) {
                    Object page = pages.get(prepageSize);
                    if (prompt.index.compareTo(page) > 0) {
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

        StringBuilder builder = android.device.StringHelpers.newBuilder("startPrint page:", ref, " -> mSinglePrintPage:");
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(singlePrintPage, "FormEntryTabletActivity", builder);

        if (mbSingleWidget) {
            mCurrentIndex = mFormEntryModel.currentIndex;
            Log.i("FormEntryTabletActivity", "startPrint mCurrentIndex:" + mCurrentIndex);
            if (prepageSize != 0) {
                // singlePrintPage is still -1 when nothing matched, which lands in the
                // out-of-range branch and prints nothing.
                if (singlePrintPage >= 0 && singlePrintPage < pages.size()) {
                    FormIndex idx = (FormIndex) pages.get(singlePrintPage);
                    FormEntryActivity.mFormEntryController.jumpToIndex(idx);
                    printCopies = singlePrintPage;
                    mCurrentPage = printCopies;
                    printStatus = PrintStatus.PRINTING;
                    showDialog(23);

                    // printPDF is posted rather than called, so it runs on a later pass of the
                    // message loop, after dialog 23 has been shown.
                    new Handler().post(new Runnable() {
                        public void run() {
                            printPDF();
                        }
                    });
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(idx, new StringBuilder("startPrint switch to FV at "),
                            "FormEntryTabletActivity");
                } else {
                    StringBuilder outOfRange = new StringBuilder("startPrint out of range of page ");
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(singlePrintPage, "FormEntryTabletActivity", outOfRange);
                }
            } else {
                // Pre-increment: printCopies goes up first and B0 receives the new value.
                mCurrentPage = ++printCopies;

                FormEntryActivity.mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());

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
                    singlePrintPage = mCurrentPage;
                    printCopies = singlePrintPage;
                } else {
                    printCopies = singlePrintPage;
                    mCurrentPage = printCopies;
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
    public final void jumpToIndexWithFlag(FormIndex index, int elapse, boolean flag) {
        jumpToFormIndex(index, elapse, flag, true, false);
    }

    public final void cancelANRToast() {
        Log.i("FormEntryTabletActivity", "cancelANRToast anrWatchDog:" + this.anrWatchDog);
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
        computeAllBreakPageQuestions(FormEntryActivity.mFormEntryController);
        ArrayList pages = pageIndexes;
        boolean ret = true;
        // With a single page, every index counts as being in the current page, null included.
        if (pages.size() != 1) {
            Log.i("FormEntryTabletActivity", "isFormIndexInCurrentPage mCurrentPage:" + mCurrentPage + ", [mCurrentPage - 1]: " + getIndexDescription((FormIndex) pages.get(mCurrentPage - 1)) + ", [mCurrentPage]: " + getIndexDescription((FormIndex) pages.get(mCurrentPage)));
            // The current page covers indexes strictly after pages[B0 - 1] up to and including
            // pages[B0]. With B0 = 2 that is the range (pages[1], pages[2]]. A null index is never
            // in the page. B0 must be between 1 and size - 1, or get() throws.
            if (index != null && index.compareTo(pages.get(mCurrentPage - 1)) > 0 && index.compareTo(pages.get(mCurrentPage)) <= 0) {
                ret = true;
            } else {
                ret = false;
            }
        }
        Log.i("FormEntryTabletActivity", "isFormIndexInCurrentPage idx:" + index + ", ret: " + ret);
        return ret;
    }

    public final void stopDetectANR() {
        Log.i("FormEntryTabletActivity", "stopDetectANR anrWatchDog:" + this.anrWatchDog);
        AnrToastWatchdog toastWatchDog = this.anrWatchDog;
        if (toastWatchDog != null) {
            toastWatchDog.interrupt();
        }
    }

    @Override
    public final void setSelectedIntactByFormIndex() {
        FormIndex ref = mFormEntryModel.currentIndex;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(ref, new StringBuilder("setSelectedIntactByFormIndex ref:"),
                "FormEntryTabletActivity");
        // Only question elements are reselected; the beginning and end markers are skipped.
        if (mFormEntryModel.formDef.getChild(ref) instanceof QuestionDef && !ref.isBeginningOfFormIndex() && !ref.isEndOfFormIndex()) {
            QuestionView.OnQuestionViewChangeListener listener = this.questionViewChangeListener;
            listener.setEnable(false);
            // The change listener is switched off only around this jump, so it does not react to
            // the programmatic move. If G2 throws, the listener stays disabled.
            jumpToIndexWithFlag(ref, 1000, true);
            listener.setEnable(true);
        }
    }

    public final void changeSelectedWidget(View view) {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("changeSelectedWidget v: ").append(view)
                .append(", bIsNextAction:"), isNextAction, "FormEntryTabletActivity");
        // Selection only changes when a0 is false and the view differs from mCurrentView.
        // Reselecting the current view does nothing.
        if (!mbSingleWidget && mCurrentView != view) {
            if (view instanceof TabletQuestionView) {
                TabletQuestionView tabletQuestionView = (TabletQuestionView) view;
                tabletQuestionView.updateSelectedTextColor(true, isNextAction);
            } else if (view instanceof PODWidget) {
                Log.i("FormEntryTabletActivity", "changeSelectedWidget do nothing due to PODWidget");
            } else {
                view.setSelected(true);
            }

            // mCurrentView still holds the old view here. It is replaced only at the end, after the
            // old view has been deselected and its popup closed.
            View lastSelected = mCurrentView;
            if (lastSelected != null) {
                if (lastSelected instanceof TabletQuestionView) {
                    TabletQuestionView tabletQuestionViewLast = (TabletQuestionView) lastSelected;
                    tabletQuestionViewLast.updateSelectedTextColor(false, isNextAction);
                } else {
                    lastSelected.setSelected(false);
                }

                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("changeSelectedWidget lastSelected: "),
                        mCurrentView, "FormEntryTabletActivity");

                // A date-time or lookup popup left open on the previously selected view is closed
                // when selection moves away.
                if (mCurrentView instanceof QuestionView) {
                    QuestionView qv = (QuestionView) mCurrentView;
                    if (qv.getWidgetClass() instanceof TableDateTimeWidget) {
                        TableDateTimeWidget wData = (TableDateTimeWidget) qv.getWidgetClass();
                        Log.i("FormEntryTabletActivity", "changeSelectedWidget datetime dismissPopup");
                        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("dismissPopup isShowPopup:"),
                                wData.popupShowing, "TableDateTimeWidget");
                        if (wData.popupShowing) {
                            BasePopup popup = wData.popupController;
                            if (popup != null) {
                                popup.dismissPopup();
                            }
                        }
                    } else if (qv.getWidgetClass() instanceof LookupWidget) {
                        doFormsAutoCompleteTextView auto = (doFormsAutoCompleteTextView) ((LookupWidget) qv.getWidgetClass()).findFocus();
                        Log.i("FormEntryTabletActivity", "changeSelectedWidget LookupWidget isPopupShowing:" + auto.isPopupShowing());
                        if (auto.isPopupShowing()) {
                            auto.dismissDropDown();
                            Log.i("FormEntryTabletActivity", "changeSelectedWidget autoComplete dismissDropDown");
                        }
                    }
                }
            }

            mCurrentView = view;
            mCurrentIndex = mFormEntryModel.currentIndex;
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
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("isInCollapsedSection ret ").append(ref)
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
                SynchronizationVariablesTask syncTask = new SynchronizationVariablesTask(this);
                syncTask.setLocalVariablesList(forms);
                // Refreshes the full widget once the sync task completes.
                syncTask.setListener((resultCodes, userVariables) -> showQuestionsInFullWidget());
                syncTask.execute(new Object[]{new String[0]});
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void showExitDialog() {
        updateFormView(false);
        // Scroll suppression is lifted only while the menu bar updates, then turned back on.
        setScrollSuppressed(false);
        hideMenuPopup();
        setScrollSuppressed(true);
        // Without the scalable UI, the parent's exit dialog is used and none of the dialogs below
        // are built.
        if (!getResources().getBoolean(R.bool.scalable_ui)) {
            super.showExitDialog();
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

            } else if (!isRetrievedForm() && !isReadOnlyForm()) {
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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
    public final void handleFormElementState() {
        Log.d("FormEntryTabletActivity", "handleFormElementState");
        isValueChanged = false;
        FormEntryModel pImpl = mFormEntryModel;

        // previousAnswer is only refreshed when this returns 4; otherwise it keeps its last value.
        if (pImpl.getElementType(pImpl.currentIndex) == FormEntryController.EVENT_QUESTION) {
            pImpl = mFormEntryModel;
            previousAnswer = pImpl.getQuestionPrompt(pImpl.currentIndex).getAnswerValue();
        }

        mFormEntryModel.formDef.formElmStateListener = stateListener;
        changedRepeatReferences.clear();
    }

    public final void setStripeDestinations(FormEntryPrompt prompt,
                         StripePaymentUtils.Config config,
                         LinkedHashMap values, String sessionToken) {
        Log.i("FormEntryTabletActivity", "setStripeDestinations " + prompt.index.getReference() + " values=" + values);
        FormIndex index = prompt.index;
        FormDef formDef = mFormEntryModel.formDef;
        // I0 runs first so that previousAnswer is captured and stateListener is installed before
        // any answer is written. unhandleFormElementState closes this at the end.
        handleFormElementState();
        try {
            String status = StripePaymentUtils.choosePaymentStatus(
                    (String) values.get("checkoutStatus"),
                    (String) values.get("paymentStatus"));
            // A null or empty status leaves the existing answer untouched.
            if (status != null && status.length() > 0) {
                FormEntryActivity.mFormEntryController.answerQuestion(index, new StringData(status));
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
        recalculateForm();
        showQuestionsInFullWidget();
        // This is set after I0 has reset it to false, so the Stripe update counts as a change.
        isValueChanged = true;
        setAutoStampQuestions(2);
        unhandleFormElementState();
        triggerJumpToOnSaving(true);
    }

    /** The page of the full-widget view on screen (1 is the first). */
    public int mCurrentPage = 1;
    /** GPS accuracy bounds, in metres, for location auto-stamps. */
    public double mGpsMinError;
    public double mGpsMaxError;
    /** A location auto-stamp is due for the answered question. */
    public boolean triggerLocationAutoStamp;
    /** Where the form goes after a scan returns. */
    public FormIndex jumpAfterScanIndex;
    /** The question whose action is running the auto-stamp. */
    public TreeReference currentActionAutoStampQuestion;
    /** Geopoint questions changed since the last save. */
    public final Vector changedGeoPointRefs = new Vector();
    /** Retrieve and auto-run questions waiting to run. */
    public final Vector pendingAutoRunRefs = new Vector();
    /** The score card row being answered. */
    public ScoreCardView currentScoreCardView;
    /** A save of the form is running. */
    public boolean saving;
    /** A skip rule jumped during the current pass. */
    public boolean autoSkipped;

    /** The store whose facings tables are loaded. */
    public String storeId = "";
    /** The action of the pressed action button (6, 9, 13 ...) and its element settings. */
    public int pendingAction;
    public boolean sendFormDirectly;
    public boolean checkForUpdates;
    /** A skip jump happened while saving. */
    public boolean jumpTriggered;
    /** The repeat group to return to after a save, or null. */
    public String repeatGroupLabelToCurrentForm;
    /** Runs once when the current save completes. */
    public Runnable mRunnableOnSavingComplete;

    /** True while a print job of printQueue runs. */
    public boolean printJobRunning;

    /**
     * Queues a print job. Jobs run one at a time, each on its own thread, and each starts the next
     * through PrintCallback.printNext. A null job only resumes the queue (after the Bluetooth
     * permissions were granted). Printing waits for those permissions where Android asks for them.
     */
    public final void processPrint(PrintCallback job) {
        PrintCallback next = null;
        synchronized (printQueue) {
            if (job != null) {
                printQueue.add(job);
            }
            if (printJobRunning || printQueue.isEmpty()) {
                return;
            }
            if (((PrintCallback) printQueue.get(0)).usesBluetooth() && !checkBluetoothPermissions()) {
                // onRequestPermissionsResult calls processPrint(null) once they are granted.
                Log.i("FormEntryTabletActivity", "processPrint waits for the Bluetooth permissions");
                return;
            }
            printJobRunning = true;
            next = (PrintCallback) printQueue.remove(0);
        }
        Log.i("FormEntryTabletActivity", "processPrint start " + next);
        new Thread(next, "PrintJob").start();
    }

    /** The running print job is over; the next queued one starts. */
    final void printJobFinished() {
        synchronized (printQueue) {
            printJobRunning = false;
        }
        processPrint(null);
    }

    public final boolean checkBluetoothPermissions() {
        boolean ret = false;
        // Both permissions must be granted for ret to be
        // true.
        if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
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

        android.device.StringHelpers.logInfoValueLast("checkBluetoothPermissions ret:", "FormEntryTabletActivity", result);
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

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("isInHiddenByFilterSection ref ").append(ref)
                .append(" of ").append(result).append(", ret:"), ret, "FormEntryTabletActivity");
        return ret;
    }

    public final void toggleMenuBarIcon() {
        // The header is only adjusted when AppConstants.checkEnabled is on and a0 is false.
        if (AppConstants.checkEnabled) {
            Button selectedLanguageButton = (Button) findViewById(R.id.header_button);
            if (!mbSingleWidget) {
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
                        if (isReadOnlyForm()) {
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
    public final void reNewForm() {
        Log.i("FormEntryTabletActivity", "reNewForm");
        reviewStatus = null;
        questionWidgetCache.clear();
        groupWidgetCache.clear();
        answerMap.clear();
        pageIndexes.clear();
        fixedTableViews.clear();
        elementMap.clear();
        // The page counter restarts at 1 and all caches are emptied before super.J1 runs.
        mCurrentPage = 1;
        cleanUpFullWidgetViews();
        ((LinearLayout) findViewById(R.id.full_widget_container)).removeAllViews();
        if (mbSingleWidget) {
            toggleSingleOrFullWidget(false, false);
        }
        menuBarMode = MenuBarMode.OFF;
        findViewById(R.id.form_view_footer_container).setVisibility(View.GONE);
        ((QuestionNavigation) findViewById(R.id.question_navigation)).setVisibility(View.GONE);
        super.reNewForm();
    }

    @Override
    public final void viewForm(boolean refresh) {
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
        if (mbSingleWidget) {
            keyboardShowing = keyboardShown;
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueLast("isKeyBoardShowing ret: ", "FormEntryTabletActivity", keyboardShown);
        return keyboardShown;
    }
    public final Vector changedTreeElements = new Vector<>();

	public final Vector pendingIndexes = new Vector();
    public boolean formReady;


public final void toggleSingleOrFullWidget(boolean singleWidget, boolean bSkipSaving) {
	if (!bSkipSaving) {
		saveScoreCardComment(false);
		saveCurrentFocusAnswer(false);
	}
	// In single mode the single-widget containers are shown and the first bottom menu is hidden;
	// in full mode it is the reverse.
	int oppo = singleWidget ? View.GONE : View.VISIBLE;
	int bingo = singleWidget ? View.VISIBLE : View.GONE;
	FormIndex idxToRemove = null;
	// Leaving single mode detaches B and cleans up its widget; B's form index is kept so the
	// controller can be moved back there after a page-break return.
	if (!singleWidget && mCurrentView != null) {
		((RelativeLayout) findViewById(R.id.rl)).removeView(mCurrentView);
		if (mCurrentView instanceof org.raltalor.collect.android.views.QuestionView) {
			FormWidget qw = ((org.raltalor.collect.android.views.QuestionView) mCurrentView).getWidgetClass();
			if (qw instanceof org.raltalor.collect.android.widgets.ImageWidget){
				((org.raltalor.collect.android.widgets.ImageWidget) qw).cleanUp();
			}
			idxToRemove = ((org.raltalor.collect.android.views.QuestionView) mCurrentView).getFormIndex();
		}
		mCurrentView = null;
	}

	findViewById(R.id.bottom_menu_container1).setVisibility(oppo);
	findViewById(R.id.single_widget_container).setVisibility(bingo);
	findViewById(R.id.bottom_menu_container2).setVisibility(bingo);
	findViewById(R.id.bottom_menu_container3).setVisibility(bingo);
	findViewById(R.id.bottom_menu_container4).setVisibility(bingo);

	FormEntryBottomMenu fixedMenu = (FormEntryBottomMenu) popupWindow.getContentView().findViewById(R.id.bottom_menu_container_popup);
	View menu1 = fixedMenu.findViewById(R.id.bottom_menu_container1);
	View menu2 = fixedMenu.findViewById(R.id.bottom_menu_container2);
	View menu3 = fixedMenu.findViewById(R.id.bottom_menu_container3);
	View menu4 = fixedMenu.findViewById(R.id.bottom_menu_container4);
	menu1.setVisibility(oppo);
	menu2.setVisibility(bingo);
	menu3.setVisibility(View.GONE);
	menu4.setVisibility(View.GONE);

	// Computed before a0 is overwritten, so later steps can run only when the mode actually flips.
	boolean bChanged = (this.mbSingleWidget != singleWidget);
	this.mbSingleWidget = singleWidget;

	updateTitleText();

	Log.i("FormEntryTabletActivity", "toggleSingleOrFullWidget singleWidget==View.VISIBLE: " + (bingo == View.VISIBLE) + ", bChanged: " + bChanged);
	if (bingo == View.VISIBLE) {
		findViewById(R.id.required_title).setVisibility(View.GONE);
		LinearLayout view = (LinearLayout) findViewById(R.id.full_widget_container);
		
		// Entering single mode drops every full-page cache, so the full page is rebuilt from
		// scratch on return; cleanUpFullWidgetViews must run before removeAllViews because it
		// walks the container's children.
		questionWidgetCache.clear();
		groupWidgetCache.clear();
		answerMap.clear();
		pageIndexes.clear();
		fixedTableViews.clear();
		elementMap.clear();
		cleanUpFullWidgetViews();
		currentScoreCardView = null;
		view.removeAllViews();
	} else {
		findViewById(R.id.required_title).setVisibility(View.VISIBLE);
		if (mFormEntryModel != null) {
			FormIndex idx = mFormEntryModel.currentIndex;
			// Only a real question qualifies here, never the beginning or end marker.
			if (mFormEntryModel.formDef.getChild(idx) instanceof QuestionDef && !idx.isBeginningOfFormIndex() && !idx.isEndOfFormIndex()) {
				// 17: page-break question
				if (bChanged && mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex).mTreeElement.dataType == 17) {
					Log.i("FormEntryTabletActivity", "toggleSingleOrFullWidget Go back FormView due to auto return at page-break");
					updatePageIndex();
					showQuestionsInFullWidget();
					if (idxToRemove != null) {
						FormEntryActivity.mFormEntryController.jumpToIndex(idxToRemove);
						// The controller is first set to the detached widget's index, then jumped
						// to x.b, so the full page ends on the current question.
						jumpToIndexWithFlag(mFormEntryModel.currentIndex, 1000, false);
					}
				}
			}
		}
	}
	
	// Container 3 stays hidden in both modes, overriding the earlier setVisibility(bingo).
	findViewById(R.id.bottom_menu_container3).setVisibility(View.GONE);
	View fixedMenuControl = (RelativeLayout) findViewById(R.id.bottom_menu_controlling_container);
	View floatMenuControl = (RelativeLayout) bottomMenuView.findViewById(R.id.bottom_menu_controlling_container);

	if (fixedMenuControl != null) {
		if (singleWidget) {
			fixedMenuControl.setVisibility(View.GONE);
			floatMenuControl.setVisibility(View.GONE);
			FormEntryBottomMenu menu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
			menu.setVisibility(View.GONE);
			adjustBottomMenuControls(findViewById(android.R.id.content), menu);
			menu = (FormEntryBottomMenu) bottomMenuView.findViewById(R.id.bottom_menu_container_popup);
			menu.setVisibility(View.GONE);
			adjustBottomMenuControls(bottomMenuView, menu);
			bottomMenuView.findViewById(R.id.form_view_footer_container).setVisibility(View.GONE);
			findViewById(R.id.form_view_footer_container).setVisibility(View.GONE);
			menuBarMode = MenuBarMode.OFF;
			((QuestionNavigation) findViewById(R.id.question_navigation)).setVisibility(View.VISIBLE);
		} else {
			fixedMenuControl.setVisibility(View.VISIBLE);
			if (bChanged && mFormEntryModel != null) {
				FormEntryBottomMenu menu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
				menu.setVisibility(View.GONE);
				adjustBottomMenuControls(findViewById(android.R.id.content), menu);
				findViewById(R.id.form_view_footer_container).setVisibility(View.VISIBLE);
				menuBarMode = MenuBarMode.ON;
			}
		}
	}

	toggleMenuBarIcon();

	Log.i("FormEntryTabletActivity", "toggleSingleOrFullWidget END");
}

	/**
	 * Decides what to keep for the record at path g. Pending modify, status or gps records are
	 * left untouched. Recalled records, records flagged by H0_3 and temp_invisible records have
	 * their folder deleted, but only when R(g) succeeds. Other stored records are kept. When there
	 * is no row for g, the record's MediaStore images and its folder are deleted.
	 */
	public final void cleanUpTempForm(){
		org.raltalor.collect.android.database.FileDbAdapter fileDbAdapter = new org.raltalor.collect.android.database.FileDbAdapter(this);
		fileDbAdapter.open();
		try {
			Cursor fileDetails = fileDbAdapter.queryFileDetails(instancePath, null);
			try {
				if (null != fileDetails && fileDetails.getCount() > 0) {
					String status = fileDetails.getString(fileDetails
							.getColumnIndex("status"));
					String type = fileDetails.getString(fileDetails.getColumnIndex("type"));
					if ("pending_modify".equals(type) || "pending_send_status".equals(type)
						|| "pending_send_gps".equals(type)) {
						Log.i("FormEntryTabletActivity", "cleanUpTempForm do nothing due to type: " + type);
					} else {
						Log.i("FormEntryTabletActivity", "cleanUpTempForm: Remove from review if no changes are saved. mIsRemoveFromReview: " + (reviewStatus != null && !reviewStatus.equals("")));
						if ((status != null && status.equals("dispatch_recalled")) || (reviewStatus != null && !reviewStatus.equals(""))
								|| "temp_invisible".equals(type)) {
							if (fileDbAdapter.deleteFileByPath(instancePath)) {
								// The folder is g up to and including the last '/'. For example
								// "/forms/r1/a.xml" gives "/forms/r1/". If g has no '/', cutOff is
								// 0 and the path is empty.
								int cutOff = instancePath.lastIndexOf("/") + 1;
								String path = instancePath.substring(0, cutOff);

								org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(path);
								FormEntryActivity.deleteTempForm(path);
							}
							Log.i("FormEntryTabletActivity", "cleanUpTempForm delete recalled-record: " + instancePath + ", succ:" + instancePath);
						} else {
							org.raltalor.collect.android.tasks.FormLoaderTask.importData(instancePath, FormEntryActivity.mFormEntryController);
							recalculateForm();
							Log.i("FormEntryTabletActivity", "prevously saved");
						}
					}
				} else {//delete it
					int cutOff = instancePath.lastIndexOf("/") + 1;
					String path = instancePath.substring(0, cutOff);
					int rc = 0;
					try {
						String[] projection = {MediaStore.Images.Media._ID};
						// Single quotes are doubled to keep the SQL literal intact; the
						// surrounding '%' matches any image whose stored path contains the folder.
						Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + " like '%" + path.replace("'", "''") + "%'", null, null);
						try {
							if (cur.getCount() > 0) {
								while (cur.moveToNext()) {
									String id = cur.getString(cur.getColumnIndex(MediaStore.Images.Media._ID));
									Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
									Log.i("FormEntryTabletActivity", "attempting to delete unused image: " + uri);
									rc += getContentResolver().delete(uri, null, null);
								}
							}
						} finally {
							cur.close();
						}

						Log.i("FormEntryTabletActivity", "Deleted " + rc + " images from content provider");
					} catch (Exception e) {
						e.printStackTrace();
					}
					org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(path);
					FormEntryActivity.deleteTempForm(path);
				}
			} finally {
				if (fileDetails != null && !fileDetails.isClosed()) {
					fileDetails.close();
				}
			}
		} finally {
			// Runs on every exit after Q1(), including when the cursor handling throws.
			fileDbAdapter.close2();
		}
	}
	
	/**
	 * Walks backward from the end of the form over elements listed in changedTreeElements. It
	 * stops at the first relevant question whose prompt reports Y0() and may run its skip logic.
	 * If none is found, the original index is restored and the page is optionally refreshed. The
	 * early returns leave the change list uncleared.
	 */
	public final void triggerJumpToOnSaving(boolean refresh){
		Vector changed = this.changedTreeElements;
		Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving changedTreeElements.size():" + changed.size() + ":" + Arrays.toString(changed.toArray()));
		FormEntryController controller = FormEntryActivity.mFormEntryController;
		if (controller == null) {
			Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving Exited due to mFormEntryController == null");
			return;
		}
		FormEntryModel model = controller.model;
		if (saving) {
			Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving return due to saving");
			return;
		}
		FormIndex bak = model.currentIndex;
		FormDef formDef = model.formDef;
		// Starting at the end-of-form index lets the backward walk cover every element.
		controller.jumpToIndex(FormIndex.createEndOfFormIndex());
		FormIndex ref = model.currentIndex;
		boolean bFound = false;
		try {
			do {
				ref = formDef.decrementIndexByCondition(ref, (indexes, multiplicities, elements, form) -> {
					if (changedTreeElements.size() == 0) {
						return false;
					}
					FormIndex curIndex = form.buildIndex(indexes, multiplicities, elements);
					return changedTreeElements.contains(curIndex.getReference());
				});
				if (model.getElementType(ref) == FormEntryController.EVENT_QUESTION) {
					final FormEntryPrompt formEntryPrompt = FormEntryActivity.mFormEntryController.model.getQuestionPrompt(ref);
					if (FormEntryActivity.mFormEntryController.model.isIndexRelevant(ref)
							&& formEntryPrompt.isSkipable()) {
						FormEntryActivity.mFormEntryController.jumpToIndex(ref);
						// B1 is read again after the skip block rather than assumed true, so
						// anything that clears it in between keeps the loop going.
						autoSkipped = true;

						if (isAllowSkip()) {
							setScrollSuppressed(false);
							// Captured before skipping; a skip never runs while a click is being
							// handled.
							boolean bRunSkip = !clickInProgress;
							if (!saving) {
								FormIndex curIdx = null;
								if (isQuestion()) {
									curIdx = model.getQuestionPrompt(model.currentIndex).index;
								}
								FormIndex skipIdx = getIndexForSkip(formEntryPrompt);

								Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving AFTER 100 milisecs, bSaving: " + saving + ", skipIdx: " + (skipIdx == null ? "null" : skipIdx.getReference()) + ", currentIdx: " + (curIdx == null ? "null" : curIdx.getReference()) + ", bRunSkip: " + bRunSkip);
								// curIdx stays null when isQuestion() is false, so any non-null skip target
								// then counts as different.
								if (bRunSkip && (skipIdx != null && !skipIdx.equals(curIdx))) {
									FormEntryActivity.mFormEntryController.jumpToIndex(formEntryPrompt.index);
									startDetectANR(defaultPage);
									processSkipAction(formEntryPrompt);
									cancelANRToast();
									stopDetectANR();
								}
							}
							setScrollSuppressed(true);
						}
						if (autoSkipped) {
							bFound = true;
							break;
						}
					}
				}
			} while (ref.isInForm());
		} catch (OutOfMemoryError e) {
			Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving OutOfMemoryError");
		} catch (StackOverflowError soe) {
			soe.printStackTrace();
			Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		formDef.countElementChanged(formDef.getInstance().getRoot(), new Vector<TreeElement>());
		changed.clear();
		
		autoSkipped = false;

		Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving bak ref:" + (bak == null ? "null" : bak.getReference())
				+ ", cur ref:" + (model.currentIndex == null ? "null" : model.currentIndex.getReference())
				+ ", bFound:" + bFound + ", bRefresh:" + refresh);
		// With no match, the controller goes back to its starting index. A refresh either
		// re-renders the page or re-jumps, unless B already shows that index.
		if (!bFound) {
			FormEntryActivity.mFormEntryController.jumpToIndex(bak);
			if (refresh) {
				if(!isFormIndexInCurrentPage(model.currentIndex)) {
					ensureCurrentPage();
				}else if(mCurrentView instanceof org.raltalor.collect.android.views.QuestionView) {
					if(!bak.equals( ((org.raltalor.collect.android.views.QuestionView) mCurrentView).getFormIndex())) {
						jumpToIndexWithFlag(model.currentIndex, 10, true);
					}
				}else {
					jumpToIndexWithFlag(model.currentIndex, 10, true);
				}
			}
		}
		Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving end at:" + model.currentIndex);
	}
	

	/**
	 * Check if the Section is empty
	 * Scenario: all question under Section is not answered
	 * @param bakIndex 

	 * @return
	 */
	public final boolean isLastSectionNotEmpty(FormIndex bakIndex) {
		Log.i("FormEntryTabletActivity", "isLastSectionNotEmpty searchIndex , group name: "
				+ getChildElementName(bakIndex));

		FormIndex fi = bakIndex;
		boolean bNotEmpty = false;
		try {
			for (;;) {
				fi = mFormEntryModel.formDef.decrementIndex(fi);
				Log.i("FormEntryTabletActivity", "isLastSectionNotEmpty fi , group name: "
						+ getChildElementName(fi));
				if (FormEntryActivity.mFormEntryController.model.getElementType(fi) == FormEntryController.EVENT_QUESTION) {
					final FormEntryPrompt formEntryPrompt = FormEntryActivity.mFormEntryController.model
							.getQuestionPrompt(fi);

					if (formEntryPrompt.getAnswerValue() != null
							&& FormEntryActivity.mFormEntryController.model
									.isIndexRelevant(fi)
							) {
						if (formEntryPrompt.getAnswerValue() instanceof EmailReportData
								&& ((EmailReportData) formEntryPrompt
										.getAnswerValue()).isNull()) {
							Log.i("FormEntryTabletActivity", "isLastSectionNotEmpty EmailReportData isNull ");
						} else {
							Log.i("FormEntryTabletActivity", "isLastSectionNotEmpty value: "
									+ formEntryPrompt.getAnswerText());
							bNotEmpty = true;
							break;
						}
					}
				}
				if (!fi.isInForm() || getChildElementName(fi) == getChildElementName(bakIndex)) {
					break;
				}
			}
		} catch (OutOfMemoryError e) {
			Log.i("FormEntryTabletActivity", "isLastSectionNotEmpty OutOfMemoryError");
		} catch (StackOverflowError soe) {
			soe.printStackTrace();
			Log.i("FormEntryTabletActivity", "isLastSectionNotEmpty StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("FormEntryTabletActivity", "isLastSectionNotEmpty ret: " + bNotEmpty);

		return bNotEmpty;
	}
	
	/**
	 * Precondition: B0 is at least 1 and within C0. Stamps the page's page-break question with the
	 * current time and then restores the controller's index.
	 */
	public final void triggerAutoStampOnFirstDisplay() {
		FormIndex bakidx = mFormEntryModel.currentIndex;
		// The page list is built on demand when it is empty (the form has just loaded).
		if (pageIndexes.size() == 0) {
			computeAllBreakPageQuestions(FormEntryActivity.mFormEntryController);
		}
		final FormIndex idx = (FormIndex) pageIndexes.get(mCurrentPage - 1);
		Log.i("FormEntryTabletActivity", "triggerAutoStampWhenPageIsDisplayFirstTime page ref: " + idx);

		FormEntryActivity.mFormEntryController.jumpToIndex(idx);
		handleFormElementState();

		if (idx.isBeginningOfFormIndex()) {
			// it's beginning, discard
			Log.i("FormEntryTabletActivity", "triggerAutoStampWhenPageIsDisplayFirstTime BEGINNING page break!!");
		} else if (idx.getReference() != null) {
			// dataType 17 marks a page-break question; any other type here is treated as a
			// sub-page break and is not stamped.
			if (mFormEntryModel.formDef.getInstance().resolveReference(idx.getReference()).dataType != 17) {
				Log.i("FormEntryTabletActivity", "triggerAutoStampWhenPageIsDisplayFirstTime sub-pagebreak!!");
			} else {
				// The stamp is the milliseconds since the epoch written as a decimal string.
				FormEntryActivity.mFormEntryController.answerQuestion(idx, new StringData(String.valueOf(new Date().getTime())));
			}
		}
		unhandleFormElementState();

		// Per the existing comment above, 4 is the question event code.
		setAutoStampQuestions(4);
		
		if (isValueChanged) {
			// just refresh
			showQuestionsInFullWidget();
		}
		FormEntryActivity.mFormEntryController.jumpToIndex(bakidx);
	}

	/**
	 * Rebuilds the full page. Caches are cleared and child views cleaned before they are removed,
	 * then the page is shown again.
	 */
	@Override
	public final void refreshLayout() {
		LinearLayout view = (LinearLayout) findViewById(R.id.full_widget_container);

		questionWidgetCache.clear();
		groupWidgetCache.clear();
		fixedTableViews.clear();
		elementMap.clear();
		answerMap.clear();
		pageIndexes.clear();
		cleanUpFullWidgetViews();
		view.removeAllViews();
		showQuestionsInFullWidget();
	}
	
	public final void cleanUpFullWidgetViews() {
		LinearLayout view = (LinearLayout) findViewById(R.id.full_widget_container);
		View child = null;
		for (int i = 0; i < view.getChildCount(); i++) {
			child = view.getChildAt(i);
			if (child instanceof TabletQuestionView) {
				TabletQuestionView tv = (TabletQuestionView) child;
				if (tv.widgetContainer != null) {
					((com.renvorio.doforms.android.widgets.AnswerWidget) tv.widgetContainer).cleanUp();
				}
				if (tv.auxWidget != null) {
					((AnswerWidget) tv.auxWidget).cleanUp();
				}
				if (AppConstants.isRelease) {
					// The prompt is detached only in release builds.
					tv.setFormEntryPrompt(null);
				}
			}

			if (child instanceof FixedTableQuesionView) {
				((FixedTableQuesionView) child).cleanUpChildren();
			}
		}
		

		((LinearLayout) findViewById(R.id.score_view_container)).removeView(scoreView);
	}
	
	/**
	 * Returns true only when the section uses a checklist and its condition evaluates to something
	 * other than Boolean true. Evaluation errors count as not hidden.
	 */
	public final boolean isSectionHiddenByFilter(FormIndex searchIndex) {

		String condition = null;

		TreeElement initialElement = mFormEntryModel.getElement(searchIndex).toEntryPrompt().mTreeElement;
		if (!initialElement.bUseCheckList) {
			return false;
		}
		condition = initialElement.getChecklistCond();
		if (initialElement.isShowAllWhenQuesBlank()) {
			if (!StringUtils.isNullOrEmpty(condition)) {

				// With show-all-when-blank set, the outer characters are stripped and the
				// condition is split on "and". Each "a=b" term whose b contains "/data" is widened
				// so a blank answer passes. For example "(/data/a=/data/b)" becomes
				// "(isEmpty(/data/b) or /data/a=/data/b)".
				String cond = condition.substring(1,
						condition.length() - 1);
				String newCond = "";
				String[] arr = cond.split("and");
				for (final String tmp : arr) {

					if (!tmp.contains("=")) {
						newCond = newCond + (newCond.equals("") ? "" : " and ")
								+ tmp;
						continue;
					}
					final String[] condLy = tmp.split("=");

					if (condLy[1].contains("/data")) {
						newCond = newCond + (newCond.equals("") ? "" : " and ")
								+ "(isEmpty(" + condLy[1] + ") or " + tmp + ")";
					} else {
						newCond = newCond + (newCond.equals("") ? "" : " and ")
								+ tmp;

					}
				}
				Log.i("FormEntryTabletActivity", "isSectionHiddenByFilter newCond:" + newCond);
				if (!newCond.equals("")) {
					condition = newCond;
				}
			}
		}

		boolean bHidden;
		if (initialElement.bUseCheckList && condition != null
				&& !"".equals(condition)) {
			Log.i("FormEntryTabletActivity", "isSectionHiddenByFilter condition:" + condition);
			try {

				final XPathConditional con = new XPathConditional(condition);
				FormDef formDef = mFormEntryModel.formDef;
				EvaluationContext ec = new EvaluationContext(
						formDef.exprEvalContext, searchIndex.getReference());
				// Evaluated as a constraint with an empty candidate value.
				ec.isConstraint = true;
				ec.candidateValue = new StringData("");
				Object ob = con.evalRaw(formDef.getInstance(), ec);
				bHidden = !(ob instanceof Boolean && (Boolean) ob);
			} catch (final Exception e) {
				e.printStackTrace();
				bHidden = false;
			}
		} else {
			bHidden = false;
		}

		Log.i("FormEntryTabletActivity", "isSectionHiddenByFilter ret:" + bHidden + ", ref:" + searchIndex);

		return bHidden;
	}

    public final ArrayList<FormIndex> questionIndexes = new ArrayList<FormIndex>();
    public final ArrayList<View> questionViews = new ArrayList<View>();

    /**
     * Walks forward from searchIndex. It deletes the repeat instances it meets and clears every
     * question answer, until it reaches the new-repeat prompt for the same group. It then moves
     * the controller to the index just before that prompt. Errors are only logged, and ret is used
     * only for logging.
     */
    public final void clearLastSectionData(FormIndex searchIndex) {
        Log.i("FormEntryTabletActivity", "clearAllDataOfLastSection searchIndex " + searchIndex.getReference()
                + ", group name: " + this.getChildElementName(searchIndex));
        FormIndex f0 = searchIndex;
        FormIndex ret = null;

        try {
            while (true) {
                f0 = this.mFormEntryModel.formDef.incrementIndex(f0);
                // prompt for a new repeat of the same group
                if (this.mFormEntryModel.getElementType(f0) == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                        && this.getChildElementName(f0).equals(this.getChildElementName(searchIndex))) {
                    Log.i("FormEntryTabletActivity", "clearAllDataOfLastSection EVENT_PROMPT_NEW_REPEAT ");
                    FormIndex previous = this.mFormEntryModel.formDef.decrementIndex(f0);
                    FormEntryActivity.mFormEntryController.jumpToIndex(previous);
                    ret = previous;
                    break;
                }

                if (this.mFormEntryModel.getElementType(f0) == FormEntryController.EVENT_REPEAT) {
                    int i = this.mFormEntryModel.getElement(f0).index.getElementMultiplicity();
                    Log.i("FormEntryTabletActivity", "clearAllDataOfLastSection EVENT_REPEAT: " + f0.getReference()
                            + ", canCreateModelIfNecessary" + this.mFormEntryModel.canCreateModel(f0) + ", mutiplicity:" + i);
                    // A repeat with multiplicity above zero is deleted. One with multiplicity zero
                    // is deleted only when a(f0) is false.
                    if (i > 0 || i == 0 && !this.mFormEntryModel.canCreateModel(f0)) {
                        Log.i("FormEntryTabletActivity",
                                "clearAllDataOfLastSection EVENT_REPEAT: delete sub section" + f0.getReference());
                        FormEntryActivity.mFormEntryController.deleteRepeat(f0);
                        // Stepping back after deleting the repeat makes the next increment land on
                        // the item that moved into the deleted slot, so that item is not skipped.
                        f0 = this.mFormEntryModel.formDef.decrementIndex(f0);
                    }
                } else if (this.mFormEntryModel.getElementType(f0) == FormEntryController.EVENT_QUESTION) {
                    Log.i("FormEntryTabletActivity",
                            "clearAllDataOfLastSection EVENT_QUESTION: " + this.mFormEntryModel.getQuestionPrompt(f0).getDataName());
                    FormEntryActivity.mFormEntryController.answerQuestion(f0, null);
                }

                // If no new-repeat prompt of the same group is found before the end of the form,
                // the controller position is not reset and ret stays null.
                if (!f0.isInForm()) {
                    break;
                }
            }
        } catch (OutOfMemoryError e) {
            Log.i("FormEntryTabletActivity", "clearAllDataOfLastSection OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormEntryTabletActivity", "clearAllDataOfLastSection StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("FormEntryTabletActivity", "clearAllDataOfLastSection ret: " + ret);
    }

    /**
     * exportPending is reset and then returned as the result. The walk stops as soon as it becomes
     * true, when the index leaves the form, or when it leaves the subtree of searchIndex. After an
     * error the value reached so far is returned.
     */
    public final boolean isSectionNotEmpty(FormIndex searchIndex) {
        this.exportPending = false;

        try {
            SectionAnsweredCondition filter = new SectionAnsweredCondition(this, searchIndex);
            FormIndex f0 = searchIndex;
            do {
                f0 = this.mFormEntryModel.formDef.incrementIndexByCondition(f0, filter);
            } while (!this.exportPending && f0.isInForm()
                    && searchIndex.getReference().isParentOf(f0.getReference(), false));
        } catch (OutOfMemoryError var5) {
            Log.i("FormEntryTabletActivity", "isSectionNotEmpty OutOfMemoryError");
        } catch (StackOverflowError var6) {
            var6.printStackTrace();
            Log.i("FormEntryTabletActivity", "isSectionNotEmpty StackOverflowError");
        } catch (Exception var7) {
            var7.printStackTrace();
        }

        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("isSectionNotEmpty searchIndex ")
                .append(searchIndex.getReference()).append(", ret:"), this.exportPending, "FormEntryTabletActivity");
        return this.exportPending;
    }

    /**
     * Returns false while validation is blocked. If no current view is set, it is first looked up
     * in the widget container by the current index.
     */
    public final boolean validateCurrentAnswer() {
        Log.i("FormEntryTabletActivity", "validateCurrentAnswerInFV START bMarkComplete:false");
        boolean ret;
        if (!this.isSkipRunning) {
            FormIndex i = this.mFormEntryModel.currentIndex;
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("validateCurrentAnswerInFV currIdx: ")
                    .append(i.getReference()).append(", mCurrentView:"), this.mCurrentView, "FormEntryTabletActivity");
            if (this.mCurrentView == null) {
                doFormsLinearLayout doFormsLinearLayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
                View currFocus = this.traverseQuestionWidget(doFormsLinearLayout, i);
                if (currFocus instanceof AnswerWidget) {
                    this.mCurrentView = ((AnswerWidget) currFocus).getQuesionView();
                } else if (currFocus instanceof ScoreCardView) {
                    this.currentScoreCardView = (ScoreCardView) currFocus;
                }

                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("validateCurrentAnswerInFV currFocus: ")
                        .append(currFocus).append(", reset currentScoreCardView:").append(this.currentScoreCardView)
                        .append(", reset mCurrentView:"), this.mCurrentView, "FormEntryTabletActivity");
            }

            // When the lookup finds a score card rather than an answer widget, mCurrentView stays
            // null and the answer counts as valid without being checked.
            if (this.mCurrentView != null) {
                ret = this.validateCurrentView();
            } else {
                ret = true;
            }
        } else {
            ret = false;
        }

        android.device.StringHelpers.logInfoValueLast("validateCurrentAnswerInFV END ret:", "FormEntryTabletActivity", ret);
        return ret;
    }

    /**
     * Acts only when the focus is on a text field, a number picker or an answer widget. Any other
     * focus is left unchanged.
     */
    public final void clearFocusAndHideKeyboard(boolean bClearFocus, boolean bHideKeyboard) {
        doFormsLinearLayout doFormsLinearLayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
        View currFocus = doFormsLinearLayout.getCurrentFocus();
        Log.d("FormEntryTabletActivity", "clearFocusAndHideKeyboard bHideKeyboard: " + bHideKeyboard
                + ", bClearFocus: " + bClearFocus + ", currFocus:" + currFocus);
        // The platform NumberPicker is matched by class name because it is a different class from
        // the imported NumberPicker, so instanceof would not catch it.
        if (currFocus instanceof EditText || currFocus instanceof NumberPicker
                || currFocus != null && currFocus.getClass().getName().equals("android.widget.NumberPicker")
                || currFocus instanceof AnswerWidget) {
            if (bHideKeyboard) {
                Log.d("FormEntryTabletActivity", "clearFocusAndHideKeyboard hide keyboard: " + currFocus);
                this.hideTemporarilyBottomBar();
                ((InputMethodManager) this.getSystemService("input_method")).hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
            }

            if (bClearFocus) {
                Log.d("FormEntryTabletActivity", "clearFocusAndHideKeyboard clear focus: " + currFocus);
                // The listener is detached while the container takes focus, so that moving focus
                // does not fire focusChangeListener. It is then reattached.
                doFormsLinearLayout.setOnFocusChangeListener(null);
                doFormsLinearLayout.requestFocus();
                doFormsLinearLayout.setOnFocusChangeListener(this.focusChangeListener);
            }
        }
    }

    /**
     * The key joins elements 0 and 4 with "|". For {"a", _, _, _, "b"} it is "a|b". The array
     * needs at least five elements, or this throws ArrayIndexOutOfBoundsException.
     */
    public final boolean containsSkippedKey(String[] xpath) {
        return this.visitedIndexes.contains(xpath[0] + "|" + xpath[4]);
    }

    public final void viewForm() {
        Log.i("FormEntryTabletActivity", "viewForm mCurrentView: " + this.mCurrentView);
        Log.i("FormEntryTabletActivity", "lockAdjustResize");
        // The window is not resized when the soft keyboard
        // appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        this.clearBottomMenuBackgrounds();
        this.initBottomBarPopup();
        this.initNextButton();
        if (this.mCurrentView instanceof QuestionView) {
            org.elrovex.form.api.FormEntryModel model = this.mFormEntryModel;
            if (model.getElementType(model.currentIndex) == FormEntryController.EVENT_QUESTION) {
                this.clearFocusAndHideKeyboard(false, true);
            }
        }

        // clickInProgress is true only for the duration of this save.
        this.clickInProgress = true;
        this.saveCurrentAnswer(false);
        this.clickInProgress = false;
        int oldPage = this.mCurrentPage;
        this.updatePageIndex();
        StringBuilder builder = new StringBuilder("viewForm oldPage: ").append(oldPage).append(",mCurrentPage: ");
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(this.mCurrentPage, "FormEntryTabletActivity", builder);
        // The view caches belong to the page that was shown, so they are dropped only when the
        // page index changed.
        if (oldPage != this.mCurrentPage) {
            this.questionWidgetCache.clear();
            this.groupWidgetCache.clear();
            this.answerMap.clear();
            this.pageIndexes.clear();
            this.fixedTableViews.clear();
            this.elementMap.clear();
            this.cleanUpFullWidgetViews();
            LinearLayout fullWidgetContainer = (LinearLayout) this.findViewById(R.id.full_widget_container);
            fullWidgetContainer.removeAllViews();
        }

        FormIndex currIdx = this.mFormEntryModel.currentIndex;
        if (currIdx != null) {
            this.openCollapsedSectionIfNeeded(currIdx.getReference());
        }

        this.showQuestionsInFullWidget();
        this.toggleSingleOrFullWidget(false, false);
        this.clearFocusAndHideKeyboard(false, true);
        this.jumpToIndexWithFlag(this.mFormEntryModel.currentIndex, 1000, false);
        QuestionView currView = this.findViewByIndex(this.mFormEntryModel.currentIndex);
        if (this.mCurrentView == null && currView instanceof QuestionView) {
            this.mCurrentView = currView;
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("viewForm set mCurrentView:"), this.mCurrentView,
                    "FormEntryTabletActivity");
        }

        this.hideMenuPopup();
    }

    /**
     * Recursively sets visibility on group views and reports whether any descendant is visible. A
     * group is shown when it is relevant and either has a visible descendant or is a collapsed
     * repeat outside the collapsed sections.
     */
    public final boolean isVisibleChildren(FormNode root) {
        boolean foundVisible = false;

        for (int i = 0; i < root.children.size(); ++i) {
            FormNode child = root.getChild(i);
            FormIndex index = child.formIndex;
            View grid = this.findViewByIndex(index);
            if (child.children.size() > 0 && grid != null) {
                foundVisible = this.isVisibleChildren(child);
                boolean relevant;
                boolean collapsed;
                if (grid instanceof TabletRepeatQuestionView) {
                    collapsed = ((TabletRepeatQuestionView) grid).isCollapsed() && !this.isInCollapsedSection(index.getReference());
                    relevant = this.mFormEntryModel.isIndexRelevant(index);
                    Log.i("FormEntryTabletActivity", "isVisibleChildren ref: " + index.getReference()
                            + ", relevant:" + this.mFormEntryModel.isIndexRelevant(index));
                } else {
                    relevant = true;
                    collapsed = false;
                }

                if ((foundVisible || collapsed) && relevant) {
                    grid.setVisibility(View.VISIBLE);
                    // Returns at the first shown group, so later siblings are not visited.
                    return foundVisible;
                }

                grid.setVisibility(View.GONE);
                continue;
            }

            if (child.children.size() > 0 && index == null) {
                foundVisible = this.isVisibleChildren(child);
            } else if (grid == null || grid.getVisibility() != View.VISIBLE) {
                if (grid != null) {
                    continue;
                }

                if (!this.fixedTableViews.containsKey(child.name)) {
                    continue;
                }

                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("isVisibleChildren grid in repeat: "),
                        child.name, "FormEntryTabletActivity");
                View table = this.fixedTableViews.get(child.name);
                if (table == null || table.getVisibility() != View.VISIBLE) {
                    continue;
                }

                return true;
            } else {
                return true;
            }
        }

        return foundVisible;
    }

    /**
     * Deletes every repeat from the current index to the end of the form that AppUtils allows to
     * be deleted. The cleanup of each repeat's fixed table view is posted to LoadingTaskRunner,
     * and its map entry is dropped.
     */
    public final void deleteAllRepeatSections() {
        Log.i("FormEntryTabletActivity", "deleteAllRepeatSectionN");
        org.elrovex.form.api.FormEntryModel model = FormEntryActivity.mFormEntryController.model;
        FormIndex startIndex = model.currentIndex;
        FormDef formDef = model.formDef;
        FormIndex index = startIndex;

        try {
            do {
                index = formDef.incrementIndex(index);
                org.elrovex.form.api.FormEntryCaption caption = model.getElement(index);
                if (model.getElementType(index) == FormEntryController.EVENT_REPEAT) {
                    Log.i("FormEntryTabletActivity", "deleteAllRepeatSectionN " + caption.getLongText());
                    if (AppUtils.canDeleteRepeat(index, model)) {
                        Log.i("FormEntryTabletActivity", "deleteAllRepeatSectionN deleteRepeat " + caption.getLongText());
                        // fixedTableViews is keyed by the index's toString().
                        FixedTableQuesionView view = this.fixedTableViews.get(index.toString());
                        if (view != null) {
                            LoadingTaskRunner.post(new UiActionRunnable(view, 6));
                        }
                        this.fixedTableViews.remove(index.toString());
                        // Stepping back from the index returned by the delete call makes the next
                        // increment visit whatever now follows, instead of skipping it.
                        index = formDef.decrementIndex(FormEntryActivity.mFormEntryController.deleteRepeat(index));
                    }
                }
            } while (index.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("FormEntryTabletActivity", "deleteAllRepeatSectionN OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormEntryTabletActivity", "deleteAllRepeatSectionN StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try, so the controller returns to startIndex even after a failure.
        FormEntryActivity.mFormEntryController.jumpToIndex(startIndex);
    }

    public final void showPage(FormEntryActivity.AnimationType animationType, boolean repeatsTextFormat) {
        try {
            boolean isInForward;
            switch (animationType) {
                case RIGHT:
                    AnimationUtils.loadAnimation(this, R.anim.push_left_in);
                    AnimationUtils.loadAnimation(this, R.anim.push_left_out);
                    isInForward = true;
                    break;
                case LEFT:
                    AnimationUtils.loadAnimation(this, R.anim.push_right_in);
                    AnimationUtils.loadAnimation(this, R.anim.push_right_out);
                    isInForward = false;
                    break;
                default:
                    AnimationUtils.loadAnimation(this, R.anim.fade_in);
                    AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    isInForward = true;
                    break;
            }

            FormIndex actionIndex = this.currentActionPrompt != null ? this.currentActionPrompt.index : null;
            FormIndex currIdx = this.mFormEntryModel.currentIndex;
            Log.i("FormEntryTabletActivity", new StringBuilder("showPage mIndexForAction:")
                    .append(actionIndex != null ? (Object) actionIndex.getReference() : "")
                    .append(", mFormEntryModel.getFormIndex:")
                    .append(currIdx != null ? (Object) currIdx.getReference() : "").toString());
            FormIndex jumpToPageIndex;
            // A jump target is passed on only when a jump was requested and an action index is
            // set. Otherwise the delayed rebuild receives null.
            if (this.mJumpToPageRequested && actionIndex != null) {
                this.mJumpToPageRequested = false;
                jumpToPageIndex = this.mFormEntryModel.currentIndex;
                Log.i("FormEntryTabletActivity", "showPage jumpToPageIndex:" + jumpToPageIndex.getReference());
            } else {
                jumpToPageIndex = null;
            }

            this.triggerAutoStampOnFirstDisplay();
            // Scroll suppression is lifted only while focus is cleared, then set again before the
            // page is torn down.
            this.setScrollSuppressed(false);
            this.clearFocusAndHideKeyboard(true, true);
            this.setScrollSuppressed(true);
            this.questionWidgetCache.clear();
            this.groupWidgetCache.clear();
            this.answerMap.clear();
            this.pageIndexes.clear();
            this.elementMap.clear();
            this.fixedTableViews.clear();
            this.mCurrentView = null;
            HorizontalScrollView quickReturnView = (HorizontalScrollView) this.findViewById(R.id.HorizontalScrollView01);
            LinearLayout fullWidgetContainer = (LinearLayout) this.findViewById(R.id.full_widget_container);
            if (animationType != FormEntryActivity.AnimationType.FADE && AppUtils.isFlipAnimationEnabled()) {
                this.isValueChanged = true;
                FlipHandler task = new FlipHandler(this);
                Log.i("FormEntryTabletActivity", "showDialog PROCESSING_DIALOG A2");
                this.showDialog(13);
                FlipView flipView = (FlipView) this.findViewById(R.id.flip_view);
                View mainLayout = this.findViewById(R.id.form_view_container);
                flipView.startFlip(isInForward, task, mainLayout);
            }

            Log.i("FormEntryTabletActivity", "showDialog PROCESSING_DIALOG A1");
            this.startDetectANR(this.defaultPage);
            this.cleanUpFullWidgetViews();
            doFormsLinearLayout doFormsLinearLayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
            Log.i("FormEntryTabletActivity", "showPage currFocus: " + doFormsLinearLayout.getCurrentFocus());
            // isValueChanged is true only while the old views are removed.
            this.isValueChanged = true;
            Log.i("FormEntryTabletActivity", "showPage getChildCount: " + fullWidgetContainer.getChildCount());
            fullWidgetContainer.removeAllViews();
            this.isValueChanged = false;
            ScrollView widgetFullViewScrollContainer = (ScrollView) this.findViewById(R.id.widget_full_view);
            widgetFullViewScrollContainer.scrollTo(0, 0);
            // On the flip path the page is rebuilt by the task given to the flip, so the delayed
            // rebuild below is not posted.
            if (animationType != FormEntryActivity.AnimationType.FADE && AppUtils.isFlipAnimationEnabled()) {
                return;
            }

            (new Handler()).postDelayed(new ShowPageRunnable(this, jumpToPageIndex, repeatsTextFormat), 100L);
        } catch (OutOfMemoryError var10) {
            this.isValueChanged = false;
            this.findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
            var10.printStackTrace();
        } catch (StackOverflowError var11) {
            this.isValueChanged = false;
            this.findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
            var11.printStackTrace();
        } catch (Exception var12) {
            var12.printStackTrace();
            this.isValueChanged = false;
            this.findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds questionIndexes and questionViews in layout order. An entry at the same position in
     * both lists refers to the same widget.
     */
    public final void collectQuestionWidgets() {
        Log.i("FormEntryTabletActivity", "collectFVQuestionWidgetByFormIndex START");
        this.questionIndexes.clear();
        this.questionViews.clear();
        LinearLayout fullWidgetLayout = (LinearLayout) this.findViewById(R.id.full_widget_container);
        this.collectWidgetsRecursive(fullWidgetLayout);
        Log.i("FormEntryTabletActivity", "collectFVQuestionWidgetByFormIndex END size:" + this.questionIndexes.size());
    }

    /**
     * Removes every collapsed section ref equal to xpathref or an ancestor of it. Returns true if
     * any was removed.
     */
    public final boolean openCollapsedSectionIfNeeded(TreeReference xpathref) {
        ArrayList<TreeReference> refs = new ArrayList<>();
        Iterator<TreeReference> var4 = this.collapsedSectionRefs.iterator();

        TreeReference ref;
        while (var4.hasNext()) {
            ref = var4.next();
            if (ref.isParentOf(xpathref, false) || ref.equals(xpathref)) {
                refs.add(ref);
            }
        }

        // Refs are removed in a second pass because removing them while iterating
        // collapsedSectionRefs would throw ConcurrentModificationException.
        var4 = refs.iterator();

        while (var4.hasNext()) {
            ref = var4.next();
            this.collapsedSectionRefs.remove(ref);
        }

        Log.i("FormEntryTabletActivity",
                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.newBuilderAround("openCollapsedSectionIfNeed ref", " count: ", xpathref)
                        .append(refs.size()).toString());
        return refs.size() > 0;
    }

    public final boolean ensureCurrentPage() {
        this.computeAllBreakPageQuestions(FormEntryActivity.mFormEntryController);
        FormIndex currIdx = this.mFormEntryModel.currentIndex;
        boolean isJumpped = false;

        // Pages are numbered from 1. Page i holds the indexes after start i-1 and up to and
        // including start i. With starts [s0, s1, s2], an index after s0 and at or before s1 is on
        // page 1.
        for (int i = 1; i < this.pageIndexes.size(); ++i) {
            if (currIdx != null && currIdx.compareTo((FormIndex) this.pageIndexes.get(i - 1)) > 0
                    && currIdx.compareTo((FormIndex) this.pageIndexes.get(i)) <= 0) {
                if (i != this.mCurrentPage) {
                    this.mCurrentPage = i;
                    this.showPage(FormEntryActivity.AnimationType.FADE, true);
                    isJumpped = true;
                }
                break;
            }
        }

        // The beginning-of-form index never falls inside a page range above, so it is forced onto
        // page 1 here.
        if (currIdx.isBeginningOfFormIndex() && this.mCurrentPage != 1) {
            this.mCurrentPage = 1;
            this.showPage(FormEntryActivity.AnimationType.FADE, true);
            isJumpped = true;
        }

        return isJumpped;
    }

    /**
     * Depth-first. Answer widgets and score cards are treated as leaves and not descended into. A
     * thrown error ends the whole walk, keeping what was gathered.
     */
    public final void collectWidgetsRecursive(ViewGroup group) {
        try {
            for (int i = 0; i < group.getChildCount(); ++i) {
                View child = group.getChildAt(i);
                if (child instanceof AnswerWidget) {
                    AnswerWidget quesionWidget = (AnswerWidget) child;
                    if (quesionWidget.getQuesionView() != null && quesionWidget.getQuesionView().getFormIndex() != null) {
                        this.questionIndexes.add(quesionWidget.getQuesionView().getFormIndex());
                        this.questionViews.add((View) quesionWidget);
                    }
                } else if (child instanceof ScoreCardView) {
                    ScoreCardView scoreCardView = (ScoreCardView) child;
                    boolean commentMode = scoreCardView.tabletMode;
                    // Score cards are collected only when not in comment mode and when they have
                    // an index.
                    if (!commentMode) {
                        if (scoreCardView.getFormIndex() != null) {
                            this.questionIndexes.add(scoreCardView.getFormIndex());
                            this.questionViews.add(child);
                        }
                    } else if (!commentMode && scoreCardView.getCommentEditText() != null
                            && scoreCardView.getCommentEditText().getFormIndex() != null) {
                        this.questionIndexes.add(scoreCardView.getFormIndex());
                        this.questionViews.add(child);
                    }
                } else if (child instanceof ViewGroup) {
                    this.collectWidgetsRecursive((ViewGroup) child);
                }
            }
        } catch (Error var6) {
            var6.printStackTrace();
        } catch (Exception var7) {
            var7.printStackTrace();
        }
    }
	
	public boolean ignoreSaveFailure;
    /**
     * Keyed by the FormNode object itself.
     */
    public final Hashtable addNewSectionIndexes = new Hashtable();
    public boolean hasPendingRefresh = false;

	public final void printTemplate(FormEntryPrompt prompt) {
		this.processPrint(new PrintBrotherGetTemplateCallback(prompt));
	}

	/**
	 * Rebuilds the question tree for the current page, then updates pagination, the add-section
	 * link and the score view, and finally hides the progress bar.
	 */
	@Override
	public void showQuestionsInFullWidget()
	{
		AppUtils.logStackTrace("showQuestionsInFullWidget");
		final Date startTime = new Date();
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(mCurrentPage, "FormEntryTabletActivity",
				new StringBuilder("showQuestionsInFullWidget mCurrentPage: "));
		// Returning here also skips hiding the progress bar and the view cleanup at the end of the
		// method.
		if (FormEntryActivity.mFormEntryController == null)
		{
			return;
		}
		boolean createNoVisibleNode;
		try
		{
			ElapseTime refreshFacingsTable = new ElapseTime("showQuestionsInFullWidget refreshFacingsTables");
			Vector changes = new Vector();
			if (AppConstants.isRelease) {
				// The count sits inside the log argument, so it runs on every release pass and
				// fills changes, which the score count further down reuses.
				Log.i("FormEntryTabletActivity", "showQuestionsInFullWidgetNew countElementChanged AFT count:"
						+ mFormEntryModel.getFormDef().countElementChanged(mFormEntryModel.getFormDef().getInstance().getRoot(), changes) + ", changes.size:"
						+ changes.size()
						+ ", mFormIndexQuestionViewList.size:" + this.questionWidgetCache.size());
				refreshFacingsTablesNewDrf();
			} else {
				refreshFacingsTables();
			}
			refreshFacingsTable.end();
			ElapseTime createRepeatSection = new ElapseTime("showQuestionsInFullWidget createRepeatSectionN");
			org.raltalor.collect.android.tasks.FormLoaderTask formloader = new org.raltalor.collect.android.tasks.FormLoaderTask();
			formloader.setFormLoaderListener(this);
			if (!ignoreSaveFailure) {
				formloader.processForm(FormEntryActivity.mFormEntryController, false);
			} else {
				formloader.createRepeatSection(FormEntryActivity.mFormEntryController, false, true, null);
				evaluateForm(true, mFormEntryModel.getFormDef());
			}
			createRepeatSection.end();
			final FormNode rootNode = new FormNode("root");
			Hashtable<String, Boolean> rootNodeMap = new Hashtable<String, Boolean>();
			// The walk below moves the form to its beginning, so the current position is saved
			// here and put back afterwards.
			FormIndex currentIndexMap = mFormEntryModel.getCurrentIndex();
			FormEntryActivity.mFormEntryController.jumpToIndex(FormIndex
					.createBeginningOfFormIndex());
			FormIndex index = mFormEntryModel.getCurrentIndex();
			// Cleared so the break-page pass refills it from scratch on every call.
			pageIndexes.clear();
			ElapseTime getAllBreakPageQuestions = new ElapseTime("showQuestionsInFullWidget getAllBreakPageQuestions");
			if (AppConstants.isRelease) {
				computeAllBreakPageQuestions(FormEntryActivity.mFormEntryController);
			} else {
				getAllBreakPageQuestions(FormEntryActivity.mFormEntryController);
			}
			getAllBreakPageQuestions.end();
			addNewSectionIndex = null;
			this.addNewSectionIndexes.clear();
			this.optionCache.clear();
			ElapseTime collectQuestionsToCategory = new ElapseTime("showQuestionsInFullWidget collect question");
			FormNode root = rootNode;
			createNoVisibleNode = false;
			while (true)
			{
				// The index is advanced before use, so the beginning-of-form position itself is
				// never handled.
				index = mFormEntryModel.getFormDef().incrementIndex(index);
				// These bounds need B0 to be at least 1 and below C0.size(); otherwise get throws
				// and the general catch ends the build.
				if (AppConstants.isRelease) {
					// Only the questions of the current page are collected
					if (index.compareTo(pageIndexes.get(mCurrentPage - 1)) <= 0) {
						// This continue skips the end-of-form check after the switch, so leaving
						// the form has to be caught here or the loop would never end.
						if (index.isInForm()) {
							continue;
						}
						break;
					}
					if (index.compareTo(pageIndexes.get(mCurrentPage)) > 0) {
						break;
					}
				}
				final String formQuestionText = getChildElementName(index);
				org.elrovex.form.api.FormEntryCaption caption = mFormEntryModel.getElement(index);
				boolean visited;
				if ((formQuestionText != null)
						&& (rootNodeMap.get(formQuestionText) != null))
				{
					visited = rootNodeMap.get(formQuestionText)
							.booleanValue();
				}
				else
				{
					visited = false;
				}
				switch (mFormEntryModel.getElementType(index))
				{
				case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
					if (!mFormEntryModel.canCreateModel(index) || caption.getMultiplicity() != 0) {
						if ((root != null) && (visited == true)) {
							// Entering a group adds two levels, the group node and a child node
							// under it, so closing one climbs two parents; if that reaches past
							// the top, the tree root is used instead.
							root = root.parent.parent;
							if (root == null) {
								root = rootNode;
							}
							// Marking the name closed lets a later occurrence open a new group
							// instead of reusing the parent.
							rootNodeMap.put(formQuestionText,  new Boolean(false));
						}
						break;
					}
					// Only the first index inside the page range that passes these checks is kept,
					// because the null test stops any later match.
					if ((index.compareTo(pageIndexes.get(mCurrentPage - 1)) > 0
							&& index.compareTo(pageIndexes.get(mCurrentPage)) <= 0) && (addNewSectionIndex == null) && 
						mFormEntryModel.isIndexRelevant(index) && !AppUtils.isTableGroup(index, mFormEntryModel)) {
						addNewSectionIndex = index;
					}
					
					Log.i("FormEntryTabletActivity", "showQuestionsInFullWidget canCreateModelIfNecessary true");
					
					if (!this.hasPendingRefresh) {
						root.addChild(new FormNode(index.toString(), formQuestionText), createNoVisibleNode);
					} else {
						root.addChild(new FormNode(index.toString(), formQuestionText), createNoVisibleNode);
					}
					break;
				case FormEntryController.EVENT_REPEAT:
					FormNode group;
					if (!visited)
					{
						rootNodeMap.put(formQuestionText, new Boolean(true));
						group = new FormNode(index.toString(), formQuestionText);
						group.expanded = AppUtils.isTableGroup(index, mFormEntryModel);
						group.visited = AppUtils.usesCheckListLookup(index, mFormEntryModel) || AppUtils.getInstance().isLUFacings(mFormEntryModel, index);
						// The group's own position (ZebraPrintView's setGroupIndex); formIndex below only for tables.
						group.index = index;
						
						if (AppUtils.isTableGroup(index, mFormEntryModel)) {
							group.formIndex = index;
						}
						root.addChild(group, createNoVisibleNode);
						if (!AppUtils.isTableGroup(index, mFormEntryModel)) {
							// Non-expandable groups are recorded, keyed by their node.
							addNewSectionIndexes.put(group, new org.raltalor.collect.android.tasks.FormLoaderTask().getAddNewFormIndex(index, mFormEntryModel));
						}
					}
					else
					{
						// A name seen again while still open reuses the existing group, so each
						// new instance becomes another child of that same group.
						group = root.parent;
					}
					root = new FormNode(formQuestionText, index);
					// the instance's own position: its section header deletes this instance
					root.index = index;
					
					group.addChild(root, true);
					break;
				case FormEntryController.EVENT_QUESTION:
					FormNode rp = new FormNode(caption.getLongText(), index);
					rp.index = index;
					if (!mFormEntryModel.getQuestionPrompt(index).isHideInMobile())
					{
						root.addChild(rp, true);
					}
					break;
				default:
					break;
				}
				// This check comes after the switch, so the first index outside the form still
				// passes through it once.
				if (!index.isInForm()) {
					break;
				}
			}
			collectQuestionsToCategory.end();
			FormEntryActivity.mFormEntryController.jumpToIndex(currentIndexMap);
			PaginationView pagination2 = (PaginationView) findViewById(R.id.paginationview);
			// Pagination and the page menu are shown only when C0 holds more than two entries.
			if (pageIndexes.size() > 2) {
				pagination2.setVisibility(View.VISIBLE);
				pagination2.populatePageButtons(pageIndexes, mFormEntryModel);
				pagination2.setSelectedIndex(mCurrentPage);
				if (findViewById(R.id.paginationview_cont) != null) {
					findViewById(R.id.paginationview_cont).setVisibility(View.VISIBLE);
				}
				ScrollView widget_full_view = (ScrollView) findViewById(R.id.widget_full_view);

				RelativeLayout.LayoutParams widgetFullViewParams = (RelativeLayout.LayoutParams) widget_full_view
						.getLayoutParams();
				widgetFullViewParams.addRule(RelativeLayout.ABOVE, R.id.form_view_footer_container);
				widget_full_view.setLayoutParams(widgetFullViewParams);

				PaginationView bottomMenuDialogPaginationView = (PaginationView) bottomMenuView
						.findViewById(R.id.paginationview);
				bottomMenuDialogPaginationView.setVisibility(View.VISIBLE);
				bottomMenuDialogPaginationView.populatePageButtons(pageIndexes, mFormEntryModel);
				bottomMenuDialogPaginationView.setSelectedIndex(mCurrentPage);
				if (bottomMenuView.findViewById(R.id.paginationview_cont) != null) {
					bottomMenuView.findViewById(R.id.paginationview_cont).setVisibility(View.VISIBLE);
				}
			} else {
				pagination2.setVisibility(View.GONE);
				if (findViewById(R.id.paginationview_cont) != null) {
					findViewById(R.id.paginationview_cont).setVisibility(
							View.GONE);
					bottomMenuView.findViewById(R.id.paginationview_cont).setVisibility(View.GONE);
				}
				ScrollView widget_full_view = (ScrollView) findViewById(R.id.widget_full_view);

				RelativeLayout.LayoutParams widgetFullViewParams = (RelativeLayout.LayoutParams) widget_full_view
						.getLayoutParams();
				widgetFullViewParams.addRule(RelativeLayout.ABOVE);
				widget_full_view.setLayoutParams(widgetFullViewParams);

				PaginationView bottomMenuDialogPaginationView = (PaginationView) bottomMenuView
						.findViewById(R.id.paginationview);
				bottomMenuDialogPaginationView.setVisibility(View.GONE);
				if (bottomMenuView.findViewById(R.id.paginationview_cont) != null) {
					bottomMenuView.findViewById(R.id.paginationview_cont).setVisibility(View.GONE);
				}
			}
			if (findViewById(R.id.page_menu) != null) {
				if (pageIndexes.size() > 2)
					findViewById(R.id.page_menu).setVisibility(View.VISIBLE);
				else {
					findViewById(R.id.page_menu).setVisibility(View.GONE);
				}
			}

			// In release builds the cache is refreshed only when the count is positive; otherwise
			// the previous cache, possibly null, is kept and the score view is not rebuilt.
			if (AppConstants.isRelease) {
				final int countResult = countElementsInVector(mFormEntryModel.getFormDef().getInstance().getRoot(), changes);
				Log.i("FormEntryTabletActivity", "showQuestionsInFullWidget countScore:" + countResult);
				if (countResult > 0) {
					this.answerCache = FormEntryActivity.collectAnswers();
				}
			} else {
				this.answerCache = FormEntryActivity.collectAnswers();
			}
			adjustBottomMenuControls(findViewById(android.R.id.content), (FormEntryBottomMenu)findViewById(R.id.bottom_menu_container));
			adjustBottomMenuControls(bottomMenuView, (FormEntryBottomMenu)bottomMenuView.findViewById(R.id.bottom_menu_container_popup));

			printTree(rootNode, 0, null);

			final ViewGroup full_widget_container = (LinearLayout) findViewById(R.id.full_widget_container);

			if (addNewSectionIndex != null) {
				int i = 0;
				// Invisible children are skipped; the loop always leaves through one of its two
				// breaks, so it is a single scan of the container.
				while (true) {
					// A visible view before the first question of the new section hides the link
					if (i < full_widget_container.getChildCount()) {
						View child = full_widget_container.getChildAt(i);
						if (!(child instanceof TabletQuestionView)
								|| ((TabletQuestionView) child).getFormIndex().compareTo(addNewSectionIndex) < 0) {
							if (child.getVisibility() == View.VISIBLE) {
								findViewById(R.id.add_new_sectione_container)
										.setVisibility(View.GONE);
								break;
							}
							i++;
							continue;
						}
					}
					org.elrovex.form.api.FormEntryCaption sectionCaption = mFormEntryModel.getElement(addNewSectionIndex);
					findViewById(R.id.add_new_sectione_container)
							.setVisibility(View.VISIBLE);

					((TextView) findViewById(R.id.add_new_section))
							.setText(getString(R.string.add_new_section,
									new Object[] { sectionCaption.getLongText() }));
					((TextView) findViewById(R.id.add_new_section))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final View anchor = v;
							Vector<SectionNode> sections = new Vector<SectionNode>();
							iteratorSections(sections, rootNode);
							List<Section> sections2 = new ArrayList<Section>();
							for (SectionNode sectionNode : sections)
							{
								sections2.add(sectionNode.parent.section);
							}
							// With exactly one section it is added directly, without the dialog.
							if (sections.size() == 1) {
								FormEntryTabletActivity.this.addNewSegment(getChildElementName(sections.get(0).formIndex), true);
							} else {
								NewSegmentDialog.createAvailableSegmentsDialog(FormEntryTabletActivity.this, anchor, sections2,
										new DialogInterface.OnDismissListener() {
											
											public void onDismiss(DialogInterface arg0) {
												// The flag is static and is cleared only after the
												// rebuild, so it is still set while R2 runs.
												if (NewSegmentDialog.forceRefreshForm) {
													showQuestionsInFullWidget();
													NewSegmentDialog.forceRefreshForm = false;
												} else {
													addNewSegmentFullProgress(true);
												}
											}
										});
							}
						}
					});
					break;
				}
			} else {
				findViewById(R.id.add_new_sectione_container).setVisibility(
						View.GONE);
			}
			LinearLayout score_view_container = (LinearLayout) findViewById(R.id.score_view_container);
			// The old score view is detached before a new one is built, so repeated rebuilds never
			// stack copies.
			score_view_container.removeView(this.scoreView);
			if (AppConstants.isRelease) {
				if (this.answerCache != null) {
					this.scoreView = createScoreView(this.answerCache);
				}
			} else {
				this.scoreView = createScoreView(this.answerCache);
			}
			if (this.scoreView != null)
			{
				// The score view spans the display width minus both paddings, e.g. 1280 - (24 +
				// 24) = 1232 pixels.
				int cellContainerSumWidth = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
				int cellContainerDate = this.getWindowManager().getDefaultDisplay().getWidth() - cellContainerSumWidth;
				LinearLayout.LayoutParams newlayout = new LinearLayout.LayoutParams(cellContainerDate, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Added only when B0 points at the last entry of C0.
				if (mCurrentPage == pageIndexes.size() - 1) {
					score_view_container.addView(this.scoreView, newlayout);
				}
			}

			// Set only after a full build; a caught failure leaves it as it was.
			hasPendingRefresh = true;
			Log.i("FormEntryTabletActivity",
					"showQuestionsInFullWidget total of view: "
							+ full_widget_container.getChildCount());
			Log.i("FormEntryTabletActivity", "showQuestionsInFullWidget current index: " + currentIndexMap);
			fullWidgetTimer.logElapsed();
			fullWidgetTimer = new ElapsedTimer("showQuestionsInFullWidget XX");
			FormEntryActivity.mFormEntryController.jumpToIndex(currentIndexMap);
		}catch (OutOfMemoryError e) {
			isValueChanged = false;
			e.printStackTrace();
		}
		catch (StackOverflowError e) {
			isValueChanged = false;
			e.printStackTrace();
		}
		catch (Exception ex)
		{
			isValueChanged = false;
			ex.printStackTrace();
		}
		
		findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
		removeViewsNotOnPage();
		collectQuestionWidgets();
		Date stopTime = new Date();
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoDivided(stopTime.getTime() - startTime.getTime(), 1000.0F,
				android.device.StringHelpers.newBuilder("ELAPSED TIME: ", "showQuestionsInFullWidget", ": "), " second(s)", "ElapseTime");
	}
    public final Hashtable elementTable = new Hashtable();
    public String exportPath;
    public ProgressDialog progressDialog2;

    /**
     * True only when exactly one expanded reference shares this reference's parent. No match gives
     * false.
     */
    public final boolean containsOnlyOneSection(FormIndex i) {
        Vector vector1 = mFormEntryModel.formDef.getInstance().expandReference(i.getReference().genericize());
        int count = 0;
        for (int x = 0; x < vector1.size(); x++) {
            TreeReference r = (TreeReference) vector1.get(x);
            if (i.getReference().getParentRef().equals(r.getParentRef())) {
                ++count;
            }
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(count, "containsOnlyOneSection count:", "FormEntryTabletActivity");
        return count == 1;
    }

    /**
     * Each comma-separated entry must be TYPE|reference. Entries without exactly two parts, whose
     * reference does not resolve to a String, or with an unknown type are skipped.
     */
    public final void printFiles(FormEntryPrompt headerPrompt) {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(headerPrompt.index, new StringBuilder("printFileToZebra ref:"),
                "FormEntryTabletActivity");
        currentPrompt = headerPrompt;
        String sFiles = headerPrompt.getActionParam();
        // Entries have the form TYPE|reference, separated by commas
        String files[] = sFiles.split(",");
        final String PDF = "PDF", PNG = "PNG", ZPL = "ZPL";
        // One try wraps the whole loop, so an exception stops every entry after it.
        try {
            for (String r : files) {
                String rs[] = r.split("\\|");
                if (rs.length == 2) {
                    String type = rs[0];
                    Object obj = getValueByPath(rs[1], currentPrompt.index.getReference());
                    if (!(obj instanceof String)) {
                        continue;
                    }
                    String path = getMediaFilePath((String) obj);
                    if (StringUtils.isNullOrEmpty(r))
                        continue;
                    // PDF entries are printed only on Brother printers.
                    if (PDF.equals(type)) {
                        if (AppUtils.instance.isBrotherRj_TdPrinter(this)) {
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
                        if (AppUtils.instance.isBrotherRj_TdPrinter(this)) {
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
    public final void refreshCurrentView() {
        // Delegates to the base class only while a0 is set.
        if (mbSingleWidget) {
            super.refreshCurrentView();
        }
    }

    /**
     * Runs one step of a page-by-page print and only acts in START or PRINTING. Each call handles
     * the page on screen, then shows the next page and returns, so the next page is printed only
     * when this runs again.
     */
    public final void printPDF() {
        try {
            if (printStatus == PrintStatus.START || printStatus == PrintStatus.PRINTING) {
                pagePrintRunning.set(true);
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
                    exportFormViewToBitmaps(v, files);

                    // Checked before Zebra and Brother. It is taken when the device brand equals
                    // the prompt's print type.
                    if (Build.BRAND.equalsIgnoreCase(this.currentPrompt.mTreeElement.getPrintType())) {
                        Log.i("FormEntryTabletActivity", "printPDF Senraise");
                        processPrint(new PrintSenraiseCallback(files, currentPrompt));
                    } else if (AppUtils.isZebraPrinting(this)) {
                        Log.i("FormEntryTabletActivity", "printPDF exportZebra");
                        printDocument(files);
                    } else if (AppUtils.instance.isBrotherRj_TdPrinter(this)) {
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
                final ArrayList GO_TO = pageIndexes;
                if (GO_TO.size() == 0) {
                    computeAllBreakPageQuestions(FormEntryActivity.mFormEntryController);
                }

                // Show the next page in printing mode until the last page (indices start from 0)
                if (printCopies != singlePrintPage && printCopies < (GO_TO.size() - 1)) {
                    Log.i("FormEntryTabletActivity", "printPDF Step #1: Show FV in printing mode for each page");
                    printStatus = PrintStatus.PRINTING;
                    mCurrentPage = ++printCopies;

                    showPage(AnimationType.FADE, true);
                    return;
                } else {
                    PrintStatus s = printStatus = PrintStatus.COMPLETED;
                    printCopies = 0;
                    singlePrintPage = 0;
                    mCurrentPage = 0;
                    AnswerProvider.cleanUp();
                    Log.i("FormEntryTabletActivity", "printPDF mJumpAfterScanIndex " + jumpAfterScanIndex);
                    // A pending jump index is used once, in place of the current index, and then
                    // cleared.
                    if (jumpAfterScanIndex != null) {
                        mCurrentIndex = jumpAfterScanIndex;
                        jumpAfterScanIndex = null;
                    }
                    Log.i("FormEntryTabletActivity", "printPDF mCurrentIndex: " + mCurrentIndex);
                    if (FormEntryActivity.mFormEntryController != null) {
                        FormEntryActivity.mFormEntryController.jumpToIndex(mCurrentIndex);
                        if (isPrinting) {
                            onQuestionViewClick();
                        } else {
                            ensureCurrentPage();
                        }
                    } else {
                        Log.i("FormEntryTabletActivity", "printPDF mFormEntryController = null ");
                    }

                    removeDialog(23);
                    pagePrintRunning.set(false);
                    Log.i("FormEntryTabletActivity", "printPDF " + s);
                }
            }
        } catch (Error err) {
            err.printStackTrace();
            pagePrintRunning.set(false);
            removeDialog(23);
        } catch (Exception ex) {
            ex.printStackTrace();
            pagePrintRunning.set(false);
            removeDialog(23);
        }
    }

    @Override
    public final void refreshForm() {
        // The widget caches and page list are cleared before the views are rebuilt, so no widget
        // from the old layout is reused.
        super.refreshForm();
        LinearLayout container = (LinearLayout) findViewById(R.id.full_widget_container);
        questionWidgetCache.clear();
        groupWidgetCache.clear();
        fixedTableViews.clear();
        elementMap.clear();
        answerMap.clear();
        pageIndexes.clear();
        cleanUpFullWidgetViews();
        container.removeAllViews();
        showQuestionsInFullWidget();
        // Returns to the index that was current before the rebuild.
        jumpToIndexWithFlag(mFormEntryModel.currentIndex, 1000, true);
    }

    public final void showDeleteRepeatDialog(FormIndex index) {
        alertDialog2 = new AlertDialog.Builder(this).create();
        final FormIndex whichPage = mFormEntryModel.currentIndex;

        // The controller is moved to the repeat only so its labels can be read.
        FormEntryActivity.mFormEntryController.jumpToIndex(index);

        try {
            org.elrovex.form.api.FormEntryCaption group = mFormEntryModel.getElement(index);

            // Multiplicity starts at 0, so the first repeat is shown as "(1)".
            int mult = group.index.getElementMultiplicity() + 1;
            String title = group.getLongText() + " (" + mult + ")";
            String subtitle = FormEntryActivity.mFormEntryController.model.getElement(index).toEntryPrompt().getRepeatHeader();
            // A non-empty subtitle replaces the number in the title.
            if (!StringUtils.isNullOrEmpty(subtitle)) {
                title = group.getLongText() + " (" + subtitle + ")";
            }

            alertDialog2.setTitle(getString(R.string.delete_repeat));
            alertDialog2.setMessage(getString(R.string.delete_repeat_confirm,
                    title));

            // The same listener handles both Yes and No and is given the repeat's index.
            DialogInterface.OnClickListener dialogYesNoListener =
                    new DeleteRepeatDialogListener(this, index);

            alertDialog2.setCancelable(false);
            alertDialog2.setButton(getString(R.string.yes),
                    dialogYesNoListener);
            alertDialog2.setButton2(getString(R.string.no), dialogYesNoListener);
            alertDialog2.show();
        } finally {
            // Restores the page position even if reading the labels throws.
            FormEntryActivity.mFormEntryController.jumpToIndex(whichPage);
        }
    }
    public int currentState;
    public boolean locationRequested;
    public boolean initialized = false;
    public final Vector autoStampGeoList = new Vector();

    /**
     * Walks one level of the form tree and brings the views in full_widget_container up to date,
     * creating each view once and reusing it from the caches on later calls. When
     * viewsBeforeHidden is not null, new views go directly above it; when null, they are appended.
     * Only groups without an index raise level for their children.
     */
    public final void printTree(FormNode fn, int level, View viewsBeforeHidden) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout ll = (LinearLayout) findViewById(R.id.full_widget_container);

        try {
            for (int i = 0; i < fn.children.size(); i++) {
                FormNode fn2 = fn.getChild(i);
                FormIndex fi = fn2.formIndex;

                if (printStatus == PrintStatus.PRINTING) {
                    // Action 31 on the prompt being printed renders zebra print views
                    if (currentPrompt.mTreeElement.getAction() == 31) {
                        if (currentPrompt.getIndex().equals(fi)) {
                            Log.i("FormEntryTabletActivity", "printTree show zebra view for action button: " + fi.getReference());
                            String s = currentPrompt.getActionParam();
                            int size = 1;
                            // The lazy match takes each "/data" up to the first "|". For
                            // "/data/a|/data/b|" the references are "/data/a" and "/data/b" once
                            // the pipe is stripped. Text with no "|" gives no match and leaves
                            // size at 1.
                            Matcher currentActionAutoStampQuestion = Pattern.compile("\\/data.*?\\|").matcher(s);
                            while (currentActionAutoStampQuestion.find()) {
                                String refPath = currentActionAutoStampQuestion.group().replace("|", "");
                                System.out.println("printTree ZebraPrintView s :" + refPath);
                                TreeReference ref = XPathReference.getPathExpr(refPath).getReference().contextualize(fi.getReference());
                                Vector v = mFormEntryModel.getFormDef().getInstance().expandReference(ref);
                                // The first reference that expands to more than one node, with a
                                // template data type other than 18, sets the copy count and ends
                                // the search. Later references are not checked. If /data/b has 3
                                // instances, size becomes 3.
                                if (v.size() > 1 && mFormEntryModel.getFormDef().getInstance().getTemplatePath(ref).dataType != 18) {
                                    Log.i("FormEntryTabletActivity", "printTree ZebraPrintView ref: " + ref + ", size():" + v.size());
                                    size = v.size();
                                    break;
                                }
                            }
                            // One print table per instance, with j running from 0 to size - 1.
                            for (int j = 0; j < size; j++) {
                                Paper pp = this.getPaper2(currentPrompt);
                                ll.addView(new AnswerProvider(this, mFormEntryModel, fi, this.questionViewChangeListener, instancePath, pp, j));
                            }
                            // Once the printed prompt's own node is drawn, the walk ends. While
                            // printing with this action, every other node is skipped.
                            break;
                        }
                        continue;
                    }
                    currentPrompt.mTreeElement.getAction();
                }

                // Only the views of the current page are printed
                if (fi != null && pageIndexes.size() > 0) {
                    if (fi.compareTo((FormIndex) pageIndexes.get(mCurrentPage - 1)) <= 0) {
                        continue;
                    }
                    if (fi.compareTo((FormIndex) pageIndexes.get(mCurrentPage)) > 0) {
                        break;
                    }
                }

                // Repeated-table nodes become either a POD signature widget or a fixed table. Each
                // is created once per node name and afterwards only refreshed and shown or hidden.
                if (fn2.isExpanded()) {
                    if (AppUtils.getInstance().isPodAtIndex(fi, mFormEntryModel)) {
                        if (elementMap.containsKey(fn2.getName())) {
                            PODWidget podSignWidget = (PODWidget) elementMap.get(fn2.getName());
                            podSignWidget.refreshAnswers();
                            if (!FormEntryActivity.mFormEntryController.getModel().isIndexRelevant(fi)) {
                                podSignWidget.setVisibility(View.GONE);
                            } else {
                                podSignWidget.setVisibility(View.VISIBLE);
                            }
                            if (fi.compareTo((FormIndex) pageIndexes.get(mCurrentPage)) > 0) {
                                podSignWidget.setVisibility(View.GONE);
                            }
                        } else if (FormEntryActivity.mFormEntryController.getModel().isIndexRelevant(fi)) {
                            PODWidget podSignWidget = new PODWidget(this, mFormEntryModel, fi, questionViewChangeListener, instancePath);
                            ll.addView(podSignWidget, this.getViewPositionByFormIndex(fi));
                            elementMap.put(fn2.getName(), podSignWidget);
                            if (fi.compareTo((FormIndex) pageIndexes.get(mCurrentPage)) > 0) {
                                podSignWidget.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        FormEntryPrompt prompt = mFormEntryModel.getElement(fi).toEntryPrompt();

                        // Dropping a changed summary table from the cache and the layout makes the
                        // branch below find no entry, so the table is rebuilt on this same pass.
                        // These two blocks must stay in this order.
                        if (fixedTableViews.containsKey(fn2.getName()) && prompt.getTreeElement().isRepeatableSummary()) {
                            FixedTableQuesionView fixedTableView = fixedTableViews.get(fn2.getName());
                            if (fixedTableView.hasRepeatableSummaryChanged(fn2)) {
                                Log.i("FormEntryTabletActivity", "printTree recreate table ref:" + fi.getReference());
                                fixedTableViews.remove(fn2.getName());
                                ll.removeView(fixedTableView);
                            }
                        }

                        if (fixedTableViews.containsKey(fn2.getName())) {
                            FixedTableQuesionView tableView = fixedTableViews.get(fn2.getName());
                            tableView.populateTable(fn2, mFormEntryModel);

                            if (FormEntryActivity.mFormEntryController.getModel().isIndexRelevant(fi) && !isInCollapsedSection(fi.getReference())) {
                                TreeElement te = mFormEntryModel.getFormDef().getInstance().resolveReference(fi.getReference());
                                Log.i("FormEntryTabletActivity", "printTree table/grid 1 ref:" + fi.getReference()
                                        + ", visible: " + te.isVisible());
                                if (!te.isVisible()) {
                                    tableView.setVisibility(View.GONE);
                                } else {
                                    tableView.setVisibility(View.VISIBLE);
                                }
                                tableView.updateColumnsVisibility();
                                tableView.applyRowVisibility();
                            } else {
                                tableView.setVisibility(View.GONE);
                            }
                            if (fi.compareTo((FormIndex) pageIndexes.get(mCurrentPage)) > 0) {
                                tableView.setVisibility(View.GONE);
                            }

                            // A table left with no visible rows is hidden, except a repeatable
                            // summary, which stays shown even when empty.
                            if (tableView.getVisibleRowCount() == 0 && !prompt.getTreeElement().isRepeatableSummary()) {
                                tableView.setVisibility(View.GONE);
                            } else if (prompt.getTreeElement().isJLLGridTable() && isInHiddenByFilterSection(fi.getReference())) {
                                tableView.setVisibility(View.GONE);
                            }
                        } else {
                            TreeElement te = mFormEntryModel.getFormDef().getInstance().resolveReference(fi.getReference());
                            if (FormEntryActivity.mFormEntryController.getModel().isIndexRelevant(fi) && !te.hideInMobile) {
                                FixedTableQuesionView tableView = new FixedTableQuesionView(
                                        this,
                                        fn2,
                                        mFormEntryModel,
                                        fn2.visited,
                                        this.scoreCardChangeListener,
                                        this.questionViewChangeListener,
                                        instancePath);

                                int insertPos;
                                // With an anchor, the table goes at the earlier of its own
                                // position and the anchor's, so it never lands after the section's
                                // bottom view. insertPos is then set to 0, so the top padding is
                                // always cleared for an anchored insert.
                                if (viewsBeforeHidden != null) {
                                    int viewPos = getViewPositionByFormIndex(fi);
                                    int posAfterHidden = ll.indexOfChild(viewsBeforeHidden);
                                    Log.i("FormEntryTabletActivity", "printTree 3 get place-holder pos: " + viewPos + " _ "
                                            + posAfterHidden + " of " + fi.getReference());
                                    if (viewPos < posAfterHidden) {
                                        ll.addView(tableView, viewPos);
                                    } else {
                                        ll.addView(tableView, posAfterHidden);
                                    }
                                    insertPos = 0;
                                } else {
                                    insertPos = getViewPositionByFormIndex(fi);
                                    Log.i("FormEntryTabletActivity", "printTree 4 get nearest pos: " + insertPos + " of " + fi.getReference());
                                    if (AppUtils.getInstance().isRepeatIndex(fi, mFormEntryModel)) {
                                        ll.addView(tableView, insertPos);
                                    } else {
                                        ll.addView(tableView, insertPos);
                                    }
                                }
                                if (insertPos == 0) {
                                    tableView.clearPaddingTop();
                                }

                                fixedTableViews.put(fn2.getName(), tableView);
                                if (isInCollapsedSection(fi.getReference())) {
                                    tableView.setVisibility(View.GONE);
                                } else {
                                    Log.i("FormEntryTabletActivity", "printTree table/grid 2 ref:" + fi.getReference()
                                            + ", visible: " + te.isVisible());
                                    if (!te.isVisible()) {
                                        tableView.setVisibility(View.GONE);
                                    } else {
                                        tableView.setVisibility(View.VISIBLE);
                                    }
                                    tableView.updateColumnsVisibility();
                                    tableView.applyRowVisibility();
                                }
                                if (fi.compareTo((FormIndex) pageIndexes.get(mCurrentPage)) > 0) {
                                    tableView.setVisibility(View.GONE);
                                }
                                if (prompt.getTreeElement().isJLLGridTable() && isInHiddenByFilterSection(fi.getReference())) {
                                    tableView.setVisibility(View.GONE);
                                }
                            } else {
                                // When no table is created, a hidden entering view is added at the
                                // end, once per template element name.
                                FormIndex positionIndex = fn2.index;
                                if (positionIndex != null) {
                                    TreeElement templateElement = mFormEntryModel.getFormDef().getInstance().getTemplatePath(positionIndex.getReference());
                                    if (!groupWidgetCache.containsKey(templateElement.getName())) {
                                        String text = getString(R.string.entering_repeat_tablet, fn2.value);
                                        TabletRepeatQuestionView questionView2 = new TabletRepeatQuestionView(this, text, level);
                                        groupWidgetCache.put(templateElement.getName(), questionView2);
                                        ll.addView(questionView2);
                                        questionView2.setVisibility(View.GONE);
                                        Log.i("FormEntryTabletActivity", "printTree 1 put place-holder: "
                                                + templateElement.getName() + ", pos:" + ll.indexOfChild(questionView2));
                                    }
                                }
                            }
                        }
                    }
                } else if (fn2.isLeaf()) {
                    // A leaf without an index gets a hidden pair of views, an entering view and an
                    // end view. Each is created only once per node name; later passes just hide
                    // them again.
                    if (fi == null) {
                        if (!groupWidgetCache.containsKey(fn2.getName())) {
                            String text = getString(R.string.entering_repeat_tablet, fn2.value);
                            TabletRepeatQuestionView repeatHintQV = new TabletRepeatQuestionView(this, text, level);
                            if (viewsBeforeHidden != null) {
                                ll.addView(repeatHintQV, ll.indexOfChild(viewsBeforeHidden));
                            } else {
                                ll.addView(repeatHintQV);
                            }
                            groupWidgetCache.put(fn2.getName(), repeatHintQV);
                            FormIndex positionIndex = fn2.index;
                            if (positionIndex != null) {
                                repeatHintQV.setFormIndexForPosition(positionIndex);
                                TreeElement templateElement = mFormEntryModel.getFormDef().getInstance().getTemplatePath(positionIndex.getReference());
                                // The entering view is also registered under the template element
                                // name, so a lookup by either name finds the same view.
                                groupWidgetCache.put(templateElement.getName(), repeatHintQV);
                                Log.i("FormEntryTabletActivity", "printTree 2 put place-holder: "
                                        + templateElement.getName() + ", pos:" + ll.indexOfChild(repeatHintQV));
                            }
                            repeatHintQV.setVisibility(View.GONE);
                        } else {
                            ((TabletRepeatQuestionView) groupWidgetCache.get(fn2.getName())).setVisibility(View.GONE);
                        }

                        if (!answerMap.containsKey(fn2.getName())) {
                            String text = getString(R.string.end_of_repeatable_section, fn2.value);
                            TabletRepeatQuestionView questionView = new TabletRepeatQuestionView(this, text, level);
                            if (viewsBeforeHidden != null) {
                                ll.addView(questionView, ll.indexOfChild(viewsBeforeHidden));
                            } else {
                                ll.addView(questionView);
                            }
                            answerMap.put(fn2.getName(), questionView);
                            questionView.setVisibility(View.GONE);
                        } else {
                            ((TabletRepeatQuestionView) answerMap.get(fn2.getName())).setVisibility(View.GONE);
                        }
                    } else {
                        // Question views are reused across passes. A new one goes directly above
                        // the anchor, or at the end when there is none, and is cached by its form
                        // index.
                        TabletQuestionView questionView = (TabletQuestionView) this.findViewByIndex(fi);
                        // data type 17 is not rendered here
                        if (mFormEntryModel.getElementType(fi) == FormEntryController.EVENT_QUESTION && mFormEntryModel.getQuestionPrompt(fi).getDataType() != 17) {
                            if (questionView == null) {
                                if (FormEntryActivity.mFormEntryController.getModel().isIndexRelevant(fi)) {
                                    questionView = new TabletQuestionView(
                                            mFormEntryModel.getQuestionPrompt(fi),
                                            this,
                                            instancePath, level,
                                            this.questionViewChangeListener);
                                    questionView.setOnClickListener(this);
                                } else {
                                    Log.i("FormEntryTabletActivity", "printTree create dummy question for non relevant " + fi
                                            + ", name: " + mFormEntryModel.getQuestionPrompt(fi).getDataName());
                                    // When the formController check fails, a label-only view is
                                    // still added, so the question keeps its place in the layout.
                                    // It is swapped for a full view below once the check passes.
                                    questionView = new TabletQuestionView(this, instancePath, mFormEntryModel.getQuestionPrompt(fi));
                                }

                                if (viewsBeforeHidden != null) {
                                    ll.addView(questionView, ll.indexOfChild(viewsBeforeHidden));
                                } else {
                                    ll.addView(questionView);
                                }

                                questionWidgetCache.put(fi, questionView);
                            } else if (!questionView.isLabelOnly()) {
                                // In release builds the answer is only pushed into the view when
                                // it differs from the model's answer. Score summary widgets always
                                // get it.
                                if (AppConstants.isRelease && !(questionView.getWidgetClass() instanceof ScoreSummaryWidget)) {
                                    if (!FormEntryActivity.isValueEqual(questionView.getAnswer(), mFormEntryModel.getQuestionPrompt(fi).getAnswerValue(), false)) {
                                        questionView.setAnswer(mFormEntryModel.getQuestionPrompt(fi));
                                    }
                                } else {
                                    questionView.setAnswer(mFormEntryModel.getQuestionPrompt(fi));
                                }

                                final TreeElement e = mFormEntryModel.getQuestionPrompt(fi).getTreeElement();
                                if (e.isEnableChanged()) {
                                    Log.i("FormEntryTabletActivity", "isEnabled() = " + e.isEnabled());
                                    Log.i("FormEntryTabletActivity", "printTree re-create question due to read only condition change" + fi);
                                    // The flag is cleared first, so the view is rebuilt only once
                                    // per change.
                                    e.setEnableChanged(false);

                                    TabletQuestionView newView = new TabletQuestionView(
                                            mFormEntryModel.getQuestionPrompt(fi),
                                            this,
                                            instancePath, level,
                                            this.questionViewChangeListener);
                                    newView.setOnClickListener(this);
                                    // The new view is inserted at the old one's index before the
                                    // old one is removed, so it keeps its place. The old index is
                                    // then dropped from the view lookup and the cache entry is
                                    // replaced.
                                    ll.addView(newView, ll.indexOfChild(questionView));
                                    ll.removeView(questionView);
                                    this.removeIndexFromViews(fi);
                                    questionWidgetCache.put(fi, newView);
                                    questionView = newView;
                                }
                            } else if (FormEntryActivity.mFormEntryController.getModel().isIndexRelevant(fi)) {
                                Log.i("FormEntryTabletActivity", "printTree re-create question from dummy " + fi);
                                TabletQuestionView newView = new TabletQuestionView(
                                        mFormEntryModel.getQuestionPrompt(fi),
                                        this,
                                        instancePath, level,
                                        this.questionViewChangeListener);
                                newView.setOnClickListener(this);
                                ll.addView(newView, ll.indexOfChild(questionView));
                                ll.removeView(questionView);
                                this.removeIndexFromViews(fi);
                                questionWidgetCache.put(fi, newView);
                                questionView = newView;
                            }

                            Log.i("FormEntryTabletActivity", "printTree ref:" + fi.getReference()
                                    + ", visible: " + mFormEntryModel.getQuestionPrompt(fi).getTreeElement().isVisible());
                            // A question shows only when the check passes, H0() is false, it is
                            // not in a filtered-out or collapsed section, and its element is
                            // visible. When F0() is true, a non-empty displayed answer hides it.
                            if (FormEntryActivity.mFormEntryController.getModel().isIndexRelevant(fi) && !mFormEntryModel.getQuestionPrompt(fi).isHideInMobile()
                                    && !isInHiddenByFilterSection(fi.getReference())
                                    && !isInCollapsedSection(fi.getReference())) {
                                if (!mFormEntryModel.getQuestionPrompt(fi).getTreeElement().isVisible()) {
                                    questionView.setVisibility(View.GONE);
                                } else {
                                    questionView.setVisibility(View.VISIBLE);
                                    if (mFormEntryModel.getQuestionPrompt(fi).isHideAfterParse()) {
                                        IAnswerData answerData = mFormEntryModel.getQuestionPrompt(fi).getAnswerValue();
                                        if (answerData != null && !"".equals(answerData.getDisplayText())) {
                                            questionView.setVisibility(View.GONE);
                                            Log.i("FormEntryTabletActivity", "printTree GONE formIdx:" + fi.getReference());
                                        }
                                    }
                                }
                            } else {
                                questionView.setVisibility(View.GONE);
                            }
                            if (fi.compareTo((FormIndex) pageIndexes.get(mCurrentPage)) > 0) {
                                questionView.setVisibility(View.GONE);
                            }
                            // Only the topmost child of the container adjusts its margins.
                            if (ll.getChildAt(0) == questionView) {
                                questionView.adjustMarginsForHiddenText();
                            }
                        }
                    }
                } else if (fi != null) {
                    // Cleanup runs before the section's top view is looked up or created.
                    cleanUpView(fi);
                    TabletRepeatQuestionView questionView = (TabletRepeatQuestionView) this.findViewByIndex(fi);
                    if (questionView == null) {
                        mFormEntryModel.getElement(fi).getMultiplicity();
                        org.elrovex.form.api.FormEntryCaption caption = mFormEntryModel.getElement(fi);
                        mFormEntryModel.getFormDef().getFormKey();
                        questionView = new TabletRepeatQuestionView(
                                this,
                                caption,
                                fn2.index,
                                TabletRepeatQuestionView.SectionType.TOP_SECTION);
                        questionView.refreshView(mFormEntryModel.getElement(fi));

                        if (viewsBeforeHidden != null) {
                            ll.addView(questionView, ll.indexOfChild(viewsBeforeHidden));
                        } else {
                            ll.addView(questionView);
                        }
                        questionWidgetCache.put(fi, questionView);
                    } else {
                        questionView.refreshView(mFormEntryModel.getElement(fi));
                    }
                    if (FormEntryActivity.mFormEntryController.getModel().isIndexRelevant(fi) && !isInHiddenByFilterSection(fi.getReference())) {
                        questionView.setVisibility(View.VISIBLE);
                    } else {
                        questionView.setVisibility(View.GONE);
                    }
                    if (fi.compareTo((FormIndex) pageIndexes.get(mCurrentPage)) > 0) {
                        questionView.setVisibility(View.GONE);
                    }

                    // Children of an indexed group keep the same level and anchor. The collapse
                    // and delete controls are refreshed afterwards, so they see the child views.
                    this.printTree(fn2, level, viewsBeforeHidden);
                    refreshCollapseSectionControls(questionView);
                    refreshDeleteSectionControls(fn2, questionView);
                } else {
                    if (!groupWidgetCache.containsKey(fn2.getName())) {
                        String text = getString(R.string.entering_repeat_tablet, fn2.value);
                        TabletRepeatQuestionView questionView2 = new TabletRepeatQuestionView(this, text, level);
                        if (viewsBeforeHidden != null) {
                            ll.addView(questionView2, ll.indexOfChild(viewsBeforeHidden));
                        } else {
                            ll.addView(questionView2);
                        }
                        groupWidgetCache.put(fn2.getName(), questionView2);
                    }

                    if (answerMap.containsKey(fn2.getName())) {
                        // Passing the section's bottom view as the anchor puts every child view
                        // created in the recursion directly above it. On the first pass there is
                        // no bottom view yet, so the children are appended, and the bottom view
                        // created further down lands after them.
                        this.printTree(fn2, level + 1, (View) answerMap.get(fn2.getName()));
                    } else {
                        this.printTree(fn2, level + 1, viewsBeforeHidden);
                    }

                    // Entering and end views show only for a group with at least one child. The
                    // visibility pass further down may hide them again.
                    if (fn2.children.size() > 0) {
                        if (groupWidgetCache.containsKey(fn2.getName())) {
                            ((TabletRepeatQuestionView) groupWidgetCache.get(fn2.getName())).setVisibility(View.VISIBLE);
                        }
                        if (answerMap.containsKey(fn2.getName())) {
                            ((TabletRepeatQuestionView) answerMap.get(fn2.getName())).setVisibility(View.VISIBLE);
                        }
                    }

                    TabletRepeatQuestionView questionView3;
                    if (!answerMap.containsKey(fn2.getName())) {
                        // addNewSectionIndexes is keyed by the node object, not its name, so
                        // lookups depend on FormNode's equals and hashCode.
                        final FormIndex ai = (FormIndex) addNewSectionIndexes.get(fn2);
                        org.elrovex.form.api.FormEntryCaption caption = mFormEntryModel.getElement(ai);
                        mFormEntryModel.getFormDef().getFormKey();
                        questionView3 = new TabletRepeatQuestionView(
                                this,
                                caption,
                                null,
                                TabletRepeatQuestionView.SectionType.BOTTOM_SECTION);
                        // A new bottom view starts hidden. Only the visibility pass below shows
                        // it, and only when the group has children.
                        if (viewsBeforeHidden != null) {
                            ll.addView(questionView3, ll.indexOfChild(viewsBeforeHidden));
                        } else {
                            ll.addView(questionView3);
                        }
                        answerMap.put(fn2.getName(), questionView3);
                        questionView3.setVisibility(View.GONE);
                    } else {
                        questionView3 = (TabletRepeatQuestionView) answerMap.get(fn2.getName());
                        // A bottom section without a delete index is rebuilt in place
                        if (questionView3.getDeleteIndex() == null) {
                            final FormIndex ai = (FormIndex) addNewSectionIndexes.get(fn2);
                            org.elrovex.form.api.FormEntryCaption caption = mFormEntryModel.getElement(ai);
                            mFormEntryModel.getFormDef().getFormKey();
                            TabletRepeatQuestionView newView = new TabletRepeatQuestionView(
                                    this,
                                    caption,
                                    null,
                                    TabletRepeatQuestionView.SectionType.BOTTOM_SECTION);
                            // The replacement keeps the old view's visibility and its place. The
                            // old answerMap entry is removed before the new one goes in.
                            newView.setVisibility(questionView3.getVisibility());
                            ll.addView(newView, ll.indexOfChild(questionView3));
                            ll.removeView(questionView3);
                            this.answerMap.remove(fn2.getName());
                            this.answerMap.put(fn2.getName(), newView);
                            questionView3 = newView;
                        }
                    }

                    refreshDeleteSectionControls(fn2, questionView3);
                    refreshAddNewSectionControls(fn2, questionView3);

                    if (addNewSectionIndexes.get(fn2) != null) {
                        // optionCache maps the add-new index to this bottom view.
                        optionCache.put((FormIndex) addNewSectionIndexes.get(fn2), questionView3);
                    }
                    if (fn2.children.size() > 0) {
                        boolean bChildrenVisible = this.isVisibleChildren(fn2);
                        this.findViewByIndex(fn2.formIndex);

                        boolean bRelevant;
                        boolean bInCollapsedSection;
                        boolean bIsVisible;
                        if (addNewSectionIndexes.get(fn2) != null) {
                            FormIndex ai = (FormIndex) addNewSectionIndexes.get(fn2);
                            Log.i("FormEntryTabletActivity",
                                    "printTree relevant ref: " + ((FormIndex) addNewSectionIndexes.get(fn2)).getReference() + ", fi:"
                                    + (ai != null ? ai.getReference() + ", relevant: "
                                            + FormEntryActivity.mFormEntryController.getModel().isIndexRelevant(ai) : ""));
                            if (ai != null) {
                                bRelevant = FormEntryActivity.mFormEntryController.getModel().isIndexRelevant(ai);
                            } else {
                                bRelevant = true;
                            }

                            // Visibility follows the element of the first child. A missing element
                            // counts as visible.
                            if (fn2.children.size() > 0) {
                                TreeElement element = mFormEntryModel.getFormDef().getInstance()
                                        .resolveReference(fn2.getChild(0).index.getReference());
                                if (element != null) {
                                    bIsVisible = element.isVisible();
                                } else {
                                    bIsVisible = true;
                                }
                            } else {
                                bIsVisible = true;
                            }
                            bInCollapsedSection = isInCollapsedSection(((FormIndex) addNewSectionIndexes.get(fn2)).getReference());
                            Log.i("FormEntryTabletActivity", "printTree ref: " + ((FormIndex) addNewSectionIndexes.get(fn2)).getReference()
                                    + ", bRelevant: " + bRelevant + ", bIsVisible: " + bIsVisible
                                    + ", bInCollapsedSection: " + bInCollapsedSection);
                        } else {
                            bRelevant = true;
                            bInCollapsedSection = false;
                            bIsVisible = true;
                        }

                        if (groupWidgetCache.containsKey(fn2.getName())) {
                            final TabletRepeatQuestionView o2 = (TabletRepeatQuestionView) groupWidgetCache.get(fn2.getName());
                            // && binds tighter than ||, so this reads (children hidden and section
                            // collapsed) or element not visible or the check on the add-new index
                            // fails. With no add-new index, all three flags take defaults that
                            // keep the views shown.
                            if (!bChildrenVisible && bInCollapsedSection || !bIsVisible || !bRelevant) {
                                o2.setVisibility(View.GONE);
                            } else {
                                o2.setVisibility(View.VISIBLE);
                            }
                        }
                        if (answerMap.containsKey(fn2.getName())) {
                            final TabletRepeatQuestionView o2 = (TabletRepeatQuestionView) answerMap.get(fn2.getName());
                            if (!bChildrenVisible && bInCollapsedSection || !bIsVisible || !bRelevant) {
                                o2.setVisibility(View.GONE);
                            } else {
                                o2.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.i("FormEntryTabletActivity", "printTree Exception");
            e.printStackTrace();
            finish();
        } catch (OutOfMemoryError err) {
            Log.i("FormEntryTabletActivity", "printTree OutOfMemoryError:");
            err.printStackTrace();
            finish();
        } catch (StackOverflowError err) {
            Log.i("FormEntryTabletActivity", "printTree StackOverflowError");
            err.printStackTrace();
            finish();
        }

        // After the walk, view-only forms lose their action buttons; all others get a screen
        // refresh.
        ll.invalidate();
        final View view2 = findViewById(R.id.widget_full_view);
        if (isReadOnlyForm()) {
            removeActionButtons((ViewGroup) view2);
        } else {
            AppUtils.getInstance().refreshScreen(this);
        }
    }
	public DebouncedClickListener debouncedClickListener;
	public final Hashtable sectionViews = new Hashtable<>();
	public final Vector<TreeReference> changedRepeatReferences = new Vector<>();

	@Override
	public final void savingComplete(int saveStatus) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(saveStatus, "savingComplete saveStatus: ", "FormEntryTabletActivity");
		
		// 500: save of a stripe finished, settle the queued pushes ("first|second")
		if (saveStatus == 500 && !visitedIndexes.isEmpty()) {
			FileDbAdapter dbHelper = new FileDbAdapter(this);
			try {
				dbHelper.open();
				for (String key : visitedIndexes) {
					// The key is split at the first '|', so "a|b|c" gives "a" and "b|c". A key
					// without '|' throws, which ends the loop for the keys not yet reached.
					int sep = key.indexOf('|');
					dbHelper.clearStripeCheckoutPending(key.substring(0, sep), key.substring(sep + 1));
				}
			} catch (Exception e) {
				Log.e("FormEntryTabletActivity", "settleStripePushes: " + e);
			} finally {
				dbHelper.close2();
			}
			Log.i("FormEntryTabletActivity",
					"settleStripePushes " + visitedIndexes.size());
			// The set is emptied even when settling stopped part-way, so those pushes are not
			// retried by a later save.
			visitedIndexes.clear();
		}

		// A backup save returns here. The superclass handler, the UI refresh, onSaveFinished and
		// mRunnableOnSavingComplete are all skipped. mRunnableOnBackupSaved is not cleared, so it
		// runs again on later backup saves.
		if (saveInBackup && saveStatus == 500) {
			isSaving = false;
			saveInBackup = false;
			removeDialog(2);
			if (currentDialog!=null && currentDialog.isShowing()){
				removeDialog(11);
			}
			Log.i("FormEntryTabletActivity", "savingComplete saveStatus: " + saveStatus + " EXIT due to bSaveInBackup");
			if (mRunnableOnBackupSaved!=null){
				mRunnableOnBackupSaved.run();
			}
			return;
		}
		
		// Cleared before the superclass call, so the check further down only acts on a label set
		// during that call and not on one left from an earlier save.
		repeatGroupLabelToCurrentForm = null;
		super.savingComplete(saveStatus);
		levelForCurrentIndexForPrevNextWithLoop = null;

		if (!closingForm && !silentSave) {
			// Redrawing the full widget is held back while a print is in progress.
			if(printStatus != PrintStatus.PRINTING){
				showQuestionsInFullWidget();
			}
			// 504: saved for question pagination
			if (saveStatus == 504) {
				setSelectedIntactByFormIndex();
			}
			if (repeatGroupLabelToCurrentForm != null && !repeatGroupLabelToCurrentForm.equals("")) {
				super.jumpToGroupAfterSave(repeatGroupLabelToCurrentForm);
				repeatGroupLabelToCurrentForm = null;
			}
			pendingSaveRequest = null;
		}
		// silentSave covers one save only.
		silentSave=false;
		
		onSaveFinished();
		
		// One-shot: cleared after running, so it fires only for the next completed non-backup
		// save.
		if (mRunnableOnSavingComplete!=null){
			mRunnableOnSavingComplete.run();
			mRunnableOnSavingComplete=null;
		}

	}

	/**
	 * Called after the form is loaded.
	 */
	@Override
	public final void loadingComplete(Object result) {
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("loadingComplete START mKeyId:"), keyId, "FormEntryTabletActivity");

		findViewById(R.id.bottom_menu_controlling_button_next).setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_menu_controlling_container).setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_menu_controlling_container2).setVisibility(View.VISIBLE);
		
		// ignoreSaveFailure stays true when the result is not a controller; it goes back to false
		// only on a successful load.
		if (keyId == null) {
			ignoreSaveFailure = true;
		}

		super.loadingComplete(result);

		if (!(result instanceof FormEntryController)) {
			Log.i("FormEntryTabletActivity", "loadingComplete exit due to:" + result);
			showMessage(getString(R.string.load_error, formName));
			return;
		}
		ignoreSaveFailure = false;
		int event;

		if (!fullViewMode) {
			if (AppConstants.DEBUG) {
				Log.i("CommonUtils", "isNeedToShowMenuBarPopup alway FALSE");
			}
			triggerAutoStampOnFirstDisplay();
		}
		
		if (fullViewMode){
			Log.i("FormEntryTabletActivity", "unLockAdjustResize");
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// step forward until a question (4) or the end of the form (1)
			do {
				event = stepQuestionView(true, true);
			} while (event!=4 && event!=1);
			
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(event, "loadingComplete step next due to page-break event:","FormEntryTabletActivity");
			toggleSingleOrFullWidget(true, true);
			updateTitleText();
			
			QuestionNavigation questionNavigation=(QuestionNavigation)findViewById(R.id.question_navigation);
			if (questionNavigation != null) {
				boolean showFloatingBtn=showFloatingButton;
				com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueLast("refreshFVButton: Show = "  , "QuestionNavigation", showFloatingBtn);
				if (showFloatingBtn)
					questionNavigation.findViewById(R.id.close_button).setVisibility(View.VISIBLE);
				else
					questionNavigation.findViewById(R.id.close_button).setVisibility(View.GONE);
			}
		}
		
		// ============================================================
		// Restore Stack FormIndex
		// ============================================================
		String restoringFormIndex = getIntent().getStringExtra("STACKED_FORM_INDEX");
		FormIndex stackedIdx=null;
        try{
			// looking for the idx until the end of the form
			FormEntryActivity.mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			stackedIdx = FormEntryActivity.mFormEntryController.model.currentIndex;
			do {
				stackedIdx = FormEntryActivity.mFormEntryController.model.formDef.incrementIndex(stackedIdx);
				// Indexes are compared by their string form. When the intent has no
				// STACKED_FORM_INDEX, nothing matches and the scan runs to the end of the form.
				// Errors are only logged, and loading continues.
				if (stackedIdx.toString().equals(restoringFormIndex)){
					FormEntryActivity.mFormEntryController.jumpToIndex(stackedIdx);
					if (!isFormIndexInCurrentPage(mFormEntryModel.currentIndex)) {
						ensureCurrentPage();
					} else {
						jumpToIndexWithFlag(mFormEntryModel.currentIndex, 10, true);
					}
					break;
				}
			} while (stackedIdx.isInForm());
        }catch(OutOfMemoryError e){
        	Log.i("FormEntryTabletActivity", "restoreStackFormIndex OutOfMemoryError");
        }catch(StackOverflowError e){
        	e.printStackTrace();
        	Log.i("FormEntryTabletActivity", "restoreStackFormIndex StackOverflowError");
        }catch(Exception e){
        	e.printStackTrace();
        }
		Log.i("FormEntryTabletActivity", android.device.StringHelpers.newBuilder("restoreStackFormIndex idx:", restoringFormIndex, ", res:")
				.append(stackedIdx!=null ? (Object) stackedIdx.getReference() : "null")
				.toString());
	        
		// ============================================================
		// Trigger Jump TO Question
		// ============================================================
		ElapseTime elapseTime=new ElapseTime("triggerJumpToAtStartup");
		
		FormEntryController fec = FormEntryActivity.mFormEntryController;
		
		// Read after the restore step, so this holds whatever index that step left in place.
		FormIndex savingIdx = fec.model.currentIndex;
		
		// walk back from the end of the form looking for a jump-to question
		fec.jumpToIndex(FormIndex.createEndOfFormIndex());
		boolean hasNavigated = false;
		FormIndex idx = fec.model.currentIndex;
		
        try{
			do {
				// Non-question candidates are always accepted. Questions are passed over while
				// they are not relevant.
				idx = fec.model.formDef.decrementIndexByCondition(idx, (indexes, multiplicities, elements, form) -> {
					FormIndex candidate = form.buildIndex(indexes, multiplicities, elements);
					// questions only count while they are relevant
					if (fec.model.getElementType(candidate)==FormEntryController.EVENT_QUESTION){
						return fec.model.isIndexRelevant(candidate);
					}
					return true;
				});
				if (fec.model.getElementType(idx)==FormEntryController.EVENT_QUESTION){
					FormEntryPrompt fep = FormEntryActivity.mFormEntryController.model.getQuestionPrompt(idx);
					if (FormEntryActivity.mFormEntryController.model.isIndexRelevant(idx) && fep.isSkipable()){
						FormEntryActivity.mFormEntryController.jumpToIndex(idx);
						
						// The flag is raised before processSkipAction, and hasNavigated is set
						// only if it is still raised afterwards; the flag is lowered either way.
						// Because the loop breaks here, only the relevant question nearest the end
						// of the form for which Y0() holds is tried.
						jumpTriggered=true;
						processSkipAction(fep);
						if (jumpTriggered){
							hasNavigated=true;
						}
						jumpTriggered=false;
						break;
					}
				}
			} while (idx.isInForm());
        }catch(OutOfMemoryError e){
        	Log.i("FormEntryTabletActivity", "triggerJumpToAtStartup OutOfMemoryError");
        }catch(StackOverflowError e){
        	e.printStackTrace();
        	Log.i("FormEntryTabletActivity", "triggerJumpToAtStartup StackOverflowError");
        }catch(Exception e){
        	e.printStackTrace();
        }
		
		if (!hasNavigated){
			// go back to the saved index as usual
			FormEntryActivity.mFormEntryController.jumpToIndex(savingIdx);
			if (!isFormIndexInCurrentPage(fec.model.currentIndex)) {
				ensureCurrentPage();
			} else {
				jumpToIndexWithFlag(fec.model.currentIndex, 10, true);
			}
		}
		// A freshly loaded form on the page it already shows has nothing drawn yet: draw the page,
		// with answer-change tracking off while the views are built, as the question-view toggle
		// draws it (widgets that set their answer as they are built report it).
		if (!mbSingleWidget && questionWidgetCache.isEmpty()) {
			withoutAnswerTracking(this::showQuestionsInFullWidget);
		}
		
		StringBuilder builder = new StringBuilder("triggerJumpToAtStartup end at:");
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(FormEntryActivity.mFormEntryController.model.currentIndex, builder, "FormEntryTabletActivity");
		elapseTime.end();

		if (pendingIndexes!=null) pendingIndexes.clear();
		
		FormEntryTabletActivity.clearRememberFlags(mFormEntryModel.formDef.getInstance().getRoot());
		Log.i("FormEntryTabletActivity", "loadingComplete END");
	}

	public final int stepQuestionView(boolean stepForward, boolean stepOverThisThread) {
		Log.i("FormEntryTabletActivity", "stepEventForQuestionView");
		
		FormEntryModel fem = FormEntryActivity.mFormEntryController.model;
		FormIndex searchIndex;
		FormIndex startIndex = searchIndex = fem.currentIndex;
		boolean skipWidget;
		try{
		// The walk keeps going past indexes that are in the form but not relevant, and past
		// questions for which H0() holds or whose data type is 17. An error stops the walk, and
		// searchIndex keeps the last value it reached.
		do {
			skipWidget=false;
			if (stepForward){
				if (FormEntryActivity.mFormEntryController.model.getElementType(FormEntryActivity.mFormEntryController.model.currentIndex) == FormEntryController.EVENT_BEGINNING_OF_FORM) {
					FormEntryActivity.mFormEntryController.stepToNextEvent();
				}
				searchIndex = FormEntryActivity.mFormEntryController.model.formDef.incrementIndex(searchIndex);
			}else{
				if (FormEntryActivity.mFormEntryController.model.getElementType(FormEntryActivity.mFormEntryController.model.currentIndex) == FormEntryController.EVENT_END_OF_FORM) {
					FormEntryActivity.mFormEntryController.stepToPreviousEvent();
				}
				searchIndex = FormEntryActivity.mFormEntryController.model.formDef.decrementIndex(searchIndex);
			}
			
			// data type 17 is never shown as a widget
			if (fem.getElementType(searchIndex)==FormEntryController.EVENT_QUESTION){
				FormEntryPrompt fep = fem.getQuestionPrompt(searchIndex);
				skipWidget = fep.isHideInMobile() || fep.mTreeElement.dataType==17;
			}
			
		} while ( (searchIndex.isInForm() 
				&& !FormEntryActivity.mFormEntryController.model.isIndexRelevant(searchIndex))
				|| skipWidget==true);
		}catch(OutOfMemoryError e){
			Log.i("FormEntryTabletActivity", "stepEventForQuestionView OutOfMemoryError");
		}catch(StackOverflowError e){
			e.printStackTrace();
			Log.i("FormEntryTabletActivity", "stepEventForQuestionView StackOverflowError");
		}catch(Exception e){
			e.printStackTrace();
		}
		// With stepOverThisThread false, startIndex is passed back to the controller and only the
		// event type at the found index is returned.
		if (!stepOverThisThread){
			FormEntryActivity.mFormEntryController.jumpToIndex(startIndex);
			return fem.getElementType(searchIndex);
		}
		return FormEntryActivity.mFormEntryController.jumpToIndex(searchIndex);
	}

	public final boolean[] computeRepeatCountChanges(){
		Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B START");
		
		// Slot 0 is set when a changed repeat has more instances than its variable count. Slot 1
		// is set when it has fewer, or when its template deletes on variable change.
		boolean[] checkedIfRepeatCountChanges = new boolean[]{false,false};
		
		FormEntryModel fem = FormEntryActivity.mFormEntryController.model;
		FormIndex startFormIndex = fem.currentIndex;
		FormDef fd = fem.formDef;
		FormIndex idx=FormIndex.createEndOfFormIndex();
		FormEntryActivity.mFormEntryController.jumpToIndex(idx);
		
		boolean hasChanged = false;
		// Any error ends the scan early. startFormIndex is still passed to the controller after
		// the loop, wherever the scan stopped.
		do {
			try{
				idx = fd.decrementIndex(idx);
				FormEntryCaption fc = fem.getElement(idx);
				int event = fem.getElementType(idx);
				
				FormIndex fi = fc.index;
				
				// 16: repeat event
				if (event== 16){
					int deletedRepeatCAount = AppUtils.getVariableCountRepeat(fi,fem);
					
					Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B:   ref:" + idx.getReference()
							+ ", fc.getMultiplicity(): " + fi.getElementMultiplicity()
							+ ", variableCount:" + deletedRepeatCAount);
					// Instances match by exact reference here, while the prompt branch below
					// matches any instance by generic reference.
					if (changedRepeatReferences.contains(idx.getReference())){
						if (fc.form.getInstance().getTemplatePath(fc.index.getReference()).isDeleteWhenVarChange()){
							idx = FormEntryActivity.mFormEntryController.deleteRepeat(idx);
							idx = fd.decrementIndex(idx);
							Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B [isClearWhenVarChange] DELETE REPEAT: ref:" + idx.getReference());
						} else if (fi.getElementMultiplicity() >= deletedRepeatCAount){
							Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B DELETE REPEAT: ref:" + idx.getReference());
							idx = FormEntryActivity.mFormEntryController.deleteRepeat(idx);
							idx = fd.decrementIndex(idx);
						} else if (fi.getElementMultiplicity() < deletedRepeatCAount) {
							Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B EVENT_REPEAT count increase: ref:" + idx.getReference().genericize());
							checkedIfRepeatCountChanges[1] = true;
						}
					}
					
				} else if (fem.getElementType(idx)==FormEntryController.EVENT_PROMPT_NEW_REPEAT){
					int deletedRepeatCAount = AppUtils.getVariableCountRepeat(fi, fem);
					Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B: EVENT_PROMPT_NEW_REPEAT  ref:"
							+ idx.getReference()
							+ ", fc.getMultiplicity(): " + fi.getElementMultiplicity()
							+ ", variableCount:" + deletedRepeatCAount);
					// Reset for every prompt, so a match for one repeat does not carry over to the
					// next.
					hasChanged = false;
					for (Iterator<TreeReference> tf = changedRepeatReferences.iterator(); tf.hasNext();){
						if (tf.next().genericize().equals(idx.getReference().genericize())){
							hasChanged = true;
							break;
						}
					}
					if (hasChanged){
						if (fc.form.getInstance().getTemplatePath(fc.index.getReference()).isDeleteWhenVarChange()){
							Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B [isClearWhenVarChange] count decrease: ref:" + idx.getReference().genericize());
							checkedIfRepeatCountChanges[1] = true;
						} else if (fi.getElementMultiplicity() > deletedRepeatCAount){
							Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B count decrease: ref:" + idx.getReference().genericize());
							checkedIfRepeatCountChanges[0] = true;
						} else if (fi.getElementMultiplicity() < deletedRepeatCAount) {
							Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B count increase: ref:" + idx.getReference().genericize());
							checkedIfRepeatCountChanges[1] = true;
						}
					}
				}
			}catch(OutOfMemoryError e){
				Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B OutOfMemoryError");
				break;
			}catch(StackOverflowError e){
				e.printStackTrace();
				Log.i("FormEntryTabletActivity", "deleteVariableRepeatCountTablesE2B StackOverflowError");
				break;
			}catch(Exception e){
				e.printStackTrace();
				break;
			}
		} while (idx.isInForm());
		
		FormEntryActivity.mFormEntryController.jumpToIndex(startFormIndex);
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(
				new StringBuilder("deleteVariableRepeatCountTablesE2B END deleted: ")
				.append(checkedIfRepeatCountChanges[0])
				.append(", new: "), 
				checkedIfRepeatCountChanges[1], "FormEntryTabletActivity");
				
		return checkedIfRepeatCountChanges;
	}
	
	public final void updatePageIndex() {
		computeAllBreakPageQuestions(FormEntryActivity.mFormEntryController);

		FormIndex currentIndex = mFormEntryModel.currentIndex;
		// A page's button puts the form at the page's bookmark (entry i-1): it stays on that page.
		if (mCurrentPage > 1 && mCurrentPage < pageIndexes.size() && currentIndex.equals(pageIndexes.get(mCurrentPage - 1))) {
			return;
		}
		// Page i covers indexes after entry i-1 up to and including entry i. For example, with
		// entries at 0, 5 and 9, an index at 7 gives page 2. If no range matches, mCurrentPage
		// keeps its value. A list of fewer than two entries never matches.
		for (int i = 1; i < pageIndexes.size(); i++) {
			if (currentIndex != null
					&& currentIndex.compareTo(pageIndexes.get(i - 1)) > 0
					&& currentIndex.compareTo(pageIndexes.get(i)) <= 0) {
				if (i != mCurrentPage) {
					mCurrentPage = i;
				}
				break;
			}
		}
		// The beginning of the form falls in no range, so it is pinned to page 1.
		if (currentIndex.isBeginningOfFormIndex() && mCurrentPage != 1) {
			mCurrentPage = 1;
		}
	}
	
	/**
	 * Draws the bitmap (and, if asked, the view) into a JPEG file and returns
	 * the path to that file as a string
	 * 
	 * @param container
	 * @param caption
	 * @param bmp
	 * @param showControl
	 */
	public final String exportBitmapToFile(View container, String caption,
			Bitmap bmp, boolean showControl) {
		String formName;
		String barcodeFolderPath = StoragePaths.printImageFolder;

		if (this.formPath != null) {
			// Takes the text between the last '/' and the last '.', e.g. "/forms/Survey.xml" gives
			// "Survey".
			formName = this.formPath.substring(this.formPath.lastIndexOf("/")+1, this.formPath.lastIndexOf("."));
		} else {
			formName = "print";
		}
		
		Date date = new Date();
		// 17 digits, down to the millisecond.
		String dateTime = new SimpleDateFormat("yyyyMMddHHmmssSSS")
				.format(Long.valueOf(date.getTime()));

		FileUtils.ensureDirectory(barcodeFolderPath);
		// Create a path where we will place our image in the file
		// system.
		StringBuilder builder = new StringBuilder();
		String barcodePath = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.appendToString(barcodeFolderPath, formName, dateTime, ".jpg", builder);
		try {
			int width;
			Context context = container.getContext();
			// The output is at least as wide as the screen, except for an AnswerProvider,
			// which keeps the bitmap width. Any extra width stays white to the right of the image.
			width = AppUtils.getContentWidth(context);
			if (container instanceof AnswerProvider) {
				width = bmp.getWidth();
			}
			Bitmap newbmp;
			if (width > bmp.getWidth()) {
				newbmp = Bitmap.createBitmap(width, bmp.getHeight(), bmp.getConfig());
				Log.i("FormEntryTabletActivity", "exportBitmapToFile " + caption + ", expand width:" + width);
			} else {
				newbmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
			}
			Canvas cvs = new Canvas(newbmp);
			cvs.drawColor(Color.WHITE);
			cvs.drawBitmap(bmp, 0, 0, null);
			if (showControl){
				// The view is drawn over the bitmap from the same origin, not beside it.
				container.draw(cvs);
			}
			Log.i("FormEntryTabletActivity", "exportBitmapToFile " + caption + ", bmp:" + bmp.getWidth()
					+ " x " + bmp.getHeight() + ", bitmapPath:" + barcodePath);
			FileOutputStream out = new FileOutputStream(barcodePath);
			// JPEG at quality 100.
			newbmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			
			newbmp.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The path is returned even when writing failed, so the file may not exist.
		return barcodePath;
	}
	
	public final void refreshDeleteSectionControls(FormNode node, TabletRepeatQuestionView tf){
		try{
			
			// An index recorded for this node takes precedence over the view's own delete index.
			FormIndex indexOfThis = (FormIndex) addNewSectionIndexes.get(node);
			
			if (indexOfThis==null){
				indexOfThis = tf.getDeleteIndex();
			}
			
			Log.i("FormEntryTabletActivity", new StringBuilder("refreshDeleteSectionControls index ")
					.append(indexOfThis!=null ? (Object) indexOfThis.getReference() : "null")
					.append(tf.getDeleteIndex())
					.toString());
			
			FormEntryCaption fc = mFormEntryModel.getElement(indexOfThis);
			
			// Deleting is offered only when more than one section exists and either the template
			// allows deletion or the section is empty. Otherwise the listener is cleared.
			if (indexOfThis != null 
					&& !containsOnlyOneSection(indexOfThis)
					&& (fc.form.getInstance().getTemplatePath(fc.index.getReference()).isAllowDelete() || !isSectionNotEmpty(indexOfThis))){
				final FormIndex deleteIndex = indexOfThis;
				tf.setDeleteSectionOnClickListener(new DeleteRepeatClickListener(this, deleteIndex));
			} else {
				tf.setDeleteSectionOnClickListener(null);
			}
		}catch(Exception e){
			Log.e("FormEntryTabletActivity", "refreshDeleteSectionControls Error");
			e.printStackTrace();
		}

	}

	public final void jumpToIndex(FormIndex index) {
		FormEntryActivity.mFormEntryController.jumpToIndex(index);
		// Same pattern as after loading: an index off the current page goes through
		// ensureCurrentPage; otherwise jumpToIndexWithFlag is called with flag 10.
		if (!isFormIndexInCurrentPage(mFormEntryModel.currentIndex)) {
			ensureCurrentPage();
		} else {
			jumpToIndexWithFlag(mFormEntryModel.currentIndex, 10, true);
		}
	}

	public final void exportFormViewToBitmaps(ViewGroup viewgroup, Vector vector) {
		Log.i("FormEntryTabletActivity", "exportFormViewToBitmaps "+viewgroup.getClass().getSimpleName());
		int i = 0;
		try{
			for(;i<viewgroup.getChildCount(); i++){
				View view = viewgroup.getChildAt(i);
				String str = null;
				if((view instanceof QuestionView) && ((QuestionView)view).getFormIndex()!=null) {
					str = ((QuestionView)view).getFormIndex().getReference().toString();
				}
				if(view instanceof FixedTableQuesionView){
					TableLayout tablelayout = (TableLayout)view.findViewById(R.id.table_body);
					ViewGroup viewgroup1 = (LinearLayout)view.findViewById(R.id.question_container);
					int j = viewgroup1.getPaddingTop();
					int paddingBottom = viewgroup1.getPaddingBottom();
					if(j>0){
						// A square bitmap whose side equals the padding is exported, so the gap
						// becomes its own entry in the list. It is recycled once exported.
						Bitmap bitmap = Bitmap.createBitmap(j, j, android.graphics.Bitmap.Config.ARGB_8888);
						vector.add(exportBitmapToFile(viewgroup1, str+" [padding top]", bitmap, false));
						bitmap.recycle();
					}
					TextView textview = (TextView)view.findViewById(R.id.question_text);
					if(textview.getVisibility()==View.VISIBLE) {
						String[] question_image = exportViewToImages(textview, str);
						if(question_image!=null && question_image.length>0) vector.add(question_image[0]);
					}
					// Rows with no images stay null and are skipped below. Example: row A has 2
					// images and row B has 1, giving the order A0, B0, A1.
					String image_f[][] = new String[tablelayout.getChildCount()][];
					int max_col = 0;
					for(int j1=0; j1<tablelayout.getChildCount(); j1++){
						String[] currentRow = exportViewToImages((TableRow) tablelayout.getChildAt(j1), str);
						image_f[j1] = currentRow;
						max_col = Math.max(max_col, (currentRow!=null ? currentRow.length : 0));
					}
					// add the row images column by column
					for(int k=0;k<max_col;k++){
						for(int i1=0;i1<tablelayout.getChildCount();i1++) {
							if(image_f[i1]!=null && image_f[i1].length>k) {
								vector.add(image_f[i1][k]);
							}
						}
					}
					if(paddingBottom>0){
						Bitmap bitmap2 = Bitmap.createBitmap(paddingBottom, paddingBottom, android.graphics.Bitmap.Config.ARGB_8888);
						vector.add(exportBitmapToFile(viewgroup1, str+" [padding bottom]", bitmap2, false));
						bitmap2.recycle();
					}
				} else if(view instanceof AnswerProvider){
					String[] question_image = exportViewToImages(view, str);
					if(question_image!=null) {
						for(String string : question_image) {
							vector.add(string);
						}
					}
					Log.i("FormEntryTabletActivity", "exportFormViewToBitmaps ZebraPrintView fileNames.size:"+vector.size()+((ViewGroup) view).getChildCount());
				} else if(view instanceof TabletRepeatQuestionView){
					Log.i("FormEntryTabletActivity", "exportFormViewToBitmaps name:"+str+", VISIBLE:"+(((TabletRepeatQuestionView)view).getVisibility()==View.VISIBLE));
					if(((TabletRepeatQuestionView)view).getVisibility()==View.VISIBLE){
						String[] question_image = exportViewToImages(view, str);
						if(question_image!=null) {
							for(String string : question_image) {
								vector.add(string);
							}
						}
					}
				} else if(view instanceof org.raltalor.collect.android.views.QuestionView){
					String[] question_image = exportViewToImages(view.findViewById(R.id.question_container), str);
					if(question_image!=null) {
						for(String string : question_image) {
							vector.add(string);
						}
					}
				} else if(view instanceof ViewGroup) {
					exportFormViewToBitmaps((ViewGroup) view, vector);
				}
			}
		} catch (Error e){
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public final void refreshFacingsTables() {
		if(mFormEntryModel.getElementType(mFormEntryModel.currentIndex)==FormEntryController.EVENT_QUESTION){
			String newStoreId = AppUtils.getStoreIdValue(FormEntryActivity.mFormEntryController);
			// storeId must be non-null here. Any change of store clears every repeat section.
			if(!storeId.equals(newStoreId)){
				deleteAllRepeatSections();
				storeId = newStoreId;
			}
			Log.i("FormEntryTabletActivity", "refreshFacingsTables mStoreId: "+storeId+", newStoreId: "+newStoreId);
		}
	}	
	
	public void getAllBreakPageQuestions(FormEntryController formController) {
		Log.i("FormEntryTabletActivity", "getAllBreakPageQuestions");
		FormEntryModel model = formController.model;
		// The current index is saved and then restored after the catch blocks, so it comes back
		// even when the walk fails partway.
		FormIndex currentIndexTemp = model.currentIndex;
		try{
			formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			pageIndexes.clear();
			// The list starts with the beginning index and ends with the end index, so each pair
			// of neighbouring entries marks one page.
			pageIndexes.add(model.currentIndex);
			formController.stepToNextEvent();
			while(model.getElementType(model.currentIndex) != FormEntryController.EVENT_END_OF_FORM){
				// data type 17 marks a page-break question
				if(model.getElementType(model.currentIndex) == FormEntryController.EVENT_QUESTION
						&& model.getQuestionPrompt(model.currentIndex).mTreeElement.dataType == 17) {
					pageIndexes.add(model.currentIndex);
					// The first entry is removed when a break sits at local index 0 with instance
					// index -1. A form that opens with a break then has no empty leading range.
					if(model.currentIndex.getLocalIndex()==0 && model.currentIndex.getInstanceIndex() == -1) pageIndexes.remove(0);
				}
				formController.stepToNextEvent();
			}
			pageIndexes.add(FormIndex.createEndOfFormIndex());
		} catch (OutOfMemoryError e) {
			Log.i("FormEntryTabletActivity", "getAllBreakPageQuestions OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i("FormEntryTabletActivity", "getAllBreakPageQuestions StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		formController.jumpToIndex(currentIndexTemp);
	}

    /**
     * Nothing is printed unless connection settings exist: a Bluetooth printer needs an address,
     * and any other printer needs both an IP address and a port. When one is missing, a message is
     * shown and the method returns.
     */
    public final void printDocument(Vector vector) {
        ZebraSettingsDialog dialogHelper = new ZebraSettingsDialog(this);
        if (PrinterPreferences.isBluetooth(this)) {
            if (StringUtils.isNullOrEmpty(PrinterPreferences.getBluetoothAddress(this))) {
                dialogHelper.showError("There is no bluetooth address", null, null);
                return;
            }
        } else if (StringUtils.isNullOrEmpty(PrinterPreferences.getIpAddress(this)) || StringUtils.isNullOrEmpty(PrinterPreferences.getPort(this))) {
            dialogHelper.showError("There is no ip address or port", null, null);
            return;
        }
        processPrint(new PrintCallback(vector, this.currentPrompt));
    }

	public final String createPdfFromFiles(Vector fileNames) {
		// formPath needs a '.' after its last '/', or substring throws here, outside the try.
		// Example: "/forms/Survey.xml" gives "Survey", saved as rootPath + "Survey_Page_2.pdf"
		// when printCopies is 2.
		String fileName = formPath.substring(formPath.lastIndexOf('/')+1, formPath.lastIndexOf('.'));
		fileName = StoragePaths.appPath+fileName+"_Page_"+printCopies+".pdf";
		Log.i("FormEntryTabletActivity", "exportPdfNew fileNames.size:"+fileNames.size()+(fileNames.size()>0 ? ", "+fileName : ""));
		if(fileNames.size()>0) {
			try {
				PDFBoxResourceLoader.init(getApplicationContext().getApplicationContext());
				//create a new document
				PDDocument doc = new PDDocument();

				//create a new page (A4)
				PDPage page = new PDPage();

				// 595 x 842 points is A4 at 72 points per inch; a margin of 36 is half an inch.
				float height = 842;
				float width = 595;

				page.setMediaBox(new PDRectangle(width, height));
				//add the page to the document 
				doc.addPage(page);

				COSArray mediaBox = page.getMediaBox().getCOSArray();
				float boxWidth = ((COSNumber) mediaBox.get(2)).floatValue() - ((COSNumber) mediaBox.get(0)).floatValue();
				mediaBox = page.getMediaBox().getCOSArray();
				float boxHeight = ((COSNumber) mediaBox.get(3)).floatValue() - ((COSNumber) mediaBox.get(1)).floatValue();
				String size = boxWidth+", "+boxHeight+", MARGIN:36";

				Log.i("FormEntryTabletActivity", "exportPdfNew media box A4:" + size);
				FormEntryPrompt prompt = currentPrompt;
				if (prompt!=null && !prompt.mTreeElement.isHideCompanyLogo() && fileNames.size()>0 && findViewById(R.id.doforms_image)!=null) {
					String[] question_image = exportViewToImages((ImageView) findViewById(R.id.doforms_image), "doforms_image");
					// The logo goes in at index 0 so it is drawn first, at the top of page one.
					// This changes the caller's vector, and the logo file is deleted with the
					// rest.
					if(question_image!=null && question_image.length>0) fileNames.addAll(0, Arrays.asList(question_image));
				}

				// left and right margin together
				float margins = 72;
				
				if(currentPrompt.mTreeElement.isPrintOnOnePage()) {
					// grow the page to fit all images
					float nextItemStart = margins;
					for(Object fileObj : fileNames) {
						if(fileObj!=null) {
							ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo((String) fileObj);
							mediaBox = page.getMediaBox().getCOSArray();
							float scale = (((COSNumber) mediaBox.get(2)).floatValue() - ((COSNumber) mediaBox.get(0)).floatValue()-margins)/info.width;
							nextItemStart += info.height * scale;
						}
					}
					// Rounding up keeps the last image from dropping below the margin because of
					// float error, which would force an extra page.
					page.setMediaBox(new PDRectangle(width, (float) Math.ceil(nextItemStart)));
					mediaBox = page.getMediaBox().getCOSArray();
					float newBoxWidth = ((COSNumber) mediaBox.get(2)).floatValue() - ((COSNumber) mediaBox.get(0)).floatValue();
					mediaBox = page.getMediaBox().getCOSArray();
					Log.i("FormEntryTabletActivity", "exportPdfNew NEW media box A4:" + newBoxWidth+", "+(((COSNumber) mediaBox.get(3)).floatValue() - ((COSNumber) mediaBox.get(1)).floatValue())
							+", MARGIN:36");
				}
								
				PDPageContentStream pageStream = new PDPageContentStream(doc, page);
				
				float margin = 36;
				mediaBox = page.getMediaBox().getCOSArray();
				// PDF y runs upward from the bottom, so drawing starts at the top edge minus the
				// margin and moves down. Example: 842 - 36 = 806, then 606 after a 200-point
				// image.
				float nextItemStart = ((COSNumber) mediaBox.get(3)).floatValue() - ((COSNumber) mediaBox.get(1)).floatValue()-margin;
				for(Object fileObj : fileNames) {
					if ( fileObj!=null) {
						PDImageXObject pdImg = JPEGFactory.createFromStream(doc, new FileInputStream((String) fileObj));
						ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo((String) fileObj);
						
						mediaBox = page.getMediaBox().getCOSArray();
						float scale = (((COSNumber) mediaBox.get(2)).floatValue() - ((COSNumber) mediaBox.get(0)).floatValue()-margins)/(float) info.width;
						float newWidth = info.width * scale;
						float newHeight = info.height * scale;
						
						nextItemStart -= newHeight;
						
						if(nextItemStart<margin) {
							// image does not fit: continue on a new A4 page
							page = new PDPage();
							page.setMediaBox(new PDRectangle(width, height));
							doc.addPage(page);						
							// The old page's stream is closed before a stream is opened on the new
							// page, and later images draw there. An image taller than the usable
							// 770 points still ends below the margin; no further page is added for
							// it.
							pageStream.close();
							pageStream = new PDPageContentStream(doc, page);
							mediaBox = page.getMediaBox().getCOSArray();
							nextItemStart = ((COSNumber) mediaBox.get(3)).floatValue() - ((COSNumber) mediaBox.get(1)).floatValue()-margin-newHeight;
							Log.i("FormEntryTabletActivity", "exportPdfNew new page file:" + new File((String) fileObj).getName()+", scaled w:"+newWidth+", h:"+newHeight+", pos: "+margin+", "+nextItemStart);
						} else {
							Log.i("FormEntryTabletActivity", "exportPdfNew file:" + new File((String) fileObj).getName()+", scaled w:"+newWidth+", h:"+newHeight+", pos: "+margin+", "+nextItemStart);
						}
						pageStream.drawImage(pdImg, margin, nextItemStart, newWidth, newHeight);
					}
				}
				pageStream.close();
				doc.save(fileName);
				doc.close();
				
				// Images are deleted only after a successful save; on an exception they stay. The
				// path is returned even when nothing was written.
				for(Object fileObj : fileNames) {
					Log.i("FormEntryTabletActivity", "exportPdfNew delete fileName:" + (new File((String) fileObj)).getName()+":"+(new File((String) fileObj)).delete());
				}
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fileName;
	}
	
	public final void refreshFacingsTablesNewDrf() {
		if(mFormEntryModel.getElementType(mFormEntryModel.currentIndex)==FormEntryController.EVENT_QUESTION){
			String newStoreId;
			FormDef formDef = mFormEntryModel.formDef;
			TreeElement treeElement = formDef.getTreeElementByName(formDef.getInstance().getRoot(), "store_id");
			if(treeElement != null && treeElement.getValue()!=null){
				newStoreId = treeElement.getValue().getDisplayText();
				if(!storeId.equals(newStoreId)){
					deleteAllRepeatSections();
					storeId = newStoreId;
				}
			} else {
				newStoreId = "";
			}
			Log.i("FormEntryTabletActivity", "refreshFacingsTablesNew_drf mStoreId: "+storeId+", newStoreId: "+newStoreId);
		}
	}	

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		try {
			return super.dispatchKeyEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is swallowed and the event is reported as handled, so it goes no
			// further.
			return true;
		}
	}

	public final void newRepeat() {
		Log.i("FormEntryTabletActivity", "newRepeat bShowFullQuestionView:true, mbSingleWidget:"+mbSingleWidget);
		// In single-widget mode nothing is rebuilt or scrolled.
		if(!mbSingleWidget) {
			showQuestionsInFullWidget();
			jumpToIndexWithFlag(mFormEntryModel.currentIndex, 1000, true);
		}
	}

    /**
     * Renders a view to one or more image files and returns their paths. It returns null when the
     * view is null, when it has no size on API 29 and later, or when no bitmap could be made.
     * Otherwise the array has one entry per slice, and an entry stays null if its crop produced no
     * bitmap.
     */
    public final String[] exportViewToImages(View view, String defaultTitle) {
        Bitmap bmp;
        int maxWidth;
        int maxHeight;
        int plitH;
        int[] splitHs;
        Bitmap rotateBitmap;
        String[] bitmapPaths = null;
        if (view == null) {
            Log.i("FormEntryTabletActivity", "exportViewToBitmap " + defaultTitle + " NULL question_container");
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                StringBuilder sb = new StringBuilder("exportViewToBitmap skip empty view ");
                sb.append(defaultTitle);
                sb.append(", w:");
                sb.append(view.getWidth());
                sb.append(", h:");
                sb.append(view.getHeight());
                Log.i("FormEntryTabletActivity", sb.toString());
                return null;
            }
            // ARGB_8888 uses 4 bytes per pixel. The long cast keeps large views from overflowing
            // int, for example 1080 x 20000 x 4 = 86,400,000.
            long bytesRequired = (long) view.getWidth() * view.getHeight() * 4;
            long freeHeap = Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            StringBuilder sb2 = new StringBuilder("exportViewToBitmap bytesRequired:");
            sb2.append(bytesRequired);
            sb2.append(", freeHeap:");
            sb2.append(freeHeap);
            Log.i("FormEntryTabletActivity", sb2.toString());
            // Draw at half size when the free heap is short
            float scale = 1.0f;
            // Full size needs twice the bitmap size in free heap, because later padding and
            // rotation can hold a second bitmap of similar size. With 86,400,000 bytes required
            // and less than 172,800,000 free, a 1080 x 20000 view becomes a 540 x 10000 bitmap.
            if (((long) 2) * bytesRequired > freeHeap) {
                scale = 0.5f;
            }
            int w = (int) (((float) view.getWidth()) * scale);
            int h = (int) (((float) view.getHeight()) * scale);
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(bmp);
            // The canvas is scaled to match, so the whole view fits the smaller bitmap.
            canvas2.scale(scale, scale);
            view.draw(canvas2);
            StringBuilder sb3 = new StringBuilder("exportViewToBitmap using Canvas ");
            sb3.append(defaultTitle);
            sb3.append(", bmp:");
            sb3.append(bmp);
            sb3.append(", scale:");
            sb3.append(scale);
            sb3.append(", width:");
            sb3.append(w);
            sb3.append(", height:");
            sb3.append(h);
            Log.i("FormEntryTabletActivity", sb3.toString());
        } else {
            // Before API 29 the drawing cache is used only as a check. The bitmap itself is drawn
            // by hand, and the cache is switched off again at the end of this branch.
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache(true);
            if (view.getDrawingCache() != null) {
                bmp = null;
                try {
                    int measuredWidth = view.getMeasuredWidth();
                    int measuredHeight = view.getMeasuredHeight();
                    view.layout(0, 0, measuredWidth, measuredHeight);
                    bmp = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas3 = new Canvas(bmp);
                    Drawable bgDrawable = view.getBackground();
                    if (bgDrawable != null) {
                        bgDrawable.draw(canvas3);
                    }
                    view.draw(canvas3);
                    StringBuilder sb4 = new StringBuilder("createBitmapFromView w:");
                    sb4.append(bmp.getWidth());
                    sb4.append(", h:");
                    sb4.append(bmp.getHeight());
                    Log.i("FormEntryTabletActivity", sb4.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Passing 0 for both specs is MeasureSpec.UNSPECIFIED, so the view reports its
                // natural, unclipped size.
                view.measure(0, 0);
                StringBuilder sb5 = new StringBuilder("exportViewToBitmap measure: ");
                sb5.append(defaultTitle);
                sb5.append(", w:");
                sb5.append(view.getMeasuredWidth());
                Log.i("FormEntryTabletActivity", sb5.toString());
                if (view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0) {
                    bmp = null;
                } else {
                    bmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    StringBuilder sb6 = new StringBuilder("exportViewToBitmap large size ");
                    sb6.append(defaultTitle);
                    sb6.append(", bmp:");
                    sb6.append(bmp);
                    Log.i("FormEntryTabletActivity", sb6.toString());
                }
            }
            view.setDrawingCacheEnabled(false);
        }
        if (bmp != null) {
            AppUtils appUtils = AppUtils.instance;
            maxWidth = AppUtils.getPrintWidth(view.getContext());
            // The page height follows from the print width. A 576-pixel width gives int(576 x
            // 1.4991597) = 863.
            maxHeight = (int) (((float) maxWidth) * 1.4991597f);
            if (view instanceof AnswerProvider) {
                int[] splitHs3 = null;
                // A print table keeps its own bitmap width instead of the printer maximum. In long
                // horizontal printing the full height also counts as one page.
                maxWidth = bmp.getWidth();
                if (appUtils.isLongPrint(this) && this.currentPrompt.mTreeElement.isHorizontalPrint()) {
                    maxHeight = bmp.getHeight();
                }
                // Single-page printing skips splitting, so the table is exported as one image.
                if (!AppUtils.isSinglePagePrint(this)) {
                    // Split the table's rows into slices no taller than maxSplitH
                    AnswerProvider table = (AnswerProvider) view;
                    int maxSplitH;
                    if (appUtils.isLongPrint(table.getContext())) {
                        table.formController.getQuestionPrompt(table.formIndex).mTreeElement.isHorizontalPrint();
                        Log.i("q", "getSplitHeightArray maxH:8000");
                        maxSplitH = 8000;
                    } else {
                        maxSplitH = 1000;
                    }
                    // The first slice also includes the table's top padding.
                    int sliceH = table.getPaddingTop();
                    // There is at most one slice per child plus the final remainder, so childCount
                    // + 1 entries are always enough.
                    int[] heights = new int[table.getChildCount() + 1];
                    EnumSet<ShadingShape.FillStyle> fillStyles = EnumSet.of(ShadingShape.FillStyle.BORDER_TOP);
                    StateListDrawable borderDrawable = new StateListDrawable();
                    int[] emptyState = new int[0];
                    table.getContext();
                    ShadingShape2 shape = new ShadingShape2(-1, -65536, 5.0F, fillStyles);
                    borderDrawable.addState(emptyState, new ShapeDrawable(shape));
                    int count = 0;
                    for (int child = 0; child < table.getChildCount(); child++) {
                        View childView = table.getChildAt(child);
                        // Child heights are measured unclipped, so the slice sizes match the full
                        // rendered table.
                        childView.measure(0, 0);
                        int measuredHeight = childView.getMeasuredHeight();
                        int nextH = measuredHeight + sliceH;
                        // A child that does not fit starts a new slice. A single child taller than
                        // maxSplitH still gets one slice of its own height. Example with maxSplitH
                        // 1000, padding 20 and children 400, 500, 300: the slices are 920 and 300.
                        if (nextH > maxSplitH) {
                            heights[count] = sliceH;
                            Log.i("q", "getSplitHeightArray A plitH2 add : " + sliceH);
                            count++;
                            sliceH = measuredHeight;
                        } else {
                            sliceH = nextH;
                        }
                    }
                    // The last open slice is added only when it has height.
                    if (sliceH > 0) {
                        heights[count] = sliceH;
                        count++;
                        Log.i("q", "getSplitHeightArray B plitH2 add : " + sliceH);
                    }
                    splitHs3 = new int[count];
                    for (int k = 0; k < count; k++) {
                        splitHs3[k] = heights[k];
                    }
                    Log.i("q", "getSplitHeightArray ret: " + Integer.valueOf(count));
                }
                StringBuilder sb7 = new StringBuilder("exportViewToBitmap splitHs.size: ");
                sb7.append(splitHs3 != null ? Integer.valueOf(splitHs3.length) : "null");
                Log.i("FormEntryTabletActivity", sb7.toString());
                // Without split heights the whole bitmap is a single image.
                plitH = splitHs3 != null ? splitHs3.length : 1;
                splitHs = splitHs3;
            } else {
                plitH = 1;
                splitHs = null;
            }
            StringBuilder sb8 = new StringBuilder("exportViewToBitmap ");
            sb8.append(defaultTitle);
            sb8.append(", bmp:");
            sb8.append(bmp.getWidth());
            sb8.append(" x ");
            sb8.append(bmp.getHeight());
            sb8.append(", maxW:");
            sb8.append(maxWidth);
            sb8.append(", maxH:");
            sb8.append(maxHeight);
            sb8.append(", plitW:1, plitH:");
            sb8.append(plitH);
            sb8.append(", splitHs.size:");
            sb8.append(splitHs != null ? Integer.valueOf(splitHs.length) : "");
            Log.i("FormEntryTabletActivity", sb8.toString());
            bitmapPaths = new String[plitH];
            if (plitH == 1) {
                // Horizontal single-image output is turned 270 degrees, so the bitmap's height
                // becomes the printed width.
                if (this.currentPrompt.mTreeElement.isHorizontalPrint()) {
                    if (!"".equals(this.currentPrompt.mTreeElement.getPaperLength())) {
                        int printerWidth = AnswerProvider.getPrinterWidth(this.currentPrompt.mTreeElement.getPrintType());
                        StringBuilder sb9 = new StringBuilder("exportViewToBitmap rotateBitmap A2 ");
                        sb9.append(printerWidth);
                        Log.i("FormEntryTabletActivity", sb9.toString());
                        // When the image is shorter than the printer width it is padded below.
                        // After rotation it is then exactly printerWidth wide, for example 576 x
                        // 300 padded to 576 x 832.
                        if (bmp.getHeight() < printerWidth) {
                            StringBuilder sb10 = new StringBuilder("exportViewToBitmap rotateBitmap A2 add spare space below ");
                            sb10.append(printerWidth);
                            Log.i("FormEntryTabletActivity", sb10.toString());
                            Bitmap canvasBitmap2 = Bitmap.createBitmap(maxWidth, printerWidth, bmp.getConfig());
                            new Canvas(canvasBitmap2).drawBitmap(bmp, 0.0f, 0.0f, null);
                            bmp.recycle();
                            StringBuilder sb11 = new StringBuilder("exportViewToBitmap A2 ");
                            sb11.append(defaultTitle);
                            sb11.append(", bmp:");
                            sb11.append(canvasBitmap2.getWidth());
                            sb11.append(" x ");
                            sb11.append(canvasBitmap2.getHeight());
                            Log.i("FormEntryTabletActivity", sb11.toString());
                            bmp = canvasBitmap2;
                        }
                    } else {
                        StringBuilder sb12 = new StringBuilder("exportViewToBitmap rotateBitmap A ");
                        sb12.append(maxWidth);
                        Log.i("FormEntryTabletActivity", sb12.toString());
                        // Without a paper length the image is padded below to a maxWidth x
                        // maxWidth square before rotating.
                        if (bmp.getHeight() < maxWidth) {
                            StringBuilder sb13 = new StringBuilder("exportViewToBitmap rotateBitmap A add spare space below ");
                            sb13.append(maxWidth);
                            Log.i("FormEntryTabletActivity", sb13.toString());
                            Bitmap bitmap = Bitmap.createBitmap(maxWidth, maxWidth, bmp.getConfig());
                            new Canvas(bitmap).drawBitmap(bmp, 0.0f, 0.0f, null);
                            bmp.recycle();
                            bmp = bitmap;
                        }
                    }
                    // If rotation returns null, the padded but unrotated bitmap is exported.
                    Bitmap rotateBitmap2 = org.raltalor.collect.android.widgets.ImageWidget.rotateBitmap(bmp, 270);
                    if (rotateBitmap2 != null) {
                        bmp.recycle();
                        bmp = rotateBitmap2;
                    }
                }
                bitmapPaths[0] = exportBitmapToFile(view, defaultTitle, bmp, false);
                bmp.recycle();
            } else {
                // The original bitmap is recycled here, so every slice is cut from the decoded
                // copy bmp3. The temporary file is deleted as soon as it has been decoded.
                String defaultPath = exportBitmapToFile(view, defaultTitle, bmp, true);
                bmp.recycle();
                Bitmap bmp3 = AppUtils.loadBitmapFromFile(defaultPath);
                new File(defaultPath).delete();
                if (bmp3 != null) {
                    int w2 = bmp3.getWidth();
                    int i = 0;
                    int countH = 0;
                    for (int jj = 0; jj < plitH; jj++) {
                        if (splitHs != null) {
                            int splitH = splitHs[jj];
                            // The split heights must add up to no more than bmp3's height.
                            // Bitmap.createBitmap throws IllegalArgumentException for a region
                            // outside the source.
                            rotateBitmap = Bitmap.createBitmap(bmp3, 0, countH, w2, splitH, null, false);
                            countH += splitH;
                            StringBuilder sb14 = new StringBuilder("exportViewToBitmap countH:");
                            sb14.append(countH);
                            sb14.append(", croppedH:");
                            sb14.append(splitH);
                            Log.i("FormEntryTabletActivity", sb14.toString());
                        } else {
                            rotateBitmap = Bitmap.createBitmap(bmp3, 0, jj * maxHeight, w2, jj == plitH - 1 ? bmp3.getHeight() - (jj * maxHeight) : maxHeight, null, false);
                        }
                        if (rotateBitmap != null) {
                            // A slice narrower than the print width is drawn at the left edge of a
                            // maxWidth canvas. The area to its right stays transparent.
                            if (rotateBitmap.getWidth() < maxWidth) {
                                Bitmap canvasBitmap = Bitmap.createBitmap(maxWidth, rotateBitmap.getHeight(), rotateBitmap.getConfig());
                                new Canvas(canvasBitmap).drawBitmap(rotateBitmap, 0.0f, 0.0f, null);
                                bitmapPaths[i] = exportBitmapToFile(view, defaultTitle, canvasBitmap, false);
                                canvasBitmap.recycle();
                                i++;
                            } else {
                                if (this.currentPrompt.mTreeElement.isHorizontalPrint()) {
                                    StringBuilder sb15 = new StringBuilder("exportViewToBitmap rotateBitmap C ");
                                    sb15.append(maxWidth);
                                    Log.i("FormEntryTabletActivity", sb15.toString());
                                    // A horizontal slice shorter than maxWidth is padded to a
                                    // square, so after the 270-degree turn it spans the full print
                                    // width.
                                    if (rotateBitmap.getHeight() < maxWidth) {
                                        StringBuilder sb16 = new StringBuilder("exportViewToBitmap rotateBitmap C add spare space below ");
                                        sb16.append(maxWidth);
                                        Log.i("FormEntryTabletActivity", sb16.toString());
                                        Bitmap bitmap2 = Bitmap.createBitmap(maxWidth, maxWidth, rotateBitmap.getConfig());
                                        Canvas canvas4 = new Canvas(bitmap2);
                                        canvas4.drawBitmap(rotateBitmap, 0.0f, 0.0f, null);
                                        rotateBitmap.recycle();
                                        rotateBitmap = bitmap2;
                                    }
                                    Bitmap rotateBitmap3 = org.raltalor.collect.android.widgets.ImageWidget.rotateBitmap(rotateBitmap, 270);
                                    if (rotateBitmap3 != null) {
                                        rotateBitmap.recycle();
                                        rotateBitmap = rotateBitmap3;
                                    }
                                }
                                bitmapPaths[i] = exportBitmapToFile(view, defaultTitle, rotateBitmap, false);
                            }
                            i++;
                            rotateBitmap.recycle();
                        }
                    }
                    bmp3.recycle();
                }
            }
        } else {
            StringBuilder sb17 = new StringBuilder("exportViewToBitmap ");
            sb17.append(defaultTitle);
            sb17.append(" NULL bitmap ");
            Log.i("FormEntryTabletActivity", sb17.toString());
        }
        // Null when the bitmap could not be created on the pre-29 path.
        return bitmapPaths;
    }

    /**
     * Walks the whole form from its start and records the reference of every index where event 16
     * is reported and the section is hidden by the filter.
     */
    public final void refreshHiddenByFilterSection() {
        ArrayList arrayList = this.filteredSections;
        // The list is cleared first. If the walk fails, it keeps only the entries found before the
        // failure.
        arrayList.clear();
        FormEntryModel model = FormEntryActivity.mFormEntryController.model;
        SectionIndexCondition condition = new SectionIndexCondition(this);
        FormIndex i = FormIndex.createBeginningOfFormIndex();
        try {
            // The body runs once more for the index that left the form before the loop ends.
            do {
                i = model.formDef.incrementIndexByCondition(i, condition);
                if (model.getElementType(i) == FormEntryController.EVENT_REPEAT && isSectionHiddenByFilter(i)) {
                    arrayList.add(i.getReference());
                }
            } while (i.isInForm());
        } catch (OutOfMemoryError unused) {
            Log.i("FormEntryTabletActivity", "refreshHiddenByFilterSection OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormEntryTabletActivity", "refreshHiddenByFilterSection StackOverflowError");
        } catch (Exception e2) {
            Log.i("FormEntryTabletActivity", "refreshHiddenByFilterSection Exception at " + i);
            e2.printStackTrace();
        } catch (Throwable th) {
            throw th;
        }
        StringBuilder sb = new StringBuilder("refreshHiddenByFilterSection size:");
        sb.append(arrayList.size());
        sb.append(", ");
        sb.append(Arrays.asList(new List[]{arrayList}).toString());
        Log.i("FormEntryTabletActivity", sb.toString());
    }

    public final void launchRoute(FormEntryPrompt styledFormEntryPrompt) {
        FormEntryModel mFormEntryModel = this.mFormEntryModel;
        FormDef formDef = mFormEntryModel.formDef;
        // Route expressions are evaluated in a context anchored at the current index reference, so
        // relative paths resolve from the current question.
        MapUtils.openMapOfRoute(this, formDef.getInstance(), new EvaluationContext(formDef.exprEvalContext, mFormEntryModel.currentIndex.getReference()), styledFormEntryPrompt.mTreeElement.getRoute());
    }

    public final void updateBottomMenu(FormEntryBottomMenu bottomMenu) {
        boolean isAllowEdit = false;
        boolean enableDelete = true;
        ((Button) bottomMenu.findViewById(R.id.clear_answer_button)).setEnabled(!this.mFormEntryModel.isCurrentIndexDisabled());
        // Beyond the first rule, clearing is also disabled when the prompt disallows editing and
        // already holds a non-null answer value.
        if (isQuestion()) {
            FormEntryPrompt fep = this.mFormEntryModel.getQuestionPrompt(this.mFormEntryModel.currentIndex);
            if (!(fep.mTreeElement.isAllowEdit() || fep.getAnswerValue() == null || fep.getAnswerValue().getValue() == null)) {
                bottomMenu.findViewById(R.id.clear_answer_button).setEnabled(false);
            }
        }
        ((Button) bottomMenu.findViewById(R.id.remember_answer_button)).setEnabled(!this.mFormEntryModel.isCurrentIndexDisabled());
        // The remember button can only show when x.o() is false and the remember-answer setting is
        // on.
        if (!this.mFormEntryModel.isCurrentIndexDisabled()) {
            isAllowEdit = AppUtils.isRememberMode(this);
        }
        Button w = (Button) bottomMenu.findViewById(R.id.remember_answer_button);
        w.setText(R.string.remember_answer);
        // At event 4 the label switches to "forget" when Q0 holds. Otherwise the button is hidden
        // if the current view's answer is empty.
        if (this.mFormEntryModel.getElementType(this.mFormEntryModel.currentIndex) == FormEntryController.EVENT_QUESTION) {
            if (isAnswerRemembered(this.mFormEntryModel.currentIndex)) {
                w.setText(R.string.forget_answer);
            } else if (mCurrentView != null) {
                IAnswerData answer = ((QuestionView) mCurrentView).getAnswer();
                if (answer == null || answer.getValue() == null) {
                    isAllowEdit = false;
                } else {
                    w.setText(R.string.remember_answer);
                }
            }
        }
        w.setVisibility(isAllowEdit ? View.VISIBLE : View.GONE);
        if (bottomMenu.findViewById(R.id.delete_section_button) != null) {
            Button button = (Button) bottomMenu.findViewById(R.id.delete_section_button);
            FormIndex index = this.mFormEntryModel.currentIndex;
            // Section deletion is enabled only when W() holds and AppUtils does not forbid
            // deleting the current section.
            if (AppUtils.isRepeatIndex(index, this.mFormEntryModel)) {
                FormEntryModel mFormEntryModel = this.mFormEntryModel;
                if (AppUtils.cannotDeleteSection(mFormEntryModel.currentIndex, mFormEntryModel)) {
                    enableDelete = false;
                }
            } else {
                enableDelete = false;
            }
            button.setEnabled(enableDelete);
        }
        // This button, when the layout has it, is always hidden on tablets.
        if (bottomMenu.findViewById(R.id.delete_from_device) != null) {
            ((Button) bottomMenu.findViewById(R.id.delete_from_device)).setVisibility(View.GONE);
        }
    }

    public final void onQuestionViewClick() {
        int event;
        // When no current view is set, it is taken from the widget at the current index, if that
        // widget is a AnswerWidget.
        if (mCurrentView == null) {
            View widget = traverseQuestionWidget((doFormsLinearLayout) findViewById(R.id.inside_widget_container), this.mFormEntryModel.currentIndex);
            if (widget instanceof AnswerWidget) {
                mCurrentView = ((AnswerWidget) widget).getQuesionView();
                Log.i("FormEntryTabletActivity", "onClick set mCurrentView:" + mCurrentView);
            }
        }
        // Nothing changes when the answer does not validate. The log reports this as a constraint error.
        if (!validateCurrentAnswer()) {
            Log.i("FormEntryTabletActivity", "onClick return due to constraint error");
            return;
        }
        Log.i("FormEntryTabletActivity", "unLockAdjustResize");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        clearBottomMenuBackgrounds();
        this.clickInProgress = true;
        // Pending score-card comments and focused answers are saved before the index moves, so
        // they are stored against the original position.
        saveScoreCardComment(true);
        saveCurrentFocusAnswer(true);
        // The starting index is kept so the search below can restart from it and restore it.
        FormIndex index = this.mFormEntryModel.currentIndex;
        Log.i("FormEntryTabletActivity", "question_view_button click: event:" + this.mFormEntryModel.getElementType(this.mFormEntryModel.currentIndex));
        int event2 = this.mFormEntryModel.getElementType(this.mFormEntryModel.currentIndex);
        if (event2 == 1) {
            Log.i("FormEntryTabletActivity", "question_view_button click: EVENT_END_OF_FORM");
        } else if (event2 != 4) {
            // It steps forward until event 4 or 1. This relies on stepQuestionView always
            // eventually returning one of them.
            while (event2 != 4 && event2 != 1) {
                event2 = stepQuestionView(true, true);
                StringBuilder sb = new StringBuilder("question_view_button click: stepToNextEvent event:");
                sb.append(event2);
                Log.i("FormEntryTabletActivity", sb.toString());
            }
            // Having reached event 1 going forward, the search starts again from the original
            // index and steps backward until event 4 or 0.
            if (event2 == 1) {
                FormEntryActivity.mFormEntryController.jumpToIndex(index);
                while (event2 != 4 && event2 != 0) {
                    event2 = stepQuestionView(false, true);
                    StringBuilder sb2 = new StringBuilder("question_view_button click: stepToPreviousEvent event:");
                    sb2.append(event2);
                    Log.i("FormEntryTabletActivity", sb2.toString());
                }
                // Event 0 means no question was found in either direction. The original index is
                // restored and no question view is shown.
                if (event2 == 0) {
                    Log.i("FormEntryTabletActivity", "question_view_button click: not show QuestionView due to no question existed !");
                    FormEntryActivity.mFormEntryController.jumpToIndex(index);
                    return;
                }
            }
        } else if (this.mFormEntryModel.getQuestionPrompt(index).mTreeElement.dataType == 17) {
            event = stepQuestionView(true, true);
            while (event != 4 && event != 1) {
                event = stepQuestionView(true, true);
            }
            StringBuilder sb3 = new StringBuilder("question_view_button click: step next due to page-break event:");
            sb3.append(event);
            Log.i("FormEntryTabletActivity", sb3.toString());
        }
        // isAnswerChanged is false only while the widget is toggled and R1 runs, and is set back
        // to true afterwards.
        this.isAnswerChanged = false;
        toggleSingleOrFullWidget(true, true);
        refreshCurrentView();
        this.isAnswerChanged = true;
        this.clickInProgress = false;
    }
    /**
     * Runs work with answer-change tracking off, as while a question view is toggled and redrawn
     * (views built or filled with their answers are no answer change), then puts it back.
     */
    private void withoutAnswerTracking(Runnable work) {
        boolean tracking = isAnswerChanged;
        isAnswerChanged = false;
        try {
            work.run();
        } finally {
            isAnswerChanged = tracking;
        }
    }

    public DebouncedClickListener nextButtonDebouncer;
    public boolean isKeyboardRequested;
    public final ArrayList pageIndexes = new ArrayList();
    public final Vector variableRepeatCountRefs = new Vector();
    public final Hashtable variableRepeatCountOldAnswers = new Hashtable();
    public boolean isRepeatCountRefreshed;
    public boolean needToConfirmVariableRepeatCountTables;
    public String modalDialogResult;
    public boolean isScrollPending;

    /**
     * Depth-first search below vwGroup, or below the inside widget container when vwGroup is null.
     * When the match is inside an PODWidget, the PODWidget itself is returned, not the inner widget. Errors
     * and exceptions are swallowed, and the result is then null.
     */
    public final View findPODWidgetByFormIndex(ViewGroup vwGroup, FormIndex idx) {
        if (vwGroup == null) {
            vwGroup = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
        }
        View ret = null;
        try {
            for (int i = 0; i < vwGroup.getChildCount(); i++) {
                View child = vwGroup.getChildAt(i);
                if (!(child instanceof AnswerWidget)) {
                    if (!(child instanceof org.raltalor.collect.android.widgets.PODWidget)) {
                        if (child instanceof ViewGroup) {
                            ret = findPODWidgetByFormIndex((ViewGroup) child, idx);
                            if (ret != null) {
                                return ret;
                            }
                        }
                    } else {
                        org.raltalor.collect.android.widgets.PODWidget pod = (org.raltalor.collect.android.widgets.PODWidget) child;
                        ret = findPODWidgetByFormIndex((ViewGroup) child, idx);
                        if (ret != null) {
                            return pod;
                        }
                    }
                } else {
                    AnswerWidget aw = (AnswerWidget) child;
                    // A widget with no question view, or whose question view has r set, is never a
                    // match even if its index equals idx.
                    if (!(aw.getQuesionView() == null || aw.getQuesionView().promptMissing || !aw.getQuesionView().getFormIndex().equals(idx))) {
                        Log.i("FormEntryTabletActivity", "findPODWidgetByFormIndex e.getQuesionView(): " + aw.getQuesionView() + ", child: " + child);
                        return child;
                    }
                }
            }
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return ret;
    }

    public final void findAndMoveToNextIndex(boolean skipPageBreak) {
        Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex START:" + formIndexToString(this.mFormEntryModel.currentIndex));
        int status = stepQuestionView(true, true);
        // Steps forward until Z2 reports status 1 or a prompt that should stop. Each skipped item
        // is logged with its reason.
        while (status != 1) {
            if (status == 2) {
                Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to EVENT_PROMPT_NEW_REPEAT");
                org.elrovex.form.api.FormEntryModel model = this.mFormEntryModel;
                // A new-repeat prompt stops the walk only if model.a and T0 both pass for it and
                // it is outside a table group.
                if (model.canCreateModel(model.currentIndex) && model.isIndexRelevant(this.mFormEntryModel.currentIndex)) {
                    org.elrovex.form.api.FormEntryModel model1 = this.mFormEntryModel;
                    if (!AppUtils.isInTableGroup(model1.currentIndex, model1)) {
                        break;
                    }
                }
                Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to [not canCreate]/[not isSubIndexRelevant]/[tablegroup]");
            } else if (status == 4) {
                org.elrovex.form.api.FormEntryModel model = this.mFormEntryModel;
                FormEntryPrompt prompt = model.getQuestionPrompt(model.currentIndex);
                View widget = getQuestionViewByIndex(this.mFormEntryModel.currentIndex);
                if (widget instanceof AnswerWidget) {
                    AnswerWidget answerWidget = (AnswerWidget) widget;
                }
                Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex widget:" + widget);
                TreeElement treeElement = prompt.mTreeElement;
                int dataType = treeElement.dataType;
                // Type 17 is the type logged as a page break. Both branches below only log, so a
                // page break never stops the walk.
                if (dataType == 17) {
                    Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex DATATYPE_PAGE_BREAK auto-return:" + treeElement.isAutoReturnToFormView());
                    FormIndex currentIndex = prompt.index;
                    if (currentIndex.getLocalIndex() == 0 && currentIndex.getInstanceIndex() == -1) {
                        Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to FIRST DATATYPE_PAGE_BREAK");
                    } else if (treeElement.isAutoReturnToFormView()) {
                        Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to FIRST DATATYPE_PAGE_BREAK 2");
                    }
                } else if (dataType == 15) {
                    // A label stops the walk unless page breaks are being skipped and a widget
                    // exists for it on screen.
                    if (!skipPageBreak || widget == null) {
                        break;
                    }
                    Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to DATATYPE_LABEL");
                } else if (prompt.isScoreTable() && treeElement.dataType == 1) {
                    Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to Questionnaire Comment");
                } else {
                    // Any other question stops the walk unless H0 holds or the element is
                    // auto-stamped.
                    if (!prompt.isHideInMobile() && !treeElement.autoStamp) {
                        break;
                    }
                    Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex move on due to [HideInMobile/AutoStamp/Calculation/ReadOnly]");
                }
            }
            status = stepQuestionView(true, true);
        }
        Log.i("FormEntryTabletActivity", "findAndMoveToNextIndex END: " + formIndexToString(this.mFormEntryModel.currentIndex));
    }

    /**
     * Applies pending variable repeat counts, asking first whether the resulting table changes may
     * go ahead. The question is skipped when no old count was above zero, or when every concrete
     * reference has a matching generic one. Every exit clears refs and oldAnswers.
     */
    public final void refreshVariableRepeatCountTables() {
        Vector refs = this.variableRepeatCountRefs;
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("refreshVariableRepeatCountTables size:").append(refs.size()).append(", isValueChanged:"), this.isValueChanged, "FormEntryTabletActivity");
        Hashtable oldAnswers = this.variableRepeatCountOldAnswers;
        // Nothing is done unless a value changed and at least one count reference is pending.
        // Otherwise the method falls through to the rejecting path below, which clears the pending
        // state.
        if (this.isValueChanged && refs.size() > 0) {
            boolean anyRelevant = false;
            Iterator it = refs.iterator();
            while (it.hasNext()) {
                TreeElement element = this.mFormEntryModel.formDef.getInstance().resolveReference((TreeReference) it.next());
                // A reference that no longer resolves counts as relevant too, so a removed element
                // still leads to the confirmation path.
                if (element == null || element.isRelevant()) {
                    anyRelevant = true;
                    break;
                }
            }
            boolean accepted = true;
            boolean needToConfirm = true;
            if (this.needToConfirmVariableRepeatCountTables) {
                // Confirmation is only needed when some old count was greater than zero
                needToConfirm = false;
                Iterator it2 = oldAnswers.keySet().iterator();
                while (it2.hasNext()) {
                    IAnswerData oldAns = (IAnswerData) oldAnswers.get((TreeElement) it2.next());
                    if (oldAns != null) {
                        Log.d("FormEntryTabletActivity", "showConfirmDeleteVarCountTable: oldAns: " + oldAns.getDisplayText());
                        if (XPathFuncExpr.toNumeric(oldAns.getDisplayText()) > 0.0) {
                            needToConfirm = true;
                            break;
                        }
                    }
                }
                if (!needToConfirm) {
                    Log.i("FormEntryTabletActivity", "showConfirmDeleteVarCountTable: NO NEED TO CONFIRM");
                }
            }
            if (needToConfirm) {
                if (anyRelevant) {
                    if (!this.needToConfirmVariableRepeatCountTables) {
                        // Confirm only when a concrete reference has no matching generic reference
                        boolean hasUnmatchedRef = false;
                        Iterator it3 = refs.iterator();
                        while (it3.hasNext()) {
                            TreeReference ref = (TreeReference) it3.next();
                            Log.i("FormEntryTabletActivity", "showConfirmDeleteVarCountTable ref:" + ref);
                            if (!ref.isAmbiguous()) {
                                boolean matched = false;
                                Iterator it4 = refs.iterator();
                                while (it4.hasNext()) {
                                    TreeReference ref2 = (TreeReference) it4.next();
                                    if (ref2.isAmbiguous() && ref.genericize().equals(ref2)) {
                                        matched = true;
                                        break;
                                    }
                                }
                                if (!matched) {
                                    hasUnmatchedRef = true;
                                    break;
                                }
                            }
                        }
                        if (!hasUnmatchedRef) {
                            Log.i("FormEntryTabletActivity", "showConfirmDeleteVarCountTable: NO NEED TO CONFIRM");
                            needToConfirm = false;
                        }
                    }
                    if (needToConfirm) {
                        Log.i("FormEntryTabletActivity", "showModalDialog START dialogID: 1");
                        stopDetectANR();
                        // Reset before the dialog thread starts, so the wait loop below cannot
                        // pick up the previous dialog's reply.
                        this.modalDialogResult = "";
                        // The dialog runs on its own thread while this method polls every 100 ms,
                        // so ANR detection is stopped first. Only the reply "YES" counts as
                        // acceptance; any other reply discards the pending count changes.
                        new Thread(new ModalDialogRunnable(this, 1)).start();
                        // Wait until the dialog thread sets a result
                        while (this.modalDialogResult.equals("")) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("showModalDialog END mModalDialogResult: "), this.modalDialogResult, "FormEntryTabletActivity");
                        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("showConfirmDeleteVarCountTable: ").append(this.modalDialogResult).append(", bNeedToConfirmVariableRepeatCountTables:"), this.needToConfirmVariableRepeatCountTables, "FormEntryTabletActivity");
                        accepted = this.modalDialogResult.equals("YES");
                    }
                } else {
                    Log.i("FormEntryTabletActivity", "showConfirmDeleteVarCountTable all relevant = false: NO NEED TO CONFIRM");
                }
            }
            if (accepted) {
                Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables startDetectANR 1");
                org.elrovex.form.api.FormEntryModel model = FormEntryActivity.mFormEntryController.model;
                FormIndex savedIndex = model.currentIndex;
                ElapseTime toElapseTime = new ElapseTime("showExceedMaximumWarning");
                try {
                    // The scan starts from the beginning of the form and stops at the first repeat
                    // whose variable count is above its maximum. Only one warning is shown per
                    // refresh.
                    FormEntryActivity.mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                    EmptyRepeatCondition condition = new EmptyRepeatCondition(this);
                    FormIndex idx = model.currentIndex;
                    do {
                        idx = model.formDef.incrementIndexByCondition(idx, condition);
                        if (idx.getReference() != null) {
                            int varCount = model.getVariableCountRepeat(idx);
                            int maxRepeat = model.getMaxRepeat(idx);
                            Log.i("FormEntryTabletActivity", "showExceedMaximumWarning " + idx.getReference() + ", maxRep: " + maxRepeat + ", varcount: " + varCount);
                            if (varCount > maxRepeat) {
                                Log.i("FormEntryTabletActivity", "showExceedMaximumWarning show warning ");
                                showWarningDialog(getResources().getString(R.string.var_repeat_exceeds_maximum), new NoOpRunnable(this));
                                break;
                            }
                        }
                    } while (idx.isInForm());
                } catch (OutOfMemoryError e) {
                    Log.i("FormEntryTabletActivity", "showExceedMaximumWarning OutOfMemoryError");
                } catch (StackOverflowError e) {
                    e.printStackTrace();
                    Log.i("FormEntryTabletActivity", "showExceedMaximumWarning StackOverflowError");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is outside the try, so the index saved before the scan is restored even
                // after an OutOfMemoryError, StackOverflowError or other exception during the
                // walk.
                FormEntryActivity.mFormEntryController.jumpToIndex(savedIndex);
                toElapseTime.end();
                startDetectANR(this.defaultPage);
                setAcceptedVarRepeatCount(accepted);
                boolean[] computeRepeatCountChanges = computeRepeatCountChanges();
                this.isRepeatCountRefreshed = true;
                // Only the second flag from computeRepeatCountChanges rebuilds repeats. Either
                // flag schedules the follow-up post, unless a0 is set.
                if (computeRepeatCountChanges[1]) {
                    org.raltalor.collect.android.tasks.FormLoaderTask repeatTask = new org.raltalor.collect.android.tasks.FormLoaderTask();
                    repeatTask.setFormLoaderListener(this);
                    // The task receives refs before they are cleared below, so this call must stay
                    // ahead of refs.clear().
                    repeatTask.createRepeatSection(FormEntryActivity.mFormEntryController, false, true, refs);
                    evaluateForm(true, this.mFormEntryModel.formDef);
                }
                refs.clear();
                oldAnswers.clear();
                if (true == computeRepeatCountChanges[0] || true == computeRepeatCountChanges[1]) {
                    if (!mbSingleWidget) {
                        new Handler().post(new RepeatCountTableRefresher(this));
                    } else {
                        this.isRepeatCountRefreshed = false;
                        Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables END (1)");
                    }
                }
                cancelANRToast();
                stopDetectANR();
                Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables stopDetectANR 1");
                // Both exits set this flag. On the next call, confirmation is asked only if some
                // old count was above zero.
                this.needToConfirmVariableRepeatCountTables = true;
                return;
            }
        }
        setAcceptedVarRepeatCount(false);
        refs.clear();
        oldAnswers.clear();
        if (!mbSingleWidget && refs.size() > 0) {
            new Handler().post(new RepeatCountTableRedrawer(this));
        }
        this.needToConfirmVariableRepeatCountTables = true;
    }

    @Override
    public final void performNextAction(FormIndex formIndex) {
        ElapseTime toElapseTime = new ElapseTime("performNextAction");
        Log.i("FormEntryTabletActivity", "performNextAction START idx: " + this.mFormEntryModel.currentIndex);
        this.isNextAction = true;
        lastFocusedView = null;
        try {
            formIndex.getReference();
            IAnswerData oldAnswer = null;
            boolean bReadOnly = false;
            // The old answer and read-only state are read before saving, so the answer can be
            // compared afterwards to see whether it changed.
            if (this.mFormEntryModel.getElementType(formIndex) == FormEntryController.EVENT_QUESTION) {
                oldAnswer = this.mFormEntryModel.getQuestionPrompt(formIndex).getAnswerValue();
                bReadOnly = this.mFormEntryModel.getQuestionPrompt(formIndex).isReadOnly();
            }
            Log.i("FormEntryTabletActivity", "performNextAction mCurrentView: " + mCurrentView + ", bReadOnly:" + bReadOnly);
            if (mCurrentView == null) {
                View child = traverseQuestionWidget((doFormsLinearLayout) findViewById(R.id.inside_widget_container), this.mFormEntryModel.currentIndex);
                if (child instanceof AnswerWidget) {
                    mCurrentView = ((AnswerWidget) child).getQuesionView();
                    Log.i("FormEntryTabletActivity", "performNextAction set mCurrentView:" + mCurrentView);
                }
            }
            boolean allowSkip = isAllowSkip();
            View fullWidget = null;
            if (((LinearLayout) findViewById(R.id.full_widget_container)) != null) {
                fullWidget = getQuestionViewByIndex(this.mFormEntryModel.currentIndex);
            }
            // A trend widget is saved with scrolling allowed. Suppression is then set back to the
            // allowSkip value read before the save.
            if (fullWidget instanceof TabletTrendWidget) {
                setScrollSuppressed(false);
            }
            boolean saveSucceeded = saveCurrentAnswer(true);
            setScrollSuppressed(allowSkip);
            // A failed save only aborts when hasError is not set. Focus then jumps back to the
            // current index.
            if (!saveSucceeded && !this.hasError) {
                this.isNextAction = false;
                Log.i("FormEntryTabletActivity", "performNextAction END save error idx: " + this.mFormEntryModel.currentIndex);
                jumpToIndexWithFlag(this.mFormEntryModel.currentIndex, 100, true);
                return;
            }
            boolean isTrendAction = true;
            if (fullWidget instanceof TabletTrendWidget) {
                isTrendAction = ((TabletTrendWidget) fullWidget).performNextAction(this.isValueChanged);
            }
            // If isQuestion() holds and the prompt has a skip (Y0), the next question is not focused here.
            if (isQuestion() && this.mFormEntryModel.getQuestionPrompt(formIndex).isSkipable()) {
                Log.i("FormEntryTabletActivity", "performNextAction END current question has a SKIP - isTrendAction:" + isTrendAction);
                if (!isTrendAction) {
                    clearFocusAndHideKeyboard(true, true);
                }
                this.isNextAction = false;
                return;
            }
            Log.i("FormEntryTabletActivity", "performNextAction current widget:" + fullWidget);
            // In the e-mail widget, Next moves from field a to field c and forces the keyboard
            // open (SHOW_FORCED, HIDE_IMPLICIT_ONLY) instead of leaving the question.
            if ((fullWidget instanceof EmailReportWidget) && ((EmailReportWidget) fullWidget).mailToField.isFocused()) {
                Log.i("FormEntryTabletActivity", "performNextAction focus to mail content");
                ((EmailReportWidget) fullWidget).mailContentField.requestFocus();
                if (!isKeyboardShowing()) {
                    ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(2, 1);
                    Log.i("FormEntryTabletActivity", "performNextAction show keyboard for Email Content");
                }
            } else if (!isTrendAction) {
                Log.i("FormEntryTabletActivity", "performNextAction TabletTrendWidget performNextAction isValueChanged:" + this.isValueChanged);
                if (this.isValueChanged) {
                    showQuestionsInFullWidget();
                }
                clearFocusAndHideKeyboard(true, true);
            } else {
                if (isFormIndexInCurrentPage(this.mFormEntryModel.currentIndex)) {
                    boolean bChanged = false;
                    boolean bLimitToList = false;
                    boolean bRefreshed = false;
                    if (this.mFormEntryModel.getElementType(formIndex) == FormEntryController.EVENT_QUESTION) {
                        IAnswerData newAnswer = this.mFormEntryModel.getQuestionPrompt(formIndex).getAnswerValue();
                        bChanged = !bReadOnly && !FormEntryActivity.isValueEqual(oldAnswer, newAnswer, true);
                        bLimitToList = fullWidget instanceof WidgetMarker ? this.mFormEntryModel.getQuestionPrompt(formIndex).mTreeElement.isLimitToList() : false;
                    }
                    if (this.mFormEntryModel.getElementType(this.mFormEntryModel.currentIndex) != FormEntryController.EVENT_END_OF_FORM) {
                        findAndMoveToNextIndex(true);
                        // Change events are switched off while the page is ensured, so the page
                        // rebuild does not act as a user edit. They are switched on again straight
                        // after.
                        QuestionView.OnQuestionViewChangeListener listener = this.questionViewChangeListener;
                        listener.setEnable(false);
                        bRefreshed = ensureCurrentPage();
                        listener.setEnable(true);
                    }
                    Log.i("FormEntryTabletActivity", "performNextAction bChanged: " + bChanged + ", bRefreshed: " + bRefreshed);
                    // Redraws only if the page was not already rebuilt by ensureCurrentPage or by
                    // a repeat-count refresh, which avoids drawing the page twice.
                    if ((bChanged || bLimitToList) && !bRefreshed && !this.isRepeatCountRefreshed) {
                        showQuestionsInFullWidget();
                    }
                } else {
                    // When the current index is off the visible page, the search restarts from
                    // that page's top index. This needs B0 to be at least 1.
                    Log.i("FormEntryTabletActivity", "performNextAction SEARCH TOP INDEX FOR PAGE idx: " + pageIndexes.get(mCurrentPage - 1));
                    FormEntryActivity.mFormEntryController.jumpToIndex((FormIndex) pageIndexes.get(mCurrentPage - 1));
                    findAndMoveToNextIndex(true);
                    if (!isFormIndexInCurrentPage(this.mFormEntryModel.currentIndex)) {
                        ensureCurrentPage();
                    }
                }
                View incrementedView = getQuestionViewByIndex(this.mFormEntryModel.currentIndex);
                // a repeat's add prompt is no question: nothing to focus
                if (incrementedView instanceof AnswerWidget && ((AnswerWidget) incrementedView).getQuesionView().getFormEntryPrompt() != null) {
                    AnswerWidget answerWidget = (AnswerWidget) incrementedView;
                    org.raltalor.collect.android.views.QuestionView questionView = answerWidget.getQuesionView();
                    mWidgetContainer.removeView(mCurrentView);
                    mCurrentView = questionView;
                    Log.i("FormEntryTabletActivity", "performNextAction performAction widget: " + answerWidget);
                    if ((incrementedView instanceof TableDateTimeWidget) || (incrementedView instanceof org.raltalor.collect.android.widgets.GeoPointWidget)) {
                        answerWidget.refresh();
                    }
                    View checkFocusView = incrementedView;
                    // Counters and plain text fields take focus themselves. For other widgets the
                    // focused descendant is used, which can be null; null fails the EditText check
                    // and ends in clearing focus.
                    if (!(incrementedView instanceof CounterWidget) && !(incrementedView instanceof EditText)) {
                        checkFocusView = incrementedView.findFocus();
                    }
                    if (questionView.getFormEntryPrompt().mTreeElement.isHideKeyboard()) {
                        Log.i("FormEntryTabletActivity", "performNextAction request focus and HIDE keyboard");
                        clearFocusAndHideKeyboard(true, false);
                        jumpToIndexWithFlag(this.mFormEntryModel.currentIndex, 1000, false);
                    } else {
                        if ((checkFocusView instanceof EditText) && checkFocusView.isFocusable()) {
                            // Lookup fields get no keyboard. Their drop-down is set to move on to
                            // the next form view instead.
                            if (!(checkFocusView instanceof doFormsAutoCompleteTextView)) {
                                checkFocusView.requestFocus();
                                ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(2, 1);
                                Log.i("FormEntryTabletActivity", "performNextAction request focus and show keyboard");
                            } else {
                                Log.i("FormEntryTabletActivity", "performNextAction NOT show keyboard due to Lookup");
                                doFormsAutoCompleteTextView ape = (doFormsAutoCompleteTextView) checkFocusView;
                                if (ape.getLookupWidget() != null) {
                                    ape.getLookupWidget().setDropDownKeyboardAction(LookupWidget.Action.NEXT_FORMVIEW);
                                    ape.requestFocus();
                                }
                            }
                        } else {
                            Log.i("FormEntryTabletActivity", "performNextAction focused: " + checkFocusView);
                            clearFocusAndHideKeyboard(true, true);
                        }
                        jumpToIndexWithFlag(this.mFormEntryModel.currentIndex, 1000, true);
                    }
                } else if (incrementedView instanceof ScoreCardView) {
                    mWidgetContainer.removeView(mCurrentView);
                    mCurrentView = null;
                    Log.i("FormEntryTabletActivity", "performNextAction set currentScoreCardView:" + incrementedView);
                    currentScoreCardView = (ScoreCardView) incrementedView;
                    jumpToIndexWithFlag(this.mFormEntryModel.currentIndex, 1000, true);
                } else if (this.mFormEntryModel.getElementType(this.mFormEntryModel.currentIndex) == FormEntryController.EVENT_GROUP || this.mFormEntryModel.getElementType(this.mFormEntryModel.currentIndex) == FormEntryController.EVENT_REPEAT) {
                    mWidgetContainer.removeView(mCurrentView);
                    mCurrentView = null;
                    jumpToIndexWithFlag(this.mFormEntryModel.currentIndex, 1000, true);
                } else if (this.mFormEntryModel.getElementType(this.mFormEntryModel.currentIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    mWidgetContainer.removeView(mCurrentView);
                    mCurrentView = null;
                    showAddRepeatDialog(this.mFormEntryModel.currentIndex, true);
                } else {
                    Log.i("FormEntryTabletActivity", "performNextAction widget: " + incrementedView);
                    clearFocusAndHideKeyboard(true, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both debouncers are re-armed from the end of this action, so the next click is timed
        // from when the action finished, not from when it started.
        this.isNextAction = false;
        DebouncedClickListener debouncedClickListener = this.nextButtonDebouncer;
        if (debouncedClickListener != null) {
            Log.i(debouncedClickListener.tag, "reset");
            debouncedClickListener.touchDate = new Date();
        }
        DebouncedClickListener debouncedClickListener2 = this.formHelper;
        if (debouncedClickListener2 != null) {
            Log.i(debouncedClickListener2.tag, "reset");
            debouncedClickListener2.touchDate = new Date();
        }
        Log.i("FormEntryTabletActivity", "performNextAction END idx: " + this.mFormEntryModel.currentIndex);
        toElapseTime.end();
    }

    public final Vector breakIndexes = new Vector();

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

    /** The layout that holds the question shown in single-widget mode (toggleSingleOrFullWidget detaches it from there). */
    public ViewGroup mWidgetContainer;

    /**
     * Passes (true) or holds back (false) the question views' focus and edit events, which scroll
     * to the focused question; held back while the screen moves focus or saves by itself.
     */
    public final void setScrollSuppressed(boolean enabled) {
        questionViewChangeListener.setEnable(enabled);
    }

    /**
     * Shows the control that fits the menu's state inside root: the "down" control while the menu
     * shows, the "up" control while it is hidden.
     */
    public final void adjustBottomMenuControls(View root, FormEntryBottomMenu menu) {
        if (root == null || menu == null) {
            return;
        }
        boolean shown = menu.getVisibility() == View.VISIBLE;
        View up = root.findViewById(R.id.bottom_menu_controlling_button_up);
        View down = root.findViewById(R.id.bottom_menu_controlling_button_down);
        if (up != null) {
            up.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
        if (down != null) {
            down.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /** Tints view with the menu bar's custom icon colour (the same setting chooseByBackgroundBrightness reads). */
    public final void applyThemeColor(View view) {
        if (view == null) {
            return;
        }
        int color = CustomLayoutUtils.getCustomColor(this, "mb_icon_unselected_color", R.color.light_blue);
        if (view.getBackground() != null) {
            view.getBackground().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else {
            view.setBackgroundColor(color);
        }
    }

    /**
     * The menu's save/exit actions: save writes the record (kept incomplete); stay keeps the form
     * open, otherwise the screen closes once the save is done. Leaving without saving asks first.
     */
    public final void close(boolean save, boolean stay) {
        if (save) {
            closingForm = !stay;
            saveForm(false);
        } else if (!stay) {
            createExitDialog();
        }
    }

    /** Saves (save true) and stays in the form. */
    public final void close(boolean save) {
        close(save, true);
    }

    /** Clears the answer of the current question and shows it empty. */
    public final void clearCurrentQuestion(Hashtable keyboardHeights) {
        FormIndex index = mFormEntryModel.currentIndex;
        if (mFormEntryModel.getElementType(index) != FormEntryController.EVENT_QUESTION) {
            return;
        }
        QuestionView view = findViewByIndex(index);
        if (view != null && view.getWidgetClass() != null) {
            view.getWidgetClass().clearAnswer();
        }
        FormEntryActivity.mFormEntryController.answerQuestion(index, null);
        refreshAnswer(index);
    }

    /** Asks, then removes the open record from the device (its row and its folder) and closes. */
    public final void createDeleteFileDialog() {
        final String path = instancePath;
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.delete_from_device));
        dialog.setMessage(getString(R.string.delete_confirm_many, formName));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (which != AlertDialog.BUTTON_POSITIVE || path == null) {
                    return;
                }
                FileDbAdapter fda = new FileDbAdapter(FormEntryTabletActivity.this);
                fda.open();
                try {
                    fda.deleteFileByPath(path);
                } finally {
                    fda.close2();
                }
                String folder = path.substring(0, path.lastIndexOf('/') + 1);
                org.raltalor.collect.android.utilities.FileUtils.deleteDirectory(folder);
                FormEntryActivity.deleteTempForm(folder);
                setResult(RESULT_OK);
                finish();
            }
        };
        dialog.setButton(getString(R.string.yes), listener);
        dialog.setButton2(getString(R.string.cancel), listener);
        dialog.show();
    }

    /** Whether a changed answer re-evaluates the form's conditions and redraws the page. */
    public boolean mRefreshOnChange = true;

    /** Whether saveCurrentAnswer may run again while a save is under way. */
    public boolean saveReentrant = true;
    public int saveDepth;

    public final boolean isSaveReentrant() {
        return saveReentrant;
    }

    public final void setSaveReentrant(boolean reentrant) {
        saveReentrant = reentrant;
    }

    /**
     * Re-evaluates the conditions and calculations that depend on the answer at index; true when
     * any depend on it, so the page must be drawn again.
     */
    public final boolean evaluateIndex(FormIndex index) {
        if (index == null || index.getReference() == null) {
            return false;
        }
        FormDef formDef = mFormEntryModel.formDef;
        Vector triggerables = formDef.getTriggerTriggerables(index.getReference());
        if (triggerables == null || triggerables.size() == 0) {
            return false;
        }
        formDef.triggerTriggerables(index.getReference());
        return true;
    }

    /** Draws the shown questions again: the single question, or the whole page. */
    public final void refreshView() {
        if (mbSingleWidget) {
            refreshCurrentView();
        } else {
            showQuestionsInFullWidget();
        }
    }

    /** Re-evaluates every condition and calculation of the form. */
    public final void recalculateForm() {
        mFormEntryModel.formDef.initializeTriggerables();
    }

    /** Puts the page number and the pagination buttons in step with the current index. */
    public final void refreshNavigation() {
        updatePageIndex();
        PaginationView paginationView = (PaginationView) findViewById(R.id.paginationview);
        if (paginationView != null) {
            paginationView.setSelectedIndex(mCurrentPage);
        }
    }

    /** Goes to the question that the prompt's skip points at; a prompt without a target stays. */
    public final void processSkipAction(FormEntryPrompt prompt) {
        FormIndex target = getIndexForSkip(prompt);
        Log.i("FormEntryTabletActivity", "processSkipAction target:" + formIndexToString(target));
        if (target == null) {
            return;
        }
        isSkipRunning = true;
        try {
            if (target.isEndOfFormIndex()) {
                FormEntryActivity.mFormEntryController.jumpToIndex(target);
            } else {
                jumpToIndexWithFlag(target, 100, true);
            }
        } finally {
            isSkipRunning = false;
        }
    }

    /** The first question after from whose data name is dataName, or null when there is none. */
    public final FormIndex findIndexByDataName(String dataName, FormIndex from) {
        if (dataName == null || from == null) {
            return null;
        }
        FormDef formDef = mFormEntryModel.formDef;
        for (FormIndex index = formDef.incrementIndex(from); index != null && !index.isEndOfFormIndex();
                index = formDef.incrementIndex(index)) {
            if (mFormEntryModel.getElementType(index) == FormEntryController.EVENT_QUESTION
                    && dataName.equals(mFormEntryModel.getQuestionPrompt(index).getDataName())) {
                return index;
            }
        }
        return null;
    }

    /**
     * Writes answer to the current question of a score card; evaluateConstraints false keeps the
     * answer even when it breaks a constraint. Returns 0 when accepted, else the controller's
     * status (1 required but empty, 2 constraint broken).
     */
    public final int saveScoreCardAnswer(IAnswerData answer, boolean evaluateConstraints) {
        FormIndex index = mFormEntryModel.currentIndex;
        int status = FormEntryActivity.mFormEntryController.answerQuestion(index, answer);
        if (!evaluateConstraints && status != 0) {
            mFormEntryModel.formDef.setValue(answer, index.getReference());
            return 0;
        }
        return status;
    }

    /** The action question whose button was used last (jump, send, ClearQuote ...). */
    public FormEntryPrompt currentActionPrompt;
    /** A jump-to-page action moved the model; showPage takes the page from the current index once. */
    public boolean mJumpToPageRequested;
    /** The answer value of the send/load button, kept until the save or send goes ahead. */
    public String pendingValue;
    public boolean reloadForm;
    public boolean loadSelected;
    /** Runs after each save made in the background (backup) copy. */
    public Runnable mRunnableOnBackupSaved;
    /** Whether answers of widgets shown in the form view are written from there. */
    public boolean formViewEnabled = true;
    /** The review status the screen was opened with; a non-empty one shows the review title. */
    public String reviewStatus;
    /** The confirm dialog before a lock-encrypted record is deleted. */
    public AlertDialog lockEncryptDeleteDialog;
    /** True while the keyboard height is being measured (the screen comes back from that measure). */
    public boolean detectingKeyboardHeight;
    /** Back on a dialog of this screen closes that dialog. */
    public final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
                return true;
            }
            return false;
        }
    };

    public final void updateFormView(boolean enabled) {
        formViewEnabled = enabled;
    }

    /** The title bar: the form title, with "review data" or "enter data" after it. */
    public final void updateTitleText() {
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText == null) {
            return;
        }
        boolean review = reviewStatus != null && !reviewStatus.equals("");
        titleText.setText(formTitle + " > " + getString(review ? R.string.review_data : R.string.enter_data));
    }

    /**
     * Moves to index and shows it: the page holding it is built when it is not on screen (or no
     * page is drawn yet), the question is selected and, when asked, scrolled to and given the
     * keyboard.
     */
    public final void jumpToFormIndex(FormIndex index, int delay, boolean showKeyboard, boolean scroll,
            boolean forceScroll) {
        if (index == null || FormEntryActivity.mFormEntryController == null) {
            return;
        }
        FormEntryActivity.mFormEntryController.jumpToIndex(index);
        mCurrentIndex = index;
        if (mbSingleWidget) {
            refreshCurrentView();
            return;
        }
        // The page is drawn when it changes, and the first time (nothing drawn yet: a printed page
        // holds its print view and no question widgets, and is not drawn a second time).
        boolean pageChanged = !isFormIndexInCurrentPage(index) && ensureCurrentPage();
        if (pageChanged || ((ViewGroup) findViewById(R.id.full_widget_container)).getChildCount() == 0) {
            showQuestionsInFullWidget();
        }
        View view = findViewByIndex(index);
        if (view == null) {
            return;
        }
        // a new repeat section's header is no question: none is current until the user goes into one
        if (!isQuestion()) {
            if (mCurrentView != null) {
                mCurrentView.setSelected(false);
            }
            mCurrentView = null;
            return;
        }
        changeSelectedWidget(view);
        if (scroll) {
            scrollToCurrentQuestion(view, delay, forceScroll);
        }
        if (showKeyboard) {
            showKeyboardOnFocusedView();
        }
    }

    /** A jump button (action 0 to a question, 5 to a page) was used: the model moves to its target. */
    public final void handleSavedPrompt(FormEntryPrompt prompt) {
        String target = prompt.getActionParam();
        FormIndex index = null;
        if (prompt.mTreeElement.getAction() == 5) {
            try {
                int page = Integer.parseInt(target.trim());
                if (page >= 1 && page < pageIndexes.size()) {
                    index = (FormIndex) pageIndexes.get(page - 1);
                    mJumpToPageRequested = true;
                }
            } catch (RuntimeException e) {
                Log.i("FormEntryTabletActivity", "handleSavedPrompt no page: " + target);
            }
        } else if ("End Of Form".equals(target)) {
            index = FormIndex.createEndOfFormIndex();
        } else {
            index = findIndexByDataName(target, FormIndex.createBeginningOfFormIndex());
        }
        if (index != null) {
            FormEntryActivity.mFormEntryController.jumpToIndex(index);
        }
    }

    /** Saves the record as complete and sends it with the other completed records. */
    public final void saveAndSend() {
        final Intent send = new Intent(this, com.renvorio.doforms.android.services.SendPendingDataService.class);
        saveCallback = new Runnable() {
            @Override
            public void run() {
                // the send service takes the records waiting to be sent (type pending)
                FileDbAdapter fda = new FileDbAdapter(FormEntryTabletActivity.this);
                fda.open();
                fda.updateFileType2(currentInstancePath, "pending");
                fda.close2();
                startService(send);
            }
        };
        closingForm = true;
        saveForm(true);
    }

    /** Saves the record, then opens the form whose key the button holds (pendingValue). */
    public final void loadSelectedForm(FormEntryPrompt prompt) {
        final String formKey = pendingValue;
        saveCallback = new Runnable() {
            @Override
            public void run() {
                FileDbAdapter fda = new FileDbAdapter(FormEntryTabletActivity.this);
                fda.open();
                try {
                    Cursor c = fda.getFormsByKey(formKey);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                Intent intent = new Intent(FormEntryTabletActivity.this, FormEntryTabletActivity.class);
                                intent.putExtra("formpath", c.getString(c.getColumnIndex("path")));
                                intent.putExtra("form_key", formKey);
                                startActivity(intent);
                            }
                        } finally {
                            c.close();
                        }
                    }
                } finally {
                    fda.close2();
                }
            }
        };
        closingForm = true;
        saveForm(true);
    }

    /** Whether the answer at index is remembered for the next record (the menu then offers "forget"). */
    public final boolean isAnswerRemembered(FormIndex index) {
        return index != null && index.getReference() != null
                && FormEntryActivity.rememberedAnswers.containsKey(index.getReference().toString());
    }

    /** Whether the model stands on a question (not on a group, repeat or the form's ends). */
    public final boolean isQuestionSelected() {
        return isQuestion();
    }

    /** Adds a repeat instance at index (a new-repeat position) and shows it. */
    public final void createRepeat(FormIndex index) {
        FormEntryActivity.mFormEntryController.jumpToIndex(index);
        FormEntryActivity.mFormEntryController.newRepeat(index);
        isValueChanged = true;
        if (mbSingleWidget) {
            refreshCurrentView();
        } else {
            showQuestionsInFullWidget();
            jumpToIndexWithFlag(mFormEntryModel.currentIndex, 1000, true);
        }
    }

    /** Asks whether to add another instance of the repeat at index; nextAction goes on afterwards when not. */
    public final void showAddRepeatDialog(FormIndex index, boolean nextAction) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(mFormEntryModel.getElement(index).getLongText());
        dialog.setMessage(getString(R.string.add_new_add_another_repeat));
        repeatDialogShowing = true;
        repeatDialogFromNext = nextAction;
        AddRepeatDialogListener listener = new AddRepeatDialogListener(this, index, nextAction);
        dialog.setButton(getString(R.string.yes), listener);
        dialog.setButton2(getString(R.string.no), listener);
        dialog.setCancelable(false);
        dialog.show();
    }

    /** Offers the last known location when no provider can give a fix now. */
    public final AlertDialog showUseLastLocationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.get_location));
        dialog.setMessage(getString(R.string.use_last_location_msg));
        DialogInterface.OnClickListener listener = new LocationChoiceListener(this);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), listener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), listener);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** The section's collapse control: "+" while collapsed, "-" while open; a tap toggles it. */
    public final void refreshCollapseSectionControls(TabletRepeatQuestionView questionView) {
        FormIndex deleteIndex = questionView.getDeleteIndex();
        if (deleteIndex == null) {
            questionView.setCollapseVisible(View.GONE);
            return;
        }
        questionView.setCollapseVisible(View.VISIBLE);
        questionView.setCollapseSection(collapsedSectionRefs.contains(deleteIndex.getReference()) ? "+" : "-");
        questionView.setCollapseSectionOnClickListener(new SectionCollapseClickListener(this, questionView));
    }

    /** The bottom section's "add new" control adds a repeat at the node's add-new index while the form allows one there. */
    public final void refreshAddNewSectionControls(FormNode node, TabletRepeatQuestionView questionView) {
        FormIndex index = (FormIndex) addNewSectionIndexes.get(node);
        if (index != null && mFormEntryModel.canCreateModel(index)) {
            questionView.setAddNewOnClickListener(new AddNewSectionClickListener(this, index, questionView), true);
        } else {
            questionView.setAddNewOnClickListener(null, true);
        }
    }

    /** The bottom bar's popup copy of the menu is not used (the keyboard then hides only the inline bar). */
    public boolean popupMenuDisabled;
    /** The form opens in the full view on a page break; CommonUtils.isNeedToShowMenuBarPopup is always false, so it stays false. */
    public boolean fullViewMode;
    /** The close button on the question navigation bar is shown. */
    public boolean showFloatingButton;
    /** The page menu dialog (dialog 19) while it exists. */
    public Dialog menuDialog;
    /** Set while a page-by-page PDF print runs. */
    public final java.util.concurrent.atomic.AtomicBoolean pagePrintRunning = new java.util.concurrent.atomic.AtomicBoolean();
    /** A save asked for while another was running; a finished save drops it. */
    public Runnable pendingSaveRequest;
    /** The group level kept for the previous/next loop of the current index; a finished save drops it. */
    public Integer levelForCurrentIndexForPrevNextWithLoop;

    /** After a finished save: the title bar and the menu buttons show the saved record's state. */
    public final void onSaveFinished() {
        updateTitleText();
        FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
        if (bottomMenu != null && mFormEntryModel != null) {
            updateBottomMenu(bottomMenu);
        }
    }

    /** After an answer is written: the menu buttons (clear, remember ...) follow the new answer. */
    public final void updateAfterSave() {
        FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
        if (bottomMenu != null) {
            updateBottomMenu(bottomMenu);
        }
    }

    /** Set for about a second after each layout pass; touches are held back meanwhile (InterceptTouchHandler). */
    public boolean bIsLayoutRefresh;
    /** A save, send and new record was chosen (save options dialog). */
    public boolean mSaveAndSendAndNew;

    /** A warning with one OK button; onOk runs when it is pressed. */
    public final void showWarningDialog(String message, final Runnable onOk) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                onOk.run();
            }
        });
        dialog.show();
    }

    /** When the add-repeat question was last answered. */
    public Date repeatDialogAnsweredAt;
    /** The add-repeat question is on screen. */
    public boolean repeatDialogShowing;
    /** The add-repeat question was asked on the way to the next question. */
    public boolean repeatDialogFromNext;
    /** The status and type of the open record in the files table, read once. */
    public String recordStatus;

    /** The open record's status in the files table ("" when it has no row yet). */
    public final String getRecordStatus() {
        if (recordStatus == null) {
            recordStatus = "";
            if (instancePath != null) {
                FileDbAdapter fda = new FileDbAdapter(this);
                fda.open();
                try {
                    Cursor c = fda.queryFileDetails(instancePath, null);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                String status = c.getString(c.getColumnIndex("status"));
                                recordStatus = status != null ? status : "";
                            }
                        } finally {
                            c.close();
                        }
                    }
                } finally {
                    fda.close2();
                }
            }
        }
        return recordStatus;
    }

    /** A sent record is opened to be looked at: it cannot be saved or changed. */
    public final boolean isReadOnlyForm() {
        return "sent".equals(getRecordStatus());
    }

    /** A record recalled from the server (dispatch recalled) gets its own exit text. */
    public final boolean isRetrievedForm() {
        return "dispatch_recalled".equals(getRecordStatus());
    }

    /** Remembers the current question's answer for the next record of this form. */
    public void rememberCurrentAnswer() {
        if (mFormEntryModel == null || mFormEntryModel.getElementType(mFormEntryModel.currentIndex) != FormEntryController.EVENT_QUESTION) {
            return;
        }
        saveCurrentFocusAnswer(false); // the answer still being typed goes into the form first
        IAnswerData answer = mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex).getAnswerValue();
        FormEntryActivity.setRememberedAnswer(FormEntryActivity.mFormEntryController, answer);
        exportRemember(answer);
    }

    /** Puts data (null forgets it) into the form's remembered-answers file (NAME.formdef_rmb), which a new record of the form is filled from. */
    private void exportRemember(IAnswerData data) {
        String formName = formPath.substring(formPath.lastIndexOf("/") + 1, formPath.lastIndexOf("."));
        parseRmbXmlFile(new File(StoragePaths.formlistDir + formName + ".formdef"), formName);
        saveRememberedAnswer(data, StoragePaths.formlistDir + formName);
        FormLoaderTask.exportRemember(StoragePaths.formlistDir + formName + ".formdef_rmb", mFormEntryModel.formDef, mRmbStringList);
    }

    /** Re-evaluates the form's conditions and calculations (after repeats were added or removed). */
    public final void evaluateForm(boolean evaluate, FormDef formDef) {
        if (evaluate && formDef != null) {
            formDef.initializeTriggerables();
        }
    }

    /**
     * The score summary under the last page: the score table of the form's score summary question,
     * or null when the form has none or nothing is answered yet.
     */
    public final View createScoreView(Hashtable answers) {
        if (answers == null || answers.isEmpty()) {
            return null;
        }
        FormDef formDef = mFormEntryModel.formDef;
        for (FormIndex index = formDef.incrementIndex(FormIndex.createBeginningOfFormIndex());
                index != null && !index.isEndOfFormIndex(); index = formDef.incrementIndex(index)) {
            if (mFormEntryModel.getElementType(index) == FormEntryController.EVENT_QUESTION
                    && mFormEntryModel.getQuestionPrompt(index).mTreeElement.isScoreSummaryControl()) {
                return new ScoreSummaryWidget(this, mFormEntryModel.getQuestionPrompt(index), null);
            }
        }
        return null;
    }

    /** Whether the answer shown in mCurrentView may be kept (required, constraint); tells why not. */
    public final boolean validateCurrentView() {
        if (!(mCurrentView instanceof QuestionView)) {
            return true;
        }
        QuestionView view = (QuestionView) mCurrentView;
        FormIndex index = view.getFormIndex();
        IAnswerData answer = view.getAnswer();
        FormEntryPrompt prompt = mFormEntryModel.getQuestionPrompt(index);
        int status = FormEntryController.ANSWER_OK;
        if (answer == null && prompt.isRequired()) {
            status = FormEntryController.ANSWER_REQUIRED_BUT_EMPTY;
        } else if (answer != null && !mFormEntryModel.formDef.evaluateConstraint(index.getReference(), answer)) {
            status = FormEntryController.ANSWER_CONSTRAINT_VIOLATED;
        }
        if (status != FormEntryController.ANSWER_OK) {
            showConstraintError(status, prompt.getConstraintText(), prompt.getLongText());
            return false;
        }
        return true;
    }

    /** The answer text at path (a relative path is taken from context), or null when nothing is there. */
    public final Object getValueByPath(String path, TreeReference context) {
        TreeReference ref = XPathReference.getPathExpr(path).getReference().contextualize(context);
        TreeElement element = mFormEntryModel.formDef.getInstance().resolveReference(ref);
        return element == null || element.getValue() == null ? null : element.getValue().getDisplayText();
    }

    /** A media answer names a file in the record's folder; this is that file's path. */
    public final String getMediaFilePath(String fileName) {
        return instancePath.substring(0, instancePath.lastIndexOf('/') + 1) + fileName;
    }

    /** Action codes without a branch of their own: 7 opens the route, 31 prints; every one runs the button's auto stamp. */
    public final void handleDefaultAction(FormEntryPrompt prompt) {
        int action = prompt.mTreeElement.getAction();
        triggerAutoStampWhenActionButtonClick();
        if (action == 7) {
            processRoute(prompt);
        } else if (action == 31) {
            startPrint(prompt);
        } else {
            Log.i("FormEntryTabletActivity", "handleDefaultAction no handler for action " + action);
        }
    }

    /**
     * Runs the first queued auto-run question (an action, shipping or retrieve question whose
     * inputs changed): its widget's action runs as a tap on its button would, or, queued by a
     * retrieve question's autoRunModify, its record is modified. It leaves the queue in any case.
     */
    public final void runNextAutoRun() {
        TreeReference ref = (TreeReference) pendingAutoRunRefs.remove(0);
        FormDef formDef = mFormEntryModel.formDef;
        TreeElement element = formDef.getInstance().resolveReference(ref);
        if (element == null) {
            return;
        }
        for (FormIndex index = formDef.incrementIndex(FormIndex.createBeginningOfFormIndex());
                index != null && !index.isEndOfFormIndex(); index = formDef.incrementIndex(index)) {
            if (mFormEntryModel.getElementType(index) == FormEntryController.EVENT_QUESTION
                    && mFormEntryModel.getQuestionPrompt(index).mTreeElement == element) {
                if ("autoRunModify".equals(ref.funcName)) { // a retrieve question's calculate asked to modify its record
                    modifyData(mFormEntryModel.getQuestionPrompt(index));
                    return;
                }
                View widget = traverseQuestionWidget((ViewGroup) findViewById(R.id.inside_widget_container), index);
                if (widget instanceof ActionWidget) {
                    ((ActionWidget) widget).performAction();
                }
                return;
            }
        }
    }

    /** One repeat on the page that can take another instance (a segment the user may add). */
    public static final class Section {
        public final String name;
        public final String caption;

        public Section(String name, String caption) {
            this.name = name;
            this.caption = caption;
        }

        @Override
        public String toString() {
            return caption;
        }
    }

    /** A new-repeat position of the page; its parent holds the segment it adds. */
    public static final class SectionNode {
        public final FormIndex formIndex;
        public final SectionNode parent;
        public final Section section;

        public SectionNode(FormIndex formIndex, SectionNode parent, Section section) {
            this.formIndex = formIndex;
            this.parent = parent;
            this.section = section;
        }
    }

    /** The list of segments that can be added; picking one adds it and asks the page to be rebuilt. */
    public static final class NewSegmentDialog {
        /** Set when a segment was added from the list, so the dismiss rebuilds the page. */
        public static boolean forceRefreshForm;

        public static void createAvailableSegmentsDialog(final FormEntryTabletActivity activity, View anchor,
                final List<Section> sections, DialogInterface.OnDismissListener onDismiss) {
            String[] captions = new String[sections.size()];
            for (int i = 0; i < captions.length; i++) {
                captions[i] = sections.get(i).caption;
            }
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setItems(captions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            activity.addNewSegment(sections.get(which).name, false);
                            forceRefreshForm = true;
                        }
                    }).create();
            dialog.setOnDismissListener(onDismiss);
            dialog.show();
        }
    }

    /** The page's new-repeat positions (relevant, not table groups) into sections, in form order. */
    public final void iteratorSections(Vector<SectionNode> sections, FormNode root) {
        FormDef formDef = mFormEntryModel.formDef;
        FormIndex first = pageIndexes.size() > mCurrentPage ? (FormIndex) pageIndexes.get(mCurrentPage - 1) : FormIndex.createBeginningOfFormIndex();
        FormIndex last = pageIndexes.size() > mCurrentPage ? (FormIndex) pageIndexes.get(mCurrentPage) : FormIndex.createEndOfFormIndex();
        for (FormIndex index = formDef.incrementIndex(first); index != null && !index.isEndOfFormIndex()
                && index.compareTo(last) <= 0; index = formDef.incrementIndex(index)) {
            if (mFormEntryModel.getElementType(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT && mFormEntryModel.canCreateModel(index)
                    && mFormEntryModel.isIndexRelevant(index) && !AppUtils.isTableGroup(index, mFormEntryModel)) {
                Section section = new Section(getChildElementName(index), mFormEntryModel.getElement(index).getLongText());
                sections.add(new SectionNode(index, new SectionNode(index, null, section), section));
            }
        }
    }

    /** Adds an instance of the page's repeat named name; refresh rebuilds the page at once. */
    public final void addNewSegment(String name, boolean refresh) {
        Vector<SectionNode> sections = new Vector<SectionNode>();
        iteratorSections(sections, null);
        for (SectionNode node : sections) {
            if (node.section.name.equals(name)) {
                if (refresh) {
                    createRepeat(node.formIndex);
                } else {
                    FormEntryActivity.mFormEntryController.newRepeat(node.formIndex);
                    isValueChanged = true;
                }
                return;
            }
        }
    }

    /** The add-segment step is over (done): the page's progress bar goes away. */
    public final void addNewSegmentFullProgress(boolean done) {
        View progress = findViewById(R.id.flip_progress_bar);
        if (progress != null) {
            progress.setVisibility(done ? View.GONE : View.VISIBLE);
        }
    }

    /** The remembered answers as a tree in the shape of the form's instance (the remember export). */
    public TreeElement mRmbStringList;
    /** The media files kept for remembered media answers (their names, in the form's remember folder). */
    public ArrayList<String> mRmbBitmapList;
    /** True once an answer was remembered in this session; a failed remember clears it. */
    public boolean bRemembering;

    /** Remembering answers is switched on for this device. */
    public final boolean isRememberAvailable() {
        return AppUtils.isRememberMode(this);
    }

    /**
     * Loads the remember export beside formdefFile ("_rmb"); without one, the remembered tree
     * starts as an empty copy of the instance.
     */
    public final void parseRmbXmlFile(File formdefFile, String formName) {
        TreeElement root = mFormEntryModel.formDef.getInstance().getRoot();
        TreeElement remembered = root.deepCopy(true);
        File rmbFile = new File(formdefFile.getAbsolutePath() + "_rmb");
        if (rmbFile.exists()) {
            byte[] bytes = com.renvorio.doforms.android.utilities.KeyStoreCrypto.keyFileFlag // written encrypted then (exportRemember)
                    ? (byte[]) com.renvorio.doforms.android.utilities.KeyStoreCrypto.getInstance().readEncryptedObject(rmbFile.getAbsolutePath())
                    : org.raltalor.collect.android.utilities.FileUtils.readFileBytes(rmbFile);
            if (bytes != null) {
                TreeElement saved = org.elrovex.xform.parse.XFormParser.restoreDataModel(bytes, null).getRoot();
                if (saved.getName().equals(root.getName())) {
                    remembered = saved;
                }
            }
        }
        Log.i("FormEntryTabletActivity", "parseRmbXmlFile " + formName + " from " + rmbFile.getAbsolutePath());
        mRmbStringList = remembered;
    }

    /** The names of the media files already kept in the form's remember folder. */
    public final void parseRmbBitmapFile(File formdefFile) {
        String formName = formdefFile.getName().replace(".formdef", "");
        File folder = new File(StoragePaths.formlistDir + formName);
        mRmbBitmapList = new ArrayList<String>();
        String[] names = folder.list();
        if (names != null) {
            for (String name : names) {
                mRmbBitmapList.add(name);
            }
        }
    }

    /** Puts data (null forgets it) at the current question's place in the remembered tree. */
    public final void saveRememberedAnswer(IAnswerData data, String controlPath) {
        if (mRmbStringList == null) {
            return;
        }
        TreeReference ref = mFormEntryModel.currentIndex.getReference();
        TreeElement node = mRmbStringList;
        // step 0 is the instance root itself
        for (int i = 1; i < ref.size() && node != null; i++) {
            node = node.getChild(ref.getName(i), Math.max(ref.getMultiplicity(i), 0));
        }
        if (node != null) {
            node.setValue(data);
            node.setAttribute(null, "hasRememberValue", data != null ? "true" : null);
            bRemembering = true;
        }
        Log.i("FormEntryTabletActivity", "saveRememberedAnswer " + ref + " in " + controlPath + ": " + (node != null));
    }

    /** Forgets the current question's remembered answer. */
    public void clearRememberCurrentAnswer() {
        FormEntryActivity.setRememberedAnswer(FormEntryActivity.mFormEntryController, null);
        exportRemember(null);
    }

    /**
     * A form walk's condition for groups: at each group it asks check() with the group's label,
     * the question and answer that label names after the group (empty here), and the group
     * instance's reference; other steps pass.
     */
    public abstract static class IfConditionCallback implements FormDef.IncrementCondition {
        public abstract boolean check(String group, String question, String answer, String reference);

        @Override
        public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
            if (elements.isEmpty() || !(elements.lastElement() instanceof GroupDef)) {
                return true;
            }
            GroupDef group = (GroupDef) elements.lastElement();
            String label = group.getLabelInnerText() != null ? group.getLabelInnerText() : "";
            FormIndex index = form.buildIndex(indexes, multiplicities, elements);
            return check(label, "", "", String.valueOf(index.getReference()));
        }
    }

    /**
     * Asks the server for the record a retrieve question points at (RetrieveWidgetDataTask): the
     * question's lookup, its key field (retrieve info) with the question's answer as the value, the
     * destinations to fill and the record kind. The rows come back through retrieveDataComplete.
     */
    public final void retrieveData(FormEntryPrompt prompt) {
        // the answer still being typed (the key the retrieve question takes) goes into the form first
        saveCurrentFocusAnswer(false);
        TreeElement element = prompt.mTreeElement;
        com.renvorio.doforms.android.tasks.RetrieveWidgetDataTask task = new com.renvorio.doforms.android.tasks.RetrieveWidgetDataTask();
        task.context = this;
        task.callback = this;
        task.formIndex = prompt.index;
        task.lookupKey = element.getLookupKey() != null ? element.getLookupKey() : "";
        task.fieldName = element.getRetrieveInfo() != null ? element.getRetrieveInfo() : "";
        task.fieldValue = prompt.getAnswerText() != null ? prompt.getAnswerText() : "";
        task.destinationFields = element.getActionDestinations() != null ? element.getActionDestinations() : "";
        task.caseSensitive = String.valueOf(element.isCaseSensitiveCmp());
        task.retrieveType = element.getRetrieveRecordKind() != null ? element.getRetrieveRecordKind() : "";
        task.execute();
    }

    /**
     * Asks the server to modify the record a retrieve question points at (its lookup, its key field
     * with the question's answer as the value) with the question's modify field list, in the
     * background; CsvHelper keeps the request and sends it again while the data center can't be reached.
     */
    public final void modifyData(FormEntryPrompt prompt) {
        TreeElement element = prompt.mTreeElement;
        com.renvorio.doforms.android.utilities.ModifyDataUtils.ModifyData data = new com.renvorio.doforms.android.utilities.ModifyDataUtils.ModifyData();
        data.lookupKey = element.getLookupKey() != null ? element.getLookupKey() : "";
        data.fieldName = element.getRetrieveInfo() != null ? element.getRetrieveInfo() : "";
        data.fieldValue = prompt.getAnswerText() != null ? prompt.getAnswerText() : "";
        data.mobileKey = AppUtils.getMobileKey(this);
        data.usingUnderlineValue = String.valueOf(element.bIsSearchUndValue);
        data.caseSensitiveCmp = String.valueOf(element.isCaseSensitiveCmp());
        data.acceptNull = data.lookupConditionFields = data.retrieveOldestRecord = data.modifyAddFields = "";
        data.destinationFields = element.getActionDestinations() != null ? element.getActionDestinations() : "";
        data.modifyFieldList = element.getModifyFieldList() != null ? element.getModifyFieldList() : "";
        data.retrieveName = element.getName();
        data.formKey = keyId != null ? keyId : "";
        data.formName = formName;
        data.path = instancePath != null ? instancePath : "";
        Context context = getApplicationContext();
        new Thread(() -> com.renvorio.doforms.android.utilities.CsvHelper.instance.modifyData(context, data)).start();
    }

    @Override
    public void retrieveDataComplete(ArrayList<String> result, FormIndex buttonIndex, android.os.AsyncTask task) {
        onRetrieveDataComplete(result, buttonIndex, task);
    }

    /** The question view for index on the full-form page, or null when it is not shown. */
    public final QuestionView findViewByIndex(FormIndex index) {
        View container = findViewById(R.id.inside_widget_container);
        if (!(container instanceof ViewGroup) || index == null) {
            return null;
        }
        // printTree caches each view it adds by its form index; a repeat's top view has no index of its own to match,
        // nor a not yet relevant question's label-only stand-in (no widget): printTree replaces it in place once relevant
        if (questionWidgetCache.get(index) instanceof TabletRepeatQuestionView || questionWidgetCache.get(index) instanceof TabletQuestionView
                && ((TabletQuestionView) questionWidgetCache.get(index)).isLabelOnly()) {
            return (QuestionView) questionWidgetCache.get(index);
        }
        View view = traverseQuestionWidget((ViewGroup) container, index);
        if (view instanceof AnswerWidget) {
            return ((AnswerWidget) view).getQuesionView();
        }
        return view instanceof QuestionView ? (QuestionView) view : null;
    }

    /** The index's reference as text for the log, or "null". */
    public final String formIndexToString(FormIndex index) {
        return index == null ? "null" : String.valueOf(index.getReference());
    }

    /** Same as formIndexToString: the page bounds are logged by their references. */
    public final String getIndexDescription(FormIndex index) {
        return formIndexToString(index);
    }

    /** The height of the scrolling form area, or of the window when the form area is not laid out. */
    public final int getViewableHeight() {
        View scroll = findViewById(R.id.widget_full_view);
        if (scroll != null && scroll.getHeight() > 0) {
            return scroll.getHeight();
        }
        return getWindow().getDecorView().getHeight();
    }

    /** Whether the current index is a question. */
    public final boolean isQuestion() {
        return mFormEntryModel != null && mFormEntryModel.getElementType(mFormEntryModel.currentIndex) == FormEntryController.EVENT_QUESTION;
    }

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
                    if (scv.tabletMode) continue;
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
     * Rebuilds pageIndexes by walking the whole form from the beginning. The list starts with
     * the beginning-of-form index and ends with the end-of-form index, so consecutive entries
     * bound each page. If the walk throws, the list may be partial, but the model is still moved
     * back to its original index.
     */
    public final void computeAllBreakPageQuestions(FormEntryController fc2) {
        Log.i("FormEntryTabletActivity", "getAllBreakPageQuestionsNew_drf");

        ElapseTime etime = new ElapseTime("getAllBreakPageQuestionsNew_drf");
        final FormEntryModel fem = fc2.model;
        FormIndex originalIndex = fem.currentIndex;
        final FormDef formDef = fem.formDef;
        menuBarState = 0;
        try {
            // Walking moves the controller, which is why originalIndex is saved above and restored
            // after the try block.
            fc2.jumpToIndex(FormIndex.createBeginningOfFormIndex());

            final ArrayList pageIndexes = this.pageIndexes;
            pageIndexes.clear();
            pageIndexes.add(fem.currentIndex);

            IfConditionCallback ifConditionCallback = new IfConditionCallback() {

                public boolean check(String group, String question, String answer, String reference) {
                    // Only groups whose name starts with "[explanation]" are conditional on an
                    // answered explanation. Every other condition passes.
                    if (group.startsWith("[explanation]")) {
                        return mFormEntryModel.hasAnsweredExplanation(group, question, answer, reference);
                    }
                    return true;
                }
            };
            FormIndex index = fem.currentIndex;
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

                if (fem.getElementType(index) == FormEntryController.EVENT_QUESTION) {
                    FormEntryPrompt prompt = fem.getQuestionPrompt(index);
                    if (prompt.mTreeElement.dataType == 17 && fem.isIndexRelevant(index)) {
                        pageIndexes.add(index); // add barcode to Fixed table
                        // When this question is the first top-level element with no repeat
                        // instance, the beginning-of-form entry added above is dropped, so the
                        // list starts at this question.
                        if (index.getLocalIndex() == 0 && index.getInstanceIndex() == -1) {
                            pageIndexes.remove(0); // remove root
                        }

                        menuBarState = 1;
                    } else if (menuBarState >= 100) {
                        FormIndex nextIndex = formDef.incrementIndex(index);

                        if (!(fem.getElementType(nextIndex) == FormEntryController.EVENT_QUESTION && fem.getQuestionPrompt(nextIndex).mTreeElement.dataType == 17 && fem.isIndexRelevant(nextIndex)) && index.getInstanceIndex() == -1) {
                            pageIndexes.add(index);
                            menuBarState = 0;
                        }
                    }
                } else if (fem.getElementType(index) == FormEntryController.EVENT_REPEAT) {
                    if (menuBarState >= 100) {
                        FormIndex groupIndex = formDef.buildIndex(autoStampGeoList, breakIndexes, pendingActions);
                        pageIndexes.add(groupIndex);
                        menuBarState = 0;
                    }
                }
            } while (index.isInForm());

            // Pages are bounded by consecutive entries, so this closing entry is what gives the
            // last page its end.
            pageIndexes.add(FormIndex.createEndOfFormIndex()); // add form end for final review and edit control

            Log.i("FormEntryTabletActivity", "getAllBreakPageQuestionsNew_drf mPageBreakList:" + pageIndexes.size());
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
     * A page is the range after pageIndexes[mCurrentPage - 1] up to and including
     * pageIndexes[mCurrentPage]. Views at or before the earlier boundary, or after the later one,
     * are cleaned up and detached. When the list is not empty, mCurrentPage must be at least 1 and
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

            if (fi != null && pageIndexes.size() > 0) {
                if (fi.compareTo(pageIndexes.get(mCurrentPage - 1)) <= 0 || fi.compareTo(pageIndexes.get(mCurrentPage)) > 0) {

                    if (child instanceof TabletQuestionView) {
                        TabletQuestionView tabletQuestionView = (TabletQuestionView) child;
                        if (tabletQuestionView.widgetContainer != null) {
                            ((com.renvorio.doforms.android.widgets.AnswerWidget) tabletQuestionView.widgetContainer).cleanUp();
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

    public final void triggerActionOnClick() {
        // The node gets the temporary value "SET" only while its triggerables run, inside
        // handleFormElementState and unhandleFormElementState. It is reset to null straight after,
        // so the stored answer stays empty. Reordering these steps would make triggers see a
        // different value or leave "SET" saved in the instance.
        FormIndex currentIndex = mFormEntryModel.currentIndex;
        Log.i("FormEntryTabletActivity", "triggerActionOnClick ref: " + currentIndex);
        TreeElement node = mFormEntryModel.formDef.getInstance().resolveReference(currentIndex.getReference());
        node.setValue(new StringData("SET"));
        handleFormElementState();
        mFormEntryModel.formDef.triggerTriggerables(currentIndex.getReference());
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
            settingFile = prompt.getPrinterSettingFileValues();
        } catch (NoLocalizedTextException e) {
            // fall back to the raw setting file values
            settingFile = ((QuestionDef) node).getPrinterSettingFileValues();
        } catch (UnregisteredLocaleException e) {
            System.err.println("Warning: No Locale set yet (while attempting to getActionParamSendValues())");
            settingFile = null;
        } catch (Exception e2) {
            e2.printStackTrace();
            settingFile = null;
        }

        // link file if not exist
        String optionName = AppUtils.md5Hash(settingFile);

        final SharedPreferences sp = this.getSharedPreferences("PrinterSettingFilePref", Context.MODE_PRIVATE);
        String binFile = "";
        if (sp.contains(optionName)) binFile = sp.getString(optionName, "");

        File bin = new File(StoragePaths.binDir + binFile);
        if (!bin.exists()) {
            try {
                final String destBaseDir = StoragePaths.binDir;
                FileUtils.ensureDirectory(destBaseDir);
                String destFile = destBaseDir + optionName + ".bin";
                boolean ret = AppUtils.instance.downloadFileToTemp(settingFile, destFile, null, 60000);
                if (ret) {
                    AppUtils.setPrinterSettingFile(this, destFile, optionName);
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


    public final void refreshAnswer(FormIndex ref) {
        if (this.mFormEntryModel.getElementType(ref) != FormEntryController.EVENT_QUESTION) return;

        QuestionView qv = findViewByIndex(ref);
        if (qv instanceof TabletQuestionView) {
            TabletQuestionView tqv = (TabletQuestionView) qv;
            // Showing the saved answer again is no answer change (a widget whose field reports every
            // text set, as the barcode one, would save and show its answer again without end).
            withoutAnswerTracking(() -> tqv.setAnswer(this.mFormEntryModel.getQuestionPrompt(ref)));
        } else {
            for (Enumeration e = fixedTableViews.keys(); e.hasMoreElements(); ) {  // get all views since there is no inner View for table
                String tableRef = (String) e.nextElement();
                FixedTableQuesionView fixedTableQuesionView = fixedTableViews.get(tableRef);
                if (fixedTableQuesionView.hasViewForIndex(ref)) { // table contains questions
                    FormEntryModel m = this.mFormEntryModel;
                    Log.i("FixedTableQuesionView", "setAnswerForCell ");
                    TextView cellText = fixedTableQuesionView.getTextViewForIndex(ref);
                    View cellView = fixedTableQuesionView.getViewForIndex(ref);
                    if (cellText != null) {
                        FormEntryPrompt prompt = m.getQuestionPrompt(ref);
                        if (prompt.getAnswerText() != null && !prompt.getAnswerText().equals("")) {
                            cellText.setText(prompt.getAnswerDisplayText());
                            Log.i("FixedTableQuesionView", "setAnswerForCell text: " + prompt.getAnswerDisplayText());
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
                View item = LayoutInflater.from(this).inflate(dbAdapter.dropDownResId, null, false);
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
     * The GPS capture ended: the geopoints queued for it take the location ("lat lon alt accuracy"),
     * or stay empty when it gave none; the queue is emptied and the page shows the answers.
     */
    public final void fillCapturedLocation(String location) {
        triggerLocationAutoStamp = false;
        FormDef formDef = mFormEntryModel.formDef;
        if (location != null) {
            String[] parts = location.trim().split(" ");
            double[] gp = new double[parts.length];
            for (int i = 0; i < parts.length; i++) {
                gp[i] = Double.parseDouble(parts[i]);
            }
            for (Object ref : changedTreeElements) {
                TreeElement element = formDef.getInstance().resolveReference((TreeReference) ref);
                if (element != null && element.dataType == 10) {
                    formDef.setValue(new org.elrovex.core.model.data.GeoPointData(gp), (TreeReference) ref);
                }
            }
        }
        changedTreeElements.clear();
        changedGeoPointRefs.clear();
        refreshView();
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
            if (mGpsMaxError > 0.0 && lastLocation.getAccuracy() > mGpsMaxError) {
                Log.i("FormEntryTabletActivity", "returnLocation mGpsMaxError: " + mGpsMaxError + "< getAccuracy: " + lastLocation.getAccuracy());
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

    public final void cleanUpView(FormIndex ref) {
        if (AppConstants.isOffline)
            Log.i("FormEntryTabletActivity", "cleanUpView fi: " + ref);
        // Looks the table up by the same string key used when tables are stored and removed
        // elsewhere. An unknown ref does nothing.
        FixedTableQuesionView fixedTableQuesionView = fixedTableViews.get(ref.toString());
        if (fixedTableQuesionView != null) {
            fixedTableQuesionView.cleanUpChildren();
            if (fixedTableQuesionView.getParent() != null)
                ((LinearLayout) fixedTableQuesionView.getParent()).removeView(fixedTableQuesionView);
            fixedTableViews.remove(ref.toString());
        }
    }
    public boolean busy;
    public View lastFocusedView;
    public Hashtable keyboardHeights;

    @Override
    public final boolean saveCurrentAnswer(boolean evaluateConstraints) {
        AppUtils.instance.getClass();
        AppUtils.logStackTrace("saveCurrentAnswer");
        Date start = new Date();
        Log.i("FormEntryTabletActivity", "saveCurrentAnswer START evaluateConstraints:" + evaluateConstraints);
        // a save that is not reentrant (a trend widget's) is not entered again from within itself
        if (!saveReentrant && saveDepth > 0) {
            return false;
        }
        saveDepth++;
        handleFormElementState();
        View currFocus;
        if (mCurrentView == null) {
            currFocus = traverseQuestionWidget((doFormsLinearLayout) findViewById(R.id.inside_widget_container),
                    mFormEntryModel.currentIndex);
        } else {
            // Any non-null mCurrentView must be a QuestionView at this point, or the cast
            // throws before anything is saved.
            FormIndex viewIndex = ((QuestionView) mCurrentView).getFormIndex();
            FormIndex modelIndex = mFormEntryModel.currentIndex;
            Log.i("FormEntryTabletActivity", "saveCurrentAnswer model idx:"
                    + (modelIndex != null ? modelIndex.getReference() : "null")
                    + ", current view idx:" + (viewIndex != null ? viewIndex.getReference() : "null"));
            // keep the model in step with the view that is on screen
            if (viewIndex != null && !viewIndex.equals(mFormEntryModel.currentIndex)) {
                FormEntryActivity.mFormEntryController.setQuestionIndex(viewIndex);
                Log.e("FormEntryTabletActivity", "saveCurrentAnswer replace " + mFormEntryModel.currentIndex.getReference()
                        + " with " + viewIndex.getReference());
            }
            // currFocus is only set when mCurrentView is null. So the ScoreCardView branch below
            // can run only in that case, and a non-null view that is not a QuestionView is
            // reported as saved without writing anything.
            currFocus = null;
        }
        boolean saved;
        if (mbSingleWidget) {
            saved = super.saveCurrentAnswer(evaluateConstraints);
            if (saved) {
                refreshAnswer(mFormEntryModel.currentIndex);
            }
        } else {
            Log.i("FormEntryTabletActivity",
                    "saveCurrentAnswer mCurrentView: " + mCurrentView + ", currentFocus:" + currFocus);
            View view = mCurrentView;
            if (view instanceof QuestionView) {
                FormWidget widget = ((QuestionView) view).getWidgetClass();
                // Operator precedence groups this as AnswerProvider OR (FormViewWidget AND
                // inFormView AND formViewEnabled), so an AnswerProvider widget is always written
                // here whatever the form-view flags say.
                if (widget instanceof org.raltalor.collect.android.widgets.AnswerWidget || widget instanceof FormViewWidget
                        && ((FormViewWidget) widget).inFormView && formViewEnabled) {
                    Log.i("FormEntryTabletActivity", "saveCurrentAnswer for FormView: qWidget:" + widget);
                    saved = super.saveCurrentAnswer(evaluateConstraints);
                    if (saved) {
                        LoadingTaskRunner.runOnUiThreadBlocking(new TabletActivityRunnable(this, 0));
                    }
                } else {
                    saved = true;
                }
            } else if (currFocus instanceof ScoreCardView) {
                ScoreCardView scoreCard = (ScoreCardView) currFocus;
                int saveStatus;
                // The comment field wins only when its index is the one the model is on. Otherwise
                // the card's own select answer is the one written.
                if (scoreCard.getCommentEditText() != null
                        && scoreCard.getCommentEditText().getFormIndex().equals(mFormEntryModel.currentIndex)) {
                    Log.i("FormEntryTabletActivity", "saveCurrentAnswer ScoreCardView's comment");
                    saveStatus = saveScoreCardAnswer(scoreCard.getCommentEditText().getAnswer(), evaluateConstraints);
                } else {
                    Log.i("FormEntryTabletActivity", "saveCurrentAnswer ScoreCardView's select-one/multi");
                    saveStatus = saveScoreCardAnswer(scoreCard.getAnswer(), evaluateConstraints);
                }
                // A non-zero status is the constraint result. It is passed to showConstraintError
                // and fails the save, while zero means the answer was accepted.
                if (saveStatus != 0) {
                    FormEntryPrompt prompt = mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex);
                    super.showConstraintError(saveStatus, prompt.getLongText(), prompt.getConstraintText());
                    saved = false;
                } else {
                    saved = true;
                }
            } else {
                saved = true;
            }
        }
        // This pairs with handleFormElementState() at the top. Every branch above must fall
        // through to here rather than return, or the element state stays handled.
        unhandleFormElementState();
        Log.i("FormEntryTabletActivity",
                "saveCurrentAnswer after saving ret: " + saved + ", isSkipRunning:" + isSkipRunning);
        if (saved) {
            refreshVariableRepeatCountTables();
            LoadingTaskRunner.runOnUiThreadBlocking(new TabletActivityRunnable(this, 1));
            Log.i("FormEntryTabletActivity", "refreshRelevantVariableRepeat");
            if (isQuestion()) {
                Vector triggerTriggerables = mFormEntryModel.formDef.getTriggerTriggerables(mFormEntryModel.currentIndex.getReference());
                Log.i("FormEntryTabletActivity",
                        "refreshRelevantVariableRepeat getTriggerTriggerables: " + triggerTriggerables);
                if (triggerTriggerables != null) {
                    Log.i("FormEntryActivity", "refreshGroupByRelevant");
                    Vector<TreeReference> targets = new Vector<>();
                    for (Triggerable triggerable : (Vector<Triggerable>) triggerTriggerables) {
                        if (AppConstants.debugMode) {
                            Log.i("FormEntryActivity",
                                    "refreshGroupByRelevant trigger.contextRef: " + triggerable.contextRef
                                    + ", targets: " + triggerable.getTargets());
                        }
                        for (int i = 0; i < triggerable.getTargets().size(); i++) {
                            TreeReference target = (TreeReference) triggerable.getTargets().elementAt(i);
                            TreeElement templatePath = mFormEntryModel.formDef.getInstance().getTemplatePath(target);
                            if (AppConstants.debugMode) {
                                Log.i("FormEntryActivity", "refreshGroupByRelevant targetRef :" + target);
                            }
                            if (templatePath != null && templatePath.dataType == 0) {
                                TreeElement firstChild = mFormEntryModel.formDef.getInstance().getTemplatePath(target)
                                        .getChildAt(0);
                                // collect calculated repeats that have no instance yet
                                if (mFormEntryModel.formDef.getInstance().expandReference(target).size() == 0
                                        && firstChild.bCalculate) {
                                    Log.i("FormEntryActivity", "refreshGroupByRelevant ADD targets: " + target);
                                    targets.add(target);
                                }
                            }
                        }
                    }
                    // The task is always created, but refreshRepeats runs only when at least one
                    // calculated repeat with no instance was collected.
                    RelevantRepeatTask task = new RelevantRepeatTask();
                    task.setActivity(this);
                    if (targets.size() > 0) {
                        task.refreshRepeats(FormEntryActivity.mFormEntryController, false, true, targets);
                    }
                }
            } else {
                Log.i("FormEntryTabletActivity", "refreshRelevantVariableRepeat Not a question");
            }
            updateAfterSave();
            if (mFormEntryModel.getElementType(mFormEntryModel.currentIndex) == FormEntryController.EVENT_QUESTION) {
                View view = mCurrentView;
                FormWidget widget = view != null ? ((QuestionView) view).getWidgetClass() : null;
                // The keyboard is shown 100 ms later on the main looper, so it runs after this
                // method and the post-save refresh have returned. Custom input widgets never get
                // it.
                if (isKeyboardShowing() && !(widget instanceof CustomInputWidget)) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showKeyboardOnFocusedView();
                        }
                    }, 100L);
                }
            }
        }
        Log.i("FormEntryTabletActivity", "saveCurrentAnswer END ret:" + saved);
        // The elapsed time is in seconds with fractions, e.g. 1530 ms logs as 1.53.
        Log.i("ElapseTime", "ELAPSED TIME: saveCurrentAnswer: "
                + (new Date().getTime() - start.getTime()) / 1000.0F + " second(s)");
        saveDepth--;
        return saved;
    }

    /**
     * Walks forward from index and returns the last question after it for which H0() is false and
     * formEntryModel.p holds. The walk stops at the new-repeat prompt of index's parent group or
     * at the end of the form. The model index is moved during the walk and always put back
     * afterwards, even after an error.
     */
    public final FormIndex getEndOfGroupIndex(FormIndex index) {
        Log.i("FormEntryTabletActivity", "getEndOfGroupIndex: formIndex.ref: " + index.getReference());
        FormIndex store = mFormEntryModel.currentIndex;
        FormIndex ret = null;
        try {
            FormEntryActivity.mFormEntryController.setQuestionIndex(index);
            FormIndex idx = mFormEntryModel.currentIndex;
            do {
                idx = mFormEntryModel.formDef.incrementIndex(idx);
                if (mFormEntryModel.getElementType(idx) == FormEntryController.EVENT_QUESTION) {
                    FormEntryPrompt p = mFormEntryModel.getQuestionPrompt(
                            idx);

                    Log.i("FormEntryTabletActivity", "getEndOfGroupIndex: " + idx.getReference()
                            + ", hide in mobile:"
                            + p.isHideInMobile());
                    if (!p.isHideInMobile()) {
                        if (mFormEntryModel.isIndexRelevant(idx))
                            ret = idx;
                    }
                } else if (mFormEntryModel.getElementType(idx) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    Log.i("FormEntryTabletActivity", "getEndOfGroupIndex: EVENT_PROMPT_NEW_REPEAT: "
                            + idx.getReference());
                    // Names are compared after genericize(), so instance positions are ignored and
                    // any instance of the same repeat ends the walk.
                    if (idx.getReference()
                            .genericize()
                            .getNameLast()
                            .equals(index.getReference()
                                    .getParentRef()
                                    .genericize()
                                    .getNameLast())) {
                        Log.i("FormEntryTabletActivity", "getEndOfGroupIndex end of group:"
                                + idx.getReference());
                        break;
                    }
                }
            } while (idx.isInForm());

        } catch (OutOfMemoryError oom) {
            Log.i("FormEntryTabletActivity", "getEndOfGroupIndex OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormEntryTabletActivity", "getEndOfGroupIndex StackOverflowError");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        FormEntryActivity.mFormEntryController.setQuestionIndex(store);
        // A result equal to the starting index means no later question qualified, so the caller
        // gets null.
        if (index.equals(ret)) {
            Log.i("FormEntryTabletActivity", "getEndOfGroupIndex: ret=null due to not found");
            ret = null;
        }
        Log.i("FormEntryTabletActivity", "getEndOfGroupIndex: ret:" + (ret != null ? ret.getReference() : "null"));
        return ret;
    }

    /**
     * Saves the question under focus by temporarily making it both mCurrentView and the model
     * index, so saveCurrentAnswer works on it. Constraints are not evaluated. With bChangeIndex
     * false both are restored. With true the new index is kept and the previous view is removed
     * from widgetContainer.
     */
    public final void saveCurrentFocusAnswer(boolean bChangeIndex) {
        doFormsLinearLayout fl = (doFormsLinearLayout) findViewById(
                R.id.inside_widget_container);
        View currFocus = fl.getCurrentFocus();
        Log.i("FormEntryTabletActivity", "saveCurrentFocusAnswer currFocus: " + currFocus + ", bChangeIndex: "
                + bChangeIndex
                + " instance of IFormViewQuestionWidget: "
                + (currFocus instanceof org.raltalor.collect.android.widgets.AnswerWidget));

        QuestionView qv = null;
        // When focus sits on the container itself, the view for the model's current index is built
        // and used instead.
        if (currFocus instanceof doFormsLinearLayout) {
            View currFocus2 = traverseQuestionWidget(
                    fl, mFormEntryModel.currentIndex);
            if (currFocus2 instanceof org.raltalor.collect.android.widgets.AnswerWidget) {
                qv = ((org.raltalor.collect.android.widgets.AnswerWidget) currFocus2).getQuesionView();
            }
            Log.i("FormEntryTabletActivity", "saveCurrentFocusAnswer currFocus2: " + currFocus2 + ", qv:" + qv);

        } else {
            qv = getCurrentFocusQuestionView(currFocus);
        }
        if (qv != null) {
            Log.i("FormEntryTabletActivity", "saveCurrentFocusAnswer idx: " + qv.getFormIndex());
            FormIndex bkIndex = mFormEntryModel.currentIndex;
            FormEntryActivity.mFormEntryController.setQuestionIndex(qv.getFormIndex());
            View saveView = mCurrentView;
            mCurrentView = qv;

            saveCurrentAnswer(false);
            if (!bChangeIndex) {
                FormEntryActivity.mFormEntryController.setQuestionIndex(bkIndex);
                mCurrentView = saveView;
            } else {
                mWidgetContainer.removeView(saveView);
            }
        }
    }

    /**
     * questionIndexes and questionViews are parallel lists matched by equals(), so they must keep
     * the same length and order. Returns null when the index is not listed.
     */
    public final View getQuestionViewByIndex(FormIndex idx) {
        View retQv = null;
        int index = questionIndexes.indexOf(idx);
        if (index != -1) {
            retQv = questionViews.get(index);
        }
        Log.i("FormEntryTabletActivity", "getFVQuestionViewByIndex retQv:" + retQv);
        return retQv;
    }

    /**
     * Acts only when focus is a doFormsEditText, saving its text without constraint checks. The
     * model index is restored unless bChangeIndex is set.
     */
    public final void saveScoreCardComment(boolean bChangeIndex) {
        doFormsLinearLayout fl = (doFormsLinearLayout) findViewById(
                R.id.inside_widget_container);
        View currFocus = fl.getCurrentFocus();
        Log.i("FormEntryTabletActivity", "saveScoreCardComment currFocus: " + currFocus + ", bChangeIndex: "
                + bChangeIndex);

        if (currFocus instanceof doFormsEditText) {
            doFormsEditText qv = (doFormsEditText) currFocus;
            Log.i("FormEntryTabletActivity", "saveScoreCardComment idx: " + qv.getFormIndex() + " answer: "
                    + qv.getAnswer());
            FormIndex bkIndex = mFormEntryModel.currentIndex;
            FormEntryActivity.mFormEntryController.setQuestionIndex(qv.getFormIndex());
            saveScoreCardAnswer(qv.getAnswer(), false);
            if (!bChangeIndex) {
                FormEntryActivity.mFormEntryController.setQuestionIndex(bkIndex);
            }
        }
    }

    public final void triggerAutoStampWhenActionButtonClick() {
        FormIndex idx = currentActionPrompt != null ? currentActionPrompt.index
                : mFormEntryModel.currentIndex;
        Log.i("FormEntryTabletActivity", "triggerAutoStampWhenActionButtonClick action question ref: "
                + idx.getReference());
        if (idx.getReference() == null) {
            Log.i("FormEntryTabletActivity", "triggerAutoStampWhenActionButtonClick return due to ref null " + idx);
            return;
        }
        handleFormElementState();
        IAnswerData data = mFormEntryModel.getQuestionPrompt(idx).getAnswerValue();
        TreeElement elm = mFormEntryModel.formDef.getInstance().resolveReference(idx.getReference());

        Log.i("FormEntryTabletActivity", "triggerAutoStampWhenActionButtonClick action's ans:"
                + (data != null ? data.getDisplayText() : "null"));
        // An unanswered action question gets q() when it is non-blank, otherwise the current time
        // in milliseconds as text, e.g. "1700000000000".
        if (data == null) {
            String guid = mFormEntryModel.getQuestionPrompt(idx).getActionParam();
            if (guid != null && !guid.trim().equals("")) {
                FormEntryActivity.mFormEntryController.answerQuestion(idx, new StringData(guid));
            } else {
                FormEntryActivity.mFormEntryController.answerQuestion(idx, new StringData(new Date().getTime() + ""));
            }
        } else {
            // An already answered action keeps its value; bit 1 is set on the element's state and
            // its triggerables are run again.
            elm.state |= 1;
            mFormEntryModel.formDef.triggerTriggerables(idx.getReference());
        }

        Vector<TreeElement> changes = new Vector<TreeElement>();
        mFormEntryModel.formDef.traceElementChanged(mFormEntryModel.formDef.getInstance().getRoot(), changes);

        // More than one changed element means other questions were affected. isValueChanged is
        // forced true only for the repeat-table refresh and then restored before the full view is
        // redrawn.
        if (changes.size() > 1) {
            boolean valueChanged = isValueChanged;
            isValueChanged = true;
            refreshVariableRepeatCountTables();
            isValueChanged = valueChanged;
            showQuestionsInFullWidget();
        } else {
            Log.i("FormEntryTabletActivity",
                    "triggerAutoStampWhenActionButtonClick not refresh vie due to changes.size():" + changes.size());
        }
        unhandleFormElementState();
        isValueChanged = true;

        Vector<TreeReference> refs = changedTreeElements;
        Log.i("FormEntryTabletActivity",
                "triggerAutoStampWhenActionButtonClick mAutoStampQuestionList.size:" + refs.size());
        // Every listed reference must resolve to an element, since getAutoStampTriggerPath is
        // called on the result without a check.
        for (TreeReference ref : refs) {
            TreeElement e = mFormEntryModel.formDef.getInstance().resolveReference(ref);
            Log.i("FormEntryTabletActivity",
                    "triggerAutoStampWhenActionButtonClick questionRef:" + ref + ", elm:" + e);

            TreeReference triggerIndexRef = mFormEntryModel.currentIndex.getReference();
            String stampRef = e.getAutoStampTriggerPath();
            // Auto-stamp questions whose trigger path equals this question's generic reference are
            // cleared before setAutoStampQuestions(2) runs.
            boolean needUpdate = triggerIndexRef.genericize().toString().equals(stampRef);
            if (needUpdate) {
                Log.i("FormEntryTabletActivity", "triggerAutoStampWhenActionButtonClick set null for ref: " + ref);
                e.setValue(null);
            }
        }

        handleFormElementState();
        isValueChanged = true;
        setAutoStampQuestions(2);
        unhandleFormElementState();

        // Leaves the model on the action question whichever index the steps above ended on.
        FormEntryActivity.mFormEntryController.setQuestionIndex(idx);
    }

    /**
     * Returns "" when there is no child instance reference or the lookup throws.
     */
    public final String getChildElementName(FormIndex index) {
        String name = "";
        try {
            TreeReference ref = mFormEntryModel.formDef.getChildInstanceRef(index);

            if (ref != null) {
                name = mFormEntryModel.formDef.getInstance().getTemplatePath(ref)
                        .getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    /**
     * Scrolls only when the screen is not locked and the view is either not fully visible or
     * bForceScroll is set. A positive delay re-posts this method with delay 0, so visibility is
     * checked again when it runs.
     */
    public final void scrollToCurrentQuestion(final View qv, final int delay,
                                              final boolean bForceScroll) {
        AppUtils.instance.getClass();
        AppUtils.logStackTrace("scrollToCurrentQuestion delay");
        boolean visibility = false;
        boolean bLockScreen = false;
        TreeReference qvRef = null;
        // Fixed-table views skip the lock-screen check and scroll to their cell top rather than
        // their own top.
        if (qv instanceof QuestionView && !(qv instanceof FixedTableQuesionView)) {
            QuestionView questionView = (QuestionView) qv;
            qvRef = questionView.getFormEntryPrompt().mTreeElement
                    .getRef();
            bLockScreen = questionView.getFormEntryPrompt().mTreeElement
                    .isLockScreen();
        }

        Rect scrollBounds = new Rect();
        qv.getDrawingRect(new Rect());
        visibility = qv.getLocalVisibleRect(scrollBounds);

        Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion with delay , mIndexForSkip: "
                + (indexForSkip != null ? indexForSkip.getReference() : "null")
                + ", bLockScreen:" + bLockScreen + ", visibled:" + visibility
                + ", bForceScroll:" + bForceScroll);
        boolean scroll = !bLockScreen && (!visibility || bForceScroll);
        if (scroll) {

            if (delay > 0) {
                // new Handler() binds to the calling thread's looper, so this must be called from
                // a thread that has one.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        scrollToCurrentQuestion(qv, 0, bForceScroll);
                    }
                }, delay);

            } else {
                TextView fromTv = (TextView) findViewById(R.id.form_name);
                TextView requiredHint = (TextView) findViewById(R.id.required_title);
                // The scroll target is offset by the form title height less 10. For example, a top
                // of 400 with a 50-pixel title scrolls to y 440.
                float textHeight = fromTv.getHeight() - 10;

                int x = qv.getLeft();
                int y = qv.getTop();
                if (qv instanceof FixedTableQuesionView) {
                    y = ((FixedTableQuesionView) qv).getCellTop();
                }
                ((ScrollView) FormEntryTabletActivity.this
                        .findViewById(R.id.widget_full_view)).scrollTo(x,
                        y + (int) textHeight);

            }
        }
        Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion with delay "
                + (scroll ? "SCROLL" : "NOT SCROLL") + " qvRef:" + qvRef
                + ", bLockScreen:" + bLockScreen + ", visibled:" + visibility
                + ", bForceScroll:" + bForceScroll);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("FormEntryTabletActivity", "onActivityResult START");

        // Scroll suppression is lifted while the result is handled and set back at the end for
        // every request code.
        setScrollSuppressed(false);
        if (HoneywellActivity.isHoneywellDevice()) {
            questionViewChangeListener.setEnable(true);
        }
        super.onActivityResult(requestCode, resultCode, intent);

        // 12: the GPS capture of the auto-stamped geopoints (GeoPointActivity)
        if (requestCode == 12) {
            fillCapturedLocation(resultCode == RESULT_OK && intent != null ? intent.getStringExtra("LOCATION_RESULT") : null);
        }

        // 13: keyboard measuring screen
        if (resultCode == RESULT_OK && requestCode == 13) {
            int height = intent.getIntExtra("keyboard height", 0);
            int inputType = intent.getIntExtra("input type", 0);
            Log.d("FormEntryTabletActivity", "onActivityResult inputType:" + inputType + ", height:" + height);

            if (height > 0) {
                // Heights are keyed by input type as a string, e.g. input type 1 is stored under
                // "1".
                cachedWidgets.put(String.valueOf(inputType), height);
                showMenuPopup();
                Log.i("FormEntryTabletActivity", "onActivityResult force show keyboard");
                showKeyboardOnFocusedView();
            } else {
                Log.i("FormEntryTabletActivity",
                        "onActivityResult force show keyboard 2 and hideMenuPopup SDK:" + Build.VERSION.SDK_INT);
                showKeyboardOnFocusedView();
            }

        }
        setScrollSuppressed(true);
        Log.d("FormEntryTabletActivity", "onActivityResult END");
    }

    @Override
	public void onClick(View paramView) {
		Log.i("FormEntryTabletActivity", "onClick: " + paramView.toString());
		FormEntryPrompt currentPrompt = null;
		int action = -1;

		if (paramView instanceof HintImageView) {
			HintImageView hintView = (HintImageView) paramView;
			currentPrompt = hintView.getFormEntryPrompt();
			action = hintView.getFormEntryPrompt().mTreeElement.getAction();
		} else if (paramView instanceof doFormsButton) {
			doFormsButton smsButton = (doFormsButton) paramView;
			action = smsButton.getFormEntryPrompt().mTreeElement.getAction();
			currentPrompt = smsButton.getFormEntryPrompt();
			// The hint button first moves the current index to its own question, so the action
			// below runs against that question.
			if (paramView.getId() == R.id.hint_button) {
				action = smsButton.getFormEntryPrompt().mTreeElement.getAction();
				currentPrompt = smsButton.getFormEntryPrompt();
				if (smsButton.getFormEntryPrompt() != null) {
					mCurrentIndex = smsButton.getFormEntryPrompt().index;
					FormEntryActivity.indexHelper.setCurrentIndex(smsButton.getFormEntryPrompt().index);
				}
			} else if (paramView.getId() == R.id.save_and_send_button) {
				Log.i("FormEntryTabletActivity", "onClick: save_and_send_button");
				sendFormDirectly = true;
				if (smsButton.getFormEntryPrompt() != null) {
					mCurrentIndex = smsButton.getFormEntryPrompt().index;

				} else {
					mCurrentIndex = null;
				}
				Log.i("FormEntryTabletActivity", "onClick: mCurrentIndex: " + mCurrentIndex);
				saveAndSend();
				return;

			}
		} else if (paramView instanceof Button || paramView instanceof ImageView) {
			if (paramView.getId() == R.id.save_and_send_button) {
				Log.i("FormEntryTabletActivity", "onClick: save_and_send_button");
				sendFormDirectly = true;
				// The tag holds the FormEntryPrompt of the button. Without a tag, mCurrentIndex is
				// cleared before saving and sending.
				if (paramView.getTag() != null) {
					mCurrentIndex = ((FormEntryPrompt) paramView.getTag()).index;

				} else {
					mCurrentIndex = null;
				}
				Log.i("FormEntryTabletActivity", "onClick: mCurrentIndex: " + mCurrentIndex);
				saveAndSend();
				return;
			}
			if (paramView.getTag() != null) {
				currentPrompt = (FormEntryPrompt) paramView.getTag();
				action = currentPrompt.mTreeElement.getAction();
			}

		}

		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(action, "onClick: action = ", "FormEntryTabletActivity");
		// a tap on the page around the questions (a section's +/- passes its touch on to it) is no question's action
		if (currentPrompt == null) {
			return;
		}
		TreeElement treeElement = currentPrompt.mTreeElement;
		// Retrieve elements take precedence over any action code or shipment type.
		if (treeElement.isRetrieve()) {
			retrieveData(currentPrompt);
		} else if (treeElement.dataType == 23) {
			// shipment question
            Log.i("FormEntryTabletActivity", "onClick: Shipping = " );
            // the weight or address still being typed goes into the form first, as for retrieve
            saveCurrentFocusAnswer(false);
            super.processShipping(currentPrompt);
        } else {
			// With no action, look for the cached question whose intactView was clicked. Make it
			// current, then switch widgets and redraw.
			if (action < 0) {
				Hashtable table = questionWidgetCache;
				Enumeration enumeration = table.keys();
				while (enumeration.hasMoreElements()) {
					FormIndex index = (FormIndex) enumeration.nextElement();
					if ((table.get(index) instanceof TabletQuestionView)
							&& (((TabletQuestionView) table.get(index)).intactView == paramView)) {
						Log.i("FormEntryTabletActivity", "contains intact !!!! ");
						FormEntryActivity.indexHelper.setCurrentIndex(index);
						clearFocusAndHideKeyboard(true, true);
						toggleSingleOrFullWidget(true, false);
                        refreshView();
						break;
					}
				}

				// Only one view is shown as selected. The previous one is deselected and replaced.
				if (paramView != mCurrentView) {

					paramView.setSelected(true);
					if (mCurrentView != null) {
						mCurrentView.setSelected(false);
					}
					mCurrentView = paramView;

				}

			} else {
				currentActionPrompt = currentPrompt;
				Log.i("FormEntryTabletActivity", "onClick: Question: " + currentPrompt.getDataName() +  "Value: "+ (currentPrompt.getAnswerValue() !=null ?currentPrompt.getAnswerValue().getDisplayText() : "null"));
				boolean bHideButtonAfterClick = treeElement.isHideButtonAfterClick();
				FormIndex formIndex = currentPrompt.index;
				if (bHideButtonAfterClick) {
					boolean bAllow = true;

					// action 7 is only hidden when the route check passes and the network is available
					if (treeElement.getAction() == 7) {
						// The route is evaluated against the model's current index, not the index
						// of the clicked button.
						FormDef formDef = mFormEntryModel.formDef;

						String route = treeElement.getRoute();

						EvaluationContext evaluationContext = new EvaluationContext(
								formDef.exprEvalContext, mFormEntryModel.currentIndex.getReference());

						FormInstance formInstance = formDef.getInstance();
						if (!MapUtils.checkRoute(FormEntryTabletActivity.this, formInstance, evaluationContext, route) || !AppUtils.isNetworkAvailable(FormEntryTabletActivity.this)) {
							bAllow = false;
						}
					}

					if (bAllow) {
						// Both the field and the element attribute are set, so code reading either
						// one sees the button as hidden.
						treeElement.hideInMobile = true;
						treeElement.setAttribute(null,"hideInMobile","true");
						// A button outside a fixed table is removed with GONE. Inside a table,
						// only the first matching ActionWidget is made INVISIBLE, so the cell
						// keeps its space.
						TabletQuestionView questionView = (TabletQuestionView) findViewByIndex(formIndex);
						if (questionView != null) {
							questionView.setVisibility(View.GONE);
							com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(formIndex, new StringBuilder("hideButtonAfterClick hide ActionWidget "), "FormEntryTabletActivity");
						} else {
							Hashtable widgets = fixedTableViews;
							Enumeration enumeration = widgets.keys();
							while (enumeration.hasMoreElements()) {
								FixedTableQuesionView tableView = (FixedTableQuesionView) widgets.get((String) enumeration.nextElement());
								AnswerWidget questionWidget = tableView.findWidget(formIndex);
								if (questionWidget instanceof ActionWidget) {
									((ActionWidget) questionWidget).setVisibility(View.INVISIBLE);
									com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(formIndex, new StringBuilder("hideButtonAfterClick hide ActionWidget in table: "), "FormEntryTabletActivity");
									break;
								}
							}
						}
					} else {
						Log.i("FormEntryTabletActivity", "hideButtonAfterClick not hide due to no internet/checkRoute failed "
                                + treeElement.getRef());
					}
				}

				clearFocusAndHideKeyboard(true, true);
				// Action 33 is the only action that skips setting destinations.
				if (action != 33) {
					processSetDestinations(currentPrompt);
				}

				// 0 and 5: jump to question or jump to page
				if (action == 0 || action == 5) {
					Log.i("FormEntryTabletActivity", "action: ACTION_JUMP_TO_QUESTION or ACTION_JUMP_TO_PAGE");
    				triggerAutoStampWhenActionButtonClick();
					// While a save runs, the jump is deferred into afterSaveCallback. The prompt
					// is copied into a final local so the callback can use it later.
					if (isSaving) {
						Log.i("FormEntryTabletActivity", "onClick hold on processActionJumpTo due to saving");
						final FormEntryPrompt savedPrompt = currentPrompt;
						saveCallback = new Runnable() {
							@Override
							public void run() {
								com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(savedPrompt.index, new StringBuilder("afterSaveCallback before: "), "FormEntryTabletActivity");
								FormEntryActivity.indexHelper.setCurrentIndex(savedPrompt.index);
                                handleSavedPrompt(savedPrompt);

								com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(mFormEntryModel.currentIndex, new StringBuilder("afterSaveCallback after: "), "FormEntryTabletActivity");
								jumpToIndexWithFlag(mFormEntryModel.currentIndex, 10, true);
							}
						};
					} else {
						FormEntryActivity.indexHelper.setCurrentIndex(formIndex);
						handleSavedPrompt(currentPrompt);

                        Log.i("FormEntryTabletActivity", "onClick current index: " + mFormEntryModel.currentIndex.getReference()  + " vs action index: " + formIndex.getReference());
                        // Jump only when handling the prompt moved the model away from the
                        // button's index.
                        if (!mFormEntryModel.currentIndex.equals(formIndex)) {
                            jumpToIndexWithFlag(mFormEntryModel.currentIndex, 10, true);
                        }
					}
				} else if (action == 6) {
					// save and send
					Log.i("FormEntryTabletActivity", "onClick current index: " + mFormEntryModel.currentIndex);
					// With no current reference, the button's own index is used so the send has a
					// position.
					if (mFormEntryModel.currentIndex.getReference() == null) {
						FormEntryActivity.indexHelper.setCurrentIndex(formIndex);
					}

					triggerAutoStampWhenActionButtonClick();
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onClick ACTION_SAVE_AND_SEND bTriggerLocationAutoStamp: "), triggerLocationAutoStamp, "FormEntryTabletActivity");

					// pendingAction and mCurrentIndex are recorded before the location check. When
					// an auto stamp is triggered, the send is held back and can resume from these
					// values.
					pendingAction = 6;
					mCurrentIndex = formIndex;

					if (!triggerLocationAutoStamp) {
						sendFormDirectly = true;
						checkForUpdates = treeElement.isCheckForUpdates();
						ignoreRequiredForward = treeElement.isIgnoreRequiredForward();
						saveAndSend();
					}

				} else if (action == 9) {
					// send and reload form
					triggerAutoStampWhenActionButtonClick();
					IAnswerData answerData = mFormEntryModel.getQuestionPrompt(formIndex).getAnswerValue();
					Log.i("FormEntryTabletActivity", "onClick action's ans:" + (answerData !=null ? answerData.getDisplayText() : "null"));

					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onClick ACTION_SEND_AND_RELOAD_FORM bTriggerLocationAutoStamp: "), triggerLocationAutoStamp, "FormEntryTabletActivity");
					pendingAction = 9;
					mCurrentIndex = formIndex;
					// pendingValue keeps the answer of the button for use once the save or send
					// goes ahead.
					pendingValue = currentPrompt.getActionParamValue();
					if (!triggerLocationAutoStamp) {
						sendFormDirectly = true;
						reloadForm = true;
						checkForUpdates = treeElement.isCheckForUpdates();
						ignoreRequiredForward = treeElement.isIgnoreRequiredForward();
						saveAndSend();
					}
				} else if (action == 13) {
					// save and load selected form
					triggerAutoStampWhenActionButtonClick();
					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("onClick ACTION_SAVE_AND_LOAD_SELECTED_FORM bTriggerLocationAutoStamp: "), triggerLocationAutoStamp, "FormEntryTabletActivity");

					pendingAction = 13;
					mCurrentIndex = formIndex;
					pendingValue = currentPrompt.getActionParamValue();
					if (!triggerLocationAutoStamp) {
						sendFormDirectly = true;
						loadSelected = true;
						checkForUpdates = treeElement.isCheckForUpdates();
						ignoreRequiredForward = treeElement.isIgnoreRequiredForward();
						loadSelectedForm(currentPrompt);
					}
				} else if (action == 20) {
					// make delivery
					mCurrentIndex = formIndex;
					// Delivery counts are read from the siblings of the button, matched by the
					// name suffixes __Qty, __Damaged, __Rejected and __Actual. All counts start at
					// zero.
					PODWidget poDWidget = (PODWidget) findPODWidgetByFormIndex(null, formIndex);
					TreeElement dataItem = poDWidget.formEntryModel.formDef.getInstance().resolveReference(formIndex.getReference()).getParent();
					if (dataItem != null) {
						poDWidget.qtyValue = 0;
						poDWidget.damagedQty = 0;
						poDWidget.rejectedQty = 0;
						poDWidget.actualQty = 0;
						poDWidget.hasActual = false;

						poDWidget.hasQty = false;

						for (int i = 0; i < dataItem.getNumChildren(); ++i) {
							TreeElement child = dataItem.getChildAt(i);
							Log.d("F", "child: " + child.getName());
							IAnswerData value = child.getValue();
							if (child.getName().contains("__Qty")) {
								poDWidget.hasQty = true;
								poDWidget.qtyValue = PODWidget.parseIntValue(value);
							} else if (child.getName().contains("__Damaged")) {
								// In single mode, damaged and rejected are flags. Any non-null
								// value counts as 1, and a null value leaves the count at 0.
								if (poDWidget.isSingleQty()) {
									if (value == null || value.getValue() == null) {
										continue;
									}
									poDWidget.damagedQty = 1;
								} else {
									poDWidget.damagedQty = PODWidget.parseIntValue(value);
								}
							} else if (child.getName().contains("__Rejected")) {
								if (poDWidget.isSingleQty()) {
									if (value == null || value.getValue() == null) {
										continue;
									}
									poDWidget.rejectedQty = 1;
								} else {
									poDWidget.rejectedQty = PODWidget.parseIntValue(value);
								}
							} else if (child.getName().contains("__Actual")) {
								// An empty Actual counts as 1 when Actual is required. Otherwise
								// it is treated as not entered.
								if (value == null || value.getValue() == null || value.getValue().toString().trim().equals("")) {
									if (poDWidget.isActualRequired()) {
										poDWidget.hasActual = true;
										poDWidget.actualQty = 1;
									}
								} else {
									poDWidget.hasActual = true;
									poDWidget.actualQty = PODWidget.parseIntValue(value);
								}
							}
						}
						// In single mode with no quantity column, the quantity is 1.
						if (!poDWidget.hasQty && poDWidget.isSingleQty()) {
							poDWidget.qtyValue = 1;
						}
						// With no usable Actual, everything is assumed delivered. For example,
						// quantity 5 gives actual 5.
						if (!poDWidget.hasActual) {
							Log.i("F", "processDelivery: There is no Actual column or Value of Actual column is empty");
							poDWidget.actualQty = poDWidget.qtyValue;
						}
						poDWidget.pendingElement = dataItem;
						boolean valid = true;
						if (poDWidget.isActualRequired()) {
							// When Actual is required, zero is valid only if every box was
							// rejected, for example quantity 3 and rejected 3.
							if (poDWidget.actualQty == 0) {
								if (poDWidget.rejectedQty != poDWidget.qtyValue) {
									poDWidget.showMessage(poDWidget.getResources().getString(R.string.there_is_no_boxes_msg));
									valid = false;
								}
							} else if (poDWidget.actualQty < poDWidget.rejectedQty) {
								poDWidget.showMessage(poDWidget.getResources().getString(R.string.actual_is_less_than_rejeted_msg, poDWidget.rejectedQty));
								valid = false;
							} else if (poDWidget.actualQty < poDWidget.damagedQty) {
								poDWidget.showMessage(poDWidget.getResources().getString(R.string.actual_is_less_than_damaged_msg, Integer.toString(poDWidget.damagedQty)));
								valid = false;
							}
						} else if (poDWidget.actualQty != 0) {
							if (poDWidget.actualQty < poDWidget.rejectedQty) {
								poDWidget.showMessage(poDWidget.getResources().getString(R.string.there_is_only_x_boxes_available, poDWidget.actualQty));
								valid = false;
							} else if (poDWidget.actualQty < poDWidget.damagedQty) {
								poDWidget.showMessage(poDWidget.getResources().getString(R.string.actual_is_less_than_damaged_msg, Integer.toString(poDWidget.actualQty)));
								valid = false;
							} else {
								// rejected boxes are not delivered
								poDWidget.actualQty = poDWidget.actualQty - poDWidget.rejectedQty;
							}
						} else if (poDWidget.rejectedQty != poDWidget.qtyValue) {
							poDWidget.showMessage(poDWidget.getResources().getString(R.string.there_is_no_boxes_msg));
							valid = false;
						}
						if (valid) {
							// With damage, a single-mode "button" widget needs damagedAllowed.
							// Other widget types complete the delivery, and a multi-mode "button"
							// only saves it.
							if (poDWidget.damagedQty > 0) {
								if (poDWidget.isSingleQty() && "button".equals(poDWidget.getMethod())) {
									if (poDWidget.singleAllowDeliverDamaged) {
										poDWidget.completeDelivery(false, true, false);
									} else {
										poDWidget.showMessage(poDWidget.getResources().getString(R.string.not_allowed_to_deliver_damaged));
									}
								} else  if (!"button".equals(poDWidget.getMethod())) {
									poDWidget.completeDelivery(false, true, false);
								} else {
									poDWidget.deliverItem(dataItem);
								}
							} else {
								poDWidget.deliverItem(dataItem);
							}
						}
					}
					// The full widget is shown again whether or not the delivery was valid.
					showQuestionsInFullWidget();
				} else if (action == 21) {
					// save as completed

					triggerAutoStampWhenActionButtonClick();

					Log.i("FormEntryTabletActivity", "onClick ACTION_SAVE_AS_COMPLETED bTriggerLocationAutoStamp: " + triggerLocationAutoStamp + "  isIgnoreRequiredForward:" + treeElement.isIgnoreRequiredForward());
					pendingAction = 21;
					mCurrentIndex = formIndex;
					ignoreRequiredForward = treeElement.isIgnoreRequiredForward();
					sendFormDirectly = true;
					// markCompleted is set before the location check, so a deferred save still
					// finishes as completed.
					markCompleted = true;

					if (!triggerLocationAutoStamp) {
						saveAndFinish();
					}
				} else {
					// Any other action code goes to the default handler.
					handleDefaultAction(currentPrompt);
				}
			}
		}
	}

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        // The field is copied before the super call, so the lookup widgets below get the value it
        // had on entry.
        final boolean printing = this.printing;
        super.onConfigurationChanged(newConfig);
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(newConfig.orientation, "FormEntryTabletActivity", new StringBuilder("onConfigurationChanged "));

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Every other orientation value selects
            // cachedItems.
            this.cachedWidgets = booleanValuesByKey;
        } else {
            this.cachedWidgets = cachedItems;
        }
        hideMenuPopup();
        // With no form model there is nothing laid out to refit, so only the bottom spacer is
        // resized.
        if (mFormEntryModel != null) {

            // a0 is the single widget flag restored from the saved state. In full widget mode the
            // soft keyboard is hidden for text entry focus, and in single widget mode it is left
            // as is.
            if (!mbSingleWidget) {
                final View currFocus;
                if (mCurrentView == null) {
                    currFocus = ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).findFocus();
                } else {
                    currFocus = mCurrentView.findFocus();
                }
                Log.d("FormEntryTabletActivity", "onConfigurationChanged currFocus:" + currFocus);
                // The class name check catches the platform NumberPicker, which the instanceof
                // test against the app's own NumberPicker does not match.
                if (currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView
                    || currFocus instanceof NumberPicker || (currFocus != null && currFocus.getClass().getName().equals("android.widget.NumberPicker"))
                    || currFocus instanceof AnswerWidget) {
                    ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
                    if (currFocus instanceof doFormsAutoCompleteTextView) {
                        ((doFormsAutoCompleteTextView) currFocus).getLookupWidget().backupDropdownOrKeyboard(printing);
                    }
                }
            } else {
                if (mCurrentView != null) {
                    final View currFocus = mCurrentView.findFocus();
                    Log.i("FormEntryTabletActivity", "onConfigurationChanged QV currFocus:" + currFocus);
                    if (currFocus instanceof doFormsAutoCompleteTextView) {
                        ((doFormsAutoCompleteTextView) currFocus).getLookupWidget().backupDropdownOrKeyboard(printing);
                    }
                }
            }

            // Layout params are reset before any width is measured, so the computations below
            // start from the new screen size.
            this.resetLayoutParams();
            final TextView title = ((TextView) findViewById(R.id.form_name));
            final TextView tv = ((TextView) findViewById(R.id.required_title));
            final Paint p = new Paint();
			p.setTextSize(tv.getTextSize());
			p.setTypeface(tv.getTypeface());
    		final Rect bounds = new Rect();
	        String text = tv.getText().toString();
			p.getTextBounds(text, 0, text.length(), bounds);

            int tvWidth = bounds.width();
            final int paddingLeftRight = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);

            final Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();  // deprecated
            // The title gets the width left beside the required caption. For example, a 1280 px
            // display with 16 px padding on each side and a 100 px caption gives 1280 - 32 - 100 -
            // 5 = 1143.
            final int newWidth = width - paddingLeftRight - tvWidth - 5;

            title.setWidth(newWidth);

            Log.i("FormEntryTabletActivity", "onConfigurationChanged newWidth: " + newWidth);
            title.setText("");
            final LinearLayout container = (LinearLayout) findViewById(R.id.full_widget_container);
            Log.i("FormEntryTabletActivity", "onConfigurationChanged full_widget_container: " + container.getWidth());
            container.invalidate();
            // Table questions are fitted again to the width of the container after the change.
            for (int j = 0; j < container.getChildCount(); j++) {
                final View qView = container.getChildAt(j);
                if (qView instanceof FixedTableQuesionView) {
                    FixedTableQuesionView tableQuesView = (FixedTableQuesionView) qView;

                    tableQuesView.invalidate();
                    tableQuesView.applyTablePadding();

                    final TextView questionText = (TextView) tableQuesView.findViewById(R.id.question_text);
                    if (questionText != null) {
                    	questionText.setWidth(tableQuesView.getLayoutWidth());

                        // Score cards are rebuilt whole. The other branches
                        // only adjust column widths.
                        if (tableQuesView._bScoreCard) {
                            tableQuesView.resetTable();
                        } else {
                            if (tableQuesView.hasFloatWidth(0)) {
                                tableQuesView.resetColumnWidths();
                            } else {
                                final FixedTableQuesionView.CaptionBasedGridType gridType = tableQuesView.gridType;
                                if (gridType == FixedTableQuesionView.CaptionBasedGridType.COLUMN
                                    && ! tableQuesView.equallySpaceColumns) {

                                    tableQuesView.resetColumnHasScreenWidth();

                                    if (tableQuesView.columnWidths != null) {

                                        // columnWidths alternates caption columns at even indices
                                        // with answer columns at odd indices. Only the caption
                                        // widths are summed here.
                                        int totalCaptionWidth = 0;
                                        for (int k = 0; k < tableQuesView.columnWidths.length; k++) {
                                            if (k % 2 == 0)    totalCaptionWidth += tableQuesView.columnWidths[k];
                                        }
                                        // The remaining width is split evenly over the answer
                                        // columns, with integer truncation. For example, a layout
                                        // width of 1000 and caption widths [200, _, 200, _] give
                                        // (1000 - 400) / 2 = 300 per answer column.
                                        final int newWidth2 = (tableQuesView.getLayoutWidth() - totalCaptionWidth) / (tableQuesView.columnWidths.length/2);
                                        if (AppConstants.isOffline) {
                                            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoPair("resetAnswerColumnWidths newAnswerWidth: ",
                                                newWidth2, totalCaptionWidth, ", totalCaptionWidth:", "FixedTableQuesionView");
                                        }
                                        for (int k = 0; k < tableQuesView.columnWidths.length; k++) {
                                            if (k % 2 == 1) {
                                                tableQuesView.columnWidths[k] = newWidth2;
                                            }
                                        }

                                        final ViewGroup tableBody = (TableLayout) tableQuesView.findViewById(R.id.table_body);

                                        for (int k = 0; k < tableBody.getChildCount(); k++) {
                                            final ViewGroup row = (TableRow) tableBody.getChildAt(k);

                                            for (int m = 0; m < row.getChildCount(); m++) {
                                                final View v = row.getChildAt(m);
                                                // Only answer cells (odd indices) are resized here.
                                                // Flagged columns can grow to the MinimumWidthProvider widget's
                                                // minimum width. Unflagged columns are kept at least
                                                // as wide as normal_widget_min_width.
                                                if (v != null && m % 2 == 1) {
                                                    if (tableQuesView.columnFlags[m]) {
                                                        if (v instanceof QuestionView) {
                                                            final QuestionView questionView = (QuestionView) v;
                                                            if (questionView.getWidgetClass() instanceof MinimumWidthProvider) {
                                                                final MinimumWidthProvider widget = (MinimumWidthProvider) questionView.getWidgetClass();
                                                                final int minWidth = widget.getMinimumWidth();
                                                                if (minWidth > tableQuesView.columnWidths[m]) {
                                                                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedPair(tableQuesView.columnWidths[m], minWidth, " WITH minWidth:", "FixedTableQuesionView",
                                                                        new StringBuilder("resetAnswerColumnWidths ").append(widget.getClass().getSimpleName())
                                                                        .append(" REPLACE mColumnWidths[").append(k).append("][").append(m).append("] "));

                                                                    tableQuesView.columnWidths[m] = minWidth;
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        final int defaultMinWidth = (int)tableQuesView.getContext().getResources()
                                                            .getDimension(R.dimen.normal_widget_min_width);
                                                        final int colWidth = Math.max(tableQuesView.columnWidths[m], defaultMinWidth);
                                                        tableQuesView.columnWidths[m] = colWidth;
                                                    }

                                                    final TableRow.LayoutParams cellParams = (TableRow.LayoutParams) v.getLayoutParams();
                                                    if (AppConstants.isOffline) {
                                                        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(tableQuesView.columnWidths[m], "FixedTableQuesionView",
                                                            android.device.StringHelpers.newPairBuilder("resetAnswerColumnWidths mColumnWidths[", k, m, "][", "]"));
                                                    }
                                                    // A column's width may already have been raised by
                                                    // an earlier row, so every row gets the widest value
                                                    // seen so far.
                                                    cellParams.width = tableQuesView.columnWidths[m];
                                                    v.setLayoutParams(cellParams);
                                                }
                                            }
                                        }

                                    } else {
                                        Log.i("FixedTableQuesionView", "resetAnswerColumnWidths mColumnWidths: " + tableQuesView.columnWidths);
                                    }
                                } else if (gridType == FixedTableQuesionView.CaptionBasedGridType.NONE
                                        && ! tableQuesView.equallySpaceColumns) {
                                    tableQuesView.resetColumnHasScreenWidth();
                                }
                            }

                            if (tableQuesView.columnWidths != null) {
                                if (tableQuesView.buttonGrid) {
                                    final int newWidth3 = tableQuesView.getLayoutWidth();

                                    // This logs the width stored at the end of the previous change
                                    // against the new one.
                                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedPair(tableQuesView.layoutWidth, newWidth3, ", newWidth:", "FixedTableQuesionView",
                                        new StringBuilder("resetColumnHasImageSize mScreenWidth:"));

                                    // Widths are recomputed from scratch. The array is allocated
                                    // on the first cell seen, sized by that row's child count, and
                                    // all entries start at 0, so Math.max keeps the largest width
                                    // found in each column.
                                    tableQuesView.columnWidths = null;
                                    final ViewGroup tableBody = (TableLayout) tableQuesView.findViewById(R.id.table_body);

                                    for (int k = 0; k < tableBody.getChildCount(); k++) {
                                        final ViewGroup rowItem = (TableRow) tableBody.getChildAt(k);
                                        for (int m = 0; m < rowItem.getChildCount(); m++) {
                                            if (tableQuesView.columnWidths == null) {
                                                tableQuesView.columnWidths = new int[rowItem.getChildCount()];
                                            }
                                            final View cellItem = rowItem.getChildAt(m);
                                            if (cellItem instanceof QuestionView) {
                                                final QuestionView qv = (QuestionView) cellItem;
                                                if (!(qv.getWidgetClass() instanceof org.raltalor.collect.android.widgets.ActionWidget)
                                                    && !(qv.getWidgetClass() instanceof org.raltalor.collect.android.widgets.RetrieveWidget)) {
                                                    if (qv.getWidgetClass() instanceof org.raltalor.collect.android.widgets.GeoPointWidget) {
                                                        int minWidth2 = ((org.raltalor.collect.android.widgets.GeoPointWidget) qv.getWidgetClass()).getBitmapWidth();

                                                        // A widget without a positive bitmap width gets an
                                                        // equal share of the layout width. For example, 900
                                                        // px over 3 cells gives 300.
                                                        if (minWidth2 <= 0) {
                                                            minWidth2 = newWidth3 / rowItem.getChildCount();
                                                        }
                                                        tableQuesView.columnWidths[m] = Math.max(tableQuesView.columnWidths[m], minWidth2);
                                                    }
                                                } else {
                                                    int minWidth2 = ((org.raltalor.collect.android.widgets.ActionWidget) qv.getWidgetClass()).getBitmapWidth();

                                                    if (minWidth2 <= 0) {
                                                        minWidth2 = newWidth3 / rowItem.getChildCount();
                                                    }
                                                    tableQuesView.columnWidths[m] = Math.max(tableQuesView.columnWidths[m], minWidth2);
                                                }
                                            }
                                        }
                                    }

                                    // This second pass applies the computed widths only to cells
                                    // holding widget a or o_2. Other cells keep their current
                                    // params.
                                    for (int k = 0; k < tableBody.getChildCount(); k++) {
                                        final ViewGroup rowItem = (TableRow) tableBody.getChildAt(k);
                                        for (int m = 0; m < rowItem.getChildCount(); m++) {
                                            final View cellItem = rowItem.getChildAt(m);
                                            if (cellItem instanceof QuestionView) {
                                                final QuestionView qv = (QuestionView) cellItem;
                                                if (qv.getWidgetClass() instanceof org.raltalor.collect.android.widgets.ActionWidget
                                                    || qv.getWidgetClass() instanceof org.raltalor.collect.android.widgets.GeoPointWidget) {
                                                    final TableRow.LayoutParams cellParams = (TableRow.LayoutParams) cellItem.getLayoutParams();
                                                    cellParams.width = tableQuesView.columnWidths[m];
                                                    cellItem.setLayoutParams(cellParams);
                                                }
                                            }
                                        }
                                    }
                                    // The new cell params only take effect once the table lays out
                                    // again.
                                    tableQuesView.postLayoutUpdate();
                                } else {
                                    // For grids that are not button grids, screen based widths are
                                    // reset only when column 0 has no float width. Both paths then
                                    // take the widest widths and scale the table to fit.
                                    if (! tableQuesView.hasFloatWidth(0)) tableQuesView.resetColumnHasScreenWidth();
                                    tableQuesView.replaceColWidthByMaxWidth();
                                    tableQuesView.fitToWidth();
                                }
                            } else {
                                // With no column widths, only the first cell of each row is
                                // invalidated so that it redraws at the new size.
                                final ViewGroup tableBody = (TableLayout) tableQuesView.findViewById(R.id.table_body);

                                for (int k = 0; k < tableBody.getChildCount(); k++) {
                                    ((TableRow) tableBody.getChildAt(k)).getChildAt(0).invalidate();
                                }
                            }
                        }

                        // This is stored after refitting, so the next configuration change
                        // compares against the width just applied.
                        tableQuesView.layoutWidth = tableQuesView.getLayoutWidth();
                    }

                } else {
                    qView.invalidate();
                }
            }

            final FormEntryBottomMenu menu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
            // The visibility is captured before refresh, initMenuButtons and updateBottomMenu
            // touch the menu, and is restored below.
            final int preLandScape = menu.getVisibility();
            menu.refresh();

            initMenuButtons(menu);
            this.updateBottomMenu(menu);

            // The popup copy of the bottom menu is kept in step with the inline one.
            final FormEntryBottomMenu menu2 = (FormEntryBottomMenu) popupWindow.getContentView().findViewById(R.id.bottom_menu_container_popup);
            this.updateBottomMenu(menu2);

            // B is saved around the widget toggle and put back afterwards, so the focused question
            // survives the relayout.
            final View currFocus = mCurrentView;

            // Scroll suppression is lifted only while the widgets are toggled, then turned back
            // on.
            setScrollSuppressed(false);

            toggleSingleOrFullWidget(mbSingleWidget, false);

            setScrollSuppressed(true);
            mCurrentView = currFocus;

            View menuBottom = (QuestionNavigation) findViewById(R.id.question_navigation);

            // restore the bottom menu visibility it had before the change
            if (preLandScape == View.VISIBLE) {
                menu.setVisibility(View.VISIBLE);
                menuBottom.setVisibility(View.GONE);
            } else {
                menu.setVisibility(View.GONE);
                menuBottom.setVisibility(View.VISIBLE);
            }

            if (scoreView != null) {
            	// The score view uses the same width as the form title.
            	LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            	scoreView.setLayoutParams(parms);
            }
        }
        resizeBottomSpacer();
        Log.d("FormEntryTabletActivity", "onConfigurationChanged END");
    }

	@Override
	public final void onCreate (final Bundle savedInstanceState) {

		Log.i("FormEntryTabletActivity", "onCreate");

		super.onCreate (savedInstanceState);

		// This thread policy permits every operation, so StrictMode reports nothing for the main
		// thread from here on.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);

		final FormEntryBottomMenu menu = (FormEntryBottomMenu) this.findViewById(R.id.bottom_menu_container);
        menu.refresh();

		mbSingleWidget = false;
		// the keyboard heights of the orientation shown, as onConfigurationChanged picks them on a turn
		cachedWidgets = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? booleanValuesByKey : cachedItems;
		View v = findViewById(R.id.inside_widget_container);
		if (v != null) {
		    v.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            FormEntryTabletActivity.this.onClick(v);
		        }
		    });
	        v.setOnFocusChangeListener(this.focusChangeListener);
		}
		v = findViewById(R.id.bottom_menu_controlling_button_next);
		if (v != null) {
		    final View.OnClickListener nextButtonListener = this.nextButtonListener;
		    // Clicks on the next button within 1000 ms of each other are collapsed by the
		    // debouncer.
		    nextButtonDebouncer = new DebouncedClickListener(v, nextButtonListener, 1000);
		}

        reviewStatus = getIntent().getStringExtra("review_status");
        findViewById(R.id.single_widget_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FormEntryTabletActivity.this.onClick(v);
            }
        });
        mWidgetContainer = (ViewGroup) findViewById(R.id.rl);

		this.initMenuButtons(menu);

		this.initBottomBarPopup();

		this.resizeBottomSpacer();

        // In no-menu mode the footer and bottom menu start hidden when the menu bar is off.
        // Otherwise the menu bar is always on.
        if (AppConstants.checkEnabled) {
            this.toggleMenuBarIcon();
            if(menuBarMode == MenuBarMode.OFF) {
                View footerContainer = findViewById(R.id.form_view_footer_container);
                View bottomMenuContainer = findViewById(R.id.bottom_menu_container);
                if (footerContainer != null) footerContainer.setVisibility(View.GONE);
                if (bottomMenuContainer != null) bottomMenuContainer.setVisibility(View.GONE);
            }
            if (findViewById(R.id.header_menu) != null)  {
                findViewById(R.id.header_menu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormEntryTabletActivity.this.onClick(v);
                    }
                });
            }

            // The save and exit button is wired only for one specific package name.
            if (getPackageName().equals("com.renvorio.bayada.android") && findViewById(R.id.bayada_save_exit) != null)  {
                findViewById(R.id.bayada_save_exit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormEntryTabletActivity.this.onClick(v);
                    }
                });
            }
            if (findViewById(R.id.page_menu) != null)  {
                findViewById(R.id.page_menu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormEntryTabletActivity.this.onClick(v);
                    }
                });
            }

        } else {
            menuBarMode = MenuBarMode.ON;
            Log.i("FormEntryTabletActivity", "initMenuBarButton NOT USE NO-MENU-MODE");
        }

        initNextButton();
        final View.OnClickListener listenerPageButton = pageButtonListener;

        if (savedInstanceState != null) {

            // On restore, the widget mode and page come back from the bundle and a refresh is
            // marked as pending.
            mbSingleWidget = savedInstanceState.getBoolean("single widget");
            mCurrentPage = savedInstanceState.getInt("current page");
            hasPendingRefresh = true;

            // If the static controller was lost, the controller and model are rebuilt from the
            // FormDef returned by V(), and full widget mode is forced. If that fails, the
            // controller stays null.
            final FormEntryController controller = FormEntryActivity.mFormEntryController;
            if (controller == null) {
                Log.i("FormEntryTabletActivity", "deserialize FormDef for null pointer");
                try {
                    final FormDef formDef = FormEntryActivity.restoreFormDef();
                    final FormEntryModel model = mFormEntryModel = new FormEntryModel(formDef);
                    FormEntryActivity.mFormEntryController = new FormEntryController(model);
                    mbSingleWidget = false;
                } catch (final Exception e) {
                    e.printStackTrace();
                    mbSingleWidget = false;

                    Log.i("FormEntryTabletActivity", "onCreate disconnect bluetooth keyboard");
                }
            } else if (mFormEntryModel == null) {
                // The model is taken from the surviving controller when only the field was lost.
                mFormEntryModel = controller.model;
                mbSingleWidget = false;
            }

            ((PaginationView) this.findViewById(R.id.paginationview)).setPageButtonListener(listenerPageButton);

            showQuestionsInFullWidget();
        } else {
            hasPendingRefresh = false;

            // A non-empty r shows the review title. A null or empty r shows the enter title.
            if(reviewStatus != null && !reviewStatus.equals("")) {
                final TextView titleText = (TextView) findViewById(R.id.title_text);
                titleText.setText( formTitle + " > " + getString(R.string.review_data));
            } else {
                final TextView titleText = (TextView) findViewById(R.id.title_text);
                titleText.setText( formTitle + " > " + getString(R.string.enter_data));
            }
        }

        final TextView titleText = ((TextView) findViewById(R.id.form_name));
        titleText.setText(formTitle);
        titleText.setOnClickListener(new NavigationClickListener(this));

        // This runs on both fresh and restored starts, so the widget mode matches a0.
        toggleSingleOrFullWidget(mbSingleWidget, false);

        final TextView title = ((TextView) findViewById(R.id.form_name));
        final TextView tv = ((TextView) findViewById(R.id.required_title));
        final Paint p = new Paint();
        p.setTextSize(tv.getTextSize());
        p.setTypeface(tv.getTypeface());
        Rect bounds = new Rect();
        String text = tv.getText().toString();
        p.getTextBounds(text, 0, text.length(), bounds);

        int tvWidth = bounds.width();
        final int paddingLeftRight = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
           + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();  // deprecated

        // Same width formula as in onConfigurationChanged.
        final int newWidth = width - paddingLeftRight - tvWidth - 5;
        title.setWidth(newWidth);
        title.setText("");

        // A non-empty r marks a refresh as pending even on a fresh start.
        if(reviewStatus != null && !reviewStatus.equals("")) hasPendingRefresh = true;

        final Button button = (Button) findViewById(R.id.close_button);
        button.setOnClickListener(navigationClickListener);

        // An empty view is added over the first child of the content root, filling it in both
        // directions.
        final View overlay = new View(this) {
        };
        final RelativeLayout contentView = (RelativeLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentView.addView(overlay, lp);

        ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).setOnLayoutListener(this);
        ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).setOnInterceptTouchListener(new doFormsLinearLayout.InterceptTouchListener() {
            public boolean onInterceptTouchEvent(final MotionEvent ev) {
                // Touch events do nothing unless an action is queued; the touch always goes on
                // to the children.
                if (pendingActions.size() == 0) return false;

                // A finger lift re-enables scrolling and a cancel does not. Either one runs the
                // first queued action and clears the queue.
                boolean up = false;
					switch (ev.getAction()) {
						case MotionEvent.ACTION_UP:
							up = true;
							FormEntryTabletActivity.this.setScrollSuppressed(false);
							break;
						case MotionEvent.ACTION_CANCEL: up = true; break;
						default: break;
					}
                if (up) {
                    final Runnable runnable = (Runnable) pendingActions.remove(0);
                    runnable.run();
                    pendingActions.clear();
                }
                return false;
            }
        });

        if (findViewById(R.id.horizontal_scroll_handle) != null) {
            final View horizontalScrollLayout = findViewById(R.id.horizontal_scroll_handle);
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.hideView(horizontalScrollLayout);
        }
        gestureDetector = new SwipeDetector(23);
        final Button pageNext = (Button)findViewById(R.id.page_next_button);
        if (pageNext != null) {
        	pageNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FormEntryTabletActivity.this.onClick(v);
            }
          });
        }

        final Button pagePrev = (Button)findViewById(R.id.page_prev_button);
        if (pagePrev != null) {
        	pagePrev.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FormEntryTabletActivity.this.onClick(v);
            }
          });
        }

        ((PaginationView) this.findViewById(R.id.paginationview)).setPageButtonListener(listenerPageButton);

		resetLayoutParams();

		// On a fresh start the next button and its container start hidden.
		if (savedInstanceState == null) {
			this.findViewById(R.id.bottom_menu_controlling_button_next).setVisibility(View.GONE);
			this.findViewById(R.id.bottom_menu_controlling_container).setVisibility(View.GONE);
		}

        // The footer is collapsed when neither the next button nor pagination is shown. If only
        // one of them is hidden, only its container is shrunk to zero.
        if (! AppUtils.getShowNavigationBar(FormEntryTabletActivity.this) && !AppUtils.getShowPageView(FormEntryTabletActivity.this)) {
			((RelativeLayout) this.findViewById(R.id.form_view_footer_container)).getLayoutParams().height = 0;
        } else if (! AppUtils.getShowNavigationBar(FormEntryTabletActivity.this)) {
			((RelativeLayout) this.findViewById(R.id.bottom_menu_controlling_container2)).getLayoutParams().width = 0;
        } else if (! AppUtils.getShowPageView(FormEntryTabletActivity.this)) {
        	LinearLayout paginationCont = (LinearLayout) this.findViewById(R.id.paginationview_cont);
        	paginationCont.getLayoutParams().width = 0;
        	paginationCont.getLayoutParams().height = 0;
        }

        applyThemeColor(findViewById(R.id.bottom_menu_controlling_button_next));
        applyThemeColor(findViewById(R.id.paginationview_cont));
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu2) {
        // Returning false means the options menu is never displayed.
        return false;
    }

    @Override
    public final void onProviderDisabled(String str) {
        Log.i("FormEntryTabletActivity", "onProviderDisabled");
        // The progress dialog is dismissed first, so the last-location prompt is not stacked under
        // it.
        ProgressDialog progressDialog = progressDialog2;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog2.dismiss();
        }
        confirmDialog = showUseLastLocationDialog();
        confirmDialog.show();
    }

    @Override
    public final void onProviderEnabled(String str) {
    }

    @Override
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // These keys must match the ones read back when the activity is restored.
        bundle.putBoolean("single widget", mbSingleWidget);
        bundle.putInt("current page", mCurrentPage);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        cancelANRToast();
        // Runs only when the layout changed, and is posted so it runs after the current layout
        // pass.
        if (changed) {
            new Handler().post(new PrintStartRunnable(this, right));
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        Log.i("FormEntryTabletActivity", "onLocationChanged getAccuracy:" + location.getAccuracy());
        // Assumes the progress dialog was created before location updates were requested.
        progressDialog2.setMessage(getString(R.string.location_accuracy, Float.valueOf(location.getAccuracy())));
        lastLocation = location;
        // lastLocation always holds the latest fix. Only a fix whose accuracy in meters is within
        // q1 ends the wait.
        if (location.getAccuracy() <= mGpsMinError) {
            lastLocation = location;
            returnLocation();
        }
    }

    @Override
    public final void onPause() {
        Log.d("FormEntryTabletActivity", "onPause isFinishing():" + isFinishing() + ", isDetectKeyboadHeight():" + detectingKeyboardHeight + ", isKeyBoardVisible: " + printing);
        if (detectingKeyboardHeight) {
            super.onResume();
            Log.d("FormEntryTabletActivity", "onPause END: " + detectingKeyboardHeight);
            return;
        }
        stopDetectANR();
        questionViewChangeListener.setEnable(false);
        if (!mbSingleWidget && printing) {
            View view = mCurrentView == null ? ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).findFocus() : mCurrentView.findFocus();
            Log.d("FormEntryTabletActivity", "onPause currFocus:" + view);
            // The platform NumberPicker is matched by class name because it is a different class
            // from the app's own NumberPicker.
            if (view instanceof EditText || view instanceof NumberPicker || (view != null && view.getClass().getName().equals("android.widget.NumberPicker")) || view instanceof AnswerWidget) {
                Log.d("FormEntryTabletActivity", "onPause clear focus and hide keyboard: " + view);
                ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
                hideMenuPopup();
                if (!isFinishing()) {
                    // Scroll suppression is lifted only for the focus move and then set again.
                    setScrollSuppressed(false);
                    doFormsLinearLayout doFormslinearlayout = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
                    // The listener is removed while focus moves to the container, so the move does
                    // not trigger focusChangeListener. It is restored right after.
                    doFormslinearlayout.setOnFocusChangeListener((View.OnFocusChangeListener) null);
                    doFormslinearlayout.requestFocus();
                    doFormslinearlayout.setOnFocusChangeListener(focusChangeListener);
                    setScrollSuppressed(true);
                }
            }
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(requestCode, "onRequestPermissionsResult requestCode:", "FormEntryTabletActivity");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 32: {
                // Both permissions are rechecked directly instead of reading grantResults.
                // Printing resumes only if both are granted.
                boolean isPermGranted = ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
                StringBuilder tmp = new StringBuilder();
                tmp.append("onRequestPermissionsResult SDK_INT:");
                tmp.append(Build.VERSION.SDK_INT);
                tmp.append(", BLUETOOTH_SCAN, BLUETOOTH_CONNECT isPermGranted:");
                tmp.append(isPermGranted);
                tmp.append(", bRequestBluetoothPerm:");
                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(tmp, bluetoothPermRequested, "FormEntryTabletActivity");
                if (isPermGranted) {
                    processPrint(null);
                } else {
                    // On denial the print request state returns to 0, so a later print starts
                    // over.
                    printStatus = PrintStatus.NONE;
                }
                // Cleared on either outcome so the next print may ask again.
                bluetoothPermRequested = false;
            }
        }
    }

    @Override
    public final void onResume() {
        Log.d("FormEntryTabletActivity", "onResume: " + mbSingleWidget);
        if (detectingKeyboardHeight) {
            super.onResume();
            Log.d("FormEntryTabletActivity", "onResume END: " + detectingKeyboardHeight);
            detectingKeyboardHeight = false;
            return;
        }
        questionViewChangeListener.setEnable(true);
        super.onResume();
        if (mFormEntryModel != null) {
            FormIndex currIndex = mFormEntryModel.currentIndex;
            // The delayed task is posted only for a real question, not at the beginning or end of
            // the form.
            if ((mFormEntryModel.formDef.getChild(currIndex) instanceof QuestionDef) && !currIndex.isBeginningOfFormIndex() && !currIndex.isEndOfFormIndex() && !mbSingleWidget) {
                new Handler().postDelayed(new ResumeFocusRunnable(this), 1000);
            }
        }
        AppUtils.onActivityResumed(this);
        updateTitleText();
    }

    @Override
    public final void onDestroy() {
        Log.d("FormEntryTabletActivity", "onDestroy()");
        super.onDestroy();
        HashSet hashSet = visitedIndexes;
        // Stripe status pushes still pending at teardown are handed to the sync retry. Removing
        // the callback first keeps only one retry queued, and retryCount is reset so it starts
        // fresh.
        if (!hashSet.isEmpty()) {
            Log.i("FormEntryTabletActivity", "onDestroy: Stripe pushes not saved " + hashSet.size());
            StripeStatusSyncActivity.retryCount = 0;
            StripeStatusSyncActivity.mainHandler.removeCallbacks(StripeStatusSyncActivity.retryTask);
            StripeStatusSyncActivity.mainHandler.post(StripeStatusSyncActivity.retryTask);
        }
        // Cleanup runs in one try, so a failure is logged and skipped steps are not retried.
        try {
            stopDetectANR();

            Button upButton = (Button) this.findViewById(R.id.bottom_menu_controlling_button_up);
            Button downButton = (Button) this.findViewById(R.id.bottom_menu_controlling_button_down);

            if (downButton != null) {
                // Detaches each background drawable from its button, so the drawable no longer
                // calls back into views of the destroyed activity.
                downButton.getBackground().setCallback(null);
                downButton.setBackgroundDrawable(null);
            }

            if (upButton != null) {
                upButton.getBackground().setCallback(null);
                upButton.setBackgroundDrawable(null);
            }

            if (mFormEntryModel != null) {
                Log.d("FormEntryTabletActivity", "onDestroy() - serializeFormDef");
                org.raltalor.collect.android.tasks.FormLoaderTask.writeFormDefCache(mFormEntryModel.formDef, formPath);
            }

            LoadingTaskRunner runner = this.executorService;
            if (runner != null) {
                Log.i("y", "shutdown");
                // shutdownNow also interrupts tasks that are already running, not only queued
                // ones.
                runner.executor.shutdownNow();
            }

        } catch (Exception e) {
            Log.e("FormEntryTabletActivity", "onDestroy error !");
            e.printStackTrace();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the bottom popup. When printing is set it hides the popup and
        // keyboard, otherwise it shows them.
        if (keyCode == KeyEvent.KEYCODE_MENU && !mbSingleWidget) {
            View currFocus = mCurrentView == null ? ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).findFocus() : mCurrentView.findFocus();
            android.device.StringHelpers.logDebugAppended(new StringBuilder("onKeyDown currFocus:").append(currFocus),
                    currFocus != null ? ", isFocused:" + currFocus.isFocused() : "", "FormEntryTabletActivity");

            if (printing) {
                hideMenuPopup();
                if (currFocus != null && currFocus.isFocused() && (currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView )) {
                    ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
                    Log.i("FormEntryTabletActivity", "onKeyDown hide keyboard");
                }
                return super.onKeyDown(keyCode, event);
            } else {
                showMenuPopup();
                // The keyboard is forced open only if a keyboard height has been recorded and a
                // text field holds focus.
                if (keyboardHeight > 0 && currFocus != null && currFocus.isFocused() && (currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView )) {
                    ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                    Log.i("FormEntryTabletActivity", "onKeyDown show keyboard");
                }
                return super.onKeyDown(keyCode, event);
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        ((HorizontalScrollView) findViewById(R.id.HorizontalScrollView01)).scrollTo(left, top);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (findViewById(R.id.flip_view) == null) {
            return super.onTouchEvent(event);
        }
        if (!findViewById(R.id.single_widget_container).isShown()) {
            View swipePageHandle = findViewById(R.id.swipe_page_handle);
            if (swipePageHandle != null) {
                int[] xyLocation = new int[2];
                swipePageHandle.getLocationOnScreen(xyLocation);
                // Swipes count only inside the swipe handle's on-screen rectangle, and are ignored
                // while hasError is set.
                if (new Rect(xyLocation[0], xyLocation[1], xyLocation[0] + swipePageHandle.getWidth(), xyLocation[1] + swipePageHandle.getHeight()).contains((int) event.getX(), (int) event.getY()) && !hasError) {
                    try {
                        // Ordinal 0 goes to the previous page and ordinal 1 to the next; any other
                        // result is ignored.
                        switch (gestureDetector.detectSwipe(event).ordinal()) {
                            case 0:
                                Log.i("FormEntryTabletActivity", "onTouchEvent SWIPE_RIGHT");
                                // B0 never drops below 1 and never rises past C0.size() - 1. With
                                // 5 entries in C0 the page stays in 1..4.
                                if (mCurrentPage > 1 && pageIndexes.size() > 0) {
                                    mCurrentPage--;
                                    showPage(FormEntryActivity.AnimationType.LEFT, true);

                                }
                                break;
                            case 1:
                                Log.i("FormEntryTabletActivity", "onTouchEvent SWIPE_LEFT");
                                if (mCurrentPage < pageIndexes.size() - 1) {
                                    mCurrentPage++;
                                    showPage(FormEntryActivity.AnimationType.RIGHT, true);

                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i("FormEntryTabletActivity", "onTouchEvent exit due to flipping !");
                }
            }

        }
        return super.onTouchEvent(event);
    }

    @Override
    public final void triggerAutoStampWhenSpecifiedQuestionAnswered() {
        if (isQuestion()) {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("triggerAutoStampWhenSpecifiedQuestionAnswered isValueChanged:")
                    .append(isValueChanged)
                    .append(", answer:")
                    .append(mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex).getAnswerValue())
                    .append(", mbSingleWidget: "), mbSingleWidget, "FormEntryTabletActivity");

            // Auto-stamping runs only when the current question has an answer.
            if (mFormEntryModel.getQuestionPrompt(mFormEntryModel.currentIndex).getAnswerValue() != null) {
                // The state listener is attached only for the auto-stamp pass and removed
                // afterwards, so later changes to the form do not reach it.
                mFormEntryModel.formDef.formElmStateListener = stateListener;
                setAutoStampQuestions(2);
                mFormEntryModel.formDef.formElmStateListener = null;
            }
        } else {
            Log.i("FormEntryTabletActivity", "triggerAutoStampWhenSpecifiedQuestionAnswered: current is not a question");
        }
    }

    /**
     * Returns null unless the prompt has a skip rule with action 0.
     */
    public final FormIndex getIndexForSkip(FormEntryPrompt prompt) {
        Log.i("FormEntryTabletActivity", "getIndexForSkip START ref" + prompt.index.getReference());
        FormIndex formIndex = null;
        if (prompt.isSkipable()) {
            int doBind = prompt.mTreeElement.getAction();
            Log.i("FormEntryTabletActivity",
                    android.device.StringHelpers.newBuilderAround(doBind, "getIndexForSkip action: ", " action param ").append(prompt.getActionParam()).toString());
            switch (doBind) {
                case 0:
                    String str = prompt.getActionParam();
                    // When K0() holds, the target from V() replaces the one from q().
                    if (prompt.isJumpToIf()) {
                        str = prompt.getJumpToIfDataName();
                    }
                    // The literal targets "End Of Form" and "End Of Group" get special handling.
                    // Any other value, including null, is resolved through o0.
                    if (str == null || !str.equals("End Of Form")) {
                        FormIndex formIndex2 = prompt.index;
                        if (str == null || !str.equals("End Of Group")) {
                            formIndex = findIndexByDataName(str, formIndex2);
                            break;
                        } else {
                            Log.i("FormEntryTabletActivity", "getIndexForSkip [End Of Group]");
                            formIndex = getEndOfGroupIndex(formIndex2);
                            break;
                        }
                    } else {
                        Log.i("FormEntryTabletActivity", "getIndexForSkip [End Of Form]");
                        formIndex = FormIndex.createEndOfFormIndex();
                        break;
                    }
            }
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("getIndexForSkip END ret ref:"),
                formIndex != null ? formIndex.getReference() : "null", "FormEntryTabletActivity");
        return formIndex;
    }

    public final void scrollToCurrentQuestion(View currView, boolean bUserTriggered) {
        try {
            AppUtils.logStackTrace("scrollToCurrentQuestion");
            // Views without a prompt, and fixed tables, are left where they are. The whole method
            // swallows exceptions, so a failure here never interrupts navigation.
            if (!(currView instanceof QuestionView) || ((QuestionView) currView).getFormEntryPrompt() == null  || (currView instanceof FixedTableQuesionView)) {
                if (currView instanceof QuestionView) {
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion return due to qv cleanup:" + ((QuestionView) currView).getFormEntryPrompt());
                } else {
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion return due to qv cleanup:" + currView.getClass());
                }
                return;
            }
            TreeReference qvRef = ((QuestionView) currView).getFormEntryPrompt().mTreeElement.getRef();
            boolean bLockScreen = ((QuestionView) currView).getFormEntryPrompt().mTreeElement.isLockScreen();
            boolean isHideKeyboard = ((QuestionView) currView).getFormEntryPrompt().mTreeElement.isHideKeyboard();
            Rect scrollBounds = new Rect();
            boolean visibled = false;
            Rect scrollBounds2 = new Rect();
            currView.getDrawingRect(scrollBounds2);
            int qvWidth = scrollBounds2.right - scrollBounds2.left;
            boolean visibled2 = currView.getLocalVisibleRect(scrollBounds);
            View v1 = ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).getCurrentFocus();
            Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion currFocus:" + v1 + ", isHideKeyboard:" + isHideKeyboard);
            // The visibility check is tightened only while an EditText has focus and the question
            // lets the keyboard show, because the keyboard can cover a view that
            // getLocalVisibleRect still reports as visible.
            if (visibled2 && !isHideKeyboard && (v1 instanceof EditText)) {
                ScrollView scrollView2 = (ScrollView) findViewById(R.id.widget_full_view);
                int qvScrollY = getTopYForQuestionView(findViewById(R.id.widget_full_view), currView);
                int scrollBottomY = scrollView2.getScrollY() + scrollView2.getBottom();
                int qvScrollBottomY = qvScrollY + scrollBounds2.bottom;
                Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion ?scrollView2.getScrollY:" + scrollView2.getScrollY() + " > qvScrollY:" + qvScrollY + "; ?qvScrollBottomY:" + qvScrollBottomY + " >= scrollBottomY:" + scrollBottomY);
                if (scrollView2.getScrollY() > qvScrollY) {
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion set visibled=false due to caption hide on top screen");
                    visibled2 = false;
                } else if (qvScrollBottomY >= scrollBottomY) {
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion set visibled=false due to focus at bottom screen");
                } else {
                    visibled = visibled2;
                }
                // Only a view whose caption is not scrolled above the top and whose bottom ends
                // above the visible bottom counts as visible. The other two outcomes leave it
                // false, so such a question is scrolled to even if it is partly on screen.
                visibled2 = visibled;
            }
            Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion mIndexForSkip: " + (indexForSkip == null ? "null" : indexForSkip.getReference()) + ", bLockScreen:" + bLockScreen + ", visibled:" + visibled2 + ", bForceScroll:" + bUserTriggered);
            boolean b = false;
            // Scrolling happens only when the question does not lock the screen, and either it is
            // not visible or the caller forces it. bUserTriggered cannot override bLockScreen.
            if (!bLockScreen && (!visibled2 || bUserTriggered)) {
                b = true;
            }
            if (b) {
                int scrollXTC = 0;
                int scrollYTC = 0;
                if (currView instanceof ScoreCardView) {
                    // A score card sits in a TableRow, so the scroll position is taken from the
                    // row, not from the card itself.
                    scrollXTC = getLeftXForQuestionView(findViewById(R.id.HorizontalScrollView01), (TableRow) currView.getParent());
                    scrollYTC = getTopYForQuestionView(findViewById(R.id.widget_full_view), (TableRow) currView.getParent());
                } else {
                    scrollXTC = getLeftXForQuestionView(findViewById(R.id.HorizontalScrollView01), currView);
                    scrollYTC = getTopYForQuestionView(findViewById(R.id.widget_full_view), currView);
                }
                Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion qvRef:" + qvRef + ", curr ref:" + mFormEntryModel.currentIndex.getReference() + ", mIndexForSkip: " + (indexForSkip == null ? "null" : indexForSkip.getReference()));
                // A pending skip target is kept only while it is still the current index. Any
                // other position drops it.
                if (!mFormEntryModel.currentIndex.equals(indexForSkip)) {
                    indexForSkip = null;
                }
                int topPadding = 0;
                if ((currView instanceof TabletRepeatQuestionView ) || (currView instanceof FixedTableQuesionView) ) {
                    topPadding = 20;
                }
                else {
                    int viewableHeight = getViewableHeight();
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion scroll 1/4 screen H:" + viewableHeight);
                    // Leaves a quarter of the viewable height above the question. For example, 800
                    // px of viewable height gives topPadding 200, so a question at y=1000 scrolls
                    // to 800.
                    topPadding = viewableHeight / 4;
                }
                int topPadding2 = topPadding;
                Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion intX:" + scrollXTC + ",intY:" + scrollYTC + " scrollBounds.right:left:" + scrollBounds.right + ":" + scrollBounds.left + " vs " + qvWidth + ", offsetY: " + topPadding2);
                ScrollView svVScrollView = (ScrollView) findViewById(R.id.widget_full_view);
                HorizontalScrollView svHScrollView = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
                svVScrollView.scrollTo(scrollXTC-50, scrollYTC - topPadding2);


                // The horizontal scroll is skipped when at least half the question's width is
                // already visible. For a 600 px wide question, 300 px visible is enough.
                if (visibled2 && scrollBounds.right - scrollBounds.left >= qvWidth / 2) {
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion in currFocus: SEEING: NOT scroll horizontally");
                } else {
                    Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion in currFocus: BLIND: scroll horizontally");

                    svHScrollView.scrollTo(scrollXTC-50, scrollYTC - topPadding2);
                }

                if (currView instanceof QuestionView) {
                    QuestionView questionView = (QuestionView) currView;
                    if (questionView.getWidgetClass() instanceof TableDateTimeWidget) {
                        FormIndex datetimeIdx = ((TableDateTimeWidget) questionView.getWidgetClass()).getQuesionView().getFormIndex();
                        Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion datetimeIdx:" + datetimeIdx + ", curr: " + mFormEntryModel.currentIndex);
                        // The date/time widget is acted on only when it belongs to the current
                        // index, not to another question drawn on the same page.
                        if (datetimeIdx.equals(mFormEntryModel.currentIndex)) {
                            ((TableDateTimeWidget) questionView.getWidgetClass()).showPopup();
                        }
                    }
                }
            }
            Log.i("FormEntryTabletActivity", "scrollToCurrentQuestion " + (b ? "SCROLL" : "NOT SCROLL") + " qvRef:" + qvRef + ", bLockScreen:" + bLockScreen + ", visibled:" + visibled2 + ", bForceScroll:" + bUserTriggered);
        }
         catch (Exception e) {
             e.printStackTrace();
        }
    }

    public final int getMenuPopupHeight() {
        int popupH = 0;
        if (menuBarMode ==  MenuBarMode.ON) {
            // Measuring with 0 for both specs (UNSPECIFIED) gives the popup's natural height. The
            // result is 0 whenever the menu bar is OFF.
            bottomMenuView.measure(0, 0);
            popupH = bottomMenuView.getMeasuredHeight();
        }
        android.device.StringHelpers.logDebugValueFirst(popupH, "getMenuPopupHeight ret:", "FormEntryTabletActivity");
        return popupH;
    }

    public final int chooseByBackgroundBrightness(int dark, int bright) {
        int custom = CustomLayoutUtils.getCustomColor(this, "mb_icon_unselected_color", R.color.light_blue);
        Log.i("FormEntryTabletActivity", "isColorDark RGB:" + Color.red(custom) + "," + Color.green(custom) + "," + Color.blue(custom));
        // Returns bright if any single channel is above 250, so pure red (255,0,0) counts as
        // bright.
        return (Color.red(custom) > 250 || Color.green(custom) > 250 || Color.blue(custom) > 250) ? bright : dark;
    }
    public int itemIndex;

    /**
     * Each call replaces msgDialog and basePrint with new objects; the Bluetooth adapter is set
     * before print() and the whole range from page 1 to the counted last page is sent.
     */
    public final void sendPdfToPrinter(String filePath) {
        msgDialog = new MsgDialog(this);
        MsgHandle msgHandle = new MsgHandle(this, msgDialog);
        basePrint = new PdfPrint(this, msgHandle, msgDialog);
        BluetoothAdapter btAdapter = enableBluetooth();

        basePrint.setBluetoothAdapter(btAdapter);
        ((PdfPrint) basePrint).setFiles(filePath);
        ((PdfPrint) basePrint).setNumberOfCopies(currentPrompt.getPrintNumOfCopy());

        int pageCount = ((PdfPrint) basePrint).getPdfPages(filePath);
        Log.i(FormEntryTabletActivity.class.getSimpleName(), "sendPdfToPrinter file:" + filePath + ", " + pageCount + " page(s) ");
        ((PdfPrint) basePrint).setPrintPage(1, pageCount);

        basePrint.print();
    }

    /**
     * Returns null when the printer reports no paper or when any step throws, so callers must
     * handle null. The local dialog shadows the field, and basePrint is left untouched.
     */
    public final Paper getPaper2(FormEntryPrompt formEntryPrompt) {
        Paper result = null;
        try {
            MsgDialog msgDialog = new MsgDialog(this);
            MsgHandle msgHandle = new MsgHandle(this, msgDialog);
            ImagePrint printBitmap = new ImagePrint(this, msgHandle, msgDialog);
            String binFile = getBinFile(formEntryPrompt);
            printBitmap.setBinFile(binFile);
            printBitmap.setPrinterInfo();
            result = printBitmap.getPrinter().getPaper();
             if (result != null) {
                 Log.i(FormEntryTabletActivity.class.getSimpleName(), "getPaper binFile: " + binFile
                         + ", printerModel:" + printBitmap.getPrinterInfo().printerModel
                         + ", mPaperId:" + result.mPaperId
                         + ", mLabelType:" + result.mLabelType
                         + ", mPaperName:" + result.mPaperName
                         + ", mPaperNameInch:" + result.mPaperNameInch

                         + ", mPaperWidth:" + result.mPaperWidth
                         + ", mPaperHeight:" + result.mPaperHeight
                         + ", mPaperWidthDot:" + result.mPaperWidthDot
                         + ", mPaperHeightDot:" + result.mPaperHeightDot


                         + ", mImageAreaWidthDot:" + result.mImageAreaWidthDot
                         + ", mImageAreaHeightDot:" + result.mImageAreaHeightDot
                         + ", mPhysicalOffsetXDot:" + result.mPhysicalOffsetXDot
                         + ", mPhysicalOffsetYDot:" + result.mPhysicalOffsetYDot
                         + ", mLabelWidth:" + result.mLabelWidth
                         + ", mLabelLength:" + result.mLabelLength


                         + ", mPinOffsetLeft:" + result.mPinOffsetLeft
                         + ", mPinOffsetRight:" + result.mPinOffsetRight);
             } else {
                 Log.i(FormEntryTabletActivity.class.getSimpleName(), "getPaper binFile: " + binFile
                         + ", printerModel:" + printBitmap.getPrinterInfo().printerModel
                         + ", paper null");
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The table maps each element to an answer saved earlier; rejecting restores that answer,
     * accepting keeps the current one.
     */
    public final void setAcceptedVarRepeatCount(boolean acceptValue) {
        for (TreeElement temple : (Set<TreeElement>) this.elementTable.keySet()) {
            temple.setAcceptedVarRepeatCount(acceptValue);
            if (!acceptValue) {
                temple.setValue((IAnswerData) this.elementTable.get(temple));
            }
            Log.i("FormEntryTabletActivity", "setAcceptedVariableRepeatCount ref:"
                    + temple.getRef());
        }
    }

    public void setCurrentView(View view) {
        mCurrentView = view;
    }

    @Override
    public final void unhandleFormElementState() {
        org.elrovex.form.api.FormEntryModel model = this.mFormEntryModel;
        // The state listener is detached on every call, before the answer comparison.
        model.formDef.formElmStateListener = null;
        if (model.getElementType(model.currentIndex) == FormEntryController.EVENT_QUESTION) {
            // isValueChanged is recomputed only when the index is on a question; otherwise the
            // previous value stays and is read by setAutoStampQuestions.
            isValueChanged = !FormEntryActivity.isValueEqual(previousAnswer, model.getQuestionPrompt(model.currentIndex).getAnswerValue(), true);
            if (isValueChanged && !mbSingleWidget) {
                updateAfterSave();
            }
        }
        changedRepeatReferences.clear();
        Log.d("FormEntryTabletActivity", "unhandleFormElementState isValueChanged:" + isValueChanged);
    }

    public final void setAutoStampQuestions(int autoStampTriggerValue) {
        Log.i("FormEntryTabletActivity", "setAutoStampQuestions autoStampType:" + autoStampTriggerValue + ", curr Ref: " + mFormEntryModel.currentIndex.getReference()
        + ", isValueChanged: " + isValueChanged + ", mAutoStampQuestionList: " + changedTreeElements.size());
        containsLocation = false;
        if (changedTreeElements.size() > 0 && isValueChanged) {
            Vector<TreeReference> geoPointList = new Vector<TreeReference>();

            // 0.0 means no error limit has been seen yet; the recursion relies on this to take the
            // first positive value.
            mGpsMinError = 0.0;
            mGpsMaxError = 0.0;
            // The recursion gets a copy because stamping can add references to m1 while the list
            // is being walked, and iterating m1 itself would then fail; the copy also lets the
            // recursion compare m1 before and after.
            boolean bChanged = setAutoStampQuestionsRecur(autoStampTriggerValue, (Vector) changedTreeElements.clone(), geoPointList);
            Log.i("FormEntryTabletActivity", "setAutoStampQuestions bContainsLocation:" + containsLocation);
            Log.i("FormEntryTabletActivity", "setAutoStampQuestions mGpsMinError: " + mGpsMinError + ", mGpsMaxError: " + mGpsMaxError);
            if (containsLocation) {
                // While a capture is running (s1), the pending list is kept so its result can
                // still fill those questions; the geopoints found in this pass are appended either
                // way.
                if (!triggerLocationAutoStamp) {
                    changedTreeElements.clear();
                } else {
                    Log.i("FormEntryTabletActivity", "setAutoStampQuestions NOT CLEAR GEO-LIST list due to capturing");
                }
                for (TreeReference treeReference : geoPointList) {
                    changedTreeElements.add(treeReference);
                }
                if (bChanged && !mbSingleWidget) {
                    showQuestionsInFullWidget();
                }
                // s1 is set before starting the capture so later calls keep the list; the result
                // arrives under request code 12 with r1 as the maximum error, which is 0 when none
                // was set.
                triggerLocationAutoStamp = true;
                Log.i("FormEntryActivity", "triggerAutoStampGeoPointStart");
                Intent intent = new Intent(this, GeoPointActivity.class);
                intent.putExtra("maximum_error", mGpsMaxError);
                intent.putExtra("seconds_promt_user", 0.0);
                startActivityForResult(intent, 12);
            } else {
                if (pendingAutoRunRefs != null && pendingAutoRunRefs.size() > 0) {
                    // Each runNextAutoRun() call removes one entry, so the loop ends.
                    while (pendingAutoRunRefs.size() > 0) {
                        runNextAutoRun();
                    }
                }
                if (!triggerLocationAutoStamp) {
                    changedTreeElements.clear();
                } else {
                    Log.i("FormEntryTabletActivity", "setAutoStampQuestions 2 NOT CLEAR GEO-LIST list due to capturing");
                }
                if (bChanged && !mbSingleWidget) {
                    showQuestionsInFullWidget();
                }
            }
        } else {
            // Nothing changed, so without a running capture all pending autostamp state is
            // dropped.
            Log.i("FormEntryTabletActivity", "setAutoStampQuestions return due to value not changed bTriggerLocationAutoStamp:" + triggerLocationAutoStamp);
            if (!triggerLocationAutoStamp) {
                changedTreeElements.clear();
                currentActionAutoStampQuestion = null;
                pendingAutoRunRefs.clear();
            }
        }
    }

    @Override
    public final void scrollToQuestion(org.raltalor.collect.android.views.QuestionView qView) {
        scrollToCurrentQuestion(qView, false);
    }

    /**
     * Returns null for a null or empty path and for any parse or lookup failure, so callers must
     * check the result.
     */
    public final TreeElement getTriggerNode(String triggerPath) {
        Log.i("FormEntryTabletActivity", "getTriggerNode: " + triggerPath);
        TreeElement triggerNode = null;
        if (triggerPath != null && !triggerPath.equals("")) {
            try {
                FormDef formDef = mFormEntryModel.formDef;
                XPathPathExpr path = XPathReference.getPathExpr(triggerPath);
                Log.i("FormEntryTabletActivity", "getTriggerNode path: " + path.getReference());
                triggerNode = formDef.getInstance()
                    .getTemplatePath(path.getReference());
            } catch (Exception e) {
                e.printStackTrace();
                triggerNode = null;
            }
        }

        Log.i("FormEntryTabletActivity", "getTriggerNode value: " + triggerNode);
        return triggerNode;
    }

    /**
     * Returns true only if a date, time or date-time answer was written in this pass or a deeper
     * one. Geopoint references are collected into geoPointList, and containsLocation, q1 and r1
     * are updated as a side effect.
     */
    public final boolean setAutoStampQuestionsRecur(int type,
        Vector autoStampQuestionList, Vector geoPointList) {
        boolean bChanged = false;
        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur START autoStampType:" + type
                + ", curr Ref: " + mFormEntryModel.currentIndex.getReference()
                + ", isValueChanged: " + isValueChanged
                + ", autoStampQuestionList: " + autoStampQuestionList.size());

        Vector oldAutoStampQuestions = (Vector) changedTreeElements.clone();
        if (autoStampQuestionList.size() > 0 && isValueChanged) {
            FormDef formDef = mFormEntryModel.formDef;
            String triggerPath = "";

            for (TreeReference questionRef : (Vector<TreeReference>) autoStampQuestionList) {
                Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur questionRef:" + questionRef);
                TreeElement elm = formDef.getInstance().resolveReference(questionRef);
                if (elm == null) {
                    Log.w("FormEntryTabletActivity", "setAutoStampQuestionsRecur elm==null questionRef:" + questionRef);
                    continue;
                }

                triggerPath = elm.getAutoStampTriggerPath();
                TreeElement triggerNode = getTriggerNode(triggerPath);
                if (triggerNode == null) {
                    Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur node of triggerPath =null:" + triggerPath
                            + ", questionRef:" + questionRef);
                    continue;
                }

                // Evaluate the trigger path against the current question
                Log.i("FormEntryTabletActivity", "getTriggerValue: " + triggerPath);
                Object triggerAnswer = null;
                if (triggerPath != null && !triggerPath.equals("")) {
                    try {
                        FormDef triggerForm = mFormEntryModel.formDef;
                        TreeElement currentElm = triggerForm.getInstance().resolveReference(mFormEntryModel.currentIndex.getReference());
                        XPathPathExpr triggerExpr = XPathReference.getPathExpr(triggerPath);
                        EvaluationContext context = new EvaluationContext(triggerForm.exprEvalContext, mFormEntryModel.currentIndex.getReference());
                        context.isConstraint = true;
                        context.candidateValue = currentElm != null ? currentElm.getValue() : null;
                        triggerAnswer = triggerExpr.eval(triggerForm.getInstance(), context);
                        Log.i("FormEntryTabletActivity", "getTriggerValue value: "
                                + (triggerAnswer == null ? null : triggerAnswer.getClass()));
                        // A path that evaluates to a nodeset yields the value of its first node;
                        // an empty nodeset is skipped below, and any evaluation error leaves
                        // triggerAnswer null, so the question is not stamped.
                        if (triggerAnswer instanceof Vector && ((Vector) triggerAnswer).size() > 0) {
                            TreeReference firstRef = (TreeReference) ((Vector) triggerAnswer).elementAt(0);
                            triggerAnswer = XPathPathExpr.getRefValue(mFormEntryModel.formDef.getInstance(), firstRef);
                            Log.i("FormEntryTabletActivity", "getTriggerValue 2 value: "
                                    + (triggerAnswer == null ? null : triggerAnswer.getClass()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.i("FormEntryTabletActivity", "getTriggerValue value: " + triggerAnswer);

                if (triggerAnswer instanceof Vector) {
                    if (((Vector) triggerAnswer).size() == 0) {
                        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur continue triggerAnswer.size = 0 of triggerPath:" + triggerPath);
                        continue;
                    }
                }

                XPathPathExpr xPathTriggerPath = XPathReference.getPathExpr(triggerPath);
                // The trigger path is contextualized against the question, so inside a repeat it
                // points at the sibling in the same row rather than the first row.
                TreeReference namedRef = xPathTriggerPath.getReference().contextualize(questionRef);
                TreeReference sameRowsSibiling = namedRef;
                if (sameRowsSibiling.getParentRef().equals(questionRef.getParentRef())) {
                    // if in same row, take the answer of the sibling in that row
                    TreeElement sibilingElm = formDef.getInstance().resolveReference(sameRowsSibiling);
                    if (sibilingElm == null) {
                        // When the contextualized reference does not resolve, the first node of
                        // its expansion is used instead; with no nodes the question is skipped.
                        Vector nodeSetRefs = formDef.getInstance().expandReference(sameRowsSibiling);
                        if (nodeSetRefs.size() > 0) {
                            sibilingElm = formDef.getInstance().resolveReference((TreeReference) nodeSetRefs.get(0));
                            Log.w("FormEntryTabletActivity", "setAutoStampQuestionsRecur continue get(0) of targetRef:" + sameRowsSibiling);
                        } else {
                            Log.w("FormEntryTabletActivity", "setAutoStampQuestionsRecur continue elm null of targetRef:" + sameRowsSibiling);
                            continue;
                        }
                    }

                    //Skip Field that is reset
                    if(sibilingElm.isResetExisted()) {
                        Log.w("FormEntryTabletActivity", "setAutoStampQuestionsRecur continue isResetExisted targetRef:" + sameRowsSibiling);
                        continue;
                    } else {
                        triggerAnswer = sibilingElm.getValue();
                        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur in same row:" + sameRowsSibiling.getParentRef()
                                + ", triggerAnswer:" + triggerAnswer);
                    }
                }

                // An email report with no content counts as no answer.
                boolean isEmptyEmailData = (triggerAnswer instanceof EmailReportData) ? (((EmailReportData) triggerAnswer).isNull()) : false;
                TreeReference ref = mFormEntryModel.currentIndex.getReference();
                // An action trigger has no usable answer, so it fires only when the current
                // question's generic reference equals the trigger path, that is, when the action
                // itself was just used.
                boolean isAction = (getTriggerNode(triggerPath).isRetrieve()
                        || getTriggerNode(triggerPath).dataType == 23
                        || getTriggerNode(triggerPath).dataType == 19);
                // data type 10: geopoint
                if(elm.dataType == 10 && elm.getValue() != null && elm.getValue().getDisplayText().equals(AppConstants.unsetGeoPoint.getDisplayText())) {
                    // A stamped last known location counts as no value
                    Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur set value null due to GEOPOINT_LAST_LOC");
                    // The geopoint is copied before its value is cleared, so the stored last known
                    // location stays in the instance and only the local copy is treated as empty,
                    // which lets it be stamped again.
                    elm = elm.deepCopy(false);
                    elm.setValue(null);
                }
                Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur questionRef:" + questionRef
                        + ", elm.getValue():" + elm.getValue()
                        + ", triggerPath:" + triggerPath
                        + ", ref.genericize:" + ref.genericize().toString()
                        + ", triggerAnswer:" + triggerAnswer
                        + ", isEmptyEmailData:" + isEmptyEmailData
                        + ", isAction:" + isAction
                        + ", elm.getAutoStampTrigger():" + elm.getAutoStampTrigger()
                        + ", elm.isAllowEditAutostamp():" + elm.isAllowEdit());
                // The trigger mask must contain every bit of type, e.g. trigger 3 with type 2
                // gives 3 & 2 = 2 and matches, while trigger 1 gives 0 and does not; the question
                // must also be empty or editable.
                if ((elm.getAutoStampTrigger() & type) == type
                        && (elm.getValue() == null || elm.isAllowEdit())
                        && (triggerAnswer != null && !triggerAnswer.toString().equals("") && !isEmptyEmailData && !isAction
                        || isAction && ref.genericize().toString().equals(triggerPath))) {
                    Date now = new Date();
                    // The stamp is the current time rounded by the question's minute interval and
                    // rounding mode.
                    Date stampDate = AppUtils.roundDate(elm.getMinuteInterval(), elm.getRounding(), now);
                    int dataType = elm.dataType;
                    if (dataType == 4) {
                        // date
                        formDef.setValue(new DateData(stampDate), questionRef);
                        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur setValue DATATYPE_DATE questionRef:" + questionRef
                                + "=" + stampDate);
                    } else if (dataType == 6) {
                        // date and time
                        formDef.setValue(new DateTimeData(stampDate), questionRef);
                        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur setValue DATATYPE_DATE_TIME questionRef:"
                                + questionRef + "=" + stampDate);
                    } else if (dataType == 5) {
                        // time only: reset the date part to the epoch day
                        stampDate.setYear(1970 - DateUtils.YEARSHIFT);
                        stampDate.setMonth(0);
                        stampDate.setDate(1);
                        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur setValue DATATYPE_TIME questionRef:" + questionRef
                                + "=" + stampDate);
                        formDef.setValue(new TimeData(stampDate), questionRef);
                    } else {
                        // Geopoints get no value here; the reference is queued for the GPS
                        // capture, and the tightest positive limits are kept, e.g. max errors 50
                        // and 20 give 20, while 0 means no limit was set yet.
                        if (dataType == 10) {
                            // geopoint: collected later by the GPS capture
                            containsLocation = true;
                            geoPointList.add(questionRef);
                            double gpsMinError = elm.gpsMinError;
                            if (gpsMinError > 0.0) {
                                if (mGpsMinError == 0.0) {
                                    mGpsMinError = gpsMinError;
                                } else {
                                    mGpsMinError = Math.min(mGpsMinError, gpsMinError);
                                }
                            }
                            if (elm.getGpsMaxError() > 0.0) {
                                if (mGpsMaxError == 0.0) {
                                    mGpsMaxError = elm.getGpsMaxError();
                                } else {
                                    mGpsMaxError = Math.min(mGpsMaxError, elm.getGpsMaxError());
                                }
                            }
                            Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur DATATYPE_GEOPOINT questionRef:" + questionRef
                                    + ", mGpsMaxError:" + mGpsMaxError + ", mGpsMinError:" + mGpsMinError);
                        }
                        // This continue also skips unknown data types, so only date, time and
                        // date-time stamps set bChanged.
                        continue;
                    }
                    bChanged = true;
                }
            }
            // With no positive minimum error on any queued geopoint, 100 is used.
            if (mGpsMinError <= 0.0) {
                mGpsMinError = 100.0;
            }
            Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur bContainsLocation:" + containsLocation);
            Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur mGpsMinError: " + mGpsMinError + ", mGpsMaxError: " + mGpsMaxError);
        }

        // questions added to the list while stamping are handled in another pass
        Vector addedQuestions = new Vector<>();
        for (TreeReference questionRef : (Vector<TreeReference>) changedTreeElements) {
            if (!oldAutoStampQuestions.contains(questionRef)) {
                Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur add dif:" + questionRef);
                addedQuestions.add(questionRef);
            }
        }
        // Each pass snapshots m1 at its start, so a deeper pass handles only references added
        // after that snapshot; the recursion ends on a pass that adds nothing new.
        if (addedQuestions.size() > 0) {
            bChanged |= setAutoStampQuestionsRecur(type, addedQuestions, geoPointList);
        }
        Log.i("FormEntryTabletActivity", "setAutoStampQuestionsRecur END bChanged:" + bChanged);
        return bChanged;
    }

    /**
     * Returns the index of the first child whose form index is at or after formIdx; repeat views
     * are compared by getFormIndexForPosition and skipped when that is null.
     */
    public final int getViewPositionByFormIndex(FormIndex formIdx) {
        LinearLayout mQuestionView = (LinearLayout) findViewById(R.id.full_widget_container);
        Log.i("FormEntryTabletActivity", "getViewPositionByFormIndex formIdx: " + formIdx);
        int pos = 0;
        for (int i = 0; i < mQuestionView.getChildCount(); i++) {
            View fd = mQuestionView.getChildAt(i);
            if (fd instanceof TabletQuestionView
                    && ((TabletQuestionView) fd).getFormIndex().compareTo(formIdx) >= 0) {
                pos = i;
                break;
            }
            if (fd instanceof FixedTableQuesionView
                    && ((FixedTableQuesionView) fd).getFormIndex().compareTo(formIdx) >= 0) {
                pos = i;
                break;
            }
            if (fd instanceof org.raltalor.collect.android.widgets.PODWidget
                    && ((org.raltalor.collect.android.widgets.PODWidget) fd).getFormIndex().compareTo(formIdx) >= 0) {
                pos = i;
                break;
            }
            if (fd instanceof TabletRepeatQuestionView) {
                TabletRepeatQuestionView tb = (TabletRepeatQuestionView) fd;
                FormIndex idx = tb.getFormIndexForPosition();
                if (idx == null || idx.compareTo(formIdx) < 0) {
                    continue;
                } else {
                    Log.i("FormEntryTabletActivity", "getViewPositionByFormIndex TabletRepeatQuesionView: idx:" + idx);
                    pos = i;
                    break;
                }
            }
        }
        // When no child qualifies, pos stays 0 and becomes the child count, an append position.
        if (pos == 0) {
            pos = mQuestionView.getChildCount();
        }
        Log.i("FormEntryTabletActivity", "getViewPositionByFormIndex pos: " + pos + ", count: " + mQuestionView.getChildCount());
        return pos;
    }

    public final void setClearQuoteDestinations(Intent intent) {
        Log.i("FormEntryTabletActivity", "setCleartQuoteDestinations");
        // A null intent does nothing.
        if (null != intent) {
            FormEntryPrompt formPrompt = this.currentActionPrompt;
            String returnRegistrationNumber = intent.getStringExtra("registrationNumber");
            String message = intent.getStringExtra("msg");
            String quoteID = intent.getStringExtra("quoteId");
            String editPageURL = intent.getStringExtra("publicDetailsPageUrl");
            FormIndex curFormIndex = this.currentActionPrompt.index;
            FormDef formDef = mFormEntryModel.formDef;
            // The current element state is handled before the returned values are written, and
            // unhandleFormElementState() runs only after them so its comparison sees the new answers.
            handleFormElementState();
            TreeElement promptElement = formPrompt.mTreeElement;

            // A missing extra is passed on as null.
            setAnswerByPath(curFormIndex, formDef,
                promptElement.getClearQuoteInfo(TreeElement.ClearQuoteInfoEnum.RegistrationNumRet),
                returnRegistrationNumber);
            setAnswerByPath(curFormIndex, formDef,
                promptElement.getClearQuoteInfo(TreeElement.ClearQuoteInfoEnum.Message), message);
            setAnswerByPath(curFormIndex, formDef,
                promptElement.getClearQuoteInfo(TreeElement.ClearQuoteInfoEnum.QuoteID),
                quoteID);
            setAnswerByPath(curFormIndex, formDef,
                promptElement.getClearQuoteInfo(TreeElement.ClearQuoteInfoEnum.PublicDetailsPageURL),
                editPageURL);

            recalculateForm();
            showQuestionsInFullWidget();
            // Forced to true so the type 2 autostamp runs for the answers just written, whatever
            // the last comparison found.
            isValueChanged = true;
            setAutoStampQuestions(2);

            unhandleFormElementState();
            triggerJumpToOnSaving(true);
        }
    }
    public boolean activeFlag;
    public boolean pendingFlag;
    public int itemCount;
    public boolean readyFlag;
    /**
     * Prints every file in fileNames "copies" times on one connection. Before printing, it forces
     * the printer into ZPL, the prompt's media type and sense mode, tear-off mode and normal
     * display orientation.
     */
    public class PrintCallback implements Runnable {
        private final String logTag = PrintCallback.class.getSimpleName();
        public FormEntryPrompt mFormEntryPrompt;
        /**
         * Milliseconds to wait after closing the connection, before the next job.
         */
        public long DELAY_TO_NEXT = 5000;
        /**
         * Milliseconds to wait before closing the connection.
         */
        public long DELAY_TO_CLOSE = 500;
        long id = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.currentTimeMillis();

        Vector<String> fileNames;
        /** Runs this job again (the error dialog's Retry). */
        public Runnable retryCallback;
        /** Gives this job up and goes on with the next one (the error dialog's Cancel). */
        public Runnable cancelCallback;

        public PrintCallback(Vector<String> fileNames, FormEntryPrompt prompt) {
            this.fileNames = fileNames;
            this.mFormEntryPrompt = prompt;
            this.retryCallback = this;
            this.cancelCallback = new Runnable() {
                @Override
                public void run() {
                    PrintCallback.this.printNext();
                }
            };
        }

        /** Zebra jobs reach the printer over Bluetooth when the printer settings say so. */
        public boolean usesBluetooth() {
            return PrinterPreferences.isBluetooth(FormEntryTabletActivity.this);
        }

        /** This job is over (printed, cancelled or given up): the next queued job starts. */
        public void printNext() {
            Log.i(logTag, "printNext after " + toString());
            FormEntryTabletActivity.this.printJobFinished();
        }

        @Override
        public void run() {
            Log.i(logTag, "run print for ref:" + toString());
            ZebraSettingsDialog mPrintStatusCallback = new ZebraSettingsDialog(FormEntryTabletActivity.this);
            Connection connection = null;
            boolean isBluetooth = PrinterPreferences.isBluetooth(FormEntryTabletActivity.this);
            int copies = 0 ;
            // Set once every copy was sent; the cleanup in finally only runs for a failed attempt
            boolean printed = false;
            try {
                for (String filePath : fileNames) {
                    Log.i(logTag, "exportZebra Start fileNames " + filePath);
                }
                // Looper.prepare throws if this thread already has a looper, so each run needs a
                // fresh thread. The looper is later run with Looper.loop so this thread can serve
                // the retry and cancel dialog callbacks.
                Looper.prepare();

                // Stops the timer that the previous run stored through setElapseTime. The log then
                // shows the gap between jobs.
                ElapseTime time = elapseTime;
                if (time != null) {
                    time.end();
                }

                if (isBluetooth) {
                    connection = new BluetoothConnection(PrinterPreferences.getBluetoothAddress(FormEntryTabletActivity.this));
                }
                else {
                    // A non-numeric port throws NumberFormatException, which is handled below with
                    // the retry and cancel dialog.
                    int tcpPort = Integer.parseInt(PrinterPreferences.getPort(FormEntryTabletActivity.this));
                    String tcpAddress = PrinterPreferences.getIpAddress(FormEntryTabletActivity.this);
                    connection = new TcpConnection(tcpAddress, tcpPort);
                }


                connection.open();

                String deviceName = SGD.GET("device.product_name", connection);
                Log.i(logTag, "exportZebra device.product_name: " + deviceName);
                Log.i(logTag,"exportZebra connection "+connection+", fileNames.size():"+fileNames.size());
                FormEntryModel fem = FormEntryTabletActivity.getFormModel(FormEntryTabletActivity.this);

                FormEntryPrompt prompt = fem.getQuestionPrompt(this.mFormEntryPrompt.getIndex());
                String zebraType = prompt.mTreeElement.getPrintType();
                String paperLength = prompt.mTreeElement.getPaperLength();

                // An empty paper length falls back to the default width for the print type.
                // Otherwise the paper length is used.
                int WIDTH = "".equals(paperLength) ?
                        AnswerProvider.getPrinterWidth(zebraType) : AnswerProvider.getPaperLength(paperLength);
                int DELTA_X = AnswerProvider.getPrinterMargin(zebraType);
                GraphicsUtil printer = ZebraPrinterFactory.getInstance(connection);

                String calibratePaperSize = SGD.GET("media.dynamic_length_calibration", connection);
                String lang = SGD.GET("device.languages", connection);

                String goodMediaType = prompt.getPrintMediaType();
                String goodSenseMode = prompt.getPrintPaperStyle();

                String widthValue = SGD.GET("ezpl.print_width", connection);
                String heightValue = SGD.GET("zpl.label_length", connection);
                String mediaType = SGD.GET("ezpl.media_type", connection);

                String actualMediaType = SGD.GET("media.type", connection);
                String actualSenseMode = SGD.GET("media.sense_mode", connection);
                String actualPrintMode = SGD.GET("media.printmode", connection);
                String actualDisplayOrientation = SGD.GET("display.orientation", connection);
                Log.i(logTag,
                        "exportZebra Before"+ " " + zebraType +
                                ", print_width " + widthValue +
                                ", media.type: " + actualMediaType +
                                ", media.sense_mode: " + actualSenseMode +
                                ", media.printmode: " + actualPrintMode +
                                ", mediaType:" + mediaType +
                                ", label_length: " + heightValue +
                                ", display.orientation: " + actualDisplayOrientation +
                                ", paddingLeft:" + DELTA_X +
                                ", lang:" + lang+
                                ", media.dynamic_length_calibration:" + calibratePaperSize
                );
                // Set only when a setting was changed and the printer reported the new value back.
                // A rejected SET leaves it false.
                boolean bChanged = false;

                if (!"zpl".equals(lang)) {
                    SGD.SET("device.languages", "zpl", connection);
                    lang = SGD.GET("device.languages", connection);
                    if ("zpl".equals(lang)) bChanged = true;
                }

                if (!goodMediaType.equals(actualMediaType)) {
                    SGD.SET("media.type", goodMediaType, connection);
                    actualMediaType = SGD.GET("media.type", connection);
                    if (goodMediaType.equals(actualMediaType)) bChanged = true;
                }

                if (!goodSenseMode.equals(actualSenseMode)) {
                    SGD.SET("media.sense_mode", goodSenseMode, connection);
                    actualSenseMode = SGD.GET("media.sense_mode", connection);
                    if (goodSenseMode.equals(actualSenseMode)) bChanged = true;
                }

                if (!"tear off".equals(actualPrintMode)) {
                    SGD.SET("media.printmode", "tear off", connection);
                    actualPrintMode = SGD.GET("media.printmode", connection);
                    if ("tear off".equals(actualPrintMode)) bChanged = true;
                }

                if (!"normal".equals(actualDisplayOrientation)) {
                    SGD.SET("display.orientation", "normal", connection);
                    actualDisplayOrientation = SGD.GET("display.orientation", connection);
                    if ("normal".equals(actualDisplayOrientation)) bChanged = true;
                }

                // ZPL calibrate (~JC) and save settings (^JUS). Only sent when a setting really
                // changed, so an already-configured printer is not recalibrated on every job.
                if (bChanged) {
                    String cpclConfigLabel = "~JC^XA^JUS^XZ";
                    connection.write(cpclConfigLabel.getBytes());
                }

                // Read again after the save so the "After" log shows what the printer actually
                // holds.
                actualSenseMode = SGD.GET("media.sense_mode", connection);
                actualMediaType = SGD.GET("media.type", connection);
                actualPrintMode = SGD.GET("media.printmode", connection);
                actualDisplayOrientation = SGD.GET("display.orientation", connection);

                Log.i(logTag,
                        "exportZebra After"+ " " + zebraType +
                                ", print_width " + widthValue +
                                ", media.type: " + actualMediaType +
                                ", media.sense_mode: " + actualSenseMode +
                                ", media.printmode :" + actualPrintMode +
                                ", display.orientation: " + actualDisplayOrientation +
                                ", lang:" + lang +
                                ", bChanged " + bChanged
                );


                // With zero copies nothing is printed, but the run still counts as printed and
                // moves on to the next job.
                copies = prompt.getPrintNumOfCopy();
                for (int i = 0; i < copies; i++) {
                    for (String filePath : fileNames) {
                        Log.i(logTag,"exportZebra fileNames "+filePath);
                        // Null paths and bitmaps that fail to load are skipped without any error.
                        if (filePath != null) {
                            Bitmap imageBmp = AppUtils.getInstance().loadBitmapFromFile(filePath);

                            if (imageBmp != null) {
                                if (prompt.getTreeElement().isZebraPrinterPNG()) {
                                    // widthValue holds the print width read back after the
                                    // previous image, not only the initial value. A later image is
                                    // compared against whatever width was last set. A non-numeric
                                    // value lands in the NumberFormatException handler, which logs
                                    // it as an invalid port.
                                    int printWidth = Integer.parseInt(widthValue);
                                    if (printWidth < imageBmp.getWidth()) {
                                        int prevWidth = imageBmp.getWidth();

                                        ImageUtils.BitmapInfo
                                                bmpInfo = new ImageUtils.BitmapInfo(imageBmp);
                                        Bitmap scaledBmp = ImageUtils.createScaleBitmap(bmpInfo, printWidth, 0);
                                        // scaleBitmap may return the same bitmap. Recycling it in
                                        // that case would free the image that is about to be
                                        // printed.
                                        if (imageBmp != scaledBmp) {
                                            imageBmp.recycle();
                                            imageBmp = scaledBmp;
                                        }
                                        Log.i(logTag, "exportZebra scale width PNG file: " + prevWidth + " -->" + imageBmp.getWidth());
                                    }
                                }

                                // On these models with label media, zpl.label_length is left as
                                // the printer has it.
                                boolean skipLabelLen = ("ZQ630".equals(deviceName) || "ZQ521".equals(deviceName) || "ZD420".equals(deviceName))
                                        && "label".equals(actualMediaType);

                                // Horizontal print swaps the axes: the image height becomes the
                                // print width and WIDTH becomes the label length. The image is not
                                // rotated.
                                if (prompt.mTreeElement.isHorizontalPrint()) {
                                    int imgHeight = imageBmp.getHeight();
                                    SGD.SET("ezpl.print_width", imgHeight, connection);
                                    if(skipLabelLen) {
                                        Log.i(logTag,"exportZebra not set label length due to ZQ630/ZQ521/ZD420 (1)");
                                    }
                                    else {
                                        SGD.SET("zpl.label_length", String.valueOf(WIDTH), connection);
                                    }
                                    Log.i(logTag,"exportZebra not rotate and swap width and length");
                                }
                                else {
                                    SGD.SET("ezpl.print_width", String.valueOf(WIDTH), connection);
                                    if(skipLabelLen) {
                                        Log.i(logTag,"exportZebra not set label length due to ZQ630/ZQ521/ZD420 (2)");
                                    }
                                    else {
                                        SGD.SET("zpl.label_length", imageBmp.getHeight(), connection);
                                    }
                                    if (prompt.mTreeElement.isInvertedPrint()) {
                                        Log.i(logTag, "exportZebra not rotate");
                                    }
                                    else {
                                        // Portrait images are turned 180 degrees unless inverted
                                        // printing is requested. A null result keeps the unrotated
                                        // image.
                                        int rotateAngle = 180;
                                        Bitmap rotatedImgBmp = org.raltalor.collect.android.widgets.ImageWidget.rotateBitmap(imageBmp, rotateAngle);
                                        Log.i(logTag, "exportZebra rotatedBmp " + rotatedImgBmp+", rotateAngle:"+rotateAngle);
                                        if (rotatedImgBmp != null) {
                                            imageBmp.recycle();
                                            imageBmp = rotatedImgBmp;
                                        }
                                    }
                                }

                                heightValue = SGD.GET("zpl.label_length", connection);
                                widthValue = SGD.GET("ezpl.print_width", connection);
                                Log.i(logTag,
                                        "exportZebra Printing " + zebraType +
                                                ", print_width " + widthValue +
                                                ", label_length " + heightValue
                                );
                                // DELTA_X shifts the image right by the printer type's margin.
                                printer.printImage(new ZebraImageAndroid(imageBmp), DELTA_X, 0, imageBmp.getWidth(), imageBmp.getHeight(), false);
                                // Each copy loads the bitmap again from disk, so it is freed right
                                // after printing.
                                imageBmp.recycle();
                            }
                        }
                    }
                }

                printed = true;

            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.e(logTag, "exportZebra port invalid: " + PrinterPreferences.getPort(FormEntryTabletActivity.this));
                mPrintStatusCallback.showError(e.getMessage(), retryCallback, cancelCallback);
            } catch (ConnectionException e) {
                e.printStackTrace();
                mPrintStatusCallback.showError(e.getMessage(), retryCallback, cancelCallback);
            } catch (ZebraPrinterLanguageUnknownException e) {
                e.printStackTrace();
                mPrintStatusCallback.showError(e.getMessage(), retryCallback, cancelCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Failure path: close the connection, start the timer for the next job, then run
                // the looper for the error dialog. The success path below does the same closing
                // itself.
                if (!printed) {
                    if (connection != null) {
                        try {
                            Thread.sleep(DELAY_TO_CLOSE);
                            connection.close();
                            FormEntryTabletActivity.setElapseTime(FormEntryTabletActivity.this, (new ElapseTime("PrintCallback")));
                            Thread.sleep(DELAY_TO_NEXT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    for (String filePath : fileNames) {
                        android.device.StringHelpers.logDebug("exportZebra Failed -> Retry/Cancel fileNames ", filePath, logTag);
                    }

                    Looper.loop();
                    Looper.myLooper().quit();
                }
            }

            // After a failure, stop here so the connection is not closed twice and printNext is
            // not called.
            if (!printed) {
                return;
            }

            try {
                // Together these waits pause 5.5 seconds between finishing this job and starting
                // the next one.
                Thread.sleep(DELAY_TO_CLOSE);
                connection.close();
                FormEntryTabletActivity.setElapseTime(FormEntryTabletActivity.this, (new ElapseTime("PrintCallback")));
                Thread.sleep(DELAY_TO_NEXT);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Only reached once every copy of every file has been sent.
            printNext();

            Looper.loop();
            Looper.myLooper().quit();
        }

        @Override
        public String toString() {
            // Falls back to the default Object string when the prompt or its reference holder is
            // null. Otherwise it identifies the run by form reference and id in the logs.
            String base = super.toString();
            org.elrovex.form.api.FormEntryCaption prompt = this.mFormEntryPrompt;
            if (prompt != null && prompt.index != null) {
                base = logTag + ":" + this.mFormEntryPrompt.index.getReference() + "," + id;
            }
            return base;
        }
    }
    public int currentMode;

    /**
     * Sends every ZPL file, once per requested copy, over Bluetooth or TCP according to the
     * printer preferences, then hands over to the next queued print job.
     */
    public class PrintZebraZPLCallback extends PrintCallback {
        private final String logTag;

        public PrintZebraZPLCallback(Vector<String> fileNames, FormEntryPrompt mFormEntryPrompt) {
            super(fileNames, mFormEntryPrompt);
            this.logTag = PrintZebraZPLCallback.class.getSimpleName();
        }

        @Override
        public void run() {
            FormEntryTabletActivity activity = FormEntryTabletActivity.this;
            ZebraSettingsDialog zebraSettings = new ZebraSettingsDialog(FormEntryTabletActivity.this);
            boolean isBluetooth = PrinterPreferences.isBluetooth(activity);
            Connection connection = null;
            // the next job is only started after every copy was sent
            boolean completed = false;
            try {
                // This thread gets its own Looper so error dialogs and callbacks can run on it;
                // the finally block blocks in Looper.loop() until that looper is quit.
                Looper.prepare();
                // elapseTime was restarted when the previous job closed its connection, so this
                // logs the gap between jobs.
                if (FormEntryTabletActivity.this.elapseTime != null) {
                    FormEntryTabletActivity.this.elapseTime.end();
                }
                if (isBluetooth) {
                    connection = new BluetoothConnection(PrinterPreferences.getBluetoothAddress(activity));
                } else {
                    // A port that is not a number throws NumberFormatException here, which is
                    // reported through the settings dialog with retry and cancel.
                    connection = new TcpConnection(PrinterPreferences.getIpAddress(activity), Integer.parseInt(PrinterPreferences.getPort(activity)));
                }
                connection.open();
                Log.i(this.logTag, "ZPL device.product_name: " + SGD.GET("device.product_name", connection));
                String configuration = SGD.GET("allcv", connection);
                int i = 0;
                // The printer configuration is only logged, one line per entry; nothing below
                // depends on it.
                for (String line : configuration.split(System.getProperty("line.separator"))) {
                    Log.i(this.logTag, "ZPL " + line);
                }
                Log.i(this.logTag, "ZPL connection " + connection);
                int printCopyCount = FormEntryTabletActivity.this.currentPrompt.getPrintNumOfCopy();
                // Each copy sends all files in order, so 2 copies of files A and B send A, B, A,
                // B.
                while (i < printCopyCount) {
                    Iterator<String> it2 = this.fileNames.iterator();
                    while (it2.hasNext()) {
                        String fileName = it2.next();
                        Log.i(this.logTag, "ZPL fileName: " + fileName);
                        String sCurrentLine;
                        StringBuilder builder = new StringBuilder();
                        try {
                            FileReader fileReader = new FileReader(fileName);
                            BufferedReader bufferedReader = new BufferedReader(fileReader);
                            while (true) {
                                sCurrentLine = bufferedReader.readLine();
                                if (sCurrentLine == null) {
                                    break;
                                }
                                // readLine drops line terminators and nothing is added back, so a
                                // file holding "^XA" and "^FO10,10" on two lines is sent as
                                // "^XA^FO10,10".
                                builder.append(sCurrentLine);
                            }
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        sCurrentLine = builder.toString();
                        // Empty or whitespace-only files are skipped. A file that fails to read is
                        // sent with whatever was read before the failure.
                        if (!StringUtils.isNullOrEmpty(sCurrentLine)) {
                            connection.write(sCurrentLine.getBytes());
                            Log.i(this.logTag, "ZPL write:" + sCurrentLine.substring(0, Math.min(100, sCurrentLine.length())) + "...more.");
                        }
                    }
                    i++;
                }
                completed = true;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                Log.e(this.logTag, "ZPL port invalid: " + PrinterPreferences.getPort(activity));
                zebraSettings.showError(nfe.getMessage(), this.retryCallback, this.cancelCallback);
            } catch (ConnectionException ce) {
                ce.printStackTrace();
                zebraSettings.showError(ce.getMessage(), this.retryCallback, this.cancelCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (connection != null) {
                    try {
                        // These delays run after success and after failure alike. The next job
                        // cannot start until both DELAY_TO_CLOSE and DELAY_TO_NEXT have passed.
                        Thread.sleep(this.DELAY_TO_CLOSE);
                        connection.close();
                        // The timer restarts here so that the next run() measures from this
                        // connection's close.
                        elapseTime = new ElapseTime("PrintCallback");
                        Thread.sleep(this.DELAY_TO_NEXT);
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
                if (completed) {
                    printNext();
                }
                Looper.loop();
                Looper.myLooper().quit();
            }
        }
    }


    /**
     * Prints image files on a Brother printer. Building one replaces the activity-wide msgDialog
     * and basePrint, so only the most recently built Brother callback owns them.
     */
    public class PrintBrotherCallback extends PrintCallback {
        /** Brother label printers are reached over Bluetooth. */
        @Override
        public boolean usesBluetooth() {
            return true;
        }

        public PrintBrotherCallback(Vector<String> fileNames, FormEntryPrompt mFormEntryPrompt) {
            super(fileNames, mFormEntryPrompt);
            msgDialog = new MsgDialog(FormEntryTabletActivity.this);
            MsgHandle handle = new MsgHandle(FormEntryTabletActivity.this, msgDialog);
            basePrint = new ImagePrint(FormEntryTabletActivity.this, handle, msgDialog);
            String binFile = getBinFile(mFormEntryPrompt);
            ((ImagePrint) basePrint).setBinFile(binFile);
            // Cancel, and also completion through the dialog, advance the print queue.
            this.cancelCallback = new Runnable() {
                @Override
                public void run() {
                    Log.i("FormEntryTabletActivity", "PrintBrotherCallback cancel " + PrintBrotherCallback.this);
                    PrintBrotherCallback.this.printNext();
                }
            };
            // Retry runs the same callback again with the same files and prompt.
            this.retryCallback = new Runnable() {
                @Override
                public void run() {
                    Log.i("FormEntryTabletActivity", "PrintBrotherCallback retry " + PrintBrotherCallback.this);
                    PrintBrotherCallback.this.run();
                }
            };
        }

        @Override
        public void run() {
            try {
                // The file list is copied so the printer gets its own list, separate from the
                // callback's Vector.
                ArrayList vector = new ArrayList(this.fileNames);
                BluetoothAdapter adapter = enableBluetooth();
                basePrint.setBluetoothAdapter(adapter);
                ((ImagePrint) basePrint).setNumberOfCopies(mFormEntryModel.getQuestionPrompt(currentPrompt.index).getPrintNumOfCopy());
                ((ImagePrint) basePrint).setFiles(vector);
                basePrint.print();
                // The completion callbacks are attached after print() is called, and they are
                // attached on every run, including retries.
                msgDialog.setCompletedCallback(cancelCallback, retryCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Reads the template list from a Brother printer and looks for the prompt's template. If it is
     * not found, it queues a template transfer. In both cases it then queues a print that fills
     * the template fields from form data.
     */
    public class PrintBrotherGetTemplateCallback extends PrintCallback {
        /** Brother label printers are reached over Bluetooth. */
        @Override
        public boolean usesBluetooth() {
            return true;
        }

        final TemplateRemove.TemplateRemoveListener listener;
        MsgDialog mDialog;
        MsgHandle mHandle;
        TemplateRemove myPrint;
        final Handler handler;

        public PrintBrotherGetTemplateCallback(FormEntryPrompt mFormEntryPrompt) {
            super(new Vector<String>(), mFormEntryPrompt);
            // Handler() binds to the Looper of the thread that builds this callback. finish()
            // posts onto that Looper, so the template handling runs there and not on the printer
            // SDK's thread.
            this.handler = new Handler();
            this.listener = new TemplateRemove.TemplateRemoveListener() {
                @Override
                public void finish(final PrinterStatus status, final List<TemplateInfo> tmplList) {
                    PrintBrotherGetTemplateCallback.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("FormEntryTabletActivity", "PrintBrotherGetTemplateCallback finish errorCode:" + status.errorCode + ", tmplList " + tmplList + ", printerModel:" + PrintBrotherGetTemplateCallback.this.myPrint.getPrinterInfo().printerModel);
                            String getTemplateFileName = PrintBrotherGetTemplateCallback.this.mFormEntryPrompt.getTemplateFileName();
                            // The prompt's template string is '|'-separated, with KEY,
                            // DOWNLOAD_LINK and FIELDS taken by the ordinals of
                            // FormEntryPrompt.PTouchTemplate.
                            String getTemplateKey = PrintBrotherGetTemplateCallback.this.mFormEntryPrompt.getPTouchSettingFile().split("\\|")[FormEntryPrompt.PTouchTemplate.KEY.ordinal()];
                            Log.d("d", "getTemplateKey:" + getTemplateKey);
                            boolean foundTemplateDefined = false;
                            // ERROR_TEMPLATE_NOT_EXIST is handled like success. An empty or null
                            // list just means no match, which leads to a transfer.
                            if (status.errorCode == PrinterInfo.ErrorCode.ERROR_NONE || status.errorCode == PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST) {
                                if (!(tmplList == null || tmplList.size() <= 0)) {
                                    Iterator<TemplateInfo> it = tmplList.iterator();
                                    while (true) {
                                        if (!it.hasNext()) {
                                            break;
                                        }
                                        TemplateInfo info = it.next();
                                        Log.i("FormEntryTabletActivity", "PrintBrotherGetTemplateCallback " + info.key + ", " + info.fileName + ", " + info.checksum + ", " + info.modifiedDate);
                                        // When a key is given, only the key is compared. The file
                                        // name is tried only when the key is blank, and a
                                        // file-name match takes the key from the printer.
                                        if (!StringUtils.isNullOrEmpty(getTemplateKey)) {
                                            if (String.valueOf(info.key).equals(getTemplateKey)) {
                                                foundTemplateDefined = true;
                                                Log.i("FormEntryTabletActivity", "PrintBrotherGetTemplateCallback found key: " + info.key + ", " + info.fileName);
                                                break;
                                            }
                                        } else if (!StringUtils.isNullOrEmpty(getTemplateFileName) && String.valueOf(info.fileName).equals(getTemplateFileName)) {
                                            foundTemplateDefined = true;
                                            getTemplateKey = String.valueOf(info.key);
                                            StringBuilder builder = new StringBuilder("PrintBrotherGetTemplateCallback found fileName: ").append(info.fileName).append(", ");
                                            Log.i("FormEntryTabletActivity", builder.append(info.key).toString());
                                            break;
                                        }
                                    }
                                }
                                if (!foundTemplateDefined) {
                                    // the template is not on the printer yet, so it is transferred first
                                    FormEntryTabletActivity activity = FormEntryTabletActivity.this;
                                    FormEntryPrompt prompt = PrintBrotherGetTemplateCallback.this.mFormEntryPrompt;
                                    String link = prompt.getPTouchSettingFile().split("\\|")[FormEntryPrompt.PTouchTemplate.DOWNLOAD_LINK.ordinal()];
                                    Log.i("FormEntryTabletActivity", "getBrotherTemplateFile link:" + link);
                                    String fileKey = AppUtils.md5Hash(link);
                                    SharedPreferences preferences = activity.getSharedPreferences("PrinterSettingFilePref", Context.MODE_PRIVATE);
                                    // The local template path is the templates directory plus the
                                    // file name stored under fileKey. With nothing stored, it is
                                    // just the directory.
                                    String templateFile = new StringBuilder()
                                            .append(StoragePaths.binDir)
                                            .append(preferences.contains(fileKey) ? preferences.getString(fileKey, "") : "")
                                            .toString();
                                    if (!new File(templateFile).exists()) {
                                        try {
                                            String directory = StoragePaths.binDir;
                                            org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(directory);
                                            // The download target is named fileKey plus the link's
                                            // extension from its last '.', for example key "k1"
                                            // and link ".../label.lbx" give "k1.lbx". A link
                                            // without a '.' throws here and is only logged.
                                            String filePath = new StringBuilder()
                                                    .append(directory)
                                                    .append(fileKey)
                                                    .append(link.substring(link.lastIndexOf(".")))
                                                    .toString();
                                            if (AppUtils.instance.downloadFileToTemp(link, filePath, null, 60000)) {
                                                AppUtils.setPrinterSettingFile(activity, filePath, fileKey);
                                                Log.i("FormEntryTabletActivity", "getBrotherTemplateFile link successfully: " + filePath);
                                            } else {
                                                Log.e("FormEntryTabletActivity", "getBrotherTemplateFile link failed");
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    Log.i("FormEntryTabletActivity", "getBrotherTemplateFile file: " + templateFile);
                                    PrintBrotherGetTemplateCallback tgtCb = PrintBrotherGetTemplateCallback.this;
                                    PrintBrotherTransferTemplateCallback transferCallback = activity.new PrintBrotherTransferTemplateCallback(templateFile, tgtCb.mFormEntryPrompt);
                                    // The transfer is queued before the fill job below, so the
                                    // template reaches the printer before it is used.
                                    FormEntryTabletActivity.this.processPrint(transferCallback);
                                }
                                FormEntryTabletActivity activity = FormEntryTabletActivity.this;
                                FormEntryPrompt prompt = PrintBrotherGetTemplateCallback.this.mFormEntryPrompt;
                                Log.i("FormEntryTabletActivity", "fillBrotherTemplateFields key: " + getTemplateKey);
                                List<Map<String, Object>> printData = new ArrayList<>();
                                prompt.getTemplateFileName();
                                List<Map<String, Object>> fieldData = new ArrayList<>();
                                String tmpStr2 = prompt.getPTouchSettingFile();
                                String[] fields = tmpStr2.split("\\|");
                                int index = FormEntryPrompt.PTouchTemplate.FIELDS.ordinal();
                                String text = "";
                                String objectName = "";
                                int over = 0;
                                // the fields come in groups of three entries
                                while (index < fields.length) {
                                    String item = fields[index];
                                    if (over == 0) {
                                        text = item;
                                        over++;
                                    } else if (over == 1) {
                                        objectName = item;
                                        over++;
                                    } else if (over == 2) {
                                        // Each group of three entries, text, objectName and index,
                                        // becomes one field map. For example "/data/name|true()|1"
                                        // gives Text "/data/name" and Index "1". A trailing group
                                        // with fewer than three entries is dropped.
                                        over = 0;
                                        Map<String, Object> map = new HashMap();
                                        map.put("Type", Integer.valueOf(10024));
                                        if ("true()".equals(objectName)) {
                                            map.put("Index", item);
                                        } else {
                                            map.put("Index", item);
                                        }
                                        map.put("Text", text);
                                        Log.d("d", "getTemplateFields objectName:" + item + " = " + text);
                                        fieldData.add(map);
                                    }
                                    index++;
                                }
                                Log.d("d", "getTemplateFields listItems.size:" + fieldData.size());
                                // printData always starts with a 10020 entry that holds the key,
                                // then has one 10024 entry per field, and ends with a 10021 entry.
                                Map<String, Object> templateMap = new HashMap();
                                templateMap.put("Type", Integer.valueOf(10020));
                                templateMap.put("key", getTemplateKey);
                                printData.add(templateMap);
                                for (Map<String, Object> map2 : fieldData) {
                                    // The field map is cloned so that filling in the value leaves
                                    // fieldData unchanged.
                                    Map<String, Object> cloneMap = (Map) ((HashMap) map2).clone();
                                    String dataName = (String) cloneMap.get("Text");
                                    String dataValue = "";
                                    try {
                                        // Text holds an XPath. Only a plain path is resolved,
                                        // relative to the current prompt's reference. Any other
                                        // expression, or a syntax error, prints an empty value.
                                        XPathConditional expr = new XPathConditional(dataName);
                                        if (expr.getExpr() instanceof XPathPathExpr) {
                                            TreeReference dataRef = ((XPathPathExpr) expr.getExpr()).getReference().contextualize(prompt.index.getReference());
                                            FormEntryPrompt fep = AppUtils.instance.getFormEntryPromptByTreeElement(FormEntryActivity.mFormEntryController, activity.mFormEntryModel.formDef.getInstance().resolveReference(dataRef));
                                            // The value printed is the first text that a question
                                            // view built for the referenced node shows.
                                            QuestionView questionView = new QuestionView(activity, fep, activity.instancePath, activity.questionViewChangeListener);
                                            dataValue = AnswerProvider.findFirstText(questionView);
                                        } else {
                                            Log.i("FormEntryTabletActivity", "fillBrotherTemplateFields dataName is not XPathPathExpr: " + dataName);
                                            dataValue = "";
                                        }
                                    } catch (XPathSyntaxException parseErr) {
                                        parseErr.printStackTrace();
                                        dataValue = "";
                                    }
                                    Log.i("FormEntryTabletActivity", "fillBrotherTemplateFields " + dataName + "=" + dataValue);
                                    if (dataValue instanceof String) {
                                        cloneMap.put("Text", dataValue);
                                    } else {
                                        cloneMap.put("Text", "");
                                    }
                                    printData.add(cloneMap);
                                }
                                Map<String, Object> overMap = new HashMap();
                                overMap.put("Type", Integer.valueOf(10021));
                                printData.add(overMap);
                                PrintBrotherTemplateCallback templateCallback = activity.new PrintBrotherTemplateCallback(printData, PrintBrotherGetTemplateCallback.this.mFormEntryPrompt);
                                // This fill job is queued whether or not a transfer was queued
                                // above.
                                FormEntryTabletActivity.this.processPrint(templateCallback);
                            } else {
                                Log.i("FormEntryTabletActivity", "PrintBrotherGetTemplateCallback exit due to error: " + status.errorCode);
                            }
                        }
                    });
                }
            };
            this.mFormEntryPrompt = mFormEntryPrompt;
            // create a new print object
            this.mDialog = new MsgDialog(FormEntryTabletActivity.this);
            this.mHandle = new MsgHandle(FormEntryTabletActivity.this, this.mDialog);
            this.myPrint = new TemplateRemove(FormEntryTabletActivity.this, this.mHandle, this.mDialog);

            // Runs when the dialog reports completion or cancel, and moves the print queue on.
            this.cancelCallback = new Runnable() {
                @Override
                public void run() {
                    Log.i("FormEntryTabletActivity", "PrintBrotherGetTemplateCallback completed " + PrintBrotherGetTemplateCallback.this + ", result:" + PrintBrotherGetTemplateCallback.this.myPrint.getPrintResult().errorCode);
                    PrintBrotherGetTemplateCallback.this.printNext();
                }
            };
            this.retryCallback = new Runnable() {
                @Override
                public void run() {
                    Log.i("FormEntryTabletActivity", "PrintBrotherGetTemplateCallback retry " + PrintBrotherGetTemplateCallback.this);
                    PrintBrotherGetTemplateCallback.this.run();
                }
            };
        }

        @Override
        public void run() {
            try {
                // The dialog callbacks are attached after the template list is requested. Retry
                // repeats the whole lookup.
                this.myPrint.setBluetoothAdapter(enableBluetooth());
                this.myPrint.getTemplateList(this.listener);
                this.mDialog.setPrintTask(this.myPrint);
                this.mDialog.setCompletedCallback(this.cancelCallback, this.retryCallback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
	public static final int LOG_MARKER = 0;

	/**
	 * Prints each decoded image file in turn on the Senraise printer, repeating the full file list
	 * once per requested copy.
	 */
	public class PrintSenraiseCallback extends PrintCallback {

		/** The built-in printer needs no Bluetooth. */
		@Override
		public boolean usesBluetooth() {
			return false;
		}

		public PrintSenraiseCallback(Vector<String> files,
				FormEntryPrompt mPrompt) {
			super(files, mPrompt);
			
			cancelCallback = new Runnable(){
				@Override
				public void run() {
					int logMarker = FormEntryTabletActivity.LOG_MARKER;
					Log.i("FormEntryTabletActivity", "PrintSenraiseCallback cancel "+ PrintSenraiseCallback.this);
					printNext();
				}
			};
			
			this.retryCallback = new Runnable(){

				@Override
				public void run() {
					int logMarker = FormEntryTabletActivity.LOG_MARKER;
					Log.i("FormEntryTabletActivity", "PrintSenraiseCallback retry "+ PrintSenraiseCallback.this);
					// Retry reruns the whole job from the first copy, so pages printed before the
					// failure print again.
					PrintSenraiseCallback.this.run();
				}
				
			};
		}

		@Override
		public void run() {

			ZebraSettingsDialog mDialog = new ZebraSettingsDialog(FormEntryTabletActivity.this);

			try
			{
				// A copy count of zero or less skips the loop and goes straight to the next job.
				int nCopy = mFormEntryPrompt.getPrintNumOfCopy();
				int logMarker = FormEntryTabletActivity.LOG_MARKER;
				Log.i("FormEntryTabletActivity", "export Senraise "+ this + ", numCopy: " + nCopy);
				for (int i = 0; i < nCopy; i++) {
					for (String s : fileNames) {
						int fileLogMarker = FormEntryTabletActivity.LOG_MARKER;
						Log.i("FormEntryTabletActivity", "export Senraise fileNames " + s);
						// Null file names are skipped without ending the job.
						if (s != null) {
							Bitmap bitmap = AppUtils.loadBitmapFromFile(s);
							
							Log.i("FormEntryTabletActivity", "export Senraise size:" + bitmap.getWidth() + " x " + bitmap.getHeight());

							if (mFormEntryPrompt.mTreeElement.isInvertedPrint()) {
								int rotateAngle = 180;
								Bitmap b = org.raltalor.collect.android.widgets.ImageWidget.rotateBitmap(bitmap, rotateAngle);
								Log.i("FormEntryTabletActivity", "export Senraise rotatedBmp " + b + ", rotateAngle:" + rotateAngle);
								if (b != null) {
									// The original is recycled only once the rotated copy exists;
									// if rotation returns null, the unrotated bitmap is printed.
									bitmap.recycle();
									bitmap = b;
								}
							}
							SrPrinter.getInstance(getApplicationContext())
									.printBitmap(bitmap);
							// Feeds three lines after each image so consecutive prints are
							// separated on the paper.
							SrPrinter.getInstance(getApplicationContext())
									.nextLine(3);
						}
					}
				}
				// Only reached when every copy printed; on an exception the error dialog's retry
				// or cancel decides what runs next.
				printNext();
			}
			catch(Exception e){
				e.printStackTrace();
				mDialog.showError(e.getMessage(),retryCallback, cancelCallback);
			}
			
		}
		
	}

	

	public class PrintBrotherTemplateCallback extends PrintCallback{
        /** Brother label printers are reached over Bluetooth. */
        @Override
        public boolean usesBluetooth() {
            return true;
        }


		TemplatePrint myPrint;

		MsgHandle mHandle;
		MsgDialog mDialog = new MsgDialog(FormEntryTabletActivity.this);

		List<Map<String, Object>> listItems;

		public PrintBrotherTemplateCallback(
				List<Map<String, Object>> listItems, FormEntryPrompt mPrompt) {
			// This job carries its data in listItems, so the file list stays empty.
			super(new Vector<String>(), mPrompt);
			this.mHandle = new MsgHandle(FormEntryTabletActivity.this,
					this.mDialog);
			this.myPrint = new TemplatePrint(FormEntryTabletActivity.this, this.mHandle, this.mDialog);
			this.listItems = listItems;
			
			// Also serves as the completion handler given to the dialog, so the queue advances
			// whatever the print result.
			cancelCallback = new Runnable(){
				@Override
				public void run() {
					int logMarker = FormEntryTabletActivity.LOG_MARKER;
					Log.i("FormEntryTabletActivity", "PrintBrotherTemplateCallback completed "+ PrintBrotherTemplateCallback.this 
									+ ", result:"
									+ myPrint.getPrintResult().errorCode);
					printNext();
				}
			};
			
			this.retryCallback = new Runnable(){

				@Override
				public void run() {
					int logMarker = FormEntryTabletActivity.LOG_MARKER;
					Log.i("FormEntryTabletActivity", "PrintBrotherTemplateCallback retry "+ PrintBrotherTemplateCallback.this);
					PrintBrotherTemplateCallback.this.run();
				}
				
			};
			
		}

		@Override
		public void run() {
			try{
				int logMarker = FormEntryTabletActivity.LOG_MARKER;
				BluetoothAdapter bluetoothAdapter = FormEntryTabletActivity.this.enableBluetooth();
				myPrint.setBluetoothAdapter(bluetoothAdapter);
				if(listItems.size() > 0)
				{
					myPrint.setEncoding("ENG");
					// The printer makes the copies itself, unlike the Senraise loop.
					myPrint.setNumberOfCopies(mFormEntryPrompt.getPrintNumOfCopy());
					myPrint.setPrintData(listItems);
					myPrint.print();
				}

				// Callbacks are registered even when the list is empty and nothing was sent to the
				// printer.
				mDialog.setCompletedCallback(cancelCallback, retryCallback);
			}
			catch(Exception e){
				// Exceptions here are only logged; no dialog is shown and printNext is not called.
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Sends one template file to a Brother printer over Bluetooth.
	 */
	public class PrintBrotherTransferTemplateCallback extends PrintCallback {
        /** Brother label printers are reached over Bluetooth. */
        @Override
        public boolean usesBluetooth() {
            return true;
        }

		MsgHandle mHandle;
		MsgDialog mDialog;
		TemplateTransfer myPrint;

		String mFile;
		public PrintBrotherTransferTemplateCallback(String file, FormEntryPrompt mPrompt) {
			super(new Vector<String>(), mPrompt);
			this.mFile = file;
			mDialog = new MsgDialog(FormEntryTabletActivity.this);
            // ツール・メッセージ・ダイアログ
            mHandle = new MsgHandle(FormEntryTabletActivity.this, mDialog);
			myPrint = new TemplateTransfer(FormEntryTabletActivity.this, mHandle,
					mDialog);
			
			cancelCallback = new Runnable(){

				@Override
				public void run() {
					int logMarker = FormEntryTabletActivity.LOG_MARKER;
					Log.i("FormEntryTabletActivity", "PrintBrotherTransferTemplateCallback completed "+ PrintBrotherTransferTemplateCallback.this + ", result:"
								+ myPrint.getPrintResult().errorCode);
					printNext();
				}
				
			};
			
			this.retryCallback = new Runnable(){

				@Override
				public void run() {
					int logMarker = FormEntryTabletActivity.LOG_MARKER;
					Log.i("FormEntryTabletActivity", "PrintBrotherTransferTemplateCallback retry "+ PrintBrotherTransferTemplateCallback.this);
					PrintBrotherTransferTemplateCallback.this.run();
				}
				
			};
			
		}
		@Override
		public void run() {
			try{
				int logMarker = FormEntryTabletActivity.LOG_MARKER;
				BluetoothAdapter bluetoothAdapter = FormEntryTabletActivity.this.enableBluetooth();
				myPrint.setBluetoothAdapter(bluetoothAdapter);
				myPrint.setFile(mFile);
				myPrint.transfer();
				// The dialog gets the task after transfer() starts, so it can read its result.
				mDialog.setPrintTask(myPrint);
				mDialog.setCompletedCallback(cancelCallback, retryCallback);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

    /**
     * B0 is decremented only while it is above 1 and C0 is non-empty, so this handler never takes it
     * below 1.
     */
    static class PreviousPageClickListener implements View.OnClickListener {
        final FormEntryTabletActivity activity;

        public PreviousPageClickListener(FormEntryTabletActivity activity) {
            this.activity = activity;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            if (this.activity.mCurrentPage > 1 && this.activity.pageIndexes.size() > 0) {
                this.activity.mCurrentPage--;
                this.activity.showPage(FormEntryActivity.AnimationType.LEFT, true);
            }
        }
    }

    static class ResumeFocusRunnable implements Runnable {
        final FormEntryTabletActivity activity;
    
        public ResumeFocusRunnable(final FormEntryTabletActivity activity) {
            this.activity = activity;
        }
    
        @Override
        public void run() {
            // Any exception is printed and no jump happens.
            try {
                final FormIndex currentFormIndex = this.activity.mFormEntryModel.currentIndex;
                // A question flagged to hide the keyboard gets the last jump flag false. Any other
                // question gets true.
                if (new FormEntryPrompt(this.activity.mFormEntryModel.formDef, currentFormIndex).mTreeElement.isHideKeyboard()) {
                    Log.i("FormEntryTabletActivity", "onResume request focus and HIDE keyboard");
                    this.activity.jumpToIndexWithFlag(currentFormIndex, 1000, false);
                }
                else {
                    this.activity.jumpToIndexWithFlag(currentFormIndex, 1000, true);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    static class HubTruckExitListener implements DialogInterface.OnClickListener
    { 
        final FormEntryTabletActivity owner;

        public HubTruckExitListener(FormEntryTabletActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int i) {
            switch (i) {
                // The temporary form is cleaned up before the activity finishes. BUTTON2 leaves the
                // form open.
                case DialogInterface.BUTTON1: // yes, exit
                    Log.i("FormEntryTabletActivity", "onClick hubtruck exit");
                    owner.cleanUpTempForm();
                    owner.finish();
                    break;
                case DialogInterface.BUTTON2: // no, stay
                    break;
            }
        }
    }

    /**
     * Only the positive button (which == -1, DialogInterface.BUTTON_POSITIVE) acts; every other button
     * just returns.
     */
    static class DeleteTempFormListener implements DialogInterface.OnClickListener {
        final FormEntryTabletActivity activity;

        public DeleteTempFormListener(FormEntryTabletActivity formEntryTabletActivity) {
            this.activity = formEntryTabletActivity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case -1:
                    // This runs before the lock check, so the temp form is cleaned up whether the
                    // activity finishes now or waits on the confirmation.
                    this.activity.cleanUpTempForm();
                    if (AppUtils.instance.isLockEncryptEnabled(this.activity.instancePath)) {
                        // Show the lock/encrypt delete confirmation
                        this.activity.lockEncryptDeleteDialog = new AlertDialog.Builder(this.activity).create();
                        this.activity.lockEncryptDeleteDialog.setTitle(this.activity.getString(R.string.lock_encrypt_delete_confirm_title));
                        this.activity.lockEncryptDeleteDialog.setMessage(this.activity.getString(R.string.lock_encrypt_delete_confirm));
                        DiscardFormListener listener = new DiscardFormListener(this.activity);
                        // The dialog is not cancelable, so only yes or no closes it; both buttons
                        // share one listener.
                        this.activity.lockEncryptDeleteDialog.setCancelable(false);
                        this.activity.lockEncryptDeleteDialog.setButton(this.activity.getString(R.string.yes), listener);
                        this.activity.lockEncryptDeleteDialog.setButton2(this.activity.getString(R.string.no), listener);
                        this.activity.lockEncryptDeleteDialog.show();
                        return;
                    } else {
                        this.activity.finish();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Captures the full widget view and saves it as a JPEG thumbnail named after the form file. If
     * either of the two checks below fails, nothing is written.
     */
    static class ThumbnailSaver implements Runnable {
        final FormEntryTabletActivity activity;

        public ThumbnailSaver(FormEntryTabletActivity activity) {
            this.activity = activity;
        }

        @Override // java.lang.Runnable
        public void run() {
            FileOutputStream fos;
            if (!org.raltalor.collect.android.utilities.FileUtils.isExternalStorageMounted()) {
                return;
            }
            if (!org.raltalor.collect.android.utilities.FileUtils.ensureDirectory(StoragePaths.thumbnailDir)) {
                return;
            }
            // This is the text between the last "/" and the last ".". For example,
            // "/sdcard/forms/Survey.xml" becomes "Survey".
            String formFileName = this.activity.formPath.substring(this.activity.formPath.lastIndexOf("/") + 1, this.activity.formPath.lastIndexOf("."));
            String thumbnailPath = android.device.StringHelpers.appendToString(new StringBuilder(), StoragePaths.thumbnailDir, formFileName, ".jpg");
            android.device.StringHelpers.logDebug("saveFormThumbnail thumbnail Path :", thumbnailPath, "FormEntryTabletActivity");
            try {
                View v = this.activity.findViewById(R.id.widget_full_view);
                Bitmap bmp = FormEntryTabletActivity.getScreenViewBitmap(this.activity, v);
                Log.i("FormEntryTabletActivity", "saveFormThumbnail bmp: " + bmp);
                // If no bitmap was captured, no file is created.
                if (bmp != null) {
                    FileOutputStream fos2 = new FileOutputStream(thumbnailPath);
                    int thumbnailWidth = this.activity.getResources().getInteger(R.integer.form_thumbnail_width);
                    int thumbnailHeight = this.activity.getResources().getInteger(R.integer.form_thumbnail_height);
                    Bitmap output = AppUtils.resizeBitmap(bmp, thumbnailWidth, thumbnailHeight);
                    fos = fos2;
                    // A quality of 100 is the highest JPEG quality. The size comes from the
                    // form_thumbnail_width and form_thumbnail_height resources.
                    output.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    output.recycle();
                    bmp.recycle();
                    fos.flush();
                    fos.close();
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory while capturing or scaling a large view is only logged.
                Log.i("FormEntryTabletActivity", "saveFormThumbnail OutOfMemoryError error :");
                e.printStackTrace();
            } catch (Exception e2) {
                Log.i("FormEntryTabletActivity", "saveFormThumbnail error :");
                e2.printStackTrace();
            }
        }
    }

    /**
     * This routes question-view events to the tablet activity. bEnable gates the focus and edit
     * handling, but not button clicks or checked changes.
     */
    static class QuestionViewChangeHandler implements OnQuestionViewChangeListener {

    	final FormEntryTabletActivity tabletActivity;
    	private boolean bEnable = true;

    	public QuestionViewChangeHandler(FormEntryTabletActivity formEntryActivity) {
    		tabletActivity = formEntryActivity;
    	}

    	@Override
    	public boolean onButtonClicked(QuestionView questionView) {
    		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("OnQuestionViewChangeListener onButtonClicked , questionView ref:")
    				.append(questionView.getFormIndex().getReference()).append(", index:").append(questionView.getFormIndex())
    				.append(", class:").append(questionView.getWidgetClass()).append(", mCurrentView: ")
    				.append(this.tabletActivity.mCurrentView).append(", mCurrentView != questionView: ")
    				.append(this.tabletActivity.mCurrentView != questionView).append(", mbSingleWidget: "),
    				this.tabletActivity.mbSingleWidget, "FormEntryTabletActivity");
    		boolean ret = false;

    		// In single-widget mode no switching happens and the method returns false.
    		if (!this.tabletActivity.mbSingleWidget) {
    			boolean changeWidget = false;
    			if (this.tabletActivity.mCurrentView != null && this.tabletActivity.mCurrentView != questionView) {
    				changeWidget = true;
    			}

    			// With no tracked view, the current view is recovered from the container using the
    			// model's current index. A score card found there always counts as a change, because
    			// it has no question view to compare.
    			if (this.tabletActivity.mCurrentView == null) {
    				// Resolve the view
    				doFormsLinearLayout wrapper = (doFormsLinearLayout) this.tabletActivity
    						.findViewById(R.id.inside_widget_container);
    				View view = this.tabletActivity.traverseQuestionWidget(wrapper, this.tabletActivity.mFormEntryModel.currentIndex);

    				if (view instanceof AnswerWidget) {
    					this.tabletActivity.mCurrentView = ((AnswerWidget) view).getQuesionView();
    					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("OnQuestionViewChangeListener onButtonClicked set mCurrentView:"),
    							this.tabletActivity.mCurrentView, "FormEntryTabletActivity");
    					if (questionView != this.tabletActivity.mCurrentView) {
    						changeWidget = true;
    					} else {
    						changeWidget = false;
    					}

    				} else if (view instanceof ScoreCardView) {
    					changeWidget = true;
    					Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onButtonClicked set bChangeWidget=" + changeWidget
    							+ " due to " + view);
    				}
    			}

    			// The switch happens only if the outgoing answer validates. If it fails, focus goes
    			// back to the current question and the method returns false.
    			if (changeWidget) {
    				ret = this.tabletActivity.validateCurrentAnswer();
    				if (ret) {
    					if (this.tabletActivity.mFormEntryModel.getElementType(this.tabletActivity.mFormEntryModel.currentIndex) == FormEntryController.EVENT_QUESTION) {
    						IAnswerData oldAns = this.tabletActivity.mFormEntryModel
    								.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentIndex).getAnswerValue();
    						// With no tracked view the current answer falls back to the stored one, so
    						// the comparison finds them equal and nothing is saved.
    						IAnswerData curAns = (this.tabletActivity.mCurrentView != null) ? ((QuestionView) this.tabletActivity.mCurrentView).getAnswer() : oldAns;
    						Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onButtonClicked oldAns:" + oldAns + ", curAns: " + curAns);
    						if (!FormEntryActivity.isValueEqual(oldAns, curAns, true)) {
    							this.tabletActivity.saveCurrentAnswer(false);
    							FormIndex ref = questionView.getFormIndex();
    							Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onButtonClicked ref:" + ref + ", questionView:" + questionView);
    							// This returns before the old view is removed, so mCurrentView and the
    							// controller index stay on the previous question.
    							if (ref == null) {
    								Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onButtonClicked index turns null END false");
    								return false;
    							}

    						}

    						// Refresh runs only when refresh-on-change is on and not suppressed. The
    						// index is evaluated first here, while onCheckedChanged only refreshes.
    						if (this.tabletActivity.mRefreshOnChange && !this.tabletActivity.saving) {
    							this.tabletActivity.evaluateIndex(this.tabletActivity.mFormEntryModel.currentIndex);
    							this.tabletActivity.refreshView();
    						}
    					}

    					// On Samsung devices the keyboard is hidden before the old view is removed.
    					if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
    						this.tabletActivity.clearFocusAndHideKeyboard(false, true);
    					}

    					// The steps run in this order: remove the old view, track the new one, move
    					// the controller to its index, then select it. selectQuestionView therefore
    					// sees the new current view.
    					this.tabletActivity.mWidgetContainer.removeView(this.tabletActivity.mCurrentView);
    					this.tabletActivity.mCurrentView = questionView;
    					FormIndex ref = questionView.getFormIndex();
    					FormEntryActivity.mFormEntryController.jumpToIndex(ref);

    					// These widget types get the keyboard hidden before the new question is
    					// selected.
    					if (changeWidget && (questionView.getWidgetClass() instanceof TableImageWidget
    							|| questionView.getWidgetClass() instanceof TabletSketchWidget
    							|| questionView.getWidgetClass() instanceof TabletSignatureWidget
    							|| questionView.getWidgetClass() instanceof NfcWidget
    							|| questionView.getWidgetClass() instanceof CounterWidget
    							|| questionView.getWidgetClass() instanceof TableDateTimeWidget
    							|| questionView.getWidgetClass() instanceof BarcodeWidget
    							|| questionView.getWidgetClass() instanceof ActionWidget
    							|| questionView.getWidgetClass() instanceof RetrieveWidget
    							|| questionView instanceof PODWidget)) {
    						this.tabletActivity.clearFocusAndHideKeyboard(true, true);
    					}
    					this.tabletActivity.changeSelectedWidget(questionView);
    				} else {
    					this.tabletActivity.jumpToIndexWithFlag(this.tabletActivity.mFormEntryModel.currentIndex, 100, true);
    				}
    			} else {
    				ret = true;
    			}

    			// On the first interaction, when no view is tracked, questionView becomes current
    			// without any validation. This also covers the case where the resolved view was
    			// neither an answer widget nor a score card.
    			if (ret && this.tabletActivity.mCurrentView == null) {
    				Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onButtonClicked SET mCurrentView = questionView ");
    				FormEntryActivity.mFormEntryController.jumpToIndex(questionView.getFormIndex());
    				this.tabletActivity.changeSelectedWidget(questionView);
    				this.tabletActivity.mCurrentView = questionView;
    			}
    		}

    		if (this.tabletActivity.mCurrentView instanceof QuestionView)
    			Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onButtonClicked: "
    					+ ((QuestionView) this.tabletActivity.mCurrentView).getWidgetClass());
    		else
    			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("OnQuestionViewChangeListener onButtonClicked:"),
    					this.tabletActivity.mCurrentView, "FormEntryTabletActivity");
    		android.device.StringHelpers.logInfoValueLast("OnQuestionViewChangeListener END ret:", "FormEntryTabletActivity", ret);
    		return ret;
    	}

    	@Override
    	public boolean onClick(QuestionView questionView, View v) {
    		Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onClick , questionView ref:"
    				+ questionView.getFormIndex().getReference() + ", index:" + questionView.getFormIndex() + ", class:"
    				+ questionView.getWidgetClass() + ", v: " + v + ", isFocused: " + v.isFocused());
    		// The keyboard is forced open only in multi-widget mode, when the prompt does not ask to
    		// hide it, and only for the view that has focus. The result is always true.
    		if (!this.tabletActivity.mbSingleWidget && !questionView.getFormEntryPrompt().mTreeElement.isHideKeyboard() && v.isFocused()) {

    			this.showMenuPopup();
    			Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onClick force show keyboard");

    			try {
    				InputMethodManager inputMethodManager = (InputMethodManager) this.tabletActivity
    						.getSystemService(Context.INPUT_METHOD_SERVICE);
    				// The second argument is the hide flag value matching HIDE_IMPLICIT_ONLY. Any
    				// failure to get or use the input service is only logged.
    				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    			} catch (Exception ex) {
    				Log.e("FormEntryTabletActivity", "OnQuestionViewChangeListener onClick exception:" + ex.getMessage());

    			}

    		}
    		return true;
    	}

    	@Override
    	public boolean onFocusChanged(QuestionView questionView, boolean bFocus) {
    		return onFocusChanged(questionView, bFocus, false);
    	}

    	@Override
    	public boolean onCheckedChanged(QuestionView questionView) {
    		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("OnQuestionViewChangeListener onCheckedChanged , questionView ref:")
    				.append(questionView.getFormIndex().getReference()).append(", index:").append(questionView.getFormIndex())
    				.append(", class:").append(questionView.getWidgetClass()).append(", questionView: ").append(questionView)
    				.append(", mCurrentView : ").append(this.tabletActivity.mCurrentView).append(", mbSingleWidget: "),
    				this.tabletActivity.mbSingleWidget, "FormEntryTabletActivity");

    		boolean ret = true;
    		if (!this.tabletActivity.mbSingleWidget) {
    			boolean changeWidget = false;
    			if (this.tabletActivity.mCurrentView != null && this.tabletActivity.mCurrentView != questionView) {
    				changeWidget = true;
    			}

    			if (this.tabletActivity.mCurrentView == null) {
    				// Resolve the view
    				doFormsLinearLayout wrapper = (doFormsLinearLayout) (this.tabletActivity
    						.findViewById(R.id.inside_widget_container));
    				View view = this.tabletActivity.traverseQuestionWidget(wrapper, this.tabletActivity.mFormEntryModel.currentIndex);

    				if (view instanceof AnswerWidget) {

    					this.tabletActivity.mCurrentView = ((AnswerWidget) view).getQuesionView();
    					com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("OnQuestionViewChangeListener onCheckedChanged set mCurrentView:"),
    							this.tabletActivity.mCurrentView, "FormEntryTabletActivity");
    					if (questionView != this.tabletActivity.mCurrentView) {
    						changeWidget = true;
    					} else {
    						changeWidget = false;
    					}
    				} else if (view instanceof ScoreCardView) {
    					// The score card's comment and score are saved before the outgoing answer is
    					// validated.
    					this.tabletActivity.saveScoreCardComment(false);
    					this.tabletActivity.saveCurrentFocusAnswer(false);
    					Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onCheckedChanged save comment for: " + view);
    					changeWidget = true;
    				}
    			}

    			if (changeWidget) {
    				ret = this.tabletActivity.validateCurrentAnswer();
    				if (ret) {
    					if (this.tabletActivity.mFormEntryModel.getElementType(this.tabletActivity.mFormEntryModel.currentIndex) == FormEntryController.EVENT_QUESTION) {

    						IAnswerData oldAns = this.tabletActivity.mFormEntryModel
    								.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentIndex).getAnswerValue();
    						IAnswerData curAns = (this.tabletActivity.mCurrentView != null) ? ((QuestionView) this.tabletActivity.mCurrentView).getAnswer() : oldAns;
    						StringBuilder builder = new StringBuilder("OnQuestionViewChangeListener onCheckedChanged oldAns:")
    								.append(oldAns != null ? oldAns.getDisplayText() : "null").append(", curAns: ")
    								.append(curAns != null ? curAns.getDisplayText() : "null").append(", ");
    						com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(this.tabletActivity.mFormEntryModel.currentIndex, builder,
    								"FormEntryTabletActivity");
    						if (!FormEntryActivity.isValueEqual(oldAns, curAns, true)) {
    							this.tabletActivity.saveCurrentAnswer(false);
    							FormIndex ref = questionView.getFormIndex();
    							Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onCheckedChanged ref:" + ref + ", q"
    									+ questionView);
    							if (ref == null) {
    								Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onCheckedChanged index turns null END false");
    								return false;
    							}
    						}

    						if (this.tabletActivity.mRefreshOnChange && !this.tabletActivity.saving) {
    							this.tabletActivity.refreshView();
    						}
    					}

    					// The view swap runs blocking on the UI thread, so mCurrentView is already set
    					// to questionView when the check below runs.
    					LoadingTaskRunner.runOnUiThreadBlocking(() -> handleCheckedChanged(questionView));
    				} else {
    					this.tabletActivity.jumpToIndexWithFlag(this.tabletActivity.mFormEntryModel.currentIndex, 100, true);
    				}
    			} else {
    				ret = true;
    			}

    			if (ret && this.tabletActivity.mCurrentView == null) {
    				Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onCheckedChanged SET mCurrentView = questionView ");

    				FormEntryActivity.mFormEntryController.jumpToIndex(questionView.getFormIndex());
    				this.tabletActivity.changeSelectedWidget(questionView);
    				this.tabletActivity.mCurrentView = questionView;

    			}
    		}
    		android.device.StringHelpers.logInfoValueLast("OnQuestionViewChangeListener onCheckedChanged END ", "FormEntryTabletActivity", ret);
    		return ret;
    	}

    	@Override
    	public boolean onFocusChanged(QuestionView questionView, boolean bFocus, boolean bIsClicked) {
    		AppUtils.logStackTrace("onFocusChanged");

    		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("OnQuestionViewChangeListener onFocusChanged , questionView ref:")
    				.append(questionView.getFormIndex().getReference()).append(", index:").append(questionView.getFormIndex())
    				.append(", class:").append(questionView.getWidgetClass()).append(", bFocus: ").append(bFocus)
    				.append(", isKeyBoardShowing: ").append(this.tabletActivity.isKeyboardShowing())
    				.append(", mCurrentView != questionView: ").append(this.tabletActivity.mCurrentView != questionView)
    				.append(", questionViewClicked: ").append(bIsClicked).append(", isFinishing():")
    				.append(this.tabletActivity.isFinishing()).append(", mbSingleWidget: "),
    				this.tabletActivity.mbSingleWidget, "FormEntryTabletActivity");

    		// This runs before the single-widget and enabled checks, so a gained focus can trigger a
    		// refresh even when the rest of the method does nothing.
    		if (bFocus && this.tabletActivity.evaluateIndex(questionView.getFormIndex())) {
    			this.tabletActivity.refreshView();
    		}

    		if (!this.tabletActivity.mbSingleWidget) {
    			if (!bIsClicked) {
    				if (bFocus) {
    					boolean tmpChange = false;
    					// Validation runs here only when the focus moves to another view while the
    					// listener is enabled, and it only decides whether the menu is shown. The
    					// switch below validates again.
    					if (this.tabletActivity.mCurrentView != questionView && isEnabled()) {
    						tmpChange = this.tabletActivity.validateCurrentAnswer();
    					} else {
    						tmpChange = true;
    					}

    					// focus change between widgets in a question
    					if (questionView.getWidgetClass() instanceof LookupWidget
    							|| (questionView.getWidgetClass() instanceof TableDateTimeWidget) || !tmpChange) {
    						hideMenuPopup();
    					} else {
    						showMenuPopup();
    					}
    				} else {
    					hideMenuPopup();
    				}
    			}
    		}

    		boolean ret = false;

    		// When disabled, the method returns true after the menu handling but before any switching
    		// or keyboard change.
    		if (!isEnabled()) {
    			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(
    					new StringBuilder("OnQuestionViewChangeListener onFocusChanged END isEnalbled():"), isEnabled(),
    					"FormEntryTabletActivity");
    			return true;
    		}

    		// The keyboard is hidden at the end only when ret is true and this flag is still set. Each
    		// branch below decides whether to keep the keyboard.
    		boolean bClearFocusAndHideKeyboard = true;
    		if (!this.tabletActivity.mbSingleWidget) {
    			if (bFocus) {
    				if (this.tabletActivity.mCurrentView == questionView) {
    					if (questionView.getFormEntryPrompt().mTreeElement.isHideKeyboard()) {
    						this.tabletActivity.clearFocusAndHideKeyboard(false, true);
    						bClearFocusAndHideKeyboard = true;
    					} else {
    						if (bIsClicked) {
    							this.tabletActivity.jumpToIndexWithFlag(questionView.getFormEntryPrompt().index, 100, true);
    						}
    						bClearFocusAndHideKeyboard = false;
    					}
    					// When the model's current index has no reference, the controller is moved to
    					// this question's index.
    					if (this.tabletActivity.mFormEntryModel.currentIndex.getReference() == null) {
    						FormEntryActivity.mFormEntryController.jumpToIndex(questionView.getFormIndex());
    					}
    					ret = true;
    				} else {
    					ret = this.tabletActivity.validateCurrentAnswer();

    					if (ret) {
    						boolean bIsValueEqual = false;

    						if (this.tabletActivity.isAllowSkip() && this.tabletActivity.mCurrentView != null) {
    							IAnswerData answer = ((QuestionView) (this.tabletActivity.mCurrentView)).getAnswer();
    							IAnswerData oldAnswer = this.tabletActivity.mFormEntryModel
    									.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentIndex).getAnswerValue();
    							bIsValueEqual = FormEntryActivity.isValueEqual(oldAnswer, answer, true);
    							android.device.StringHelpers.logInfoValueLast("OnQuestionViewChangeListener isValueEqual:", "FormEntryTabletActivity", bIsValueEqual);

    						}

    						// Auto-skip needs four things: it is enabled, the answer is unchanged, the
    						// prompt's flag is set, and a skip target exists. In that case performSkip
    						// runs instead of switching, and mCurrentView is not updated.
    						if (this.tabletActivity.isAllowSkip() && bIsValueEqual
    								&& this.tabletActivity.mFormEntryModel.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentIndex).isSkipable()
    								&& (this.tabletActivity.getIndexForSkip(this.tabletActivity.mFormEntryModel
    										.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentIndex)) != null)) {
    							Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onFocusChanged current question has a SKIP");

    							this.tabletActivity.processSkipAction(this.tabletActivity.mFormEntryModel
    									.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentIndex));
    							bClearFocusAndHideKeyboard = true;
    						} else {
    							// A focus change that is not a click picks the keyboard handling by
    							// the first matching rule. If none matches and the keyboard is hidden,
    							// the flag stays true.
    							if (!bIsClicked) {
    								this.tabletActivity.mWidgetContainer.removeView(this.tabletActivity.mCurrentView);
    								this.tabletActivity.mCurrentView = questionView;
    								FormIndex ref = questionView.getFormIndex();
    								FormEntryActivity.mFormEntryController.jumpToIndex(ref);
    								if (questionView.getFormEntryPrompt().isReadOnly() && !questionView.getFormEntryPrompt().mTreeElement.getParent().isPOD())
    								{
    									this.tabletActivity.clearFocusAndHideKeyboard(true, false);
    									bClearFocusAndHideKeyboard = true;
    								} else if (questionView.getFormEntryPrompt().mTreeElement.isHideKeyboard()) {
    									this.tabletActivity.clearFocusAndHideKeyboard(false, true);
    									bClearFocusAndHideKeyboard = true;
    								} else if (isNeedToHideKeyboard(questionView.getWidgetClass())) {
    									this.tabletActivity.clearFocusAndHideKeyboard(true, true);
    									bClearFocusAndHideKeyboard = true;
    								} else if (this.tabletActivity.isKeyboardShowing()) {
    									bClearFocusAndHideKeyboard = false;
    								}
    							} else {
    								if (this.tabletActivity.mFormEntryModel.getElementType(this.tabletActivity.mFormEntryModel.currentIndex) == FormEntryController.EVENT_QUESTION) {
    									IAnswerData oldAns = this.tabletActivity.mFormEntryModel
    											.getQuestionPrompt(this.tabletActivity.mFormEntryModel.currentIndex).getAnswerValue();
    									IAnswerData curAns = (this.tabletActivity.mCurrentView != null) ? ((QuestionView) this.tabletActivity.mCurrentView)
    											.getAnswer() : oldAns;
    									Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onFocusChanged oldAns:" + oldAns
    											+ ", curAns: " + curAns);
    									if (!FormEntryActivity.isValueEqual(oldAns, curAns, true)) {
    										this.tabletActivity.saveCurrentAnswer(false);

    										FormIndex ref = questionView.getFormIndex();
    										Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onFocusChanged ref:" + ref + ", q"
    												+ questionView);
    										if (ref == null) {
    											Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onFocusChanged index turns null END false");
    											return false;
    										}
    									}

    									if (this.tabletActivity.mRefreshOnChange && !this.tabletActivity.saving) {
    										this.tabletActivity.refreshView();
    									}
    								}

    								this.tabletActivity.mWidgetContainer.removeView(this.tabletActivity.mCurrentView);
    								this.tabletActivity.mCurrentView = questionView;
    								FormIndex ref = questionView.getFormIndex();
    								FormEntryActivity.mFormEntryController.jumpToIndex(ref);

    								// Select widgets are not given programmatic focus after a clicked
    								// switch.
    								if (!(questionView.getWidgetClass() instanceof SelectMultiWidget)
    										&& !(questionView.getWidgetClass() instanceof SelectOneWidget)) {
    									this.tabletActivity.jumpToIndexWithFlag(this.tabletActivity.mFormEntryModel.currentIndex, 100, true);
    								}
    								bClearFocusAndHideKeyboard = false;
    							}
    							this.tabletActivity.changeSelectedWidget(questionView);
    							// mPreviousIndex records the index after the controller has moved to
    							// questionView.
    							this.tabletActivity.lastIndex = this.tabletActivity.mFormEntryModel.currentIndex;

    						}
    					} else {
    						this.tabletActivity.jumpToIndexWithFlag(this.tabletActivity.mFormEntryModel.currentIndex, 100, true);

    						// clear a duplicate answer unless the question allows duplicates
    						if (!this.tabletActivity.mFormEntryModel.formDef.getInstance()
    								.resolveReference(this.tabletActivity.mFormEntryModel.currentIndex.getReference())
    								.isDuplicateCheck()
    								&& AppUtils.isDuplicateInSameColumn(this.tabletActivity.mFormEntryModel,
    										this.tabletActivity.mFormEntryModel.currentIndex, null,
    										((QuestionView) this.tabletActivity.mCurrentView).getAnswer())
    								&& !AppUtils.isUniqueReference(this.tabletActivity.mFormEntryModel,
    										this.tabletActivity.mFormEntryModel.currentIndex.getReference())) {
    							Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onFocusChanged clearAnswer due to duplicate");
    							((QuestionView) this.tabletActivity.mCurrentView).clearAnswer();
    						}
    						bClearFocusAndHideKeyboard = true;
    					}
    				}
    			} else {
    				bClearFocusAndHideKeyboard = true;
    			}
    		} else {
    			// In single-widget mode focus events never report a handled switch.
    			ret = false;
    		}

    		Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onFocusChanged ret:" + ret + ", bClearFocusAndHideKeyboard:"
    				+ bClearFocusAndHideKeyboard);

    		if (ret && bClearFocusAndHideKeyboard)
    			this.tabletActivity.clearFocusAndHideKeyboard(false, true);

    		return ret;
    	}

    	@Override
    	public boolean onEditTextChanged(QuestionView questionView) {
    		boolean ret = true;
    		AppUtils.logStackTrace("onEditTextChanged");
    		Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged Start");
    		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("OnQuestionViewChangeListener onEditTextChanged , questionView ref:")
    				.append(questionView.getFormIndex().getReference()).append(", index:").append(questionView.getFormIndex())
    				.append(", class:").append(questionView.getWidgetClass()).append(", bIsFlipping: ")
    				.append(this.tabletActivity.hasError).append(", mCurrentView: ").append(this.tabletActivity.mCurrentView)
    				.append(", mCurrentView != questionView: ").append(this.tabletActivity.mCurrentView != questionView)
    				.append(", bNeedToSaveOnFocusChanged: ").append(this.tabletActivity.isAnswerChanged)
    				.append(", mbSingleWidget: "), this.tabletActivity.mbSingleWidget, "FormEntryTabletActivity");

    		if (!isEnabled()) {
    			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(
    					new StringBuilder("OnQuestionViewChangeListener onEditTextChanged END isEnalbled():"), isEnabled(),
    					"FormEntryTabletActivity");
    			return true;
    		}

    		// The answer is saved only when the activity has flagged a change. Otherwise the event is
    		// treated as handled.
    		if (!this.tabletActivity.isAnswerChanged) {
    			Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged Not save due to bNeedToSaveOnFocusChanged = false");
    			return true;
    		}

    		if (!this.tabletActivity.mbSingleWidget) {
    			boolean bIgnoreAction = false;
    			// Edits reported by a view other than the tracked current one are ignored.
    			if (this.tabletActivity.mCurrentView != null && this.tabletActivity.mCurrentView != questionView) {
    				bIgnoreAction = true;
    			}

    			if (!bIgnoreAction) {
    				if (questionView.getWidgetClass() instanceof EmailReportWidget
    						&& ((EmailReportWidget) (questionView.getWidgetClass())).mailToField.isFocused()) {
    					Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged mail content focusing ");
    					bIgnoreAction = true;
    				} else if (questionView.getWidgetClass() instanceof SelectMultiWidget) {
    					Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged SelectMultiWidget");
    					this.tabletActivity.saveCurrentAnswer(false);
    					if (this.tabletActivity.mRefreshOnChange) {
    						this.tabletActivity.evaluateIndex(this.tabletActivity.mFormEntryModel.currentIndex);
    						this.tabletActivity.refreshView();
    					}
    					bIgnoreAction = true;

    				}

    			}

    			if (!bIgnoreAction) {
    				ret = this.tabletActivity.validateCurrentAnswer();

    				if (ret) {
    					// This question is made current only while its answer is saved: the previous
    					// view and index are stored here and put back after the save, whether or not
    					// the save succeeded.
    					View tmp = this.tabletActivity.mCurrentView;
    					final FormIndex savedIndex = this.tabletActivity.mFormEntryModel.currentIndex;
    					this.tabletActivity.mCurrentView = questionView;
    					FormIndex ref = questionView.getFormIndex();
    					FormEntryActivity.mFormEntryController.jumpToIndex(ref);
    					Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged getTriggerTriggerables: "
    							+ (this.tabletActivity.mFormEntryModel.formDef.getInstance().getRoot().model = this.tabletActivity.mFormEntryModel)
    									.formDef.getTriggerTriggerables(ref.getReference()));
    					IAnswerData oldAns = null;
    					if (questionView.getFormEntryPrompt() != null) {
    						oldAns = questionView.getFormEntryPrompt().getAnswerValue();
    					}

    					// The reentrancy setting is kept so it can be restored straight after the
    					// save. Reentrancy is turned off only for a TabletTrendWidget save.
    					boolean saveMethodReEntryable = this.tabletActivity.isSaveReentrant();
    					if (questionView.getWidgetClass() instanceof TabletTrendWidget) {
    						this.tabletActivity.setSaveReentrant(false);
    					}

    					boolean saved = this.tabletActivity.saveCurrentAnswer(false);
    					this.tabletActivity.setSaveReentrant(saveMethodReEntryable);

    					// Dependent recalculation runs only when the save succeeded and the activity
    					// reports no error.
    					if (saved && !this.tabletActivity.hasError) {
    						boolean bChanged = false;
    						boolean bLimitToList = false;
    						if (questionView.getFormEntryPrompt() != null) {
    							final IAnswerData newAnswer = questionView.getFormEntryPrompt().getAnswerValue();
    							bChanged = !FormEntryActivity.isValueEqual(oldAns, newAnswer, true);

    							if (questionView.getWidgetClass() instanceof WidgetMarker)
    								bLimitToList = questionView.getFormEntryPrompt().mTreeElement.isLimitToList();
    						}
    						Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged bChanged: " + bChanged + " ; bLimitToList: " + bLimitToList);

    						// A limit-to-list widget forces the refresh even when the value is
    						// unchanged, unless refresh is suppressed.
    						if (bChanged || (bLimitToList && !this.tabletActivity.saving)) {
    							// The evaluation uses savedIndex, the index that was current before
    							// this event, not this question's index. It blocks on the UI thread,
    							// so recalculation, refresh and navigation run only after it finishes.
    							LoadingTaskRunner.runOnUiThreadBlocking(() -> handleEditTextChanged(savedIndex));
    							this.tabletActivity.recalculateForm();
    							// the page is redrawn on the UI thread (a select-one reports from the loading executor)
    							LoadingTaskRunner.runOnUiThreadBlocking(() -> {
    							this.tabletActivity.refreshView();
    							this.tabletActivity.refreshNavigation(); });
    							Log.i("FormEntryTabletActivity", "onEditTextChanged RUNNING");

    							Log.i("FormEntryTabletActivity", "onEditTextChanged END");
    						}
    					}
    					// The controller and mCurrentView are put back in this order so the tracked
    					// view and the controller index match again before the method returns.
    					FormEntryActivity.mFormEntryController.jumpToIndex(savedIndex);
    					this.tabletActivity.mCurrentView = tmp;
    				}
    			}
    		}

    		if (this.tabletActivity.mCurrentView instanceof QuestionView)
    			Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged: "
    					+ ((QuestionView) this.tabletActivity.mCurrentView).getWidgetClass());
    		else
    			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("OnQuestionViewChangeListener onEditTextChanged:mCurrentView:"),
    					this.tabletActivity.mCurrentView, "FormEntryTabletActivity");
    		android.device.StringHelpers.logInfoValueLast("OnQuestionViewChangeListener onEditTextChanged End ret:", "FormEntryTabletActivity", ret);

    		return ret;
    	}

    	@Override
    	@SuppressLint("NewApi")
    	public void setOnEditorActionListener(final QuestionView questionView, TextView view) {
    		if (view == null) {
    			Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener setOnEditorActionListener view = null");
    		} else {
    			if (AppConstants.isOffline)
    				Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener setOnEditorActionListener questionView:"
    						+ questionView + ", view:" + view);

    			// Each bound text field gets a Next action. The listener returns false, so the default
    			// editor-action handling still runs.
    			view.setImeOptions(EditorInfo.IME_ACTION_NEXT);

    			view.setOnEditorActionListener(new TextView.OnEditorActionListener() {

    				@Override
    				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    					Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditTextChanged setOnEditorActionListener onEditorAction: "
    							+ v + ", actionId: " + actionId + " ; event: " + event);

    					return false;
    				}

    			});
    		}
    	}

    	@Override
    	public void resizeDropDownHeight(doFormsAutoCompleteTextView view) {
    		tabletActivity.resizeDropDownHeight(view);
    	}

    	/** The question was added to or removed from the utilities list: it becomes the selected one. */
    	@Override
    	public void onQuestionViewChanged(QuestionView questionView) {
    		Log.i("FormEntryTabletActivity", "onQuestionViewChanged " + questionView.getFormIndex());
    		this.tabletActivity.changeSelectedWidget(questionView);
    		questionView.invalidate();
    	}

    	/** Widgets report taps that select their question as long clicks: the question is selected. */
    	@Override
    	public boolean onLongClick(View widget) {
    		for (android.view.ViewParent p = widget.getParent(); p != null; p = p.getParent()) {
    			if (p instanceof QuestionView) {
    				return onButtonClicked((QuestionView) p);
    			}
    		}
    		return false;
    	}

    	@Override
    	public void setEnable(boolean b) {
    		android.device.StringHelpers.logInfoValueLast("OnQuestionViewChangeListener setEnable bEnable:", "FormEntryTabletActivity", b);
    		this.bEnable = b;
    	}

    	@Override
    	public LoadingTaskRunner getLoadingExecutor() {
    		// The executor is created lazily on the activity and shared by every caller.
    		if (tabletActivity.executorService == null) {
    			tabletActivity.executorService = new LoadingTaskRunner(tabletActivity);
    		}
    		return tabletActivity.executorService;
    	}

    	@Override
    	public boolean isKeyboardShowing() {
    		return tabletActivity.isKeyboardShowing();
    	}

    	@Override
    	public void showMenuPopup() {
    		tabletActivity.showMenuPopup();
    	}

    	@Override
    	public void hideMenuPopup() {
    		tabletActivity.hideMenuPopup();
    	}

    	@Override
    	public boolean isEnabled() {
    		return bEnable;
    	}

    	/**
    	 * TableDateTimeWidget counts only when its prompt is not keyboard-only. Every other listed
    	 * type always counts.
    	 */
    	private boolean isNeedToHideKeyboard(Object widget) {
    		Log.i("FormEntryTabletActivity", "isNeedToHideKeyboard widget:" + widget.getClass().getName());

    		boolean ret = false;
    		if ((widget instanceof TabletImageWidget)
    				|| (widget instanceof TabletSketchWidget)
    				|| (widget instanceof TabletSignatureWidget)
    				|| (widget instanceof TabletAudioWidget)
    				|| (widget instanceof TabletVideoWidget)
    				|| (widget instanceof GeoPointWidget)
    				|| ((widget instanceof TableDateTimeWidget) && !((TableDateTimeWidget) widget).getQuesionView().getFormEntryPrompt().mTreeElement
    						.isKeyboardOnly())
    				|| (widget instanceof ComboBoxWidget) || (widget instanceof BlankWidget) || (widget instanceof ActionWidget)
    				|| (widget instanceof ScoreSummaryWidget) || (widget instanceof SelectMultiWidget) || (widget instanceof SelectOneWidget)
    				|| (widget instanceof TableImageWidget) || (widget instanceof RetrieveWidget) || (widget instanceof ImageViewerWidget)) {

    			ret = true;
    		}

    		android.device.StringHelpers.logInfoValueLast("isNeedToHideKeyboard ret:", "FormEntryTabletActivity", ret);
    		return ret;
    	}

    	private void handleCheckedChanged(QuestionView questionView) {
    		this.tabletActivity.mWidgetContainer.removeView(this.tabletActivity.mCurrentView);
    		this.tabletActivity.mCurrentView = questionView;
    		FormIndex ref = questionView.getFormIndex();
    		FormEntryActivity.mFormEntryController.jumpToIndex(ref);
    		// SDK is the string form of the API level, so it is parsed before the comparison. The
    		// scroll offsets are captured before the keyboard is hidden and the question is selected.
    		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.N) {
    			// keep the scroll position while the keyboard is hidden
    			ScrollView s = (ScrollView) this.tabletActivity.findViewById(R.id.widget_full_view);
    			final int x = s.getScrollX();
    			final int y = s.getScrollY();

    			this.tabletActivity.clearFocusAndHideKeyboard(true, true);
    			this.tabletActivity.changeSelectedWidget(questionView);
    			// The saved offsets are reapplied 10 ms later on the main looper, and the scroll view
    			// is looked up again at that point.
    			new Handler(tabletActivity.getMainLooper()).postDelayed(new Runnable() {

    				@Override
    				public void run() {
    					View s = tabletActivity.findViewById(R.id.widget_full_view);
    					((ScrollView) s).scrollTo(x, y);
    				}

    			}, 10);
    		} else {
    			this.tabletActivity.clearFocusAndHideKeyboard(true, true);
    			this.tabletActivity.changeSelectedWidget(questionView);
    		}
    	}

    	void handleEditTextChanged(FormIndex index) {
    		this.tabletActivity.evaluateIndex(index);
    	}

    }

    /**
     * Scrolls the full widget view to the captured offset, then logs the SDK level and the target
     * position.
     */
    static class FullWidgetScrollRunnable implements Runnable {
        final QuestionViewChangeHandler parent;
        final int scrollX;
        final int scrollY;

        public FullWidgetScrollRunnable(QuestionViewChangeHandler parent, int scrollX, int scrollY) {
            this.parent = parent;
            this.scrollX = scrollX;
            this.scrollY = scrollY;
        }

        @Override // java.lang.Runnable
        public void run() {
            ScrollView vScroll = (ScrollView) this.parent.tabletActivity.findViewById(R.id.widget_full_view);
            vScroll.scrollTo(this.scrollX, this.scrollY);
            StringBuilder builder = new StringBuilder("OnQuestionViewChangeListener onCheckedChanged ").append(Build.VERSION.SDK).append(" scrollTo ").append(this.scrollX).append(",");
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(this.scrollY, "FormEntryTabletActivity", builder);
        }
    }

    /**
     * Editor action listener for question text fields. Returning true consumes the action; returning
     * false lets the default editor handling run.
     */
    static class QuestionEditorActionListener implements TextView.OnEditorActionListener {
        final QuestionViewChangeHandler parent;
        final org.raltalor.collect.android.views.QuestionView questionView;
        final TextView textView;

        public QuestionEditorActionListener(QuestionViewChangeHandler parent, org.raltalor.collect.android.views.QuestionView questionView, TextView textView) {
            this.parent = parent;
            this.questionView = questionView;
            this.textView = textView;
        }

        @Override // android.widget.TextView.OnEditorActionListener
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean ret = true;
            boolean keyboardFirst = false;
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("OnQuestionViewChangeListener onEditorAction view:").append(v).append(": actionId:").append(actionId).append(" : event:").append(event).append(", bIsFlipping: ").append(this.parent.tabletActivity.hasError).append(", mbSingleWidget: "), this.parent.tabletActivity.mbSingleWidget, "FormEntryTabletActivity");
            if (v instanceof doFormsAutoCompleteTextView) {
                boolean isLandscape = false;
                Configuration config = this.parent.tabletActivity.getResources().getConfiguration();
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isLandscape = true;
                }
                // In landscape, Enter on a
                // lookup field whose widget reports o() is handled like a Next action.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && ((doFormsAutoCompleteTextView) v).getLookupWidget() != null && ((doFormsAutoCompleteTextView) v).getLookupWidget().shouldShowKeyboardFirst() && isLandscape) {
                    keyboardFirst = true;
                }
                android.device.StringHelpers.logInfoValueLast("OnQuestionViewChangeListener onEditorAction keyboard first: ", "FormEntryTabletActivity", keyboardFirst);
            }
            if (actionId == EditorInfo.IME_ACTION_NEXT || keyboardFirst) {
                // When a0 is set, the keyboard stays up and the action is not consumed.
                boolean bIsHideKeyboard = !this.parent.tabletActivity.mbSingleWidget;
                if (bIsHideKeyboard) {
                    if (this.questionView != null) {
                        Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditorAction , questionView.getFormIndex():" + this.questionView.getFormIndex() + ", questionView.getWidgetClass():" + this.questionView.getWidgetClass());
                        FormIndex qIndex = this.questionView.getFormIndex();
                    } else if (this.textView != null) {
                        Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditorAction , view:" + this.textView);
                        FormIndex qIndex2 = ((doFormsEditText) this.textView).getFormIndex();
                    }
                    Log.d("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditorAction hide keyboard ");
                    ((InputMethodManager) this.parent.tabletActivity.getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    this.parent.hideMenuPopup();
                    View mWidgetCon = this.parent.tabletActivity.findViewById(R.id.inside_widget_container);
                    doFormsLinearLayout mLayoutWidgetCon = (doFormsLinearLayout) mWidgetCon;
                    View currFocus = mLayoutWidgetCon.getCurrentFocus();
                    Log.i("FormEntryTabletActivity", "OnQuestionViewChangeListener onEditorAction currFocus:" + currFocus);
                    // After the keyboard is hidden, a focused lookup field has its dropdown resized
                    // and is sent KEYBOARD_DONE.
                    if (currFocus instanceof doFormsAutoCompleteTextView) {
                        doFormsAutoCompleteTextView currFocuAuto = (doFormsAutoCompleteTextView) currFocus;
                        this.parent.resizeDropDownHeight(currFocuAuto);
                        if (currFocuAuto.getLookupWidget() != null) {
                            currFocuAuto.getLookupWidget().requestDropDown(LookupWidget.Action.KEYBOARD_DONE);
                        }
                    }
                } else {
                    ret = false;
                }
            } else {
                // Hardware scanners deliver the scanned data followed by an Enter key
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String sBarCodeDeviceName = Build.BRAND;
                    // KEYENCE is compared in upper case, and the other brands are compared with exact
                    // case. XT30 is matched on the model, not the brand.
                    if ("Honeywell".equals(sBarCodeDeviceName) || "XT30".equals(Build.MODEL) || "AML".equals(sBarCodeDeviceName) || "KEYENCE".equals(sBarCodeDeviceName.toUpperCase()) || "Datalogic".equals(sBarCodeDeviceName) || "AMobile".equals(sBarCodeDeviceName)) {
                        String strRFIDTag = this.textView.getText().toString();
                        android.device.StringHelpers.logDebug("OnQuestionViewChangeListener onEditorAction RFID reader: ", strRFIDTag, "FormEntryTabletActivity");
                        // If W0 accepts the text, it is delivered as a SCAN_RESULT through
                        // onActivityResult with request code 2 and result -1 (RESULT_OK). The field is
                        // cleared before delivery so the raw text does not remain. Rejected text is
                        // simply cleared.
                        if (!StringUtils.isNullOrEmpty(strRFIDTag)) {
                            Intent intent = com.obvovan.ptouch.sdk.printdemo.SharedHelpers.intentWithExtra("SCAN_RESULT", strRFIDTag);
                            this.parent.tabletActivity.setResult(RESULT_OK, intent);
                            this.textView.setText("");
                            this.parent.tabletActivity.onActivityResult(2, -1, intent);
                            org.elrovex.form.api.FormEntryModel m = this.parent.tabletActivity.mFormEntryModel;
                            FormIndex index = m.currentIndex;
                            // The keyboard stays open unless the current question has isHideKeyboard
                            // set.
                            boolean isNoHideKeyboard = !m.getQuestionPrompt(index).mTreeElement.isHideKeyboard();
                            this.parent.tabletActivity.jumpToIndexWithFlag(index, 10, isNoHideKeyboard);
                        } else {
                            Log.e("FormEntryTabletActivity", "onEditorAction Honeywell failed data str:" + strRFIDTag + " --> replace with empty");
                            this.textView.setText("");
                        }
                    }
                }
                // Enter keys from other devices, and all other actions, are never consumed.
                ret = false;
            }
            android.device.StringHelpers.logInfoValueLast("OnQuestionViewChangeListener onEditorAction END ret:", "FormEntryTabletActivity", ret);
            return ret;
        }
    }

    /**
     * Starts the wait-then-print task only while printStatus is START or PRINTING.
     */
    static class PrintStartRunnable implements Runnable {
        final FormEntryTabletActivity activity;
        final int right;

        public PrintStartRunnable(FormEntryTabletActivity activity, int right) {
            this.activity = activity;
            this.right = right;
        }

        @Override // java.lang.Runnable
        public void run() {
            Log.i("FormEntryTabletActivity", "onLayout OS version: " + Integer.valueOf(Build.VERSION.SDK));
            View v = this.activity.findViewById(R.id.horizontal_scroll_handle);
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.hideView(v);
            View view = this.activity.findViewById(R.id.menu_controlling_place_holder);
            int width = view != null ? view.getWidth() : 0;
            if (this.activity.printStatus == FormEntryTabletActivity.PrintStatus.START || this.activity.printStatus == FormEntryTabletActivity.PrintStatus.PRINTING) {
                // Each run in those states starts another task.
                new PrintWaitTask(this).execute("");
            }
        }
    }

    /**
     * Background wait that starts the PDF print only after every deferredActions item has its pending
     * flag set.
     */
    static class PrintWaitTask extends AsyncTask<String, Void, Boolean> {
        final PrintStartRunnable parent;

        public PrintWaitTask(PrintStartRunnable parent) {
            this.parent = parent;
        }

        @Override // android.os.AsyncTask
        public Boolean doInBackground(String... param) {
            int countComplete;
            LinearLayout mWidgetCon = (LinearLayout) this.parent.activity.findViewById(R.id.full_widget_container);
            Log.i("FormEntryTabletActivity", "doInBackground page:" + this.parent.activity.printCopies + ", status:" + this.parent.activity.printStatus + ", mSinglePrintPage:" + this.parent.activity.singlePrintPage + ", child count:" + mWidgetCon.getChildCount());
            // With no child views, the task returns false, so onPostExecute does not print.
            if (mWidgetCon.getChildCount() == 0) {
                Log.i("FormEntryTabletActivity", "doInBackground return to wait for view generated");
                return false;
            }
            Date beginTime = new Date();
            // Wait until every pending item is complete, giving up after 10 seconds
            do {
                Log.i("FormEntryTabletActivity", "doInBackground item wait size:" + this.parent.activity.deferredActions.size());
                int countComplete2 = 0;
                Iterator it = this.parent.activity.deferredActions.iterator();
                while (it.hasNext()) {
                    CompoundGroup item = (CompoundGroup) it.next();
                    if (item.pending) {
                        countComplete2++;
                    }
                }
                Log.i("FormEntryTabletActivity", "doInBackground item wait countComplete:" + countComplete2);
                // After 10000 ms (10 s) the wait gives up. At that point the count may still be below
                // the list size, so the result is false and nothing is printed.
                if (new Date().getTime() - beginTime.getTime() > 10000L) {
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(countComplete2, "doInBackground TIME OUT countComplete:", "FormEntryTabletActivity");
                    countComplete = countComplete2;
                    break;
                } else {
                    try {
                        // Polls once per second. An interrupt only ends the current sleep early.
                        Thread.sleep(1000L);
                        countComplete = countComplete2;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        countComplete = countComplete2;
                    }
                }
            } while (this.parent.activity.deferredActions.size() != countComplete);
            // An empty list ends the first pass with 0 == 0, which returns true.
            boolean ret = this.parent.activity.deferredActions.size() == countComplete;
            return ret;
        }

        @Override // android.os.AsyncTask
        public void onPostExecute(Boolean result) {
            Log.i("FormEntryTabletActivity", "onPostExecute result:" + result);
            if (result.booleanValue()) {
                // The list is cleared before printing so the next print run starts empty.
                this.parent.activity.deferredActions.clear();
                this.parent.activity.printPDF();
            }
        }
    }

    /**
     * Runs refreshLayout on the activity when this Runnable executes.
     */
    static class RefreshLayoutRunnable implements Runnable {
        final FormEntryTabletActivity activity;

        public RefreshLayoutRunnable(FormEntryTabletActivity activity) {
            this.activity = activity;
        }

        @Override // java.lang.Runnable
        public void run() {
            this.activity.refreshLayout();
        }
    }

    /**
     * Runs refreshLayout on the activity when this Runnable executes.
     */
    static class LayoutRefresher implements Runnable {
        final FormEntryTabletActivity activity;

        public LayoutRefresher(FormEntryTabletActivity activity) {
            this.activity = activity;
        }

        @Override // java.lang.Runnable
        public void run() {
            this.activity.refreshLayout();
        }
    }

    /**
     * Zebra discovery handler whose callbacks are empty, so found printers, completion and error
     * messages have no effect.
     */
    static class ZebraDiscoveryHandler implements DiscoveryHandler {
        public ZebraDiscoveryHandler() {
        }

        @Override // com.zebra.sdk.printer.discovery.DiscoveryHandler
        public void foundPrinter(DiscoveredPrinter printer) {
        }

        @Override // com.zebra.sdk.printer.discovery.DiscoveryHandler
        public void discoveryFinished() {
        }

        @Override // com.zebra.sdk.printer.discovery.DiscoveryHandler
        public void discoveryError(String message) {
        }
    }

    /**
     * Click handler for the add-repeat dialog. Both buttons reset repeatDialogShowing and repeatDialogFromNext.
     */
    static class AddRepeatDialogListener implements DialogInterface.OnClickListener {
        final FormEntryTabletActivity activity;
        final FormIndex index;
        final boolean nextAction;

        public AddRepeatDialogListener(FormEntryTabletActivity activity, FormIndex formIndex, boolean nextAction) {
            this.activity = activity;
            this.index = formIndex;
            this.nextAction = nextAction;
        }

        @Override // android.content.DialogInterface.OnClickListener
        public void onClick(DialogInterface dialog, int button) {
            switch (button) {
                // -1 is BUTTON_POSITIVE. The answer time is stamped and the flags are reset even if createRepeat
                // throws.
                case -1:
                    try {
                        dialog.dismiss();
                        this.activity.createRepeat(this.index);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("FormEntryTabletActivity", "createRepeatDialog onClick null");
                    }
                    this.activity.repeatDialogAnsweredAt = new Date();
                    this.activity.repeatDialogShowing = false;
                    this.activity.repeatDialogFromNext = false;
                    break;
                // -2 is BUTTON_NEGATIVE. When nextAction is set, the next action runs 100 ms after
                // dismissal. Any other button does nothing.
                case -2:
                    dialog.dismiss();
                    if (this.nextAction) {
                        new Handler().postDelayed(new NextActionRunnable(this), 100L);
                    }
                    this.activity.repeatDialogShowing = false;
                    this.activity.repeatDialogFromNext = false;
                    break;
            }
        }
    }

    /**
     * Runs the activity's next action for the stored index. Any exception is only printed.
     */
    static class NextActionRunnable implements Runnable {
        final AddRepeatDialogListener parent;

        public NextActionRunnable(AddRepeatDialogListener parent) {
            this.parent = parent;
        }

        @Override // java.lang.Runnable
        public void run() {
            try {
                this.parent.activity.performNextAction(this.parent.index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * "Add new" handler for a repeat section. It validates and saves the current answer, may collapse
     * the previous instance, and then creates the repeat.
     */
    static class AddNewSectionClickListener implements View.OnClickListener {
        final FormEntryTabletActivity activity;
        final FormIndex index;
        final TabletRepeatQuestionView questionView;

        public AddNewSectionClickListener(FormEntryTabletActivity activity, FormIndex formIndex, TabletRepeatQuestionView tabletRepeatQuestionView) {
            this.activity = activity;
            this.index = formIndex;
            this.questionView = tabletRepeatQuestionView;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppendedValueFirst(this.index, new StringBuilder("refreshAddNewSectionControls [Add new] A "), "FormEntryTabletActivity");
            // An invalid answer stops everything here.
            if (this.activity.validateCurrentAnswer()) {
                this.activity.saveCurrentAnswer(false);
                if (this.activity.isValueChanged && !this.activity.gpsFallbackShown) {
                    this.activity.showQuestionsInFullWidget();
                }
                this.activity.clearFocusAndHideKeyboard(true, true);
                TreeReference templateRef = this.index.getReference();
                TreeElement repeatTree = this.activity.mFormEntryModel.formDef.getInstance().getTemplatePath(templateRef);
                Log.i("FormEntryTabletActivity", "refreshAddNewSectionControls ref:" + templateRef + ", isAutoCollapseRepeat: " + repeatTree.isAutoCollapseRepeat());
                if (repeatTree.isAutoCollapseRepeat() && !this.questionView.isCollapsed()) {
                    // Collapse the previous repeat instance before adding a new one
                    int mult = this.index.getReference().getMultLast();
                    TreeReference collapseRef = this.index.getReference().clone();
                    // size() - 1 is the last step of the reference. For example, if the last
                    // multiplicity is 3, the collapse reference ends in multiplicity 2.
                    collapseRef.setMultiplicity(collapseRef.size() - 1, mult - 1);
                    Log.i("FormEntryTabletActivity", "refreshAddNewSectionControls collapse ref:" + collapseRef);
                    this.questionView.setCollapseSection("+");
                    // The contains check keeps duplicate references out of collapsedSectionRefs.
                    if (!this.activity.collapsedSectionRefs.contains(collapseRef)) {
                        this.activity.collapsedSectionRefs.add(collapseRef);
                    }
                }
                // Changed elements are cleared before the new repeat is created.
                this.activity.changedTreeElements.clear();
                this.activity.createRepeat(this.index);
                Log.i("FormEntryTabletActivity", "refreshAddNewSectionControls mAutoStampQuestionList.size:" + this.activity.changedTreeElements.size());
                // This loop only logs each m1 reference with its resolved element.
                Iterator it = this.activity.changedTreeElements.iterator();
                while (it.hasNext()) {
                    TreeReference questionRef = (TreeReference) it.next();
                    TreeElement elm = this.activity.mFormEntryModel.formDef.getInstance().resolveReference(questionRef);
                    Log.i("FormEntryTabletActivity", "refreshAddNewSectionControls questionRef:" + questionRef + ", elm:" + elm);
                }
            }
        }
    }

    /**
     * Opens the add-repeat dialog for the captured index, passing false as the second argument.
     */
    static class AddRepeatDialogOpener implements View.OnClickListener {
        final FormEntryTabletActivity activity;
        final FormIndex index;

        public AddRepeatDialogOpener(FormEntryTabletActivity activity, FormIndex index) {
            this.activity = activity;
            this.index = index;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            this.activity.showAddRepeatDialog(this.index, false);
        }
    }

    static class DeleteRepeatDialogListener implements DialogInterface.OnClickListener {
        final FormEntryTabletActivity activity;
        final FormIndex formIndex;
    
        public DeleteRepeatDialogListener(final FormEntryTabletActivity activity, final FormIndex formIndex) {
            this.activity = activity;
            this.formIndex = formIndex;
        }
    
        @Override
        public void onClick(final DialogInterface dialogInterface, final int n) {
            // Acts only on the positive button (DialogInterface.BUTTON_POSITIVE is -1). Any other
            // button leaves the form unchanged.
            if (n == -1) {
                final int default_INDEX = FormEntryTabletActivity.DEFAULT_INDEX;
                SharedHelpers.logDebugAppendedValueFirst(this.formIndex, new StringBuilder("deleteRepeat index.ref:"), "FormEntryTabletActivity");
                int i = 0;
                // Any exception skips every remaining step, including the view rebuild, and only
                // prints a stack trace. The finally block still logs the index the model ends on.
                try {
                    // One more than the element multiplicity, so a multiplicity of 0 gives n2 = 1.
                    // That value is part of the last-section test below.
                    final int n2 = this.activity.mFormEntryModel.getElement(this.formIndex).index.getElementMultiplicity() + 1;
                    // genericize() drops the instance positions, so this expands to every instance of
                    // the repeat in the whole form. The loop counts only those under this index's own
                    // parent. With 3 instances under one parent and 2 under another, i is 3 or 2.
                    final Vector expandReference = this.activity.mFormEntryModel.formDef.getInstance().expandReference(this.formIndex.getReference().genericize());
                    for (int j = 0; j < expandReference.size(); ++j) {
                        final int default_INDEX2 = FormEntryTabletActivity.DEFAULT_INDEX;
                        Log.i("FormEntryTabletActivity", "deleteRepeat  v:" + expandReference.get(j));
                        if (this.formIndex.getReference().getParentRef().equals(((TreeReference)expandReference.get(j)).getParentRef())) {
                            ++i;
                        }
                    }
                    final int default_INDEX3 = FormEntryTabletActivity.DEFAULT_INDEX;
                    Log.i("FormEntryTabletActivity", "deleteRepeat count:" + i + ", mutiplicity:" + n2);
                    // The only remaining section is cleared instead of removed
                    if (i == 1 && n2 == 1) {
                        Log.i("FormEntryTabletActivity", "deleteRepeat last section: CLEAR VALUE ONLY!");
                        this.activity.clearLastSectionData(this.formIndex);
                    }
                    else {
                        Log.i("FormEntryTabletActivity", "deleteRepeat mAutoStampQuestionList.size:" + this.activity.changedTreeElements.size());
                        // This loop only logs the auto-stamp questions. It changes nothing.
                        for (final TreeReference treeReference : (Vector<TreeReference>)this.activity.changedTreeElements) {
                            final TreeElement resolveReference = this.activity.mFormEntryModel.formDef.getInstance().resolveReference(treeReference);
                            final int default_INDEX6 = FormEntryTabletActivity.DEFAULT_INDEX;
                            Log.i("FormEntryTabletActivity", "deleteRepeat questionRef:" + treeReference + ", elm:" + resolveReference);
                        }
                        // deleteRepeat returns the index to continue from. Jumping to it keeps the
                        // controller off the removed node.
                        final FormIndex c = org.raltalor.collect.android.activities.FormEntryActivity.mFormEntryController.deleteRepeat(this.formIndex);
                        org.raltalor.collect.android.activities.FormEntryActivity.mFormEntryController.jumpToIndex(c);
                    }
                    // The keyboard is hidden only in full-widget mode, only while the printing flag is
                    // set, and only for a focused text input.
                    if (!this.activity.mbSingleWidget) {
                        View currentFocus = null;
                        if (this.activity.mCurrentView == null) {
                            currentFocus = ((doFormsLinearLayout)this.activity.findViewById(R.id.inside_widget_container)).findFocus();
                        }
                        else {
                            currentFocus = this.activity.mCurrentView.findFocus();
                        }
                        final int default_INDEX7 = FormEntryTabletActivity.DEFAULT_INDEX;
                        final StringBuilder sb = new StringBuilder("deleteRepeat currFocus:");
                        sb.append(currentFocus);
                        String s;
                        if (currentFocus != null) {
                            s = ", isFocused:" + currentFocus.isFocused();
                        }
                        else {
                            s = "";
                        }
                        Log.d("FormEntryTabletActivity", sb.append(s).toString());
                        if (this.activity.printing) {
                            this.activity.hideMenuPopup();
                            if (currentFocus != null && currentFocus.isFocused() && (currentFocus instanceof EditText || currentFocus instanceof doFormsAutoCompleteTextView)) {
                                ((InputMethodManager)this.activity.getSystemService("input_method")).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                                Log.i("FormEntryTabletActivity", "deleteRepeat hide keyboard");
                            }
                        }
                    }
                    // Every cache is emptied before the views are removed and rebuilt, so no widget or
                    // answer tied to the deleted instance survives.
                    final LinearLayout linearLayout = (LinearLayout)this.activity.findViewById(R.id.full_widget_container);
                    this.activity.questionWidgetCache.clear();
                    this.activity.groupWidgetCache.clear();
                    this.activity.fixedTableViews.clear();
                    this.activity.answerMap.clear();
                    this.activity.questionIndexes.clear();
                    this.activity.cleanUpFullWidgetViews();
                    // The change listener is off only while the views are removed. It is back on
                    // before the questions are rebuilt.
                    this.activity.questionViewChangeListener.setEnable(false);
                    linearLayout.removeAllViews();
                    this.activity.questionViewChangeListener.setEnable(true);
                    this.activity.showQuestionsInFullWidget();
                    // Returns to the model's current index once the rebuild is done.
                    this.activity.jumpToIndexWithFlag(this.activity.mFormEntryModel.currentIndex, 1000, true);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    final int default_INDEX8 = FormEntryTabletActivity.DEFAULT_INDEX;
                    SharedHelpers.logDebugAppendedValueFirst(this.activity.mFormEntryModel.currentIndex, new StringBuilder("deleteRepeat end: curr index.ref:"), "FormEntryTabletActivity");
                }
            }
        }
    }

    static class DeleteRepeatClickListener implements View.OnClickListener {
        final FormEntryTabletActivity activity;
        final FormIndex formIndex;
    
        public DeleteRepeatClickListener(final FormEntryTabletActivity activity, final FormIndex formIndex) {
            this.activity = activity;
            this.formIndex = formIndex;
        }
    
        @Override
        public void onClick(final View view) {
            // Points a copy of the reference at the previous instance of its last step. With
            // getMultLast() = 3, the clone's last multiplicity becomes 2.
            final int n = this.formIndex.getReference().getMultLast() - 1;
            final TreeReference clone = this.formIndex.getReference().clone();
            clone.setMultiplicity(-1 + clone.size(), n);
            boolean bWillBeDeleted;
            // With no question selected, the dialog opens without validating or saving anything.
            if (this.activity.isQuestionSelected()) {
                bWillBeDeleted = clone.equals(this.activity.mFormEntryModel.currentIndex.getReference().getParentRef());
            }
            else {
                bWillBeDeleted = true;
            }
            final int default_INDEX = FormEntryTabletActivity.DEFAULT_INDEX;
            final StringBuilder sb = new StringBuilder("refreshDeleteSectionControls index ref ");
            sb.append(this.activity.mFormEntryModel.currentIndex.getReference());
            sb.append(", fi.ref:");
            sb.append(this.formIndex.getReference());
            sb.append(", genericRef.ref:");
            sb.append(clone);
            sb.append(", bWillBeDeleted:");
            SharedHelpers.logDebugAppended(sb, bWillBeDeleted, "FormEntryTabletActivity");
            if (bWillBeDeleted) {
                this.activity.showDeleteRepeatDialog(this.formIndex);
            }
            else if (this.activity.validateCurrentAnswer()) {
                this.activity.saveCurrentAnswer(false);
                if (this.activity.isValueChanged && !this.activity.gpsFallbackShown) {
                    this.activity.showQuestionsInFullWidget();
                }
                this.activity.showDeleteRepeatDialog(this.formIndex);
            }
        }
    }

    static class CheckListRepeatCondition implements FormDef.IncrementCondition {
        final FormEntryTabletActivity activity;
    
        public CheckListRepeatCondition(final FormEntryTabletActivity activity) {
            this.activity = activity;
        }
    
        // Passes at a repeat group whose instance node uses a checklist
        @Override
        public boolean passed(final Vector vector, final Vector vector2, final Vector vector3, final FormDef formDef) {
            boolean b = false;
            final int j = vector.size() - 1;
            // j is the deepest level. An empty path (j = -1) never passes, because of the j >= 0
            // check.
            if ((j == -1 || vector3.elementAt(j) instanceof GroupDef) && j >= 0 && ((GroupDef)vector3.elementAt(j)).getRepeat()) {
                final TreeReference childInstanceRef = formDef.getChildInstanceRef(vector3, vector2);
                // A reference that resolves to no node does not pass.
                if (formDef.getInstance().resolveReference(childInstanceRef) != null && formDef.getInstance().resolveReference(childInstanceRef).bUseCheckList) {
                    b = true;
                }
            }
            return b;
        }
    }

    static class SectionCollapseClickListener implements View.OnClickListener {
        final FormEntryTabletActivity activity;
        final TabletRepeatQuestionView questionView;
    
        public SectionCollapseClickListener(final FormEntryTabletActivity activity, final TabletRepeatQuestionView questionView) {
            this.activity = activity;
            this.questionView = questionView;
        }
    
        @Override
        public void onClick(final View view) {
            // Needs a question shown on the page. The answer is saved only when the current index
            // is not the last shown one and it validates.
            if (!this.activity.mFormEntryModel.currentIndex.equals(this.activity.questionIndexes.get(this.activity.questionIndexes.size() - 1)) && this.activity.validateCurrentAnswer()) {
                this.activity.saveCurrentAnswer(false);
            }
            final boolean collapsed = this.questionView.isCollapsed();
            Log.i("FormEntryTabletActivity", TextUtils2.buildStringWithFlag("onClick bCollapse: ", ", ", collapsed).append(this.activity.mFormEntryModel.currentIndex).toString());
            // The label becomes "-" on expand and "+" on collapse. Collapsed sections are keyed by
            // their delete-index reference, and no key is added twice.
            if (collapsed) {
                this.questionView.setCollapseSection("-");
                this.activity.collapsedSectionRefs.remove(this.questionView.getDeleteIndex().getReference());
            }
            else {
                this.questionView.setCollapseSection("+");
                if (!this.activity.collapsedSectionRefs.contains(this.questionView.getDeleteIndex().getReference())) {
                    this.activity.collapsedSectionRefs.add(this.questionView.getDeleteIndex().getReference());
                }
            }
            // Redraws the questions so the new collapsed state takes effect.
            this.activity.showQuestionsInFullWidget();
        }
    }

    static class SectionAnsweredCondition implements FormDef.IncrementCondition {
        final FormEntryTabletActivity activity;
        final FormIndex searchIndex;
    
        public SectionAnsweredCondition(final FormEntryTabletActivity activity, final FormIndex searchIndex) {
            this.activity = activity;
            this.searchIndex = searchIndex;
        }
    
        // Stops at the first question outside the section or at the first answered one
        @Override
        public boolean passed(final Vector vector, final Vector vector2, final Vector vector3, final FormDef formDef) {
            final int j = vector.size() - 1;
            boolean b = false;
            // Only question levels are tested. Groups and an empty path never stop the search.
            if ((j == -1 || vector3.elementAt(j) instanceof QuestionDef) && j >= 0) {
                final TreeReference childInstanceRef = formDef.getChildInstanceRef(vector3, vector2);
                // Leaving the section ends the search without setting exportPending.
                if (!this.searchIndex.getReference().isParentOf(childInstanceRef, false)) {
                    SharedHelpers.logDebugValueLast("isSectionNotEmpty break at ref: ", "FormEntryTabletActivity", childInstanceRef);
                    b = true;
                }
                else {
                    final TreeElement resolveReference = formDef.getInstance().resolveReference(childInstanceRef);
                    // Missing nodes, non-relevant nodes and null values count as empty, so the search
                    // goes on.
                    if (resolveReference != null && resolveReference.isRelevant() && resolveReference.getValue() != null) {
                        // An email report whose isNull() is true also counts as empty.
                        if (resolveReference.getValue() instanceof EmailReportData && ((EmailReportData)resolveReference.getValue()).isNull()) {
                            SharedHelpers.logDebugValueLast("isSectionNotEmpty EmailReportData isNull ref: ", "FormEntryTabletActivity", childInstanceRef);
                        }
                        else {
                            final int default_INDEX = FormEntryTabletActivity.DEFAULT_INDEX;
                            Log.i("FormEntryTabletActivity", SharedHelpers.newBuilderAround("isSectionNotEmpty break at ref: ", ", val: ", childInstanceRef).append(resolveReference.getValue().getDisplayText()).toString());
                            // Set only when an answered question is found. It is never cleared here.
                            this.activity.exportPending = true;
                            b = true;
                        }
                    }
                }
            }
            return b;
        }
    }

    static class RepeatCountTableRefresher implements Runnable {
        final FormEntryTabletActivity activity;
    
        public RepeatCountTableRefresher(final FormEntryTabletActivity activity) {
            this.activity = activity;
        }
    
        @Override
        public void run() {
            final int default_INDEX = FormEntryTabletActivity.DEFAULT_INDEX;
            final StringBuilder sb = new StringBuilder("refreshVariableRepeatCountTables refresh FV, mbSingleWidget:");
            sb.append(this.activity.mbSingleWidget);
            sb.append(", mFormEntryModel.getFormIndex().ref: ");
            sb.append(this.activity.mFormEntryModel.currentIndex.getReference());
            sb.append(", bSaving:");
            SharedHelpers.logDebugAppended(sb, this.activity.saving, "FormEntryTabletActivity");
            // In single-widget mode nothing is refreshed, and only the end is logged.
            if (!this.activity.mbSingleWidget) {
                Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables startDetectANR 2");
                // ANR detection runs from here until stopDetectANR at the end of this branch.
                this.activity.startDetectANR(this.activity.defaultPage);
                final LinearLayout linearLayout = (LinearLayout)this.activity.findViewById(R.id.full_widget_container);
                this.activity.questionWidgetCache.clear();
                this.activity.groupWidgetCache.clear();
                this.activity.fixedTableViews.clear();
                // Unlike the delete-repeat refresh, elementMap is cleared too.
                this.activity.elementMap.clear();
                this.activity.answerMap.clear();
                this.activity.questionIndexes.clear();
                FormIndex currentFormIndex = null;
                // The current question's index is kept before mCurrentView is cleared, so focus can be
                // restored after the rebuild.
                if (this.activity.mCurrentView instanceof QuestionView) {
                    currentFormIndex = ((QuestionView)this.activity.mCurrentView).getFormIndex();
                }
                Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables currIdx:" + currentFormIndex);
                this.activity.mCurrentView = null;
                this.activity.cleanUpFullWidgetViews();
                linearLayout.removeAllViews();
                // The listener stays off through the rebuild and the jump, and comes back on only at
                // the end.
                this.activity.questionViewChangeListener.setEnable(false);
                // While saving, nothing is rebuilt and the container stays empty.
                if (!this.activity.mbSingleWidget && !this.activity.saving) {
                    this.activity.showQuestionsInFullWidget();
                    // If the rebuild set no current view, one is taken from the widget showing the
                    // remembered index, and the controller jumps there.
                    if (this.activity.mCurrentView == null) {
                        final View indexView = this.activity.traverseQuestionWidget((doFormsLinearLayout)this.activity.findViewById(R.id.inside_widget_container), currentFormIndex);
                        if (indexView instanceof AnswerWidget) {
                            this.activity.mCurrentView = ((AnswerWidget)indexView).getQuesionView();
                            FormEntryActivity.mFormEntryController.jumpToIndex(currentFormIndex);
                        }
                        SharedHelpers.logInfoAppended(new StringBuilder("refreshVariableRepeatCountTables currFocus: ").append(indexView).append(", reset mCurrentView:"), this.activity.mCurrentView, "FormEntryTabletActivity");
                    }
                }
                // Skipped when e() returns 1 for the current index.
                if (this.activity.mFormEntryModel.getElementType(this.activity.mFormEntryModel.currentIndex) != FormEntryController.EVENT_END_OF_FORM) {
                    TreeElement resolveReference = null;
                    // A failed lookup is treated like a deleted node.
                    try {
                        resolveReference = this.activity.mFormEntryModel.formDef.getInstance().resolveReference(this.activity.mFormEntryModel.currentIndex.getReference());
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The repeat count change may have removed the current node. In that case the form
                    // restarts from its beginning.
                    if (resolveReference != null) {
                        this.activity.jumpToIndexWithFlag(this.activity.mFormEntryModel.currentIndex, 1000, true);
                    }
                    else {
                        Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables node has been deleted -> jump to begin");
                        FormEntryActivity.mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                    }
                }
                this.activity.questionViewChangeListener.setEnable(true);
                this.activity.gpsFallbackShown = false;
                this.activity.cancelANRToast();
                this.activity.stopDetectANR();
                final int j = FormEntryTabletActivity.DEFAULT_INDEX;
                Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables stopDetectANR 2");
                Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables refresh FV END (2)");
            }
            else {
                Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTables refresh FV END (3)");
            }
        }
    }

    static class RepeatCountTableRedrawer implements Runnable {
        final FormEntryTabletActivity activity;
    
        public RepeatCountTableRedrawer(final FormEntryTabletActivity activity) {
            this.activity = activity;
        }
    
        @Override
        public void run() {
            final int default_INDEX = FormEntryTabletActivity.DEFAULT_INDEX;
            final StringBuilder sb = new StringBuilder("refreshVariableRepeatCountTables refresh FV NOT DELETE AND RE-CREATE , mbSingleWidget:");
            sb.append(this.activity.mbSingleWidget);
            sb.append(", bSaving:");
            SharedHelpers.logDebugAppended(sb, this.activity.saving, "FormEntryTabletActivity");
            // Unlike the full refresh, nothing is cleared or removed before redrawing. Nothing happens
            // in single-widget mode or while saving.
            if (!this.activity.mbSingleWidget && !this.activity.saving) {
                this.activity.showQuestionsInFullWidget();
            }
        }
    }

    static class RepeatCountTableRebuilder implements Runnable {
        final FormEntryTabletActivity activity;
    
        public RepeatCountTableRebuilder(final FormEntryTabletActivity activity) {
            this.activity = activity;
        }
    
        @Override
        public void run() {
            // This refresh has no single-widget or saving check, no ANR detection and no listener
            // toggling. Any exception reaches the caller of run().
            final int default_INDEX = FormEntryTabletActivity.DEFAULT_INDEX;
            Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTablesE2B refresh FV");
            final LinearLayout linearLayout = (LinearLayout)this.activity.findViewById(R.id.full_widget_container);
            this.activity.questionWidgetCache.clear();
            this.activity.groupWidgetCache.clear();
            this.activity.fixedTableViews.clear();
            this.activity.elementMap.clear();
            this.activity.answerMap.clear();
            this.activity.questionIndexes.clear();
            this.activity.cleanUpFullWidgetViews();
            linearLayout.removeAllViews();
            this.activity.showQuestionsInFullWidget();
            // When the current node no longer exists after the rebuild, the controller goes to the
            // beginning of the form.
            if (this.activity.mFormEntryModel.formDef.getInstance().resolveReference(this.activity.mFormEntryModel.currentIndex.getReference()) != null) {
                this.activity.jumpToIndexWithFlag(this.activity.mFormEntryModel.currentIndex, 1000, true);
            }
            else {
                Log.i("FormEntryTabletActivity", "refreshVariableRepeatCountTablesE2B node has been deleted -> jump to begin");
                FormEntryActivity.mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            }
        }
    }

    /**
     * Runs on a worker thread. It builds the dialog chosen by dialogId, shows it, then blocks in this
     * thread's own message loop until that loop is quit.
     */
    static class ModalDialogRunnable implements Runnable
    {
        final FormEntryTabletActivity owner;
        final int dialogId;

        public ModalDialogRunnable(FormEntryTabletActivity owner, int dialogId) {
            this.owner = owner;
            this.dialogId = dialogId;
        }

        @Override
        public void run() {
            // A Looper must exist on this thread before dialogs are created here. Keeping it in
            // owner.looper lets a dismiss listener quit the loop later.
            Looper.prepare();
            owner.looper=Looper.myLooper();

            switch (dialogId) {


                // Both buttons share one listener. Dismissing the dialog quits this thread's loop.
                case 1:
                    AlertDialog confirm = new AlertDialog.Builder(owner).create();
                    DialogInterface.OnClickListener onClickConfirm = new ConfirmAnswerListener(owner);
                    confirm.setOnDismissListener(new ModalDialogDismissListener(owner));
                    confirm.setMessage(owner.getString(R.string.variable_repeat_delete_confirm));
                    confirm.setButton(owner.getString(R.string.yes), onClickConfirm);
                    confirm.setButton2(owner.getString(R.string.no), onClickConfirm);
                    confirm.setCancelable(false);
                    owner.confirmDialog = confirm;
                    break;
                case 10:
                    // Case 10 registers owner for location updates and then shows a wait dialog.
                    owner.exportPath="";//reset it
                    if (owner.locationManager == null)
                        owner.locationManager = (LocationManager) owner.getSystemService(Context.LOCATION_SERVICE);

                    // A non-positive minimum error falls back to 100. A negative maximum becomes 0, so
                    // -5 gives 0 and 0 stays 0.
                    owner.mGpsMinError= (owner.mGpsMinError <= 0) ? 100 : owner.mGpsMinError;
                    owner.mGpsMaxError= (owner.mGpsMaxError < 0) ? 0 : owner.mGpsMaxError;
                    Log.i("FormEntryTabletActivity", "startCaptureLocation mGpsMinError: " + owner.mGpsMinError);
                    Log.i("FormEntryTabletActivity", "startCaptureLocation mGpsMaxError: " + owner.mGpsMaxError);

                
                
                    // If no LocationManager could be obtained, no updates are requested but the
                    // progress dialog is still shown.
                    if(owner.locationManager!=null) {
                        if (owner.locationManager
                                .isProviderEnabled(LocationManager.GPS_PROVIDER) && owner.locationManager
                                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            Log.i("FormEntryTabletActivity", "startCaptureLocation GPS_PROVIDER & NETWORK_PROVIDER");
                            // Zero time and distance means updates arrive as often as the provider
                            // delivers them. When both providers are enabled, both are registered.
                            owner.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                                    owner);


                            owner.locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, 0, 0, owner);

                        } else if (owner.locationManager
                                .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            Log.i("FormEntryTabletActivity", "startCaptureLocation GPS_PROVIDER ");
                            owner.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                                    owner);
                        } else if (owner.locationManager
                                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                            Log.i("FormEntryTabletActivity", "startCaptureLocation NETWORK_PROVIDER ");
                            owner.locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, 0, 0, owner);
                        } else {
                            Log.i("FormEntryTabletActivity", "startCaptureLocation GPS_PROVIDER & NETWORK_PROVIDER disabled !");
                            // With both providers disabled, the use-last-location dialog is shown
                            // instead, and break skips the progress dialog.
                            owner.confirmDialog = owner.showUseLastLocationDialog();
                            break;
                        }
                    }

                
                    // The dialog is not cancelable, so only its OK/Cancel buttons or owner.keyListener
                    // end the wait.
                    owner.progressDialog2 = new ProgressDialog(owner);
                    DialogInterface.OnClickListener clickListener = new LocationFallbackListener(owner);
                    owner.progressDialog2.setCancelable(false);
                    owner.progressDialog2.setIndeterminate(true);
                    owner.progressDialog2.setTitle(owner.getString(R.string.getting_location));
                    owner.progressDialog2.setMessage(owner.getString(R.string.gps_wait_msg));
                    owner.progressDialog2.setButton(DialogInterface.BUTTON_POSITIVE,
                            owner.getString(R.string.ok),
                            clickListener);
                    owner.progressDialog2.setButton(DialogInterface.BUTTON_NEGATIVE,
                            owner.getString(R.string.cancel),
                            clickListener);
                    owner.progressDialog2.setOnKeyListener(owner.keyListener);
                    owner.confirmDialog = owner.progressDialog2;
                    break;

            }
            // For any other dialogId, whatever confirmDialog already holds is shown.
            if (null != owner.confirmDialog)
                owner.confirmDialog.show();
            Looper.loop(); // keeps this thread's looper running while the dialog is shown
        
        
        }
    }

    /**
     * Returns true only when the innermost repeat group has no instance node at the current
     * multiplicities and its generic reference matches one in owner.categoryElements.
     */
    static class EmptyRepeatCondition implements FormDef.IncrementCondition
    {
        final FormEntryTabletActivity owner;

        public EmptyRepeatCondition(FormEntryTabletActivity owner) {
            this.owner = owner;
        }

        @Override
        public boolean passed(Vector repeatContextIndices,
                              Vector repeatContextMultiplicities,
                              Vector currentElements, FormDef formDef) {

            TreeReference ref1;
            // This is -1 when there is no repeat context, and that case returns false.
            int repeatContextIndicesIndex = repeatContextIndices.size() - 1;
            if (repeatContextIndicesIndex == -1 || currentElements.elementAt(repeatContextIndicesIndex) instanceof GroupDef) {
                // A group without repeat returns false. A non-group element also ends at false.
                if (repeatContextIndicesIndex >= 0 && ((GroupDef) currentElements.elementAt(repeatContextIndicesIndex)).getRepeat()) {
                    TreeReference tr = formDef.getChildInstanceRef(currentElements,
                            repeatContextMultiplicities);
                    if (formDef.getInstance().resolveReference(tr) == null) {
                        for (Iterator i = owner.categoryElements.iterator(); i
                                .hasNext();) {
                            ref1 = (TreeReference) i.next();
                            // genericize drops multiplicities, so any instance of the same repeat
                            // matches.
                            if (tr.genericize().equals(ref1.genericize())) {
                                com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugValueLast("showExceedMaximumWarning ref1: ",
                                        "FormEntryTabletActivity", ref1);
                                return true;
                            }
                        }
                    }
                } else
                    return false;
            }


            return false;
        }
    }

    /**
     * The body is empty, so running this has no effect.
     */
    static class NoOpRunnable implements Runnable
    {
        final FormEntryTabletActivity owner;

        public NoOpRunnable(FormEntryTabletActivity owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // intentionally does nothing
        }
    }

    /**
     * Stores the confirm dialog's answer in owner.modalDialogResult as "YES" or "NO". Any other button
     * value leaves it unchanged.
     */
    static class ConfirmAnswerListener implements DialogInterface.OnClickListener
    {
        final FormEntryTabletActivity owner;

        public ConfirmAnswerListener(FormEntryTabletActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
            case DialogInterface.BUTTON_NEGATIVE: 
                owner.modalDialogResult = "NO";
                break;

            case DialogInterface.BUTTON_POSITIVE: 
                owner.modalDialogResult = "YES";
                break;
            }
        }
    }

    /**
     * Quits the worker thread's loop started by ModalDialogRunnable when the dialog closes, so
     * that thread can finish. Exceptions from quit are only printed.
     */
    static class ModalDialogDismissListener implements DialogInterface.OnDismissListener
    {
        final FormEntryTabletActivity owner;

        public ModalDialogDismissListener(FormEntryTabletActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (owner.looper!=null) {
                try {
                    owner.looper.quit();
                    Log.i("FormEntryTabletActivity", "onDismiss: mLooper.quit()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static class LocationChoiceListener implements DialogInterface.OnClickListener
    {
        final FormEntryTabletActivity owner;

        public LocationChoiceListener(FormEntryTabletActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
            case DialogInterface.BUTTON_NEGATIVE: 
                // lastLocation is cleared first so returnLocation gets null.
                owner.lastLocation=null;
                owner.returnLocation();
                break;

            case DialogInterface.BUTTON_POSITIVE: 
                List<String> providers=owner.locationManager.getAllProviders();
                // The first provider with a cached fix wins, in getAllProviders order. If none has a
                // fix, any earlier lastLocation value is kept.
                for (String string : providers) {
                    if(owner.locationManager.getLastKnownLocation(string)!=null) {
                        owner.lastLocation=owner.locationManager.getLastKnownLocation(string);
                        break;
                    }
                }
                if(owner.lastLocation ==null)
                {
                    // Missing keys read as "0". A stored value that is not a number throws
                    // NumberFormatException.
                    SharedPreferences sp = owner.getSharedPreferences("LocationPrefsFile",
                            Activity.MODE_PRIVATE);
                    owner.lastLocation=new Location("gps");
                    owner.lastLocation.setAccuracy(Float.valueOf(sp.getString(
                                    "lastAccuracy", "0")));
                    owner.lastLocation.setAltitude(Double.valueOf(sp.getString(
                                    "lastAltitute", "0")));
                    owner.lastLocation.setLatitude(Double.valueOf(sp.getString(
                                    "lastLatitude", "0")));
                    owner.lastLocation.setLongitude(Double.valueOf(sp.getString(
                                    "lastLongitude", "0")));
                    // Only a positive accuracy is returned. With all defaults the accuracy is 0, so
                    // returnLocation is not called.
                    if (owner.lastLocation.getAccuracy()>0)
                        owner.returnLocation();
                } else {
                    if (owner.lastLocation.getAccuracy()>0)
                        owner.returnLocation();                
                }
                break;
            }
        
        }
    }

    /**
     * Cancel clears lastLocation before returnLocation. OK returns whatever lastLocation holds at that
     * moment.
     */
    static class LocationFallbackListener implements DialogInterface.OnClickListener
    {
        final FormEntryTabletActivity owner;

        public LocationFallbackListener(FormEntryTabletActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
            case DialogInterface.BUTTON_NEGATIVE: 
                owner.lastLocation=null;
                owner.returnLocation();
                break;

            case DialogInterface.BUTTON_POSITIVE: 
                owner.returnLocation();
                break;
            }
        
        }
    }

    /**
     * Shows a short, centered toast with the processing_dialog layout from a worker thread that has
     * its own Looper.
     */
    static class ProcessingToastRunnable implements Runnable
    {
        final FormEntryTabletActivity owner;

        public ProcessingToastRunnable(FormEntryTabletActivity owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            try {
                Looper.prepare();
                // An existing toast is reused: it is cancelled and then shown again.
                if (null != owner.toast) {
                    owner.toast.cancel();
                } else {
                    LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View text = inflater.inflate(R.layout.processing_dialog, null);
                    owner.toast=null;
                    owner.toast = new Toast(owner);
                    owner.toast.setView(text);
                    owner.toast.setDuration(Toast.LENGTH_SHORT);
                    owner.toast.setGravity(Gravity.CENTER, 0, 0);
                
                }
                owner.toast.show();
                Log.i("FormEntryTabletActivity", "showImmediatelyToast show Toast!");
                // loop() does not return until this looper is quit. Errors as well as exceptions are
                // only printed.
                Looper.loop();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

        
        }
    }

    /**
     * Dismisses the given constraint dialog. Any exception thrown by dismiss is printed and ignored.
     */
    static class ConstraintDialogDismisser implements Runnable
    {
        final FormEntryTabletActivity owner;
        final AlertDialog constraintDialog;

        public ConstraintDialogDismisser(FormEntryTabletActivity owner, AlertDialog constraintDialog) {
            this.owner = owner;
            this.constraintDialog = constraintDialog;
        }

        @Override
        public void run() {
            try {
                constraintDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        
        }
    }

    static class KeyboardHeightDetector implements Runnable
    {
        final FormEntryTabletActivity owner;
        final int inputType;

        public KeyboardHeightDetector(FormEntryTabletActivity owner, int inputType) {
            this.owner = owner;
            this.inputType = inputType;
        }

        @Override
        public void run() {
            // The result comes back to owner with request code 13. The value is passed under the
            // "input type" extra key.
            Intent i = new Intent(owner,DetectKeyboardHeightActivity.class);
            i.putExtra("input type", inputType);
            owner.startActivityForResult(i, 13);
        }
    }

    /**
     * In bottom-menu mode, swaps the bottom menu with the question navigation bar. Otherwise rebuilds
     * menuItems and shows dialog 19.
     */
    static class BottomMenuToggleListener implements View.OnClickListener 
    {
        final FormEntryTabletActivity owner;

        public BottomMenuToggleListener(FormEntryTabletActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            if(owner.menuBarMode == MenuBarMode.ON)
            {
                Log.i("FormEntryTabletActivity", "toggle menu/navigation bar");
                View linearQuestionNavigation = (QuestionNavigation) owner.findViewById(R.id.question_navigation);
                FormEntryBottomMenu linearMenu = (FormEntryBottomMenu) owner.findViewById(R.id.bottom_menu_container);

                // Exactly one bar stays visible. The navigation bar may be absent from the layout,
                // hence the null checks.
                if (linearMenu.isShown())
                {
                    linearMenu.setVisibility(View.GONE);
                    if(linearQuestionNavigation!=null)
                        linearQuestionNavigation.setVisibility(View.VISIBLE);
                }
                else
                {
                    linearMenu.setVisibility(View.VISIBLE);
                    if(linearQuestionNavigation!=null)
                        linearQuestionNavigation.setVisibility(View.GONE);
                }
                linearMenu = (FormEntryBottomMenu) owner.findViewById(R.id.bottom_menu_container);
                owner.updateBottomMenu(linearMenu);
            
            }
            else
            {
                owner.clearFocusAndHideKeyboard(false, true);
                // Always true here, since this is the branch where bottomMenuMode is false.
                if(owner.menuBarMode != MenuBarMode.ON)
                {
                    // No menu is built while auto-save runs.
                    if(owner.autoSaving)
                    {
                        Log.e("FormEntryTabletActivity", "toggleMenu return due to auto-save");
                        return; //ignore if it's autoSaving
                    }
                
                    // attempt to remove the menu dialog... if it's been shown 
                    if (owner.menuDialog != null && Integer.valueOf(Build.VERSION.SDK)<14) {
                        owner.removeDialog(19);
                        Log.e("FormEntryTabletActivity", "toggleMenu remove MENU_DIALOG");
                    }
    
                    owner.getResources();
    
                    // menuItems is rebuilt on every press. Each entry is a string resource plus an
                    // icon picked by background brightness.
                    owner.menuItems.clear();
    
                
                
                    // Save-and-continue is added outside the hubtruck package, and only when
                    // AppUtils.canSave returns false.
                    if (!owner.getPackageName().equals("com.renvorio.hubtruck.android")
                            && (!AppUtils.canSave(owner) || !AppUtils.canSave(owner))) {
                        owner.menuItems.add(new int[]{R.string.save_and_continue,
                                owner.chooseByBackgroundBrightness(R.drawable.save_cont, R.drawable.save_cont_black)});
                    }
    
                    owner.menuItems.add(new int[]{R.string.exit_without_saving,
                            owner.chooseByBackgroundBrightness(R.drawable.exit_not_saving, R.drawable.exit_not_saving_black)});
    
    
                
                    View currentFocus = null;
    
                    // Without a current view, one is built for the current form index. It only serves
                    // the checks below.
                    if (owner.mCurrentView == null) {
                        currentFocus = owner.traverseQuestionWidget(
                                (doFormsLinearLayout) owner.findViewById(R.id.inside_widget_container), owner.mFormEntryModel.currentIndex);
                    }
                    com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("toggleMenu mCurrentView: ")
                            .append(owner.mCurrentView).append(", currentFocus:"),
                            currentFocus != null ? currentFocus.getClass().getSimpleName() : "null", "FormEntryTabletActivity");
                
                    // Answer-related items need a selected question view or a ScoreCardView.
                    if ((owner.mCurrentView != null && owner.mCurrentView.isSelected())
                            || currentFocus instanceof ScoreCardView) {
                        IAnswerData initialAnswer = null ;
                        if (currentFocus instanceof ScoreCardView) {
                            //ScoreCardView might have comment 
                            ScoreCardView scoreCardView = (ScoreCardView) currentFocus;
                            // A ScoreCardView gives its comment's answer when the comment belongs to
                            // the current index. Otherwise it gives the card's own answer.
                            if (scoreCardView.getCommentEditText() != null
                                    && scoreCardView.getCommentEditText().getFormIndex().equals(owner.mFormEntryModel.currentIndex)) {
                                Log.i("FormEntryTabletActivity", "toggleMenu ScoreCardView's comment");
                                initialAnswer  =  scoreCardView.getCommentEditText().getAnswer();
                            } else {
                                //point to select-one/select
                                Log.i("FormEntryTabletActivity", "toggleMenu ScoreCardView's select-one/multi");
                                initialAnswer = scoreCardView.getAnswer();
                            }
                        } else {
                            initialAnswer = ((QuestionView) owner.mCurrentView).getAnswer();
                        }
                    
                        // Remember, forget and copy items are considered only when the event at the
                        // current index is 4.
                        if (owner.mFormEntryModel.getElementType(owner.mFormEntryModel.currentIndex) == FormEntryController.EVENT_QUESTION) {
                        
                            if (!owner.mFormEntryModel.isCurrentIndexDisabled()) {
                                // Forget is for remembered answers and Remember for non-null values.
                                // Both need remembering enabled and are skipped when
                                // formEntryModel.o() is true.
                                if (owner.isAnswerRemembered(owner.mFormEntryModel.currentIndex)) {
                                    if (AppUtils.isRememberMode(owner)) {
                                        owner.menuItems.add(new int[]{R.string.forget_answer,
                                                owner.chooseByBackgroundBrightness(R.drawable.forget, R.drawable.forget_black)});
                                    }
                                } else if (initialAnswer != null
                                        && initialAnswer.getValue() != null) {
                                    if (AppUtils.isRememberMode(owner)) {
                                        owner.menuItems.add(new int[]{R.string.remember_answer,
                                                owner.chooseByBackgroundBrightness(R.drawable.remember, R.drawable.remember_black)});
                                    }
                                }
                            }
    
                            int controlType= owner.mFormEntryModel.getQuestionPrompt(owner.mFormEntryModel.currentIndex).getControlType();
                            // Copy is excluded for these five control types. It also needs a non-null
                            // answer value and "copy_mode", which defaults to true.
                            if (controlType != 10 && 
                                    controlType != 14 &&
                            controlType != 15 &&
                            controlType != 12 &&
                            controlType != 13 &&
                            initialAnswer != null && initialAnswer.getValue() != null
                                    && PreferenceManager.getDefaultSharedPreferences(owner).getBoolean("copy_mode", true)) {
                                owner.menuItems.add(new int[]{R.string.copy_answer,
                                        owner.chooseByBackgroundBrightness(R.drawable.copy, R.drawable.copy_black)});
                            }
                        }
                    }
    
    
                    // "questionview_mode" defaults to true.
                    if (PreferenceManager.getDefaultSharedPreferences(owner).getBoolean("questionview_mode", true)) {
                        owner.menuItems.add(new int[]{R.string.bottom_menu_question_view,
                                owner.chooseByBackgroundBrightness(R.drawable.question_view, R.drawable.question_view_black)});
                    }
    
                    // show the menu dialog
                    owner.showDialog(19);
                
                
                }
            
            }
        
        
        }
    }

    /**
     * Save button handler. It forwards to saveForm with false as its argument.
     */
    static class SaveButtonListener implements View.OnClickListener
    {
        final FormEntryTabletActivity owner;

        public SaveButtonListener(FormEntryTabletActivity owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            owner.saveForm(false);
        }
    }

    /**
     * Opens the page menu dialog listing the pagination items. If there are no page items, the
     * keyboard is still hidden but no dialog appears.
     */
    static class PageMenuClickListener implements View.OnClickListener {
        final FormEntryTabletActivity activity;

        public PageMenuClickListener(FormEntryTabletActivity formEntryTabletActivity) {
            this.activity = formEntryTabletActivity;
        }

        @Override
        public void onClick(View view) {
            int page = FormEntryTabletActivity.DEFAULT_INDEX;
            Log.i("FormEntryTabletActivity", "Page menu dialog click");
            // The keyboard is hidden before the dialog opens. With a0 set, this happens only when B is
            // non-null; otherwise clearFocusAndHideKeyboard does it.
            if (this.activity.mbSingleWidget) {
                if (this.activity.mCurrentView != null) {
                    Log.i("FormEntryTabletActivity", "Page menu dialog click QV hide keyboard");
                    ((InputMethodManager) this.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.activity.mCurrentView.getWindowToken(), 0);
                }
            } else {
                Log.i("FormEntryTabletActivity", "Page menu dialog click FV hide keyboard");
                this.activity.clearFocusAndHideKeyboard(false, true);
            }
            PaginationView paginationView = (PaginationView) this.activity.findViewById(R.id.paginationview);
            TextView[] pageItems = paginationView.getPageItems();
            if (pageItems.length > 0) {
                ModeArrayAdapter modeArrayAdapter = new ModeArrayAdapter(this.activity, android.R.layout.simple_list_item_1, pageItems, 2);
                Dialog dialog = new Dialog(this.activity, android.R.style.Theme_Dialog);
                dialog.setContentView(R.layout.custom_popup_menu_dialog);
                dialog.setTitle(this.activity.getString(R.string.page_menu));
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                dialog.setOnKeyListener(this.activity.keyListener);
                ListView listView = (ListView) dialog.findViewById(R.id.dialoglist);
                listView.setAdapter(modeArrayAdapter);
                if (this.activity.mbSingleWidget) {
                    page = this.activity.mCurrentPage;
                    this.activity.computeAllBreakPageQuestions(FormEntryActivity.mFormEntryController);
                    FormIndex formIndex = this.activity.mFormEntryModel.currentIndex;
                    int i = page;
                    // Find the page whose index range contains the current form index
                    for (page = 1; page < this.activity.pageIndexes.size(); page++) {
                        // Page p is chosen when C0[p-1] < formIndex <= C0[p]. With four entries in C0
                        // and an index between the second and third, i becomes 2. If formIndex is null
                        // or nothing matches, i keeps the B0 value.
                        if (formIndex != null && formIndex.compareTo(this.activity.pageIndexes.get(page - 1)) > 0 && formIndex.compareTo(this.activity.pageIndexes.get(page)) <= 0) {
                            i = page;
                            break;
                        }
                    }
                    // C0 is emptied once the page is found, so the search only ever uses what is in it
                    // after the d0 call above.
                    this.activity.pageIndexes.clear();
                    Log.i("FormEntryTabletActivity", "getCurrentPageByCurrentIndex:" + i);
                    paginationView.setSelectedIndex(i);
                    // List positions start at 0 and page numbers at 1, hence the minus one. Page 2
                    // selects row 1.
                    listView.setSelection(i - 1);
                } else {
                    listView.setSelection(this.activity.mCurrentPage - 1);
                }
                listView.setOnItemClickListener(new PageMenuItemClickListener(this, dialog, pageItems));
                page = FormEntryTabletActivity.DEFAULT_INDEX;
                Log.i("FormEntryTabletActivity", "Show Page menu dialog");
            }
        }
    }

    static class PageMenuItemClickListener implements AdapterView.OnItemClickListener
    {
        final PageMenuClickListener outer;
        final Dialog menuDialog;
        final TextView[] items;

        public PageMenuItemClickListener(PageMenuClickListener outer, Dialog menuDialog, TextView[] items) {
            this.outer = outer;
            this.menuDialog = menuDialog;
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {       
            // The menu dialog is dismissed before the TextView at the same position is passed to
            // owner.pageButtonListener. An out-of-range position or any handler exception is logged, not
            // rethrown.
            try {
                menuDialog.dismiss();
                outer.activity.pageButtonListener.onClick(items[position]);
            }
            catch(Exception e) {
                Log.e("FormEntryTabletActivity",e.toString());
            }
        }
    }

    /**
     * Returns true for a non-group element of data type 17 that has no ref, or is relevant and not
     * hideInMobile. It also returns true for a repeat element once menuBarState reaches 100 and the
     * element or its parent is type 18.
     */
    static class UnansweredQuestionCondition implements FormDef.IncrementCondition {
        final FormEntryTabletActivity activity;

        public UnansweredQuestionCondition(FormEntryTabletActivity formEntryTabletActivity) {
            this.activity = formEntryTabletActivity;
        }

        @Override
        public boolean passed(Vector vector, Vector vector2, Vector vector3, FormDef formDef) {
            int size = vector.size() - 1;
            TreeReference treeReference;
            TreeElement resolveReference;
            boolean inTable;
            // size is the index of the last level; an empty path gives -1, skips both branches and
            // returns false.
            if (size != -1 && !(vector3.elementAt(size) instanceof GroupDef)) {
                treeReference = formDef.getChildInstanceRef(vector3, vector2);
                TreeElement resolveReference2 = formDef.getInstance().resolveReference(treeReference);
                if (resolveReference2 != null) {
                    if ((resolveReference2.getRef() == null || (resolveReference2.isRelevant() && !resolveReference2.hideInMobile)) && resolveReference2.dataType == 17) {
                        return true;
                    }
                }
            } else if (size >= 0 && ((GroupDef) vector3.elementAt(size)).getRepeat()) {
                treeReference = formDef.getChildInstanceRef(vector3, vector2);
                if (formDef.getInstance().resolveReference(treeReference) != null) {
                    // Count repeat instances; passes once 100 are reached on a type-18 element or parent
                    this.activity.menuBarState = this.activity.menuBarState + 1;
                    resolveReference = formDef.getInstance().resolveReference(treeReference);
                    inTable = resolveReference.dataType == 18 || resolveReference.getParent().dataType == 18;
                    if (this.activity.menuBarState >= 100 && inTable) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    static class VariableSyncListener implements SyncCompleteListener {
        final FormEntryTabletActivity activity;

        public VariableSyncListener(FormEntryTabletActivity formEntryTabletActivity) {
            this.activity = formEntryTabletActivity;
        }

        @Override
        public void synchronizationComplete(ArrayList<String> arrayList, List<CustomLayoutUtils.UserVariables> list) {
            String str = (arrayList == null || arrayList.isEmpty()) ? "noVariableToSync" : arrayList.get(0);
            if (str.equals("noVariableToSync") || str.equals("syncSuccessfully")) {
                if (list != null && !list.isEmpty()) {
                    for (CustomLayoutUtils.UserVariables userVariables : list) {
                        CustomLayoutUtils.setUserVariableValueVersion(this.activity.getApplicationContext(), userVariables.ID, userVariables.Version);
                        CustomLayoutUtils.setUserVariableChangedFlag(this.activity.getApplicationContext(), userVariables.ID, false);
                    }
                }
            }
            // The progress dialog is dismissed whatever the sync outcome, including failure.
            if (this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
                this.activity.progressDialog.dismiss();
            }
        }
    }
}
