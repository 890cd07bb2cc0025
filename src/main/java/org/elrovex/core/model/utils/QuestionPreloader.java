package org.elrovex.core.model.utils;

import java.util.Date;
import java.util.UUID;

import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;

/**
 * Fills questions that carry a preload (jr:preload / jr:preloadParams) when the form opens, and
 * again when it is finished: "timestamp" with "start" / "end", "date" with "today", "uid".
 */
public class QuestionPreloader {
    public QuestionPreloader() {
    }

    /** The answer a question starts with, or null when the preload gives none at start. */
    public IAnswerData getQuestionPreload(String preloadHandler, String preloadParams) {
        if ("timestamp".equals(preloadHandler)) {
            return "start".equals(preloadParams) ? new DateTimeData(new Date()) : null;
        } else if ("date".equals(preloadHandler)) {
            return "today".equals(preloadParams) ? new DateData(DateUtils.roundDate(new Date())) : null;
        } else if ("uid".equals(preloadHandler)) {
            return new StringData(UUID.randomUUID().toString());
        }
        return null;
    }

    /**
     * Fills what a preload gives when the form is finished (the "end" timestamp); returns true if
     * the node changed.
     */
    public boolean questionPostProcess(TreeElement node, String preloadHandler, String preloadParams) {
        if ("timestamp".equals(preloadHandler) && "end".equals(preloadParams)) {
            node.setAnswer(new DateTimeData(new Date()));
            return true;
        }
        return false;
    }
}
