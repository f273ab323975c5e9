// Stand-in for Netroid (not on Maven Central): file downloader running at most parallelTaskCount downloads at
// once, with a controller per download that can discard it or point its retries at the source's next URI.
// Listener callbacks are delivered on the main looper.
package com.duowan.mobile.netroid.d;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.g;
import com.duowan.mobile.netroid.h;
import com.duowan.mobile.netroid.p;
import com.duowan.mobile.netroid.q;

import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class c {
    private final q queue;
    private final int parallelTaskCount;
    private final LinkedList<a_2> controllers = new LinkedList<a_2>();
    private final Handler delivery = new Handler(Looper.getMainLooper());

    public c(q queue, int parallelTaskCount) {
        this.queue = queue;
        this.parallelTaskCount = parallelTaskCount;
    }

    /** Queues a download of url into storeFilePath. */
    public a_2 a(String storeFilePath, String url, d source, g<Void> listener) {
        a_2 controller = new a_2(storeFilePath, url, source, listener);
        synchronized (controllers) {
            controllers.add(controller);
        }
        schedule();
        return controller;
    }

    /** Builds the request of one download; override to add headers or set the retry policy. */
    public com.duowan.mobile.netroid.b.a_2 a(String storeFilePath, String url) {
        return new com.duowan.mobile.netroid.b.a_2(storeFilePath, url);
    }

    private void schedule() {
        synchronized (controllers) {
            int running = 0;
            for (a_2 controller : controllers) {
                if (controller.running) {
                    running++;
                }
            }
            for (a_2 controller : controllers) {
                if (running >= parallelTaskCount) {
                    break;
                }
                if (!controller.running) {
                    controller.start();
                    running++;
                }
            }
        }
    }

    private void remove(a_2 controller) {
        synchronized (controllers) {
            controllers.remove(controller);
        }
        schedule();
    }

    public class a_2 {
        private final String storeFilePath;
        private final String url;
        private final d source;
        private final g<Void> listener;
        private volatile p request;
        private boolean running;

        private a_2(String storeFilePath, String url, d source, g<Void> listener) {
            this.storeFilePath = storeFilePath;
            this.url = url;
            this.source = source;
            this.listener = listener;
        }

        /** Discards the download, waiting or running. */
        public boolean e() {
            p current = request;
            if (current != null) {
                current.cancel();
            }
            remove(this);
            return true;
        }

        /** The running request, null while waiting. */
        public p b() {
            return request;
        }

        /** The source given to add. */
        public d a() {
            return source;
        }

        /** Points the next attempt at the source's current URI. */
        public boolean c() {
            p current = request;
            if (source == null || current == null) {
                return false;
            }
            Uri uri = source.a();
            if (uri == null) {
                return false;
            }
            current.setUrl(uri.toString());
            return true;
        }

        private void start() {
            running = true;
            final p current = c.this.a(storeFilePath, url);
            current.setListener(listener, delivery);
            request = current;
            delivery.post(new Runnable() {
                @Override
                public void run() {
                    listener.a();
                }
            });
            queue.execute(new Runnable() {
                @Override
                public void run() {
                    h error = null;
                    try {
                        queue.getNetwork().perform(current, new Runnable() {
                            @Override
                            public void run() {
                                // the retry callback may change the URL: let it run before the next attempt
                                final CountDownLatch done = new CountDownLatch(1);
                                delivery.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            listener.f();
                                        } finally {
                                            done.countDown();
                                        }
                                    }
                                });
                                try {
                                    done.await(2, TimeUnit.SECONDS);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                }
                            }
                        });
                    } catch (h e) {
                        error = e;
                    }
                    final boolean canceled = current.isCanceled();
                    final h failure = error;
                    delivery.post(new Runnable() {
                        @Override
                        public void run() {
                            if (failure != null) {
                                listener.a(failure);
                            } else if (!canceled) {
                                listener.a((Void) null);
                            }
                            listener.b();
                        }
                    });
                    remove(a_2.this);
                }
            });
        }
    }
}
