package com.renvorio.doforms.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.utilities.AppConstants;
import com.renvorio.doforms.android.utilities.FormNode;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.c_2;
import org.elrovex.form.api.d_2;
import org.raltalor.collect.android.views.BaseQuestionView;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.AnswerWidget;
import org.raltalor.collect.android.widgets.AttachFormWidget;
import org.raltalor.collect.android.widgets.AttachmentWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget2;
import org.raltalor.collect.android.widgets.GridWidget;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.ImageViewerWidget;
import org.raltalor.collect.android.widgets.ReadOnlyWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.SimpleWidget;
import org.raltalor.collect.android.widgets.TabletStringWidget;
import org.raltalor.collect.android.widgets.TableCounterWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.raltalor.collect.android.widgets.TableEditTextWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.TableLookupWidget2;
import org.raltalor.collect.android.widgets.TableStringWidget;

/**
 * It's being used for fixed table.
 */
public final class FixedTableQuesionView extends BaseQuestionView implements FormElementWidget {
	public final Hashtable questionViews = new Hashtable();
	public final Hashtable cellViews = new Hashtable();
	public final Button actionButton;
	/**
	 * Holds the cell or row last marked selected by setSelectedCell; null when nothing is
	 * selected.
	 */
	public View headerView;
	public boolean[] columnVisible;
	public int[] columnWidths;
	/**
	 * Original cell backgrounds saved by setRowHoverColor before it replaces them.
	 */
	public final ArrayList rowList;
	
	
	public final void buildIgnoreGrid(FormNode node, c_2 model, QuestionView.OnQuestionViewChangeListener listener) {
		Log.i("FixedTableQuesionView", "buildIgnoreGrid");
		FormNode node2 = node.getChild(0);
		// Only the first child of the node is used; a leaf there means no rows are built.
		if (node2.isLeaf())
			return;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);
		for (int i = 0; i < node2.children.size(); i++) {
			FormNode node3 = node2.getChild(i);
			TableRow tableRow = (TableRow) inflater.inflate(R.layout.tablet_fixed_table_row_1, null, true);
			StringBuffer sb = new StringBuffer();
			FormIndex index = node3.formIndex;
			// Children without a form index still inflate a row, but it is never added to the
			// table.
			if (index != null) {
				d_2 prompt = model.l(index);
				sb.append(node3.name + ": " + prompt.z() + ", ");
				TabletQuestionView view = new TabletQuestionView(prompt, getContext(), formPath, 0, listener);
				AnswerWidget widget = (AnswerWidget) view.getWidgetClass();
				// Hashtable rejects null keys, and a repeated key replaces the earlier widget.
				questionViews.put(prompt.b, widget);
				// -1 is MATCH_PARENT and -2 is WRAP_CONTENT: cells and rows fill the width, and
				// rows are only as tall as their content.
				tableRow.addView(view, new TableRow.LayoutParams(-1, -1));
				tableLayout.addView(tableRow, new TableLayout.LayoutParams(-1, -2));
			}
			if (AppConstants.isOffline)
				Log.i("FixedTableQuesionView", "buildIgnoreGrid " + sb.toString());
		}
	}

	public void setCenterVertical(BaseQuestionView v) {
		AnswerWidget widget = (AnswerWidget) v.getWidgetClass();
		if ((widget instanceof TabletStringWidget) 
				|| (widget instanceof TableEditTextWidget)
				|| (widget instanceof TableStringWidget)
				|| (widget instanceof TableCounterWidget)
				|| (widget instanceof TableLookupWidget2)
				|| (widget instanceof SimpleWidget) 
				|| (widget instanceof ReadOnlyWidget)
				|| (widget instanceof  TableDateTimeWidget) 
				|| (widget instanceof  TableImageWidget) 
				|| (widget instanceof GeoPointWidget) 
				|| (widget instanceof GeoPointWidget2) 
				|| (widget instanceof GridWidget) 
				|| (widget instanceof ActionWidget)
				|| (widget instanceof AttachFormWidget)
				|| (widget instanceof ImageViewerWidget)
				|| (widget instanceof AttachmentWidget)
				|| ((widget instanceof SelectOneWidget) && (v.getFormEntryPrompt().e.isShowAsDropdown()))) {
			// 16 is Gravity.CENTER_VERTICAL. Select-one widgets get it only when shown as a
			// dropdown.
			v.setGravity(16);
		}
	}

	@SuppressLint("NewApi")
	public void setDragDrop(TableRow row){
		TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);
		row.setOnLongClickListener(new TableRowLongClickListener(this));
		row.setOnDragListener(new TableRowDragListener(this, tableLayout));
	}


	public void setError(String error) {
		TextView errorView = (TextView) findViewById(R.id.error_message);
		Log.i("FixedTableQuesionView", "setError error:" + error);
		// Null or empty input clears the text and sets GONE (8), so the message takes no space.
		// Otherwise it sets VISIBLE (0).
		if (StringUtils.isEmpty(error)) {
			errorView.setText("");
			 errorView.setVisibility(8);
		}else{
			errorView.setText(error);
			errorView.setVisibility(0);
		}
	}

	@Override
	public void setOnClickListener(View.OnClickListener t) {
	}

	public void setRowHoverColor(TableRow row){
		int color = getResources().getColor(R.color.cell_border_selected_color);
		// Cells whose background has no ShadingShape2, directly or as the current state of a
		// StateListDrawable, are left unchanged.
		for (int j = 0; j < row.getChildCount(); j++) {
			View view = row.getChildAt(j);
			ShadingShape2 shape = null;
			if (view.getBackground() instanceof StateListDrawable) {
				Drawable drawable = ((StateListDrawable) view.getBackground()).getCurrent();
				if(drawable instanceof ShapeDrawable && ((ShapeDrawable) drawable).getShape() instanceof ShadingShape2)
					shape = (ShadingShape2) ((ShapeDrawable) drawable).getShape();
			}else if (view.getBackground() instanceof ShapeDrawable) {
				if((((ShapeDrawable) view.getBackground()).getShape()) instanceof ShadingShape2)
					shape = (ShadingShape2) (((ShapeDrawable) view.getBackground()).getShape());
			}
			if(shape != null){
				Log.i("FixedTableQuesionView", "setRowHoverColor getShadingColor[" + j + "]:" + shape.color);
				// Filled cells get a copy of their shape with the hover colour as fill and the old
				// border colour kept. An unfilled shape colours the whole row instead and stops
				// the loop, so later cells are not checked.
				if(shape.fillStyles.contains(ShadingShape.FillStyle.FILL)){
					// keep the original background so it can be restored later
					rowList.add(view.getBackground());
					float borderWidth = getResources().getDimension(R.dimen.shading_border_width);
					ShadingShape2 shape2 = new ShadingShape2(color, shape.borderColor, borderWidth, (EnumSet) shape.fillStyles);
					ShapeDrawable shapeDrawable = new ShapeDrawable(shape2);
					view.setBackgroundDrawable(shapeDrawable);
				}else{
					row.setBackgroundColor(color);
					break;
				}

			}
		}
	}
	
	public void setRowMinHeight(TableRow row){
		// The dimension in pixels is truncated to an int.
		row.setMinimumHeight((int) getResources().getDimension(R.dimen.table_row_min_height));
	}
	
	@Override
	public void setSelected(boolean selected) {
	}

	/**
	 * Prefers the cell's text view; otherwise the answer view's enclosing TableRow is selected, so
	 * the whole row highlights. If neither is found, the current selection stays as it is.
	 */
	public void setSelectedCell(FormIndex selectedIndex) {
		View selectedCell = getTextViewForIndex(selectedIndex);
		if (selectedCell == null) {
			selectedCell = getViewForIndex(selectedIndex);
			if (selectedCell != null)
				if (selectedCell.getParent() instanceof TableRow)
					selectedCell = (TableRow) selectedCell.getParent();
		}

		// Re-selecting the view already held in headerView does nothing; otherwise the previous
		// view is deselected first so only one view is ever marked selected.
		if ((selectedCell != null) && (selectedCell != headerView)) {
			if (headerView != null) {
				headerView.setSelected(false);
				headerView = null;
			}
			selectedCell.setSelected(true);
			headerView = selectedCell;
		}
	}


}
