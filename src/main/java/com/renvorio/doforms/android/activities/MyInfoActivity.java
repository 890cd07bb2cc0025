/*
 * Builds an editing screen for user variables read through CustomLayoutUtils: one hidden panel per
 * non-null variable, with a caption, an optional hint and an input configured by the variable's
 * Type. In single mode, prev and next buttons step through the items flagged isShowOnStartup one
 * at a time, and may end on a terms-and-conditions panel. Otherwise every relevant panel is shown
 * at once, with save and cancel buttons. Saving writes values through
 * CustomLayoutUtils.setUserVariable, shows a one-second message dialog, then runs a
 * SynchronizationVariablesTask. Its callback, synchronizationComplete, uses nextAction to decide
 * what the parent NavBarStyleMainActivity does next. Shared state is held in items, currentIndex,
 * showingTerms, nextAction and activeEditText.
 */
package com.renvorio.doforms.android.activities;

import com.renvorio.doforms.android.listeners.DateValueSetter;
import com.renvorio.doforms.android.listeners.SyncCompleteListener;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape2;
import com.renvorio.doforms.android.popup.DateTimePopup;
import com.renvorio.doforms.android.popup.ErrorDialog;
import com.renvorio.doforms.android.popup.DateTimePopup.OnDismissListener;
import com.renvorio.doforms.android.tasks.SynchronizationVariablesTask;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils.UserVariables;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.TimePickerAdvanced;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.utils.DateUtils;

/**
 * Activity for the User Variables tab.
 */
public class MyInfoActivity extends DoFormsBaseActivity implements
		SyncCompleteListener {

	/**
	 * Fallback for currentIndex when the launching intent has no CurrentVariableIndex extra.
	 */
	final public static int DEFAULT_INDEX = 0;

	/**
	 * Created in onCreate, one per non-null variable, in list order. It ties the variable to its
	 * input field and to the panel whose visibility decides what is on screen.
	 */
	public class MyInfoItem {
		/**
		 * Set in onCreate when Ask is exactly "true" and the stored value is blank. Single-mode
		 * navigation (prev, next, first and last flagged index) stops only at items with this
		 * flag.
		 */
		public boolean isShowOnStartup = false;
		public UserVariables userVariables;// user variable object
		public EditText valueEditText; // input for value
		public LinearLayout itemContainer;// contains value for the field

		/**
		 * Only the enclosing activity creates items, so items holds nothing but panels built in
		 * onCreate.
		 */
		private MyInfoItem() {
		}
	}

	/*
	 * Action taken after synchronization: 1 moves to the home page, 2 opens
	 * currentPage, any other value finishes with the next_back result.
	 */
	public int nextAction = 0;

	/**
	 * Indexes here are what currentIndex, showItem and the parent's currentVariableIndex refer to.
	 * Null entries of the source list are skipped, so an index here can be lower than the
	 * variable's position in that list.
	 */
	final public ArrayList<MyInfoItem> items = new ArrayList<MyInfoItem>();
	public Button saveButton = null;
	public Button cancelButton = null;
	public Button nextButton = null;
	public Button prevButton = null;
	/**
	 * Tab passed to processTabSelection after a sync when nextAction is 2, and by the negative
	 * button of SaveOrLeaveClickListener.
	 */
	public String currentPage = "";
	/**
	 * This default only survives when getIntent() is null. onCreate otherwise overwrites it with
	 * the SingleMode extra, defaulting to false, and synchronizationComplete clears it when a
	 * parent refresh is pending.
	 */
	public boolean singleMode = true;
	/**
	 * Index into items of the shown panel; -1 means no panel is shown. validateRequired and
	 * saveAll also move it to the item being checked, so the dismiss handler of showErrorDialog
	 * focuses the failing field.
	 */
	public int currentIndex = DEFAULT_INDEX;
	/**
	 * Mirrors the terms checkbox; the next button on the terms panel saves and syncs only while
	 * this is true.
	 */
	public boolean termsAccepted = false;
	/**
	 * Restored from the launching intent. showItem opens the terms panel again while it is set, so
	 * a recreated activity returns to the terms step.
	 */
	public boolean showingTerms = false;
	public LinearLayout headerContainer;
	public LinearLayout termsContainer;
	public DateTimePopup datePopup;
	public DateTimePopup timePopup;
	public DateTimePopup dateTimePopup;
	/**
	 * The picker field that was last focused or clicked; the three setters below write into it and
	 * do nothing while it is null.
	 */
	public EditText activeEditText = null;

	/**
	 * Writes the chosen date as MM/dd/yyyy, or clears the field on null. bindPickerField parses
	 * with the same pattern, so text written here reopens the popup on the same value.
	 */
	public final DateValueSetter dateSetter = new DateValueSetter() {

		@Override
		public void setData(Date data, DatePicker datePicker, TimePickerAdvanced timePicker) {
			if (activeEditText == null)
				return;

			if (data != null) {
				String formatStr = "MM/dd/yyyy";
				String dataStr = DateUtils.formatDate(data, formatStr);

				activeEditText.setText(dataStr);
			} else {
				activeEditText.setText("");
			}
		}
	};

	/**
	 * Same as dateSetter, with a 12-hour time with seconds and an AM/PM marker, the pattern
	 * bindPickerField uses for dataType 5.
	 */
	public final DateValueSetter timeSetter = new DateValueSetter() {

		@Override
		public void setData(Date data, DatePicker datePicker, TimePickerAdvanced timePicker) {
			if (activeEditText == null)
				return;

			if (data != null) {
				String formatStr = "hh:mm:ss aa";
				String dataStr = DateUtils.formatDate(data, formatStr);

				activeEditText.setText(dataStr);
			} else {
				activeEditText.setText("");
			}
		}
	};

	/**
	 * Combined date and time pattern, matching dataType 6 in bindPickerField.
	 */
	public final DateValueSetter dateTimeSetter = new DateValueSetter() {

		@Override
		public void setData(Date data, DatePicker datePicker, TimePickerAdvanced timePicker) {
			if (activeEditText == null)
				return;

			if (data != null) {
				String formatStr = "MM/dd/yyyy hh:mm:ss aa";
				String dataStr = DateUtils.formatDate(data, formatStr);

				activeEditText.setText(dataStr);
			} else {
				activeEditText.setText("");
			}
		}
	};

	/**
	 * Shows progress dialog 1 and hands every item's variable, editable or not, to a SynchronizationVariablesTask
	 * whose result comes back through synchronizationComplete, which removes that dialog. With no
	 * items the task still runs, with an empty list. Exceptions here are only printed.
	 */
	public static void startSync(final MyInfoActivity parent) {
		try {
			// Id 1 is built by onCreateDialog as a non-cancelable progress dialog, so only
			// removeDialog(1) in synchronizationComplete closes it.
			parent.showDialog(1);

			ArrayList<UserVariables> arr = new ArrayList<UserVariables>();

			for (int i = 0; i < parent.items.size(); i++) {
				arr.add(parent.items.get(i).userVariables);
			}

			SynchronizationVariablesTask sync = new SynchronizationVariablesTask(parent);
			sync.setListener(parent);
			sync.setLocalVariablesList(arr);
			// The task receives no arguments; its input is the list set on the line above.
			sync.execute(new String[] {});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the index of the first flagged item whose Ask is exactly "true", or -1. Example:
	 * flags false, true, true gives 1; no flagged item gives -1. Ask is compared case-sensitively
	 * here, while isEditable ignores case.
	 */
	public static int findFirstAskIndex(MyInfoActivity parent) {
		if (parent.items != null) {
			for (int i = 0; i < parent.items.size(); i++) {
				if (parent.items.get(i).isShowOnStartup
						&& parent.items.get(i).userVariables != null
						&& parent.items.get(i).userVariables.Ask.equals("true")) {

					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Runs validation in this order: required visible fields, then email fields that are editable.
	 * It returns without saving at the first failure. On success it saves every item and, after
	 * the message dialog, routes to the home page (nextAction 1) or to currentPage (nextAction 2)
	 * once the sync finishes.
	 */
	public static void saveAll(final MyInfoActivity parent, final boolean moveHomePage) {

		if (!parent.validateRequired())
			return;

		// Validate e-mail here and other field too.
		if (parent.items != null && parent.items.size() > 0) {
			for (int i = 0; i < parent.items.size(); i++) {
				MyInfoItem item = parent.items.get(i);
				// Keeps currentIndex on the item being checked, so the error dialog refocuses this
				// field when it closes.
				parent.currentIndex = i;
				if (item.userVariables.Type.equals("email") && parent.isEditable(item.userVariables)) {
					// Any nonzero result from validateEmailList counts as invalid.
					if (AppUtils.validateEmailList(item.valueEditText.getText().toString()) != 0) {
						parent.showErrorDialog(parent.getResources().getString(R.string.email_invalid));
						return;
					}
				}
			}
		}

		// Values are saved before the sync starts; a later sync failure does not undo them.
		parent.saveValues();

		// The runnable runs about one second later, after the message dialog is dismissed.
		parent.showToastThen(parent.getResources().getString(R.string.data_saved_ok),
				new Runnable() {

					@Override
					public void run() {
						if (moveHomePage) {
							parent.nextAction = 1;
						} else {
							parent.nextAction = 2;
						}

						MyInfoActivity.startSync(parent);
					}
				});
	}

	/**
	 * Sets up a read-only text field for date (4), time (5) or datetime (6) values. When the field
	 * is editable, a focus gain or a click opens the matching popup, seeded from the field's text.
	 * A non-editable field gets no listeners and only shows the text.
	 */
	public final void bindPickerField(EditText editText, String text, boolean isEditable,
			final int dataType) {
		editText.setText(text);
		editText.setMaxLines(1);
		// TYPE_NULL keeps the keyboard from typing into the field; values arrive only through the
		// setters.
		editText.setInputType(InputType.TYPE_NULL);

		if (isEditable) {
			// Focus covers the first tap and keyboard navigation. The click listener below covers
			// a tap on a field that already has focus, which raises no focus change.
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						activeEditText = (EditText) v;

						InputMethodManager imm = (InputMethodManager) MyInfoActivity.this
								.getSystemService(INPUT_METHOD_SERVICE);

						// Hides any keyboard left open by a previous text field before the popup
						// appears.
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						Date date = new Date();
						String datestr = activeEditText.getText().toString();
						// Blank text or text that fails to parse in the dataType's pattern leaves
						// the popup seeded with the current time. For example, datetime text typed
						// in the date-only pattern throws, and the exception is ignored.
						if (!StringUtils.isNullOrEmpty(datestr)) {
							try {
								String formatStr = "MM/dd/yyyy";
								if (dataType == 5) {
									formatStr = "hh:mm:ss aa";
								} else if (dataType == 6) {
									formatStr = "MM/dd/yyyy hh:mm:ss aa";
								}

								SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
								date = sdf.parse(datestr);
							} catch (Exception ex) {
							}
						}

						if (dataType == 4) {
							datePopup.showAt(v, date, 0, false);
							// The arrow position is set after showAt returns.
							datePopup.arrowPosition = 5;
						} else if (dataType == 5) {
							timePopup.showAt(v, date, 0, false);
							timePopup.arrowPosition = 5;
						} else if (dataType == 6) {
							dateTimePopup.showAt(v, date, 0, false);
							dateTimePopup.arrowPosition = 5;
						}
					}
				}
			});

			// Same steps as the focus listener, for taps on a field that already has focus.
			editText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activeEditText = (EditText) v;

					InputMethodManager imm = (InputMethodManager) MyInfoActivity.this
							.getSystemService(INPUT_METHOD_SERVICE);

					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					Date date = new Date();
					String datestr = activeEditText.getText().toString();
					if (!StringUtils.isNullOrEmpty(datestr)) {
						try {
							String formatStr = "MM/dd/yyyy";
							if (dataType == 5) {
								formatStr = "hh:mm:ss aa";
							} else if (dataType == 6) {
								formatStr = "MM/dd/yyyy hh:mm:ss aa";
							}

							SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
							date = sdf.parse(datestr);
						} catch (Exception ex) {
						}
					}

					if (dataType == 4) {
						datePopup.showAt(v, date, 0, false);
						datePopup.arrowPosition = 5;
					} else if (dataType == 5) {
						timePopup.showAt(v, date, 0, false);
						timePopup.arrowPosition = 5;
					} else if (dataType == 6) {
						dateTimePopup.showAt(v, date, 0, false);
						dateTimePopup.arrowPosition = 5;
					}
				}
			});
		}
	}

	/**
	 * Returns true when Edit is "true" in any case, or in single mode when Ask is "true".
	 * Otherwise it returns true only when the stored value is null or empty. Example: Edit
	 * "false", Ask "true", multi mode and stored "abc" gives false; the same item with stored ""
	 * gives true.
	 */
	public final boolean isEditable(final UserVariables item) {
		int bAsk = 0;
		// Reads the stored value, not the field text, so the result depends on what was last
		// saved.
		String value = CustomLayoutUtils.getUserVariableValue(this, item.ID);

		if (item.Edit.equalsIgnoreCase("true")) {
			return true;
		} else {
			if (singleMode && item.Ask.equalsIgnoreCase("true")) {
				return true;
			} else {
				if (item.Edit.equalsIgnoreCase("true")) {
					bAsk = 1;
				} else {
					if (value == null || value.equals("")) {
						bAsk = 1;
					}
				}
			}
		}

		return bAsk == 1;
	}

	/**
	 * Unlike the prev button, this steps back exactly one index, even onto an item that is not
	 * flagged. On the terms panel it jumps to the last item and restores the form. Below index 0
	 * it sets a retry result on the parent and finishes it.
	 */
	@Override
	public final void onBackPressed() {
		currentIndex--;

		if (isTermsShowing()) {
			// The terms panel comes after every item, so leaving it goes back to the final index.
			currentIndex = items.size() - 1;

			showFormView();
		}

		if (currentIndex >= 0)
			showItem(currentIndex);
		else {
			Intent mIntent = new Intent();
			mIntent.putExtra("action", "retry");
			this.getParent().setResult(RESULT_OK, mIntent);
			((NavBarStyleMainActivity) this.getParent()).finishWithExitCode(RESULT_CANCELED);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.setActivityContentView(this, R.layout.my_info);
		AppUtils.setTitleText(this, getString(R.string.user_variables_title));

		final Intent intent = getIntent();

		if (intent != null) {
			// Missing extras fall back to multi mode, the default index and no terms panel.
			this.singleMode = intent.getBooleanExtra("SingleMode", false);
			this.currentIndex = intent.getIntExtra("CurrentVariableIndex", DEFAULT_INDEX);
			this.showingTerms = intent.getBooleanExtra("ShowingTermsAndCondtion", false);
		}

		// Each popup is created once with its setter and a type code (4, 5 or 6) that matches the
		// dataType passed to bindPickerField. The popup is registered as its own window dismiss
		// listener, and its dismissListener does nothing.
		if (this.datePopup == null) {
			this.datePopup = new DateTimePopup(this, dateSetter, 4);
			this.datePopup.popupWindow.setOnDismissListener(this.datePopup);
			this.datePopup.dismissListener = new OnDismissListener() {

				@Override
				public void onDismiss() {
				}
			};
		}
		if (this.timePopup == null) {
			this.timePopup = new DateTimePopup(this, timeSetter, 5);
			this.timePopup.popupWindow.setOnDismissListener(this.timePopup);
			this.timePopup.dismissListener = new OnDismissListener() {

				@Override
				public void onDismiss() {
				}
			};
		}

		if (this.dateTimePopup == null) {
			this.dateTimePopup = new DateTimePopup(this, dateTimeSetter, 6);
			this.dateTimePopup.popupWindow.setOnDismissListener(this.dateTimePopup);
			this.dateTimePopup.dismissListener = new OnDismissListener() {

				@Override
				public void onDismiss() {
				}
			};
		}

		// Shading padding is reused for the header, each variable panel and the button bars.
		int padding = (int) getResources().getDimension(R.dimen.shading_padding);
		LinearLayout layout = (LinearLayout) findViewById(R.id.users_variables_container);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		LinearLayout header = new LinearLayout(this);
		header.setLayoutParams(params);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setPadding(0, padding / 2, padding, padding / 2);

		// Single mode shows a centered title above the description; multi mode shows only the
		// description, padded on all sides.
		if (this.singleMode) {
			TextView title = new TextView(this);

			title.setTextAppearance(this, R.style.TabletQuestionText);
			title.setGravity(Gravity.CENTER);
			title.setText(getResources().getString(R.string.user_variables_title));

			header.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));

			TextView text = new TextView(this);

			text.setTextAppearance(this, R.style.TabletHelpText);
			text.setGravity(Gravity.FILL);
			String description = getResources().getString(R.string.user_variables_title_description);
			// Header text comes from the VariableMobileHeaderText preference and falls back to the
			// description resource when the key is absent.
			text.setText(getSharedPreferences("layout pref name", Context.MODE_PRIVATE).getString("VariableMobileHeaderText",
					description));

			header.addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));

		} else {
			TextView title = new TextView(this);

			title.setTextAppearance(this, R.style.UserVariablesTitle);
			title.setPadding(padding, padding, padding, padding);
			title.setGravity(Gravity.FILL);
			String description = getResources().getString(R.string.user_variables_title_description);
			title.setText(getSharedPreferences("layout pref name", Context.MODE_PRIVATE).getString("VariableMobileHeaderText",
					description));

			header.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		}

		layout.addView(header);
		this.headerContainer = header;

		// Every variable gets a panel, whether or not it ends up visible or editable.
		Vector<UserVariables> list = CustomLayoutUtils.INSTANCE.getUserVariables(this);
		int foundAsk = -1;

		if (list.size() > 0) {
			for (int keyIdx = 0; keyIdx < list.size(); keyIdx++) {
				UserVariables item = list.get(keyIdx);
				if (item == null) {

					continue;
				}
				LinearLayout variableContainer = new LinearLayout(this);
				variableContainer.setLayoutParams(params);
				variableContainer.setOrientation(LinearLayout.VERTICAL);
				variableContainer.setPadding(10, 10, 10, 10);
				variableContainer.setPadding(0, padding / 2, padding, padding / 2);

				LinearLayout.LayoutParams variableParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				TextView variableCaption = new TextView(this);
				variableCaption.setTextAppearance(this, R.style.TabletQuestionText);
				// A red asterisk marks variables whose Ask is exactly "true", the same test used
				// to flag them for single mode.
				if (item.Ask.equals("true")) {
					variableCaption.setText(AppUtils.toSpanned((AppUtils.toDisplayText(item.Caption) + " <font color=\"red\">*</font>")));
				} else {
					variableCaption.setText(AppUtils.toSpanned(AppUtils.toDisplayText(item.Caption)));
				}
				variableContainer.addView(variableCaption, variableParams);

				TextView variableText = new TextView(this);

				// A hint view is added only when the hint is non-blank.
				if (item.Hint != null && !item.Hint.trim().equals("")) {
					variableText.setTextAppearance(this, R.style.TabletHelpText);
					variableText.setText(item.Hint);
					variableContainer.addView(variableText, variableParams);
				}

				MyInfoItem formItem = new MyInfoItem();

				formItem.userVariables = item;
				formItem.itemContainer = variableContainer;
				// Panels start hidden; showItem reveals one in single mode, and the loop further
				// down sets visibility in multi mode.
				variableContainer.setVisibility(View.GONE);

				EditText servHostEt = new EditText(this);

				int textElementHeight = (int) getResources().getDimension(
						R.dimen.formview_edit_text_min_height);
				servHostEt.setTextAppearance(this, R.style.TabletStringWidgetText);
				float borderWidth = getResources().getDimension(R.dimen.shading_border_width);

				// StateListDrawable uses the first entry whose states match. The focused entry, a
				// thicker border in the selected color, must stay ahead of the empty catch-all
				// entry, a thin grid-line border.
				StateListDrawable describeBackground = new StateListDrawable();
				describeBackground.addState(
						new int[] { android.R.attr.state_focused },
						new ShapeDrawable(new ShadingShape2(getResources().getColor(
								R.color.transparent),
								getResources().getColor(R.color.cell_border_selected_color),
								borderWidth * 2, EnumSet.of(ShadingShape.FillStyle.FILL,
										ShadingShape.FillStyle.BORDER_ALL))));
				describeBackground.addState(
						new int[] {},
						new ShapeDrawable(new ShadingShape2(getResources().getColor(
								R.color.transparent), getResources().getColor(
								R.color.table_grid_line_color), borderWidth, EnumSet.of(
								ShadingShape.FillStyle.FILL,
								ShadingShape.FillStyle.BORDER_ALL))));

				servHostEt.setBackgroundDrawable(describeBackground);
				servHostEt.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

				variableContainer.addView(servHostEt, new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				String value = CustomLayoutUtils
						.getUserVariableValue(this, item.ID);
				// Editability is computed once, when the screen is built; a disabled field keeps
				// its state for the life of the activity.
				boolean isEditable = isEditable(item);
				servHostEt.setEnabled(isEditable);

				// Type names are matched ignoring case here, but the email checks in saveAll and
				// the next button compare with exactly "email".
				if (formItem.userVariables.Type.equalsIgnoreCase("decimal")) {
					servHostEt.setMaxLines(1);
					// The two flags allow a sign and a decimal point in addition to digits.
					servHostEt.setKeyListener(new DigitsKeyListener(true, true));
					servHostEt.setText(value);
				} else if (item.Type.equalsIgnoreCase("integer")) {
					servHostEt.setMaxLines(1);
					servHostEt.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
					servHostEt.setText(value);
				} else if (item.Type.equalsIgnoreCase("date")) {
					bindPickerField(servHostEt, value, isEditable, 4);
				} else if (item.Type.equalsIgnoreCase("textNumLock")) {
					servHostEt.setText(value);
					servHostEt.setMaxLines(1);
					// textNumLock fields accept only the ten digits, whatever the keyboard offers.
					servHostEt.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
				} else if (item.Type.equalsIgnoreCase("phoneNumber")) {
					// Stored phone numbers are shown formatted, and input is capped at 14
					// characters, formatting included.
					servHostEt.setText(StringUtils.formatPhoneNumber(0, value.toString()));
					servHostEt.setMaxLines(1);
					servHostEt.setInputType(InputType.TYPE_CLASS_NUMBER);
					servHostEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
				} else if (item.Type.equalsIgnoreCase("email")) {
					servHostEt.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
							| InputType.TYPE_CLASS_TEXT);

					servHostEt.setText(value);
				} else if (item.Type.equalsIgnoreCase("time")) {
					bindPickerField(servHostEt, value, isEditable, 5);
				} else if (item.Type.equalsIgnoreCase("datetime")) {
					bindPickerField(servHostEt, value, isEditable, 6);
				} else {
					servHostEt.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
							| InputType.TYPE_CLASS_TEXT);
					servHostEt.setText(value);
				}

				// Only editable fields get a watcher. It keeps save and cancel enabled exactly
				// while hasUnsavedChanges is true (those buttons exist only in multi mode), and it
				// reformats phone numbers as they are typed.
				if (isEditable) {
					servHostEt.addTextChangedListener(new TextWatcher() {

						public void afterTextChanged(Editable s) {
							// Re-enable or disable to save and cancel button.

							if (saveButton != null && cancelButton != null) {
								if (hasUnsavedChanges()) {
									saveButton.setEnabled(true);
									cancelButton.setEnabled(true);
								} else {
									saveButton.setEnabled(false);
									cancelButton.setEnabled(false);
								}
							}
							// Detach while reformatting so setText does not re-trigger this watcher.
							servHostEt.removeTextChangedListener(this);

							if (item.Type.equalsIgnoreCase("phoneNumber")) {
								if (s != null && !s.toString().equals("")) {
									servHostEt.setText(StringUtils.formatPhoneNumber(0, s.toString()));
								} else {
									servHostEt.setText("");
								}

								// setText puts the cursor back at the start, so it is moved to the
								// end so that typing continues after the formatted text.
								servHostEt.setSelection(servHostEt.getText().length());
							}

							servHostEt.addTextChangedListener(this);
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
					});
				}

				servHostEt.setMinHeight(textElementHeight);

				formItem.valueEditText = servHostEt;

				layout.addView(variableContainer);

				// The stored value is read again to decide whether this item must be asked for on
				// startup.
				value = CustomLayoutUtils.getUserVariableValue(this, item.ID);
				if (!item.Ask.equals("true") || (value != null && !value.equals(""))) {
				} else {
					formItem.isShowOnStartup = true;
					if (foundAsk < 0) {
						// Before the add below, items.size() is the index this item is about to
						// get, so foundAsk holds the first flagged index in items.
						foundAsk = this.items.size();
					}

					Log.i("MyInfoActivity", "User Variable: [" + keyIdx + "]"
							+ item.Caption + " is ASK and value is blank");
				}

				this.items.add(formItem);
			}

			// New way to display a user variable at a time
			if (this.singleMode) {
				// Single mode with nothing to ask: the parent gets a next_back result and finishes
				// right away, without any panel being shown.
				if (foundAsk < 0) {
					Intent mIntent = new Intent();
					mIntent.putExtra("action", "next_back");
					this.getParent().setResult(RESULT_OK, mIntent);

					if (this.getParent() != null) {
						((NavBarStyleMainActivity) this.getParent()).hideHeaderButtons();

						((NavBarStyleMainActivity) this.getParent()).finishWithExitCode(RESULT_CANCELED);
					}
				} else {
					// The terms footer is built once, starts hidden, and is toggled by
					// showTermsView and showFormView.
					RelativeLayout.LayoutParams footer_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);

					LinearLayout footer = new LinearLayout(this);
					footer.setLayoutParams(footer_params);
					footer.setGravity(Gravity.CENTER_HORIZONTAL);
					footer.setOrientation(LinearLayout.VERTICAL);

					int termsPadding = (int) getResources().getDimension(R.dimen.shading_padding);
					footer.setPadding(0, termsPadding, termsPadding, termsPadding);

					TextView title = new TextView(this);

					title.setTextAppearance(this, R.style.TermsAndConditionsTitle);
					title.setGravity(Gravity.CENTER);
					title.setText(AppUtils.toSpanned(getResources().getString(R.string.terms_and_conditions_title)));
					title.setPadding(0, 0, termsPadding, termsPadding / 2);

					footer.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));

					TextView hint = new TextView(this);

					hint.setTextAppearance(this, R.style.TermsAndConditions);
					hint.setGravity(Gravity.CENTER);
					String text = getResources().getString(R.string.terms_and_conditions_hint);
					hint.setText(text);
					hint.setPadding(0, termsPadding / 2, termsPadding, termsPadding / 2);

					footer.addView(hint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT));

					TextView link = new TextView(this);

					link.setTextAppearance(this, R.style.TermsAndConditionsURL);
					link.setGravity(Gravity.CENTER);
					link.setMovementMethod(LinkMovementMethod.getInstance());
					link.setLinksClickable(true);
					// The anchor's target and text both come from string resources;
					// LinkMovementMethod makes the link tappable inside the TextView.
					String urlText = "<a href='"
							+ getResources().getString(R.string.terms_and_conditions_url) + "'>"
							+ getResources().getString(R.string.terms_and_conditions_title) + "</a>";
					link.setText(AppUtils.toSpanned(urlText));
					link.setAutoLinkMask(Linkify.WEB_URLS);
					link.setPadding(0, termsPadding / 2, termsPadding, termsPadding / 2);

					LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					linkParams.gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL
							| Gravity.CENTER_VERTICAL;

					footer.addView(link, linkParams);

					CheckBox agreement = new CheckBox(this);

					agreement.setTextAppearance(this, R.style.TermsAndConditions);

					agreement.setGravity(Gravity.CENTER);

					text = getResources().getString(R.string.terms_and_conditions_checkbox_caption);
					agreement.setText(text);
					agreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Only records the choice; nothing is saved until next is pressed on
							// the terms panel.
							termsAccepted = isChecked;
						}
					});

					footer.addView(agreement, new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

					layout.addView(footer);
					termsContainer = footer;
					footer.setVisibility(View.GONE);

					footer_params = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					RelativeLayout buttonBar = new RelativeLayout(this);
					buttonBar.setLayoutParams(footer_params);
					buttonBar.setGravity(Gravity.CENTER_VERTICAL);

					padding = (int) getResources().getDimension(R.dimen.shading_padding);
					buttonBar.setPadding(0, padding / 2, padding, padding / 2);

					RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					buttonParams.width = (int) getResources().getDimension(R.dimen.my_info_button_width);
					buttonParams.height = (int) getResources().getDimension(R.dimen.my_info_button_height);
					buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

					prevButton = new Button(this);
					prevButton.setLayoutParams(buttonParams);
					prevButton.setTextAppearance(this, R.style.NewStyleButtonText);
					StateListDrawable prevbd = createButtonBackground(R.drawable.prev_icon);
					prevButton.setBackgroundDrawable(prevbd);
					prevButton.setTextSize(20);
					prevButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// Moves to the nearest earlier flagged item. Example: flags true,
							// false, true with currentIndex 2 gives a decrement to 1, a skip past
							// the unflagged item, and index 0. When no earlier flagged item
							// exists, the index becomes -1.
							currentIndex--;
							int firstAskIndex = -1;
							if (items != null) {
								for (int i = currentIndex; i >= 0; i--) {
									if (items.get(i).isShowOnStartup) {
										firstAskIndex = i;
										break;
									}
								}
							}

							currentIndex = firstAskIndex;

							// From the terms panel, prev returns to the last flagged item rather
							// than to the one before the stale index.
							if (isTermsShowing()) {
								firstAskIndex = -1;
								if (items != null) {
									for (int i = items.size() - 1; i >= 0; i--) {
										if (items.get(i).isShowOnStartup) {
											firstAskIndex = i;
											break;
										}
									}
								}

								currentIndex = firstAskIndex;
								showFormView();
							}

							// With no flagged item left behind, the keyboard is hidden, a retry
							// result is set on the parent, and the parent finishes.
							if (currentIndex >= 0) {
								showItem(currentIndex);
							} else {
								InputMethodManager imm = (InputMethodManager) MyInfoActivity.this
										.getSystemService(INPUT_METHOD_SERVICE);

								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
								Intent mIntent = new Intent();
								mIntent.putExtra("action", "retry");
								MyInfoActivity.this.getParent().setResult(
										RESULT_OK, mIntent);
								((NavBarStyleMainActivity) MyInfoActivity.this.getParent()).finishWithExitCode(RESULT_CANCELED);
							}
						}
					});

					buttonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					buttonParams.width = (int) getResources().getDimension(R.dimen.my_info_button_width);
					buttonParams.height = (int) getResources().getDimension(R.dimen.my_info_button_height);
					buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

					nextButton = new Button(this);
					nextButton.setLayoutParams(buttonParams);
					nextButton.setTextAppearance(this, R.style.NewStyleButtonText);

					StateListDrawable nextbhd = createButtonBackground(R.drawable.next_icon);
					nextButton.setBackgroundDrawable(nextbhd);
					nextButton.setTextSize(20);
					nextButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							InputMethodManager imm = (InputMethodManager) MyInfoActivity.this
									.getSystemService(INPUT_METHOD_SERVICE);

							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

							// On the terms panel, next saves every value only when the box is
							// checked, then syncs with nextAction 3. That value falls through to
							// the next_back branch of synchronizationComplete. currentIndex is
							// reset to the first flagged item so the screen reopens there.
							if (isTermsShowing()) {
								if (termsAccepted) {
									saveValues();
									showToastThen(getResources().getString(R.string.data_saved_ok),
											new Runnable() {

												@Override
												public void run() {
													MyInfoActivity.this.nextAction = 3;
													MyInfoActivity.this.currentIndex = MyInfoActivity
															.findFirstAskIndex(MyInfoActivity.this);
													MyInfoActivity.startSync(MyInfoActivity.this);
												}
											});
								} else {
									showErrorDialog(getResources().getString(
											R.string.terms_and_conditions_message));
								}

								return;
							} else {
								// currentIndex must be a valid index here; navigation keeps it on
								// a flagged item while a form panel is showing.
								MyInfoItem formItem = items.get(currentIndex);

								if (formItem != null && formItem.userVariables != null) {
									// Only the current field is validated: it must be non-blank
									// when Ask is "true", and a valid email list for email types.
									if (formItem.userVariables.Ask.equals("true")) {
										String inputText = formItem.valueEditText.getText().toString();
										if (inputText == null || inputText.trim().equals("")) {
											showErrorDialog(getResources().getString(
													R.string.user_variables_required_msg));
											return;
										}
									}

									if (formItem.userVariables.Type.equals("email")) {
										if (AppUtils
												.validateEmailList(formItem.valueEditText.getText().toString()) != 0) {
											showErrorDialog(getResources().getString(
													R.string.email_invalid));
											return;
										}
									}
								}

								// Normalizes before saving. Example: integer "007" becomes "7" and
								// decimal text goes through BigDecimal and formatDecimal. Text
								// that fails to parse is stored as typed.
								String val = formItem.valueEditText.getText().toString();
								if (formItem.userVariables.Type.equalsIgnoreCase("integer")) {
									try {
										int i = Integer.parseInt(val);
										val = Integer.valueOf(i).toString();
									} catch (Exception ex) {
										// ignore and use original value
									}
								} else if (formItem.userVariables.Type.equalsIgnoreCase("decimal")) {
									try {
										BigDecimal d = new BigDecimal(val);
										val = AppUtils.formatDecimal(d);
									} catch (Exception ex) {
										// ignore and use original value
									}
								}

								formItem.userVariables.Value = val;

								// Each answered field is persisted immediately, before the user
								// reaches the end of the sequence.
								CustomLayoutUtils.setUserVariable(MyInfoActivity.this,
										formItem.userVariables.ID, val);

								// Finds the last flagged item, or falls back to the last index
								// when none is flagged.
								int lastAskIndex = items.size() - 1;
								for (int i = items.size() - 1; i >= 0; i--) {
									if (items.get(i).isShowOnStartup) {
										lastAskIndex = i;
										break;
									}
								}

								// After the last flagged item, the terms panel is shown unless the
								// show_terms_and_conditions preference exists and is false. A
								// missing key, or an error while reading it, leaves bShow true.
								if (currentIndex == lastAskIndex) {
									boolean bShow = true;
									try {
										SharedPreferences preferences = MyInfoActivity.this
												.getSharedPreferences("layout pref name", Context.MODE_PRIVATE);
										if (preferences.contains("show_terms_and_conditions")) {
											bShow = preferences.getBoolean("show_terms_and_conditions", false);
										}
									} catch (OutOfMemoryError error) {
										Log.i("CustomLayoutUtils", "isShowTermAndConditions error :");
										error.printStackTrace();
									} catch (Exception ex) {
										Log.i("CustomLayoutUtils", "isShowTermAndConditions error :");
										ex.printStackTrace();
									}
									Log.i("CustomLayoutUtils", "isShowTermAndConditions ret :" + bShow);

									if (bShow) {
										showTermsView();
									} else {
										// Without terms, every field is saved and the sync starts
										// just as it does after accepting the terms.
										saveValues();

										showToastThen(
												getResources().getString(R.string.data_saved_ok),
												new Runnable() {

													@Override
													public void run() {
														MyInfoActivity.this.nextAction = 3;
														MyInfoActivity.this.currentIndex = MyInfoActivity
																.findFirstAskIndex(MyInfoActivity.this);
														MyInfoActivity
																.startSync(MyInfoActivity.this);
													}
												});
									}
								} else {
									// Advances to the next flagged item after the current one. If
									// none is found, the index becomes -1 and showItem(-1) hides
									// every panel.
									int firstAskIndex = -1;
									if (items != null) {
										for (int i = currentIndex + 1; i < items.size(); i++) {
											if (items.get(i).isShowOnStartup) {
												firstAskIndex = i;
												break;
											}
										}
									}

									currentIndex = firstAskIndex;

									if (currentIndex < items.size()) {
										showItem(currentIndex);
									} else {
										showTermsView();
									}
								}
							}
						}
					});

					buttonBar.addView(prevButton);
					buttonBar.addView(nextButton);

					layout.addView(buttonBar);
					// The assignment happens before the call, so the prev-button check inside
					// showItem sees the new index.
					showItem(currentIndex = foundAsk);
				}
			} else {
				// OLD way to display all user variables at a time
				for (int i = 0; i < items.size(); i++) {
					UserVariables item = items.get(i).userVariables;
					String value = CustomLayoutUtils.getUserVariableValue(this,
							item.ID);
					if (item.Edit.equals("true") || item.Sync.equals("true") || item.Ask.equals("true")
							|| (item.Edit.equals("false") && (value == null || value.equals("")))) {
						items.get(i).itemContainer.setVisibility(View.VISIBLE);
					} else {
						items.get(i).itemContainer.setVisibility(View.GONE);
					}
				}

				LinearLayout.LayoutParams rowParams;

				params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				LinearLayout footer = new LinearLayout(this);
				footer.setLayoutParams(params);
				footer.setOrientation(LinearLayout.HORIZONTAL);
				footer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

				padding = (int) getResources().getDimension(R.dimen.shading_padding);
				footer.setPadding(0, padding / 2, padding, padding / 2);

				rowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				rowParams.leftMargin = 50;
				rowParams.width = (int) getResources().getDimension(R.dimen.my_info_button_width);
				rowParams.height = (int) getResources().getDimension(R.dimen.my_info_button_height);

				saveButton = new Button(this);
				saveButton.setLayoutParams(rowParams);
				saveButton.setText(getResources().getString(R.string.save));
				saveButton.setTextAppearance(this, R.style.NewStyleButtonText);
				saveButton.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.new_style_gray_button));
				saveButton.setTextSize(20);
				// Save starts disabled, and the text watchers enable it once a field differs from
				// its Value.
				saveButton.setEnabled(false);
				saveButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) MyInfoActivity.this
								.getSystemService(INPUT_METHOD_SERVICE);

						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						// true makes saveAll set nextAction 1, so a successful sync ends on the
						// home page.
						saveAll(MyInfoActivity.this, true);
					}
				});

				cancelButton = new Button(this);
				cancelButton.setLayoutParams(rowParams);
				cancelButton.setText(getResources().getString(R.string.cancel));
				cancelButton.setTextAppearance(this, R.style.NewStyleButtonText);
				cancelButton.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.new_style_gray_button));
				cancelButton.setTextSize(20);
				cancelButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) MyInfoActivity.this
								.getSystemService(INPUT_METHOD_SERVICE);

						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						// Puts the stored value back into every field, discarding edits, before
						// leaving for the home page.
						if (items != null && items.size() > 0) {
							for (MyInfoItem item : items) {
								item.valueEditText.setText(CustomLayoutUtils.getUserVariableValue(
										MyInfoActivity.this, item.userVariables.ID));
							}
						}

						((NavBarStyleMainActivity) MyInfoActivity.this.getParent()).moveToHomePage();
					}
				});

				footer.addView(saveButton);
				footer.addView(cancelButton);

				layout.addView(footer);
			}
		}

		if (getParent() != null) {
			if (this.singleMode) {
				((NavBarStyleMainActivity) getParent()).hideHeaderButtons();
			} else {
				// Header buttons stay disabled while a required variable is blank.
				boolean ask_flag = true;

				// Header buttons stay disabled when there are no items, or when any Ask item has a
				// blank Value. Example: one Ask item with Value "  " disables them; all Ask items
				// filled enables them.
				if ((items != null) && (items.size() > 0)) {
					ask_flag = false;
					for (MyInfoItem item : items) {
						if (item.userVariables.Ask.equals("true")
								&& (item.userVariables.Value == null || item.userVariables.Value.trim().equals(
										""))) {
							ask_flag = true;
							break;
						}
					}
				}

				Activity parent = (NavBarStyleMainActivity) getParent();
				// Either view may be absent from the parent's layout, so each is checked for null
				// before use.
				if (parent.findViewById(R.id.header_menu) != null) {
					parent.findViewById(R.id.header_menu).setEnabled(!ask_flag);
				}
				View hamburger = parent.findViewById(R.id.hamburger_view);
				if (hamburger != null) {
					hamburger.setEnabled(!ask_flag);
				}
			}
		}

		CustomLayoutUtils.applyWallPaper(this);
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id) {
		// Case 1 is the sync progress dialog. It is indeterminate and not cancelable, so it stays
		// until synchronizationComplete removes it.
		case 1:
			View v = View.inflate(this, R.layout.form_update_title, null);
			TextView tv = (TextView) v.findViewById(R.id.text);
			tv.setText(R.string.user_variables_synchronizing_message);

			progressDialog = new ProgressDialog(this);
			progressDialog.setCustomTitle(v);
			progressDialog.setMessage(getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);

			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Inside the tab parent, the back key switches to the previous tab and is consumed there.
		if (keyCode == KeyEvent.KEYCODE_BACK && getParent() instanceof NavBarStyleMainActivity) {
			((NavBarStyleMainActivity) getParent()).backToPreviousTab();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns a button background with the icon layered over a solid rectangle. Pressed and
	 * selected states use the pressed color; any other state falls to the empty entry, which must
	 * stay last. The normal color is read in draw, so each redraw uses the current menu icon
	 * color.
	 */
	public final StateListDrawable createButtonBackground(int resIconId) {
		Shape backgroundShape = new Shape() {

			@Override
			public void draw(Canvas canvas, Paint paint) {
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(5);
				paint.setColor(CustomLayoutUtils.getMenuIconColor(MyInfoActivity.this));
				canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), paint);
			}
		};

		Shape pressedBackShape = new Shape() {

			@Override
			public void draw(Canvas canvas, Paint paint) {
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(5);
				paint.setColor(getResources().getColor(R.color.new_style_button_pressed_color));
				canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), paint);
			}
		};

		// The icon is the top layer because it comes later in the array; the same resource is
		// loaded separately for each layer.
		Drawable s[] = { new ShapeDrawable(backgroundShape), getResources().getDrawable(resIconId) };

		LayerDrawable noPressedDrawable = new LayerDrawable(s);

		Drawable pressed[] = { new ShapeDrawable(pressedBackShape),
				getResources().getDrawable(resIconId) };

		LayerDrawable pressedDrawable = new LayerDrawable(pressed);

		StateListDrawable prevbd = new StateListDrawable();

		prevbd.addState(new int[] { android.R.attr.state_selected }, pressedDrawable);
		prevbd.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
		prevbd.addState(new int[] {}, noPressedDrawable);

		return prevbd;
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Returning to the activity shows the panel at currentIndex again; an index of -1 leaves
		// every panel hidden.
		if (singleMode) {
			showItem(currentIndex);
		}
	}

	/**
	 * Checks fields in order and stops at the first visible one with Ask "true" and blank trimmed
	 * text, shows an error and returns false. currentIndex is left on that item for refocusing. On
	 * success it ends at the last index.
	 */
	public final boolean validateRequired() {
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				MyInfoItem item = items.get(i);
				currentIndex = i;

				if (item.userVariables.Ask.equals("true") && item.itemContainer.getVisibility() == View.VISIBLE) {
					String mQuestion = item.valueEditText.getText().toString();
					if (mQuestion == null || mQuestion.trim().equals("")) {
						showErrorDialog(getResources().getString(R.string.user_variables_required_msg));
						return false;
					}
				}
			}
		}

		return true;
	}

	/*
	 * Check if terms and conditions panel is showing.
	 */
	public final boolean isTermsShowing() {
		// False until the terms footer exists, which happens only in single mode with at least one
		// flagged item.
		return this.termsContainer != null
				&& this.termsContainer.getVisibility() == View.VISIBLE;
	}

	/*
	 * Check if anything was changed.
	 */
	public final boolean hasUnsavedChanges() {
		// Compares each field's trimmed text with its variable's trimmed Value. Example: " abc "
		// against "abc" is not a change. Field text is always a String, so a null Value counts as
		// a change whatever the field holds.
		String text, origText;

		if (this.items != null && this.items.size() > 0) {
			for (MyInfoItem item : this.items) {
				text = item.valueEditText.getText().toString();
				origText = item.userVariables.Value;

				if (text != null && origText != null) {
					if (!text.trim().equals(origText.trim())) {
						return true;
					}
				} else {
					if (text == null && origText == null) {
						// OK, continue.
					} else {
						return true;
					}
				}
			}
		}

		return false;
	}

	/*
	 * Called when synchronization is complete.
	 * 
	 * @see SyncCompleteListener#synchronizationComplete(java.util.
	 * ArrayList, java.util.List)
	 */
	@Override
	public final void synchronizationComplete(ArrayList result, List variablesList) {
		// Closes progress dialog 1 and leaves the terms panel before routing.
		removeDialog(1);
		showFormView();

		String errorCode = "";
		// The first result element is the status code; a null or empty result is treated as having
		// nothing to sync.
		if (result != null && result.size() > 0) {
			errorCode = (String) result.get(0);
		} else {
			errorCode = "noVariableToSync";
		}

		if (errorCode.equals("noVariableToSync") || errorCode.equals("syncSuccessfully")) {
			// Reset version.

			if (variablesList != null) {
				// On success, each returned variable gets its version recorded and its changed
				// flag cleared.
				ArrayList<UserVariables> list = ((ArrayList<UserVariables>) variablesList);
				if (list.size() > 0) {
					for (UserVariables item : list) {
						CustomLayoutUtils.setUserVariableValueVersion(this, item.ID, item.Version);
						CustomLayoutUtils.setUserVariableChangedFlag(this, item.ID, false);
					}
				}
			}

			NavBarStyleMainActivity activity = (NavBarStyleMainActivity) getParent();
			// A pending parent refresh takes priority over nextAction. It clears the parent's
			// flags, leaves single mode, refreshes all tabs and, one second later, moves to the
			// home page.
			if (activity != null && activity.refreshPending == true) {

				activity.refreshPending = false;

				activity.isBusy = false;
				this.singleMode = false;
				activity.refreshAllTabs("");

				final NavBarStyleMainActivity parent = activity;
				android.os.Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							parent.moveToHomePage();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, 1000);

				activity.finishRefresh();
				return;
			}

			// nextAction 1 goes home and 2 opens currentPage; any other value, including 0 and the
			// 3 set by the next button, finishes the parent with next_back.
			if (this.nextAction == 1) {
				((NavBarStyleMainActivity) this.getParent()).moveToHomePage();
			} else if (this.nextAction == 2) {
				((NavBarStyleMainActivity) this.getParent()).processTabSelection(this.currentPage);
			} else {
				Intent mIntent = new Intent();
				mIntent.putExtra("action", "next_back");
				this.getParent().setResult(RESULT_OK, mIntent);
				((NavBarStyleMainActivity) this.getParent()).finishWithExitCode(RESULT_CANCELED);
			}
		} else {
			// On failure, routing is the same but runs only after the failure message. Versions
			// and changed flags are left as they were.
			final Runnable origAction = new Runnable() {

				@Override
				public void run() {
					NavBarStyleMainActivity activity = (NavBarStyleMainActivity) getParent();
					if (activity != null && activity.refreshPending == true) {
						activity.refreshPending = false;

						activity.isBusy = false;
						singleMode = false;
						activity.refreshAllTabs("");

						final NavBarStyleMainActivity parent = activity;
						android.os.Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								try {
									parent.moveToHomePage();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}, 1000);
						activity.finishRefresh();
						return;
					}

					if (nextAction == 1) {
						((NavBarStyleMainActivity) getParent()).moveToHomePage();
					} else if (nextAction == 2) {
						((NavBarStyleMainActivity) getParent()).processTabSelection(currentPage);
					} else {
						Intent mIntent = new Intent();
						mIntent.putExtra("action", "next_back");
						getParent().setResult(RESULT_OK, mIntent);
						((NavBarStyleMainActivity) getParent()).finishWithExitCode(RESULT_CANCELED);
					}
				}
			};

			this.showToastThen(getResources().getString(
					R.string.user_variables_synchronizing_failure_message), origAction);
		}
	}

	/**
	 * Move from terms and condition view to form view
	 */
	public final void showFormView() {
		if (this.headerContainer != null) {
			this.headerContainer.setVisibility(View.VISIBLE);
		}

		if (this.termsContainer != null) {
			this.termsContainer.setVisibility(View.GONE);

			// The parent's showingTerms flag is kept in step with this one.
			this.showingTerms = false;
			((NavBarStyleMainActivity) this.getParent()).showingTerms = false;
		}
	}

	/**
	 * Move from form view to terms and condition view, also hide all panels.
	 */
	public final void showTermsView() {
		// Hides the header and every item panel even when no terms footer exists. In that case
		// nothing is left visible.
		if (this.headerContainer != null) {
			this.headerContainer.setVisibility(View.GONE);
		}

		for (int i = 0; i < items.size(); i++) {
			items.get(i).itemContainer.setVisibility(View.GONE);
		}

		if (this.termsContainer != null) {
			this.termsContainer.setVisibility(View.VISIBLE);

			this.showingTerms = true;
			((NavBarStyleMainActivity) this.getParent()).showingTerms = true;
		}
	}

	/**
	 * Show a popup to notify the error in the form.
	 * 
	 * @param text
	 *            Error message.
	 */
	public final void showErrorDialog(String text) {
		// Show a popup to notify the error in the form
		ErrorDialog dialog = new ErrorDialog(MyInfoActivity.this);
		// The dialog cannot be dismissed by back or an outside tap, only by OK.
		dialog.setMessage(text);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Do nothing
			}
		});

		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				Handler hd = new Handler();
				// One second after the dialog closes, the field at currentIndex gets focus and the
				// keyboard, if its panel is visible. Only "date" is excluded here, while showItem
				// also excludes time and datetime.
				hd.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (currentIndex >= 0 && currentIndex < items.size()) {
							MyInfoItem item = items.get(currentIndex);
							if (item != null
									&& item.itemContainer.getVisibility() == View.VISIBLE
									&& !item.userVariables.Type.equals("date")) {
								item.valueEditText.requestFocus();
								InputMethodManager imm = (InputMethodManager) MyInfoActivity.this
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(item.valueEditText, 0);
							}
						}
					}
				}, 1000);
			}
		});

		dialog.show();
	}

	/**
	 * Shows text in a toast-styled dialog, then dismisses it about one second later and runs
	 * action on the main thread. The dialog is cancelable, but action still runs on the timer even
	 * if the user closed it earlier. Exceptions from dismiss or action are printed, not rethrown.
	 */
	public final void showToastThen(String text, final Runnable action) {
		final Dialog dialog = new Dialog(MyInfoActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.toast_view2);
		TextView message = (TextView) dialog.findViewById(R.id.message);
		message.setText(text);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.drawable.toast_frame);
		dialog.show();
		dialog.setCancelable(true);
		android.os.Handler handler = new android.os.Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					dialog.dismiss();

					if (action != null) {
						action.run();
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, 1000);
	}

	/**
	 * Save user variable values.
	 */
	public final void saveValues() {
		// Writes every item, including disabled and hidden ones, with the same normalization as
		// the next button. Example: integer "0042" is saved as "42", and "4.2" fails to parse as
		// an integer and is kept as typed.
		if (this.items != null && this.items.size() > 0) {
			for (MyInfoItem item : this.items) {
				String val = item.valueEditText.getText().toString();
				if (item.userVariables.Type.equalsIgnoreCase("integer")) {
					try {
						int i = Integer.parseInt(val);
						val = Integer.valueOf(i).toString();
					} catch (Exception ex) {
						// ignore and use original value
					}
				} else if (item.userVariables.Type.equalsIgnoreCase("decimal")) {
					try {
						BigDecimal d = new BigDecimal(val);
						val = AppUtils.formatDecimal(d);
					} catch (Exception ex) {
						// ignore and use original value
					}
				}

				item.userVariables.Value = val;
				CustomLayoutUtils.setUserVariable(MyInfoActivity.this,
						item.userVariables.ID, val);
			}
		}
	}

	/**
	 * Move to the index specified and show its panel only. Also shows the
	 * terms panel while it is flagged as showing.
	 * 
	 * @param index
	 *            Index of the item to show.
	 */
	public final void showItem(final int index) {
		((NavBarStyleMainActivity) this.getParent()).currentVariableIndex = index;

		// Shows only the panel at index. An index outside 0 to items.size()-1, such as -1, hides
		// every panel.
		for (int i = 0; i < items.size(); i++) {
			if (i == index) {
				items.get(i).itemContainer.setVisibility(View.VISIBLE);
			} else {
				items.get(i).itemContainer.setVisibility(View.GONE);
			}
		}

		if (showingTerms) {
			showTermsView();
		}

		if (prevButton != null) {
			// Hides prev on the first flagged item. The check uses currentIndex, not index, and
			// defaults to 0 when nothing is flagged.
			int firstAskIndex = 0;
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).isShowOnStartup) {
						firstAskIndex = i;
						break;
					}
				}
			}

			if (currentIndex == firstAskIndex) {
				prevButton.setVisibility(View.GONE);
			} else {
				prevButton.setVisibility(View.VISIBLE);
			}
		}

		Handler hd = new Handler();
		// After half a second, focuses the field and opens the keyboard, except for date, time and
		// datetime fields, whose input comes from the popups.
		hd.postDelayed(new Runnable() {

			@Override
			public void run() {

				if (index >= 0 && index < items.size()) {
					MyInfoItem item = items.get(index);
					if (item != null
							&& item.itemContainer.getVisibility() == View.VISIBLE
							&& !item.userVariables.Type.equals("date")
							&& !item.userVariables.Type.equals("time")
							&& !item.userVariables.Type.equals("datetime")) {
						item.valueEditText.requestFocus();
						InputMethodManager imm = (InputMethodManager) MyInfoActivity.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(item.valueEditText, 0);
					}
				}
			}
		}, 500);

	}
}
