package org.elrovex.form.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.xform.parse.XFormParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import serialization.FormSerializer;

/** Filling a form: load, answer (a violated constraint refused), instance XML out; and the form cache. */
@RunWith(RobolectricTestRunner.class)
public class FormEntryControllerTest {
    private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'"
            + " xmlns:jr='http://openrosa.org/javarosa'><h:head><h:title>T</h:title><model><instance><data id='goal'>"
            + "<name/><age/><born/><color/><pets/><adult/><twice/><kid jr:template=''><kname/></kid></data></instance>"
            + "<bind nodeset='/data/name' type='string'/><bind nodeset='/data/age' type='int' constraint='. &lt; 150'/>"
            + "<bind nodeset='/data/born' type='date'/><bind nodeset='/data/color' type='select1'/>"
            + "<bind nodeset='/data/pets' type='select'/><bind nodeset='/data/adult' type='string' relevant='/data/age &gt;= 18'/>"
            + "<bind nodeset='/data/twice' type='int' calculate='/data/age * 2'/><bind nodeset='/data/kid/kname' type='string'/>"
            + "</model></h:head><h:body><input ref='/data/name'><label>Name</label></input>"
            + "<input ref='/data/age'><label>Age</label></input><input ref='/data/born'><label>Born</label></input>"
            + "<select1 ref='/data/color'><label>Color</label><item><label>Red</label><value>r</value></item>"
            + "<item><label>Blue</label><value>b</value></item></select1>"
            + "<select ref='/data/pets'><label>Pets</label><item><label>Cat</label><value>cat</value></item>"
            + "<item><label>Dog</label><value>dog</value></item></select><input ref='/data/adult'><label>Adult</label></input>"
            + "<group ref='/data/kid'><label>Kid</label><repeat nodeset='/data/kid'><input ref='/data/kid/kname'>"
            + "<label>Kid name</label></input></repeat></group></h:body></h:html>";

    private static FormEntryController open(FormDef fd) {
        FormEntryController fc = new FormEntryController(new FormEntryModel(fd));
        fd.initialize(true);
        return fc;
    }

    /** Walks the relevant questions, adding the first repeat instance; returns each question's index by name. */
    private static Map<String, FormIndex> walk(FormEntryController fc) {
        Map<String, FormIndex> idx = new HashMap<String, FormIndex>();
        fc.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        int event;
        while ((event = fc.stepToNextEvent()) != FormEntryController.EVENT_END_OF_FORM) {
            FormIndex i = fc.getModel().getCurrentIndex();
            if (event == FormEntryController.EVENT_QUESTION) {
                idx.put(i.getReference().getNameLast(), i);
            } else if (event == FormEntryController.EVENT_PROMPT_NEW_REPEAT && i.getElementMultiplicity() == 0) {
                fc.newRepeat(i);
                fc.jumpToIndex(i);
            }
        }
        return idx;
    }

    @Test
    public void formTakesAnswersAndGivesInstanceXml() throws Exception {
        FormDef fd = XFormParser.parse(new ByteArrayInputStream(FORM.getBytes("UTF-8")));
        FormEntryController fc = open(fd);
        Map<String, FormIndex> idx = walk(fc);
        assertFalse("not relevant until age >= 18", idx.containsKey("adult"));

        assertEquals(FormEntryController.ANSWER_OK, fc.answerQuestion(idx.get("name"), new StringData("Ann")));
        assertEquals(FormEntryController.ANSWER_CONSTRAINT_VIOLATED, fc.answerQuestion(idx.get("age"), new LongData(200)));
        assertEquals(FormEntryController.ANSWER_OK, fc.answerQuestion(idx.get("age"), new LongData(30)));
        fc.answerQuestion(idx.get("born"), new DateData(new GregorianCalendar(1990, 4, 17).getTime()));
        fc.answerQuestion(idx.get("color"), new SelectOneData(new Selection("b")));
        Vector pets = new Vector();
        pets.addElement(new Selection("cat"));
        pets.addElement(new Selection("dog"));
        fc.answerQuestion(idx.get("pets"), new SelectMultiData(pets));
        fc.answerQuestion(idx.get("kname"), new StringData("Bo"));
        assertTrue(walk(fc).containsKey("adult"));

        String xml = new String(new FormSerializer().createSerializedPayload(fd.getInstance()).data, "UTF-8");
        assertEquals("<?xml version='1.0' encoding='UTF-8' ?><data id=\"goal\"><name>Ann</name><age>30</age>"
                + "<born>1990-05-17</born><color>b</color><pets>cat dog</pets><adult/><twice>60</twice>"
                + "<kid><kname>Bo</kname></kid></data>", xml);
    }

    @Test
    public void aNewRepeatRowTakesTheDevicesMobileId() throws Exception {
        FormDef fd = XFormParser.parse(new ByteArrayInputStream(FORM.replace("<kname/>", "<kname/><kdev/>").replace("</model>",
                "<bind nodeset='/data/kid/kdev' type='string' calculate='MobileID()'/></model>").getBytes("UTF-8")));
        fd.setMobileID("M-1");
        walk(open(fd));
        assertEquals("M-1", fd.getInstance().getRoot().getChild("kid", 0).getChild("kdev", 0).getValue().getDisplayText());
    }

    @Test
    public void cachedFormKeepsItsBinds() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XFormParser.parse(new ByteArrayInputStream(FORM.getBytes("UTF-8"))).writeExternal(new DataOutputStream(bytes));
        FormDef fd = new FormDef();
        fd.readExternal(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
        FormEntryController fc = open(fd);
        FormIndex age = walk(fc).get("age");

        assertEquals(FormEntryController.ANSWER_CONSTRAINT_VIOLATED, fc.answerQuestion(age, new LongData(200)));
        assertEquals(FormEntryController.ANSWER_OK, fc.answerQuestion(age, new LongData(20)));
        assertEquals("40", fd.getInstance().getRoot().getChild("twice", 0).getValue().getDisplayText());
    }

    @Test
    public void deletingARepeatRecountsItsRows() throws Exception {
        FormDef fd = XFormParser.parse(new ByteArrayInputStream(FORM.replace("<twice/>", "<twice/><kids/>").replace("</model>",
                "<bind nodeset='/data/kids' type='int' calculate='count(/data/kid)'/></model>").getBytes("UTF-8")));
        FormEntryController fc = open(fd);
        FormIndex first = walk(fc).get("kname");
        fc.jumpToIndex(first);
        assertEquals(FormEntryController.EVENT_PROMPT_NEW_REPEAT, fc.stepToNextEvent());
        fc.newRepeat(fc.getModel().getCurrentIndex());
        assertEquals("2", fd.getInstance().getRoot().getChild("kids", 0).getValue().getDisplayText());

        fc.deleteRepeat(first);
        assertEquals("1", fd.getInstance().getRoot().getChild("kids", 0).getValue().getDisplayText());
    }

    @Test
    public void aDateTimeOrTimeWorkedOutAgainTakesTheNewAnswer() throws Exception {
        FormDef fd = XFormParser.parse(new ByteArrayInputStream(FORM.replace("<twice/>", "<twice/><seen/><ends/><at/>").replace("</model>",
                "<bind nodeset='/data/seen' type='dateTime'/><bind nodeset='/data/ends' type='dateTime' calculate='/data/seen'/>"
                + "<bind nodeset='/data/at' type='time' calculate='/data/seen'/></model>").replace("</h:body>",
                "<input ref='/data/seen'><label>Seen</label></input></h:body>").getBytes("UTF-8")));
        FormEntryController fc = open(fd);
        FormIndex seen = walk(fc).get("seen");
        fc.answerQuestion(seen, new DateTimeData(new GregorianCalendar(2024, 0, 5, 9, 30).getTime()));
        fc.answerQuestion(seen, new DateTimeData(new GregorianCalendar(2024, 0, 5, 17, 45).getTime()));
        assertEquals("2024-01-05T17:45:00", fd.getInstance().getRoot().getChild("ends", 0).getValue().getDisplayText().substring(0, 19));
        assertEquals("17:45", fd.getInstance().getRoot().getChild("at", 0).getValue().getDisplayText().substring(0, 5));
    }
}
