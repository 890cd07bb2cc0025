/*
 * Base for a queue that runs RequestTasks one at a time on a single background thread started by
 * the constructor. put wraps each request in a Task holding its own delay and the running total
 * lastTime and places it in a DelayQueue; the worker takes tasks as they become available and
 * passes each to the subclass execute.
 */
package com.obrovik.usdk.io.queue;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class Queue {

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    protected DelayQueue<Task> delayQueue = new DelayQueue<>();
    private long lastTime = 0;

    public Queue() {
        executor.execute(queueTask);
    }

    public void clear() {
        delayQueue.clear();
        lastTime = 0;
    }

    public abstract void execute(RequestTask requestTask);

    public void put(RequestTask requestTask) {

        // Example: three puts with delay 500 give totals 500, 1000 and 1500; after a task runs,
        // the worker subtracts its getRealTime value from lastTime.
        long realDelay = requestTask.getDelay();
        lastTime += realDelay;

        Task task = new Task(realDelay, lastTime, requestTask);
        delayQueue.put(task);
    }

    public void remove(Task task) {
        delayQueue.remove(task);
    }

    private final Runnable queueTask = new Runnable() {
        @Override
        public void run() {

            try {

                while (true) {
                    Task task = delayQueue.take();

                    if (task != null) {
                        RequestTask requestTask = task.getRequestTask();
                        if (requestTask != null) {
                            try {
                                execute(requestTask);
                            } catch (RuntimeException e) {
                                // A RuntimeException from execute is printed and the loop moves on
                                // to the next task.
                                e.printStackTrace();
                            }
                            lastTime = lastTime - task.getRealTime();
                        }
                    }
                }
            } catch (Exception e) {
                // An exception from take, such as the interrupt at shutdown, ends the loop, and
                // after that no later task runs.
                e.printStackTrace();
            }
        }
    };

    public void shutDown() {
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts the worker; setting executor to null makes later calls do
            // nothing, and nothing here restarts the worker.
            executor.shutdownNow();
            executor = null;
        }
    }

}
