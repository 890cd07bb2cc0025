/*
 * Hands strings from a blocking queue to a ProcessorListener on worker threads. addQueue feeds the
 * unbounded queue; each submit starts another run loop on a 20-thread pool, and every loop takes
 * from the same queue, so after several submits items may be delivered concurrently and out of
 * order.
 */
package com.obrovik.usdk.io.packet;

import android.util.Log;

import com.obrovik.usdk.io.listener.ProcessorListener;
import com.obrovik.usdk.util.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class ThreadDataProcessor implements Runnable {
    private final String TAG = ThreadDataProcessor.class.getSimpleName();
    private final LinkedBlockingQueue<String> dataQueue = new LinkedBlockingQueue<>();
    private ProcessorListener mProcessorListener;
    private ExecutorService executorService;

    public ThreadDataProcessor() {
        executorService = Executors.newFixedThreadPool(20);
    }

    public void addQueue(String content) {
        try {
            dataQueue.add(content);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Queue.add()    Exception : " + e.getMessage());
        }
    }

    @Override
    public void run() {

        while (true) {
            try {
                String data = dataQueue.take();
                // The listener is read once into a local so the null check and the call see the
                // same object; items taken while no listener is set are logged and lost.
                ProcessorListener listener = mProcessorListener;
                if (listener != null) {
                    listener.takeReceive(data);
                } else {
                    LogUtils.e(TAG, " ================   mProcessorListener == null   ========================");
                }
            } catch (Exception e) {
                // Any exception, including an InterruptedException from take, is caught here, so
                // the loop never ends.
                e.printStackTrace();

            }
        }
    }

    public void setProcessorListener(ProcessorListener processorListener) {
        mProcessorListener = processorListener;
    }

    public void submit() {

        executorService.submit(this);
    }
}
