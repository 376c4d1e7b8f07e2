/*
 * Lazily makes one daemon-thread scheduled executor under a lock and returns that same instance
 * from every later get.
 */
package com.google.firebase.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

/** Stand-in for Firebase's executors: one shared scheduled executor, made on first get. */
public final class ExecutorsRegistrar {
    private ExecutorsRegistrar() {}

    public static final Supplier<ScheduledExecutorService> a = new Supplier<ScheduledExecutorService>() {
        private ScheduledExecutorService executor;

        @Override
        public synchronized ScheduledExecutorService get() {
            if (executor == null) {
                executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "shared-scheduled");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            return executor;
        }
    };
}
