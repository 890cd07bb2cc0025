package app.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import tasks.TaskHolder;

/**
 * Stand-in for Play Core's connection to the Play Store's integrity service (Play Core client
 * internals, not served): the calls waiting on it (pendingRequests, under lock), how many were
 * made, and the thread the calls run on.
 */
public class IntegrityManager {
    public final Object lock = new Object();
    public final List<TaskHolder> pendingRequests = new ArrayList<>();
    public final AtomicInteger connectionCount = new AtomicInteger();
    public final Logger logger = new Logger("IntegrityService");
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void submitTask(IntegrityManager manager, QuestionWidget2 action) {
        manager.handler.post(action);
    }

    public static final class Logger {
        private final String tag;

        public Logger(String tag) {
            this.tag = tag;
        }

        public void log(String format, Object... args) {
            Log.i(tag, String.format(format, args));
        }
    }
}
