package org.raltalor.collect.android.widgets;

/**
 * A widget shown in the form view that runs an action of its own when pressed.
 */
public interface IFormViewQuestionWidget {
	public void performAction();
}
