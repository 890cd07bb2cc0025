package org.elrovex.formmanager.view;

/**
 * The view of a question, registered with its prompt: told to refresh when the question's node
 * changes (the int holds the change flags).
 */
public interface IQuestionWidget {
    void refreshWidget(int changeFlags);
}
