/*
 * Runs work on three kinds of threads through static helpers: one serial disk executor, a
 * three-thread network pool and the main thread through a Handler. The helpers only use the
 * default instance, which is built lazily on the first call.
 */
package com.quanozo.saassdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 线程池Executor
 */

class AppExecutors {

    private static AppExecutors sInstance;

    private final Executor diskIO;

    private final Executor networkIO;

    private final Executor mainThread;

    /**
     * Takes any three executors; the static helpers never use an instance made this way.
     */
    AppExecutors(Executor diskIO, Executor networkIO, Executor mainThread) {
        this.diskIO = diskIO;
        this.networkIO = networkIO;
        this.mainThread = mainThread;
    }

    private AppExecutors() {
        this(Executors.newSingleThreadExecutor(), Executors.newFixedThreadPool(3),
                new MainThreadExecutor());
    }


    /**
     * Tasks run one at a time in submission order, because the disk executor has a single thread.
     */
    static void executeDiskIO(Runnable command) {
        getInstance().diskIO.execute(command);
    }


    static void executeNetwork(Runnable command) {
        getInstance().networkIO.execute(command);
    }

    static void executeMainThread(Runnable command) {
        getInstance().mainThread.execute(command);
    }

    /**
     * 获取AppExecutors单例
     *
     * @return AppExecutors实例
     */
    private static AppExecutors getInstance() {
        if (sInstance == null) {
            sInstance = new AppExecutors();
        }
        return sInstance;
    }

    /**
     * 内部类
     * 创建一个主线程Executor
     */
    private static class MainThreadExecutor implements Executor {
        private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Queues the task on the main looper, so it runs later even when called from the main
            // thread.
            mainThreadHandler.post(command);
        }
    }
}
