/*
 * Shows a header for a form list made of a title, a caption and a hint, each a TextView from an
 * inflated layout. Caption and hint use values set through code, or, when those are null, text
 * stored in the "layout pref name" shared preferences, and each view is hidden when its text is
 * empty. Title visibility, size and colour are set once in initViews from the same preferences.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

public class FormListTitleView extends RelativeLayout {
	public String title;
	public String customHint = null;
	public String customCaption = null;
	public Context context;

	public FormListTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		title = "";
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.form_list_title_view, this, true);
		initViews(context);
	}

	/**
	 * Inflates no layout and leaves title and context null, so updateCaption and updateHint find
	 * no text views and do nothing.
	 */
	public FormListTitleView(Context context) {
		super(context);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Stores the value only; the title view keeps the text it was given in initViews.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public void setShowImage(boolean blockImage) {
	}

	/**
	 * Returns half the screen height left after taking away the nav bar, header and notice bar
	 * dimensions. Example: 1920 px minus 100, 120 and 40 leaves 1660, giving 830.
	 */
	private int getMaxHeight() {
		Resources res = context.getResources();

		DisplayMetrics dm = res.getDisplayMetrics();

		float size = dm.heightPixels;
		size -= res.getDimension(R.dimen.nav_bar_button_height);
		size -= res.getDimension(R.dimen.doforms_header_height);
		size -= res.getDimension(R.dimen.notice_alert_bar_height);

		return (int) (size / 2);
	}

	public final void updateCaption() {
		TextView v = (TextView) findViewById(R.id.txt_caption);
		if (v != null) {
			// A non-null custom caption wins even when empty: "" skips the preference lookup and
			// hides the view, while null falls back to the stored "mmbMainMenuText" value.
			String txt = customCaption;
			if (txt == null) {
				SharedPreferences sp = getContext().getSharedPreferences("layout pref name", Context.MODE_PRIVATE);
				txt = "";
				if (sp.contains("mmbMainMenuText")) {
					txt = sp.getString("mmbMainMenuText", "");
				}
			}
			
			if (!StringUtils.isNullOrEmpty(txt)) {
				v.setVisibility(View.VISIBLE);
				v.setText(txt);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	public final void updateHint() {
		TextView v = (TextView) findViewById(R.id.txt_hint);
		if (v != null) {
			String txt = customHint;
			// Same rule as the caption: only a null customHint falls back to the stored
			// "mmbMainMenuHint" text.
			if (txt == null) {
				SharedPreferences sp = getContext().getSharedPreferences("layout pref name", Context.MODE_PRIVATE);
				txt = "";
				if (sp.contains("mmbMainMenuHint")) {
					txt = sp.getString("mmbMainMenuHint", "");
				}
			}
			if (!StringUtils.isNullOrEmpty(txt)) {
				v.setVisibility(View.VISIBLE);
				v.setText(txt);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs from the constructor while title is still "", so the title view starts empty; caption
	 * and hint are capped at two lines that end in an ellipsis.
	 */
	public final void initViews(Context context) {
		ImageView imageView = (ImageView) findViewById(R.id.img_title);
		TextView txtCaption = (TextView) findViewById(R.id.txt_caption);
		txtCaption.setEllipsize(TruncateAt.END);
		txtCaption.setMaxLines(2);

		TextView txtHint = (TextView) findViewById(R.id.txt_hint);
		txtHint.setEllipsize(TruncateAt.END);
		txtHint.setMaxLines(2);

		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		updateCaption();
		updateHint();

		// whether the form list title is hidden by the custom layout
		boolean makeTxtTitleInvisible = false;
		try {
			SharedPreferences sp = context.getSharedPreferences("layout pref name", Context.MODE_PRIVATE);
			if (sp.contains("mb_selection_text_hide")) {
				makeTxtTitleInvisible = sp.getBoolean("mb_selection_text_hide", false);
			}
		} catch (OutOfMemoryError | Exception e) {
			Log.i("CustomLayoutUtils", "isHideFormListTitle error :");
			e.printStackTrace();
			makeTxtTitleInvisible = false;
		}
		Log.i("CustomLayoutUtils", "isHideFormListTitle ret :" + makeTxtTitleInvisible);

		if (makeTxtTitleInvisible) {
			txtTitle.setVisibility(View.GONE);
		} else {
			txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setText(title);
			txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			txtTitle.setTextColor(CustomLayoutUtils.getCustomColor(context, "mb_selection_text_color", android.R.color.black));

		}
		imageView.setVisibility(View.GONE);
	}

	/**
	 * Setting a caption or hint refreshes its view at once; passing null returns to the stored
	 * preference text.
	 */
	public void setCustomCaption(String customCaption) {
		this.customCaption = customCaption;
		updateCaption();
	}

	public String getCustomCaption() {
		return customCaption;
	}

	public void setCustomHint(String customHint) {
		this.customHint = customHint;
		updateHint();
	}

	public String getCustomHint() {
		return customHint;
	}
}
