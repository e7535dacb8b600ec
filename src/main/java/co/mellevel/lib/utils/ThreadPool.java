/*
 * Shares one cached executor, which creates threads on demand and reuses idle ones, with no limit
 * on how many run at once.
 */
package co.mellevel.lib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ThreadPool instance = new ThreadPool();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPool getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
