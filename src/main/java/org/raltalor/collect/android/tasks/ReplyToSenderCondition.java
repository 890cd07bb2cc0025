package org.raltalor.collect.android.tasks;

import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryModel;

/**
 * Stops the walk of a dispatched record at the phone-number questions when the record asks for
 * a reply to its sender (replyFlag "true"); checkReplytoSenderIsRefreshOnDispatch then puts the
 * sender's number there and locks the question. Without the flag the walk runs to the end.
 */
public final class ReplyToSenderCondition implements FormDef.IncrementCondition {
    public final FormLoaderTask controller;
    public final String replyFlag;
    public final FormEntryModel model;

    public ReplyToSenderCondition(FormLoaderTask controller, String replyFlag, FormEntryModel model) {
        this.controller = controller;
        this.replyFlag = replyFlag;
        this.model = model;
    }

    @Override
    public final boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef form) {
        if (!"true".equals(replyFlag)) {
            return false;
        }
        int last = elements.size() - 1;
        if (last < 0 || !(elements.elementAt(last) instanceof QuestionDef)) {
            return false;
        }
        TreeElement element = form.getInstance().resolveReference(form.getChildInstanceRef(elements, multiplicities));
        return element != null && element.isPhoneFormat();
    }
}
