package org.elrovex.xform.parse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.ItemsetBinding;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.Condition;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.Recalculate;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XForm (XML) into a FormDef: the instance (with a template for each repeat), the binds
 * (type, relevant, required, readonly, constraint, calculate, preload; every bind attribute is
 * also kept on the node), the body's groups, repeats and controls (labels, hints, items and
 * itemsets) and the itext translations.
 */
public class XFormParser {
	private final FormDef form = new FormDef();
	private TreeElement root;
	/** instance leaves' default text, typed once the binds have given the types */
	private final Hashtable<TreeElement, String> defaults = new Hashtable<TreeElement, String>();
	private final Vector<TreeReference> repeats = new Vector<TreeReference>();
	private final Vector<Element> binds = new Vector<Element>();
	private Localizer localizer;

	/**
	 * The form in the stream, or null (the error is printed) when it is no XForm that can be read.
	 */
	public static FormDef parse(InputStream in) {
		try {
			return new XFormParser().parseDocument(readDocument(in));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A saved instance (XML) as a FormInstance whose leaves hold their text as StringData.
	 * restorableType is not used: the XML holds no type information.
	 */
	public static FormInstance restoreDataModel(byte[] data, Class restorableType) {
		try {
			Document doc = readDocument(new ByteArrayInputStream(data));
			XFormParser p = new XFormParser();
			TreeElement root = p.buildInstanceNode(doc.getDocumentElement(), 0);
			for (java.util.Map.Entry<TreeElement, String> e : p.defaults.entrySet()) {
				e.getKey().setValue(new StringData(e.getValue()));
			}
			return new FormInstance(root);
		} catch (Exception e) {
			throw new RuntimeException("cannot read the saved instance: " + e.getMessage(), e);
		}
	}

	private static Document readDocument(InputStream in) throws Exception {
		DocumentBuilderFactory f = noExternalEntities(DocumentBuilderFactory.newInstance());
		f.setNamespaceAware(true);
		DocumentBuilder b = f.newDocumentBuilder();
		return b.parse(in);
	}

	/** The factory, set to read no external entities or DTDs and to bound entity expansion. */
	public static DocumentBuilderFactory noExternalEntities(DocumentBuilderFactory f) {
		try {
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setXIncludeAware(false);
		} catch (ParserConfigurationException | UnsupportedOperationException e) {
			// Android's parser knows none of these features, and reads no external entities
		}
		return f;
	}

	private static String name(Node n) {
		String local = n.getLocalName();
		if (local != null) {
			return local;
		}
		String name = n.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static Vector<Element> children(Element e) {
		Vector<Element> v = new Vector<Element>();
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
				v.addElement((Element) list.item(i));
			}
		}
		return v;
	}

	private static Element child(Element e, String name) {
		for (Element c : children(e)) {
			if (name(c).equals(name)) {
				return c;
			}
		}
		return null;
	}

	/** an attribute by local name, whatever its prefix; null when absent */
	private static String attr(Element e, String name) {
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			if (name(a).equals(name) && !a.getNodeName().startsWith("xmlns")) {
				return a.getNodeValue();
			}
		}
		return null;
	}

	private static Element find(Element e, String name) {
		if (name(e).equals(name)) {
			return e;
		}
		for (Element c : children(e)) {
			Element found = find(c, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private FormDef parseDocument(Document doc) throws XPathSyntaxException {
		Element html = doc.getDocumentElement();
		Element model = find(html, "model");
		if (model == null) {
			throw new IllegalArgumentException("no <model> in the form");
		}
		Element head = child(html, "head");
		Element title = head == null ? null : child(head, "title");
		if (title != null) {
			form.setTitle(title.getTextContent().trim());
			form.setName(title.getTextContent().trim());
		}

		Element instance = null;
		for (Element c : children(model)) {
			String n = name(c);
			if (n.equals("instance") && (instance == null || (attr(instance, "id") != null && attr(c, "id") == null))) {
				// the main instance: the first one without an id
				instance = c;
			} else if (n.equals("bind")) {
				binds.addElement(c);
			} else if (n.equals("itext")) {
				parseItext(c);
			}
		}
		if (instance == null || children(instance).isEmpty()) {
			throw new IllegalArgumentException("no <instance> in the form");
		}
		Element dataElement = children(instance).elementAt(0);
		root = buildInstanceNode(dataElement, 0);

		Element body = find(html, "body");
		if (body != null) {
			parseControls(form, body, "/html/body", null);
		}

		// the nodes' binds and defaults first: a template made by copying an instance carries them
		for (Element bind : binds) {
			parseBind(bind, false);
		}
		setDefaults();
		makeRepeatTemplates();

		FormInstance fi = new FormInstance(root);
		String version = attr(dataElement, "version");
		if (version != null) {
			fi.formVersion = version;
		}
		fi.schema = dataElement.getNamespaceURI();
		fi.setName(form.getTitle());
		form.setInstance(fi);
		for (Element bind : binds) {
			parseBind(bind, true);
		}
		if (localizer != null) {
			form.setLocalizer(localizer);
		}
		form.finalizeTriggerables();
		return form;
	}

	// ---- instance

	/**
	 * The element as a TreeElement with multiplicity mult; its children are numbered among
	 * their same-named siblings. Attributes are kept; leaf text is kept in defaults.
	 */
	private TreeElement buildInstanceNode(Element e, int mult) {
		TreeElement node = new TreeElement(name(e), mult);
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (!a.getName().startsWith("xmlns")) {
				node.setAttribute(a.getNamespaceURI(), name(a), a.getValue());
			}
		}
		Vector<Element> kids = children(e);
		if (kids.isEmpty()) {
			String text = e.getTextContent();
			if (text != null && text.trim().length() > 0) {
				defaults.put(node, text.trim());
			}
		}
		Hashtable<String, Integer> counts = new Hashtable<String, Integer>();
		for (Element k : kids) {
			String n = name(k);
			int m = counts.containsKey(n) ? counts.get(n).intValue() : 0;
			counts.put(n, Integer.valueOf(m + 1));
			node.addChild(buildInstanceNode(k, m));
		}
		return node;
	}

	/** every node (templates included) whose generic reference is ref */
	private Vector<TreeElement> nodesAt(TreeReference ref) {
		Vector<TreeElement> found = new Vector<TreeElement>();
		collect(root, ref.genericize(), found);
		return found;
	}

	private static void collect(TreeElement node, TreeReference ref, Vector<TreeElement> found) {
		if (node.getRef().genericize().equals(ref)) {
			found.addElement(node);
			return;
		}
		for (int i = 0; i < node.getNumChildren(); i++) {
			collect(node.getChildAt(i), ref, found);
		}
	}

	/**
	 * Each repeat gets a template (multiplicity INDEX_TEMPLATE) under each parent: the instance
	 * node marked jr:template (which then is no instance), or a copy of the first instance. Outer
	 * repeats go first, so templates of inner repeats are made inside outer templates too.
	 */
	private void makeRepeatTemplates() {
		Vector<TreeReference> sorted = new Vector<TreeReference>(repeats);
		java.util.Collections.sort(sorted, (a, b) -> a.size() - b.size());
		for (TreeReference ref : sorted) {
			Vector<TreeElement> nodes = nodesAt(ref);
			Vector<TreeElement> parents = new Vector<TreeElement>();
			for (TreeElement n : nodes) {
				if (n.getParent() != null && !parents.contains(n.getParent())) {
					parents.addElement(n.getParent());
				}
			}
			for (TreeElement parent : parents) {
				Vector<TreeElement> instances = parent.getChildrenWithName(ref.getNameLast());
				TreeElement first = instances.elementAt(0);
				if (first.getMult() == TreeReference.INDEX_TEMPLATE) {
					continue;
				}
				TreeElement template;
				if (first.getAttributeValue(null, "template") != null) {
					template = first;
					// the marker is the form's, not data: it is not copied into instances
					template.setAttribute(null, "template", null);
					instances.removeElementAt(0);
				} else {
					template = first.deepCopy(true);
					parent.addChild(template);
				}
				template.setMult(TreeReference.INDEX_TEMPLATE);
				template.setRepeatable(true);
				for (int i = 0; i < instances.size(); i++) {
					instances.elementAt(i).setMult(i);
					instances.elementAt(i).setRepeatable(true);
				}
			}
		}
	}

	/** instance defaults become answers of the node's type */
	private void setDefaults() {
		for (java.util.Map.Entry<TreeElement, String> e : defaults.entrySet()) {
			TreeElement node = e.getKey();
			IAnswerData data = XFormAnswerDataParser.getAnswerData(e.getValue(), node.dataType,
					FormDef.findQuestionByRef(node.getRef(), form));
			node.setValue(data != null ? data : new StringData(e.getValue()));
		}
	}

	// ---- binds

	/** the XForms type names and the engine's data types; a number is taken as the code itself */
	public static int getDataType(String type) {
		if (type == null) {
			return Constants.DATATYPE_TEXT;
		}
		type = type.substring(type.indexOf(':') + 1);
		if (type.matches("\\d+")) {
			// the app's own kinds (table, page break, action ...) have codes but no XForms name
			return Integer.parseInt(type);
		}
		if (type.equals("string") || type.equals("text")) return Constants.DATATYPE_TEXT;
		if (type.equals("int") || type.equals("integer") || type.equals("long")) return Constants.DATATYPE_INTEGER;
		if (type.equals("decimal") || type.equals("double") || type.equals("float")) return Constants.DATATYPE_DECIMAL;
		if (type.equals("date")) return Constants.DATATYPE_DATE;
		if (type.equals("time")) return Constants.DATATYPE_TIME;
		if (type.equals("dateTime")) return Constants.DATATYPE_DATE_TIME;
		if (type.equals("select1") || type.equals("choice")) return Constants.DATATYPE_CHOICE;
		if (type.equals("select") || type.equals("choice-list")) return Constants.DATATYPE_CHOICE_LIST;
		if (type.equals("boolean")) return Constants.DATATYPE_BOOLEAN;
		if (type.equals("geopoint")) return Constants.DATATYPE_GEOPOINT;
		if (type.equals("barcode")) return Constants.DATATYPE_BARCODE;
		if (type.equals("binary")) return Constants.DATATYPE_BINARY;
		return Constants.DATATYPE_TEXT;
	}

	/** a bind's path: a relative one is taken from the instance's root element */
	private TreeReference absolute(String path) {
		return absolute(path, null);
	}

	/** path made absolute against context (the enclosing group's reference, else the root element) */
	private TreeReference absolute(String path, TreeReference context) {
		TreeReference ref = XPathReference.getPathExpr(path).getReference();
		if (!ref.isAbsolute()) {
			TreeReference base = context;
			if (base == null) {
				base = TreeReference.rootRef();
				base.add(root.getName(), TreeReference.INDEX_UNBOUND);
			}
			ref = ref.contextualize(base);
		}
		return ref.genericize();
	}

	/**
	 * A bind in two passes: first (triggerables false) what the nodes hold, before the repeat
	 * templates are copied; then, once the form has its instance, the conditions and calculations.
	 */
	private void parseBind(Element bind, boolean triggerables) throws XPathSyntaxException {
		String nodeset = attr(bind, "nodeset");
		if (nodeset == null) {
			nodeset = attr(bind, "ref");
		}
		if (nodeset == null) {
			throw new IllegalArgumentException("a <bind> without nodeset");
		}
		TreeReference ref = absolute(nodeset);
		Vector<TreeElement> nodes = nodesAt(ref);
		if (nodes.isEmpty()) {
			System.err.println("XFormParser: bind " + nodeset + " matches no instance node");
			return;
		}
		if (triggerables) {
			condition(attr(bind, "relevant"), ref, Condition.ACTION_SHOW, Condition.ACTION_HIDE);
			condition(attr(bind, "required"), ref, Condition.ACTION_REQUIRE, Condition.ACTION_DONT_REQUIRE);
			condition(attr(bind, "readonly"), ref, Condition.ACTION_DISABLE, Condition.ACTION_ENABLE);
			String calculate = attr(bind, "calculate");
			if (calculate != null) {
				addTriggerable(new Recalculate(new XPathConditional(calculate), ref, ref), ref);
			}
			return;
		}

		String type = attr(bind, "type");
		String constraint = attr(bind, "constraint");
		Constraint c = constraint == null ? null
				: new Constraint(new XPathConditional(constraint), attr(bind, "constraintMsg"));
		NamedNodeMap attrs = bind.getAttributes();
		for (TreeElement node : nodes) {
			if (type != null) {
				node.dataType = getDataType(type);
			}
			if (c != null) {
				node.setConstraint(c);
			}
			if (attr(bind, "preload") != null) {
				node.setPreloadHandler(attr(bind, "preload"));
				node.setPreloadParams(attr(bind, "preloadParams"));
			}
			for (int i = 0; i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				if (!a.getNodeName().startsWith("xmlns")) {
					node.setBindAttribute(name(a), a.getNodeValue());
				}
			}
		}

		fixedState(attr(bind, "relevant"), nodes, Condition.ACTION_SHOW, Condition.ACTION_HIDE);
		fixedState(attr(bind, "required"), nodes, Condition.ACTION_REQUIRE, Condition.ACTION_DONT_REQUIRE);
		fixedState(attr(bind, "readonly"), nodes, Condition.ACTION_DISABLE, Condition.ACTION_ENABLE);
	}

	private static boolean isFixed(String xpath) {
		String x = xpath.replaceAll("\\s", "");
		return x.equals("true()") || x.equals("false()");
	}

	/** true() and false() set the nodes' state once */
	private static void fixedState(String xpath, Vector<TreeElement> nodes, int trueAction, int falseAction) {
		if (xpath != null && isFixed(xpath)) {
			boolean value = xpath.replaceAll("\\s", "").equals("true()");
			for (TreeElement node : nodes) {
				applyAction(node, value ? trueAction : falseAction);
			}
		}
	}

	/** any other expression becomes a Condition */
	private void condition(String xpath, TreeReference ref, int trueAction, int falseAction) throws XPathSyntaxException {
		if (xpath != null && !isFixed(xpath)) {
			addTriggerable(new Condition(new XPathConditional(xpath), trueAction, falseAction, ref, ref), ref);
		}
	}

	private static void applyAction(TreeElement node, int action) {
		if (action == Condition.ACTION_SHOW || action == Condition.ACTION_HIDE) {
			node.setRelevant(action == Condition.ACTION_SHOW);
		} else if (action == Condition.ACTION_REQUIRE || action == Condition.ACTION_DONT_REQUIRE) {
			node.setRequired(action == Condition.ACTION_REQUIRE);
		} else {
			node.setEnabled(action == Condition.ACTION_ENABLE);
		}
	}

	/** a triggerable equal to one the form has already gets this target added to that one */
	private void addTriggerable(Triggerable t, TreeReference target) {
		Triggerable held = form.addTriggerable(t);
		held.addTarget(target);
	}

	// ---- body

	private void parseControls(IFormElement parent, Element e, String path, TreeReference context) throws XPathSyntaxException {
		for (Element c : children(e)) {
			String n = name(c);
			String childPath = path + "/" + n;
			if (n.equals("group") || n.equals("repeat")) {
				parent.addChild(parseGroup(c, childPath, context));
			} else if (controlType(n) >= 0) {
				parent.addChild(parseQuestion(c, controlType(n), context));
			}
		}
	}

	private static int controlType(String name) {
		if (name.equals("input")) return Constants.CONTROL_INPUT;
		if (name.equals("textarea")) return Constants.CONTROL_TEXTAREA;
		if (name.equals("select1")) return Constants.CONTROL_SELECT_ONE;
		if (name.equals("select")) return Constants.CONTROL_SELECT_MULTI;
		if (name.equals("trigger")) return Constants.CONTROL_TRIGGER;
		if (name.equals("upload")) return Constants.CONTROL_UPLOAD;
		return -1;
	}

	private GroupDef parseGroup(Element e, String path, TreeReference context) throws XPathSyntaxException {
		GroupDef g = new GroupDef();
		String ref = attr(e, name(e).equals("repeat") ? "nodeset" : "ref");
		if (ref == null) {
			ref = attr(e, "ref");
		}
		TreeReference groupRef = ref == null ? context : absolute(ref, context);
		if (ref != null) {
			g.setBind(new XPathReference(groupRef));
		}
		setLabel(g, child(e, "label"));
		copyAttributes(g, e);
		if (attr(e, "appearance") != null) {
			g.setAppearanceAttr(attr(e, "appearance"));
		}
		if (name(e).equals("repeat")) {
			g.setRepeat(true);
			repeats.addElement(groupRef);
			if (attr(e, "count") != null) {
				g.setCountReference(new XPathReference(absolute(attr(e, "count"), groupRef)));
			}
		}
		parseControls(g, e, path, groupRef);
		// <group ref="x"><repeat nodeset="x"> is one repeat: the group only labels it
		if (!g.getRepeat() && ref != null && g.getChildren().size() == 1 && g.getChild(0) instanceof GroupDef
				&& ((GroupDef) g.getChild(0)).getRepeat()
				&& groupRef.equals(((GroupDef) g.getChild(0)).getBind().getReference())) {
			GroupDef repeat = (GroupDef) g.getChild(0);
			if (repeat.getLabelInnerText() == null && repeat.getTextID() == null) {
				setLabel(repeat, child(e, "label"));
			}
			return repeat;
		}
		return g;
	}

	private QuestionDef parseQuestion(Element e, int controlType, TreeReference context) throws XPathSyntaxException {
		QuestionDef q = new QuestionDef();
		q.setControlType(controlType);
		String ref = attr(e, "ref");
		if (ref == null && attr(e, "bind") != null) {
			// bind="id" names a <bind> of the model
			for (Element b : binds) {
				if (attr(e, "bind").equals(attr(b, "id"))) {
					ref = attr(b, "nodeset");
				}
			}
		}
		if (ref == null) {
			throw new IllegalArgumentException("<" + name(e) + "> without ref");
		}
		TreeReference questionRef = absolute(ref, context);
		q.setBind(new XPathReference(questionRef));
		if (attr(e, "appearance") != null) {
			q.setAppearanceAttr(attr(e, "appearance"));
		}
		if (controlType == Constants.CONTROL_UPLOAD) {
			q.setControlType(uploadType(attr(e, "mediatype"), attr(e, "appearance")));
		}
		copyAttributes(q, e);
		setLabel(q, child(e, "label"));
		Element hint = child(e, "hint");
		if (hint != null) {
			String id = itextId(attr(hint, "ref"));
			if (id != null) {
				q.setHelpTextID(id);
			} else {
				q.setHelpText(labelText(hint));
			}
		}
		for (Element c : children(e)) {
			if (name(c).equals("item")) {
				Element label = child(c, "label");
				Element value = child(c, "value");
				String id = label == null ? null : itextId(attr(label, "ref"));
				String text = id != null ? id : label == null ? "" : labelText(label);
				q.addSelectChoice(new SelectChoice(text, value == null ? text : value.getTextContent().trim(), id != null));
			} else if (name(c).equals("itemset")) {
				q.setDynamicChoices(parseItemset(c, questionRef));
			}
		}
		return q;
	}

	/**
	 * The capture an upload asks for, by its mediatype: image 10 (a signature 15 and a drawing 14
	 * by their appearance), audio 12, video 13; anything else stays an upload.
	 */
	private static int uploadType(String mediatype, String appearance) {
		String type = mediatype == null ? "" : mediatype.toLowerCase();
		if (type.startsWith("image")) {
			if ("signature".equals(appearance)) {
				return 15;
			}
			return "draw".equals(appearance) ? 14 : Constants.CONTROL_IMAGE_CHOOSE;
		}
		if (type.startsWith("audio")) {
			return Constants.CONTROL_AUDIO_CAPTURE;
		}
		return type.startsWith("video") ? Constants.CONTROL_VIDEO_CAPTURE : Constants.CONTROL_UPLOAD;
	}

	private ItemsetBinding parseItemset(Element e, TreeReference questionRef) throws XPathSyntaxException {
		ItemsetBinding itemset = new ItemsetBinding();
		String nodeset = attr(e, "nodeset");
		XPathConditional nodesetExpr = new XPathConditional(nodeset);
		itemset.nodesetExpr = nodesetExpr;
		itemset.nodesetRef = XPathReference.getPathExpr(nodeset).getReference();
		itemset.contextRef = questionRef;
		Element label = child(e, "label");
		if (label != null) {
			String labelRef = attr(label, "ref");
			String id = itextId(labelRef);
			itemset.labelIsItext = id != null;
			String expr = id != null ? id : labelRef;
			itemset.labelRef = XPathReference.getPathExpr(expr).getReference();
			itemset.labelExpr = new XPathConditional(expr);
		}
		Element value = child(e, "value");
		if (value != null) {
			itemset.valueRef = XPathReference.getPathExpr(attr(value, "ref")).getReference();
			itemset.valueExpr = new XPathConditional(attr(value, "ref"));
		}
		Element copy = child(e, "copy");
		if (copy != null) {
			itemset.copyMode = true;
			itemset.copyRef = XPathReference.getPathExpr(attr(copy, "ref")).getReference();
		}
		itemset.setDestRef(questionRef);
		return itemset;
	}

	/** label text, or the text id of a jr:itext('id') reference */
	private void setLabel(IFormElement fe, Element label) throws XPathSyntaxException {
		if (label == null) {
			return;
		}
		String id = itextId(attr(label, "ref"));
		if (id != null) {
			fe.setTextID(id);
		} else if (fe instanceof QuestionDef) {
			((QuestionDef) fe).setLabelInnerText(labelText(label));
		} else if (fe instanceof GroupDef) {
			((GroupDef) fe).setLabelInnerText(labelText(label));
		}
	}

	/** the id in jr:itext('id'); null for anything else */
	private static String itextId(String ref) {
		if (ref == null) {
			return null;
		}
		String r = ref.trim();
		if (!r.startsWith("jr:itext(") || !r.endsWith(")")) {
			return null;
		}
		r = r.substring("jr:itext(".length(), r.length() - 1).trim();
		if (r.startsWith("'") || r.startsWith("\"")) {
			r = r.substring(1, r.length() - 1);
		}
		return r;
	}

	/**
	 * Text with each &lt;output value="x"/&gt; as ${n}, n the place of x among the form's output
	 * fragments (FormDef.fillTemplateString fills them in).
	 */
	private String labelText(Element e) throws XPathSyntaxException {
		StringBuilder sb = new StringBuilder();
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			} else if (n.getNodeType() == Node.ELEMENT_NODE && name(n).equals("output")) {
				String value = attr((Element) n, "value");
				if (value == null) {
					value = attr((Element) n, "ref");
				}
				sb.append("${").append(outputFragment(value)).append('}');
			} else if (n.getNodeType() == Node.ELEMENT_NODE) {
				sb.append(labelText((Element) n));
			}
		}
		return sb.toString().trim();
	}

	private int outputFragment(String xpath) throws XPathSyntaxException {
		Vector fragments = form.getOutputFragments();
		if (fragments == null) {
			fragments = new Vector();
			form.setOutputFragments(fragments);
		}
		XPathConditional expr = new XPathConditional(xpath);
		int i = fragments.indexOf(expr);
		if (i < 0) {
			fragments.addElement(expr);
			i = fragments.size() - 1;
		}
		return i;
	}

	/** the control's other attributes, for the getters of its form-design settings */
	private static void copyAttributes(IFormElement fe, Element e) {
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			if (a.getNodeName().startsWith("xmlns")) {
				continue;
			}
			if (fe instanceof QuestionDef) {
				((QuestionDef) fe).setControlAttribute(name(a), a.getNodeValue());
			} else if (fe instanceof GroupDef) {
				((GroupDef) fe).setControlAttribute(name(a), a.getNodeValue());
			}
		}
	}

	// ---- itext

	private void parseItext(Element itext) throws XPathSyntaxException {
		localizer = new Localizer();
		for (Element translation : children(itext)) {
			if (!name(translation).equals("translation")) {
				continue;
			}
			String lang = attr(translation, "lang");
			localizer.addAvailableLocale(lang);
			if (attr(translation, "default") != null) {
				localizer.setDefaultLocale(lang);
			}
			for (Element text : children(translation)) {
				String id = attr(text, "id");
				for (Element value : children(text)) {
					String form = attr(value, "form");
					String key = form == null ? id : id + ";" + form;
					localizer.setLocaleMapping(lang, key, labelText(value));
				}
			}
		}
	}
}
