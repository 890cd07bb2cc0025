/*
 * Holds one piece of deferred work and its kind, and runs it on the thread that calls run(). For
 * kinds 0 and 1 the target simply runs. For any other kind, the lookup table of a LookupWidget is
 * timed with BenchmarkQueryTask at rising LIMIT values on a one-thread executor, with each run
 * bounded at 3000 ms. The largest LIMIT reached before the first failure is then logged.
 */
package org.raltalor.collect.android.widgets;

import android.util.Log;

import org.raltalor.collect.android.database.BenchmarkQueryTask;
import org.raltalor.collect.android.database.FileDbAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs deferred work chosen by kind. Kinds 0 and 1 run the target as a Runnable (the deferred
 * work of a LookupWidget or SelectOneWidget); any other value needs a LookupWidget. A mismatch
 * throws ClassCastException.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(). It is fixed at construction, so the target's type must match
     * it.
     */
    public final int kind;
    public final Object target;

    public ActionRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((Runnable) target).run();
                break;
            }
            case 1: {
                ((Runnable) target).run();
                break;
            }
            default: {
                // find the largest query LIMIT that still completes within 3000 ms
                LookupWidget lookupWidget = (LookupWidget) target;
                FileDbAdapter fileDbAdapter = new FileDbAdapter(lookupWidget.getContext());
                fileDbAdapter.openReadOnly();

                String table = lookupWidget.formPrompt.mTreeElement.getLookup().lookupTable;
                // Entries are tried in order, so the same two limits are measured twice. A limit
                // counts only if every earlier entry also passed.
                int[] limitList = new int[]{50, 500, 50, 500};
                // Stays 50 when the very first query fails or times out.
                int ret = 50;

                if (fileDbAdapter.isTableExists(table)) {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    int i = 0;

                    while (true) {
                        // Reached only after all four runs passed; the result is then the last
                        // entry, 500.
                        if (i >= 4) {
                            ret = limitList[limitList.length - 1];
                            break;
                        }
                        int limit = limitList[i];
                        BenchmarkQueryTask benchmarkQueryTask = new BenchmarkQueryTask(fileDbAdapter, table, limit);
                        try {
                            Future<Long> future = executor.submit(benchmarkQueryTask);
                            // Blocks this thread for at most 3000 ms. For example, LIMIT 50
                            // finishing in 120 ms sets ret to 50, and LIMIT 500 then timing out
                            // stops the loop with ret still 50.
                            long elapsed = future.get(3000, TimeUnit.MILLISECONDS);
                            Log.d("FileDbAdapter", "benchmarkLimit LIMIT " + limit + " → " + elapsed + " ms");
                            // A run that returns in time but reports more than 3000 ms also ends
                            // the loop.
                            if (elapsed <= 3000) {
                                ret = limit;
                                i++;
                                continue;
                            }
                        }
                        catch (TimeoutException e) {
                            Log.w("FileDbAdapter", "benchmarkLimit LIMIT " + limit + " timeout (> 3000 ms)");
                        }
                        catch (Exception e) {
                            Log.e("FileDbAdapter", "benchmarkLimit Error", e);
                        }
                        // A timeout, an error or an over-long run stops the search, and later
                        // limits are not tried.
                        break;
                    }
                    // Interrupts a query still running after a timeout and lets the worker thread
                    // end.
                    executor.shutdownNow();
                    Log.d("FileDbAdapter", "benchmarkLimit table:" + table+", ret:" + ret);
                }
                else {
                    android.device.StringHelpers.logInfo("benchmarkLimit not existed table:", table, "FileDbAdapter");
                }
                // Runs on both branches and releases the adapter opened above.
                fileDbAdapter.release();
            }
        }
    }
}
