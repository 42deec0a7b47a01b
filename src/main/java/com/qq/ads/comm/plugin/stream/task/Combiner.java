package com.qq.ads.comm.plugin.stream.task;

/**
 * Joins the two results of a ZipTask into one.
 */
public interface Combiner<T1, T2, R> {
    /**
     * Either argument is null when its task returns null; an exception thrown here escapes
     * ZipTask.compute.
     */
    R combine(T1 t1, T2 t2) throws Exception;
}
