package com.obrovik.usdk.io.queue;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/** A request held in the delay queue until realDelay ms after lastTime. */
public class Task implements Delayed {
    private final long realDelay;
    private final long lastTime;
    private final RequestTask requestTask;

    public Task(long realDelay, long lastTime, RequestTask requestTask) {
        this.realDelay = realDelay;
        this.lastTime = lastTime;
        this.requestTask = requestTask;
    }

    public RequestTask getRequestTask() {
        return requestTask;
    }

    /** When the task is due, in ms since the epoch. */
    public long getRealTime() {
        return lastTime + realDelay;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        return unit.convert(getRealTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
    }
}
