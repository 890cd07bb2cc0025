package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.LocationListener;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.obvovan.ptouch.sdk.printdemo.printprocess.BasePrint;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.ElapsedTimer;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.ScoreCardView$OnScoreCardChangeListener;
import com.renvorio.doforms.android.views.TableTextView;
import com.renvorio.doforms.android.views.doFormsEditText;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import org.elrovex.core.model.FormElementStateListener;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.d_2;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView$OnQuestionViewChangeListener;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener
{
	public static final int										CLASS_ID;
	public AlertDialog											alertDialog;
	public final Hashtable										widgetTable					= new Hashtable<>();
	public FormIndex											addNewSectionIndex;
	public View													scoreView;
	public boolean												hasError;
	public boolean												clickInProgress;
	public FormIndex											indexForSkip;
	public boolean												bIsSkipRunning;
	public final View.OnFocusChangeListener						focusChangeListener;
	/**
	 * true if answer has been changed.
	 */
	public boolean												isAnswerChanged;
	public final QuestionView$OnQuestionViewChangeListener		questionViewChangeListener;
	public final int											defaultPage;
	public final ScoreCardView$OnScoreCardChangeListener		scoreCardChangeListener;
	public BasePrint											basePrint;
	public int													printCount;
	public int													printTotal;
	public final Vector											printQueue;
	public PrintStatus											printStatus;
	public boolean												printCancelled;
	public ElapseTime											elapseTime;
	public boolean												timerRunning;
	public final state.EntryState								entryState;
	public final ArrayList										addedItems;
	public final ArrayList										removedItems;
	public boolean												isLoading;
	public boolean												isReloading;
	public final FormElementStateListener						formElementStateListener;
	public final Vector											changedParentRefs;
	public final Hashtable										repeatCountOldValues;
	public boolean												bRefreshing;
	public boolean												repeatsUnchanged;
	public String												lastMessage;
	public AlertDialog											messageDialog;
	public boolean												dialogShowing;
	public String												searchText;
	public boolean												isSearching;
	public final View.OnClickListener							pageButtonListener;
	public final View.OnClickListener							widgetContainerClickListener;
	public final Hashtable										primaryTable;
	public final Hashtable										secondaryTable;
	public Hashtable											activeTable;
	public final ArrayList										primaryList;
	public final ArrayList										secondaryList;
	public MenuBarMode											menuBarMode;
	public int													menuBarCount;
	public final Vector											pendingRefs;
	public final Vector											handledRefs;
	public final Vector											skippedRefs;
	public ElapsedTimer											fullWidgetTimer;
	public final HashSet										processedIndexes;
	public ProgressDialog										progressDialog;

	public enum PrintStatus
	{
		START,
		PRINTING,
		COMPLETED,
		NONE
	}

	public enum MenuBarMode
	{
		ON,
		OFF
	}

	public FormEntryTabletActivity()
	{
		new Date();
		addNewSectionIndex = null;
		scoreView = null;
		hasError = false;
		clickInProgress = false;
		indexForSkip = null;
		bIsSkipRunning = false;
		focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("onFocusChange 2 inside_widget_container mbSingleWidget:")
						.append(a0).append(", bRefreshing...:").append(bRefreshing).append(", v:").append(v).append(", focus:"), hasFocus,
						"FormEntryTabletActivity");

				// Until P2 is set, focus changes are ignored.
				if (FormEntryActivity.P2 != null)
				{
					// Only a view gaining focus outside a0 mode, and not during a refresh, is
					// handled here.
					if ((!a0) && (hasFocus) && (!bRefreshing))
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
							jumpToIndexWithFlag(x.b, 1000, true);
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
					FormEntryActivity.P2.e(formIndex);
					int classId = FormEntryTabletActivity.CLASS_ID;
					clearFocusAndHideKeyboard(true, true);
					// navigate to the index
					toggleSingleOrFullWidget(true, false);
					// to refresh
					R1();
				}
				catch (Exception ex)
				{
					// On failure, this navigates to the cell's index again and only logs details
					// of the prompt there; no refresh is attempted.
					try
					{
						FormIndex formIndex = ((TableTextView) v).getFormIndex();
						FormEntryActivity.P2.e(formIndex);
						int classId = FormEntryTabletActivity.CLASS_ID;
						org.elrovex.form.api.c_2 model = x;
						final d_2 p = model.l(model.b);
						Log.e("FormEntryTabletActivity", "tableCellClickListener onClick: FormIndex: " + formIndex);
						Log.e("FormEntryTabletActivity", "tableCellClickListener onClick p.getDataName(): " + p.M());
						Log.e("FormEntryTabletActivity", "tableCellClickListener onClick p.getLookup(): " + p.e.getLookup());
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
		questionViewChangeListener = new FormEntryTabletActivity$52(this);
		defaultPage = 1000;
		scoreCardChangeListener = new ScoreCardView$OnScoreCardChangeListener() {
			@Override
			public boolean onCheckedChanged(ScoreCardView scoreCardView)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				Log.i("FormEntryTabletActivity", "OnScoreCardChangeListener onCheckedChanged , mCurrentScoreCardView:"
						+ g1 + ", scoreCardView:" + scoreCardView + ", mCurrentView:"
						+ B + ", scoreCardView.getFormIndex():" + scoreCardView.getFormIndex());
				boolean bValidated = false;
				// No validation is needed when there is no current view and either no card is
				// current or the same card is clicked again.
				if ((B == null) && ((g1 == null) || (g1 == scoreCardView)))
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
					if (B != null)
					{
						saveCurrentAnswer(false);
					}
					g1 = scoreCardView;
					FormIndex formIndex = scoreCardView.getFormIndex();
					B = null;
					FormEntryActivity.P2.e(formIndex);
					final d_2 p = x.l(formIndex);
					// j2 is bracketed by handleFormElementState and unhandleFormElementState.
					// Writes made outside this pair are not covered by that handling.
					handleFormElementState();
					j2(scoreCardView.getAnswer(), false);
					unhandleFormElementState();

					// check for auto stamp
					triggerAutoStamp();

					// see if this will trigger any other questions
					Vector triggerables = x.a.getTriggerTriggerables(formIndex.getReference());
					TreeElement element = p.e;
					com.obvovan.ptouch.sdk.printdemo.a.B(new StringBuilder("OnScoreCardChangeListener onCheckedChanged getTriggerTriggerables: ")
							.append(triggerables).append(", getCategory: "), element.category, "FormEntryTabletActivity");

					if (triggerables != null)
					{
						W1(triggerables);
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
					com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("OnScoreCardChangeListener onCheckedChanged bIsSkipRunning: "),
							bIsSkipRunning, "FormEntryTabletActivity");

					if (isAllowSkip())
					{
						if (x.e(x.b) == 4)
						{
							// Scroll suppression is lifted before the delay and restored in the
							// task only when the skip does not run.
							setScrollSuppressed(false);

							final d_2 entryPrompt = x.l(x.b);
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
									com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("OnScoreCardChangeListener onCheckedChanged AFTER 100 milisecs, bSaving: ")
											.append(O).append(", bRunSkip: "), bRunSkip, "FormEntryTabletActivity");
									if ((!O) && (bRunSkip))
									{
										processSkipAction(entryPrompt);
									}
									else
									{
										setScrollSuppressed(true);
									}
									com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("OnScoreCardChangeListener onCheckedChanged bIsSkipRunning: "),
											bIsSkipRunning, "FormEntryTabletActivity");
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
					scoreCardView.setAnswer(x.l(formIndex));
					jumpToIndexWithFlag(x.b, 100, true);
				}
				return bValidated;
			}

			@Override
			public void onClick(View v)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				Log.i("FormEntryTabletActivity", "OnScoreCardChangeListener onClick , v: " + v + ", isFocused: " + v.isFocused());

				// launch keyboard
				if ((!a0) && (v.isFocused()))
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
						+ ", mbSingleWidget: " + a0 + " , hasFocus: " + hasFocus + " answer: " + editTextComment.getAnswer());
				if (!a0)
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
						final FormIndex oldFormIndex = x.b;
						final FormIndex formIndex = editTextComment.getFormIndex();
						FormEntryActivity.P2.e(formIndex);
						j2(editTextComment.getAnswer(), false);
						// jump back to previous view
						FormEntryActivity.P2.e(oldFormIndex);
					}
					else
					{
						editTextComment.setCursorVisible(true);
						if (validateCurrentAnswer())
						{
							final FormIndex formIndex = editTextComment.getFormIndex();
							FormEntryActivity.P2.e(formIndex);
							changeSelectedWidget((ScoreCardView) editTextComment.getParent());
							B = null;
						}
						else
						{
							editTextComment.setCursorVisible(false);
							jumpToIndexWithFlag(x.b, 100, true);
						}
					}
				}
			}
		};
		basePrint = null;
		printCount = 0;
		printTotal = 0;
		printQueue = new Vector<>();
		printStatus = PrintStatus.NONE;
		printCancelled = false;
		elapseTime = null;
		timerRunning = false;
		entryState = new state.EntryState();
		addedItems = new ArrayList<>();
		removedItems = new ArrayList<>();
		isLoading = false;
		isReloading = false;
		formElementStateListener = new FormElementStateListener() {
			@Override
			public void formElementStateChanged(TreeElement element, int flag, IAnswerData oldValue)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				Log.i("FormEntryTabletActivity", "formElementStateChanged question.getName():" + element.getName() + ", getParentRef: "
						+ element.getRef().getParentRef() + ", getRef: " + element.getRef()
						+ ", mCurrentActionAutoStampQuestion: " + m2 + ", flag: " + flag);
				TreeReference ref = element.getRef();
				if (flag == 17)
				{
					// Only the first event for a reference is recorded. n1 and o1 are filled only
					// when the reference is new to m1, and m2 is never queued in o1.
					if (!m1.contains(ref))
					{
						m1.add(ref);
						int dataType = element.dataType;
						if (dataType == 10)
						{
							n1.add(ref);
						}
						else if ((dataType == 19 || dataType == 23 || element.isRetrieve())
								&& !ref.equals(m2)
								&& !o1.contains(ref))
						{
							o1.add(ref);
						}
					}
				}
				else if (flag == 256)
				{
					// The reference is cloned so that setting funcName leaves the element's own
					// reference untouched. The tagged copy is what goes into o1 and m1.
					TreeReference reference = ref.clone();
					reference.funcName = "autoRunModify";
					if (!reference.equals(m2) && !o1.contains(reference))
					{
						com.obvovan.ptouch.sdk.printdemo.a.w("formElementStateChanged add auto run modify ref:",
								"FormEntryTabletActivity", reference);
						o1.add(reference);
						if (!m1.contains(reference))
						{
							m1.add(reference);
						}
					}
				}
				else if (flag == 18)
				{
					if (!p1.contains(ref))
					{
						com.obvovan.ptouch.sdk.printdemo.a.w("formElementStateChanged CHANGE_CHANGED_REPEAT ref:",
								"FormEntryTabletActivity", ref);
						p1.add(ref);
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
							android.device.a.o("isRepeatCountChanged: fa:", oldCount, newCount, ", fb:", ", ret:")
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
		bRefreshing = false;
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
						.append(a0).append(", page: ").append(view.getId() - 100)
						.append(", mCurrentPage: ");
				com.obvovan.ptouch.sdk.printdemo.a.o(B0, "FormEntryTabletActivity", builder);
				if (a0)
				{
					// If saving the current answer fails, the page click is ignored.
					if (saveCurrentAnswer(true))
					{
						C0.clear();
						setFormController(FormEntryActivity.P2);
						B0 = view.getId() - 100;
						PaginationView paginationView = (PaginationView) findViewById(R.id.paginationview);
						paginationView.populatePageButtons(C0, x);
						paginationView.setSelectedIndex(B0);
						if (C0.size() > 0)
						{
							// Pages are 1-based, so page 3 uses C0 entry 2. The size check only
							// ensures C0 is non-empty, not that B0 - 1 is within range.
							FormIndex bookmark = (FormIndex) C0.get(B0 - 1);
							com.obvovan.ptouch.sdk.printdemo.a.A(new StringBuilder("setPageButtonListener jumpToIndex: "),
									(bookmark != null ? bookmark.getReference() : "null"), "FormEntryTabletActivity");
							FormEntryActivity.P2.e((FormIndex) C0.get(B0 - 1));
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

							R1();
						}
					}
				}
				else if (validateCurrentAnswer())
				{
					saveScoreCardComment(false);
					setScrollSuppressed(false);
					saveCurrentFocusAnswer(false);
					setScrollSuppressed(true);

					int prevPage = B0;
					B0 = view.getId() - 100;
					if (C0.size() > 0)
					{
						// same page: show the normal view again
						if (AppConstants.isRelease && prevPage == B0)
						{
							showQuestionsInFullWidget();
							return;
						}
						// C0.get(B0) is the entry after this page's bookmark. Landing exactly on
						// it, or anywhere off the current page, resets the model to the page
						// bookmark.
						if (!isFormIndexInCurrentPage(x.b) || x.b.equals(C0.get(B0)))
						{
							Log.i("FormEntryTabletActivity", "setPageButtonListener SEARCH TOP INDEX FOR PAGE idx: " + C0.get(B0 - 1));
							// set it to the bookmark
							FormEntryActivity.P2.e((FormIndex) C0.get(B0 - 1));
						}
						showPage(FormEntryActivity.AnimationType.FADE, false);
					}
				}
				else
				{
					jumpToIndexWithFlag(x.b, 1000, true);
				}
			}
		};
		widgetContainerClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				int classId = FormEntryTabletActivity.CLASS_ID;
				com.obvovan.ptouch.sdk.printdemo.a.C(new StringBuilder("onClick inside_widget_container mbSingleWidget:"),
						a0, "FormEntryTabletActivity");

				if (!a0)
				{
					// When d1() holds, the current index is kept in Z before o2() runs; otherwise
					// the next action is performed at the current index.
					if (d1())
					{
						Z = x.b;
						o2();
					}
					else
					{
						performNextAction(x.b);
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
		menuBarCount = 0;
		pendingRefs = new Vector<>();
		handledRefs = new Vector<>();
		skippedRefs = new Vector<>();
		fullWidgetTimer = new ElapsedTimer("showQuestionsInFullWidget");
		processedIndexes = new HashSet<>();
		progressDialog = null;
	}
}
