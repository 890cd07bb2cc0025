/*
 * Shows a slide carousel of an image and two text lines, with arrows, dot indicators and three
 * footer buttons: sample forms, an external demo booking page, and a return to the calling
 * fragment. selectedSlide holds the visible index. changeSlide derives lastSlide from the number
 * of dot buttons. A handler-driven runnable advances the slides and wraps back to the first. The
 * sample-forms path either opens the sample list directly or chains a background account fetch, a
 * test-account activity and a sign-up activity through onActivityResult before opening it.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.REST;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupLearnMore extends SignupBaseFragment {
    private static final String TAG = "SignupLearnMore";
    /**
     * Each row holds a drawable, a first text and a second text, and is indexed by selectedSlide.
     */
    private static final int SLIDE_ITEMS[][] = {
            {R.drawable.learn_more_slide1, R.string.learn_more_slide1_text1, R.string.learn_more_slide1_text2},
            {R.drawable.learn_more_slide2, R.string.learn_more_slide2_text1, R.string.learn_more_slide2_text2},
            {R.drawable.learn_more_slide3, R.string.learn_more_slide3_text1, R.string.learn_more_slide3_text2},
            {R.drawable.learn_more_slide4, R.string.learn_more_slide4_text1, R.string.learn_more_slide4_text2}
    };
    /**
     * Delay in milliseconds passed to postDelayed.
     */
    static final int SLIDE_CHANGE_INTERVAL = 10000; // auto slide change every 10 seconds

    /**
     * Every slide timer callback is posted here, which lets onDestroy cancel them all in one call.
     */
    private Handler autoChangeSlideHandle = new Handler();
    private Runnable autoChangeSlideRunnable;
    /**
     * Request codes tell apart the two chained activity results handled in onActivityResult.
     */
    public final static int GET_SAMPLE_FORMS_ACCOUNT = 30;
    public final static int DOWNLOAD_SAMPLE_FORMS = 31;
    View parent;

    int selectedSlide = 0;
    /**
     * Stays 0 until the first changeSlide, so the right arrow does nothing before then.
     */
    int lastSlide = 0;

    /**
     * Destination of the back-to-home button, also handed to the sample form list.
     */
    SignupBaseFragment callingSignupBaseFragment;

    public SignupLearnMore (SignupBaseFragment callingSignupBaseFragment) {
        super(4);
        this.callingSignupBaseFragment = callingSignupBaseFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        parent = inflater.inflate(R.layout.learn_more, container, false);

        // setup layout
        setupLayout(parent);

        return parent;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (autoChangeSlideHandle != null) {
            // Dropping pending callbacks keeps the auto-advance runnable from updating views after
            // the fragment is gone.
            autoChangeSlideHandle.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // set image header
        setHeader(R.drawable.new_workforce_logo);

        // Redraws the current slide on every resume and recomputes lastSlide; setHeader and
        // setSlideImage skip their work while getView() is null.
        changeSlide();
    }

    /* Setup layout for all UI elements.
     *
     */
    private void setupLayout(View parent) {
        ImageView headerImg = (ImageView) parent.findViewById(R.id.doforms_image);
        headerImg.setImageResource(R.drawable.new_workforce_logo);
        parent.findViewById(R.id.workforce_header).setBackgroundColor(getResources().getColor(R.color.workforce_background_color, Objects.requireNonNull(getContext()).getTheme()));
        parent.findViewById(R.id.workforce_footer).setBackgroundColor(getResources().getColor(R.color.workforce_background_color, Objects.requireNonNull(getContext()).getTheme()));

        TextView leftButton = (TextView) parent.findViewById(R.id.left_button);
        if (leftButton != null) {
            leftButton.setOnClickListener((View view) -> {
                Log.i(TAG, "onClick leftBtn");
                // Manual navigation cancels the pending auto tick and reposts it, so the chosen
                // slide stays a full interval.
                if (selectedSlide > 0) {
                    autoChangeSlideHandle.removeCallbacks(autoChangeSlideRunnable);
                    selectedSlide--;
                    changeSlide();
                    autoChangeSlideHandle.postDelayed(autoChangeSlideRunnable, SLIDE_CHANGE_INTERVAL);
                }
            });
        }

        TextView rightButton = (TextView) parent.findViewById(R.id.right_button);
        if (rightButton != null) {
            rightButton.setOnClickListener((View view) -> {
                Log.i(TAG, "onClick rightBtn");
                // Bounded by lastSlide, which changeSlide recomputes on every slide change.
                if (selectedSlide < lastSlide) {
                    autoChangeSlideHandle.removeCallbacks(autoChangeSlideRunnable);
                    selectedSlide++;
                    changeSlide();
                    autoChangeSlideHandle.postDelayed(autoChangeSlideRunnable, SLIDE_CHANGE_INTERVAL);
                }
            });
        }

        int footerButtonWidth = calcFooterButtonWidth();

        final Button sampleFormsBtn = (Button) parent.findViewById(R.id.workforce_footer_button_1);
        if (sampleFormsBtn != null) {
            sampleFormsBtn.setWidth(footerButtonWidth);
            sampleFormsBtn.setOnClickListener((View view) -> {
                Log.i(TAG, "onClick sampleFormsBtn");
                // The flag is set once the sign-up chain finishes in onActivityResult, after which
                // the network round trip is skipped.
                if (AppUtils.isTryWithoutSigningUp(processActivity))
                    showPage(new SignupNewSampleFormList(callingSignupBaseFragment));
                else
                    tryWithoutSigningUp();
            });
        }

        Button scheduleDemoBtn = (Button) parent.findViewById(R.id.workforce_footer_button_2);
        if (scheduleDemoBtn != null) {
            scheduleDemoBtn.setWidth(footerButtonWidth);
            scheduleDemoBtn.setOnClickListener((View view) -> {
                Log.i(TAG, "onClick scheduleDemoBtn");
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                // A toast replaces the crash when no installed activity can view the URI.
                Uri uri = Uri.parse("https://www.vendor.example/book-a-demo/");
                webIntent.setData(uri);
                try  {
                    startActivity(webIntent);
                }catch (ActivityNotFoundException anfe) {
                    Toast.makeText(mApp, R.string.url_error, Toast.LENGTH_LONG).show();
                }
            });
        }

        Button backToHomeBtn = (Button) parent.findViewById(R.id.workforce_footer_button_3);
        if (backToHomeBtn != null) {
            backToHomeBtn.setWidth(footerButtonWidth);
            backToHomeBtn.setBackground(
                    getResources().getDrawable(R.drawable.workforce_back_to_home_btn,
                            getContext().getTheme()));
            backToHomeBtn.setOnClickListener((View view) -> {
                Log.i(TAG, "onClick backToHomeBtn");
                showPage(callingSignupBaseFragment);
            });

            // The listener is never removed, so after every layout pass the sample-forms button
            // copies the back-to-home button's height.
            backToHomeBtn.getViewTreeObserver().addOnGlobalLayoutListener(()->{
                int height = backToHomeBtn.getHeight();
                if (sampleFormsBtn != null) {
                    sampleFormsBtn.setHeight(height);
                }
            });
        }

        // Wraps to the first slide at lastSlide, otherwise advances, then reposts itself; with 4
        // dots it cycles 0, 1, 2, 3, 0.
        autoChangeSlideRunnable = () -> {
            Log.i(TAG, "autoChangeSlide selectedSlide:" + selectedSlide);
            if (selectedSlide == lastSlide) {
                selectedSlide = 0;
                changeSlide();
                autoChangeSlideHandle.removeCallbacks(autoChangeSlideRunnable);
                autoChangeSlideHandle.postDelayed(autoChangeSlideRunnable, SLIDE_CHANGE_INTERVAL);
            }
            else if (selectedSlide < lastSlide) {
                selectedSlide++;
                changeSlide();
                autoChangeSlideHandle.removeCallbacks(autoChangeSlideRunnable);
                autoChangeSlideHandle.postDelayed(autoChangeSlideRunnable, SLIDE_CHANGE_INTERVAL);
            }

        };
        // Schedules the first tick; later ticks come from the runnable itself or from the arrow
        // handlers.
        autoChangeSlideHandle.postDelayed(autoChangeSlideRunnable, SLIDE_CHANGE_INTERVAL);
    }

    @Override
    protected void onNext(View mCurrentView) {
        Log.i(TAG, "onNext");
        processActivity.showNext();
    }


    public void changeSlide(){
        Log.i(TAG, "changeSlide selectedSlide:" + selectedSlide);
        Resources res = getResources();

        setSlideImage(SLIDE_ITEMS[selectedSlide][0]);
        TextView slideText = (TextView) parent.findViewById(R.id.slide_text1);
        if (slideText != null) {
            slideText.setText(res.getString(SLIDE_ITEMS[selectedSlide][1]));
        }
        slideText = (TextView) parent.findViewById(R.id.slide_text2);
        if (slideText != null) {
            slideText.setText(res.getString(SLIDE_ITEMS[selectedSlide][2]));
        }

        ViewGroup dotButtons = (ViewGroup) parent.findViewById(R.id.dot_buttons);
        // Four dot buttons give lastSlide 3, so the dot count must not exceed the rows in
        // SLIDE_ITEMS, which selectedSlide indexes.
        lastSlide = (dotButtons.getChildCount()-1);
        for (int j = 0; j < dotButtons.getChildCount(); j++) {
            ((Button) dotButtons.getChildAt(j)).setSelected(j==selectedSlide);
            Log.i(TAG, "changeSlide dotButtons[" + j + "], " + (j==selectedSlide) );
        }

        TextView hide = (TextView) parent.findViewById(R.id.left_button);
        // INVISIBLE rather than GONE keeps the arrow's space, so the layout does not shift at
        // either end.
        if (selectedSlide == 0)
            hide.setVisibility(View.INVISIBLE);
        else
            hide.setVisibility(View.VISIBLE);

        hide = (TextView) parent.findViewById(R.id.right_button);
        if (selectedSlide == lastSlide)
            hide.setVisibility(View.INVISIBLE);
        else
            hide.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // resultCode is not checked, so the sample list opens however the sign-up activity ended.
        if (requestCode == DOWNLOAD_SAMPLE_FORMS) {
            AppUtils.setTryWithoutSigningUp(getContext(), true);
            showPage(new SignupNewSampleFormList(callingSignupBaseFragment));
        } else if (requestCode == GET_SAMPLE_FORMS_ACCOUNT) {
            // Second link of the chain: the test-account activity's return starts sign-up, whose
            // result lands in the branch above.
            Intent intentSignUp = new Intent(getContext(), StartUpSignUpActivity.class);
            startActivityForResult(intentSignUp, DOWNLOAD_SAMPLE_FORMS);
        }
    }

    /**
     * Reuse this method to set header image to prevent from different image size
     * */
    @Override
    protected void setHeader(int logoRes) {
        View v = getView();
        if (v != null) {
            ImageView headerImg = (ImageView) getView().findViewById(R.id.doforms_image);
            // Example: a resource value of 20 gives 0.15, so the logo gets 15% of the screen
            // height across the full screen width.
            float percent = (getResources().getInteger(R.integer.header_height_percent) - 5) / (float)100;
            int leftPadding = (int)getResources().getDimension(R.dimen.header_padding_left);
            int rightPadding = (int)getResources().getDimension(R.dimen.header_padding_right);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            headerImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.LayoutParams params = headerImg.getLayoutParams();
            params.height = (int)(metrics.heightPixels * percent);
            params.width = width;
            headerImg.setPadding(leftPadding, 0, rightPadding, 0);
            headerImg.setImageResource(logoRes);
            headerImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuse this method to set slide image to prevent from different image size
     * */
    @Override
    protected void setSlideImage (int imageRes) {
        View v = getView();
        if (v != null) {
            ImageView headerImg = (ImageView) getView().findViewById(R.id.slide_image);
            // Clears any background so only the scaled image resource shows.
            headerImg.setBackground(null);
            // Example: a resource value of 40 gives 0.45 of the screen height; the width is the
            // screen minus both paddings.
            float percent = (getResources().getInteger(R.integer.slide_height_percent) + 5) / (float)100;
            int leftPadding = (int)getResources().getDimension(R.dimen.header_padding_left);
            int rightPadding = (int)getResources().getDimension(R.dimen.header_padding_right);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            headerImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.LayoutParams params = headerImg.getLayoutParams();
            params.height = (int)(metrics.heightPixels * (percent));
            params.width = width - (leftPadding+rightPadding);
            headerImg.setPadding(leftPadding, 0, rightPadding, 0);
            headerImg.setImageResource(imageRes);
            headerImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The task shows a progress dialog, does a GET off the main thread, and returns null for an
     * empty reply or unparsable JSON.
     */
    private synchronized void tryWithoutSigningUp() {

        AsyncTask<Void, Void, JSONObject> loadTask = new AsyncTask<Void, Void, JSONObject>() {
            private Dialog waiting;

            @Override
            protected void onPreExecute() {
                waiting = ProgressDialog.show(processActivity, "", getString(R.string.please_wait));
            }

            @Override
            protected JSONObject doInBackground(Void... params) {

                String urlGetSampleFormAccount = "https://app.vendor.example/getSampleFormsAccount";
                Log.d(TAG, "tryWithoutSigningUp - Url: " + urlGetSampleFormAccount);
                String response = REST.openGetConnection(urlGetSampleFormAccount, null);
                // The response carries account credentials, so only its presence is logged
                Log.d(TAG, "tryWithoutSigningUp - Return received: " + !StringUtils.isNullOrEmpty(response));

                if (StringUtils.isNullOrEmpty(response))
                    return null;

                JSONObject retData = null;

                try {
                    retData = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return retData;
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // Dismissed before the result is checked, so the dialog closes on failure too.
                waiting.dismiss();

                Log.d(TAG, "tryWithoutSigningUp - Final: " + (result != null));
                if (result != null) {
                    Intent intent = new Intent(processActivity, TestAccountActivity.class);
                    try {
                        // A missing key throws inside the try, so no activity starts and the user
                        // stays on this page.
                        intent.putExtra("account", result.getString("Account"));
                        intent.putExtra("phonenumber", result.getString("MobileNumber"));
                        intent.putExtra("pin", result.getString("Pin"));
                        intent.putExtra("action_from", SignupProcessActivity.TAG);
                        startActivityForResult(intent, GET_SAMPLE_FORMS_ACCOUNT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        };

        loadTask.execute();
    }

    private int calcFooterButtonWidth() {
        Activity activity = requireActivity();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int leftMargin = 10;
        int rightMargin = 10;

        // The 10-pixel margins are raw pixels, not dp; for example, a 1080-pixel-wide screen gives
        // (1080 - 20) / 2 = 530.
        return (width - (leftMargin + rightMargin))/2;
    }
}
