package com.renvorio.doforms.android.views;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.bluetooth.BluetoothScanner;
import com.renvorio.doforms.android.drawable.ShadingShape.FillStyle;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import java.util.Hashtable;
import java.util.Set;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;
import org.raltalor.collect.android.views.b_2;
import org.raltalor.collect.android.widgets.Y_2;
import org.raltalor.collect.android.widgets.w_2;

/**
 * Question view that lays out child cells in a TableLayout whose row 0 is the heading row; leading
 * row count and sequence columns come before the answer columns indexed by columnWidths.
 */
public final class FixedTableQuesionView extends b_2 implements FormElementWidget {
    private final static String TAG = "FixedTableQuesionView";

	public final Hashtable questionViews = new Hashtable<>();
	public boolean equallySpaceColumns;
	public boolean captionVertical;
	public float adjustWidth;
	// widest width required by a special widget
	public int specialWidgetMaxWidth;
	// columns holding a special widget
	public boolean[] columnFlags;
	public FormIndex formIndex;
	public c_2 formController;
	public int[] columnWidths;
	public float[] columnWeights;
	public float totalWeight;
	public TreeElement.ShadedType shadedType;
	public boolean alternateShading;
	public int columnCount;
	public CaptionBasedGridType gridType;
	public int layoutWidth;
	public boolean gridMode;
	public boolean answerBorderCached;
	public boolean rowCountDisplay;
	public boolean sequenceColumnDisplay;
	// number of leading columns (row count, sequence) before the answer columns
	public int leadingColumnCount;
	// sequence column width
	public int sequenceColWidth;
	// row count column width
	public int countColWidth;
	public boolean answerBordered;
	public boolean aboveBorder;
	public boolean belowBorder;
	public final OnQuestionViewChangeListener changeListener2;
	public final Context context;
	public final Button actionButton;
	public final TextView itemsFoundText;
	public BluetoothScanner bluetoothManager;

	public final boolean isLegacyFormVersion() {
		String version = formController.a.getInstance().formVersion;
		// A missing, empty or "3.0" form version counts as legacy.
		return (version == null || version.equals("") || version.equals("3.0"));
	}

	public final boolean isCellShaded(int row, int column) {
		int col = column;
		if (columnWidths != null && columnWidths.length > column) {
			col = -1;
			// Converts the view column into an index among columns of positive width, e.g. widths
			// {50, 0, 40} and column 2 give col 1, so zero-width columns do not break the
			// alternating shading.
			for (int i = 0; i <= column; i++) {
				if (columnWidths[i] > 0) {
					col++;
				}
			}

		}
		boolean shaded = false;
		if (shadedType == TreeElement.ShadedType.TOP_ROW) {
			shaded = row == 1;
		} else if (shadedType == TreeElement.ShadedType.EVR_OTHER_ROW) {
			// Even rows are shaded, so the first body row (1) is plain and row 2 is shaded.
			shaded = (row % 2) == 0;
		} else if (shadedType == TreeElement.ShadedType.FIRST_COL) {
			shaded = (row > 0 && col == 0);
		} else if (shadedType == TreeElement.ShadedType.EVR_OTHER_COL) {
			shaded = (row > 0 && (col % 2) == 0);
		}
		// The heading row is always shaded, whatever the shading type.
		shaded = shaded || row == 0;
		return shaded;
    }
	public final boolean hasFloatWidth(int col) {
		return (columnWeights != null && columnWeights.length > col);
	}
	/**
	 * Posts a layout update to the UI thread
	 */
	public final void postLayoutUpdate() {
		// The no-argument Handler binds to the calling thread's Looper, so this must run on a
		// thread that has one, normally the UI thread.
		Handler updateHandler = new Handler();
		updateHandler.post(new Runnable() {
			
			public void run() {
				// Both measure specs 0 mean UNSPECIFIED with size 0.
				FixedTableQuesionView.this.onMeasure(0,0);
			}
		});
	}

	public final void setBorderVisible(BorderStyle border, boolean value) {
		if (border.equals(BorderStyle.ABOVE)) {
			aboveBorder = value;
		} else if (border.equals(BorderStyle.BELOW)) {
			belowBorder = value;
		}
		// The background is rebuilt even for styles other than ABOVE and BELOW, which change no
		// flag.
		setTableBackgroundDrawable(border);
	}

	@Override
	public final boolean hasBottomBorder() {
		return captionVertical;
	}

	@Override
	public final boolean hasTopBorder() {
		View caption = findViewById(R.id.question_text);
		// An INVISIBLE caption still counts as a top border; only GONE removes it.
		return (caption.getVisibility() != View.GONE);
	}
	@Override
	public final boolean hasLeftBorder() {
		if (answerBorderCached) {
			return answerBordered;
		}
		TableLayout table = (TableLayout) findViewById(R.id.table_body);
		int rowCount = table.getChildCount();
		// Only the last row is checked; the table must have at least one row.
		TableRow lastRow = (TableRow) table.getChildAt(rowCount-1);
		boolean answerBordered = true;
		
		// Only cells tagged with a FillStyle set take part; untagged cells are ignored, so a row
		// with no tagged cells counts as bordered.
		for (int i=0;i<lastRow.getChildCount();i++) {
			View curCol = lastRow.getChildAt(i);
			if (curCol.getTag() instanceof Set) {
				Set<FillStyle> curColBorder = (Set<FillStyle>)curCol.getTag();
				if (!curColBorder.contains(FillStyle.BORDER_BOTTOM)) {
					com.obvovan.ptouch.sdk.printdemo.a.n(i,"isBorderAroundAnswer NO BORDER_BOTTOM at column: ", TAG);
					answerBordered = false;
					break;
				}
			}
		}
		return answerBordered;
	}

	/**
	 * Renumbers the visible rows in the row count column
	 */
	public final void refreshRowNumber() {
		TableLayout table = (TableLayout) findViewById(R.id.table_body);
		StringBuilder builder = new StringBuilder("refreshRowNumber bRowCountDisplay:");
		boolean display = rowCountDisplay;
		com.obvovan.ptouch.sdk.printdemo.a.C(builder, display, TAG);
		if (display) {
			int rowNumber = 0;
			try {
				// row 0 is the heading row
				for (int i=1;i<table.getChildCount();i++) {
					TableRow curRow = (TableRow) table.getChildAt(i);
					if (curRow.getVisibility() == View.VISIBLE) {
						View curCol = curRow.getChildAt(getRowCountPos());
						if (curCol instanceof TextView) {
							rowNumber++;
							((TextView) curCol).setText(String.valueOf(rowNumber));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final boolean hasRightBorder() {
		// In grid mode the right border means every tagged heading cell carries BORDER_TOP.
		if (gridMode) {
			TableLayout table = (TableLayout) findViewById(R.id.table_body);
			TableRow headingRow = (TableRow) table.getChildAt(0);
			boolean headingBordered = true;
			for (int i=0;i<headingRow.getChildCount();i++) {
				View curCol = headingRow.getChildAt(i);
				if (curCol.getTag() instanceof Set) {
					Set<FillStyle> curColBorder = (Set<FillStyle>)curCol.getTag();
					if (!curColBorder.contains(FillStyle.BORDER_TOP)) {
						com.obvovan.ptouch.sdk.printdemo.a.n(i,"isBorderAroundHeading NO BORDER_TOP at column: ", TAG);
						headingBordered = false;
						break;
					}
				}
			}
			return headingBordered;
		}
		d_2 curPrompt = formController.c(formIndex).m();
		// Legacy forms always have this border, whatever the prompt says.
		if (isLegacyFormVersion()) {
			return true;
		}
		try {
			if (curPrompt.B0()) {
				return curPrompt.x0();
			} else if (curPrompt.C0()) {
				// The custom layout key is the prompt's Q() value plus a fixed suffix and defaults
				// to false.
				return CustomLayoutUtils.INSTANCE.getCustomBoolean(getContext(), curPrompt.Q() + "_BORDER_AROUND_HEADING", false);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		// Reached when neither prompt flag applies or the lookup threw.
		return false;
	}

	/**
	 * Gives every answer column the widest column width when columns are equally spaced,
	 * otherwise reapplies the stored column widths.
	 */
	public final void replaceColWidthByMaxWidth() {
		if (AppConstants.isOffline)
			Log.i(TAG, "replaceColWidthByMaxWidth bEquallySpaceColumns:" + equallySpaceColumns
					+ ", containsSpecialWidget:" + containsSpecialWidget());
		if (equallySpaceColumns) {
			TableLayout table = (TableLayout) findViewById(R.id.table_body);
			int maxWidth;
			boolean bChange = true;
			// With a special widget every answer column takes the widest special widget width
			// unconditionally.
			if (containsSpecialWidget())
				maxWidth = specialWidgetMaxWidth;
			else {
				maxWidth = 0;
				bChange = false;
				// bChange becomes true only once some width is positive, e.g. {0, 120, 80} gives
				// 120; all zeros leave the widths untouched.
				for (int w: columnWidths) {
					if (w > maxWidth) {
						if (maxWidth==0)
							bChange = true;
						maxWidth = w;
					}
				}
			}

			if (AppConstants.isOffline)
				Log.i(TAG, "replaceColWidthByMaxWidth maxWidth:" + maxWidth + ", bChange: " + bChange);
			// leading columns do not count
			if (bChange) {
				for (int i=0;i<table.getChildCount();i++) {
					TableRow curRow = (TableRow) table.getChildAt(i);
					for (int j=0;j<curRow.getChildCount();j++) {
						if (j >= leadingColumnCount) {
							View curCol = curRow.getChildAt(j);
							if (curCol != null) {
								TableRow.LayoutParams layout = (TableRow.LayoutParams) curCol.getLayoutParams();
								layout.width = maxWidth;
								// Each row may hold at most leadingColumnCount plus
								// columnWidths.length cells, or this index overflows.
								columnWidths[j-leadingColumnCount] = maxWidth;
								curCol.setLayoutParams(layout);
							}
						}
					}
				}
			}
		} else {
			TableLayout table = (TableLayout) findViewById(R.id.table_body);
			// leading columns do not count
			for (int i=0;i<table.getChildCount();i++) {
				TableRow curRow = (TableRow) table.getChildAt(i);
				for (int j=0;j<curRow.getChildCount();j++) {
					if (j >= leadingColumnCount) {
						View curCol = curRow.getChildAt(j);
						if (curCol != null) {
							TableRow.LayoutParams layout = (TableRow.LayoutParams) curCol.getLayoutParams();
							layout.width = columnWidths[j-leadingColumnCount];
							curCol.setLayoutParams(layout);
						}
					}
				}
			}
		}
	}

	/**
	 * Widens the layout of a cell holding a special widget to the widget's minimum width
	 */
	public final void replaceColWidthIfNeeded(View view, int column, TableRow.LayoutParams layout) {
		if (AppConstants.isOffline) {
			com.obvovan.ptouch.sdk.printdemo.a.C(android.device.a.m(column, "replaceColWidthIfNeeded mSpecialWidgets[",
					"]: "), columnFlags[column], TAG);
		}
		if (view instanceof b_2) {
			b_2 qv = (b_2) view;
			if (qv.getWidgetClass() instanceof w_2) {
				int minWidth = ((w_2) qv.getWidgetClass()).getMinimumWidth();
				if (AppConstants.isOffline) {
					StringBuilder builder = new StringBuilder("replaceColWidthIfNeeded ITableLayout , layout.width: ");
					com.obvovan.ptouch.sdk.printdemo.a.m(layout.width, minWidth, " replace layout width by: ", TAG, builder);
				}
				// In both branches the cell is only ever widened, never narrowed.
				if (hasFloatWidth(column)) {
					if (layout.width < minWidth) {
						layout.width = minWidth;
					}
				} else if (layout.width < minWidth) {
					layout.width = minWidth;
				}
				// Keeps the widest special widget width for replaceColWidthByMaxWidth.
				if (specialWidgetMaxWidth < layout.width) {
					specialWidgetMaxWidth = layout.width;
				}
				// Marks the column so resetColumnWidths reapplies the widget's minimum width.
				columnFlags[column] = true;
			}
		}
	}

	/**
	 * Check if column width of all provided columns exceed current screen width
	 */
	public final void resetColumnHasScreenWidth() {
		int newWidth = getLayoutWidth();
		StringBuilder builder = new StringBuilder("resetColumnHasScreenWidth mScreenWidth:");
		com.obvovan.ptouch.sdk.printdemo.a.m(layoutWidth, newWidth, ", newScreenWidth:", TAG, builder);

		boolean[] bNeedResetWidth = new boolean[columnWidths.length];
		int[] newColWidths = new int[columnWidths.length];
		for (int i=0;i<columnWidths.length;i++) {
			newColWidths[i] = 0;
			// A column needs resetting if it spans exactly the old layout width or is wider than
			// the new one.
			if (columnWidths[i] == layoutWidth || columnWidths[i] > newWidth) {
				Log.i(TAG, "resetColumnHasScreenWidth need to reset :[" + i + "]");
				bNeedResetWidth[i] = true;
			} else {
				bNeedResetWidth[i] = false;
			}
		}
		Context context = getContext();
		float hPadding = context.getResources().getDimension(R.dimen.shading_padding);
		TableLayout table = (TableLayout) findViewById(R.id.table_body);
		for (int i=0;i<table.getChildCount();i++) {
			TableRow curRow = (TableRow) table.getChildAt(i);
			for (int j=0;j<curRow.getChildCount();j++) {
				int column = j;
				// Leading columns are skipped and later cells are shifted to answer column
				// indexes.
				if (leadingColumnCount > 0) {
					Log.i(TAG,"resetColumnHasScreenWidth 7591");
					column = j - leadingColumnCount;
					if (j < leadingColumnCount)
						continue;
				}
				View curCol = curRow.getChildAt(j);
				if (curCol != null && bNeedResetWidth[column]) {
					if (curCol instanceof b_2) {
						b_2 qv = (b_2) curCol;
						if (qv.getWidgetClass() instanceof Y_2) {
							Y_2 qwv = (Y_2) qv.getWidgetClass();
							formController.l(qv.getFormIndex());

							TextView captionText = qwv.getQuestionText();
							int hPadding2 = qwv.getPaddingLeft() + qwv.getPaddingRight();
							// Worked example: padding 16 plus text width 300 is 316, capped at a
							// new width of 280, and the widest row wins.
							int expectedWidth = hPadding2 + getBoundWidth(captionText);
							StringBuilder labelBuilder = new StringBuilder("resetColumnHasScreenWidth TableLabelWidget captionText: ");
							labelBuilder.append((Object) captionText.getText());
							labelBuilder.append(", expectedWidth[");
							labelBuilder.append(j);
							labelBuilder.append("]: ");
							android.device.a.r(newColWidths[column], newWidth, ", newScreenWidth: ", ", boundWidth: ", labelBuilder);
							com.obvovan.ptouch.sdk.printdemo.a.o(expectedWidth, TAG, labelBuilder);
							// in case of lack of space do not expand to fit the caption
							if (expectedWidth > newWidth) {
								expectedWidth = newWidth;
							}
							newColWidths[column] = Math.max(newColWidths[column], expectedWidth);

						}
					} else if (curCol instanceof TextView) {
						TextView captionText = (TextView) curCol;
						String caption = captionText.getText().toString();
						// Plain text cells get shading padding on both sides.
						int expectedWidth = (int) (2 * hPadding);
						expectedWidth += getBoundWidth(captionText);
						StringBuilder textBuilder = new StringBuilder("resetColumnHasScreenWidth TextView captionText: ");
						textBuilder.append(caption);
						textBuilder.append(", expectedWidth[");
						textBuilder.append(column);
						textBuilder.append("]: ");
						android.device.a.r(newColWidths[column], newWidth, ", newScreenWidth: ", ", boundWidth: ", textBuilder);
						com.obvovan.ptouch.sdk.printdemo.a.o(expectedWidth, TAG, textBuilder);
						if (expectedWidth > newWidth) {
							expectedWidth = newWidth;
						}

						newColWidths[column] = Math.max(newColWidths[column], expectedWidth);
					}
				}
			}
		}
		for (int i=0;i<table.getChildCount();i++) {
			TableRow curRow = (TableRow) table.getChildAt(i);
			for (int j=0;j<curRow.getChildCount();j++) {
				int column = j;
				if (leadingColumnCount > 0) {
					Log.i(TAG,"resetColumnHasScreenWidth 7591 2");
					column = j - leadingColumnCount;
					if (j < leadingColumnCount)
						continue;
				}
				View curCol = curRow.getChildAt(j);
				TableRow.LayoutParams layout;
				// Columns where no cell gave a positive width keep their current width.
				if (newColWidths[column] > 0 && columnWidths[column] != newColWidths[column]) {
					Log.i(TAG, "resetColumnHasScreenWidth [" + column + "]:" + columnWidths[column] + "->" + newColWidths[column]);
					layout = (TableRow.LayoutParams) curCol.getLayoutParams();
					columnWidths[column] = newColWidths[column];
					layout.width = columnWidths[column];
					curCol.setLayoutParams(layout);
				}

			}
		}
	}

	@Override
	public final void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// Only this view's own saved state is restored; the container is not passed to child
		// cells.
		dispatchThawSelfOnly(container);
	}

	@Override
	public final void setBelowBorderVisible(boolean visible) {
		setBorderVisible(BorderStyle.BELOW, visible);
	}

	/**
	 * Recomputes every column width from its weight and the minimum width of special widgets,
	 * and applies it to each cell; leading row count and sequence columns get their own widths.
	 */
	public final void resetColumnWidths() {
		// Turns on logging for the whole recomputation; the flag is set to false at the end,
		// whatever it was on entry.
		AppConstants.isOffline = true;
		StringBuilder refBuilder = new StringBuilder("resetColumnWidths ref: ");
		com.obvovan.ptouch.sdk.printdemo.a.D(formIndex, refBuilder, TAG);
		if (columnWidths != null) {
			// A fresh zeroed array, so the max below starts from the weight-based width.
			columnWidths = new int[columnWidths.length];
			TableLayout table = (TableLayout) findViewById(R.id.table_body);
			for (int i=0;i<table.getChildCount();i++) {
				TableRow curRow = (TableRow) table.getChildAt(i);
				TableRow.LayoutParams layout;
				for (int j=0;j<curRow.getChildCount();j++) {
					View curCol = curRow.getChildAt(j);
					int column = j;
					if (leadingColumnCount > 0) {
						// Row count and sequence cells get their own widths and never write into
						// columnWidths; they are skipped even when they have no weight.
						if (rowCountDisplay && j==getRowCountPos()) {
							if (curCol != null && hasRowCountColumnWeight()) {
								countColWidth = getCountColWidth(0);
								layout = (TableRow.LayoutParams) curCol.getLayoutParams();
								if (AppConstants.isOffline) {
									StringBuilder builder = new StringBuilder("resetColumnWidths layout.width:")
											.append(layout.width).append(", new countColWidth: ");
									com.obvovan.ptouch.sdk.printdemo.a.o(countColWidth, TAG, builder);
								}
								layout.width = countColWidth;
								curCol.setLayoutParams(layout);
							}
							continue;
						} else if (sequenceColumnDisplay && j==getSequenceColumnPos()) {
							if (curCol != null && hasSequenceColumnWeight()) {
								sequenceColWidth = getSequenceColWidth();
								layout = (TableRow.LayoutParams) curCol.getLayoutParams();
								if (AppConstants.isOffline) {
									StringBuilder builder = new StringBuilder("resetColumnWidths layout.width:")
											.append(layout.width).append(", new sequenceColWidth: ");
									com.obvovan.ptouch.sdk.printdemo.a.o(sequenceColWidth, TAG, builder);
								}
								layout.width = sequenceColWidth;
								curCol.setLayoutParams(layout);
							}
							continue;
						}
						column = j - leadingColumnCount;
					}

					if (curCol != null) {
						// FIT TO WRAP_CONTENT OR UNDER COLUMN WEIGHTING
						int oldWidth = getColumnWidthByWeight(getColumnWeight(column));
						// Takes the widest result across rows for this column.
						columnWidths[column] = Math.max(oldWidth, columnWidths[column]);
						if (columnFlags[column]) {
							if (curCol instanceof b_2) {
								b_2 qv = (b_2) curCol;
								if (qv.getWidgetClass() instanceof w_2) {
									w_2 jww = (w_2) qv.getWidgetClass();
									int minWidth = jww.getMinimumWidth();
									if (minWidth > columnWidths[column]) {
										StringBuilder builder = new StringBuilder("resetColumnWidths ")
												.append(jww.getClass().getSimpleName())
												.append(" REPLACE mColumnWidths[").append(i).append("][").append(column)
												.append("] ");
										com.obvovan.ptouch.sdk.printdemo.a.m(columnWidths[column], minWidth, " WITH minWidth:",
												TAG, builder);
										// Raised to the widget's minimum width but never below the
										// weight-based width.
										columnWidths[column] = Math.max(oldWidth, minWidth);
									}
								}
							}
						}

						layout = (TableRow.LayoutParams) curCol.getLayoutParams();
						if (AppConstants.isOffline) {
							StringBuilder builder = android.device.a.o("resetColumnWidths mColumnWidths[", i, column,
									"][", "]");
							com.obvovan.ptouch.sdk.printdemo.a.o(columnWidths[column], TAG, builder);
						}
						layout.width = columnWidths[column];
						curCol.setLayoutParams(layout);
					}

				}
			}
		} else {
			Log.i(TAG, "resetColumnWidths mColumnWidths: " + columnWidths);
		}

		AppConstants.isOffline = false;
	}

}
