/*
 * Runs the first signup screen: a five-slide carousel with previous/next buttons and indicator
 * dots, plus three footer buttons that show the free-trial, sign-in or learn-more pages.
 * selectedSlide indexes the parallel image and text arrays, changeSlide redraws the whole carousel
 * from it, and lastSlide comes from the number of dots. A Handler re-posts autoChangeSlideRunnable
 * every ten seconds, wrapping from the last slide to the first; manual navigation restarts that
 * timer, and onDestroy drops pending posts. When the device locale's language is listed in the
 * app's language values, it is applied and saved to preferences.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;

import java.util.Arrays;

import org.raltalor.collect.android.preferences.ServerPreferences;

public class SignupNewFirstScreen extends SignupBaseFragment {

    private static final String TAG = "SignupNewFirstScreen";

    /**
     * Milliseconds between automatic slide changes (10,000 ms, ten seconds).
     */
    static final int SLIDE_CHANGE_INTERVAL = 10*1000;

    private Runnable autoChangeSlideRunnable;

    /**
     * Last language written to preferences; saveLang writes only when lang differs from it.
     */
    private String preLang;

    private Spinner langSpinner;
    private ImageView slideImage;
    private TextView slideText1;
    private TextView slideText2;
    private Button nextSlide;
    private Button prevSlide;
    private ViewGroup dotButtons;
    /**
     * The three arrays are indexed together by selectedSlide, so each needs at least as many
     * entries as there are dot buttons, or changeSlide reads past the end.
     */
    final int[] SLIDE_IMAGES = {
        R.drawable.new_first_screen_slide_1,
        R.drawable.new_first_screen_slide_2,
        R.drawable.new_first_screen_slide_3,
        R.drawable.new_first_screen_slide_4,
        R.drawable.new_first_screen_slide_5,
    };
    final int[] SLIDE_TEXT1 = {
        R.string.new_first_screen_slide_1_middle_text1,
        R.string.new_first_screen_slide_2_middle_text1,
        R.string.new_first_screen_slide_3_middle_text1,
        R.string.new_first_screen_slide_4_middle_text1,
        R.string.new_first_screen_slide_5_middle_text1,
    };
    final int[] SLIDE_TEXT2 = {
        R.string.new_first_screen_slide_1_middle_text2,
        R.string.new_first_screen_slide_2_middle_text2,
        R.string.new_first_screen_slide_3_middle_text2,
        R.string.new_first_screen_slide_4_middle_text2,
        R.string.new_first_screen_slide_5_middle_text2,
    };

    private String lang = "en";
    /**
     * Created with no looper argument, so its posts run on the looper of the thread that
     * constructs the fragment.
     */
    private final Handler autoChangeSlideHandle = new Handler();


    public SignupNewFirstScreen() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields start at the stored language, so saveLang writes nothing until lang changes.
        preLang = lang = PreferenceManager.getDefaultSharedPreferences(processActivity).getString(ServerPreferences.KEY_LANGUAGE, "en");
        Log.d(TAG, "onCreate new KEY_LANGUAGE: " + lang);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View res = inflater.inflate(R.layout.signup_new_first_screen, container, false);

        setupLayout(res);

        return res;
    }

    private void setupLayout(View res) {
        String[] languages = getResources().getStringArray(R.array.language_values);
        langSpinner =  res.findViewById(R.id.languages);
        slideImage =  res.findViewById(R.id.slide_image);
        slideText1 =  res.findViewById(R.id.slide_text1);
        slideText2 =  res.findViewById(R.id.slide_text2);
        nextSlide =  res.findViewById(R.id.next_button);
        prevSlide =  res.findViewById(R.id.prev_button);
        dotButtons = res.findViewById(R.id.dot_buttons);

        // lang is replaced by the system's first locale language code either way, but it is
        // applied and saved only when language_values lists it.
        lang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        boolean exists = Arrays.asList(languages).contains(lang);
        Log.i(TAG, "setupLayout: exists: "+exists+", "+lang);
        if(exists){
            DoFormsBaseActivity.setLocale(processActivity, lang);
            saveLang();
        }

        // The spinner is never shown here; changeSlide hides it again on later slides.
        langSpinner.setVisibility(View.GONE);

        nextSlide.setOnClickListener((v)->{
            Log.i(TAG, "onClick Next");
            // Removing the pending auto change before stepping and then re-posting gives the
            // chosen slide a full interval before it moves on.
            if(selectedSlide<lastSlide) {
                autoChangeSlideHandle.removeCallbacks(autoChangeSlideRunnable);
                selectedSlide++;
                changeSlide();
                autoChangeSlideHandle.postDelayed(autoChangeSlideRunnable, SLIDE_CHANGE_INTERVAL);
            }
        });

        prevSlide.setOnClickListener((v)->{
            Log.i(TAG, "onClick Prev");
            if(selectedSlide>0) {
                autoChangeSlideHandle.removeCallbacks(autoChangeSlideRunnable);
                selectedSlide--;
                changeSlide();
                autoChangeSlideHandle.postDelayed(autoChangeSlideRunnable, SLIDE_CHANGE_INTERVAL);
            }
        });

        int width = calcFooterButtonWidth();
        Button button = res.findViewById(R.id.workforce_footer_button_1);
        if(button!=null){
            button.setWidth(width);
            button.setText(getString(R.string.start_trial));
            button.setOnClickListener((v)->{
                Log.i(TAG, "onClick START TRIAL");
                // Passes this fragment to the new page.
                processActivity.showPage(new SignupFreeTrialFragment(this));
            });
        }
        Button button2 = res.findViewById(R.id.workforce_footer_button_2);
        if(button2!=null){
            button2.setWidth(width);
            button2.setText(getString(R.string.sign_in));
            button2.setOnClickListener((v)->{
                Log.i(TAG, "onClick SIGN-IN");
                processActivity.showPage(new SignupConnect(this));
            });
        }
        Button button3 = res.findViewById(R.id.workforce_footer_button_3);
        if(button3!=null){
            button3.setWidth(width);
            button3.setText(getString(R.string.learn_more));
            button3.setOnClickListener((v)->{
                Log.i(TAG, "onClick LEARN MORE");
                processActivity.showPage(new SignupLearnMore(this));
            });
            // Match the first footer button's height to the third once laid out
            button3.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                int height = button3.getHeight();
                if(button!=null)
                    button.setHeight(height);
            });
        }


        this.autoChangeSlideRunnable = () -> {
            Log.i(TAG, "autoChangeSlide selectedSlide:"+selectedSlide);
            // Wraps to the first slide from the last; with five dots lastSlide is 4, so the order
            // runs 0,1,2,3,4,0. Each branch re-posts the runnable, which keeps the cycle going,
            // and the removeCallbacks call before each post leaves only one post pending.
            if(selectedSlide == lastSlide){
                selectedSlide = 0;
                changeSlide();
                autoChangeSlideHandle.removeCallbacks(autoChangeSlideRunnable);
                autoChangeSlideHandle.postDelayed(autoChangeSlideRunnable, SLIDE_CHANGE_INTERVAL);
            }else if(selectedSlide<lastSlide){
                selectedSlide++;
                changeSlide();
                autoChangeSlideHandle.removeCallbacks(autoChangeSlideRunnable);
                autoChangeSlideHandle.postDelayed(autoChangeSlideRunnable, SLIDE_CHANGE_INTERVAL);
            }
        };
        // The first automatic change fires one interval after the layout is built.
        autoChangeSlideHandle.postDelayed(autoChangeSlideRunnable, SLIDE_CHANGE_INTERVAL);

    }

    void saveLang(){
        // The comparison ignores case. On a change, the code is committed synchronously both to
        // default preferences and to a separate preferences file named KEY_LANGUAGE_CHANGED.
        if(!lang.equalsIgnoreCase(preLang)){
            PreferenceManager.getDefaultSharedPreferences(processActivity).edit().putString(ServerPreferences.KEY_LANGUAGE, lang).commit();
            processActivity.getSharedPreferences(ServerPreferences.KEY_LANGUAGE_CHANGED, Context.MODE_PRIVATE)
                    .edit().putString(ServerPreferences.KEY_LANGUAGE_CHANGED, lang).commit();

            preLang = lang;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setHeader(R.drawable.new_doforms_logo);
        // Redraws the current slide on every resume; this first call also sets lastSlide, which
        // the navigation buttons depend on.
        changeSlide();
    }

    /**
     * lastSlide stays 0, so the next button does nothing, until changeSlide counts the dots.
     */
    int selectedSlide =0;
    int lastSlide = 0;
    public void changeSlide() {
        Log.i(TAG, "changeSlide selectedSlide:"+selectedSlide);
        setSlideImage(SLIDE_IMAGES[selectedSlide]);
        slideText1.setText(getString(SLIDE_TEXT1[selectedSlide]));
        slideText2.setText(getString(SLIDE_TEXT2[selectedSlide]));
        // For example, five dot buttons give lastSlide 4.
        lastSlide = dotButtons.getChildCount()-1;
        for (int i = 0; i < dotButtons.getChildCount(); i++) {
            // Each child of dot_buttons must be a Button, or this cast throws.
            Button b = (Button) dotButtons.getChildAt(i);
            b.setSelected(i==selectedSlide);
            Log.i(TAG, "changeSlide dotButtons["+i+"], "+(i==selectedSlide));
        }
        // The first slide hides the previous button, the last slide hides the next button, and
        // middle slides show both.
        if(selectedSlide==0) {
            prevSlide.setVisibility(View.GONE);
            nextSlide.setVisibility(View.VISIBLE);
        }
        else if(selectedSlide==lastSlide) {
            langSpinner.setVisibility(View.GONE);
            prevSlide.setVisibility(View.VISIBLE);
            nextSlide.setVisibility(View.GONE);
        }
        else {
            langSpinner.setVisibility(View.GONE);
            prevSlide.setVisibility(View.VISIBLE);
            nextSlide.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Fills a spinner from a string-array resource, using the platform's simple item and drop-down
     * layouts.
     */
    private void loadSpinner(Spinner spinner, int id) {

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(id));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter );
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        // Passing null clears every pending post, so the slide runnable does not fire after the
        // fragment is destroyed.
        if(autoChangeSlideHandle!=null)
            autoChangeSlideHandle.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private int calcFooterButtonWidth(){
        Activity activity = requireActivity();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // For example, a display 1080 px wide gives (1080-20)/2 = 530 px for each footer button.
        int width = (displayMetrics.widthPixels - 20)/2;
        return width;
    }
}
