package com.obrovik.usdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One background thread for short jobs (sounds); stopped with the SDK. */
public class ThreadPool {
    private static ThreadPool instance;
    private ExecutorService executor;

    public static synchronized ThreadPool getInstance() {
        if (instance == null) {
            instance = new ThreadPool();
        }
        return instance;
    }

    public synchronized void addTask(Runnable task) {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }

    public synchronized void stopThreadPool() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
