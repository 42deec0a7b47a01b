package com.qq.ads.comm.plugin.stream.task;

/**
 * One step of a task: what it computes, and its listeners and condition.
 */
public interface Function<T, R> {
    /**
     * Serves as the task body, result listener and condition; listeners here return null.
     */
    R apply(T t) throws Exception;
}
