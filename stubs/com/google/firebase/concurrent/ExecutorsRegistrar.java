/*
 * Stand-in for firebase-common's executors registrar (not served): Firebase's three shared
 * executors, each made on first use.
 */
package com.google.firebase.concurrent;

import com.google.firebase.components.Lazy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorsRegistrar {
    public static final Lazy<ExecutorService> a_2 = new Lazy<>(Executors::newCachedThreadPool);
    public static final Lazy<ExecutorService> b = new Lazy<>(Executors::newCachedThreadPool);
    public static final Lazy<ExecutorService> c = new Lazy<>(Executors::newCachedThreadPool);

    private ExecutorsRegistrar() {
    }
}
