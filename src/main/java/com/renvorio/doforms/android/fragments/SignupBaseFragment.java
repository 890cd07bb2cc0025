/*
 * Shared base for the pages of the sign-up flow. onAttach stores the host activity and keeps
 * processActivity only when the host is a SignupProcessActivity, so the paging, navigation and
 * next-click helpers need that host. onActivityCreated paints the root white, sends the back,
 * cancel, next and header buttons to one NextClickListener, relabels next when submitMode is 3,
 * and records the next-button colours for updateNextButton. Other helpers hide the keyboard, move
 * back a page, size header images, show error dialogs, check the network with a retry dialog, and
 * validate fields, turning labels red through labelViews and errorWatchers.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.popup.ErrorDialog;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.ImageUtils.BitmapInfo;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.HashMap;

public abstract class SignupBaseFragment extends Fragment {
    /**
     * Null when the host activity is not a SignupProcessActivity.
     */
    public SignupProcessActivity processActivity;

    public ColorStateList nextTextColors;

    public String title;

    /**
     * Order matters: onActivityCreated treats index 2 as the next button.
     */
    public static final int[] BUTTON_IDS = {R.id.back, R.id.cancel, R.id.next};

    /**
     * Simple name of the concrete subclass at runtime, so log lines name the actual page.
     */
    public final String logTag;

    /**
     * EditText-to-label map read by validateField; nothing in this class fills it.
     */
    public final HashMap labelViews;

    public final int errorColor;

    /**
     * Keeps at most one FieldErrorWatcher per field.
     */
    public final HashMap errorWatchers;

    /**
     * 3 relabels the next button as submit in onActivityCreated; SignupPlainFragment passes 0.
     */
    public final int submitMode;

    public final boolean enabledFlag;

    public int mode;

    public Activity activity;

    public SignupBaseFragment(int i) {
        this.logTag = getClass().getSimpleName();
        this.mode = 0;
        this.labelViews = new HashMap();
        this.errorColor = Color.RED;
        this.errorWatchers = new HashMap();
        this.enabledFlag = true;
        this.submitMode = i;
    }
    /**
     * Applies the same emptiness rules as findFirstInvalidField but with no skip list: it searches
     * depth-first and returns the first required empty EditText, or null.
     */
    public static EditText findFirstEmptyField(View view) {
        int id;
        if (view == null) {
            return null;
        }
        EditText editText = null;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                editText = findFirstEmptyField(viewGroup.getChildAt(i));
                if (editText != null) {
                    break;
                }
            }
        } else {
            if (view instanceof EditText) {
                editText = (EditText) view;
            } else {
                return null;
            }
        }
        // A pin field whose visibility is GONE is never reported.
        if (editText != null && ((id = editText.getId()) != R.id.pin || editText.getVisibility() != View.GONE)) {
            String text = editText.getText().toString();
            if (id == R.id.password || id == R.id.pwd2) {
                if (text.length() == 0) {
                    return editText;
                }
            }
            if (StringUtils.isNullOrEmpty(text)) {
                return editText;
            }
        }
        return null;
    }
    /**
     * Any view in the window supplies the window token, so the root view serves when none is
     * given.
     */
    public final void hideKeyboard(View view) {
        if (view == null) {
            view = getView();
        }
        ((InputMethodManager) getActivity().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Hides the keyboard and moves the pager back one page; on the first page, index 0, nothing
     * moves.
     */
    public final void goToPreviousPage() {
        SignupProcessActivity signupProcessActivity = this.processActivity;
        signupProcessActivity.hideKeyboard();
        int currentItem = signupProcessActivity.pager.getCurrentItem();
        if (currentItem > 0) {
            signupProcessActivity.pager.setCurrentItem(currentItem - 1);
        }
    }
    /**
     * Default next action only sends the support log; SignupAbstractSubmitFragment replaces it
     * with validation and launch.
     */
    public void onNextClick(View view) {
        this.processActivity.sendSupportLog();
    }
    public void onPageSelected(SignupBaseFragment signupBaseFragment) {
    }
    public void onPageLeave() {
    }
    /**
     * Sizes the header to a share of the screen height, e.g. a header_height_percent of 20 on a
     * 2000 px tall screen gives 0.2 × 2000 = 400 px, at full screen width with side padding from
     * the dimensions. Nothing happens before the view exists.
     */
    public void setHeaderImage(int i) {
        if (getView() != null) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.doforms_image);
            float integer = getResources().getInteger(R.integer.header_height_percent) / 100.0f;
            int dimension = (int) getResources().getDimension(R.dimen.header_padding_left);
            int dimension2 = (int) getResources().getDimension(R.dimen.header_padding_right);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.height = (int) (displayMetrics.heightPixels * integer);
            layoutParams.width = screenWidth;
            imageView.setPadding(dimension, 0, dimension2, 0);
            imageView.setImageResource(i);
            imageView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * If the banner decodes, it fills a full-width box a quarter of the screen tall, e.g. 1600 px
     * high gives 400 px, scaled by ImageUtils.createScaleBitmap with the screen width as both
     * target sizes and stretched by FIT_XY. If decoding gives null, the image view is cleared,
     * hidden and loses its click listener.
     */
    public final void loadHeaderBanner() {
        if (getView() != null) {
            ImageView imageView = (ImageView) getView().findViewById(R.id.doforms_image);
            Bitmap bitmapDecodeResource = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.banner_title_hub_login);
            if (bitmapDecodeResource != null) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int i = displayMetrics.widthPixels;
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.height = (int) (displayMetrics.heightPixels * 0.25d);
                layoutParams.width = i;
                imageView.setPadding(0, 0, 0, 0);
                imageView.setImageDrawable(new BitmapDrawable(getResources(), ImageUtils.createScaleBitmap(new BitmapInfo(bitmapDecodeResource), i, i)));
                imageView.setVisibility(View.VISIBLE);
                RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.header_signup);
                if (relativeLayout != null) {
                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
                    // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the header wraps the banner
                    // and has no left margin.
                    layoutParams2.height = -2;
                    layoutParams2.leftMargin = 0;
                    return;
                }
                return;
            }
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
            imageView.setOnClickListener(null);
        }
    }
    /**
     * Does nothing until onActivityCreated has found a next button; greys the disabled button and
     * restores the recorded colours when it is enabled.
     */
    public final void updateNextButton(boolean enable) {
        if (this.nextTextColors == null) {
            return;
        }
        TextView textView = (TextView) getView().findViewById(R.id.next);
        textView.setEnabled(enable);
        if (enable) {
            textView.setTextColor(this.nextTextColors);
        } else {
            textView.setTextColor(Color.LTGRAY);
        }
    }
    /**
     * Shows a dialog that cannot be cancelled and has an OK button, then returns it so callers
     * such as checkNetwork can replace its buttons; it uses the stored activity, so it needs
     * onAttach to have run.
     */
    public final ErrorDialog showMessage(String str) {
        ErrorDialog errorDialog = new ErrorDialog(this.activity);
        errorDialog.setMessage(str);
        errorDialog.setPositiveButton(R.string.ok, null);
        errorDialog.setCancelable(false);
        errorDialog.show();
        return errorDialog;
    }
    public final void navigateTo(SignupBaseFragment signupBaseFragment) {
        this.processActivity.showPage(signupBaseFragment);
    }
    @Override
    public void onActivityCreated(Bundle bundle) {
        Log.d(this.logTag, "onActivityCreated");
        super.onActivityCreated(bundle);
        View view = getView();
        if (view == null) {
            Log.d(this.logTag, "Root view of fragment is null!!!");
            return;
        }
        // One listener serves back, cancel, next and the header button.
        view.setBackgroundColor(Color.WHITE);
        NextClickListener nextClickListener = new NextClickListener(this);
        // The bound 3 is the length of BUTTON_IDS; a button missing from the layout is skipped.
        for (int i = 0; i < 3; i++) {
            View viewFindViewById = view.findViewById(BUTTON_IDS[i]);
            if (viewFindViewById != null) {
                viewFindViewById.setOnClickListener(nextClickListener);
            }
        }
        if (this.submitMode == 3) {
            TextView textView = (TextView) view.findViewById(BUTTON_IDS[2]);
            if (textView != null) {
                textView.setText(R.string.signup_submit);
            }
        }
        View viewFindViewById2 = view.findViewById(R.id.header_button);
        if (viewFindViewById2 != null) {
            viewFindViewById2.setOnClickListener(nextClickListener);
        }
        // The colours are recorded after any relabelling, for updateNextButton to restore.
        if (view.findViewById(BUTTON_IDS[2]) != null) {
            this.nextTextColors = ((TextView) view.findViewById(BUTTON_IDS[2])).getTextColors();
        }
    }
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (activity instanceof SignupProcessActivity) {
            this.processActivity = (SignupProcessActivity) activity;
        }
    }
    /**
     * Returns true at once when the network is available. Otherwise it shows the no-internet
     * dialog, with its OK button replaced by Try again and Cancel, both handled by
     * ErrorRetryListener, and returns false so the caller stops.
     */
    public final boolean checkNetwork() {
        Activity activity = this.activity;
        if (AppUtils.isNetworkAvailable(activity)) {
            return true;
        }
        ErrorRetryListener errorRetryListener = new ErrorRetryListener(this);
        ErrorDialog dialogShowMessage = showMessage(getString(R.string.signup_err_no_internet));
        dialogShowMessage.setPositiveButton(R.string.tryagain_btn, errorRetryListener);
        dialogShowMessage.setNegativeButton(R.string.cancel, errorRetryListener);
        dialogShowMessage.show();
        return false;
    }
    /**
     * Returns the failing field or null, and passes any empty field. Unlike the submit fragment's
     * version, it colours the label through labelViews and always shows the error message.
     * Example: a 5-character password fails the 6-to-20 rule.
     */
    public EditText validateField(EditText editText, boolean isErrorDisplay) {
        String text = editText.getText().toString();
        int length = text.length();
        if (length == 0) {
            return null;
        }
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
                    // The confirmation is compared with the password field under the same direct
                    // parent; if none is found, it passes.
                    TextView textView = (TextView) ((View) editText.getParent()).findViewById(R.id.password);
                    if (textView == null) {
                        return null;
                    } else {
                        valid = textView.getText().toString().equals(text);
                        i = R.string.password_not_match;
                    }
                } else {
                    if (id == R.id.phone) {
                        // Example: 5551234567 has 10 characters and passes; 555123456 has 9 and
                        // fails.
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
            // Without a mapped label, no colour or watcher is set, but the field is still returned
            // as invalid.
            TextView textView2 = (TextView) this.labelViews.get(editText);
            if (textView2 != null) {
                textView2.setTextColor(this.errorColor);
                if (((TextWatcher) this.errorWatchers.get(editText)) == null) {
                    FieldErrorWatcher fieldErrorWatcher = new FieldErrorWatcher(this, textView2);
                    editText.addTextChangedListener(fieldErrorWatcher);
                    this.errorWatchers.put(editText, fieldErrorWatcher);
                }
            }
            if (i > 0) {
                showMessage(getString(i));
            }
            return editText;
        }
        return null;
    }
}
