package org.elrovex.xform.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.junit.Test;

/** The XForm reading rules: repeat templates, binds, body references, bad input. */
public class XFormParserTest {
	private static final String FORM = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'"
			+ " xmlns:jr='http://openrosa.org/javarosa'><h:head><h:title>T</h:title><model>"
			+ "<itext><translation lang='en' default=''><text id='q'><value>Qty of <output value='/data/n'/></value></text>"
			+ "</translation></itext>"
			+ "<instance><data id='t'><n/><item jr:template=''><qty/></item><row><v>a</v></row></data></instance>"
			+ "<bind nodeset='/data/n' type='int' required='true()' readonly='false()' constraint='. &gt; 0' jr:constraintMsg='m'/>"
			+ "<bind nodeset='/data/item/qty' type='decimal'/><bind nodeset='/data/row' type='18'/>"
			+ "</model></h:head><h:body><input ref='/data/n'><label>N</label></input>"
			+ "<group ref='/data/item'><label>I</label><repeat nodeset='/data/item'>"
			+ "<input ref='qty'><label ref=\"jr:itext('q')\"/></input></repeat></group>"
			+ "<repeat nodeset='/data/row'><input ref='v'><label>V</label></input></repeat></h:body></h:html>";

	private static FormDef parse(String xml) {
		return XFormParser.parse(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void repeatsGetTemplatesAndBindsApply() {
		FormDef fd = parse(FORM);
		TreeElement root = fd.getInstance().getRoot();
		// jr:template marks the template only: no instance of item yet
		assertNotNull(root.getChild("item", TreeReference.INDEX_TEMPLATE));
		assertNull(root.getChild("item", 0));
		assertNull(root.getChild("item", TreeReference.INDEX_TEMPLATE).getAttributeValue(null, "template"));
		// without jr:template the first row stays and a template is copied from it
		assertNotNull(root.getChild("row", 0));
		assertNotNull(root.getChild("row", TreeReference.INDEX_TEMPLATE));
		// a numeric type is the app's own data type code (18: a table)
		assertEquals(18, root.getChild("row", TreeReference.INDEX_TEMPLATE).dataType);

		TreeElement n = root.getChild("n", 0);
		assertEquals(Constants.DATATYPE_INTEGER, n.dataType);
		assertTrue(n.isRequired());
		assertTrue(n.isEnabled());
		assertEquals("m", n.getConstraint().constraintMsg);
		assertEquals(Constants.DATATYPE_DECIMAL,
				root.getChild("item", TreeReference.INDEX_TEMPLATE).getChild("qty", 0).dataType);

		// the group around a repeat of the same nodes is that repeat; a body ref inside it is relative
		GroupDef item = (GroupDef) fd.getChildren().elementAt(1);
		assertTrue(item.getRepeat());
		QuestionDef qty = (QuestionDef) item.getChildren().elementAt(0);
		assertEquals("/data/item/qty", ((TreeReference) qty.getBind().getReference()).toString(false));
		assertEquals("q", qty.getTextID());
		assertEquals("Qty of ${0}", fd.getLocalizer().getText("q", "en"));
	}

	@Test
	public void unreadableFormsGiveNull() {
		assertNull(parse("<h:html><h:head>"));
		assertNull(parse("<h:html xmlns:h='http://www.w3.org/1999/xhtml'><h:head/></h:html>"));
	}

	@Test
	public void savedRowsOfARepeatInARepeatAreRestored() {
		FormDef fd = parse("<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'"
				+ " xmlns:jr='http://openrosa.org/javarosa'><h:head><h:title>T</h:title><model>"
				+ "<instance><data id='t'><room jr:template=''><rname/><item jr:template=''><iname/></item></room></data></instance>"
				+ "</model></h:head><h:body><repeat nodeset='/data/room'><input ref='rname'><label>R</label></input>"
				+ "<repeat nodeset='/data/room/item'><input ref='iname'><label>I</label></input></repeat></repeat></h:body></h:html>");
		TreeElement saved = XFormParser.restoreDataModel(("<data id='t'><room><rname>Hall</rname><item><iname>Lamp</iname></item>"
				+ "<item><iname>Rug</iname></item></room></data>").getBytes(), null).getRoot();
		TreeElement root = fd.getInstance().getRoot().deepCopy(true);
		root.populate(saved, fd);
		TreeElement room = root.getChild("room", 0);
		assertEquals("Hall", room.getChild("rname", 0).getValue().getDisplayText());
		assertEquals(2, room.getChildMultiplicity("item"));
		assertEquals("Rug", room.getChild("item", 1).getChild("iname", 0).getValue().getDisplayText());
	}

	@Test
	public void restoredInstanceNumbersRepeats() {
		FormInstance fi = XFormParser.restoreDataModel("<data><r><b>x</b></r><r><b>y</b></r></data>".getBytes(), null);
		TreeElement second = fi.getRoot().getChild("r", 1);
		assertEquals("y", second.getChild("b", 0).getValue().getDisplayText());
		assertFalse(fi.getRoot().getChild("r", 0) == second);
	}
}
