package com.renvorio.doforms.android.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import com.renvorio.doforms.android.app.App;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

import paths.StoragePaths;
import serialization.FormSerializer;

/**
 * A score card on the form screen (a table group marked scoreTable whose rows are select-one
 * questions, a text question after a row being its comment): each row's choice and the comment typed
 * in its cell are the answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ScoreCardViewTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'>"
            + "<h:head><h:title>Audit</h:title><model><instance><data id='audit'><card><clean/><why/><safe/></card></data></instance>"
            + "<bind nodeset='/data/card' type='18' scoreTable='true'/><bind nodeset='/data/card/clean' type='select1'/>"
            + "<bind nodeset='/data/card/why' type='string'/><bind nodeset='/data/card/safe' type='select1'/></model></h:head>"
            + "<h:body><group ref='/data/card'><label>Audit</label><repeat nodeset='/data/card'>"
            + "<select1 ref='/data/card/clean'><label>Clean</label><item><label>Poor</label><value>1</value></item><item><label>Good</label><value>2</value></item></select1>"
            + "<input ref='/data/card/why'><label>Why</label></input>"
            + "<select1 ref='/data/card/safe'><label>Safe</label><item><label>Poor</label><value>1</value></item><item><label>Good</label><value>2</value></item></select1>"
            + "</repeat></group></h:body></h:html>";

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
    }

    static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    @Test
    public void aScoreCardTakesEachRowsScoreAndItsComment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyStoreCrypto.keyFileFlag = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.init(app);
        new File(StoragePaths.formlistDir).mkdirs();
        File form = new File(StoragePaths.formsDir, "audit.xml");
        form.getParentFile().mkdirs();
        Files.write(form.toPath(), FORM.getBytes("UTF-8"));
        // a form another screen left open is not this one
        FormEntryActivity.mFormEntryController = null;
        FormEntryTabletActivity screen = Robolectric.buildActivity(FormEntryTabletActivity.class, new Intent(app, FormEntryTabletActivity.class)
                .putExtra("formpath", form.getAbsolutePath()).putExtra("form_name", "audit")).setup().get();
        for (int i = 0; i < 100 && FormEntryActivity.mFormEntryController == null; i++) {
            settle();
        }
        List<View> cards = new ArrayList<>();
        collect(screen.findViewById(com.renvorio.doforms.android.R.id.inside_widget_container), ScoreCardView.class, cards);
        // a header card with the choice names, then one card a scored question
        assertEquals(3, cards.size());
        ScoreCardView clean = (ScoreCardView) cards.get(1);
        ScoreCardView safe = (ScoreCardView) cards.get(2);

        tap(clean, 1); // Good
        clean.getCommentEditText().requestFocus();
        clean.getCommentEditText().setText("mopped");
        tap(safe, 0); // Poor

        String xml = new String(new FormSerializer().createSerializedPayload(
                FormEntryActivity.mFormEntryController.getModel().getFormDef().getInstance()).data, "UTF-8");
        assertEquals("<card><clean>2</clean><why>mopped</why><safe>1</safe></card>", xml.substring(xml.indexOf("<card>"), xml.indexOf("</card>") + 7));
    }

    /** Taps a row's button under the header's choice at that position. */
    private static void tap(ScoreCardView card, int choice) throws InterruptedException {
        List<View> buttons = new ArrayList<>();
        collect(card, RadioButton.class, buttons);
        buttons.get(choice).performClick();
        settle();
    }
}
