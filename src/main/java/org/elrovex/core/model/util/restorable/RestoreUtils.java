package org.elrovex.core.model.util.restorable;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xform.util.XFormAnswerDataParser;

/**
 * Turns stored text back into answers.
 */
public class RestoreUtils {
    /** Parses text of a data type into an answer, for the question at a reference. */
    public interface AnswerFactory {
        IAnswerData parseData(String text, int dataType, TreeReference ref, FormDef f);
    }

    /**
     * The XForms answer factory: XForms text forms; selections are attached to the choices of the
     * question bound to the reference, when the form has one.
     */
    public static AnswerFactory xfFact = new AnswerFactory() {
        @Override
        public IAnswerData parseData(String text, int dataType, TreeReference ref, FormDef f) {
            QuestionDef q = null;
            if (f != null && ref != null) {
                q = FormDef.findQuestionByRef(ref.genericize(), f);
            }
            return q != null ? XFormAnswerDataParser.getAnswerData(text, dataType, q)
                    : XFormAnswerDataParser.getAnswerData(text, dataType);
        }
    };
}
