// Stand-in for Netroid (not on Maven Central): file downloader running at most parallelTaskCount downloads at
// once, with a controller per download that can discard it or point its retries at the source's next URI.
// Listener callbacks are delivered on the main looper.
package com.duowan.mobile.netroid.toolbox;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.request.FileDownloadRequest;

import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FileDownloader {
    private final RequestQueue queue;
    private final int parallelTaskCount;
    private final LinkedList<DownloadController> controllers = new LinkedList<DownloadController>();
    private final Handler delivery = new Handler(Looper.getMainLooper());

    public FileDownloader(RequestQueue queue, int parallelTaskCount) {
        this.queue = queue;
        this.parallelTaskCount = parallelTaskCount;
    }

    /** Queues a download of url into storeFilePath. */
    public DownloadController add(String storeFilePath, String url, DownloadSource source, Listener<Void> listener) {
        DownloadController controller = new DownloadController(storeFilePath, url, source, listener);
        synchronized (controllers) {
            controllers.add(controller);
        }
        schedule();
        return controller;
    }

    /** Builds the request of one download; override to add headers or set the retry policy. */
    public FileDownloadRequest buildRequest(String storeFilePath, String url) {
        return new FileDownloadRequest(storeFilePath, url);
    }

    private void schedule() {
        synchronized (controllers) {
            int running = 0;
            for (DownloadController controller : controllers) {
                if (controller.running) {
                    running++;
                }
            }
            for (DownloadController controller : controllers) {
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

    private void remove(DownloadController controller) {
        synchronized (controllers) {
            controllers.remove(controller);
        }
        schedule();
    }

    public class DownloadController {
        private final String storeFilePath;
        private final String url;
        private final DownloadSource source;
        private final Listener<Void> listener;
        private volatile Request<?> request;
        private boolean running;

        private DownloadController(String storeFilePath, String url, DownloadSource source, Listener<Void> listener) {
            this.storeFilePath = storeFilePath;
            this.url = url;
            this.source = source;
            this.listener = listener;
        }

        /** Discards the download, waiting or running. */
        public boolean discard() {
            Request<?> current = request;
            if (current != null) {
                current.cancel();
            }
            remove(this);
            return true;
        }

        /** The running request, null while waiting. */
        public Request<?> getRequest() {
            return request;
        }

        /** The source given to add. */
        public DownloadSource getSource() {
            return source;
        }

        /** Points the next attempt at the source's current URI. */
        public boolean changeUri() {
            Request<?> current = request;
            if (source == null || current == null) {
                return false;
            }
            Uri uri = source.getUri();
            if (uri == null) {
                return false;
            }
            current.setUrl(uri.toString());
            return true;
        }

        private void start() {
            running = true;
            final Request<?> current = buildRequest(storeFilePath, url);
            current.setListener(listener, delivery);
            request = current;
            delivery.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPreExecute();
                }
            });
            queue.execute(new Runnable() {
                @Override
                public void run() {
                    NetroidError error = null;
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
                                            listener.onRetry();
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
                    } catch (NetroidError e) {
                        error = e;
                    }
                    final boolean canceled = current.isCanceled();
                    final NetroidError failure = error;
                    delivery.post(new Runnable() {
                        @Override
                        public void run() {
                            if (failure != null) {
                                listener.onError(failure);
                            } else if (!canceled) {
                                listener.onSuccess(null);
                            }
                            listener.onFinish();
                        }
                    });
                    remove(DownloadController.this);
                }
            });
        }
    }
}
