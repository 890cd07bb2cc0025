/*
 * Builds one row of a repeat section in a form. The caption constructor makes a header row
 * (TOP_SECTION) with collapse and delete links, or a bottom row (BOTTOM_SECTION) with an add-new
 * button. The text constructor makes an "End of repeatable section" add-new row or a blank spacer,
 * each indented with horizontal offsets. Border state lives in aboveBorder and belowBorder, which
 * only redrawBorder changes; redrawBorder rebuilds the background, and the BorderedCell methods
 * report borders and widths from it. refreshView rewrites the header label from the live form
 * model and reads deleteIndex. updateWidth sizes the row from the display width and runs again on
 * every invalidate.
 */
package com.renvorio.doforms.android.views;

import app.context.MiscUtils;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.DebouncedClickListener;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.EnumSet;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.StringWidget;

/**
 * The public fields below are reachable directly as well as through the getters, so callers can
 * change state without going through redrawBorder or the setters.
 */
public final class TabletRepeatQuestionView extends QuestionView implements BorderedCell {
	public static final int DEFAULT_VALUE = 0;

	/**
	 * Set only by the caption constructor and null otherwise; redrawBorder, hasRightBorder and the
	 * border-width methods branch on it.
	 */
	public SectionType sectionType;
	/**
	 * Starts as the caption's index and can be replaced later through setFormIndexForPosition.
	 */
	public FormIndex formIndexForPosition = null;	
	/**
	 * Null for text rows, which is what isBorderEnabled tests; the heading colours and
	 * redrawBorder dereference it.
	 */
	public org.elrovex.form.api.FormEntryCaption prompt;
	/**
	 * True only for caption rows; setAddNewOnClickListener uses it to choose between enabling or
	 * disabling the control and showing or hiding it.
	 */
	public final boolean addNewEnabled;
	/**
	 * refreshView looks up the model element at this index to read the repeat header.
	 */
	public FormIndex deleteIndex; 
	/**
	 * Starts true, so redrawBorder(ABOVE, true) does nothing until the flag has been cleared.
	 */
	public boolean aboveBorder = true;
	/**
	 * Current bottom-border flag, handled the same way for BELOW.
	 */
	public boolean belowBorder = true;

	/**
	 * The context must be an Activity, or the cast below throws ClassCastException. Text
	 * containing "End of repeatable section" gives the add-new layout; any other text gives a
	 * question layout used as a spacer.
	 */
	@SuppressWarnings("unused")
	public TabletRepeatQuestionView(Context context, String text, int offsetCount) {
		super(context, "");
		addNewEnabled = false;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView textView;
		if (text.contains("End of repeatable section")) {
			// add new subform
			inflater.inflate(R.layout.tablet_repeat_add_new_view, this, true);
			textView = (TextView) this.findViewById(R.id.add_new_text);
		} else {
			inflater.inflate(R.layout.tablet_repeat_question_view, this, true);
			textView = (TextView) this.findViewById(R.id.question_text);
		}

		Activity activity = (Activity) context;
		float exist_width = (getResources().getDimension(R.dimen.inside_widget_container_padding_left) + getResources()
				.getDimension(R.dimen.inside_widget_container_padding_right));
		int screen_width = activity.getWindowManager().getDefaultDisplay().getWidth();

		LinearLayout offsetContainer = (LinearLayout) this.findViewById(R.id.offset_container);
		if (text.contains("End of repeatable section")) {
			MiscUtils.addHorizontalOffsets(this.getContext(), offsetContainer, 4, offsetCount);			
		} else {
			// The spacer's text is emptied and its height set to 0, so only the offset container
			// takes up space.
			textView.setText("");
			textView.setHeight(0);
			MiscUtils.addHorizontalOffsets(this.getContext(), offsetContainer, 0, offsetCount);				
		}
	}

	/**
	 * On large screens only TOP_SECTION inflates a layout, with its padding and margins cleared
	 * and its collapse and delete links hidden. On phones, TOP_SECTION gets a heading row and
	 * BOTTOM_SECTION gets an add-new button, each drawn with a full border before margins and
	 * width are adjusted.
	 */
	public TabletRepeatQuestionView(Context context, final org.elrovex.form.api.FormEntryCaption caption, final FormIndex deleteIndex, SectionType sectionType) {
		super(context, "");
		addNewEnabled = true;
		prompt = caption;
		formIndexForPosition = caption.index;
		this.deleteIndex = deleteIndex;
		Log.i("", "TabletRepeatQuesionView " + (deleteIndex !=null ? deleteIndex.getReference() : "null"));
		View view = null;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.sectionType = sectionType;
		Button addNewButton;

		if (AppUtils.instance.isLargeScreen(this.getContext())) {
			if (sectionType == SectionType.TOP_SECTION) {
				inflater.inflate(R.layout.shading_tablet_repeat_question_view, this, true);
				LinearLayout container = (LinearLayout) this.findViewById(R.id.add_new_container);
				container.setPadding(0, 0, 0, 0);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				// hide buttons
				this.findViewById(R.id.collapse_section_text).setVisibility(View.GONE);
				this.findViewById(R.id.delete_section_text).setVisibility(View.GONE);
				// Tablet headers use the printing text style instead of the shaded heading
				// colours.
				TextView questionText = (TextView) this.findViewById(R.id.question_text);
				questionText.setTextAppearance(context, R.style.TabletQuestionPrintingText);
			}
		} else { // phone layout
			
			if (sectionType == SectionType.TOP_SECTION) {
				inflater.inflate(R.layout.shading_tablet_repeat_question_view, this, true);
				TextView questionText = (TextView) this.findViewById(R.id.question_text);
				// This needs prompt, which was assigned earlier in the constructor: the text is
				// black unless the prompt is a shaded heading.
				questionText.setTextColor(getHeadingTextColor());

				int minimumHeight = (int) getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
				// The caption text is replaced by a single space before centring; refreshView
				// writes the real label into this view later.
				questionText.setText(" ");
				StringWidget.centerVertically(minimumHeight, questionText);
				view = (LinearLayout) this.findViewById(R.id.add_new_container);

				// ALL skips the no-change check and draws with the current flags, both still true
				// here, so a fully bordered background is always painted.
				redrawBorder(BorderStyle.ALL, true);

				TextView deleteText = (TextView) findViewById(R.id.delete_section_text);
				// The order matters because ColorStateList uses the first state set that matches,
				// so pressed wins over enabled; the colours below line up by position.
				int[][] states = new int[][] { 
					new int[] { android.R.attr.state_pressed}, // pressed
					new int[] {-android.R.attr.state_enabled}, // disabled
					new int[] { android.R.attr.state_enabled } // enabled
				};

				int[] colors = new int[] { 
						context.getResources().getColor(R.color.shading_button_pressed_color),
						context.getResources().getColor(R.color.shading_disable_text_color),
						getHeadingTextColor()
				};
				ColorStateList colorList = new ColorStateList(states, colors);

				deleteText.setTextColor(colorList);

				// The collapse link shares the delete link's colour states.
				TextView collapseText = (TextView) findViewById(R.id.collapse_section_text);
				collapseText.setTextColor(colorList);
			} else if (sectionType == SectionType.BOTTOM_SECTION) {
				inflater.inflate(R.layout.shading_tablet_repeat_add_new_view, this, true);
				view = (LinearLayout) this.findViewById(R.id.add_new_container);

				addNewButton = (Button) findViewById(R.id.add_new_text);
				// The add-new Button is the label itself, referred to as a TextView.
				TextView label = addNewButton;
				String s = caption.getRepeateTransitionText();
				// A null or empty transition text falls back to the string resource.
				if (s == null || s.equals("")) {
					s = context.getResources().getString(R.string.add_new_add_another_repeat);
				}
				label.setText(s);

				// For a bottom section, redrawBorder sets the button background to the prompt's
				// shaded button drawable.
				redrawBorder(BorderStyle.ALL, true);

				label.setTextColor(caption.toEntryPrompt().getShadedButtonTextColor(getContext()));

				int minimumHeight = (int) getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
				StringWidget.centerVertically(minimumHeight, label);
			}

			// When add-new is read-only, the control is hidden; the null check guards layouts that
			// lack it.
			if (caption.toEntryPrompt().mTreeElement.isReadonlyAddNew()) {
				if (findViewById(R.id.add_new_text) != null)
					findViewById(R.id.add_new_text).setVisibility(View.GONE);
			}
			// view stays null when no phone layout was inflated, which happens when sectionType is
			// null; the margin changes are then skipped.
			if (view != null) {
				if (caption.isRemovingSpaveAbove()) {
					// The existing layout params object is changed in place; only the top margin
					// is cleared.
					LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) view.getLayoutParams());
					params.topMargin = 0;
				}

				if (caption.isRemovingSpaveBelow()) {
					LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) view.getLayoutParams());
					params.bottomMargin = 0;
				}
			}
			// Only the phone branch sizes the row here; large-screen rows get their width when
			// invalidate calls updateWidth.
			updateWidth();
		}
	}

	/**
	 * Uses the shading fill colour resource unless the prompt is a shaded heading, in which case
	 * the prompt's heading colour is used; prompt must be non-null.
	 */
	public int getHeadingColor() {
		final Context context = getContext();
		int fill = context.getResources().getColor(R.color.shading_fill_color);
		final FormEntryPrompt prompt = this.prompt.toEntryPrompt();
		if (prompt.isShadedHeading(context))
			fill = prompt.getHeadingColor(context);

		return fill;
	}

	/**
	 * Black unless the prompt is a shaded heading, in which case the prompt's text colour is used.
	 */
	public int getHeadingTextColor() {
		final Context context = getContext();
		int text = Color.BLACK;
		final FormEntryPrompt prompt = this.prompt.toEntryPrompt();
		if (prompt.isShadedHeading(context))
			text = prompt.getTextColor(context);

		return text;
	}

	/**
	 * Update the label as (x) and (x/y) based on the new count.
	 */
	public final void refreshView(org.elrovex.form.api.FormEntryCaption caption) {
		TextView textView = (TextView) this.findViewById(R.id.question_text);
		// Multiplicity is zero-based, so the first instance is shown as 1.
		int position = caption.index.getElementMultiplicity() + 1;
		String suffix = "";
		String totalString = "";
		// The total part is built only when the template at this reference enables repeat counts;
		// a count of 0 is shown as 1.
		if (caption.form.getInstance().getTemplatePath(caption.index.getReference()).isRepCountDisplay()) { // count is displayed
			int instanceCount = AppUtils.instance.getVariableCountRepeat(caption.index, FormEntryActivity.mFormEntryController.model);
			totalString = String.valueOf(instanceCount != 0 ? instanceCount : 1);
			totalString = android.device.StringHelpers.concat("/", totalString);
		}
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(new StringBuilder("refresh: ").append(caption.getLongText()).append(" (")
				.append(position).append(totalString), ")", "TabletRepeatQuesionView");
		// Without a count, the second instance of "Name" reads "Name (2)".
		textView.setText(AppUtils.instance.toDisplayText( caption.getLongText() + " (" + position + totalString + ")"));
		// deleteIndex is resolved against the live controller model, so it must point to an
		// existing element.
		String value= FormEntryActivity.mFormEntryController.model.getElement(deleteIndex).toEntryPrompt().getRepeatHeader();
		if (!StringUtils.isNullOrEmpty(value)) {
			// A non-empty header replaces the position. With no count shown the suffix stays
			// empty, giving for example "Name (A)"; otherwise the position, a space and the total
			// part follow the header text.
			suffix = "".equals(totalString) ? suffix : position + " " + totalString;
			textView.setText(AppUtils.instance.toDisplayText( caption.getLongText() + " (" + value + suffix + ")"));
		}
	}

	/**
	 * A listener makes the control clickable and shows or enables it; null hides or disables it.
	 * Caption rows with deleteVisible toggle enabled, so the control keeps its place; all other
	 * cases toggle visibility between VISIBLE and GONE.
	 */
	public final void setAddNewOnClickListener(View.OnClickListener listener, boolean deleteVisible) {
		View view = findViewById(R.id.add_new_text);
		if (view != null) {
			if (listener != null) {
				if (addNewEnabled) {
					if (deleteVisible)
						view.setEnabled(true);
					else
						view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.VISIBLE);
				}

				view.setClickable(true);
				view.setFocusable(true);
				view.setOnClickListener(listener);
			} else {
				if (addNewEnabled) {
					// make add new repeat button greyed out
					if (deleteVisible)
						view.setEnabled(false);
					else
						view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The DebouncedClickListener is given the view, the listener and 1000, and is not stored;
	 * nothing happens when the layout has no collapse link.
	 */
	public void setCollapseSectionOnClickListener(View.OnClickListener listener) {
		TextView view = (TextView) findViewById(R.id.collapse_section_text);
		if (view != null) {
			DebouncedClickListener clkLis = new DebouncedClickListener(view, listener, 1000);
		}
	}

	/**
	 * Only phones get a delete handler, so on large screens this does nothing; a null listener
	 * hides the link.
	 */
	public void setDeleteSectionOnClickListener(View.OnClickListener listener) {
		if (!AppUtils.instance.isLargeScreen(this.getContext())) {
			View view = findViewById(R.id.delete_section_text);
			if (view != null) {
				if (listener != null) {
					DebouncedClickListener clkLis = new DebouncedClickListener(view, listener, 1000);
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The symbol also stores the collapse state, because isCollapsed is true only when the text is
	 * "+".
	 */
	public void setCollapseSection(String symbol) {
		TextView textView = (TextView) findViewById(R.id.collapse_section_text);
		if (textView != null) {
			textView.setText(symbol);
		}
	}

	/**
	 * Returns false when the layout has no collapse link.
	 */
	public final boolean isCollapsed() {
		TextView textView = (TextView) findViewById(R.id.collapse_section_text);
		return textView != null && "+".equals(textView.getText().toString());
	}

	/**
	 * Takes a View visibility constant and does nothing when the link is absent.
	 */
	public void setCollapseVisible(int visibility) {
		View view = (TextView) findViewById(R.id.collapse_section_text);
		if (view != null)
			view.setVisibility(visibility);

	}

	/**
	 * Restores only this view's own saved state, not its children's, so child views keep the
	 * values set in code.
	 */
	@Override
	public final void dispatchRestoreInstanceState(SparseArray container) {
		this.dispatchThawSelfOnly(container);
	}

	public void setAnswer(FormEntryPrompt answer) {
		throw new NullPointerException();
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		throw new NullPointerException();
	}

	/**
	 * Returns null when the inflated layout has no question_view_content.
	 */
	public ViewGroup getQuestionContents() {
		View view = (ViewGroup) this.findViewById(R.id.question_view_content);
		return (ViewGroup) view;
	}

	/**
	 * When deselected, the default text colours are taken from a fresh TextView; when selected,
	 * the selected-cell border colour is used. Either way question_text must exist in the inflated
	 * layout.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);

		TextView questionText = (TextView) findViewById(R.id.question_text);
		if (!selected) {
			TextView sample = new TextView(this.getContext());
			questionText.setTextColor(sample.getTextColors());
		} else {
			int selcolor = getContext().getResources().getColor(R.color.cell_border_selected_color);
			questionText.setTextColor(selcolor);
		}
	}

	public View getIntactView() {
		return null;
	}

	public void setFormIndexForPosition(FormIndex position) {
		this.formIndexForPosition = position;
	}

	public FormIndex getFormIndexForPosition() {
		return this.formIndexForPosition;
	}

	public FormIndex getDeleteIndex() {
		return this.deleteIndex;
	}

	@Override
	public FormIndex getFormIndex() {
		return null;
	}

	@Override
	public final void setBelowBorderVisible(boolean visible) {
		redrawBorder(BorderStyle.BELOW, visible);
	}

	/**
	 * Only caption rows take part in borders.
	 */
	@Override
	public boolean isBorderEnabled() {
		return prompt != null;
	}

	/**
	 * The border counts as visible only while this view itself is VISIBLE.
	 */
	@Override
	public boolean isBorderVisible() {
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean isSubTable() {
		return false;
	}

	@Override
	public String getName() {
		return "null";
	}

	/**
	 * Needs an Activity context. With an add-new container, its width becomes the content width on
	 * large screens, or on phones the display width minus the left and right container padding.
	 * Example: a 1080 px display with 16 px padding on each side gives 1048. Without the
	 * container, only the question text width is set.
	 */
	public final void updateWidth() {
		TextView questionText = (TextView) findViewById(R.id.question_text);
		LinearLayout addContainer = (LinearLayout) findViewById(R.id.add_new_container);
		if (addContainer != null) {
			int group_padding = 0;

			// Each dimension is truncated to int on its own before the two are added.
			group_padding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
					+ (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);

			int newWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() - group_padding;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) addContainer.getLayoutParams();
			params.width = AppUtils.instance.isLargeScreen(this.getContext()) ? AppUtils.instance.getContentWidth(this
					.getContext()) : newWidth;
			addContainer.setLayoutParams(params);
		} else if (questionText != null) {
			int group_padding = 0;

			group_padding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
					+ (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
			int newWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() - group_padding;

			int mOffsetCntWidth = 0;

			int linearLayout3Width = (int) getContext().getResources().getDimension(R.dimen.tablet_group_hor_bar_width);
			Log.i("TabletRepeatQuesionView", "buildView newWidth:" + newWidth + ", mOffsetCntWidth:" + mOffsetCntWidth
					+ ", linearLayout3Width:" + linearLayout3Width);

			// The text width also subtracts the horizontal bar width and 30 more; for example,
			// 1048 minus a 100 px bar minus 30 gives 918.
			questionText.setWidth(newWidth - linearLayout3Width - 30);			
		}
	}

	/**
	 * Each invalidate reapplies the width, which is how large-screen rows get sized.
	 */
	@Override
	public final void invalidate() {
		super.invalidate();
		updateWidth();
	}

	/**
	 * Header style is shown only through the bottom border.
	 */
	@Override
	public final void setHeaderStyle(boolean isHeader) {
		redrawBorder(BorderStyle.BELOW, isHeader);
	}

	/**
	 * Reports the caption's remove-space-below flag rather than belowBorder, and false without a
	 * caption.
	 */
	@Override
	public final boolean isHeaderStyle() {
		if (prompt != null) {
			Log.i("TabletRepeatQuesionView", "isRemovingSpaceBelow "+prompt.isRemovingSpaveBelow());
			return prompt.isRemovingSpaveBelow();
		}
		
		return false;
	}

	/**
	 * Selection is shown through the top border.
	 */
	@Override
	public final void setSelectedStyle(boolean isSelected) {
		redrawBorder(BorderStyle.ABOVE, isSelected);
	}

	// Redraws the section background using the current top and bottom border flags.
	public final void redrawBorder(BorderStyle bs, boolean redraw) {
		// ABOVE and BELOW store the new flag but return early when it has not changed, so repeated
		// calls skip rebuilding the drawable; ALL changes neither flag and always redraws.
		if (bs.equals(BorderStyle.ABOVE)) {
			if (aboveBorder == redraw) {
				com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("redrawBorder ").append(bs)
						.append(" return due to no change:"), aboveBorder, "TabletRepeatQuesionView");
				return;
			}
			aboveBorder = redraw;
		} else if (bs.equals(BorderStyle.BELOW)) {
			if (belowBorder == redraw) {
				com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(new StringBuilder("redrawBorder ").append(bs)
						.append(" return due to no change:"), belowBorder, "TabletRepeatQuesionView");
				return;
			}
			belowBorder = redraw;
		}

		// Fill, left and right are always drawn, while top and bottom follow the flags. Example:
		// aboveBorder false and belowBorder true give FILL, BORDER_LEFT, BORDER_RIGHT and
		// BORDER_BOTTOM.
		EnumSet<ShadingShape.FillStyle> fillStyles = EnumSet.of(ShadingShape.FillStyle.FILL,
				ShadingShape.FillStyle.BORDER_LEFT, ShadingShape.FillStyle.BORDER_RIGHT);
		if (aboveBorder)
			fillStyles.add(ShadingShape.FillStyle.BORDER_TOP);
		if (belowBorder)
			fillStyles.add(ShadingShape.FillStyle.BORDER_BOTTOM);

		SectionType type = SectionType.TOP_SECTION;
		final org.elrovex.form.api.FormEntryCaption prompt = this.prompt;
		// Top sections paint add_new_container with a ShadingShape2. The border colour equals the
		// fill unless the prompt asks for a border around the heading, in which case the grid line
		// colour is used.
		if (sectionType == type) {
			View view = (LinearLayout) findViewById(R.id.add_new_container);
			int fill = getHeadingColor();
			float width = getContext().getResources().getDimension(R.dimen.shading_border_width);

			int border = fill;
			int gridcolor = getContext().getResources().getColor(R.color.table_grid_line_color);
			final FormEntryPrompt styledPrompt = prompt.toEntryPrompt();
			if (styledPrompt.isBorderAroundHeading(getContext()))
				border = gridcolor;

			ShadingShape2 shape = new ShadingShape2(fill, border, width, fillStyles);
			ShapeDrawable n = new ShapeDrawable(shape);
			view.setBackgroundDrawable(n);
		} else if (sectionType == SectionType.BOTTOM_SECTION) {
			Button button = (Button) findViewById(R.id.add_new_text);
			final FormEntryPrompt styledPrompt = prompt.toEntryPrompt();
			final Context context = getContext();
			button.setBackgroundDrawable(styledPrompt.getShadedButtonDrawable(context));
		}
	}
	
	@Override
	public final boolean hasLeftBorder() {
		return true;
	}
	
	@Override
	public final boolean hasRightBorder() {
		// True only for a top section whose prompt asks for a border around the heading; prompt
		// must be set when sectionType is TOP_SECTION.
		return sectionType == SectionType.TOP_SECTION && prompt.toEntryPrompt().isBorderAroundHeading(getContext());
	}
	
	@Override
	public final boolean hasTopBorder() {
		return true;
	}

	/**
	 * Driven by the caption's remove-space-above flag rather than aboveBorder, and false without a
	 * caption.
	 */
	@Override
	public final boolean hasBottomBorder() {
		if (prompt != null) {
			Log.i("TabletRepeatQuesionView", "isRemovingSpaceAbove "+prompt.isRemovingSpaveAbove());
			return prompt.isRemovingSpaveAbove();
		}
		
		return false;	
	}
	
	public SectionType getSectionType() {
		return sectionType;
	}

	/**
	 * getSectionType is dereferenced, so sectionType must be non-null. Top sections report
	 * add_new_container's layout width, or else question_text's current width, or 0 if neither
	 * exists; bottom sections report 0.
	 */
	@Override
	public int getAboveBorderWidth() {
		if (getSectionType().equals(SectionType.TOP_SECTION)) {
			TextView questionText = (TextView) findViewById(R.id.question_text);
			LinearLayout addContainer = (LinearLayout) findViewById(R.id.add_new_container);
			int width = 0;
			if (addContainer != null)
				width = addContainer.getLayoutParams().width;
			else if (questionText != null)
				width = questionText.getWidth();
			
			com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(width, "getAboveBorderWidth ", "TabletRepeatQuesionView");
			return width;
		}

		Log.i("TabletRepeatQuesionView", "getAboveBorderWidth return 0 due to BOTTOM_SECTION");
		return 0;
	}

	/**
	 * Top sections report the same width for the lower edge as for the upper edge.
	 */
	@Override
	public int getBelowBorderWidth() {
		if (getSectionType().equals(SectionType.TOP_SECTION)) {
			return getAboveBorderWidth();
		}
		
		Log.i("TabletRepeatQuesionView", "getBelowBorderWidth return 0 due to BOTTOM_SECTION");
		return 0;
	}	

	/** A repeat's header section (above its rows) or its bottom section (the add-new link). */
	public enum SectionType {TOP_SECTION, BOTTOM_SECTION}

	/** Which border of the section is redrawn. */
	public enum BorderStyle {ALL, ABOVE, BELOW}
}
