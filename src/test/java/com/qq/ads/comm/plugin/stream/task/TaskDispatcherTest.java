/*
 * Tests the TaskDispatcher returned by getInstance on three points: cancelling pending work by
 * tag, restarting a cancelled task, and delivering events to subscribers. Tasks built by tagged
 * push their results into a blocking queue. Main-thread work runs only when the test advances the
 * Robolectric main looper, and IO-thread results are awaited with a timed poll.
 */
package com.qq.ads.comm.plugin.stream.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qq.ads.comm.plugin.stream.task.TaskEvents.Event;
import com.qq.ads.comm.plugin.stream.task.TaskEvents.ProgressEvent;
import com.qq.ads.comm.plugin.stream.task.TaskEvents.StatusEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherTest {
    private final TaskDispatcher dispatcher = TaskDispatcher.getInstance();
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    private Task<String, String> tagged(String tag, int threadType) {
        // The result is the tag, a colon and the input, so a delayed run, which gets null input,
        // yields for example "b:null".
        return new Task<String, String>(s -> tag + ":" + s)
                .setTag(tag)
                .setThreadType(threadType)
                .setResultListener(r -> {
                    got.add(r);
                    return null;
                });
    }

    @Test
    public void cancelByTagStopsPendingTasksOfThatTagOnly() throws Exception {
        tagged("a", Task.IO_THREAD).withDelay(200);
        // This task is scheduled twice under tag "a". The test expects one cancelByTag to drop
        // both runs and leave no recorded exception.
        Task<String, String> twice = tagged("a", Task.MAIN_THREAD).withDelay(50).withDelay(80);
        tagged("b", Task.IO_THREAD).withDelay(300);
        dispatcher.cancelByTag("a");
        // Advancing the looper one second would fire the 50 and 80 ms main-thread runs if they
        // were still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("b:null", got.poll(5, TimeUnit.SECONDS));
        // Only the "b" result may arrive, since both "a" tasks were cancelled.
        assertTrue(got.isEmpty());
        assertNull(twice.exception);
    }

    @Test
    public void cancelledMainThreadTaskRunsWhenStartedAgain() {
        Task<String, String> task = tagged("m", Task.MAIN_THREAD).withDelay(1000);
        dispatcher.cancelByTag("m");
        // A start after cancelByTag is expected to run again, giving "m:again".
        task.start("again");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("m:again", got.poll());
    }

    @Test
    public void eventsReachSubscribersOfTheirExactClassOnce() {
        List<Event> seen = new ArrayList<>();
        EventSubscriber subscriber = new EventSubscriber(dispatcher) {
            @Override
            public void onEvent(Event event) {
                seen.add(event);
            }
        };
        // Subscribing twice to the same class must still lead to one delivery per event.
        subscriber.subscribe(ProgressEvent.class).subscribe(ProgressEvent.class);
        ProgressEvent progress = new ProgressEvent(50, "half");
        dispatcher.notifyEvent(progress);
        // This anonymous subclass of ProgressEvent is not delivered, because matching is by exact
        // class.
        dispatcher.notifyEvent(new ProgressEvent(60, "subclass") {});
        dispatcher.notifyEvent(new StatusEvent(1, "other"));
        assertEquals(List.of(progress), seen);

        // After unsubscribeAll, the same event no longer reaches the subscriber, so the count
        // stays at 1.
        subscriber.unsubscribeAll();
        dispatcher.notifyEvent(progress);
        assertEquals(1, seen.size());
    }
}
