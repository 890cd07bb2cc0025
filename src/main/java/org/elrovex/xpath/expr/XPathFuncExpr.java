package org.elrovex.xpath.expr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.renvorio.doforms.android.utilities.LookupUtils;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.IFunctionHandler;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.xpath.parser.XPathParser;
import org.elrovex.xpath.parser.XPathSyntaxException;

import externalizable.DeserializationException;
import externalizable.ExternalizationContext;
import xpath.TypeMismatchException;

/**
 * A function call. The core functions are evaluated here; any other name goes to the function
 * handler registered under that name in the evaluation context. A call that neither knows gives
 * a NotApply, which the triggerables take as "leave the target as it is".
 */
public class XPathFuncExpr extends XPathExpression {
	public static final String FUNCTION_SUM = "sum";
	public static final String FUNCTION_COUNT = "count";
	/** keys of a lookup's filter table: the joined SQL condition, and the retrieved ("search") one */
	public static final String JOINED_CONDITION = "JOINED_CONDITION";
	public static final String RETRIEVED_CONDITION = "RETRIEVED_CONDITION";

	/** the result of a function that does not apply to its target */
	public static class NotApply {
		@Override
		public String toString() {
			return "";
		}
	}

	public XPathQName id;
	public XPathExpression[] args;

	/* For externalization */
	public XPathFuncExpr() { }

	public XPathFuncExpr(XPathQName id, XPathExpression[] args) {
		this.id = id;
		this.args = args;
	}

	@Override
	public XPathExpression[] getSubExpressions() {
		return args;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XPathFuncExpr && id.equals(((XPathFuncExpr) o).id)
				&& sameExpressions(args, ((XPathFuncExpr) o).args);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{func-expr:").append(id).append(",{");
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(args[i]);
		}
		return sb.append("}}").toString();
	}

	public void printParseTree() {
		System.out.println(toString());
	}

	public void readExternal(DataInputStream in, ExternalizationContext ec) throws IOException, DeserializationException {
		id = new XPathQName(in.readUTF());
		args = readExpressions(in, ec);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		out.writeUTF(id.toString());
		writeExpressions(out, args);
	}

	@Override
	public Object eval(FormInstance model, EvaluationContext evalContext) {
		String name = id.toString();
		Hashtable handlers = evalContext == null ? null : evalContext.getFunctionHandlers();
		if (handlers != null && handlers.containsKey(name)) {
			return evalHandler((IFunctionHandler) handlers.get(name), model, evalContext);
		}

		// functions whose arguments are evaluated lazily or as node-sets
		// the form loader writes if(isEmpty(x), '{x}', x, 'reset'): what follows the third
		// argument does not change the choice
		if (name.equals("if") && args.length >= 3) {
			boolean cond = toBoolean(args[0].eval(model, evalContext)).booleanValue();
			return args[cond ? 1 : 2].eval(model, evalContext);
		} else if (name.equals("ifSkip") && args.length == 3) {
			// a skip condition's if: the branch taken names where to jump, so a path gives its
			// own text (e.g. "/data/q5"), not the value of its node
			boolean cond = toBoolean(args[0].eval(model, evalContext)).booleanValue();
			XPathExpression branch = args[cond ? 1 : 2];
			if (branch instanceof XPathPathExpr && ((XPathPathExpr) branch).init_context != XPathPathExpr.INIT_CONTEXT_EXPR) {
				return ((XPathPathExpr) branch).getReference().toString(false);
			}
			return branch.eval(model, evalContext);
		} else if (name.equals("coalesce")) {
			for (int i = 0; i < args.length; i++) {
				Object val = args[i].eval(model, evalContext);
				if (!toString(val).equals("")) {
					return val;
				}
			}
			return "";
		} else if (name.equals(FUNCTION_COUNT) && args.length == 1) {
			return new Double(nodeset(args[0], model, evalContext).size());
		} else if (name.equals(FUNCTION_SUM) && args.length == 1) {
			return sum(values(args[0], model, evalContext));
		} else if ((name.equals("min") || name.equals("max")) && args.length > 0) {
			Vector vals = args.length == 1 ? values(args[0], model, evalContext) : evalArgs(model, evalContext);
			return minMax(vals, name.equals("max"));
		} else if (name.equals("current") && args.length == 0) {
			// the node the whole expression is evaluated for, also inside a predicate
			return XPathPathExpr.getRefValue(model, XPathPathExpr.currentRef(evalContext));
		} else if (name.equals("last") && args.length == 0) {
			return new Double(evalContext instanceof XPathPathExpr.PredicateContext
					? ((XPathPathExpr.PredicateContext) evalContext).size : 1);
		} else if (name.equals("position") && args.length == 0) {
			if (evalContext instanceof XPathPathExpr.PredicateContext) {
				return new Double(((XPathPathExpr.PredicateContext) evalContext).position);
			}
			// outside a predicate: the context node's place among its repeat instances
			TreeReference ref = evalContext == null ? null : evalContext.getContextRef();
			return new Double(ref == null || ref.size() == 0 ? 1 : ref.getMultiplicity(ref.size() - 1) + 1);
		}

		Object[] a = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			a[i] = args[i].eval(model, evalContext);
		}
		int n = a.length;
		if (name.equals("true") && n == 0) {
			return Boolean.TRUE;
		} else if (name.equals("false") && n == 0) {
			return Boolean.FALSE;
		} else if (name.equals("boolean") && n == 1) {
			return toBoolean(a[0]);
		} else if (name.equals("not") && n == 1) {
			return Boolean.valueOf(!toBoolean(a[0]).booleanValue());
		} else if (name.equals("number") && n == 1) {
			return toNumeric(a[0]);
		} else if (name.equals("int") && n == 1) {
			return toInt(a[0]);
		} else if (name.equals("string") && n == 1) {
			return toString(a[0]);
		} else if (name.equals("date") && n == 1) {
			return toDate(a[0]);
		} else if (name.equals("year") && n == 1) {
			Object d = toDate(a[0]);
			if (!(d instanceof Date)) {
				return "";
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) d);
			return new Double(cal.get(Calendar.YEAR));
		} else if (name.equals("boolean-from-string") && n == 1) {
			String s = toString(a[0]);
			return Boolean.valueOf(s.equals("true") || s.equals("1"));
		} else if (name.equals("concat")) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < n; i++) {
				sb.append(toText(a[i], model));
			}
			return sb.toString();
		} else if (name.equals("join") && n >= 1) {
			StringBuilder sb = new StringBuilder();
			String sep = toString(a[0]);
			Vector parts = new Vector();
			for (int i = 1; i < n; i++) {
				if (a[i] instanceof Vector) {
					Vector v = values(args[i], model, evalContext);
					for (int j = 0; j < v.size(); j++) {
						parts.addElement(toString(v.elementAt(j)));
					}
				} else {
					parts.addElement(toString(a[i]));
				}
			}
			for (int i = 0; i < parts.size(); i++) {
				sb.append(i > 0 ? sep : "").append(parts.elementAt(i));
			}
			return sb.toString();
		} else if (name.equals("isEmpty") && n == 1) {
			return Boolean.valueOf(a[0] instanceof Vector ? ((Vector) a[0]).isEmpty() : toString(a[0]).trim().length() == 0);
		} else if (name.equals("string-length") && n == 1) {
			return new Double(toString(a[0]).length());
		} else if (name.equals("normalize-space") && n == 1) {
			return toString(a[0]).trim().replaceAll("\\s+", " ");
		} else if (name.equals("contains") && n == 2) {
			return Boolean.valueOf(toString(a[0]).contains(toString(a[1])));
		} else if (name.equals("starts-with") && n == 2) {
			return Boolean.valueOf(toString(a[0]).startsWith(toString(a[1])));
		} else if (name.equals("ends-with") && n == 2) {
			return Boolean.valueOf(toString(a[0]).endsWith(toString(a[1])));
		} else if (name.equals("upper-case") && n == 1) {
			return toString(a[0]).toUpperCase();
		} else if (name.equals("lower-case") && n == 1) {
			return toString(a[0]).toLowerCase();
		} else if (name.equals("translate") && n == 3) {
			return translate(toString(a[0]), toString(a[1]), toString(a[2]));
		} else if (name.equals("substr") && (n == 2 || n == 3)) {
			// 0-based start, end exclusive
			String s = toString(a[0]);
			int start = clamp(toNumeric(a[1]).intValue(), s.length());
			int end = n == 3 ? clamp(toNumeric(a[2]).intValue(), s.length()) : s.length();
			return start < end ? s.substring(start, end) : "";
		} else if (name.equals("substring") && (n == 2 || n == 3)) {
			// XPath 1.0: 1-based start, optional length, both rounded
			String s = toString(a[0]);
			double start = Math.round(toNumeric(a[1]).doubleValue());
			double end = n == 3 ? start + Math.round(toNumeric(a[2]).doubleValue()) : Double.POSITIVE_INFINITY;
			if (Double.isNaN(start) || Double.isNaN(end)) {
				return "";
			}
			int from = (int) Math.max(start - 1, 0);
			int to = (int) Math.min(end - 1, s.length());
			return from < to ? s.substring(from, to) : "";
		} else if (name.equals("selected") && n == 2) {
			return Boolean.valueOf(selectedValues(a[0]).contains(toString(a[1]).trim()));
		} else if (name.equals("count-selected") && n == 1) {
			return new Double(selectedValues(a[0]).size());
		} else if (name.equals("selected-at") && n == 2) {
			Vector sel = selectedValues(a[0]);
			int i = toNumeric(a[1]).intValue();
			return i >= 0 && i < sel.size() ? (String) sel.elementAt(i) : "";
		} else if (name.equals("round") && (n == 1 || n == 2)) {
			return round(toNumeric(a[0]), n == 2 ? toNumeric(a[1]).intValue() : 0);
		} else if (name.equals("floor") && n == 1) {
			return new Double(Math.floor(toNumeric(a[0]).doubleValue()));
		} else if (name.equals("ceiling") && n == 1) {
			return new Double(Math.ceil(toNumeric(a[0]).doubleValue()));
		} else if (name.equals("abs") && n == 1) {
			return new Double(Math.abs(toNumeric(a[0]).doubleValue()));
		} else if (name.equals("pow") && n == 2) {
			return new Double(Math.pow(toNumeric(a[0]).doubleValue(), toNumeric(a[1]).doubleValue()));
		} else if (name.equals("sqrt") && n == 1) {
			return new Double(Math.sqrt(toNumeric(a[0]).doubleValue()));
		} else if (name.equals("today") && n == 0) {
			return roundToDay(new Date());
		} else if (name.equals("now") && n == 0) {
			return new DateTime(System.currentTimeMillis());
		} else if (name.equals("format-date") && n == 2) {
			Object d = toDate(a[0]);
			return d instanceof Date ? formatDate((Date) d, toString(a[1])) : "";
		} else if (name.equals("isRowNotEmpty")) {
			// true when one of the given rows' nodes holds text (Triggerable then checks which
			// rows changed)
			for (int i = 0; i < n; i++) {
				Vector v = values(args[i], model, evalContext);
				for (int j = 0; j < v.size(); j++) {
					if (toString(v.elementAt(j)).trim().length() > 0) {
						return Boolean.TRUE;
					}
				}
			}
			return Boolean.FALSE;
		} else if (name.equals("autoStamp") && n == 1) {
			// the trigger's value (its nodes when it names several): Triggerable stamps, or runs the
			// question's action, when the trigger changed and holds a value
			return a[0] instanceof Vector ? a[0] : toString(a[0]);
		} else if (name.equals("receivedText") && n == 1) {
			// the text a node shows as its placeholder (Triggerable.setPlaceHolderName)
			return toText(a[0], model);
		} else if ((name.equals("MobileID") || name.equals("NickName") || name.equals("DeviceID")) && n == 0) {
			// the device's identity, as the form being filled holds it
			FormDef form = form(model);
			if (form == null) {
				return new NotApply();
			}
			String value = name.equals("MobileID") ? form.getMobileID()
					: name.equals("NickName") ? form.getMobileNickname() : form.getDeviceID();
			return value == null ? "" : value;
		} else if (name.equals("fillLUDestination") && n == 1 && args[0] instanceof XPathPathExpr) {
			// the values the lookup (or retrieve) question named fills into its destinations, from
			// the row of its lookup table that its answer picks, keyed by destination reference
			FormDef form = form(model);
			if (form == null) {
				return new NotApply();
			}
			TreeReference ref = evalContext.getContextRef();
			return LookupUtils.getDestinationValue(form.appContext, model.getRoot().getModel(model.getRoot()),
					((XPathPathExpr) args[0]).getReference().contextualize(ref), ref, toString(a[0]), "");
		} else if (name.equals("regex") && n == 2) {
			try {
				return Boolean.valueOf(Pattern.compile(toString(a[1])).matcher(toString(a[0])).find());
			} catch (PatternSyntaxException e) {
				throw new TypeMismatchException("bad regular expression: " + toString(a[1]));
			}
		}
		return new NotApply();
	}

	private Object evalHandler(IFunctionHandler handler, FormInstance model, EvaluationContext evalContext) {
		Object[] a = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			a[i] = args[i].eval(model, evalContext);
		}
		if (handler.rawArgs()) {
			return handler.eval(a);
		}
		Vector prototypes = handler.getPrototypes();
		for (int p = 0; prototypes != null && p < prototypes.size(); p++) {
			Class[] proto = (Class[]) prototypes.elementAt(p);
			if (proto.length != a.length) {
				continue;
			}
			Object[] typed = new Object[a.length];
			for (int i = 0; i < a.length; i++) {
				if (proto[i] == String.class) {
					typed[i] = toString(a[i]);
				} else if (proto[i] == Double.class) {
					typed[i] = toNumeric(a[i]);
				} else if (proto[i] == Boolean.class) {
					typed[i] = toBoolean(a[i]);
				} else if (proto[i] == Date.class) {
					typed[i] = toDate(a[i]);
				} else {
					typed[i] = a[i];
				}
			}
			return handler.eval(typed);
		}
		throw new TypeMismatchException("no prototype of " + handler.getName() + " takes " + a.length + " arguments");
	}

	/** the form whose instance model is, once a form entry model has been opened on it */
	private static FormDef form(FormInstance model) {
		if (model == null || model.getRoot() == null) {
			return null;
		}
		FormEntryModel entry = model.getRoot().getModel(model.getRoot());
		return entry == null ? null : entry.formDef;
	}

	/** the references selected by a node-set argument (a single value counts as one node unless empty) */
	private static Vector nodeset(XPathExpression arg, FormInstance model, EvaluationContext evalContext) {
		if (arg instanceof XPathPathExpr) {
			return ((XPathPathExpr) arg).evalNodeset(model, evalContext);
		}
		Object val = arg.eval(model, evalContext);
		if (val instanceof Vector) {
			return (Vector) val;
		}
		Vector v = new Vector();
		if (!toString(val).equals("")) {
			v.addElement(val);
		}
		return v;
	}

	/** the values of a node-set argument's nodes */
	private static Vector values(XPathExpression arg, FormInstance model, EvaluationContext evalContext) {
		Vector nodes = nodeset(arg, model, evalContext);
		Vector vals = new Vector();
		for (int i = 0; i < nodes.size(); i++) {
			Object node = nodes.elementAt(i);
			vals.addElement(node instanceof TreeReference ? XPathPathExpr.getRefValue(model, (TreeReference) node) : node);
		}
		return vals;
	}

	private Vector evalArgs(FormInstance model, EvaluationContext evalContext) {
		Vector v = new Vector();
		for (int i = 0; i < args.length; i++) {
			v.addElement(args[i].eval(model, evalContext));
		}
		return v;
	}

	/** empty values are left out of a sum */
	private static Double sum(Vector vals) {
		double total = 0;
		for (int i = 0; i < vals.size(); i++) {
			if (!toString(vals.elementAt(i)).equals("")) {
				total += toNumeric(vals.elementAt(i)).doubleValue();
			}
		}
		return new Double(total);
	}

	private static Double minMax(Vector vals, boolean max) {
		double result = Double.NaN;
		for (int i = 0; i < vals.size(); i++) {
			if (toString(vals.elementAt(i)).equals("")) {
				continue;
			}
			double d = toNumeric(vals.elementAt(i)).doubleValue();
			if (Double.isNaN(d)) {
				return new Double(Double.NaN);
			}
			if (Double.isNaN(result) || (max ? d > result : d < result)) {
				result = d;
			}
		}
		return new Double(result);
	}

	private static Object toText(Object val, FormInstance model) {
		if (val instanceof Vector) {
			StringBuilder sb = new StringBuilder();
			Vector v = (Vector) val;
			for (int i = 0; i < v.size(); i++) {
				Object o = v.elementAt(i);
				sb.append(toString(o instanceof TreeReference ? XPathPathExpr.getRefValue(model, (TreeReference) o) : o));
			}
			return sb.toString();
		}
		return toString(val);
	}

	private static int clamp(int i, int len) {
		return Math.max(0, Math.min(i, len));
	}

	private static String translate(String s, String from, String to) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int k = from.indexOf(c);
			if (k < 0) {
				sb.append(c);
			} else if (k < to.length()) {
				sb.append(to.charAt(k));
			}
		}
		return sb.toString();
	}

	/** the space-separated values of a select-multi answer */
	private static Vector selectedValues(Object list) {
		Vector v = new Vector();
		String[] parts = toString(list).trim().split("\\s+");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				v.addElement(parts[i]);
			}
		}
		return v;
	}

	/** half away from zero, to the given number of decimal places */
	private static Double round(Double d, int digits) {
		if (d.isNaN() || d.isInfinite()) {
			return d;
		}
		return new Double(new BigDecimal(d.toString()).setScale(digits, RoundingMode.HALF_UP).doubleValue());
	}

	private static Date roundToDay(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** %Y %y %m %n %d %e %H %h %M %S %b %a, as XForms' format-date */
	private static String formatDate(Date d, String format) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (c != '%' || i + 1 == format.length()) {
				sb.append(c);
				continue;
			}
			char f = format.charAt(++i);
			switch (f) {
			case 'Y': sb.append(cal.get(Calendar.YEAR)); break;
			case 'y': sb.append(pad(cal.get(Calendar.YEAR) % 100)); break;
			case 'm': sb.append(pad(cal.get(Calendar.MONTH) + 1)); break;
			case 'n': sb.append(cal.get(Calendar.MONTH) + 1); break;
			case 'd': sb.append(pad(cal.get(Calendar.DAY_OF_MONTH))); break;
			case 'e': sb.append(cal.get(Calendar.DAY_OF_MONTH)); break;
			case 'H': sb.append(pad(cal.get(Calendar.HOUR_OF_DAY))); break;
			case 'h': sb.append(cal.get(Calendar.HOUR_OF_DAY)); break;
			case 'M': sb.append(pad(cal.get(Calendar.MINUTE))); break;
			case 'S': sb.append(pad(cal.get(Calendar.SECOND))); break;
			case 'b': sb.append(new SimpleDateFormat("MMM").format(d)); break;
			case 'a': sb.append(new SimpleDateFormat("EEE").format(d)); break;
			default: sb.append(f);
			}
		}
		return sb.toString();
	}

	private static String pad(int i) {
		return i < 10 ? "0" + i : String.valueOf(i);
	}

	/**
	 * Numbers: Boolean gives 1/0, a Number its value, a date its time in milliseconds, a string
	 * its parsed value; "" and anything unparsable give NaN.
	 */
	public static Double toNumeric(Object o) {
		if (o instanceof Boolean) {
			return new Double(((Boolean) o).booleanValue() ? 1 : 0);
		} else if (o instanceof Double) {
			return (Double) o;
		} else if (o instanceof Number) {
			return new Double(((Number) o).doubleValue());
		} else if (o instanceof Date) {
			return new Double(((Date) o).getTime());
		} else if (o instanceof IAnswerData) {
			return toNumeric(XPathPathExpr.unpackValue((IAnswerData) o));
		} else if (o instanceof String) {
			String s = ((String) o).trim();
			if (s.length() == 0 || !s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
				return new Double(Double.NaN);
			}
			try {
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
				return new Double(Double.NaN);
			}
		}
		return new Double(Double.NaN);
	}

	/** toNumeric with the fraction cut off (toward zero); NaN and infinities stay */
	public static Double toInt(Object o) {
		Double d = toNumeric(o);
		if (d.isNaN() || d.isInfinite()) {
			return d;
		}
		return new Double((double) (long) d.doubleValue());
	}

	public static Boolean toBoolean(Object o) {
		if (o instanceof Boolean) {
			return (Boolean) o;
		} else if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			return Boolean.valueOf(d != 0 && !Double.isNaN(d));
		} else if (o instanceof String) {
			return Boolean.valueOf(((String) o).length() > 0);
		} else if (o instanceof Vector) {
			return Boolean.valueOf(!((Vector) o).isEmpty());
		} else if (o instanceof NotApply || o == null) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Strings: a whole number prints without a fraction ("5", not "5.0"); a date prints as
	 * yyyy-MM-dd, a DateTime as yyyy-MM-ddTHH:mm:ss. A node-set or any other object cannot be
	 * made a string.
	 */
	public static String toString(Object o) {
		if (o == null || o instanceof NotApply) {
			return "";
		} else if (o instanceof String) {
			return (String) o;
		} else if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue() ? "true" : "false";
		} else if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (Double.isNaN(d)) {
				return "NaN";
			} else if (Double.isInfinite(d)) {
				return d > 0 ? "Infinity" : "-Infinity";
			} else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
			return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		} else if (o instanceof BigDecimal) {
			return ((BigDecimal) o).toPlainString();
		} else if (o instanceof Number) {
			return o.toString();
		} else if (o instanceof DateTime) {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) o);
		} else if (o instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) o);
		} else if (o instanceof IAnswerData) {
			return toString(XPathPathExpr.unpackValue((IAnswerData) o));
		}
		throw new TypeMismatchException("cannot convert " + o.getClass().getName() + " to a string");
	}

	/**
	 * Dates: a Date stays, a number counts days since 1970-01-01, a string is read as yyyy-MM-dd
	 * (with an optional THH:mm[:ss] time); "" stays "".
	 */
	public static Object toDate(Object o) {
		if (o instanceof Date) {
			return o;
		} else if (o instanceof Number) {
			double days = ((Number) o).doubleValue();
			if (Double.isNaN(days)) {
				return "";
			}
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(1970, Calendar.JANUARY, 1);
			cal.add(Calendar.DAY_OF_MONTH, (int) Math.floor(days));
			return cal.getTime();
		} else if (o instanceof String) {
			String s = ((String) o).trim();
			if (s.length() == 0) {
				return "";
			}
			String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd" };
			for (int i = 0; i < patterns.length; i++) {
				SimpleDateFormat f = new SimpleDateFormat(patterns[i]);
				f.setLenient(false);
				try {
					Date d = f.parse(s);
					return i < 2 ? new DateTime(d.getTime()) : d;
				} catch (ParseException e) {
					// try the next pattern
				}
			}
			throw new TypeMismatchException("not a date: " + s);
		}
		return toDate(toString(o));
	}

	/**
	 * src's time of day on target's day (today when target is null), seconds kept.
	 */
	public static Date replaceDate(Date src, Date target) {
		Calendar time = Calendar.getInstance();
		time.setTime(src);
		Calendar day = Calendar.getInstance();
		day.setTime(target == null ? new Date() : target);
		day.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		day.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		day.set(Calendar.SECOND, time.get(Calendar.SECOND));
		day.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));
		return new DateTime(day.getTimeInMillis());
	}

	/** true when the calculation is a call of year(): its result is a year number */
	public static boolean isYearNumberAsTextFunction(String calculatePath) {
		return isCallOf(calculatePath, "year");
	}

	/** true when the calculation formats a date as its year alone: format-date(x, '%Y') */
	public static boolean isYearNameFunction(String calculatePath) {
		if (!isCallOf(calculatePath, "format-date")) {
			return false;
		}
		try {
			XPathFuncExpr f = (XPathFuncExpr) XPathParser.parse(calculatePath);
			return f.args.length == 2 && f.args[1] instanceof XPathStringLiteral
					&& ((XPathStringLiteral) f.args[1]).s.equals("%Y");
		} catch (XPathSyntaxException e) {
			return false;
		}
	}

	private static boolean isCallOf(String xpath, String name) {
		if (xpath == null) {
			return false;
		}
		try {
			XPathExpression e = XPathParser.parse(xpath);
			return e instanceof XPathFuncExpr && ((XPathFuncExpr) e).id.toString().equals(name);
		} catch (XPathSyntaxException e) {
			return false;
		}
	}
}
