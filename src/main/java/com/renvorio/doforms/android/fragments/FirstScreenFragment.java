/*
 * Runs the first signup screen as a slide carousel driven by one Handler. onCreateView binds the
 * views and stores the system language when it is supported. It also wires Next, Prev and the
 * footer buttons to FirstScreenButtonListener with indexes 0 to 4 and posts an AutoSlideRunnable
 * 10 seconds out. changeSlide is the redraw path, called from onResume and the button listener: it
 * reads selectedSlide into three parallel arrays and recomputes lastSlide from the dot count.
 * onDestroy clears every pending message on the handler.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.utilities.TextUtils2;

import java.util.Arrays;
import java.util.List;

import org.raltalor.collect.android.preferences.ServerPreferences;

/**
 * First screen of the signup flow.
 * Displays a rotating slide show of features, with buttons
 * to start a free trial, sign in, or learn more.
 */
public final class FirstScreenFragment extends SignupBaseFragment {
    /**
     * The three slide arrays are parallel: entry n of each belongs to slide n, so they must keep
     * the same length and order, and the layout must have no more dots than entries, since
     * lastSlide bounds selectedSlide.
     */
    public final int[] slideImages = {
            R.drawable.new_first_screen_slide_1,
            R.drawable.new_first_screen_slide_2,
            R.drawable.new_first_screen_slide_3,
            R.drawable.new_first_screen_slide_4,
            R.drawable.new_first_screen_slide_5,
    };
    public final int[] slideTitles = {
            R.string.new_first_screen_slide_1_middle_text1,
            R.string.new_first_screen_slide_2_middle_text1,
            R.string.new_first_screen_slide_3_middle_text1,
            R.string.new_first_screen_slide_4_middle_text1,
            R.string.new_first_screen_slide_5_middle_text1,
    };
    public final int[] slideTexts = {
            R.string.new_first_screen_slide_1_middle_text2,
            R.string.new_first_screen_slide_2_middle_text2,
            R.string.new_first_screen_slide_3_middle_text2,
            R.string.new_first_screen_slide_4_middle_text2,
            R.string.new_first_screen_slide_5_middle_text2,
    };
    /**
     * Set from preferences in onCreate, then replaced in onCreateView by the first system locale's
     * language code.
     */
    public String language = "en";
    public Spinner languageSpinner;
    public TextView slideText1;
    public TextView slideText2;
    public Button nextButton;
    public Button prevButton;
    public final Handler handler = new Handler();
    /**
     * Index of the slide on show; FirstScreenButtonListener keeps it between 0 and lastSlide.
     */
    public int selectedSlide = 0;
    /**
     * Zero until the first changeSlide sets it to the dot count minus one, so a Next press before
     * that does nothing.
     */
    public int lastSlide = 0;
    public ViewGroup dotButtons;
    /**
     * Language last written to preferences, compared case-insensitively with language so the
     * preference is rewritten only on a change.
     */
    public String savedLanguage;
    /**
     * Created in onCreateView and shared with the button listener; removeCallbacks only matches
     * when the same instance is passed.
     */
    public AutoSlideRunnable slideRunnable;

    public FirstScreenFragment() {
        super(0);
    }

    public final void changeSlide() {
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppendedValueFirst(this.selectedSlide, "x", new StringBuilder("changeSlide selectedSlide:"));
        int i = this.slideImages[this.selectedSlide];
        // getView is null before the view exists or after it is destroyed; only the image update
        // is guarded, and the text, dots and buttons below use the fields kept from the last view.
        if (getView() != null) {
            ImageView imageView = getView().findViewById(R.id.slide_image);
            imageView.setBackground(null);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // Height is a percentage of screen height from an integer resource: with 40 on a 2000
            // px screen, (40 / 100.0f) * 2000 gives 800 px, and the float division keeps the
            // fraction before the cast.
            layoutParams.height = (int) ((getResources().getInteger(R.integer.slide_height_percent) / 100.0f) * displayMetrics.heightPixels);
            layoutParams.width = screenWidth;
            imageView.setPadding(10, 0, 10, 0);
            imageView.setImageResource(i);
            imageView.setVisibility(View.VISIBLE);
        }

        this.slideText1.setText(getString(this.slideTitles[this.selectedSlide]));
        this.slideText2.setText(getString(this.slideTexts[this.selectedSlide]));
        // lastSlide follows the layout's dot count, not the arrays: five dots give 4.
        this.lastSlide = this.dotButtons.getChildCount() - 1;
        // Only the dot at selectedSlide is marked selected, so its selector state shows the
        // current slide.
        for (int i4 = 0; i4 < this.dotButtons.getChildCount(); i4++) {
            ((Button) this.dotButtons.getChildAt(i4)).setSelected(i4 == this.selectedSlide);
            Log.i("x", "changeSlide dotButtons[" + i4 + "], " + (i4 == this.selectedSlide));
        }
        // The first slide hides Prev, the last hides Next, and middle slides show both. The
        // language spinner is hidden on every other slide, and on the first its visibility is left
        // as it was.
        if (this.selectedSlide == 0) {
            this.prevButton.setVisibility(View.GONE);
            this.nextButton.setVisibility(View.VISIBLE);
        } else if (this.selectedSlide == this.lastSlide) {
            this.languageSpinner.setVisibility(View.GONE);
            this.prevButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.GONE);
        } else {
            this.languageSpinner.setVisibility(View.GONE);
            this.prevButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored language, default "en", becomes both the current and the saved value, so
        // onCreateView can tell when the system language differs.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.processActivity);
        int i = ServerPreferences.ZERO_VALUE;
        String language = sharedPreferences.getString("language", "en");

        this.language = language;
        this.savedLanguage = language;
        android.device.StringHelpers.logDebugAppended(new StringBuilder("onCreate new KEY_LANGUAGE: "), this.language, "x");
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.signup_new_first_screen, viewGroup, false);
        // Codes of the supported languages; the system language is applied and stored only when it
        // appears here.
        List<String> asList = Arrays.asList(getResources().getStringArray(R.array.language_values));

        Spinner spinner = view.findViewById(R.id.languages);
        this.languageSpinner = spinner;

        ImageView slideImage = view.findViewById(R.id.slide_image);
        this.slideText1 = view.findViewById(R.id.slide_text1);
        this.slideText2 = view.findViewById(R.id.slide_text2);
        this.nextButton = view.findViewById(R.id.next_button);
        this.prevButton = view.findViewById(R.id.prev_button);
        this.dotButtons = view.findViewById(R.id.dot_buttons);
        this.language = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();

        boolean contains = asList.contains(language);
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logInfoAppended(TextUtils2.buildStringWithFlag("setupLayout: exists: ", ", ", contains), this.language, "x");
        if (contains) {
            DoFormsBaseActivity.setLocale(this.processActivity, this.language);
            // The preference is rewritten only on a change, and commit writes synchronously; the
            // same code also goes into a separate private preferences file under the key "language
            // changed".
            if (!this.language.equalsIgnoreCase(this.savedLanguage)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.processActivity).edit();
                int serverPreferencesValue = ServerPreferences.ZERO_VALUE;
                editor.putString("language", this.language).commit();
                this.processActivity.getSharedPreferences("language changed", Context.MODE_PRIVATE).edit().putString("language changed", this.language).commit();
                this.savedLanguage = this.language;
            }
        }
        // The spinner is hidden here whether or not the language matched.
        this.languageSpinner.setVisibility(View.GONE);
        this.nextButton.setOnClickListener(new FirstScreenButtonListener(this, 0));
        this.prevButton.setOnClickListener(new FirstScreenButtonListener(this, 1));
        Activity activity = requireActivity();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Each footer button gets half the screen width less 20 px: a 1080 px screen gives (1080 -
        // 20) / 2 = 530 px.
        int i = (displayMetrics.widthPixels - 20) / 2;
        Button leftStartTrialButton = view.findViewById(R.id.workforce_footer_button_1);
        // Footer buttons may be missing from the layout, so each is set up only when found.
        if (leftStartTrialButton != null) {
            leftStartTrialButton.setWidth(i);
            leftStartTrialButton.setText(getString(R.string.start_trial));
            leftStartTrialButton.setOnClickListener(new FirstScreenButtonListener(this, 2));
        }
        Button middleSignInButton = view.findViewById(R.id.workforce_footer_button_2);
        if (middleSignInButton != null) {
            middleSignInButton.setWidth(i);
            middleSignInButton.setText(getString(R.string.sign_in));
            middleSignInButton.setOnClickListener(new FirstScreenButtonListener(this, 3));
        }
        Button learnMoreButton = view.findViewById(R.id.workforce_footer_button_3);
        if (learnMoreButton != null) {
            learnMoreButton.setWidth(i);
            learnMoreButton.setText(getString(R.string.learn_more));
            learnMoreButton.setOnClickListener(new FirstScreenButtonListener(this, 4));

            learnMoreButton.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ButtonHeightSyncListener(learnMoreButton, leftStartTrialButton, 1)
            );

        }

        // Posted on every view creation; the button listener reads this field, so it must be set
        // before any slide click.
        this.slideRunnable = new AutoSlideRunnable(this, 1);
        this.handler.postDelayed(this.slideRunnable, 10000L);
        return view;
    }

    @Override
    public final void onDestroy() {
        Log.d("x", "onDestroy");
        Handler handler = this.handler;
        if (handler != null) {
            // A null token removes every callback and message on this handler, the slide runnable
            // included, so none fires after the fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // changeSlide redraws from the current selectedSlide, so returning to the screen shows the
        // slide it was on.
        setHeaderImage(R.drawable.new_doforms_logo);
        changeSlide();
    }
}
