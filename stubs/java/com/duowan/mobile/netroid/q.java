// Stand-in for Netroid (not on Maven Central): request queue running downloads on daemon worker threads.
package com.duowan.mobile.netroid;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class q {
    private final com.duowan.mobile.netroid.d.a_2 network;
    private final int threadPoolSize;
    private ExecutorService executor;

    public q(com.duowan.mobile.netroid.d.a_2 network, int threadPoolSize, com.duowan.mobile.netroid.a.a_2 cache) {
        this.network = network;
        this.threadPoolSize = threadPoolSize;
    }

    /** Starts the worker threads. */
    public synchronized void a() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(threadPoolSize, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "netroid");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
    }

    public com.duowan.mobile.netroid.d.a_2 getNetwork() {
        return network;
    }

    public void execute(Runnable job) {
        a();
        executor.execute(job);
    }
}
