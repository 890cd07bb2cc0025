package org.elrovex.xform.util;

import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.IAnswerData;

import app.context.MiscUtils;

/**
 * Turns an answer's text into the answer type of a question's data type (MiscUtils holds the
 * conversion). No text, or text that the type cannot read, gives null.
 */
public class XFormAnswerDataParser {

	public static IAnswerData getAnswerData(String text, int dataType) {
		return getAnswerData(text, dataType, null);
	}

	/** q, when given, limits select answers to its choices */
	public static IAnswerData getAnswerData(String text, int dataType, QuestionDef q) {
		if (text == null) {
			return null;
		}
		return MiscUtils.INSTANCE.createAnswerData(text, dataType, q);
	}
}
