/*
 * Holds one process-wide ThreadPoolExecutor behind a lazily created singleton. initThreadPool
 * builds the executor on its first call, and addTask hands ServiceThread runnables to it.
 */
package cn.alvarex.otherModem.thread;

import cn.alvarex.otherModem.thread.serviceThread.ServiceThread;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池
 */
public class ThreadPool {
    /**
     * Static, so every ThreadPool reference shares it; it stays null until initThreadPool runs,
     * and addTask relies on that call having happened first.
     */
    private volatile static ThreadPoolExecutor poolExecutor;

    private static class SingletonHolder {
        private static ThreadPool instance = new ThreadPool();

        static ThreadPool get() {
            return instance;
        }
    }

    public static ThreadPool getInstance() {
        return SingletonHolder.get();
    }

    /**
     * 初始化线程池
     */
    public synchronized ThreadPoolExecutor initThreadPool() {
        if (poolExecutor == null) {
            // The deque has no capacity bound, so once the eight core threads are busy, further
            // tasks wait here instead of starting extra threads.
            LinkedBlockingDeque<Runnable> taskQueue = new LinkedBlockingDeque<Runnable>();
            poolExecutor = new ThreadPoolExecutor(8, 10, 60L, TimeUnit.SECONDS, taskQueue);
        }
        return poolExecutor;
    }

    /**
     * 加入线程
     *
     * @param thread
     */
    public synchronized void addTask(ServiceThread thread) {
        poolExecutor.execute(thread);
    }

    public synchronized ThreadPoolExecutor getPoolExecutor() {
        return poolExecutor;
    }
}
