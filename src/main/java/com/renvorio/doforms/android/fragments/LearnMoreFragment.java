/*
 * Shows a four-slide walkthrough with dot indicators and arrow buttons, and advances it on its own
 * every 10 seconds. The handler carries an AutoSlideRunnable that steps selectedSlide and calls
 * changeSlide. SlideButtonListener instances, one per button and told apart by an action index,
 * move the slides by hand and restart the 10-second wait. onCreateView must run first, because it
 * stores rootView and starts the timer; onResume then draws the current slide and sets lastSlide.
 * The sample-forms path runs SampleAccountTask, then requests 30 and 31 through onActivityResult,
 * before the sample form list opens.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.utilities.AppUtils;

import java.util.Objects;

public final class LearnMoreFragment extends SignupBaseFragment {
  // Each slide: image, first text, second text.
  public static final int[][] SLIDES = new int[][] {
    {
      R.drawable.learn_more_slide1,
      R.string.learn_more_slide1_text1,
      R.string.learn_more_slide1_text2
    },
    {
      R.drawable.learn_more_slide2,
      R.string.learn_more_slide2_text1,
      R.string.learn_more_slide2_text2
    },
    {
      R.drawable.learn_more_slide3,
      R.string.learn_more_slide3_text1,
      R.string.learn_more_slide3_text2
    },
    {
      R.drawable.learn_more_slide4,
      R.string.learn_more_slide4_text1,
      R.string.learn_more_slide4_text2
    }
  };
  /**
   * Page passed on to SampleFormListFragment and opened by the back-to-home button (action 4).
   */
  public SignupBaseFragment nextFragment;
  /**
   * Only the no-argument constructor creates it. onCreateView posts to it, and the slide runnable
   * and the button listeners share it.
   */
  public Handler handler;
  /**
   * Created in onCreateView; removed and posted again by each auto step and each arrow tap.
   */
  public AutoSlideRunnable slideRunnable;
  public View rootView;
  /**
   * Row of SLIDES and index of the lit dot. The runnable and the arrow buttons keep it between 0
   * and lastSlide.
   */
  public int selectedSlide;
  /**
   * Stays 0 until changeSlide first sets it to the dot count minus one.
   */
  public int lastSlide;

  public LearnMoreFragment(int flag) {
    super(flag);
  }

  /**
   * The system re-creates the page with this one when it restores the activity. It sets up the
   * page as the learn-more button does, save nextFragment, which stays null.
   */
  public LearnMoreFragment() {
    this(4);
    handler = new Handler();
  }

  /**
   * Next does not change pages here; it only calls processActivity.sendSupportLog().
   */
  @Override public void onNextClick(View view) {
    Log.i("u", "onNext");
    processActivity.sendSupportLog();
  }

  @Override public void setHeaderImage(int image) {
    if (getView() != null) {
      ImageView v = getView().findViewById(R.id.doforms_image);
      // The header is 5 points of screen height smaller than header_height_percent: with 25 and a
      // 2000-pixel screen, 0.20 * 2000 gives 400 pixels.
      float heightPercent =
        (float) (getResources().getInteger(R.integer.header_height_percent) - 5) / 100;
      int paddingLeft =
        (int) getResources().getDimension(R.dimen.header_padding_left);
      int paddingRight =
        (int) getResources().getDimension(R.dimen.header_padding_right);
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      int displayWidth = metrics.widthPixels;
      v.setScaleType(ImageView.ScaleType.FIT_CENTER);
      ViewGroup.LayoutParams params = v.getLayoutParams();
      params.height =
        (int) (metrics.heightPixels * heightPercent);
      params.width = displayWidth;
      v.setPadding(paddingLeft, 0, paddingRight, 0);
      v.setImageResource(image);
      v.setVisibility(View.VISIBLE);
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 30 comes back from the sample-account sign-in that SampleAccountTask starts and
    // leads to the sign-up screen as request 31. The return from request 31 marks the app signed
    // up and opens the sample form list. Both steps run whatever the result code is.
    if (requestCode == 31) {
      AppUtils.setSignedUp(getContext(), true);
      navigateTo(new SampleFormListFragment(nextFragment));
    } else if (requestCode == 30) {
      startActivityForResult(new Intent(getContext(), StartUpSignUpActivity.class), 31);
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("u", "onCreate");
  }

  @Override public View onCreateView(LayoutInflater inflater,
    ViewGroup container, Bundle savedInstanceState) {
    Log.d("u", "onCreateView");
    rootView = inflater.inflate(R.layout.learn_more, container, false);
    ImageView imageView = rootView.findViewById(R.id.doforms_image);
    imageView.setImageResource(R.drawable.new_workforce_logo);
    // requireNonNull throws if the fragment has no context at this point.
    rootView.findViewById(R.id.workforce_header).setBackgroundColor(getResources().getColor(R.color.workforce_background_color,
      Objects.requireNonNull(getContext()).getTheme()));
    rootView.findViewById(R.id.workforce_footer).setBackgroundColor(getResources().getColor(R.color.workforce_background_color,
      Objects.requireNonNull(getContext()).getTheme()));
    TextView tv = rootView.findViewById(R.id.left_button);
    if (tv != null) {
      // Action indexes: 1 goes back one slide, 2 goes forward, 0 opens sample forms, 3 opens the
      // demo page and 4 goes back to home.
      tv.setOnClickListener(new SlideButtonListener(this, 1));
    }
    tv = rootView.findViewById(R.id.right_button);
    if (tv != null) {
      tv.setOnClickListener(new SlideButtonListener(this, 2));
    }
    Activity activity = requireActivity();
    DisplayMetrics metrics = new DisplayMetrics();
    Display display = activity.getWindowManager().getDefaultDisplay();
    display.getMetrics(metrics);
    // Two footer buttons share the screen width less 20 pixels: a 1080-pixel screen gives (1080 -
    // 20) / 2 = 530 pixels each.
    int width = (metrics.widthPixels - 20) / 2 ;
    Button button = rootView.findViewById(R.id.workforce_footer_button_1);
    if (button != null) {
      button.setWidth(width);
      button.setOnClickListener(new SlideButtonListener(this, 0));
    }
    button = rootView.findViewById(R.id.workforce_footer_button_2);
    if (button != null) {
      button.setWidth(width);
      button.setOnClickListener(new SlideButtonListener(this, 3));
    }
    button = rootView.findViewById(R.id.workforce_footer_button_3);
    if (button != null) {
      button.setWidth(width);
      int paddingLeft = button.getPaddingLeft();
      int paddingTop = button.getPaddingTop();
      int paddingRight = button.getPaddingRight();
      int paddingBottom = button.getPaddingBottom();
      Drawable drawable =
        getResources().getDrawable(R.drawable.workforce_back_to_home_btn, getContext().getTheme());
      button.setBackground(drawable);
      // Setting the background resets the padding, so restore it.
      button.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
      button.setOnClickListener(new SlideButtonListener(this, 4));
      // Keeps footer button 1 as tall as this button on every layout pass.
      button.getViewTreeObserver().addOnGlobalLayoutListener(new ButtonHeightSyncListener(button, rootView.findViewById(R.id.workforce_footer_button_1), 0));
    }
    slideRunnable = new AutoSlideRunnable(this, 0);
    // The first auto step comes 10 seconds after the view is built; from then on AutoSlideRunnable
    // posts itself again.
    handler.postDelayed(slideRunnable, 10000L);
    return rootView;
  }

  @Override public void onDestroy() {
    Log.d("u", "onDestroy");
    if (handler != null) {
      // A null token removes every pending post, so the slide runnable cannot fire on a destroyed
      // page.
      handler.removeCallbacksAndMessages(null);
    }
    super.onDestroy();
  }

  @Override public void onPause() {
    Log.d("u", "onPause");
    super.onPause();
  }

  @Override public void onResume() {
    Log.d("u", "onResume");
    super.onResume();
    setHeaderImage(R.drawable.new_workforce_logo);
    // Redraws the current slide when the page comes back and sets lastSlide, which the runnable
    // and the arrows read.
    changeSlide();
  }

  /**
   * Draws slide selectedSlide from SLIDES, lights the matching dot and hides the arrow at either
   * end. selectedSlide must lie in 0..3, or the SLIDES lookup throws.
   */
  public void changeSlide() {
    Log.i("u", "changeSlide selectedSlide:" + selectedSlide);
    Resources resources = getResources();
    int imageSource = SLIDES[selectedSlide][0];
    if (getView() != null) {
      ImageView v = getView().findViewById(R.id.slide_image);
      v.setBackground(null);
      float heightPercent =
        (float) (getResources().getInteger(R.integer.slide_height_percent) + 5) / 100;
      int paddingLeft =
        (int) getResources().getDimension(R.dimen.header_padding_left);
      int paddingRight =
        (int) getResources().getDimension(R.dimen.header_padding_right);
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      int displayWidth = metrics.widthPixels;
      int marginWidth = paddingLeft + paddingRight;
      v.setScaleType(ImageView.ScaleType.FIT_CENTER);
      ViewGroup.LayoutParams params = v.getLayoutParams();
      params.height = (int) (metrics.heightPixels * heightPercent);
      params.width = displayWidth - marginWidth;
      v.setPadding(paddingLeft, 0, paddingRight, 0);
      v.setImageResource(imageSource);
      v.setVisibility(View.VISIBLE);
    }
    // From here on the method uses rootView, not getView(), so onCreateView must have run.
    TextView view = rootView.findViewById(R.id.slide_text1);
    if (view != null) {
      view.setText(resources.getString(SLIDES[selectedSlide][1]));
    }
    view = rootView.findViewById(R.id.slide_text2);
    if (view != null) {
      view.setText(resources.getString(SLIDES[selectedSlide][2]));
    }
    ViewGroup buttons = rootView.findViewById(R.id.dot_buttons);
    // The dot count, not SLIDES.length, sets lastSlide: four dots give 3, so the layout must not
    // hold more dots than SLIDES has rows. Every dot child must be a Button for the cast below.
    lastSlide = buttons.getChildCount() - 1;
    for (int i = 0; i < buttons.getChildCount(); i++) {
      boolean isSelected = i == selectedSlide;
      Button button = (Button) buttons.getChildAt(i);
      button.setSelected(isSelected);
      Log.i("u",
        "changeSlide dotButtons[" + i + "], " + isSelected);
    }
    view = rootView.findViewById(R.id.left_button);
    if (selectedSlide == 0) {
      // INVISIBLE keeps the arrow's space, so the layout does not shift at the ends.
      view.setVisibility(View.INVISIBLE);
    } else {
      view.setVisibility(View.VISIBLE);
    }
    view = rootView.findViewById(R.id.right_button);
    if (selectedSlide == lastSlide) {
      view.setVisibility(View.INVISIBLE);
    } else {
      view.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Try without signing up: gets a sample-forms account from the data center
   * (/getSampleFormsAccount) and signs in with it (TestAccountActivity, request 30). Nothing
   * happens when the answer lacks Account, MobileNumber or Pin.
   */
  static final class SampleAccountTask extends android.os.AsyncTask<Void, Void, org.json.JSONObject> {
    private final LearnMoreFragment fragment;
    /**
     * Shown in onPreExecute and dismissed first in onPostExecute, whatever the result.
     */
    private android.app.Dialog waiting;

    SampleAccountTask(LearnMoreFragment fragment) {
      this.fragment = fragment;
    }

    @Override protected void onPreExecute() {
      waiting = android.app.ProgressDialog.show(fragment.processActivity, "", fragment.getString(R.string.please_wait));
    }

    /**
     * Returns null on an empty reply or on text that is not JSON, so onPostExecute stops after
     * closing the dialog.
     */
    @Override protected org.json.JSONObject doInBackground(Void... params) {
      String url = AppUtils.getDataCenterUrl(fragment.processActivity) + "/getSampleFormsAccount";
      String response = com.renvorio.doforms.android.utilities.REST.openGetConnection(url, null);
      if (response == null || response.trim().isEmpty()) {
        return null;
      }
      try {
        return new org.json.JSONObject(response);
      } catch (org.json.JSONException e) {
        return null;
      }
    }

    @Override protected void onPostExecute(org.json.JSONObject result) {
      waiting.dismiss();
      if (result == null) {
        return;
      }
      try {
        Intent intent = new Intent(fragment.processActivity,
            com.renvorio.doforms.android.activities.TestAccountActivity.class);
        intent.putExtra("account", result.getString("Account"));
        intent.putExtra("phonenumber", result.getString("MobileNumber"));
        intent.putExtra("pin", result.getString("Pin"));
        intent.putExtra("action_from", "SignupProcessActivity");
        // onActivityResult picks up request 30 and moves on to sign-up.
        fragment.startActivityForResult(intent, 30);
      } catch (org.json.JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
