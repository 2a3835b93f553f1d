/*
 * Provides one process-wide executor. Background Runnables go to a bounded thread pool, and
 * main-thread work is posted through a Handler on the main looper.
 */
package com.app.detail.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    /**
     * volatile lets the double-checked locking in getInstance hand a fully built instance to other
     * threads.
     */
    private static volatile TaskExecutor instance;
    private ThreadPoolExecutor executor;
    private HandlerThread workerThread;
    private Handler mainHandler;

    private TaskExecutor() {
        // Runs 2 threads until 50 tasks are waiting in the queue, then grows up to 10. Idle
        // threads above 2 end after 60 seconds.
        executor = new ThreadPoolExecutor(
                2,
                10,
                60,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(50));
        workerThread = new HandlerThread("DXThreadPool");
        workerThread.start();
        new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public synchronized void execute(Runnable r) {
        try {
            executor.execute(r);
        } catch (RejectedExecutionException rejected) {
            rejected.printStackTrace();
        }
    }

    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
