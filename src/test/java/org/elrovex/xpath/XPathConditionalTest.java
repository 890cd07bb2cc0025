package org.elrovex.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.junit.Test;

/** The XPath rules the form engine's binds rest on: precedence, paths, functions, errors. */
public class XPathConditionalTest {

	/** /data with name, age and two instances of item/qty */
	private static FormInstance instance() {
		TreeElement data = new TreeElement("data", 0);
		TreeElement name = new TreeElement("name", 0);
		name.setValue(new StringData("Ann"));
		data.addChild(name);
		TreeElement age = new TreeElement("age", 0);
		age.setValue(new LongData(30));
		data.addChild(age);
		for (int i = 0; i < 2; i++) {
			TreeElement item = new TreeElement("item", i);
			TreeElement qty = new TreeElement("qty", 0);
			qty.setValue(new LongData(5 + i));
			item.addChild(qty);
			data.addChild(item);
		}
		return new FormInstance(data);
	}

	private static Object eval(String xpath, FormInstance fi, String context) throws XPathSyntaxException {
		TreeReference ref = context == null ? TreeReference.rootRef()
				: XPathReference.getPathExpr(context).getReference();
		return new XPathConditional(xpath).evalRaw(fi, new EvaluationContext(new EvaluationContext(), ref));
	}

	private static String str(String xpath) throws XPathSyntaxException {
		return XPathFuncExpr.toString(eval(xpath, instance(), "/data"));
	}

	@Test
	public void operatorsBindByPrecedence() throws XPathSyntaxException {
		assertEquals("7", str("1 + 2 * 3"));
		assertEquals("9", str("(1 + 2) * 3"));
		assertEquals("1", str("7 mod 3"));
		assertEquals("512", str("2 ^ 3 ^ 2"));
		assertEquals("-1", str("-3 + 2"));
		assertEquals("true", str("1 < 2 and 3 > 4 or 2 = 2"));
		assertEquals("false", str("1 < 2 and (3 > 4 or 2 != 2)"));
	}

	@Test
	public void pathsReadTheInstance() throws XPathSyntaxException {
		assertEquals("Ann", str("/data/name"));
		assertEquals("31", str("age + 1"));
		assertEquals("6", str("/data/item[2]/qty"));
		assertEquals("2", str("count(/data/item)"));
		assertEquals("11", str("sum(item/qty)"));
		assertEquals("", str("/data/missing"));
		assertTrue(eval("/data/item/qty", instance(), null) instanceof Vector);
		assertEquals("6", str("/data/item[position() = 2]/qty"));
		assertEquals("6", str("/data/item[last()]/qty"));
		FormInstance fi = instance();
		TreeReference second = fi.getRoot().getChild("item", 1).getRef();
		assertEquals("2", XPathFuncExpr.toString(new XPathConditional("position()").evalRaw(fi,
				new EvaluationContext(new EvaluationContext(), second))));
		assertEquals("5", XPathFuncExpr.toString(eval("../item[1]/qty", instance(), "/data/name")));
		// inside a predicate, current() is still the expression's context
		assertEquals("6", XPathFuncExpr.toString(eval("../item[qty > current()/../age - 25]/qty", instance(), "/data/name")));
	}

	@Test
	public void functions() throws XPathSyntaxException {
		assertEquals("Ann is 30", str("concat(name, ' is ', age)"));
		assertEquals("old", str("if(age > 20, 'old', 'young')"));
		// a skip condition's if names the question to jump to
		assertEquals("/data/name", str("ifSkip(age > 20, /data/name, 'End Of Form')"));
		assertEquals("x", str("coalesce(/data/missing, 'x')"));
		assertEquals("{m}", str("if(isEmpty(/data/missing), '{m}', /data/missing, 'reset')"));
		assertEquals("true", str("selected('a b c', 'b')"));
		assertEquals("false", str("selected('a b c', 'd')"));
		assertEquals("3", str("string-length(name)"));
		assertEquals("3.14", str("round(3.14159, 2)"));
		assertEquals("nn", str("substring('Anne', 2, 2)"));
		assertEquals("true", str("regex(name, '^A[a-z]+$')"));
		assertEquals("true", str("not(false()) and true()"));
		assertEquals("4", str("number('4')"));
		assertTrue(eval("today()", instance(), null) instanceof java.util.Date);
	}

	@Test
	public void hoursShownAsHoursAndMinutesEqualTheSameNumber() throws XPathSyntaxException {
		FormInstance fi = instance();
		TreeElement hours = new TreeElement("hours", 0);
		hours.setBindAttribute("showAsHM", "true");
		hours.setValue(new BigDecimalData(new java.math.BigDecimal("1.5")));
		fi.getRoot().addChild(hours);
		assertEquals("true", XPathFuncExpr.toString(eval("/data/hours = '1.5'", fi, "/data")));
		assertEquals("true", XPathFuncExpr.toString(eval("/data/hours = '1:30'", fi, "/data")));
	}

	@Test
	public void anUnansweredQuestionCountsAsNothingInASumOrDifference() throws XPathSyntaxException {
		FormInstance fi = instance();
		fi.getRoot().addChild(new TreeElement("paid", 0));
		assertEquals("-30", XPathFuncExpr.toString(eval("/data/paid - /data/age", fi, "/data")));
		assertEquals("30", XPathFuncExpr.toString(eval("/data/age - /data/paid", fi, "/data")));
		assertEquals("30", XPathFuncExpr.toString(eval("/data/paid + /data/age", fi, "/data")));
	}

	@Test
	public void constraintJudgesTheCandidateAnswer() throws XPathSyntaxException {
		FormInstance fi = instance();
		// the question's reference may leave its steps unbound: "." is still the candidate
		EvaluationContext ec = new EvaluationContext(new EvaluationContext(),
				XPathReference.getPathExpr("/data/age").getReference());
		ec.isConstraint = true;
		ec.candidateValue = new LongData(10);
		XPathConditional c = new XPathConditional(". >= 18");
		assertFalse(c.eval(fi, ec));
		ec.candidateValue = new LongData(18);
		assertTrue(c.eval(fi, ec));
	}

	@Test
	public void triggersAreThePaths() throws XPathSyntaxException {
		Vector triggers = new XPathConditional("/data/age > 3 and ../name != ''").getTriggers();
		assertEquals(2, triggers.size());
		assertEquals(XPathReference.getPathExpr("/data/age").getReference(), triggers.elementAt(0));
	}

	@Test
	public void badTextIsASyntaxError() {
		String[] bad = { "1 +", "concat('a'", "'open", "/data/", "a ! b", "" };
		for (String x : bad) {
			try {
				new XPathConditional(x);
				fail("parsed: " + x);
			} catch (XPathSyntaxException expected) {
				// expected
			}
		}
	}
}
