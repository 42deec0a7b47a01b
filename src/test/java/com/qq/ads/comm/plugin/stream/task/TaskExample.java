/*
 * Shows the library in use. A background chain turns "hello" into its length 5, then 50, then zips
 * 51 and 49 into "51 and 49". Next, a main-thread task squares 7 once the looper is idled. Last, a
 * subscriber prints a progress event.
 */
package com.qq.ads.comm.plugin.stream.task;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qq.ads.comm.plugin.stream.task.TaskEvents.Event;
import com.qq.ads.comm.plugin.stream.task.TaskEvents.ProgressEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A caller of the library, with Robolectric as its Android host:
 * mvn -q test -Dtest=TaskExample
 */
@RunWith(RobolectricTestRunner.class)
public class TaskExample {
    @Test
    public void run() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Task<String, Integer> length = new Task<>(String::length);
        length.then(n -> n * 10)
                .zipWith(n -> n + 1, n -> n - 1, (up, down) -> up + " and " + down)
                .setResultListener(text -> {
                    System.out.println("background: length of \"hello\" * 10, plus and minus one = " + text);
                    done.countDown();
                    return null;
                });
        length.start("hello");
        // The return value of await is ignored, so the run goes on after five seconds even if the
        // listener never fired.
        done.await(5, TimeUnit.SECONDS);

        new Task<Integer, Integer>(n -> n * n)
                .setThreadType(Task.MAIN_THREAD)
                .setResultListener(square -> {
                    System.out.println("main thread: 7 squared = " + square);
                    return null;
                })
                .start(7);
        // Under Robolectric the main-thread task runs only when the main looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();

        EventSubscriber subscriber = new EventSubscriber(TaskDispatcher.getInstance()) {
            @Override
            public void onEvent(Event event) {
                // The cast relies on this subscriber being registered for ProgressEvent.class
                // alone.
                ProgressEvent progress = (ProgressEvent) event;
                System.out.println("event: " + progress.text + " at " + progress.progress + "%");
            }
        }.subscribe(ProgressEvent.class);
        TaskDispatcher.getInstance().notifyEvent(new ProgressEvent(50, "halfway"));
        // Unsubscribing stops later events on this dispatcher from reaching this subscriber.
        subscriber.unsubscribeAll();
    }
}
