package com.renvorio.doforms.android.tablet.activities;

import android.database.Cursor;
import android.location.LocationListener;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import callbacks.FormEntryCallback;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.TabletQuestionView;
import com.renvorio.doforms.android.widgets.WidgetContainer;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import listeners.FormChangeListener;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.XPathConditional;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.widgets.q_2;
import org.raltalor.collect.android.widgets.t_2;

/**
 * Tablet form entry that switches between a single-widget view and a full page of question
 * widgets, keeping per-page caches that must be cleared whenever the full page is rebuilt.
 */
public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener,
		FormEntryCallback, LocationListener {
	public int currentIndex;

	public enum MenuBarMode {
		ON, OFF
	}

	public MenuBarMode menuBarMode;

	public PopupWindow popupWindow;

	public View bottomMenuView;

	public final Hashtable questionWidgetCache = new Hashtable<>();

	public final Hashtable groupWidgetCache = new Hashtable<>();

	public final Hashtable answerMap = new Hashtable<>();

	public final Hashtable fixedTableViews = new Hashtable<>();

	public final Hashtable elementMap = new Hashtable<>();

	public final Hashtable cachedItems = new Hashtable<>();

	public final Vector mTreeElementChanged = new Vector<>();

	public View scoreView;

	public boolean clickInProgress;

	public final View.OnFocusChangeListener focusChangeListener;

	public final int defaultPage;

	public final Vector pendingIndexes;

	public boolean formReady;

	public final FormChangeListener formChangeListener;

	public boolean isValueChanged;

	public final Hashtable booleanValuesByKey;

	public final Hashtable pendingItems;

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
	if (!singleWidget && B != null) {
		((RelativeLayout) findViewById(R.id.rl)).removeView(B);
		if (B instanceof org.raltalor.collect.android.views.b_2) {
			t_2 qw = ((org.raltalor.collect.android.views.b_2) B).getWidgetClass();
			if (qw instanceof org.raltalor.collect.android.widgets.y_2){
				((org.raltalor.collect.android.widgets.y_2) qw).cleanUp();
			}
			idxToRemove = ((org.raltalor.collect.android.views.b_2) B).getFormIndex();
		}
		B = null;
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
	boolean bChanged = (this.a0 != singleWidget);
	this.a0 = singleWidget;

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
		C0.clear();
		fixedTableViews.clear();
		elementMap.clear();
		cleanUpFullWidgetViews();
		g1 = null;
		view.removeAllViews();
	} else {
		findViewById(R.id.required_title).setVisibility(View.VISIBLE);
		if (x != null) {
			FormIndex idx = x.b;
			// Only a real question qualifies here, never the beginning or end marker.
			if (x.a.getChild(idx) instanceof QuestionDef && !idx.isBeginningOfFormIndex() && !idx.isEndOfFormIndex()) {
				// 17: page-break question
				if (bChanged && x.l(x.b).e.dataType == 17) {
					Log.i("FormEntryTabletActivity", "toggleSingleOrFullWidget Go back FormView due to auto return at page-break");
					updatePageIndex();
					showQuestionsInFullWidget();
					if (idxToRemove != null) {
						FormEntryActivity.P2.e(idxToRemove);
						// The controller is first set to the detached widget's index, then jumped
						// to x.b, so the full page ends on the current question.
						jumpToIndexWithFlag(x.b, 1000, false);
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
			if (bChanged && x != null) {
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
		org.raltalor.collect.android.database.b_2 fileDbAdapter = new org.raltalor.collect.android.database.b_2(this);
		fileDbAdapter.Q1();
		try {
			Cursor fileDetails = fileDbAdapter.y0(g, null);
			try {
				if (null != fileDetails && fileDetails.getCount() > 0) {
					String status = fileDetails.getString(fileDetails
							.getColumnIndex("status"));
					String type = fileDetails.getString(fileDetails.getColumnIndex("type"));
					if ("pending_modify".equals(type) || "pending_send_status".equals(type)
						|| "pending_send_gps".equals(type)) {
						Log.i("FormEntryTabletActivity", "cleanUpTempForm do nothing due to type: " + type);
					} else {
						Log.i("FormEntryTabletActivity", "cleanUpTempForm: Remove from review if no changes are saved. mIsRemoveFromReview: " + H0_3);
						if ((status != null && status.equals("dispatch_recalled")) || H0_3
								|| "temp_invisible".equals(type)) {
							if (fileDbAdapter.R(g)) {
								// The folder is g up to and including the last '/'. For example
								// "/forms/r1/a.xml" gives "/forms/r1/". If g has no '/', cutOff is
								// 0 and the path is empty.
								int cutOff = g.lastIndexOf("/") + 1;
								String path = g.substring(0, cutOff);

								org.raltalor.collect.android.utilities.a.n(path);
								FormEntryActivity.k(path);
							}
							Log.i("FormEntryTabletActivity", "cleanUpTempForm delete recalled-record: " + g + ", succ:" + g);
						} else {
							org.raltalor.collect.android.tasks.c_2.v(g, FormEntryActivity.P2);
							l();
							Log.i("FormEntryTabletActivity", "prevously saved");
							Q();
						}
					}
				} else {//delete it
					int cutOff = g.lastIndexOf("/") + 1;
					String path = g.substring(0, cutOff);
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
					org.raltalor.collect.android.utilities.a.n(path);
					FormEntryActivity.k(path);
				}
			} finally {
				if (fileDetails != null && !fileDetails.isClosed()) {
					fileDetails.close();
				}
			}
		} finally {
			// Runs on every exit after Q1(), including when the cursor handling throws.
			fileDbAdapter.p();
		}
	}
	
	/**
	 * Walks backward from the end of the form over elements listed in mTreeElementChanged. It
	 * stops at the first relevant question whose prompt reports Y0() and may run its skip logic.
	 * If none is found, the original index is restored and the page is optionally refreshed. The
	 * early returns leave the change list uncleared.
	 */
	public final void triggerJumpToOnSaving(boolean refresh){
		Vector changed = this.mTreeElementChanged;
		Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving mTreeElementChanged.size():" + changed.size() + ":" + Arrays.toString(changed.toArray()));
		FormEntryController controller = FormEntryActivity.P2;
		if (controller == null) {
			Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving Exited due to mFormEntryController == null");
			return;
		}
		FormEntryModel model = controller.a;
		if (O) {
			Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving return due to saving");
			return;
		}
		FormIndex bak = model.b;
		FormDef formDef = model.a;
		// Starting at the end-of-form index lets the backward walk cover every element.
		controller.e(FormIndex.createEndOfFormIndex());
		FormIndex ref = model.b;
		boolean bFound = false;
		try {
			do {
				ref = formDef.decrementIndexByCondition(ref, curIndex -> {
					if (mTreeElementChanged.size() == 0) {
						return false;
					}

					return mTreeElementChanged.contains(FormEntryActivity.P2.a.a.getChild(curIndex));
				});
				// 4: question event
				if (model.e(ref) == 4) {
					final FormEntryPrompt formEntryPrompt = FormEntryActivity.P2.a.l(ref);
					if (FormEntryActivity.P2.a.p(ref)
							&& formEntryPrompt.Y0()) {
						FormEntryActivity.P2.e(ref);
						// B1 is read again after the skip block rather than assumed true, so
						// anything that clears it in between keeps the loop going.
						B1 = true;

						if (isAllowSkip()) {
							setScrollSuppressed(false);
							// Captured before skipping; a skip never runs while a click is being
							// handled.
							boolean bRunSkip = !clickInProgress;
							if (!O) {
								FormIndex curIdx = null;
								if (N()) {
									curIdx = model.l(model.b).b;
								}
								FormIndex skipIdx = getIndexForSkip(formEntryPrompt);

								Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving AFTER 100 milisecs, bSaving: " + O + ", skipIdx: " + (skipIdx == null ? "null" : skipIdx.getReference()) + ", currentIdx: " + (curIdx == null ? "null" : curIdx.getReference()) + ", bRunSkip: " + bRunSkip);
								// curIdx stays null when N() is false, so any non-null skip target
								// then counts as different.
								if (bRunSkip && (skipIdx != null && !skipIdx.equals(curIdx))) {
									FormEntryActivity.P2.e(formEntryPrompt.b);
									startDetectANR(defaultPage);
									processSkipAction(formEntryPrompt);
									cancelANRToast();
									stopDetectANR();
								}
							}
							setScrollSuppressed(true);
						}
						if (B1) {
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
		
		B1 = false;

		Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving bak ref:" + (bak == null ? "null" : bak.getReference())
				+ ", cur ref:" + (model.b == null ? "null" : model.b.getReference())
				+ ", bFound:" + bFound + ", bRefresh:" + refresh);
		// With no match, the controller goes back to its starting index. A refresh either
		// re-renders the page or re-jumps, unless B already shows that index.
		if (!bFound) {
			FormEntryActivity.P2.e(bak);
			if (refresh) {
				if(!isFormIndexInCurrentPage(model.b)) {
					ensureCurrentPage();
				}else if(B instanceof org.raltalor.collect.android.views.b_2) {
					if(!bak.equals( ((org.raltalor.collect.android.views.b_2) B).getFormIndex())) {
						jumpToIndexWithFlag(model.b, 10, true);
					}
				}else {
					jumpToIndexWithFlag(model.b, 10, true);
				}
			}
		}
		Log.i("FormEntryTabletActivity", "triggerJumpToOnSaving end at:" + model.b);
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
				fi = x.a.decrementIndex(fi);
				Log.i("FormEntryTabletActivity", "isLastSectionNotEmpty fi , group name: "
						+ getChildElementName(fi));
				if (FormEntryActivity.P2.a.e(fi) == 4) {
					final FormEntryPrompt formEntryPrompt = FormEntryActivity.P2.a
							.l(fi);

					if (formEntryPrompt.B() != null
							&& FormEntryActivity.P2.a
									.p(fi)
							) {
						if (formEntryPrompt.B() instanceof EmailReportData
								&& ((EmailReportData) formEntryPrompt
										.B()).isNull()) {
							Log.i("FormEntryTabletActivity", "isLastSectionNotEmpty EmailReportData isNull ");
						} else {
							Log.i("FormEntryTabletActivity", "isLastSectionNotEmpty value: "
									+ formEntryPrompt.z());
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
		FormIndex bakidx = x.b;
		final FormIndex idx = (FormIndex) C0.get(B0 - 1);
		Log.i("FormEntryTabletActivity", "triggerAutoStampWhenPageIsDisplayFirstTime page ref: " + idx);

		FormEntryActivity.P2.e(idx);
		handleFormElementState();

		if (idx.isBeginningOfFormIndex()) {
			// it's beginning, discard
			Log.i("FormEntryTabletActivity", "triggerAutoStampWhenPageIsDisplayFirstTime BEGINNING page break!!");
		} else if (idx.getReference() != null) {
			// dataType 17 marks a page-break question; any other type here is treated as a
			// sub-page break and is not stamped.
			if (x.a.getInstance().resolveReference(idx.getReference()).dataType != 17) {
				Log.i("FormEntryTabletActivity", "triggerAutoStampWhenPageIsDisplayFirstTime sub-pagebreak!!");
			} else {
				// The stamp is the milliseconds since the epoch written as a decimal string.
				FormEntryActivity.P2.i(idx, new StringData(String.valueOf(new Date().getTime())));
			}
		}
		unhandleFormElementState();

		// Per the existing comment above, 4 is the question event code.
		setAutoStampQuestions(4);
		
		if (isValueChanged) {
			// just refresh
			showQuestionsInFullWidget();
		}
		FormEntryActivity.P2.e(bakidx);
	}

	/**
	 * Rebuilds the full page. Caches are cleared and child views cleaned before they are removed,
	 * then the page is shown again.
	 */
	@Override
	public final void L1() {
		LinearLayout view = (LinearLayout) findViewById(R.id.full_widget_container);

		questionWidgetCache.clear();
		groupWidgetCache.clear();
		fixedTableViews.clear();
		elementMap.clear();
		answerMap.clear();
		C0.clear();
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
					((WidgetContainer) tv.widgetContainer).cleanUp();
				}
				if (tv.auxWidget != null) {
					((q_2) tv.auxWidget).cleanUp();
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

		TreeElement initialElement = x.c(searchIndex).m().e;
		if (!initialElement.bUseCheckList) {
			return false;
		}
		condition = initialElement.getChecklistCond();
		if (initialElement.isShowAllWhenQuesBlank()) {
			if (!StringUtils.isBlank(condition)) {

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
				FormDef formDef = x.a;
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
}
