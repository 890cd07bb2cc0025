package requests;

import app.service.QuestionWidget2;
import tasks.TaskHolder;

/** Stand-in for Play Core's base of the integrity token call (Play Core client internals, not served). */
public abstract class TokenRequestListener extends QuestionWidget2 {
    protected TokenRequestListener(TaskHolder taskHolder) {
        super(taskHolder);
    }
}
