package com.renvorio.doforms.android.tablet.activities;

import SyncContracts.FormEntryCallback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ElapsedTimer;
import com.renvorio.doforms.android.utilities.FormEntryHelper;
import com.renvorio.doforms.android.utilities.FormEntrySettings;
import com.renvorio.doforms.android.utilities.FormNode;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.TabletQuestionView;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.activities.FormEntryActivity;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, FormEntryCallback, LocationListener {

	public boolean ignoreSaveFailure;
	public int currentIndex;
	public LocationManager locationManager;
	public AlertDialog alertDialog;
	public View bottomMenuView;
	public FormEntrySettings formEntrySettings;
	public boolean hasError;
	public Hashtable answerCache;
	public FormEntryHelper formEntryHelper;
	public final Hashtable questionWidgetCache = new Hashtable();
	public final Hashtable optionCache = new Hashtable();
	public final Hashtable addNewSectionIndexes = new Hashtable();
	public boolean hasPendingRefresh = false;
	public FormIndex addNewSectionIndex;
	public View scoreView;
	public boolean isValueChanged;
	public boolean printing;
	public final Vector changedElements;
	public final View.OnClickListener clickListener;
	public final Hashtable indexTable;
	public ElapsedTimer formRecordStore;

	/**
	 * Timing starts in the constructor; end() logs the seconds since the last start() and can be
	 * called more than once.
	 */
	public class ElapseTime {
		String functionName;
		Date ellapedTime;
	public ElapseTime(String functionName) {
		this.functionName = functionName;
		this.start();
	}

		public void start() {
			ellapedTime = new Date();
		}

		public void end() {
			com.obvovan.ptouch.sdk.printdemo.a.l(com.obvovan.ptouch.sdk.printdemo.a.b() - ellapedTime.getTime(), 1000.0F,
					new StringBuilder("ELAPSED TIME: ").append(functionName).append(": "), " second(s)", "ElapseTime");
		}
	}

	public final void printTemplate(d_2 prompt) {
		this.processPrint(new PrintBrotherGetTemplateCallback(prompt));
	}

	/**
	 * Rebuilds the question tree for the current page, then updates pagination, the add-section
	 * link and the score view, and finally hides the progress bar.
	 */
	@Override
	public void R2()
	{
		AppUtils.logCall("showQuestionsInFullWidget");
		final Date startTime = new Date();
		com.obvovan.ptouch.sdk.printdemo.a.o(B0, "FormEntryTabletActivity",
				new StringBuilder("showQuestionsInFullWidget mCurrentPage: "));
		// Returning here also skips hiding the progress bar and the view cleanup at the end of the
		// method.
		if (FormEntryActivity.P2 == null)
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
						+ x.f().countElementChanged(x.f().getInstance().getRoot(), changes) + ", changes.size:"
						+ changes.size()
						+ ", mFormIndexQuestionViewList.size:" + this.questionWidgetCache.size());
				updateFacingsTables();
			} else {
				refreshFacingsTables();
			}
			refreshFacingsTable.end();
			ElapseTime createRepeatSection = new ElapseTime("showQuestionsInFullWidget createRepeatSectionN");
			org.raltalor.collect.android.tasks.c_2 formloader = new org.raltalor.collect.android.tasks.c_2();
			formloader.K(this);
			if (!ignoreSaveFailure) {
				formloader.i(FormEntryActivity.P2, false);
			} else {
				formloader.j(FormEntryActivity.P2, false, true, null);
				v(true, x.f());
			}
			createRepeatSection.end();
			final FormNode rootNode = new FormNode("root");
			Hashtable<String, Boolean> rootNodeMap = new Hashtable<String, Boolean>();
			// The walk below moves the form to its beginning, so the current position is saved
			// here and put back afterwards.
			FormIndex currentIndexMap = x.g();
			FormEntryActivity.P2.e(FormIndex
					.createBeginningOfFormIndex());
			FormIndex index = x.g();
			// Cleared so the break-page pass refills it from scratch on every call.
			C0.clear();
			ElapseTime getAllBreakPageQuestions = new ElapseTime("showQuestionsInFullWidget getAllBreakPageQuestions");
			if (AppConstants.isRelease) {
				computeAllBreakPageQuestions(FormEntryActivity.P2);
			} else {
				collectBreakPageQuestions(FormEntryActivity.P2);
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
				index = x.f().incrementIndex(index);
				// These bounds need B0 to be at least 1 and below C0.size(); otherwise get throws
				// and the general catch ends the build.
				if (AppConstants.isRelease) {
					// Only the questions of the current page are collected
					if (index.compareTo(C0.get(B0 - 1)) <= 0) {
						// This continue skips the end-of-form check after the switch, so leaving
						// the form has to be caught here or the loop would never end.
						if (index.isInForm()) {
							continue;
						}
						break;
					}
					if (index.compareTo(C0.get(B0)) > 0) {
						break;
					}
				}
				final String formQuestionText = getChildElementName(index);
				org.elrovex.form.api.a caption = x.c(index);
				boolean visited;
				if ((formQuestionText != null)
						&& (rootNodeMap.get(formQuestionText) != null))
				{
					visited = ((Boolean) rootNodeMap.get(formQuestionText))
							.booleanValue();
				}
				else
				{
					visited = false;
				}
				switch (x.e(index))
				{
				case 2:
					if (!x.a(index) || caption.e() != 0) {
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
					if ((index.compareTo(C0.get(B0 - 1)) > 0
							&& index.compareTo(C0.get(B0)) <= 0) && (addNewSectionIndex == null) && 
						x.p(index) && !AppUtils.getInstanceForce().isExpandable(index, x)) {
						addNewSectionIndex = index;
					}
					
					Log.i("FormEntryTabletActivity", "showQuestionsInFullWidget canCreateModelIfNecessary true");
					
					if (!this.hasPendingRefresh) {
						root.addChild(new FormNode(index.toString(), formQuestionText), createNoVisibleNode);
					} else {
						root.addChild(new FormNode(index.toString(), formQuestionText), createNoVisibleNode);
					}
					break;
				case 16:
					FormNode group;
					if (!visited)
					{
						rootNodeMap.put(formQuestionText, new Boolean(true));
						group = new FormNode(index.toString(), formQuestionText);
						group.expanded = AppUtils.getInstanceForce().isExpandable(index, x);
						group.visited = AppUtils.getInstanceForce().isHidden(index, x) || AppUtils.getInstanceForce().isReadOnly(index, x);
						
						if (AppUtils.getInstanceForce().isExpandable(index, x)) {
							group.formIndex = index;
						}
						root.addChild(group, createNoVisibleNode);
						if (!AppUtils.getInstanceForce().isExpandable(index,x)) {
							// Non-expandable groups are recorded, keyed by their node.
							addNewSectionIndexes.put(group, b0(index));
						}
					}
					else
					{
						// A name seen again while still open reuses the existing group, so each
						// new instance becomes another child of that same group.
						group = root.parent;
					}
					root = new FormNode(formQuestionText, index);
					
					group.addChild(root, true);
					break;
				case 4:
					FormNode rp = new FormNode(caption.d(), index);
					if (!x.l(index).H0())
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
			FormEntryActivity.P2.e(currentIndexMap);
			PaginationView pagination2 = (PaginationView) findViewById(R.id.paginationview);
			// Pagination and the page menu are shown only when C0 holds more than two entries.
			if (C0.size() > 2) {
				pagination2.setVisibility(View.VISIBLE);
				pagination2.c(C0, x);
				pagination2.setSelectedIndex(B0);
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
				bottomMenuDialogPaginationView.c(C0, x);
				bottomMenuDialogPaginationView.setSelectedIndex(B0);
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
				if (C0.size() > 2)
					findViewById(R.id.page_menu).setVisibility(View.VISIBLE);
				else {
					findViewById(R.id.page_menu).setVisibility(View.GONE);
				}
			}

			// In release builds the cache is refreshed only when the count is positive; otherwise
			// the previous cache, possibly null, is kept and the score view is not rebuilt.
			if (AppConstants.isRelease) {
				final int countResult = countElementsInVector(x.f().getInstance().getRoot(), changes);
				Log.i("FormEntryTabletActivity", "showQuestionsInFullWidget countScore:" + countResult);
				if (countResult > 0) {
					this.answerCache = FormEntryActivity.t2();
				}
			} else {
				this.answerCache = FormEntryActivity.t2();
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
					org.elrovex.form.api.a sectionCaption = x.c(addNewSectionIndex);
					findViewById(R.id.add_new_sectione_container)
							.setVisibility(View.VISIBLE);

					((TextView) findViewById(R.id.add_new_section))
							.setText(getString(R.string.add_new_section,
									new Object[] { sectionCaption.d() }));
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
													R2();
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
					this.scoreView = L(this.answerCache);
				}
			} else {
				this.scoreView = L(this.answerCache);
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
				if (B0 == C0.size() - 1) {
					score_view_container.addView(this.scoreView, newlayout);
				}
			}

			// Set only after a full build; a caught failure leaves it as it was.
			hasPendingRefresh = true;
			Log.i("FormEntryTabletActivity",
					"showQuestionsInFullWidget total of view: "
							+ full_widget_container.getChildCount());
			Log.i("FormEntryTabletActivity", "showQuestionsInFullWidget current index: " + currentIndexMap);
			formRecordStore.logElapsed();
			formRecordStore = new ElapsedTimer("showQuestionsInFullWidget XX");
			FormEntryActivity.P2.e(currentIndexMap);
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
		com.obvovan.ptouch.sdk.printdemo.a.l(stopTime.getTime() - startTime.getTime(), 1000.0F,
				android.device.a.q("ELAPSED TIME: ", "showQuestionsInFullWidget", ": "), " second(s)", "ElapseTime");
	}

}
