/*
 * Provides the shared behaviour for signup screens that collect text input and hand it to another
 * activity. When the activity is created, the layout tree is walked to pair each EditText with its
 * title TextView. One shared text watcher and focus listener are then attached to every EditText:
 * the watcher keeps the submit button (R.id.next) enabled only while no required field is empty,
 * and losing focus runs per-field validation. On next, the screen checks the connection and the
 * input, lets the subclass write its model and build an intent, then starts that intent for a
 * result under mRequestCode. onActivityResult turns a next_back action into mActionProcessing for
 * subclasses, and showMyInfo can run a background branding update before opening a single-mode
 * info screen.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SignupAbstractSubmit extends SignupBaseFragment {
    /**
     * Request codes for the activities these screens start for a result; subclasses set
     * mRequestCode to one of them, and SUBMIT_MY_INFO is the code used by showMyInfo's task.
     */
    public static final int SUBMIT_GET_TRIAL = 21;
    public static final int SUBMIT_CONNECT_BY_EMAIL = 22;
    public static final int SUBMIT_CONNECT_BY_MOBILE = 23;
    public static final int SUBMIT_CONNECT_PARTNER = 24;
    public static final int SUBMIT_MY_INFO = 25;

    /**
     * Set to false just before each submission in onNext and to true when a result carries the
     * next_back action, so subclasses can tell a result of their own submit apart from others.
     */
    protected boolean mActionProcessing = false;

    /**
     * Colour showErrorTitle gives the title of an invalid input; the title goes back to
     * mOriTitleColor on the next edit of that input.
     */
    protected int mErrTitleColor = Color.RED;
    protected int mOriTitleColor = 0; // 0 is invalid color
    /**
     * Request code for the submission started by onNext; it stays -1 until the subclass's
     * getSubmition assigns one.
     */
    protected int mRequestCode = -1;

    /**
     * Focus-loss validation runs only while this is true; prepareRemoving clears it, so leaving
     * fields after that no longer validates or pops alerts.
     */
    private boolean mLostFocusChecked = true;

    /**
     * Maps each input to its title label; built by findAllTitleViewsOfInput and read by
     * showErrorTitle.
     */
    protected Map<View, TextView> mInputTitles = new HashMap<>();
    /**
     * Holds at most one colour-restoring watcher per input, so repeated errors on the same field
     * do not stack listeners.
     */
    private Map<EditText, TextWatcher> restoreColorWatchers = new HashMap<>();
    protected boolean bSignup;

    public SignupAbstractSubmit() {
        super(3);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // The submit colours must be cached before the watchers are installed, because
        // setSubmitEnabled does nothing while defSubmitTextColor is null; a layout without
        // R.id.next therefore never toggles a button.
        TextView view = getView().findViewById(R.id.next);
        if(view!=null)
            defSubmitTextColor = view.getTextColors();

        // Titles are mapped before the listeners are attached, and applyEmptyCheckOnTyping ends by
        // disabling submit until the first edit.
        findAllTitleViewsOfInput(getView(), null);
        applyEmptyCheckOnTyping();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // It is handled as a cancel even when data is present.
        if(resultCode == Activity.RESULT_CANCELED){
            onCancel(null);
            return;
        }

        if(data==null){
            Log.d(logTag, "There is no data return from previous activity!");
            return;
        }

        String action = data.getStringExtra("action");
        Log.d(logTag, String.format("requestCode:%d action:%s", requestCode, action));
        // Only cancel_back and next_back are acted on; any other action is just logged. next_back
        // marks the returned intent with SignupProcessActivity.TAG and raises mActionProcessing,
        // which subclass overrides read after calling this method.
        if("cancel_back".equals(action)){
            onCancel(null);
        }else if("next_back".equals(action)){
            data.putExtra(SignupProcessActivity.TAG, true);
            mActionProcessing = true;
        }
    }

    @Override
    public void prepareRemoving(){
        mLostFocusChecked = false;
    }

    @Override
    protected void applyEmptyCheckOnTyping(){
        final View root = getView();
        // The same watcher and focus listener instances are shared by every EditText found under
        // the root.
        addValidateCheck(root, new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The edited field is empty, but it may be skipped or a hidden PIN, so the tree
                // scan decides.
                if(s.length() == 0) {
                    setSubmitEnabled(findFirstEmptyView(root) == null);
                    return;
                }

                // Each edit rescans the whole tree, so the button state reflects every field, not
                // only the one being typed in.
                EditText emptyView = findFirstEmptyView(root);
                setSubmitEnabled(emptyView == null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        }, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(mLostFocusChecked && !hasFocus){
                    // The cast holds because addValidateCheck attaches this listener only to
                    // EditText views.
                    validateInput((EditText)v, true);
                }
            }
        });

        setSubmitEnabled(false);
    }

    /**
     * Walks every descendant depth-first, including children of any ViewGroup. The watcher is
     * added alongside any existing ones with addTextChangedListener, but the focus listener
     * replaces any previous one through setOnFocusChangeListener.
     */
    private void addValidateCheck(View view, TextWatcher textChangeListener, View.OnFocusChangeListener focusListener){
        if(view==null) return;

        if(view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for(int index = 0; index<parent.getChildCount(); index++){
                addValidateCheck(parent.getChildAt(index), textChangeListener, focusListener);
            }
        }else if(view instanceof EditText){
            EditText input = (EditText) view;
            if(textChangeListener!=null) {
                input.addTextChangedListener(textChangeListener);
            }
            if(focusListener!=null) {
                input.setOnFocusChangeListener(focusListener);
            }
        }
    }

    /**
     * This function finds all sibling pairs of EditText and TextView in the screen layout recursively.
     * @param parent
     */
    @Override
    protected void findAllTitleViewsOfInput(View parent, View siblingPrev){
        if(parent==null) return;

        // AdapterView contents are not descended into; such a view falls to addOtherTitlesAndInput
        // instead. Each child is visited together with its immediately preceding sibling, and the
        // first child with null.
        if(parent instanceof ViewGroup && !(parent instanceof AdapterView)) {
            ViewGroup vg = (ViewGroup) parent;
            for(int index = 0; index<vg.getChildCount(); index++){
                if(index == 0){
                    findAllTitleViewsOfInput(vg.getChildAt(index), null);
                }else{
                    findAllTitleViewsOfInput(vg.getChildAt(index), vg.getChildAt(index - 1));
                }
            }
        }else if(parent instanceof EditText && siblingPrev!=null) {
            if(siblingPrev instanceof TextView){
                // The first title found, direct or inside a container, supplies mOriTitleColor.
                if(mOriTitleColor == 0) {
                    mOriTitleColor = ((TextView)siblingPrev).getTextColors().getDefaultColor();
                }

                mInputTitles.put(parent, (TextView) siblingPrev);
            }else if(siblingPrev instanceof ViewGroup){
                ViewGroup vg = (ViewGroup) siblingPrev;
                for(int index = 0; index<vg.getChildCount(); index++){
                    if(vg.getChildAt(index) instanceof TextView){
                        if(mOriTitleColor == 0) {
                            mOriTitleColor = ((TextView) vg.getChildAt(index)).getTextColors().getDefaultColor();
                        }
                        mInputTitles.put(parent, (TextView) vg.getChildAt(index));
                        break;
                    }
                }
            }
        }else{
            // Every other view, including AdapterViews, first-child EditTexts and leaves that are
            // not EditTexts, goes to this hook, which is empty here and can be overridden.
            addOtherTitlesAndInput(parent, siblingPrev);
        }
    }

    @Override
    protected void addOtherTitlesAndInput(View parent, View siblingPrev) {
    }

    /**
     * Inputs excluded from the empty check; null means none are skipped, and each call replaces
     * the previous list rather than adding to it.
     */
    private List<View> emptySkippedViews;
    protected void setSkipEmptyCheck(View...skippedViews){
        emptySkippedViews = Arrays.asList(skippedViews);
    }

    /**
     * This function finds the first empty EditText of signup screen,
     * ignoring skipped views and a hidden PIN input.
     */
    private EditText findFirstEmptyView(View parent){
        if(parent==null) return null;

        EditText view = null;
        if(parent instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) parent;
            for(int index = 0; index<vg.getChildCount(); index++){
                // Depth-first: the first child subtree that yields an empty input ends the loop,
                // so the result is the earliest empty field in layout order. A skipped or
                // hidden-PIN EditText returns null, which lets the scan go on to its siblings.
                view = findFirstEmptyView(vg.getChildAt(index));
                if(view != null)
                    break;
            }
        }else if(parent instanceof EditText) {
            view = (EditText) parent;
        }else{
            // Views that are neither groups nor EditTexts can never be empty inputs.
            return null;
        }

        // For a ViewGroup, a view returned by the recursion already passed these checks in its own
        // call, so repeating them leaves the result unchanged.
        if(emptySkippedViews !=null && emptySkippedViews.indexOf(view)!=-1)
            return null;

        if(view != null){
            int viewId = view.getId();
            // A PIN field hidden with GONE is never required; an INVISIBLE one still is.
            if(viewId == R.id.pin && view.getVisibility() == View.GONE)
                return null;

            String text = view.getText().toString();
            // Password fields count as empty only at length zero, so a password made of spaces
            // counts as filled; every other field goes through StringUtils.isNullOrEmpty.
            if((viewId == R.id.password || viewId == R.id.pwd2) && text.length() == 0){
                return view;
            }else if(StringUtils.isNullOrEmpty(text)) {
                return view;
            }
        }

        return null;
    }

    /**
     * Turns the input's title red and, the first time for each input, attaches a watcher that sets
     * the title back to mOriTitleColor on any later text change. That watcher is never removed, so
     * it fires on every later edit; inputs without a mapped title are ignored.
     */
    protected void showErrorTitle(EditText textView){
        final TextView title = mInputTitles.get(textView);
        if(title == null) return;

        title.setTextColor(mErrTitleColor);

        TextWatcher textWatcher = restoreColorWatchers.get(textView);
        if(textWatcher==null) {
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    title.setTextColor(mOriTitleColor);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            textView.addTextChangedListener(textWatcher);
            restoreColorWatchers.put(textView, textWatcher);
        }
    }

    /**
     * Refreshes the CustomLayoutUtils state. Only when variables are on and there is at least one
     * user variable does it show a non-cancelable progress dialog, start DownloadTask and return
     * true, so the caller waits for the SUBMIT_MY_INFO result; otherwise it returns false and
     * nothing is started.
     */
    public boolean showMyInfo() {
        CustomLayoutUtils.getInstance().updateUserVariables(processActivity);
        CustomLayoutUtils.getInstance().setShowTermAndConditions(processActivity);
        CustomLayoutUtils.getInstance().setVariablesFlag(processActivity);
        if (CustomLayoutUtils.getInstance().isVariablesOn(processActivity)) {
            if (CustomLayoutUtils.getInstance().getUserVariables(processActivity).size() > 0) {
                dialog = new ProgressDialog(processActivity);
                dialog.setCancelable(false);
                dialog.setMessage(getString(R.string.please_wait));
                dialog.show();
                new DownloadTask().execute();
                return true;
            }
        }
        return false;
    }

    /**
     * Kept as a field so onPostExecute can dismiss the dialog shown by showMyInfo.
     */
    ProgressDialog dialog;
    private class DownloadTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                Log.d(logTag, "doInBackground");
                AppUtils.getInstance().updateBrandingOptions(processActivity, CustomLayoutUtils.getInstance().settingsJson);
                CustomLayoutUtils.getInstance().updateMainMenuGraphics(processActivity);
                CustomLayoutUtils.getInstance().updateCustomColors(processActivity);
                
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if(dialog != null) {
                    dialog.dismiss();
                }
                // The info screen is opened whatever doInBackground returned, since result is not
                // read here; its answer comes back to onActivityResult under SUBMIT_MY_INFO.
                Intent intent = new Intent(processActivity, NavBarStyleMainActivity.class);
                intent.putExtra("MyInfoSingleMode",true);
                startActivityForResult(intent, SUBMIT_MY_INFO);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Text colours of R.id.next cached in onActivityCreated; null when the layout has no such
     * view.
     */
    private ColorStateList defSubmitTextColor;
    protected void setSubmitEnabled(boolean enabled){
        if(defSubmitTextColor==null) return;

        TextView next = (TextView)getView().findViewById(R.id.next);
        next.setEnabled(enabled);
        if(enabled) {
            next.setTextColor(defSubmitTextColor);
        }else{
            // A disabled button is greyed explicitly, and enabling it restores the whole cached
            // ColorStateList, including its per-state colours.
            next.setTextColor(Color.LTGRAY);
        }
    }

    /**
     * Validate the user input on Email, Mobile, Password, PIN
     * @param input
     * @param showErrorAlert if true, validate failure will popup alert.
     * @return null means pass the validation, or the failed EditText.
     */
    @Override
    protected EditText validateInput(EditText input, boolean showErrorAlert){
        String info = input.getText().toString();
        int length = info.length();
        // Empty text passes here; emptiness is left to findFirstEmptyView.
        if(length == 0) return null;

        boolean valid = true;
        int error = -1;
        int id = input.getId();
        // Rules by view id: password 6 to 20 characters, phone 10 to 20, PIN 4 to 8, pwd2 equal to
        // the password field, and email by StringUtils.validEmail; any other id is valid. For
        // example, a 5-character password fails and, with alerts on, shows
        // R.string.password_min_length.
        if(id == R.id.email){
            valid = StringUtils.validEmail(info);
            error = R.string.email_invalid;
        }else if(id == R.id.password){
            int nLen = length;
            valid = nLen >= 6 && nLen <= 20;
            error = R.string.password_min_length;
        }else if(id == R.id.pwd2){
            // The matching password is looked up only under pwd2's direct parent; if it is not
            // found there, the check passes.
            TextView pwd = ((View)input.getParent()).findViewById(R.id.password);
            if(pwd==null) return null;
            
            valid = pwd.getText().toString().equals(info);
            error = R.string.password_not_match;
        }else if(id == R.id.phone){
            int nLen = length;
            valid = nLen >= 10 && nLen <= 20;
            error = R.string.mobile_number_min_length;
        }else if(id == R.id.pin){
            int nLen = length;
            valid = 4 <= nLen && nLen <= 8;
            error = R.string.pin_length;
        }

        if(!valid){
            showErrorTitle(input);
            if(showErrorAlert && error > 0) {
                showAlert(getString(error));
            }

            return input;
        }else{
            return null;
        }
    }

    @Override
    protected void onNext(View view){
    	hideKeyboard(view);
        if(!validateConnection()) return;

        if(!isDataValid()) return;

        updateData();

        // Cleared before the activity starts, so only a next_back result of this submission raises
        // it again.
        mActionProcessing = false;
        // getSubmition must run before startActivityForResult because subclasses set mRequestCode
        // inside it; in the other order the activity would start with a stale or -1 code.
        Intent intent = getSubmition();
        processActivity.applyModel(intent);
        startActivityForResult(intent, mRequestCode);
    }
    
    @Override
    protected boolean isDataValid(){
        // Focuses the first invalid input and reddens its title; an invalid view that is not an
        // EditText only receives focus.
        View invalidInput = findFirstInvalidInput();
        if(invalidInput==null) return true;

        invalidInput.requestFocus();
        if(invalidInput instanceof EditText) {
            showErrorTitle((EditText) invalidInput);
        }

        return false;
    }

    /**
     * Find the invalid inputs which should be fixed before going to submit.
     * Subclasses override this function to implement custom validation.
     * @return null for no invalid input.
     */
    @Override
    protected View findFirstInvalidInput(){
        // By default only emptiness counts as invalid.
        return findFirstEmptyView(getView());
    }

    /**
     * Update the data model due to the current data in each input(EditText, TextView ...)
     * Subclasses override this function to process custom inputs.
     */
    protected abstract void updateData();

    /**
     * Prepare the intent with data for the next screen submition.
     * @return the intent for next screen.
     */
    protected abstract Intent getSubmition();
}
