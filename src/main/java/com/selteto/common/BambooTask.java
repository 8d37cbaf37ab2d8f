package com.selteto.common;

import com.selteto.common.util.log.SDKLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work off the main thread on one shared pool. Tasks may run in parallel and in any order;
 * a task that must touch the UI has to switch back itself, for example with runOnUiThread.
 */
public final class BambooTask {
    private static final String TAG = "BambooTask";

    /**
     * A cached pool creates threads on demand and reuses idle ones. The threads are daemons, so
     * pending work never keeps the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "BambooTask-" + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    });

    private BambooTask() {
    }

    /**
     * Queues the task and returns at once. A null task is ignored. An exception thrown by the task
     * is logged and does not reach the caller or other tasks.
     */
    public static void addATask(final Runnable task) {
        if (task == null) return;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Exception e) {
                    SDKLog.e(TAG, "task failed", e);
                }
            }
        });
    }
}
