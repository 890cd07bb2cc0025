/*
 * Styles a table layout for PDF reports: every cell counts as shaded, shaded rows alternate their
 * fill, border cells get their own color and heading text is white. The layout width comes from
 * the display rather than from the parent.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import com.renvorio.doforms.android.R;

public class PDFReportTable extends doFormsTableLayout {

	@Override
	public final boolean isShaded(int row, int col) {
		return true;
	}

	@Override
	public final ColorStateList getShadedTextColor(int row, int col) {
		// Disabled cells take the resource color and enabled cells take black; the first state set
		// that matches the view's current state wins.
		return new ColorStateList(new int[][] { {-android.R.attr.state_enabled}, {android.R.attr.state_enabled} }, new int[] {getContext().getResources().getColor(R.color.shading_disable_text_color), Color.BLACK});
	}

	@Override
	public final int getFillColor(int row, int col) {

		int fillColor = Color.parseColor("#d2deef");
		int altColor = Color.parseColor("#eaeff7");

		if(isShadedRow(row)) {
			// Even shaded rows get the lighter alternate color, while odd shaded rows fall through
			// to the default fill.
			if(row % 2 == 0) {
				return altColor;
			}
		}
		else if(isShadedBorder(row, col)) {

			return Color.parseColor("#5b9bd5");
		}

		return fillColor;
	}

	@Override
	public final void setColumnWidths() {
		if(this.columnWidths != null) {
			super.setColumnWidths();
		}
	}

	@Override
	public int getHeadingTextColor() {
		return Color.WHITE;
	}


	@Override
	public int getLayoutWidth() {
		Activity c = (Activity)getContext();
		int pad = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left) * 2;
		// The context must be an Activity. Example: a 1080 px display, a 16 px container padding
		// doubled to 32, and 8 px of own padding on each side give 1080 - 32 - 8 - 8 = 1032.
		int w = c.getWindowManager().getDefaultDisplay().getWidth() - pad - this.getPaddingLeft() - this.getPaddingRight();
		com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoValueFirst(w, "getLayoutWidth ", "PDFReportTable");
		return w;
	}

	public class ReportObj {
		public String transactionID;
		public String noteEntry;
		public String noteTimestamp;
		public String clientName;
		public String caregiverID;
		public String deviceID;
		public String nodeEntry;
		public String clientID;
		public String nodeId;
		public ReportObj() {
		}

		public ReportObj(String transid, String clientName) {
			this.transactionID = transid;
			this.clientName = clientName;
		}
	}

	public PDFReportTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PDFReportTable(Context context) {
		super(context);
	}
}
