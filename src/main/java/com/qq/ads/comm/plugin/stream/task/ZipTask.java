/*
 * Acts as one Task whose result merges two other tasks' results on the same input through the
 * Combiner, so callers can treat the pair as a single step.
 */
package com.qq.ads.comm.plugin.stream.task;

/**
 * Computes two tasks on the same input and combines their results.
 */
public class ZipTask<P, T1, T2, R> extends Task<P, R> {
    private final Task<P, T1> first;
    private final Task<P, T2> second;
    private final Combiner<T1, T2, R> combiner;

    public ZipTask(Task<P, T1> first, Task<P, T2> second, Combiner<T1, T2, R> combiner) {
        this.first = first;
        this.second = second;
        this.combiner = combiner;
    }

    @Override
    public R compute(P data) throws Exception {
        // Java evaluates arguments left to right, so first runs before second on the calling
        // thread, and if first throws, second never runs and combine is not called.
        return combiner.combine(first.compute(data), second.compute(data));
    }
}
