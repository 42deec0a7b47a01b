/*
 * Scheduled thread pool that runs IO tasks for TaskDispatcher, which posts them through
 * scheduleDelayed in milliseconds. Its worker threads come from a factory whose threads lower
 * themselves to background priority as they start.
 */
package com.qq.ads.comm.plugin.stream.task;

import android.os.Process;

import androidx.annotation.NonNull;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TaskExecutor extends ScheduledThreadPoolExecutor {
    TaskExecutor() {
        // Core size 2 means at most two IO tasks run at once, since a scheduled pool does not grow
        // past its core size.
        super(2, new PriorityThreadFactory());
    }

    @NonNull
    ScheduledFuture<?> scheduleDelayed(@NonNull Runnable command, long delayMs) {
        return super.schedule(command, delayMs, TimeUnit.MILLISECONDS);
    }

    static class PriorityThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new PriorityThread(r);
        }
    }

    @Override
    @NonNull
    public ScheduledFuture<?> schedule(@NonNull Runnable command, long delay, TimeUnit unit) {
        return super.schedule(command, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return super.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    private static class PriorityThread extends Thread {
        PriorityThread(Runnable target) {
            super(target);
        }

        @Override
        public void run() {
            // Set inside the new thread because setThreadPriority applies to the calling thread;
            // super.run then runs the pool's worker loop.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }
}
