package serialization;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.BooleanData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;

import payload.SerializedPayload;

/**
 * Writes a form instance as XForms instance XML: each node an element (its attributes kept), each
 * answer in its XForms text form; repeat templates are left out.
 */
public class FormSerializer {
    /** option: leave out the nodes that are not relevant */
    public static final int OMIT_NON_RELEVANT = 1;

    private final int options;

    public FormSerializer() {
        this(0);
    }

    /** With options != 0 the nodes that are not relevant are left out. */
    public FormSerializer(int options) {
        this.options = options;
    }

    public SerializedPayload createSerializedPayload(FormInstance instance) {
        return serialize(instance, instance.getRoot());
    }

    /** The instance XML of root (the instance's own root when null, or another tree of the same form). */
    public SerializedPayload serialize(FormInstance instance, TreeElement root) {
        StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8' ?>");
        writeElement(sb, root != null ? root : instance.getRoot(), true);
        try {
            return new SerializedPayload(sb.toString().getBytes("UTF-8"), "text/xml");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeElement(StringBuilder sb, TreeElement e, boolean isRoot) {
        if (e.getMult() == TreeReference.INDEX_TEMPLATE || (options != 0 && !e.isRelevant())) {
            return;
        }
        sb.append('<').append(e.getName());
        if (isRoot && e.namespace != null && e.namespace.length() > 0) {
            sb.append(" xmlns=\"").append(escape(e.namespace)).append('"');
        }
        for (int i = 0; i < e.getAttributeCount(); i++) {
            sb.append(' ').append(e.getAttributeName(i)).append("=\"").append(escape(e.getAttributeValue(i))).append('"');
        }
        String text = e.isLeaf() ? xmlText(e.getValue()) : null;
        if (e.isLeaf() && (text == null || text.length() == 0)) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (e.isLeaf()) {
            sb.append(escape(text));
        } else {
            for (int i = 0; i < e.getNumChildren(); i++) {
                writeElement(sb, e.getChildAt(i), false);
            }
        }
        sb.append("</").append(e.getName()).append('>');
    }

    /** An answer as XForms writes it (display text, except numbers and booleans). */
    static String xmlText(IAnswerData data) {
        if (data == null) {
            return null;
        } else if (data instanceof BigDecimalData) {
            Object v = data.getValue();
            return v == null ? null : ((BigDecimal) v).toPlainString();
        } else if (data instanceof BooleanData) {
            return ((Boolean) data.getValue()) ? "1" : "0";
        }
        return data.getDisplayText();
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}
