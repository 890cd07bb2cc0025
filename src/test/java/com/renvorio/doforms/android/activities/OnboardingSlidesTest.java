package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.signup.SignupProcessActivity;
import com.renvorio.doforms.android.fragments.LearnMoreFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The set-up screen's slides: Next shows the first screen's next slide, the learn-more page's arrow its next one. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingSlidesTest {
    @Test
    public void nextAndTheArrowStepThroughTheSlides() {
        SignupProcessActivity setup = Robolectric.buildActivity(SignupProcessActivity.class).setup().get();
        setup.findViewById(R.id.next_button).performClick();
        assertEquals(setup.getString(R.string.new_first_screen_slide_2_middle_text1),
                ((TextView) setup.findViewById(R.id.slide_text1)).getText().toString());

        setup.findViewById(R.id.workforce_footer_button_3).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View learnMore = setup.getSupportFragmentManager().getFragments().stream()
                .filter(LearnMoreFragment.class::isInstance).findFirst().get().getView();
        learnMore.findViewById(R.id.right_button).performClick();
        assertEquals(setup.getString(R.string.learn_more_slide2_text1),
                ((TextView) learnMore.findViewById(R.id.slide_text1)).getText().toString());
    }

    /** The system re-creates the set-up screen (a turn of the device) while the learn-more page is shown. */
    @Test
    public void theLearnMorePageComesBackWhenTheScreenIsRecreated() {
        ActivityController<SignupProcessActivity> controller = Robolectric.buildActivity(SignupProcessActivity.class).setup();
        controller.get().findViewById(R.id.workforce_footer_button_3).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        SignupProcessActivity setup = controller.recreate().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View learnMore = setup.getSupportFragmentManager().getFragments().stream()
                .filter(LearnMoreFragment.class::isInstance).findFirst().get().getView();
        assertEquals(setup.getString(R.string.learn_more_slide1_text1),
                ((TextView) learnMore.findViewById(R.id.slide_text1)).getText().toString());
    }
}
