package com.renvorio.doforms.android.views;
import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.FormNode;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.FormQuestionView;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableCounterWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.raltalor.collect.android.widgets.TableLabelWidget;

public final class FixedTableQuesionView extends FormQuestionView implements
		FormElementWidget {
	public final Hashtable cellViews = new Hashtable<>();
	public final Hashtable questionViews = new Hashtable<>();
	public boolean m_bEqualSpacedColumn;
	public boolean m_bYAdjust;
	public float m_fYAdjust;
	public int m_ColumnCounter;
	public boolean[] m_FloatFlags;
	public FormIndex m_FormIndex;
	public int[] m_ColumnWidths;
	public int m_iColumnCount;
	public CaptionBasedGridType m_type;
	public boolean m_bVerticalCaption;

	/**
	 * Lays out a table's questions as a grid of captions and answers. In ROW grids a caption row
	 * sits above its answer row. In COLUMN grids each question takes a caption cell at an even
	 * column and its answer at the next odd column.
	 */
	public final void buildCaptionBasedGrid(FormNode tableNode,
			FormEntryModel formEntryModel,
			QuestionView.OnQuestionViewChangeListener listener) {
		Log.i("FixedTableQuesionView", "buildCaptionBasedGrid");
		FormNode group = tableNode.getChild(0);
		if (group.isLeaf()) {
			return;
		}

		int maxNum = group.children.size();
		// In COLUMN grids each question fills two cells, so the cell count is doubled.
		maxNum = m_type == CaptionBasedGridType.COLUMN ? maxNum * 2 : maxNum;
		// m_iColumnCount must be positive; zero throws ArithmeticException here. In a ROW grid, 5
		// questions and 3 columns give 5 % 3 = 2, so one dummy node is added to fill 6 cells.
		int extraNum = maxNum % m_iColumnCount;
		if (extraNum != 0) {
			extraNum = m_iColumnCount - extraNum;
			Log.i("FixedTableQuesionView",
					"buildCaptionBasedGrid table not-completed : num of question:"
							+ group.children.size() + ", num of column: "
							+ m_iColumnCount + ", create dummy cell: "
							+ extraNum);
			for (int i = 0; i < extraNum; i++) {
				group.addChild(new FormNode("dummy"), false);
			}
		}

		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableLayout tableBody = (TableLayout) findViewById(R.id.table_body);
		int columnIndex = CaptionBasedGridType.COLUMN == m_type ? 1 : 0;
		int cellStep = CaptionBasedGridType.COLUMN == m_type ? 2 : 1;
		if (m_iColumnCount > 0) {
			// Holds one flag per column. A flag is true where the answer needs a widget's minimum
			// width rather than its caption's text width.
			m_FloatFlags = new boolean[m_iColumnCount];
		}
		Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths " + m_type);

		// Column widths: each column takes the widest caption or answer placed in it
		FormNode widthGroup = tableNode.getChild(0);
		TableRow.LayoutParams[] cellLPs;
		int[] cellWidths;
		// This is the same child as group, which already passed the isLeaf check above.
		if (!widthGroup.isLeaf()) {
			int layoutWidth = getLayoutWidth();
			cellLPs = new TableRow.LayoutParams[m_iColumnCount];
			int answerIndex = CaptionBasedGridType.COLUMN == m_type ? 1 : 0;
			int indexStep = CaptionBasedGridType.COLUMN == m_type ? 2 : 1;
			cellWidths = new int[m_iColumnCount];
			m_ColumnWidths = new int[m_iColumnCount];
			int rowIndex = 0;
			int captionIndex = 0;
			int maxLabelMarginWidth = 0;
			TableLabelWidget captionWidget = null;
			for (int i = 0; i < widthGroup.children.size(); i++) {
				FormIndex formIndex = widthGroup.getChild(i).formIndex;
				int captionWidth;
				int answerWidth;
				if (formIndex != null) {
					FormEntryPrompt p = formEntryModel.getQuestionPrompt(formIndex);
					// Overwritten for every question, so the last prompt read decides the value.
					m_bEqualSpacedColumn = p.D0();
					boolean firstColumnFloat = hasFloatWidth(0);
					TreeElement element = p.e;
					if (!firstColumnFloat) {
						boolean isNeedOpenImage;
						if (p.getControlType() == 1) {
							int dataType = element.dataType;
							if (dataType == 4 || dataType == 6 || dataType == 5) {
								answerWidth = new TableDateTimeWidget(getContext(),
										p, this, listener).getMinimumWidth();
								isNeedOpenImage = true;
							} else if (dataType == 21) {
								answerWidth = new TableCounterWidget(getContext(),
										p, this, null).getMinimumWidth();
								isNeedOpenImage = true;
							} else if (dataType == 11) {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.barcode_widget_min_width);
								isNeedOpenImage = true;
							} else if (dataType == 20) {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.nfc_widget_min_width);
								isNeedOpenImage = true;
							} else if (dataType == 10) {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.geopoint_widget_min_width);
								isNeedOpenImage = true;
							} else if (!p.L0() || p.Z0()) {
								answerWidth = 0;
								isNeedOpenImage = false;
							} else {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.lookup_widget_min_width);
								isNeedOpenImage = true;
							}
						} else if (p.getControlType() != 3) {
							if (p.getControlType() == 2) {
								if (element.isShowAsDropdown()) {
									SelectOneWidget s = new SelectOneWidget(
											getContext(), p, this, listener,
											true);
									answerWidth = s.getMinimumWidth();
								} else {
									answerWidth = (int) getContext()
											.getResources()
											.getDimension(
													R.dimen.image_widget_min_width);
								}
								isNeedOpenImage = true;
							} else if (p.getControlType() == 10) {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.image_widget_min_width);
								isNeedOpenImage = true;
							} else if (p.getControlType() == 15) {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.image_widget_min_width);
								isNeedOpenImage = true;
							} else if (p.getControlType() != 16) {
								answerWidth = 0;
								isNeedOpenImage = false;
							} else {
								answerWidth = (int) getContext().getResources()
										.getDimension(R.dimen.image_widget_min_width);
								isNeedOpenImage = true;
							}
						} else {
							answerWidth = (int) getContext().getResources()
									.getDimension(R.dimen.image_widget_min_width);
							isNeedOpenImage = true;
						}

						// Keeps the widest widget minimum seen in m_ColumnCounter and marks this
						// answer column as float.
						if (isNeedOpenImage) {
							if (m_ColumnCounter < answerWidth) {
								m_ColumnCounter = answerWidth;
							}
							m_FloatFlags[answerIndex] = true;
						}

						if (AppConstants.isOffline)
							Log.i("FixedTableQuesionView", "getWidgetMinWidth: "
									+ answerWidth + ", type:" + element.dataType);
					} else {
						answerWidth = 0;
					}

					String caption;
					// Float columns take their width from the column weight, and their caption
					// text is not measured.
					if (hasFloatWidth(answerIndex)) {
						captionWidth = getColumnWidthByWeight(getColumnWeight(captionIndex));
						answerWidth = Math.max(
								answerWidth,
								getColumnWidthByWeight(getColumnWeight(answerIndex)));
						caption = "";
					} else {
						if (captionWidget == null) {
							captionWidget = new TableLabelWidget(
									getContext(), p, this);
							setLabelTextAppearance(captionWidget);
							maxLabelMarginWidth = captionWidget
									.getPaddingLeft()
									+ captionWidget.getPaddingRight();
						}
						caption = AppUtils.formatCaptionText(p.d());
						if (element.required) {
							caption = caption + "<font color=\"red\">*</font>";
						}
						TextView textView = (TextView) captionWidget
								.findViewById(R.id.label_question_text);
						textView.setText(AppUtils.fromHtml(caption
								.replace("&nbsp;", "  ")));
						captionWidth = getBoundWidth(textView)
								+ maxLabelMarginWidth;
						// Caption width is clamped to the range 0 to layoutWidth.
						if (captionWidth > layoutWidth) {
							captionWidth = layoutWidth;
						}
						if (captionWidth <= 0) {
							captionWidth = 0;
						}
						// In ROW grids the caption sits directly above its answer in the same
						// column, so a nonzero answer width replaces the caption width.
						if (CaptionBasedGridType.ROW == m_type) {
							if (answerWidth > 0) {
								captionWidth = answerWidth;
							}
							if (!m_bEqualSpacedColumn && m_FloatFlags[answerIndex]) {
								cellWidths[answerIndex] = (int) getContext().getResources()
										.getDimension(R.dimen.image_widget_min_width);
							}
						}
					}
					if (AppConstants.isOffline)
						Log.i("FixedTableQuesionView",
								"getCaptionBasedColumnWidths captionText:"
										+ caption + ", Caption["
										+ captionIndex + "]:"
										+ cellWidths[captionIndex]
										+ ", captionWidth:" + captionWidth
										+ ", Answer[" + answerIndex + "]:"
										+ cellWidths[answerIndex]
										+ ", answerWidth:" + answerWidth);

				} else {
					// Dummy cells give widths only on the first row, so later rows never widen a
					// column. For example, with layoutWidth 800 and 4 columns the default is 200.
					if (rowIndex == 0) {
						captionWidth = layoutWidth / m_iColumnCount;
						if (hasFloatWidth(answerIndex)) {
							answerWidth = getColumnWidthByWeight(getColumnWeight(answerIndex));
						} else {
							answerWidth = captionWidth;
						}
						if (hasFloatWidth(captionIndex)) {
							captionWidth = getColumnWidthByWeight(getColumnWeight(captionIndex));
						}
					} else {
						answerWidth = 0;
						captionWidth = 0;
					}
					if (AppConstants.isOffline)
						Log.i("FixedTableQuesionView",
								"getCaptionBasedColumnWidths dummy colCount["
										+ answerIndex + "], captionWidth:"
										+ captionWidth + ", answerWidth:"
										+ answerWidth);
				}
				// Each column keeps the largest width seen among all its cells.
				if (captionWidth > cellWidths[captionIndex]) {
					cellWidths[captionIndex] = captionWidth;
				}
				if (answerWidth > cellWidths[answerIndex]) {
					cellWidths[answerIndex] = answerWidth;
				}
				// At the last column the indexes wrap back to the first caption and answer
				// positions of the next row.
				if (answerIndex == m_iColumnCount - 1) {
					rowIndex++;
					if (m_type == CaptionBasedGridType.COLUMN) {
						answerIndex = 1;
					} else {
						answerIndex = 0;
					}
					captionIndex = 0;
				} else {
					answerIndex += indexStep;
					captionIndex += indexStep;
				}
			}

			// Answer columns share the width left over by the caption columns
			if (m_type == CaptionBasedGridType.COLUMN
					&& !m_bEqualSpacedColumn && !hasFloatWidth(0)) {
				int captionTotalWidth = 0;
				for (int i = 0; i < m_iColumnCount; i++) {
					if (i % 2 == 0) {
						captionTotalWidth += cellWidths[i];
					}
				}

				int newAnswerWidth = (layoutWidth - captionTotalWidth)
						/ (m_iColumnCount / 2);
				// Captions wider than the layout leave nothing for the answers, so the minimum
				// widget width is used instead.
				if (newAnswerWidth <= 0) {
					Log.i("FixedTableQuesionView",
							"getCaptionBasedColumnWidths set to [normal_widget_min_width] due to newAnswerWidth: "
									+ newAnswerWidth);
					newAnswerWidth = (int) getContext().getResources()
							.getDimension(R.dimen.normal_widget_min_width);
				}
				if (AppConstants.isOffline)
					Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths newAnswerWidth: "
							+ newAnswerWidth);
				for (int i = 0; i < m_iColumnCount; i++) {
					if (i % 2 == 1 && cellWidths[i] < newAnswerWidth) {
						cellWidths[i] = newAnswerWidth;
					}
				}
			}
		} else {
			cellWidths = null;
			cellLPs = null;
		}

		String cellWidthsStr = "";
		// cellLPs and m_ColumnWidths get the same widths; m_ColumnWidths is public.
		for (int i = 0; i < cellWidths.length; i++) {
			cellLPs[i] = new TableRow.LayoutParams(cellWidths[i],
					TableLayout.LayoutParams.FILL_PARENT);
			m_ColumnWidths[i] = cellWidths[i];
			cellWidthsStr += "[" + i + "]"
					+ (cellWidths[i] + " ");
		}
		Log.i("FixedTableQuesionView", "getCaptionBasedColumnWidths " + cellWidthsStr);

		int cellCount = 0;
		int rowIndex = 0;
		TableRow rg = null;
		TableRow tr = null;
		for (int i = 0; i < group.children.size(); i++) {

			FormNode fn = group.getChild(i);
			// A new row starts at each grid row. In ROW grids tr holds the captions and rg the
			// answers. In COLUMN grids rg holds caption and answer pairs.
			if (m_type == CaptionBasedGridType.ROW && columnIndex == 0
					|| m_type == CaptionBasedGridType.COLUMN && cellCount == 0) {

				if (m_type == CaptionBasedGridType.ROW) {
					tr = (TableRow) inflater.inflate(
							R.layout.tablet_fixed_table_row_0, null, true);
					setRowMinHeight(tr);
				}
				rg = (TableRow) inflater.inflate(
						R.layout.tablet_fixed_table_row_0, null, true);
				setRowMinHeight(rg);

			}

			FormIndex index = fn.formIndex;
			boolean useVerticalCaption = m_bVerticalCaption;
			if (index != null) {
				FormEntryPrompt prompt = formEntryModel.getQuestionPrompt(index);

				// Two views are built on one prompt: qv shows only the caption and answerQv the
				// answer. Each is linked to the other through setExtraQv.
				FormQuestionView qv = new FormQuestionView(getContext(), prompt,
						formPath, listener, true, false);
				TableLabelWidget tlw = (TableLabelWidget) qv.getWidgetClass();
				setLabelTextAppearance(tlw);
				TextView text = (TextView) tlw
						.findViewById(R.id.label_question_text);
				((LinearLayout.LayoutParams) text.getLayoutParams()).gravity = 0x13;
				TextView hint = (TextView) tlw
						.findViewById(R.id.label_help_text);
				((LinearLayout.LayoutParams) hint.getLayoutParams()).gravity = 0x13;
				// Long-click handler for the caption cell; created but never attached
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						return false;
					}
				};

				LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams) tlw
						.getLayoutParams();
				layoutparams.gravity = 19;
				tlw.setLayoutParams(layoutparams);

				FormQuestionView answerQv = new FormQuestionView(getContext(), prompt,
						formPath, listener);
				setCenterVertical(answerQv);
				answerQv.setExtraQv(qv);
				qv.setExtraQv(answerQv);
				if (answerQv.getWidgetClass() instanceof AnswerWidget) {

					AnswerWidget widget_ = (AnswerWidget) answerQv
							.getWidgetClass();
					// Hashtable.put replaces any earlier widget under the same prompt.b key.
					questionViews.put(prompt.b, widget_);
					m_bEqualSpacedColumn = prompt.D0();
				} else {
					Log.i(
							"FixedTableQuesionView",
							"buildCaptionBasedGrid widget class "
									+ answerQv.getWidgetClass());
				}
				if (m_type == CaptionBasedGridType.ROW) {
					// The caption goes at cellCount and the answer at columnIndex. In COLUMN grids
					// these are the adjacent even and odd columns. In ROW grids they are the same
					// column in tr and rg.
					tr.addView(qv, cellLPs[cellCount]);
				} else {
					rg.addView(qv, cellLPs[cellCount]);
				}
				// An answer that is itself a label is emptied so its text is not shown in both
				// cells.
				if ((AnswerWidget) answerQv.getWidgetClass() instanceof TableLabelWidget) {
					((TableLabelWidget) answerQv.getWidgetClass())
							.removeAllViews();
				}
				rg.addView(answerQv, cellLPs[columnIndex]);

				if (useVerticalCaption) {
					// rowIndex advances only in ROW grids with vertical captions. In COLUMN grids
					// every caption uses cellHeights[0].
					int[] cellHeights = computeColumnHeights(tableNode, formEntryModel);
					int cellHeight = cellHeights[rowIndex];
					TextPaint textPaint = new TextPaint();
					textPaint.setTextSize(text.getTextSize());
					// The caption is drawn rotated. It is laid out with the cell height as its
					// line width, so the resulting layout height becomes the view's width.
					Layout lay = new StaticLayout(text.getText(),
							textPaint,
							(int) (cellHeight - 0.0F),
							Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
					text.setLayoutParams(new LinearLayout.LayoutParams(
							lay.getHeight(), TableLayout.LayoutParams.FILL_PARENT));
					Log.i(
							"FixedTableQuesionView",
							"applyVerticalCaption " + "questionText height: "
									+ lay.getHeight());
					textPaint.setTextSize(hint.getTextSize());
					lay = new StaticLayout(hint.getText(),
							textPaint,
							(int) (cellHeight - 0.0F),
							Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
					hint.setLayoutParams(new LinearLayout.LayoutParams(
							lay.getHeight(), TableLayout.LayoutParams.FILL_PARENT));
					Log.i("FixedTableQuesionView", "applyVerticalCaption " + "hintText height: : "
									+ lay.getHeight());
					LinearLayout parent = ((LinearLayout) text.getParent());
					((LinearLayout.LayoutParams) parent.getLayoutParams()).height = cellHeight;
					TreeElement element = prompt.e;
					int gravity = Gravity.CENTER;
					if (element.hasJustification()) {
						// 0 is left, 1 is centre and 2 is right. Any other value only centres
						// vertically.
						switch (element.getCaptionJustification()) {
						case 0:
							gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
							break;
						case 1:
							gravity = Gravity.CENTER;
							break;
						case 2:
							gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
							break;
						default:
							gravity = Gravity.CENTER_VERTICAL;
							break;
						}
					}
					((LinearLayout) text.getParent()).setGravity(gravity);
					((VerticalTextView) text).setVerText(text.getText());
					text.setText(null);
					((VerticalTextView) hint).setVerText(hint.getText());
					hint.setText(null);
				} else {
					applyJustification(prompt, text, hint);
				}
			} else {
				// Nodes without a form index become two empty header cells, placed at the caption
				// and answer positions.
				TextView label = (TextView) inflater.inflate(
						R.layout.tablet_fixed_table_cell_header, null, true);
				if (m_type == CaptionBasedGridType.ROW) {
					tr.addView(label, cellLPs[cellCount]);
				} else {
					rg.addView(label, cellLPs[cellCount]);
				}
				label = (TextView) inflater.inflate(
						R.layout.tablet_fixed_table_cell_header, null, true);
				rg.addView(label, cellLPs[columnIndex]);
				Log.i("FixedTableQuesionView",
						"buildCaptionBasedGrid create dummy cell at col: "
								+ columnIndex);
			}

			// The caption row tr must be added before rg so that captions appear above their
			// answers.
			if (columnIndex == m_iColumnCount - 1) {
				if (m_type == CaptionBasedGridType.ROW) {
					if (useVerticalCaption) {
						int[] cellHeights = computeColumnHeights(tableNode, formEntryModel);
						tr.setMinimumHeight(cellHeights[rowIndex]);
						Log.i(
								"FixedTableQuesionView",
								"buildCaptionBasedGrid maxHeight:"
										+ cellHeights[rowIndex]);
						rowIndex++;
					}
					tableBody.addView(tr, new TableLayout.LayoutParams(
							TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				}
				tableBody.addView(rg, new TableLayout.LayoutParams(
						TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				if (CaptionBasedGridType.COLUMN == m_type) {
					columnIndex = 1;
				} else {
					columnIndex = 0;
				}
				cellCount = 0;
			} else {
				columnIndex += cellStep;
				cellCount += cellStep;
			}
		}
	}
}
