package com.renvorio.doforms.android.views;

import static com.renvorio.doforms.android.TestSupport.findAll;
import static com.renvorio.doforms.android.TestSupport.instanceXml;
import static com.renvorio.doforms.android.TestSupport.openForm;
import static com.renvorio.doforms.android.TestSupport.settle;
import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.renvorio.doforms.android.activities.RegisteredDevice;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.KeyStoreCrypto;

/**
 * A score card on the form screen (a table group marked scoreTable whose rows are select-one
 * questions, a text question after a row being its comment): each row's choice and the comment typed
 * in its cell are the answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RegisteredDevice.PassedApp.class)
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

    @Test
    public void aScoreCardTakesEachRowsScoreAndItsComment() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        FormEntryTabletActivity screen = openForm("audit", FORM);
        List<ScoreCardView> cards = findAll(screen.findViewById(com.renvorio.doforms.android.R.id.inside_widget_container), ScoreCardView.class);
        // a header card with the choice names, then one card a scored question
        assertEquals(3, cards.size());
        ScoreCardView clean = cards.get(1);
        ScoreCardView safe = cards.get(2);

        tap(screen, clean, 1); // Good
        clean.getCommentEditText().requestFocus();
        clean.getCommentEditText().setText("mopped");
        tap(screen, safe, 0); // Poor

        String xml = instanceXml();
        assertEquals("<card><clean>2</clean><why>mopped</why><safe>1</safe></card>", xml.substring(xml.indexOf("<card>"), xml.indexOf("</card>") + 7));
    }

    @Test
    public void aScoreCardThatAllowsUncheckingTakesTheChoiceTapped() throws Exception {
        KeyStoreCrypto.keyFileFlag = false;
        FormEntryTabletActivity screen = openForm("audit", FORM.replace("type='select1'", "type='select1' allowUncheck='true'"));
        List<ScoreCardView> cards = findAll(screen.findViewById(com.renvorio.doforms.android.R.id.inside_widget_container), ScoreCardView.class);
        ScoreCardView clean = cards.get(1);

        tap(screen, clean, 1); // Good
        assertEquals(1, clean.getCheckedRadioButtonId());
        String xml = instanceXml();
        assertEquals("<clean>2</clean>", xml.substring(xml.indexOf("<clean"), xml.indexOf("</clean>") + 8));
    }

    /** Taps a row's button under the header's choice at that position. */
    private static void tap(FormEntryTabletActivity screen, ScoreCardView card, int choice) throws Exception {
        findAll(card, RadioButton.class).get(choice).performClick();
        settle(screen);
    }
}
