package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.utilities.TextUtils2;
import java.util.ArrayList;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.elrovex.xpath.XPathConditional;
import org.raltalor.collect.android.views.b_2;

/**
 * A table question laid out in R.id.table_body, where row 0 is the header row. The first
 * leadingColumnCount columns come before the columns that columnWidths describes, so column j of a
 * row maps to columnWidths[j - leadingColumnCount].
 */
public final class FixedTableQuesionView extends b_2 implements FormElementWidget {
	public View tableView;
	public int lastVisibleColumn;
	public boolean bluetoothEnabled;
	public boolean compactMode;
	public FormIndex formIndex;
	public ScoreCardView.OnScoreCardChangeListener scoreCardChangeListener;
	public c_2 formController;
	public int[] columnWidths;
	public boolean[] columnVisible;
	public int paddingLeftPercent;
	public int cellPadding;
	public final ArrayList rowList;
	public View headerView;
	public boolean gridMode;
	public boolean buttonGrid;
	public boolean answerBorderCached;
	public boolean rowCountDisplay;
	public boolean sequenceColumnDisplay;
	/**
	 * Offset between a row's child index and the columnWidths index, for example 2 leading columns
	 * make child 3 read columnWidths[1].
	 */
	public int leadingColumnCount;
	public int sequenceColWidth;
	public int countColWidth;
	public final Button tableButton;

	/**
	 * Shows or hides whole columns, header cell included, and recomputes lastVisibleColumn. The
	 * table is refitted only when some cell's visibility actually changed.
	 */
	public final void updateColumnsVisibility() {
		boolean bChanged = false;
		this.lastVisibleColumn = 0;
		this.initColumnVisibleList();
		final TableLayout tableLayout = (TableLayout) this.findViewById(R.id.table_body);
		Log.i("FixedTableQuesionView", "setColumnsVisibility ref:" + this.formIndex.getReference() + ", row count:" + tableLayout.getChildCount());
		// Per-column hiding runs only for plain tables that have at least one row below the
		// header. Any other table just takes the last column with a positive width.
		if (!this.buttonGrid && !this.answerBorderCached && !this.gridMode && tableLayout.getChildCount() > 1) {
			final TableRow tableRow = (TableRow) tableLayout.getChildAt(0);
			final int childCount = tableRow.getChildCount();
			int j = 0;
			while (true) {
				if (j >= childCount) {
					break;
				}
				// The row count and sequence columns are never hidden. They only count as the last
				// visible column when they have a width.
				if (this.rowCountDisplay && j == this.getRowCountPos() && this.countColWidth > 0) {
					this.lastVisibleColumn = j;
					Log.i("FixedTableQuesionView", "setColumnsVisibility show [row count number]");
				} else if (this.sequenceColumnDisplay && j == this.getSequenceColumnPos() && this.sequenceColWidth > 0) {
					this.lastVisibleColumn = j;
					Log.i("FixedTableQuesionView", "setColumnsVisibility show [sequence column]");
				} else {
					// The column stays visible while any row below the header holds a visible, relevant question
					boolean bHide = true;
					String ref = "";
					// Starts at 1 so the header row never decides whether a column is shown.
					int k = 1;
					while (true) {
						if (k >= tableLayout.getChildCount()) {
							break;
						}
						final View view = ((TableRow) tableLayout.getChildAt(k)).getChildAt(j);
						if (view instanceof b_2) {
							final d_2 formEntryPrompt = ((b_2) view).getFormEntryPrompt();
							final TreeElement fe = formEntryPrompt.e;
							ref = fe.getName();
							if (fe.isVisible() && fe.isRelevant()) {
								bHide = false;
								break;
							}
						}
						++k;
					}
					StringBuilder sb = new StringBuilder();
					sb.append("setColumnsVisibility ");
					sb.append(bHide ? "hide " : "show ");
					sb.append("col[");
					sb.append(j);
					sb.append("]:");
					com.obvovan.ptouch.sdk.printdemo.a.B(sb, ref, "FixedTableQuesionView");

					// Starts at 0 so the header cell is hidden or shown with its column.
					k = 0;
					while (true) {
						if (k < tableLayout.getChildCount()) {
							Log.i("FixedTableQuesionView", "setColumnsVisibility row[" + k + ',' + "col" + '[' + j + "]:");
							final View view2 = ((TableRow) tableLayout.getChildAt(k)).getChildAt(j);
							if (view2 != null) {
								final int visibility = view2.getVisibility();
								if (bHide) {
									view2.setVisibility(8);
								} else {
									int _width = j - this.leadingColumnCount;
									// A zero-width column can be shown, but it never becomes
									// lastVisibleColumn.
									if (_width >= 0 && this.columnWidths[_width] > 0) {
										this.lastVisibleColumn = j;
									}
									view2.setVisibility(0);
								}
								// Latches, so one changed cell anywhere marks the whole pass as
								// changed.
								if (!bChanged) {
									if (visibility == view2.getVisibility()) {
										bChanged = false;
									} else {
										bChanged = true;
									}
								}
							}
						} else {
							break;
						}
						k = (k + 1);
					}
					if (this.leadingColumnCount > 0) {
						if (j > this.leadingColumnCount) {
							this.columnVisible[j - this.leadingColumnCount] = !bHide;
						}
					} else {
						this.columnVisible[j] = !bHide;
					}
				}
				++j;
			}
		} else if (this.columnWidths == null) {
			com.obvovan.ptouch.sdk.printdemo.a.D(this.formIndex, new StringBuilder("setColumnsVisibility mColumnWidths = null, ref:"), "FixedTableQuesionView");
		} else {
			// Scans from the right for the last positive width. If every width is zero,
			// lastVisibleColumn stays 0.
			for (int i = this.columnWidths.length - 1; i >= 0; --i) {
				if (this.columnWidths[i] > 0) {
					this.lastVisibleColumn = i;
					break;
				}
			}
		}

		if (bChanged) {
			fitToWidth();
			this.setTableBackgroundDrawable(BorderStyle.ALL);
		}
		StringBuilder newString = TextUtils2.buildStringWithFlag("setColumnsVisibility bChanged:", ", lastColumnVisible:", bChanged);
		com.obvovan.ptouch.sdk.printdemo.a.o(lastVisibleColumn, "FixedTableQuesionView", newString);
	}

	@Override
	public int getAboveBorderWidth() {
		// Sums the layout-param widths of the header cells and expands multi-cell headers into
		// their children. Null cells add nothing.
		TableRow header = (TableRow) ((TableLayout) this.findViewById(R.id.table_body)).getChildAt(0);
		int total = 0;
		for (int j = 0; j < header.getChildCount(); ++j) {
			View view = header.getChildAt(j);
			if (view instanceof MultiCellView) {
				MultiCellView cellGroup = (MultiCellView) view;

				for (int k = 0; k < cellGroup.getChildCount(); ++k) {
					View child = cellGroup.getChildAt(k);
					int width = child.getLayoutParams().width;
					total += width;
				}
			} else if (view != null) {
				int width = view.getLayoutParams().width;
				total += width;
			}
		}

		return total;
	}

	@Override
	public int getBelowBorderWidth() {
		// The border below spans the same header width as the border above.
		return this.getAboveBorderWidth();
	}

	/**
	 * Vertical offset of the header relative to this view's parent. A row uses its own top, a null
	 * header uses this view's top, and any other view uses the top of the view that contains it.
	 */
	public int getCellTop() {
		StringBuilder newString;
		if (this.headerView instanceof TableRow) {
			newString = (new StringBuilder()).append("getCellTop lastSelected:");
			newString.append(this.headerView);
			newString.append(", getTop()+ lastSelected.getTop(): ");
			int _cellTop = getTop() + this.headerView.getTop();
			newString.append(_cellTop);
			String text = newString.toString();
			Log.i("FixedTableQuesionView", text);
			return getTop() + this.headerView.getTop();
		} else if (this.headerView == null) {
			newString = (new StringBuilder()).append("getCellTop getTop():");
			int _cellTop = getTop();
			newString.append(_cellTop);
			String text = newString.toString();
			Log.i("FixedTableQuesionView", text);
			return getTop();
		} else {
			newString = (new StringBuilder()).append("getCellTop getTop() + lastSelected.getTop():");
			int _cellTop = this.getTop() + ((View) this.headerView.getParent()).getTop();
			newString.append(_cellTop);
			String text = newString.toString();
			Log.i("FixedTableQuesionView", text);
			return this.getTop() + ((View) this.headerView.getParent()).getTop();
		}
	}

	@Override
	public FormIndex getFormIndex() {
		return this.formIndex;
	}

	public int getHeadingTextColor() {
		d_2 prompt = this.formController.c(this.formIndex).m();
		// Falls back to opaque black (0xFF000000) unless prompt.R0 is true.
		int _color = -16777216;
		if (prompt.R0(this.getContext())) {
			_color = prompt.s0(this.getContext());
		}
		return _color;
	}

	public View getIntactView() {
		return this;
	}

	public FormIndex getLastRowFormIndex() {
		TableLayout tableLayout = (TableLayout) this.findViewById(R.id.table_body);
		FormIndex lastRowFormIndex = null;
		TableRow selectRow = null;
		int i = tableLayout.getChildCount() - 1;
		View viewItem;
		// Walks up from the bottom to the last VISIBLE row. If no row is visible, the loop ends
		// with i at -1 and selectRow left on row 0.
		for (; i >= 0; --i) {
			selectRow = (TableRow) tableLayout.getChildAt(i);
			if (selectRow.getVisibility() == 0) {
				break;
			}
		}

		if (selectRow != null) {
			// The index is read from the first cell after the leading columns. Any other kind of
			// cell gives null.
			if ((viewItem = selectRow.getChildAt(this.leadingColumnCount)) instanceof b_2) {
				lastRowFormIndex = ((b_2) viewItem).getFormIndex();
			}
		}
		StringBuilder newString = (new StringBuilder()).append("getLastRowFormIndex ret:");
		newString.append(lastRowFormIndex).append(" at row:").append(i);
		String ret = newString.toString();
		Log.i("FixedTableQuesionView", ret);
		return lastRowFormIndex;
	}

	public int getLayoutWidth() {
		// The context must be an Activity, and in tablet mode a FormEntryTabletActivity.
		Activity activity = (Activity) this.getContext();

		int paddingHz = (int) this.getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) this.getResources().getDimension(R.dimen.inside_widget_container_padding_right);

		TableLayout tableLayout = (TableLayout) this.findViewById(R.id.table_body);

		int allPadding = tableLayout.getPaddingLeft() + tableLayout.getPaddingRight() + paddingHz;
		int newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - allPadding;

		// With a cached answer border, the table's own padding is not subtracted from the width.
		if (this.answerBorderCached) {
			this.getResources().getDimension(R.dimen.shading_border_width);
			newWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - paddingHz;
		}
		if (AppConstants.isOffline) {
			com.obvovan.ptouch.sdk.printdemo.a.n(newWidth, "getLayoutWidth ", "FixedTableQuesionView");
		}

		// Use the print width while printing
		if (AppUtils.isTabletMode(getContext()) && (((FormEntryTabletActivity) getContext()).currentPrompt != null)
				&& (((FormEntryTabletActivity) getContext()).currentPrompt.e.getAction() != 31)) {
			newWidth = AppUtils.getPrintWidth(getContext());
			com.obvovan.ptouch.sdk.printdemo.a.n(newWidth, "getLayoutWidth change newWidth for PRINTING:", "FixedTableQuesionView");
		}

		return newWidth;
	}

	@Override
	public String getName() {
		return this.formIndex != null ? this.formIndex.getReference().toString() : "null";
	}

	public ViewGroup getQuestionContents() {
		return (ViewGroup) this.findViewById(R.id.question_view_content);
	}

	public int getRowCountPos() {
		// The row count column sits after the sequence column whenever that column is shown.
		return this.sequenceColumnDisplay ? 1 : 0;
	}

	public int getSequenceColumnPos() {
		return 0;
	}

	/**
	 * Counts rows once each. A row counts when one of its question cells is visible and relevant,
	 * or, for a multi-cell row, when the row itself is VISIBLE.
	 */
	public int getVisibleRowCount() {
		final TableLayout tableLayout = (TableLayout) this.findViewById(R.id.table_body);
		int count = 0;
		for (int j = 0; j < tableLayout.getChildCount(); ++j) {
			final TableRow tableRow = (TableRow) tableLayout.getChildAt(j);
			for (int k = 0; k < tableRow.getChildCount(); ++k) {
				final View childAt = tableRow.getChildAt(k);
				boolean bVisibleRow = false;
				if (childAt instanceof b_2) {
					final d_2 formEntryPrompt = ((b_2) childAt).getFormEntryPrompt();
					bVisibleRow = formEntryPrompt.e.isVisible() && formEntryPrompt.e.isRelevant();
				} else if (childAt instanceof MultiCellView) {
					bVisibleRow = tableRow.getVisibility() == 0;
				}
				if (bVisibleRow) {
					++count;
					break;
				}
			}
		}

		Log.i("FixedTableQuesionView", "getVisibleRowCount ref: " + this.formIndex.getReference() + ", count: " + count);
		return count;
	}

	/**
	 * Replaces every cell in a zero-width column with a header-cell placeholder. The old layout
	 * params are reused so the column keeps its slot. Leading columns are left untouched.
	 */
	public final void addDummyCells() {
		Log.i("FixedTableQuesionView", "setDummyForZeroColumnWidth");
		TableLayout tableLayout = (TableLayout) this.findViewById(R.id.table_body);

		final Context context = this.getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < tableLayout.getChildCount(); ++i) {
			TableRow row = (TableRow) tableLayout.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); ++j) {
				View htQuestionView = row.getChildAt(j);
				int k = j;

				if (this.leadingColumnCount > 0) {
					k = j - this.leadingColumnCount;
					if (j < this.leadingColumnCount) {
						continue;
					}
				}

				if (this.columnWidths != null && k < this.columnWidths.length) {
					if (this.columnWidths[k] == 0) {
						TableRow.LayoutParams tvlp = (TableRow.LayoutParams) htQuestionView.getLayoutParams();
						// Remove and insert happen at the same index j, so the child count and the
						// loop position stay valid.
						row.removeViewAt(j);
						htQuestionView = (TextView) inflater.inflate(R.layout.tablet_fixed_table_cell_header, null, true);
						row.addView(htQuestionView, j, tvlp);
						com.obvovan.ptouch.sdk.printdemo.a.o(j, "FixedTableQuesionView", new StringBuilder("setDummyForZeroColumnWidth col:"));
					}
				}
			}
		}
	}

	public final void applyRowVisibility() {
		d_2 formEntryPrompt = this.formController.c(this.formIndex).m();
		TreeElement fe = formEntryPrompt.e;
		// Repeatable summaries filter rows by their filter condition instead of the checklist
		// condition.
		String cond = fe.getChecklistCond();

		if (fe.isRepeatableSummary()) {
			cond = fe.getFilterCondVal();
		}
		if (fe.isShowAllWhenQuesBlank() && !StringUtils.isBlank(cond)) {
			// Drops the outer character at each end and splits the condition on "and". Each
			// equality whose right side references /data becomes "(isEmpty(rhs) or clause)", so a
			// blank referenced answer no longer hides rows. For example, "(a=/data/x)" turns into
			// "(isEmpty(/data/x) or a=/data/x)".
			String[] conds = cond.substring(1, cond.length() - 1).split("and");
			String newCond = "";
			for (String curCond : conds) {
				if (curCond.contains("=")) {
					String[] condArr = curCond.split("=");
					if (condArr[1].contains("/data")) {
						StringBuilder builder = android.device.a.n(newCond).append(newCond.equals("") ? "" : " and ").append("(isEmpty(");
						newCond = com.obvovan.ptouch.sdk.printdemo.a.i(condArr[1], ") or ", curCond, ")", builder);
					} else {
						newCond = android.device.a.k(android.device.a.n(newCond), newCond.equals("") ? "" : " and ", curCond);
					}
				} else {
					newCond = android.device.a.k(android.device.a.n(newCond), newCond.equals("") ? "" : " and ", curCond);
				}
			}
			Log.i("FixedTableQuesionView", "setRowVisible newCond:" + newCond);
			if (!newCond.equals("")) {
				cond = newCond;
			}
		}

		// Rows are filtered only when bluetoothEnabled is set or the question is a repeatable
		// summary, and only for a non-empty condition.
		if (bluetoothEnabled || fe.isRepeatableSummary()) {
			if (cond != null && !"".equals(cond)) {
				TableLayout tableLayout = (TableLayout) this.findViewById(R.id.table_body);
				Log.i("FixedTableQuesionView", "setRowVisible condition:" + cond);
				try {
					XPathConditional expr = new XPathConditional(cond);
					FormDef formDef = formController.a;
					boolean bChanged = false;
					for (int i = 0; i < tableLayout.getChildCount(); ++i) {
						TableRow tableRow = (TableRow) tableLayout.getChildAt(i);
						b_2 rowFormView = null;
						// The last question cell in the row supplies the evaluation context. Rows
						// without one, such as the header, keep their visibility.
						for (int k = 0; k < tableRow.getChildCount(); ++k) {
							View child = tableRow.getChildAt(k);
							if (child instanceof b_2) {
								rowFormView = (b_2) child;
							}
						}
						if (rowFormView != null) {
							EvaluationContext ec = new EvaluationContext(formDef.exprEvalContext, rowFormView.getFormIndex().getReference());
							// evaluate the condition as a constraint on the row's current answer
							ec.isConstraint = true;
							ec.candidateValue = rowFormView.getFormEntryPrompt().B();
							Object condVal = expr.evalRaw(formDef.getInstance(), ec);
							int orgVisibility = tableRow.getVisibility();
							// Only a Boolean true shows the row. Any other result hides it.
							if (condVal instanceof Boolean && (Boolean) condVal) {
								tableRow.setVisibility(View.VISIBLE);
								this.setRowMinHeight(tableRow);
							} else {
								tableRow.setVisibility(View.GONE);
								tableRow.setMinimumHeight(0);
							}

							if (orgVisibility != tableRow.getVisibility()) {
								Log.i("FixedTableQuesionView", "setRowVisible change at:" + rowFormView.getFormIndex().getReference() + ", "
										+ (((Boolean) condVal).booleanValue() ? "show" : "hide"));
								bChanged = true;
							}

						}

					}
					// Row numbers and borders are redrawn once after all rows are evaluated, and
					// only if some row changed.
					if (bChanged) {
						this.refreshRowNumbers();
						this.setTableBackgroundDrawable(BorderStyle.ALL);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final void applyTablePadding() {
		final Activity activity = (Activity) this.getContext();
		final View viewById = this.findViewById(R.id.table_body);
		final int n = (int) this.getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) this.getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int n2 = activity.getWindowManager().getDefaultDisplay().getWidth() - n;
		if (this.answerBorderCached) {
			this.getResources().getDimension(R.dimen.shading_border_width);
			n2 = activity.getWindowManager().getDefaultDisplay().getWidth() - n;
		}
		final int paddingLeftPercent = this.paddingLeftPercent;
		// Padding is a percentage of the available width, truncated. For a width of 1000,
		// paddingLeftPercent 5 gives 50 on the left and cellPadding 2 gives 20 on the right.
		final int paddingLeftPercent2 = paddingLeftPercent * n2 / 100;
		final int n3 = this.cellPadding * n2 / 100;
		com.obvovan.ptouch.sdk.printdemo.a.t("setTablePadding paddingLeft:", paddingLeftPercent2, n3, ", paddingRight:", "FixedTableQuesionView");
		viewById.setPadding(paddingLeftPercent2, viewById.getPaddingTop(), n3, viewById.getPaddingBottom());
	}

	/**
	 * Inserts the row before the first row with a higher sequence. Rows with an equal sequence go
	 * after the existing ones, and an empty table puts the row at index 0.
	 */
	public final void addRowBySequence(TableLayout table, TableRow row) {
		int _sequence = this.getRowSequence(row);
		int pos = 0;
		for (int i = 0, size = table.getChildCount(); i < size; ++i) {
			View view = table.getChildAt(i);
			if (!(view instanceof TableRow)) {
				continue;
			}
			if (_sequence < this.getRowSequence((TableRow) view)) {
				pos = i;
				break;
			}
			pos = i + 1;
		}
		if (pos == 1) {
			Log.i("FixedTableQuesionView", "addRowBySequence");
		}
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT);
		table.addView(row, pos, lp);
	}
}
