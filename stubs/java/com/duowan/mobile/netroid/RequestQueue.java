// Stand-in for Netroid (not on Maven Central): request queue running downloads on daemon worker threads.
package com.duowan.mobile.netroid;

import com.duowan.mobile.netroid.cache.DiskCache;
import com.duowan.mobile.netroid.toolbox.BasicNetwork;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RequestQueue {
    private final BasicNetwork network;
    private final int threadPoolSize;
    private ExecutorService executor;

    public RequestQueue(BasicNetwork network, int threadPoolSize, DiskCache cache) {
        this.network = network;
        this.threadPoolSize = threadPoolSize;
    }

    /** Starts the worker threads. */
    public synchronized void start() {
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

    public BasicNetwork getNetwork() {
        return network;
    }

    public void execute(Runnable job) {
        start();
        executor.execute(job);
    }
}
