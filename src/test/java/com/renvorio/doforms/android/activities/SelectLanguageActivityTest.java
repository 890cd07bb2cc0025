package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.app.App;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Setup's language page: the language chosen is saved, the app's screens use it, and it is the one checked next time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SelectLanguageActivityTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale); // the app sets the JVM's default locale to the language chosen
    }

    @Test
    public void theChosenLanguageIsSavedAndSetupMovesOn() {
        SelectLanguageActivity page = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        RadioGroup languages = page.findViewById(R.id.radio_language_grp);
        assertEquals(3, languages.getChildCount()); // the languages the app has texts in: English, Español, Русский
        assertEquals("Русский", ((RadioButton) languages.getChildAt(2)).getText().toString());
        assertTrue(((RadioButton) languages.getChildAt(0)).isChecked()); // English until one is chosen
        ((RadioButton) languages.getChildAt(1)).performClick(); // Español
        page.findViewById(R.id.next_button).performClick();

        assertEquals("es", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("language", null));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(page).getResultCode());
        assertEquals("next_back", Shadows.shadowOf(page).getResultIntent().getStringExtra("action"));
        assertTrue(page.isFinishing());
        SelectLanguageActivity again = Robolectric.buildActivity(SelectLanguageActivity.class).setup().get();
        assertTrue(((RadioButton) ((RadioGroup) again.findViewById(R.id.radio_language_grp)).getChildAt(1)).isChecked());
        assertEquals("es", again.getResources().getConfiguration().getLocales().get(0).getLanguage()); // the app's screens use it
    }
}
