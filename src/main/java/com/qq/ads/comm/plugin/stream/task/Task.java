/*
 * Holds a unit of work that maps a parameter to a result and runs as a Runnable on either the main
 * thread or the IO pool through TaskDispatcher. Parameters wait in a queue ordered by deadline,
 * and each run takes the earliest one, computes it, reports through the result or error callbacks
 * and re-queues periodic parameters. After a successful run the task can schedule a successor
 * built by then, chain or zipWith, passing its result as the successor's parameter, optionally
 * gated by a condition. Status moves from READY to EXECUTING, then to FINISHED or FAILED, and back
 * to READY at the end of each run.
 */
package com.qq.ads.comm.plugin.stream.task;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.qq.e.comm.plugin.stream.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;

public class Task<P, R> implements Runnable {
    /**
     * Values compared against threadType; a new task defaults to IO_THREAD.
     */
    public static int MAIN_THREAD = 100, IO_THREAD = 101;
    /**
     * Pending inputs; the priority queue orders them by Param.compareTo, so poll and peek see the
     * earliest deadline first.
     */
    Queue<Param<P>> params;
    protected Function<P, R> function;
    protected Function<R, Void> onResult;
    protected Function<Exception, Void> onError;
    protected Function<Void, Void> onFinish;
    @TaskStatus
    protected volatile int status;
    protected R result;
    public Exception exception;
    /**
     * Delay used when run schedules next; chain sets it, and then passes 0.
     */
    protected long delay;
    private int threadType;
    private Object tag;
    private TaskDispatcher dispatcher;
    /**
     * Successor that receives this task's result as its parameter; cancel clears it.
     */
    protected Task<R, ?> next;
    protected Function<R, Boolean> condition;
    /**
     * The dispatcher sets future only for IO posts, and runnable holds the shared WeakRunnable
     * wrapper it creates.
     */
    Future<?> future;
    Runnable runnable;

    Task(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.threadType = IO_THREAD;
        status = TaskStatus.STATUS_READY;
        result = null;
        params = new PriorityBlockingQueue<>();
    }

    public Task() {
        this(TaskDispatcher.getInstance());
    }

    public Task(Function<P, R> function) {
        this(TaskDispatcher.getInstance());
        this.function = function;
    }

    public Task<P, R> withDelay(long delayMs) {
        return this.schedule(delayMs, null);
    }

    <D> Task<R, D> chain(long delayMs, Function<R, D> newFunction) {
        // The successor uses the singleton dispatcher. The delay is stored on this task because
        // run passes it when scheduling next.
        Task<R, D> next = new Task<>(newFunction);
        this.delay = delayMs;
        this.next = next;
        return next;
    }

    /**
     * Queues data with a deadline of now plus delayMs, then posts the task after the same delay.
     * Without a dispatcher nothing is queued or posted.
     */
    Task<P, R> schedule(long delayMs, P data) {
        if (dispatcher != null) {
            this.enqueue(data, delayMs);
            dispatcher.dispatchDelayed(this, delayMs);
        }
        return this;
    }

    Task<P, R> setDispatcher(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        return this;
    }

    public Task<P, R> setFunction(Function<P, R> function) {
        this.function = function;
        return this;
    }

    /**
     * Both branch tasks take this task's result, and the combiner merges their outputs inside
     * ZipTask. Any previously set successor is replaced.
     */
    public <T1, T2, R2>
        ZipTask<R, T1, T2, R2> zipWith(Function<R, T1> f1,
                                       Function<R, T2> f2,
                                       Combiner<T1, T2, R2> combiner) {
        ZipTask<R, T1, T2, R2> zipTask = new ZipTask<R, T1, T2, R2>(new Task<R, T1>(f1),
                new Task<R, T2>(f2), combiner);
        this.next = zipTask;
        return zipTask;
    }

    /**
     * Records the failure and calls onError. An exception thrown by the handler is swallowed, so
     * run still reaches its cleanup.
     */
    protected void fail(Exception e) {
        this.status = TaskStatus.STATUS_FAILED;
        try {
            this.exception = e;
            if (onError != null) {
                onError.apply(e);
            }
        } catch (Exception ee) {}
    }

    void enqueue(P data, long delay) {
        this.enqueueTyped(data, delay, Param.TYPE_ONCE);
    }

    /**
     * The deadline is absolute: with delay 200 at clock 1000 the deadline is 1200, while delayMs
     * keeps 200 for periodic re-queueing.
     */
    void enqueueTyped(P data, long delay, @Param.ParamType int type) {
        params.offer(new Param<>(data,System.currentTimeMillis() + delay,delay,type));
    }

    /**
     * Drops queued parameters and the successor, unposts the task, and cancels an IO future
     * without interrupting a run in progress. It returns false when no future was set, as for
     * main-thread tasks.
     */
    boolean cancel() {
        boolean ret = false;
        this.next = null;
        this.exception = null;
        this.params.clear();
        if (dispatcher != null) {
            dispatcher.removeTask(this);
        }
        if (future != null) {
            ret = future.cancel(false);
        }
        return ret;
    }

    public R compute(P data) throws Exception {
        if (function != null) {
            return function.apply(data);
        }
        return null;
    }

    public Task<P, R> setThreadType(int threadType) {
        this.threadType = threadType;
        return this;
    }

    public Task<P, R> setErrorHandler(Function<Exception, Void> handler) {
        this.onError = handler;
        return this;
    }

    public Task<P, R> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Unregisters the task and removes its pending posts before onFinish runs. This is why run has
     * to re-dispatch afterwards for any remaining parameters.
     */
    protected void onComplete() {
        try {
            if (dispatcher != null) {
                dispatcher.removeTask(this);
            }
            if (onFinish != null) {
                onFinish.apply(null);
            }
        } catch (Exception ee) {
            ;
        }
    }

    int getThreadType() {
        return threadType;
    }

    public Task<P, R> setResultListener(Function<R, Void> listener) {
        this.onResult = listener;
        return this;
    }

    void enqueueNow(P data) {
        this.enqueueTyped(data, 0, Param.TYPE_ONCE);
    }

    public Task<P, R> setCondition(Function<R, Boolean> c) {
        this.condition = c;
        return this;
    }

    /**
     * Dispatches only when this parameter is the sole entry. If others were already queued, the
     * posted or running task picks it up through run's re-dispatch. The singleton dispatcher is
     * used here regardless of the field.
     */
    public Task<P, R> start(P data) {
        enqueueNow(data);
        if (params.size() == 1) {
            TaskDispatcher.getInstance().dispatch(this);
        }
        return this;
    }

    Object getTag() {
        return tag;
    }

    Task<P, R> setOnFinish(Function<Void, Void> listener) {
        this.onFinish = listener;
        return this;
    }

    public R getResult() {
        return result;
    }

    public Task<P, R> startDefault() {
        return this.start(null);
    }

    public <D> Task<R, D> then(Function<R, D> newFunction) {
        return chain(0, newFunction);
    }

    @TaskStatus
    public int getStatus() {
        return status;
    }

    /**
     * Order matters: compute and report, re-queue a periodic parameter, unregister from the
     * dispatcher, schedule the successor, reset to READY, then re-dispatch if another parameter is
     * already due, or on the main thread for when the next one is due.
     */
    @Override
    public void run() {
        Param<P> p = null;
        this.status = TaskStatus.STATUS_EXECUTING;
        long current = System.currentTimeMillis();
        try {
            // On an empty queue p is null; the resulting NullPointerException is caught and the
            // run is marked failed.
            p = params.poll();
            this.result = compute(p.data);
            status = TaskStatus.STATUS_FINISHED;
            if (onResult != null) {
                onResult.apply(this.result);
            }
        } catch (Exception e) {
            Logger.d("Task", "error:" + e.getMessage());
            e.printStackTrace();
            fail(e);
        }
        // The new deadline counts from the run's start: with delayMs 500 and a start at 1000, the
        // next deadline is 1500.
        if (p != null && p.type == Param.TYPE_PERIOD) { //re-enqueue
            p.deadline = current + p.delayMs;
            params.add(p);
        }
        onComplete();
        try {
            // The successor is scheduled only after a successful compute, and only when the
            // condition is absent or returns true for the result.
            if (next != null && status != TaskStatus.STATUS_FAILED) {
                if (condition == null || condition.apply(this.result)) {
                    next.schedule(delay, this.result);
                }
            }
            // Cleared once passed on, so getResult returns null after a run completes normally.
            this.result = null;
        } catch (Exception e) {
            Logger.d("Task", "error:" + e.getMessage());
        } finally {
            status = TaskStatus.STATUS_READY;
        }
        // Peek sees the earliest remaining deadline, including a periodic parameter that was just
        // re-queued.
        Param<P> nextParam = params.peek();
        if (nextParam != null) {
            // Parameters already due at run start are re-dispatched immediately. onComplete has
            // unposted all of a main-thread task's postings, so its later ones are posted again
            // for when they are due.
            if ((nextParam.deadline - current <=0 || threadType == MAIN_THREAD)
                    && dispatcher != null) {
                dispatcher.dispatchDelayed(this,
                        Math.max(0, nextParam.deadline - System.currentTimeMillis()));
            }
        }
    }

    @IntDef({TaskStatus.STATUS_READY, TaskStatus.STATUS_EXECUTING,
            TaskStatus.STATUS_FINISHED, TaskStatus.STATUS_FAILED})
    @Retention(RetentionPolicy.SOURCE)
    @interface TaskStatus {
        // FINISHED and FAILED last only until run's finally block resets the status to READY.
        int STATUS_READY = 10001, STATUS_FAILED = 10002, STATUS_EXECUTING = 10004,
                STATUS_FINISHED = 10003;
    }
    /**
     * One queued input with its absolute deadline. Comparison uses only deadlines, so the queue
     * gives no defined order among parameters with equal deadlines.
     */
    public static class Param<P> implements Comparable {
        @IntDef({Param.TYPE_ONCE, Param.TYPE_PERIOD})
        @Retention(RetentionPolicy.SOURCE)
        @interface ParamType {};
        public final static int TYPE_ONCE = 0, TYPE_PERIOD = 1;
        long deadline;
        P data;
        @ParamType
        int type;
        long delayMs;
        public Param(P data, long deadline, long delayMs, @ParamType int type) {
            this.data = data;
            this.deadline = deadline;
            this.type = type;
            this.delayMs = delayMs;
        }
        public int compareDeadline(@NonNull Param<P> param) {
            return Long.compare(this.deadline, param.deadline);
        }

        @Override
        public int compareTo(@NonNull Object o) {
            return this.compareDeadline((Param) o);
        }
    }

}
