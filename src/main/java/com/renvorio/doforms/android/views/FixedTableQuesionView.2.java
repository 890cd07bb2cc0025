package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;
import org.raltalor.collect.android.views.b_2;
import org.raltalor.collect.android.widgets.L;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.q_2;
import org.raltalor.collect.android.widgets.u_2;

/**
 * Question view that lays out a fixed table whose column widths come from percentage weights or
 * pixel widths, and can stretch those columns to the layout width.
 */
public final class FixedTableQuesionView extends b_2 implements
		FormElementWidget {

	private static final String LOG_TAG = "FixedTableQuesionView";

	/**
	 * Only select-one and checkbox widgets inside question views are touched; any other cell keeps
	 * its bitmaps as they are.
	 */
	public static void setWidgetBitmapWidth(int colWidth, View cell) {
		if (cell instanceof b_2) {
			b_2 qView = (b_2) cell;
			if (qView.getWidgetClass() instanceof SelectOneWidget) {
				((SelectOneWidget) qView.getWidgetClass())
						.setRadioBitmapWidth(colWidth);
			} else if (qView.getWidgetClass() instanceof L) {
				((L) qView.getWidgetClass())
						.setCheckboxBitmapWidth(colWidth);
			}
		}
	}

	public FormIndex formIndex;
	public c_2 formController;
	public ScoreCardView.OnScoreCardChangeListener scoreCardChangeListener;

	public int columnCount;

	public boolean enabled;
	public boolean[]  columnFlags;
	public boolean equallySpaceColumns;

	public boolean fitToWidth;

	public float[] columnWeights; // %
	public int[]   columnWidths; // pixel
	public boolean[] columnVisible;
	public float totalWeight;

	public float  adjustWidth;
	public boolean captionVertical;
	public CaptionBasedGridType gridType;
	public boolean rowCountDisplay;

	public boolean sequenceColumnDisplay;

	/**
	 * Filled by buildQuestionView, one widget per prompt, keyed by the prompt's b.
	 */
	public final Hashtable questionViews = new Hashtable<>();

	public int leadingColumnCount;

	public int countColWidth;
	public int sequenceColWidth;

	public boolean bluetoothEnabled;

	private int[] getScoreCardColumnWidthsByWeight() {
		TableLayout localTableView = (TableLayout) findViewById(R.id.table_body);

		// first row (header): its second cell groups the score columns
		TableRow topRow = (TableRow) localTableView.getChildAt(0);
		int[] scoreCardColumnWidths = null;
		if (topRow.getChildCount() > 0) {
			View cell = topRow.getChildAt(1);
			if (cell instanceof ViewGroup) {
				// One slot per child of the header's score group, plus slot 0 for the caption
				// column. Four score children give a length of 5.
				scoreCardColumnWidths = new int[((ViewGroup) cell).getChildCount() + 1];
			}
		}

		// check comment column
		boolean existComment = false;
		TableRow secondRow = (TableRow) localTableView.getChildAt(1);
		if (secondRow.getChildCount() > 0) {
			View cell = secondRow.getChildAt(1);
			if (cell instanceof ScoreCardRowView
					&& ((ScoreCardRowView) cell).getCommentEditText() != null) {
				existComment = true;
			}
		}

		// Score columns exclude slot 0 and, when present, the trailing comment slot. Length 5 with
		// a comment leaves 3 score columns.
		float scoreCardColumnCount = scoreCardColumnWidths.length - 1;
		if (existComment) {
			scoreCardColumnCount = scoreCardColumnWidths.length - 2;
		}

		float[] weights = columnWeights;
		int colWidth;

		// A short weight array holds one shared score weight at [1] and the comment weight at [2].
		// Otherwise the score area is the 100% remainder after the caption and comment weights.
		if (weights.length < scoreCardColumnWidths.length) {
			Log.i(LOG_TAG, "getScoreCardColumnWidthsByWeight mColumnWeights.length:"
					+ weights.length);
			colWidth = getColumnWidthByWeight(weights[1]);
		} else {
			colWidth = getColumnWidthByWeight(100.0F - weights[0]
					- (existComment ? weights[scoreCardColumnWidths.length - 1] : 0.0F));
		}

		int accumulateOfStaticWidth = 0;

		for (int i = 0; i < scoreCardColumnWidths.length; i++) {
			if (i == 0) {
				scoreCardColumnWidths[i] = getColumnWidthByWeight(weights[0]);
			} else if (existComment
					&& i == scoreCardColumnWidths.length - 1) {
				if (weights.length < scoreCardColumnWidths.length) {
					scoreCardColumnWidths[i] = getColumnWidthByWeight(weights[2]);
				} else {
					scoreCardColumnWidths[i] = getColumnWidthByWeight(weights[i]);
				}
			} else if (i == scoreCardColumnCount) {
				// the last score column takes what the others left
				scoreCardColumnWidths[i] = colWidth - accumulateOfStaticWidth;
			} else {
				// Float division rounded to the nearest pixel; the remainder lands on the last
				// score column.
				int avgWidth = Math.round(colWidth / scoreCardColumnCount);
				scoreCardColumnWidths[i] = avgWidth;
				accumulateOfStaticWidth += avgWidth;
			}
		}

		String result = "";
		for (int i = 0; i < scoreCardColumnWidths.length; i++) {
			result = result + "[" + i + "]" + scoreCardColumnWidths[i] + " ";
		}

		Log.i(LOG_TAG, "getScoreCardColumnWidthsByWeight " + result);

		return scoreCardColumnWidths;
	}

	private int getSequenceColWidth() {
		int colWidth = 0;

		if (hasSequenceColumnWeight()) {
			d_2 localFormEntryPrompt = formController.c(formIndex)
					.m();

			float totalWidth = getLayoutWidth() * adjustWidth;
			float colWeight = localFormEntryPrompt.e.getColumnWeight()[getSequenceColumnPos()];
			// Width is the weighted share of the adjusted layout width, the same formula
			// getColumnWidthByWeight uses.
			colWidth = (int) ((totalWidth * colWeight) / totalWeight);
			Log.i(LOG_TAG, "getSequenceColWidth ret:" + colWidth +
					", colWeight:" + colWeight);
		} else {
			Drawable d = getResources().getDrawable(
					R.drawable.drag_indicator);
			// Without a weight, the column is just wide enough for the drag indicator plus padding
			// on both sides.
			colWidth = (int) (getContext().getResources().getDimension(R.dimen.shading_padding) * 2) + d.getIntrinsicWidth();
		}

		Log.i(LOG_TAG, "getSequenceColWidth ret:" + colWidth);
		return colWidth;
	}

	public static void applyJustification(d_2 localFormEntryPrompt,
			TextView questionText, TextView helpText) {
		// Without justification the text views keep their current layout params. Codes other than
		// 0, 1 and 2 keep the fresh params' default gravity.
		if (!localFormEntryPrompt.e.hasJustification()) {
			return;
		}

		LinearLayout.LayoutParams qParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

		// set caption justification to the textview (0 left, 1 center, 2 right)
		if (localFormEntryPrompt.e.getCaptionJustification() == 0) {
			qParams.gravity = Gravity.LEFT;
		} else if (localFormEntryPrompt.e.getCaptionJustification() == 1) {
			qParams.gravity = Gravity.CENTER_HORIZONTAL;
		} else if (localFormEntryPrompt.e.getCaptionJustification() == 2) {
			qParams.gravity = Gravity.RIGHT;
		}

		questionText.setGravity(qParams.gravity);
		questionText.setLayoutParams(qParams);

		// set hint justification to the textview
		LinearLayout.LayoutParams hintParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

		if (localFormEntryPrompt.e.getHintJustification() == 0) {
			hintParams.gravity = Gravity.LEFT;
		} else if (localFormEntryPrompt.e.getHintJustification() == 1) {
			hintParams.gravity = Gravity.CENTER_HORIZONTAL;
		} else if (localFormEntryPrompt.e.getHintJustification() == 2) {
			hintParams.gravity = Gravity.RIGHT;
		}

		helpText.setGravity(hintParams.gravity);
		helpText.setLayoutParams(hintParams);
	}

	public final boolean containsSpecialWidget() {
		boolean ret = false;

		// A null flag array counts as no special widget.
		if (null != columnFlags) {
			for (boolean b : columnFlags) {
				if (b) {
					ret = true;
				}
			}
		}

		return ret;
	}

	public final b_2 buildQuestionView(d_2 prompt,
			OnQuestionViewChangeListener listener) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		d_2 mPromptForCaption = formController.c(formIndex).m();
		b_2 questionView = new b_2(getContext(), prompt,
				i_2, listener, false,
				mPromptForCaption.e.isRepeatableSummary());

		q_2 widget = (q_2) questionView.getWidgetClass();
		this.questionViews.put( prompt.b, widget);

		setCenterVertical(questionView);

		// Cells in a repeatable summary lose their click listener.
		if (mPromptForCaption.e.isRepeatableSummary()
				&& questionView.getWidgetClass() instanceof u_2) {
			((u_2) questionView.getWidgetClass()).a();
			questionView.setOnClickListener(null);
		}

		return questionView;
	}

	public final void fitToWidth() {
		// the flag enables the verbose logging below while fitting
		AppConstants.isOffline = true;
		TextView questionText = (TextView) findViewById(R.id.question_text);
		int initialScreenWidth = (int) (getLayoutWidth() * adjustWidth);

		if (AppConstants.isOffline) {
			Log.i(LOG_TAG, "fitToWidth START ref:" +  formIndex.getReference() +
					", bEquallySpaceColumns:" + equallySpaceColumns +
					", containsSpecialWidget: " + containsSpecialWidget() +
					", isFitToWidth: " + fitToWidth + ", mColumnWidths.length: " +
					columnWidths.length + ", newWidth: " + initialScreenWidth);
		}

		int screenWidth = initialScreenWidth;

		// Format the table
		TableLayout tableBody = (TableLayout) findViewById(R.id.table_body);
		int orgTotal = 0;

		for (int i=0;i<columnWidths.length;i++) {
			if (columnVisible[i]) {
				orgTotal+=columnWidths[i];
				StringBuilder werks = new StringBuilder("fitToWidth visibled mColumnWidths[").append(i).append("]");
				Log.i(LOG_TAG, werks.append(columnWidths[i]).toString());
			}
		}

		int originalCountColWidth = countColWidth;
		int newCountColWidth = countColWidth;

		if (rowCountDisplay) {
			if (hasRowCountColumnWeight() && orgTotal > 0) {
				// The count column keeps its share of the combined original width, in integer math
				// with the multiplication done first. Count 40, columns 360 and screen 800 give 40
				// * 800 / 400 = 80, which leaves 720.
				newCountColWidth = originalCountColWidth * screenWidth / (originalCountColWidth + orgTotal);
				screenWidth = screenWidth - newCountColWidth;

				if (AppConstants.isOffline) {
					StringBuilder werks = new StringBuilder("fitToWidth bRowCountDisplay=true countColWidth:");
					werks.append(countColWidth);
					werks.append(", change newCountColWidth:").append(newCountColWidth);
					werks.append(", change newWidth:").append(screenWidth);
					Log.i(LOG_TAG, werks.toString());
				}
			} else {
				screenWidth = screenWidth - countColWidth;

				if (AppConstants.isOffline) {
					StringBuilder werks = new StringBuilder("fitToWidth bRowCountDisplay=true countColWidth:");
					werks.append(countColWidth);
					werks.append(", change newWidth:").append(screenWidth);
					Log.i(LOG_TAG, werks.toString());
				}
			}
		}

		int originalSequenceColWidth = sequenceColWidth;
		int newSequenceColWidth = sequenceColWidth;

		if (sequenceColumnDisplay) {
			if (hasSequenceColumnWeight() && orgTotal > 0) {
				// This uses screenWidth after the count column has already been taken out, so the
				// sequence share is of the reduced width.
				newSequenceColWidth = originalSequenceColWidth * screenWidth / (originalSequenceColWidth + orgTotal);
				screenWidth = screenWidth - newSequenceColWidth;

				StringBuilder werks = new StringBuilder("fitToWidth bSequenceColumnDisplay=true sequenceColWidth:");
				werks.append(originalSequenceColWidth);
				werks.append(", change newSequenceColWidth:").append(newSequenceColWidth);
				werks.append(", change newWidth:").append(screenWidth);
				Log.i(LOG_TAG, werks.toString());
			} else {
				screenWidth = screenWidth - sequenceColWidth;
			}
		}

		// With no visible column width there is nothing to scale, and cell widths are left as they
		// are.
		if (orgTotal > 0 && (fitToWidth || hasFloatWidth(0))) {
			Log.i(LOG_TAG, "fitToWidth newWidth: " +
					screenWidth + ", orgTotal:" + orgTotal);
			boolean needToAdjust = false;
			// Only a table narrower than the space is stretched. Wider tables never shrink and get
			// their original widths back.
			if (orgTotal < screenWidth) {
				Log.i(LOG_TAG, "fitToWidth case 1: LESS THAN SCREEN WIDTH");
				needToAdjust = true;
			} else if (orgTotal > screenWidth
					&& true == equallySpaceColumns
					&& !containsSpecialWidget()) {
				Log.i(LOG_TAG, "fitToWidth case 2: GREATER THAN SCREEN WIDTH AND NO SPECIAL WIDGET : DO NOTHING");
				needToAdjust = false;
			} else {
				Log.i(LOG_TAG, "fitToWidth case 3: DO NOTHING");
				needToAdjust = false;
			}

			// Score card rows start with leadingColumnCount extra cells, so cell j maps to column
			// j - leadingColumnCount.
			boolean isScoreCardTable = leadingColumnCount > 0;

			if (needToAdjust && orgTotal != screenWidth) {
				// use formula: original x new screen width / original total
				int total = 0;
				int[] newWidths = new int[columnWidths.length];
				for (int i = 0; i < columnWidths.length; i++) {
					if (columnVisible[i]) {
						// Scaled widths truncate, and the last column takes the leftover pixels,
						// but only when it is visible. Columns of 100, 100, 100 scaled to 400
						// become 133, 133, 134.
						newWidths[i] = columnWidths[i]
								* screenWidth / orgTotal;
						if (i == columnWidths.length - 1) {
							newWidths[i] = screenWidth - total;
						} else
							total += newWidths[i];

						if (AppConstants.isOffline) {
							StringBuilder lameKid = new StringBuilder("fitToWidth [").append(i).append("]");
							Log.i(LOG_TAG, lameKid.toString() + " FROM:" + columnWidths[i]  + (orgTotal>screenWidth?" SHRINK TO ":" EXPAND TO ") + newWidths[i]);
						}
					}
				}

				// reset widths for all cells in the table
				for (int i = 0; i < tableBody.getChildCount(); i++) {
					ViewGroup row = (TableRow) tableBody.getChildAt(i);

					for (int j = 0; j < row.getChildCount(); j++) {
						View child = row.getChildAt(j);
						if (null != child) {
							TableRow.LayoutParams params = (TableRow.LayoutParams) child
									.getLayoutParams();

							if (isScoreCardTable) {

								// reset width if RowCount column or sequence
								// column
								if (rowCountDisplay
										&& j == getRowCountPos()) {
									params.width = newCountColWidth;
								} else if (sequenceColumnDisplay
										&& j == getSequenceColumnPos()) {
									params.width = newSequenceColWidth;
								} else if (columnVisible[j - leadingColumnCount]) {
									params.width = newWidths[j
											- leadingColumnCount];
								}

							} else if (columnVisible[j]) {
								params.width = newWidths[j];
							}

							// Set the correct bitmap width for
							// select one/multiple column
							setWidgetBitmapWidth(params.width, child);

							child.setLayoutParams(params);
						}
					}
				}
			} else {
				Log.i(LOG_TAG, "fitToWidth reset to original widths");

				// reset all widths
				for (int i = 0; i < tableBody.getChildCount(); i++) {
					ViewGroup row = (TableRow) tableBody.getChildAt(i);

					for (int j = 0; j < row.getChildCount(); j++) {
						View child = row.getChildAt(j);
						if (null != child) {
							TableRow.LayoutParams params = (TableRow.LayoutParams) child
									.getLayoutParams();

							if (isScoreCardTable) {
								if (rowCountDisplay
										&& j == getRowCountPos()) {
									params.width = originalCountColWidth;
								} else if (sequenceColumnDisplay
										&& j == getSequenceColumnPos()) {
									// Data cells in score card tables are shifted by the leading
									// cells, as in the stretch branch.
									params.width = originalSequenceColWidth;
								} else {
									params.width = columnWidths[j
											- leadingColumnCount];
								}
							} else {
								params.width = columnWidths[j];
							}

							// Set the correct bitmap width for
							// select one/multiple column
							setWidgetBitmapWidth(params.width, child);

							child.setLayoutParams(params);
						}
					}
				}
			}
		}
		if (AppConstants.isOffline) Log.i(LOG_TAG, "fitToWidth END");

		AppConstants.isOffline = false;
	}

	public final int getBoundWidth(TextView view) {
		float borderWidth = getResources().getDimension(R.dimen.shading_border_width);
		String text = view.getText().toString();

		// measure(0, 0) passes UNSPECIFIED specs, so the measured width is the text's natural
		// width.
		view.measure(0, 0);

		// Multiline text is measured a second time, and the two widths are only compared in the
		// log.
		if (text.contains("\n")) {
			int nOldWidth = view.getMeasuredWidth();

			view.measure(0, 0);
			Log.i(LOG_TAG, "getBoundWidthNew " + nOldWidth
					+ ">>" + view.getMeasuredWidth());
		}

		int width = view.getMeasuredWidth() - view.getPaddingLeft()
				- view.getPaddingRight();
		Log.i(LOG_TAG, "getBoundWidthNew "
				+ text
				+ ", "
				+ width
				+ ", L:"
				+ view.getPaddingLeft()
				+ ", R:"
				+ view.getPaddingRight());

		// The content width without padding, plus one border on each side, rounded to whole
		// pixels.
		return Math.round(2 * borderWidth + width);
	}

	public final ColorStateList getTextColor(int row, int col, boolean specialCol) {
		ColorStateList colorList = null;

		d_2 localFormEntryPrompt = formController.c(formIndex)
				.m();

		// Row 0 is the header. The prompt's own colors win over the defaults for header or body
		// when it supplies them.
		if (row > 0 && localFormEntryPrompt.S0(getContext())) {
			colorList = localFormEntryPrompt.m0(getContext(), specialCol);
		} else if (row == 0 && localFormEntryPrompt.R0(getContext())) {
			colorList = localFormEntryPrompt.T(getContext(), specialCol);
		} else {
			if (specialCol) {
				// ColorStateList takes the first state that matches, so "selected" must come
				// before "enabled". Enabled text is opaque black.
				int[][] states = new int[][] {{android.R.attr.state_selected},
						{-android.R.attr.state_enabled},
						{ android.R.attr.state_enabled} };

				int[] colors = new int[] {
						getContext().getResources().getColor(R.color.shading_selected_text_color),
						getContext().getResources().getColor(R.color.shading_disable_text_color),
						(int) 0xFF000000 };
				colorList = new ColorStateList(states, colors);
			} else {
				int[][] states = new int[][] { {-android.R.attr.state_enabled},
						{ android.R.attr.state_enabled} };

				int[] colors = new int[] {
						getContext().getResources().getColor(R.color.shading_disable_text_color),
						(int) 0xFF000000};
				colorList = new ColorStateList(states, colors);
			}
		}

		return colorList;
	}

	public final float getColumnWeight(int pos) {
		// A null weight array or a position past its end yields 100.
		float weight = 100;

		if (columnWeights != null && columnWeights.length > pos) {
			weight = columnWeights[pos];
		}

		if (AppConstants.isOffline)
			Log.i(LOG_TAG, "getColumWeight " + weight);

		return weight;
	}

	public final int getColumnWidthByWeight(float weight) {
		float totalWidth = getLayoutWidth() * adjustWidth;
		float totalWeight = this.totalWeight;

		// Count and sequence columns without a weight use fixed pixels, which are removed before
		// the weights share the width. Weighted ones are already part of totalWeight.
		if (rowCountDisplay && !hasRowCountColumnWeight()) {
			totalWidth -= countColWidth;
		}

		if (sequenceColumnDisplay && !hasSequenceColumnWeight()) {
			totalWidth -= sequenceColWidth;
		}

		int colWidth = (int) ((totalWidth * weight) / totalWeight);

		// Widths below one pixel, including negative ones after the subtractions, become 0.
		if (colWidth < 1) {
			Log.i(LOG_TAG, "getColumnWidthByWeight REPLACE : "
					+ colWidth + " with 0 ");
			colWidth = 0;
		}

		int ret = (int) colWidth;

		Log.i(LOG_TAG, "getColumnWidthByWeight weight:" + weight + ", ret:" + ret);
		return ret;
	}

	public final int getCountColWidth(int maxRow) {
		int colWidth = 0;

		if (hasRowCountColumnWeight()) {
			d_2 localFormEntryPrompt = formController.c(formIndex)
					.m();

			float totalWidth = getLayoutWidth() * adjustWidth;
			float colWeight = localFormEntryPrompt.e.getColumnWeight()[getRowCountPos()];
			colWidth = (int) ((totalWidth * colWeight) / totalWeight);
			Log.i(LOG_TAG, "getCountColWidth ret:" + colWidth +
					", colWeight:" + colWeight);
		} else {
			// measure the widest row number to size the count column
			TextView rowCount = (TextView) ((LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.tablet_fixed_table_row_count, null, true);
			// The largest row number sets the widest label the count column must fit.
			rowCount.setText(String.valueOf(maxRow));

			int paddingNeighbor = (int) (getContext().getResources().getDimension(R.dimen.shading_padding) * 2);

			colWidth = paddingNeighbor + getBoundWidth(rowCount);
		}

		Log.i(LOG_TAG, "getCountColWidth ret:" + colWidth + ", max:" + maxRow);
		return colWidth;
	}

}
