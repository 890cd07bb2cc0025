package org.elrovex.xpath.parser;

import java.math.BigDecimal;
import java.util.Vector;

import org.elrovex.xpath.expr.XPathArithExpr;
import org.elrovex.xpath.expr.XPathBoolExpr;
import org.elrovex.xpath.expr.XPathCmpExpr;
import org.elrovex.xpath.expr.XPathEqExpr;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathNumNegExpr;
import org.elrovex.xpath.expr.XPathNumericLiteral2;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.expr.XPathQName;
import org.elrovex.xpath.expr.XPathStep;
import org.elrovex.xpath.expr.XPathStringLiteral;

/**
 * Turns XPath text into an expression tree. Precedence, loosest first: or; and; = != (== too);
 * &lt; &gt; &lt;= &gt;=; + -; * div mod; unary -; ^ (right-associative); paths and primaries.
 * Location paths take the child, self (.), parent (..) and attribute (@) axes, with predicates.
 */
public class XPathParser {
	private static final int NUM = 0, STR = 1, NAME = 2, OP = 3;

	private static class Token {
		final int type;
		final String text;

		Token(int type, String text) {
			this.type = type;
			this.text = text;
		}
	}

	private final Vector tokens;
	private int pos;

	private XPathParser(Vector tokens) {
		this.tokens = tokens;
	}

	public static XPathExpression parse(String xpath) throws XPathSyntaxException {
		if (xpath == null) {
			throw new XPathSyntaxException("no expression");
		}
		XPathParser p = new XPathParser(tokenize(xpath));
		if (p.tokens.isEmpty()) {
			throw new XPathSyntaxException("empty expression");
		}
		XPathExpression e = p.parseOr();
		if (p.pos < p.tokens.size()) {
			throw new XPathSyntaxException("unexpected '" + p.peek().text + "' in: " + xpath);
		}
		return e;
	}

	private static Vector tokenize(String s) throws XPathSyntaxException {
		Vector v = new Vector();
		int i = 0;
		int n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				int start = i;
				while (i < n && Character.isDigit(s.charAt(i))) i++;
				if (i < n && s.charAt(i) == '.') {
					i++;
					while (i < n && Character.isDigit(s.charAt(i))) i++;
				}
				v.addElement(new Token(NUM, s.substring(start, i)));
			} else if (c == '\'' || c == '"') {
				int end = s.indexOf(c, i + 1);
				if (end < 0) {
					throw new XPathSyntaxException("unterminated string in: " + s);
				}
				v.addElement(new Token(STR, s.substring(i + 1, end)));
				i = end + 1;
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < n && isNameChar(s.charAt(i))) i++;
				// a prefixed name (jr:itext), but not an axis (child::a)
				if (i + 1 < n && s.charAt(i) == ':' && s.charAt(i + 1) != ':' && Character.isLetter(s.charAt(i + 1))) {
					i++;
					while (i < n && isNameChar(s.charAt(i))) i++;
				}
				v.addElement(new Token(NAME, s.substring(start, i)));
			} else {
				String two = i + 1 < n ? s.substring(i, i + 2) : "";
				if (two.equals("//") || two.equals("..") || two.equals("!=") || two.equals("<=")
						|| two.equals(">=") || two.equals("::")) {
					v.addElement(new Token(OP, two));
					i += 2;
				} else if (two.equals("==")) {
					v.addElement(new Token(OP, "="));
					i += 2;
				} else if ("()[],/.@|+-*=<>^$".indexOf(c) >= 0) {
					v.addElement(new Token(OP, String.valueOf(c)));
					i++;
				} else {
					throw new XPathSyntaxException("unexpected character '" + c + "' in: " + s);
				}
			}
		}
		return v;
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}

	private Token peek() {
		return pos < tokens.size() ? (Token) tokens.elementAt(pos) : null;
	}

	private Token peek(int ahead) {
		return pos + ahead < tokens.size() ? (Token) tokens.elementAt(pos + ahead) : null;
	}

	private boolean isOp(String op) {
		Token t = peek();
		return t != null && t.type == OP && t.text.equals(op);
	}

	/** an operator name (and, or, div, mod) where an operator is expected */
	private boolean isOpName(String name) {
		Token t = peek();
		return t != null && t.type == NAME && t.text.equals(name);
	}

	private Token next() throws XPathSyntaxException {
		Token t = peek();
		if (t == null) {
			throw new XPathSyntaxException("unexpected end of expression");
		}
		pos++;
		return t;
	}

	private void expect(String op) throws XPathSyntaxException {
		Token t = next();
		if (t.type != OP || !t.text.equals(op)) {
			throw new XPathSyntaxException("expected '" + op + "' but found '" + t.text + "'");
		}
	}

	private XPathExpression parseOr() throws XPathSyntaxException {
		XPathExpression e = parseAnd();
		while (isOpName("or")) {
			pos++;
			e = new XPathBoolExpr(XPathBoolExpr.OR, e, parseAnd());
		}
		return e;
	}

	private XPathExpression parseAnd() throws XPathSyntaxException {
		XPathExpression e = parseEquality();
		while (isOpName("and")) {
			pos++;
			e = new XPathBoolExpr(XPathBoolExpr.AND, e, parseEquality());
		}
		return e;
	}

	private XPathExpression parseEquality() throws XPathSyntaxException {
		XPathExpression e = parseRelational();
		while (isOp("=") || isOp("!=")) {
			boolean equal = next().text.equals("=");
			e = new XPathEqExpr(equal, e, parseRelational());
		}
		return e;
	}

	private XPathExpression parseRelational() throws XPathSyntaxException {
		XPathExpression e = parseAdditive();
		while (true) {
			int op;
			if (isOp("<")) op = XPathCmpExpr.LT;
			else if (isOp(">")) op = XPathCmpExpr.GT;
			else if (isOp("<=")) op = XPathCmpExpr.LTE;
			else if (isOp(">=")) op = XPathCmpExpr.GTE;
			else return e;
			pos++;
			e = new XPathCmpExpr(op, e, parseAdditive());
		}
	}

	private XPathExpression parseAdditive() throws XPathSyntaxException {
		XPathExpression e = parseMultiplicative();
		while (isOp("+") || isOp("-")) {
			int op = next().text.equals("+") ? XPathArithExpr.ADD : XPathArithExpr.SUBTRACT;
			e = new XPathArithExpr(op, e, parseMultiplicative());
		}
		return e;
	}

	private XPathExpression parseMultiplicative() throws XPathSyntaxException {
		XPathExpression e = parseUnary();
		while (true) {
			int op;
			if (isOp("*")) op = XPathArithExpr.MULTIPLY;
			else if (isOpName("div")) op = XPathArithExpr.DIVIDE;
			else if (isOpName("mod")) op = XPathArithExpr.MODULO;
			else return e;
			pos++;
			e = new XPathArithExpr(op, e, parseUnary());
		}
	}

	private XPathExpression parseUnary() throws XPathSyntaxException {
		if (isOp("-")) {
			pos++;
			return new XPathNumNegExpr(parseUnary());
		}
		XPathExpression base = parsePath();
		if (isOp("^")) {
			pos++;
			return new XPathArithExpr(XPathArithExpr.POW, base, parseUnary());
		}
		return base;
	}

	private XPathExpression parsePath() throws XPathSyntaxException {
		if (isOp("|")) {
			throw new XPathSyntaxException("unexpected '|'");
		}
		if (isOp("//")) {
			throw new XPathSyntaxException("'//' (descendant paths) is not supported");
		}
		if (isOp("/")) {
			pos++;
			Vector steps = new Vector();
			if (startsStep()) {
				parseSteps(steps);
			}
			return new XPathPathExpr(XPathPathExpr.INIT_CONTEXT_ROOT, toArray(steps));
		}
		if (startsStep()) {
			Vector steps = new Vector();
			parseSteps(steps);
			return new XPathPathExpr(XPathPathExpr.INIT_CONTEXT_RELATIVE, toArray(steps));
		}
		XPathExpression primary = parsePrimary();
		if (isOp("/")) {
			pos++;
			Vector steps = new Vector();
			parseSteps(steps);
			return new XPathPathExpr(primary, toArray(steps));
		}
		if (isOp("//") || isOp("[")) {
			throw new XPathSyntaxException("'" + peek().text + "' after an expression is not supported");
		}
		return primary;
	}

	private boolean startsStep() {
		Token t = peek();
		if (t == null) {
			return false;
		}
		if (t.type == OP) {
			return t.text.equals(".") || t.text.equals("..") || t.text.equals("@") || t.text.equals("*");
		}
		if (t.type == NAME) {
			Token after = peek(1);
			// a name followed by '(' is a function call
			return after == null || !(after.type == OP && after.text.equals("("));
		}
		return false;
	}

	private void parseSteps(Vector steps) throws XPathSyntaxException {
		steps.addElement(parseStep());
		while (isOp("/") || isOp("//")) {
			if (isOp("//")) {
				throw new XPathSyntaxException("'//' (descendant paths) is not supported");
			}
			pos++;
			steps.addElement(parseStep());
		}
	}

	private XPathStep parseStep() throws XPathSyntaxException {
		Token t = next();
		int axis = XPathStep.AXIS_CHILD;
		String name;
		if (t.type == OP && t.text.equals(".")) {
			return new XPathStep(XPathStep.AXIS_SELF, null, new XPathExpression[0]);
		} else if (t.type == OP && t.text.equals("..")) {
			return new XPathStep(XPathStep.AXIS_PARENT, null, new XPathExpression[0]);
		}
		if (t.type == OP && t.text.equals("@")) {
			axis = XPathStep.AXIS_ATTRIBUTE;
			t = next();
		} else if (t.type == NAME && isOp("::")) {
			pos++;
			if (t.text.equals("child")) axis = XPathStep.AXIS_CHILD;
			else if (t.text.equals("attribute")) axis = XPathStep.AXIS_ATTRIBUTE;
			else throw new XPathSyntaxException("axis '" + t.text + "' is not supported");
			t = next();
		}
		if (t.type == NAME || (t.type == OP && t.text.equals("*"))) {
			name = t.text;
		} else {
			throw new XPathSyntaxException("expected a name but found '" + t.text + "'");
		}
		Vector predicates = new Vector();
		while (isOp("[")) {
			pos++;
			predicates.addElement(parseOr());
			expect("]");
		}
		XPathExpression[] preds = new XPathExpression[predicates.size()];
		predicates.copyInto(preds);
		return new XPathStep(axis, name, preds);
	}

	private XPathExpression parsePrimary() throws XPathSyntaxException {
		Token t = next();
		if (t.type == NUM) {
			return new XPathNumericLiteral2(new BigDecimal(t.text));
		} else if (t.type == STR) {
			return new XPathStringLiteral(t.text);
		} else if (t.type == OP && t.text.equals("(")) {
			XPathExpression e = parseOr();
			expect(")");
			return e;
		} else if (t.type == NAME && isOp("(")) {
			pos++;
			Vector args = new Vector();
			if (!isOp(")")) {
				args.addElement(parseOr());
				while (isOp(",")) {
					pos++;
					args.addElement(parseOr());
				}
			}
			expect(")");
			XPathExpression[] a = new XPathExpression[args.size()];
			args.copyInto(a);
			return new XPathFuncExpr(new XPathQName(t.text), a);
		}
		throw new XPathSyntaxException("unexpected '" + t.text + "'");
	}

	private static XPathStep[] toArray(Vector steps) {
		XPathStep[] a = new XPathStep[steps.size()];
		steps.copyInto(a);
		return a;
	}
}
