/*
 * Gives subclasses one way to move work off the main thread and back. A subclass overrides
 * doInBackground and, optionally, the hooks, then calls execute; status shows how far the task has
 * got.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work off the main thread. execute runs onPreExecute, then doInBackground on the one background
 * thread that all tasks share, in the order they were started, then onPostExecute with its result
 * on the main thread.
 */
public abstract class BackgroundTask {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * Static, so every task in the app queues behind all earlier ones. The tests' settle relies on
     * this order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public volatile TaskStatus status = TaskStatus.PENDING;

    public final void execute() {
        status = TaskStatus.RUNNING;
        onPreExecute();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            // If doInBackground throws, nothing is posted, onPostExecute never runs and status
            // stays RUNNING.
            final Object result = doInBackground();
            mainHandler.post(() -> {
                onPostExecute(result);
                // Set only after onPostExecute returns, so status still reads RUNNING during that
                // call.
                status = TaskStatus.FINISHED;
            });
        });
    }

    protected void onPreExecute() {
    }

    protected abstract Object doInBackground();

    protected void onPostExecute(Object result) {
    }

    protected void onCancelled() {
    }
}
