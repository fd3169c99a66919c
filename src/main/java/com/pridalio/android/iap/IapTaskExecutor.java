/*
 * Queues IapTasks on one worker thread, so they run one at a time in the order submitted, and each
 * task's callback is invoked on that worker thread once its task finishes.
 */
package com.pridalio.android.iap;

import androidx.annotation.NonNull;

import com.pridalio.android.function.BiConsumer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a worker thread.
 */
public class IapTaskExecutor {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public <T> void execute(@NonNull final IapTask<T> task, @NonNull final BiConsumer<IapResult, T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.execute(callback);
            }
        });
    }
}
