/*
 * Holds two process-wide executors created at class load: a fixed pool of ten threads and an
 * unbounded cached pool, which getDefaultPool and getCachedPool both return.
 */
package com.zalbemex.crystal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools {

    private static final ExecutorService fixedPool = Executors.newFixedThreadPool(10);
    private static final ExecutorService cachedPool = Executors.newCachedThreadPool();

    public static ExecutorService getDefaultPool() {
        return cachedPool;
    }

    public static ExecutorService getCachedPool() {
        return cachedPool;
    }

    public static ExecutorService getFixedPool() {
        return fixedPool;
    }

}
