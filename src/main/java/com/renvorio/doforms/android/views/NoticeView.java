/*
 * Shows a themed bar holding the title of an undismissed notice from the local file database, and
 * hides itself when there is none. The constructor inflates the layout and calls refresh once.
 * Calling refresh again reloads the colors and the text and decides visibility afresh.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import org.raltalor.collect.android.database.FileDbAdapter;

public class NoticeView extends RelativeLayout {

	public String noticeText = "";

	public NoticeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.notice_layout, this, true);
		refresh();
	}
	public final void refresh() {
		Cursor c = null;
		FileDbAdapter fda = null;
		String tag = "NoticeView";
		String put = "";
		try {
			int color = CustomLayoutUtils.INSTANCE.getCustomColor(getContext(), "mb_notice_alert_bar_color", R.color.notice_alert_bar_default_color);
			setBackgroundDrawable(new ColorDrawable(color));

			TextView noticeTextView = (TextView)findViewById(R.id.notice_title);
			noticeTextView.setTextColor(CustomLayoutUtils.INSTANCE.getCustomColor(getContext(), "mb_notice_alert_text_color",
					R.color.notice_alert_text_default_color));

			// The adapter is opened read-only here and released in the finally block after the
			// cursor is closed; the nested finally still releases it if closing the cursor throws.
			fda = new FileDbAdapter(getContext());
			fda.openReadOnly();
			c = fda.getUndismissedNotices();
			if (c != null && c.getCount() > 0) {
				put = c.getString(c.getColumnIndex("title"));
			} else {
				put = "";
			}
			// If any step above throws, this assignment is skipped and noticeText keeps its
			// previous value, so the visibility check below follows the last successful result.
			noticeText = put;
			noticeTextView.setText(put);
		} catch (Exception e) {
			Log.e(tag, e.toString());
		} finally {
			android.device.StringHelpers.logDebug("getNotice finally : ", put, tag);
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} finally {
				if (fda != null) {
					fda.release();
				}
			}
		}
        if (noticeText != null && !noticeText.equals("")) {
            Log.i(tag, "refresh: Show Notice Bar");
            setVisibility(View.VISIBLE);
        } else {
            Log.i(tag, "refresh: Hide Notice Bar");
            setVisibility(View.GONE);
		}
	}

}
