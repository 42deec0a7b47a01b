/*
 * Tests Task's behaviour: where work runs (IO off the main thread by default, MAIN_THREAD on the
 * main looper), delayed runs, conditions that gate successors, zipWith, error handling and
 * far-apart delays. Most results go into a blocking queue through collect or a listener. IO
 * results are read with next. Main-thread results appear only after the Robolectric main looper is
 * idled.
 */
package com.qq.ads.comm.plugin.stream.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
public class TaskTest {
    private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();

    /**
     * String.valueOf makes null become "null", so the assertions compare strings.
     */
    private <T> Function<T, Void> collect() {
        return value -> {
            got.add(String.valueOf(value));
            return null;
        };
    }

    private Object next() throws InterruptedException {
        // Returns null after five seconds instead of blocking forever when no result arrives.
        return got.poll(5, TimeUnit.SECONDS);
    }

    private static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Test
    public void ioTaskGivesEachStartItsResultOffTheMainThread() throws Exception {
        Task<Integer, Integer> task = new Task<Integer, Integer>(x -> x * 2)
                .setResultListener(r -> {
                    // If the listener ran on the main thread, "main" is added and the Integer
                    // assertions fail.
                    got.add(onMainThread() ? "main" : r);
                    return null;
                });
        task.start(1);
        assertEquals(2, next());
        task.start(5);
        assertEquals(10, next());
        // Status returns to READY asynchronously after the listener, so this polls for up to 100 ×
        // 10 ms before asserting.
        for (int i = 0; i < 100 && task.getStatus() != Task.TaskStatus.STATUS_READY; i++) {
            Thread.sleep(10);
        }
        assertEquals(Task.TaskStatus.STATUS_READY, task.getStatus());
    }

    @Test
    public void mainThreadTaskRunsOnTheMainLooper() {
        new Task<String, String>(s -> s + (onMainThread() ? "@main" : "@other"))
                .setThreadType(Task.MAIN_THREAD)
                .setResultListener(collect())
                .start("x");
        // Nothing has run yet, because main-thread work waits for the looper to be idled.
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("x@main"), new ArrayList<>(got));
    }

    @Test
    public void withDelayRunsNoEarlierThanTheDelayWithNullInput() throws Exception {
        long start = System.currentTimeMillis();
        // withDelay runs the task with null input, and the identity function passes it on as
        // "null".
        new Task<Object, Object>(in -> in).setResultListener(collect()).withDelay(150);
        assertEquals("null", next());
        assertTrue(System.currentTimeMillis() - start >= 150);
    }

    @Test
    public void thenGetsTheResultUnlessTheConditionSaysNo() throws Exception {
        Task<Integer, Integer> first = new Task<Integer, Integer>(x -> x + 1)
                .setThreadType(Task.MAIN_THREAD)
                .setCondition(r -> r > 5)
                .setResultListener(collect());
        first.then(x -> x * 10).setThreadType(Task.MAIN_THREAD).setResultListener(collect());
        first.start(1);
        shadowOf(Looper.getMainLooper()).idle();
        first.start(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("2", "6", "60"), new ArrayList<>(got));
    }

    @Test
    public void zipWithCombinesBothFunctionsAndFeedsThen() throws Exception {
        Task<Integer, Integer> source = new Task<>(x -> x);
        // start(3) gives 3, then 4 and 6, combined as "4:6" and wrapped by then into "[4:6]".
        source.zipWith(x -> x + 1, x -> x * 2, (a, b) -> a + ":" + b)
                .then(s -> "[" + s + "]")
                .setResultListener(collect());
        source.start(3);
        assertEquals("[4:6]", next());
    }

    @Test
    public void failureReachesTheErrorHandlerAndSkipsTheSuccessor() {
        List<Object> errors = new ArrayList<>();
        Task<String, Integer> task = new Task<String, Integer>(Integer::parseInt)
                .setThreadType(Task.MAIN_THREAD)
                .setErrorHandler(e -> {
                    errors.add(e);
                    return null;
                });
        task.then(x -> "then " + x).setThreadType(Task.MAIN_THREAD).setResultListener(collect());
        // parseInt on an empty string throws NumberFormatException. The handler records it,
        // task.exception holds the same object and the successor does not run, so only the later
        // "21" start reaches it.
        task.start("");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors.get(0) instanceof NumberFormatException);
        assertSame(errors.get(0), task.exception);
        task.start("21");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("then 21"), new ArrayList<>(got));
    }

    @Test
    public void throwingErrorHandlerStillSkipsTheSuccessorAndEndsReady() {
        List<Object> seen = new ArrayList<>();
        Task<String, Integer> task = new Task<String, Integer>(Integer::parseInt)
                .setThreadType(Task.MAIN_THREAD)
                .setErrorHandler(e -> {
                    // Even when the handler itself throws, the test expects the successor to be
                    // skipped and the status to end at READY.
                    throw new IllegalStateException("handler");
                });
        task.then(x -> seen.add(x)).setThreadType(Task.MAIN_THREAD);
        task.start("");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.isEmpty());
        assertEquals(Task.TaskStatus.STATUS_READY, task.getStatus());
    }

    @Test
    public void parametersFarApartRunInDeadlineOrder() {
        new Task<String, String>(s -> "got " + s)
                .setThreadType(Task.MAIN_THREAD)
                .setResultListener(collect())
                .start("now")
                .withDelay(TimeUnit.DAYS.toMillis(30));
        // idle runs only what is due now, so the immediate start gives "got now". The 30-day
        // delayed run, with null input, fires only after the clock moves 31 days.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("got now"), new ArrayList<>(got));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(31));
        assertEquals(List.of("got now", "got null"), new ArrayList<>(got));
    }
}
