/*
 * Thread factory that names each thread with the prefix followed by a bracketed sequence number.
 */
package app.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that assigns a numbered name to each created thread.
 */
public final class NumberedThreadFactory implements ThreadFactory {

    public final String namePrefix;
    public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    public final AtomicInteger counter = new AtomicInteger();

    public NumberedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override public final Thread newThread(Runnable r) {
        DispatchRunnable wrapper = new DispatchRunnable(r, 0);
        Thread t = defaultFactory.newThread(wrapper);
        // Numbering starts at 0. Because the counter is atomic, concurrent calls still get
        // distinct numbers. For example, the prefix "io" yields io[0], then io[1].
        int num = counter.getAndIncrement();
        t.setName(namePrefix + "[" + num + "]");
        return t;
    }
}
