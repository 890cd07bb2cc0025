/*
 * Base for sign-up form pages that check their EditText fields, turn a failing field's label red,
 * and on success save data and launch the next activity for a result. After the activity is
 * created, mapLabels pairs each EditText with the label before it, attachTextWatchers hooks a
 * ValidationTextWatcher and a FocusValidationListener onto every EditText, and the next button
 * starts disabled. onNextClick checks the network, then validateForm looks for the first empty
 * required field; subclasses supply saveData and createNextIntent, which run only when no such
 * field is found. showFieldError works only on fields that mapLabels has paired, through
 * labelViews2 and errorWatchers2. onActivityResult finishes the host activity on a zero result
 * code (RESULT_CANCELED) or a cancel_back action.
 */
package com.renvorio.doforms.android.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.HashMap;
import java.util.List;

public abstract class SignupAbstractSubmitFragment extends SignupBaseFragment {

    /**
     * Zero, used as the start index of the child loops and as the length of the empty argument
     * array passed to DownloadTask.
     */
    public static final int INITIAL_STATE = 0;
    public final int errorColor2;
    public ProgressDialog progressDialog;

    /**
     * EditTexts in this list are never reported by findFirstInvalidField; null means no field is
     * skipped.
     */
    public List skippedFields;

    /**
     * Default colour of the first TextView label that is mapped; zero means it has not been
     * captured yet, so mapLabels sets it only once.
     */
    public int defaultTextColor;

    public boolean pending;

    /**
     * Request code that onNextClick passes to startActivityForResult; the constructor sets it to
     * -1.
     */
    public int requestCode;

    /**
     * Maps each EditText to its label TextView; mapLabels fills it and showFieldError reads it.
     */
    public final HashMap labelViews2;

    /**
     * Maps each EditText to the FieldErrorWatchers already added to it, so a field never gets a
     * second one.
     */
    public final HashMap errorWatchers2;

    public boolean enabled;

    /**
     * Set true when the next activity comes back with the next_back action, and reset before each
     * launch.
     */
    public boolean returnedFromNext;

    /**
     * Next-button colours captured in onActivityCreated; while null, setNextEnabled does nothing.
     */
    public ColorStateList nextTextColors2;

    /**
     * Walks the tree depth-first and hooks every EditText leaf, sharing one watcher and one focus
     * listener among all fields; other leaves are ignored. The text watcher is added alongside any
     * earlier ones, but the focus listener replaces any listener the field already had.
     */
    public static void attachTextWatchers(View view, TextWatcher textWatcher, View.OnFocusChangeListener onFocusChangeListener) {
        if (view == null) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = INITIAL_STATE; i < viewGroup.getChildCount(); i++) {
                attachTextWatchers(viewGroup.getChildAt(i), textWatcher, onFocusChangeListener);
            }
        } else {
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.addTextChangedListener(textWatcher);
                editText.setOnFocusChangeListener(onFocusChangeListener);
            }
        }
    }
    public SignupAbstractSubmitFragment() {
        // submitMode 3 makes the base class relabel the next button with the signup_submit text.
        super(3);
        this.returnedFromNext = false;
        this.errorColor2 = Color.RED;
        this.defaultTextColor = 0;
        this.requestCode = -1;
        this.labelViews2 = new HashMap();
        this.errorWatchers2 = new HashMap();
        this.enabled = true;
    }
    /**
     * Refreshes the user variables, the terms flag and the variables flag first, so the checks
     * below use current values. Only when variables are on and at least one user variable exists
     * does it show a progress dialog, start DownloadTask and return true; otherwise it starts
     * nothing and returns false.
     */
    public final boolean startDownloadIfNeeded() {
        CustomLayoutUtils customLayoutUtils = CustomLayoutUtils.INSTANCE;
        customLayoutUtils.updateUserVariables(this.processActivity);
        customLayoutUtils.updateShowTermsAndConditions(this.processActivity);
        customLayoutUtils.updateVariablesFlag(this.processActivity);
        if (CustomLayoutUtils.isVariablesOn(this.processActivity)) {
            if (customLayoutUtils.getUserVariables(this.processActivity).size() > 0) {
                this.progressDialog = new ProgressDialog(this.processActivity);
                // The dialog cannot be dismissed by the user while the download runs.
                this.progressDialog.setCancelable(false);
                this.progressDialog.setMessage(getString(R.string.please_wait));
                this.progressDialog.show();
                new DownloadTask(this).execute(new String[INITIAL_STATE]);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    public abstract void saveData();
    @Override
    public final void onNextClick(View view) {
        hideKeyboard(view);
        if (!checkNetwork()) {
            return;
        }
        if (validateForm()) {
            saveData();
            this.returnedFromNext = false;
            Intent intent = createNextIntent();
            this.processActivity.putModelExtras(intent);
            startActivityForResult(intent, this.requestCode);
        }
    }
    @Override
    public final void onPageLeave() {
        this.enabled = false;
    }
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        TextView textView = (TextView) getView().findViewById(R.id.next);
        if (textView != null) {
            // The colours are captured before setNextEnabled(false) greys the button, so enabling
            // it later restores the original colours; without a next button, setNextEnabled stays
            // a no-op.
            this.nextTextColors2 = textView.getTextColors();
        }
        // Labels are mapped before the watchers are attached, so a field that fails validation
        // already has a label to colour.
        mapLabels(getView(), null);
        View view = getView();
        attachTextWatchers(view, new ValidationTextWatcher(this, view), new FocusValidationListener(this));
        setNextEnabled(false);
    }
    @Override
    public void onActivityResult(int i, int resultCode, Intent intent) {
        if (resultCode == 0) {
            this.activity.finish();
            return;
        }
        if (intent == null) {
            Log.d(this.logTag, "There is no data return from previous activity!");
            return;
        }
        String stringExtra = intent.getStringExtra("action");
        Log.d(this.logTag, String.format("requestCode:%d action:%s", new Object[] {i, stringExtra}));
        if ("cancel_back".equals(stringExtra)) {
            this.activity.finish();
            return;
        }
        if ("next_back".equals(stringExtra)) {
            // Adds a true SignupProcessActivity extra to the returned intent and records that the
            // user came back from the next page.
            intent.putExtra("SignupProcessActivity", true);
            this.returnedFromNext = true;
        }
    }
    @Override
    public EditText validateField(EditText editText, boolean isErrorDisplay) {
        String text = editText.getText().toString();
        int length = text.length();
        if (length == 0) {
            return null;
        }
        // Fields whose id is not listed below keep valid true and always pass.
        int i = R.string.email_invalid;
        boolean valid = true;
        int id = editText.getId();
        if (id == R.id.email) {
            valid = StringUtils.validEmail(text);
            i = R.string.email_invalid;
        } else {
            if (id == R.id.password) {
                valid = length >= 6 && length <= 20;
                i = R.string.password_min_length;
            } else {
                if (id == R.id.pwd2) {
                    // The password field is looked up only among the views under this field's
                    // direct parent; if none is found, the confirmation passes.
                    TextView textView = (TextView) ((View) editText.getParent()).findViewById(R.id.password);
                    if (textView == null) {
                        return null;
                    } else {
                        valid = textView.getText().toString().equals(text);
                        i = R.string.password_not_match;
                    }
                } else {
                    if (id == R.id.phone) {
                        valid = length >= 10 && length <= 20;
                        i = R.string.mobile_number_min_length;
                    } else {
                        if (id == R.id.pin) {
                            valid = length >= 4 && length <= 8;
                            i = R.string.pin_length;
                        }
                    }
                }
            }
        }
        if (!valid) {
            // The label turns red even when isErrorDisplay is false; only the dialog message
            // depends on it.
            showFieldError(editText);
            if (isErrorDisplay && i > 0) {
                showMessage(getString(i));
            }
            return editText;
        }
        return null;
    }
    /**
     * Hook that mapLabels calls for each leaf view it does not pair with a label; it does nothing
     * here.
     */
    public void onPrepareView(View view) {
    }
    // Pairs each EditText with the label view that precedes it in its parent.
    public final void mapLabels(View view, View view2) {
        if (view == null) {
            return;
        }
        // AdapterViews are not searched; like other leaves, they go to onPrepareView whole. The
        // first child of each group gets no previous sibling, so an EditText at index 0 gets no
        // label.
        if ((view instanceof ViewGroup) && !(view instanceof AdapterView)) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = INITIAL_STATE; i < viewGroup.getChildCount(); i++) {
                if (i == 0) {
                    mapLabels(viewGroup.getChildAt(i), null);
                } else {
                    mapLabels(viewGroup.getChildAt(i), viewGroup.getChildAt(i - 1));
                }
            }
            return;
        }
        if ((view instanceof EditText) && view2 != null) {
            // EditText is itself a TextView, so a preceding EditText is also taken as the label.
            if (view2 instanceof TextView) {
                if (this.defaultTextColor == 0) {
                    this.defaultTextColor = ((TextView) view2).getTextColors().getDefaultColor();
                }
                this.labelViews2.put(view, view2);
                return;
            } else {
                // When the previous sibling is a group, only its first direct TextView child is
                // used, and defaultTextColor is not captured on this path.
                if (view2 instanceof ViewGroup) {
                    ViewGroup viewGroup2 = (ViewGroup) view2;
                    for (int i2 = INITIAL_STATE; i2 < viewGroup2.getChildCount(); i2++) {
                        if (viewGroup2.getChildAt(i2) instanceof TextView) {
                            this.labelViews2.put(view, (TextView) viewGroup2.getChildAt(i2));
                            return;
                        }
                    }
                    return;
                }
                return;
            }
        }
        onPrepareView(view);
    }
    /**
     * Searches depth-first and returns the first EditText, in layout order, that is required and
     * empty, or null. Within a group, the search stops at the first child that yields a field.
     */
    public final EditText findFirstInvalidField(View view) {
        int id;
        if (view == null) {
            return null;
        }
        EditText editText = null;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int i = INITIAL_STATE;
            while (true) {
                if (i >= viewGroup.getChildCount()) {
                    break;
                }
                editText = findFirstInvalidField(viewGroup.getChildAt(i));
                if (editText != null) {
                    break;
                }
                i++;
            }
        } else {
            if (view instanceof EditText) {
                editText = (EditText) view;
            } else {
                return null;
            }
        }
        // A skipped field is treated as valid even when it is empty.
        if (this.skippedFields != null && this.skippedFields.indexOf(editText) != -1) {
            return null;
        }
        // A hidden pin field is not required. Password and its confirmation
        // fail only when they are empty, so whitespace counts as content for them. Other fields
        // fail when blank.
        if (editText != null && ((id = editText.getId()) != R.id.pin || editText.getVisibility() != View.GONE)) {
            String text = editText.getText().toString();
            if ((id == R.id.password || id == R.id.pwd2) && text.length() == 0) {
                return editText;
            }
            if (StringUtils.isNullOrEmpty(text)) {
                return editText;
            }
        }
        return null;
    }
    /**
     * By default searches the whole fragment view; a subclass can override this to narrow the
     * search.
     */
    public View findInvalidView() {
        return findFirstInvalidField(getView());
    }
    public abstract Intent createNextIntent();
    /**
     * Checks only that required fields are filled, not the format rules in validateField. The
     * first empty field gets focus and its label is coloured red before false is returned.
     */
    public boolean validateForm() {
        View findInvalidView = findInvalidView();
        if (findInvalidView == null) {
            return true;
        }
        findInvalidView.requestFocus();
        if (findInvalidView instanceof EditText) {
            showFieldError((EditText) findInvalidView);
        }
        return false;
    }
    /**
     * Greys the disabled button with light grey and restores the captured colours when it is
     * enabled.
     */
    public void setNextEnabled(boolean enable) {
        if (this.nextTextColors2 == null) {
            return;
        }
        TextView textView = (TextView) getView().findViewById(R.id.next);
        textView.setEnabled(enable);
        if (enable) {
            textView.setTextColor(this.nextTextColors2);
        } else {
            textView.setTextColor(Color.LTGRAY);
        }
    }
    /**
     * Does nothing for a field without a mapped label. Repeat calls recolour the label but add the
     * FieldErrorWatchers only once per field.
     */
    public final void showFieldError(EditText editText) {
        TextView textView = (TextView) this.labelViews2.get(editText);
        if (textView == null) {
            return;
        }
        textView.setTextColor(this.errorColor2);
        if (((TextWatcher) this.errorWatchers2.get(editText)) == null) {
            FieldErrorWatchers fieldErrorWatchers = new FieldErrorWatchers(this, textView);
            editText.addTextChangedListener(fieldErrorWatchers);
            this.errorWatchers2.put(editText, fieldErrorWatchers);
        }
    }
}
