package com.dortanex.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * An asynchronous SDK call. Network work (enqueue) and local-store work (enqueueLocal) each run on
 * their own worker thread, one task at a time in the order they were enqueued. The outcome reaches
 * the listeners on the main thread, also those attached after the task has finished; a listener
 * that returns true consumes it, so the ones after it are not told.
 */
public class Request<T> {
    private static final String TAG = Request.class.getSimpleName();
    /**
     * Each executor has a single thread, so tasks run in enqueue order. Network work and local
     * work never wait on each other.
     */
    private static final Executor NETWORK = Executors.newSingleThreadExecutor(worker("dortanex-network"));
    private static final Executor LOCAL = Executors.newSingleThreadExecutor(worker("dortanex-local"));

    public interface Listener<V> {
        boolean on(V value);
    }

    private final List<Listener<T>> successListeners = new ArrayList<>();
    private final List<Listener<Throwable>> errorListeners = new ArrayList<>();
    private final CountDownLatch finished = new CountDownLatch(1);
    private boolean done;
    private boolean consumed;
    private T result;
    private Throwable error;

    public static <T> Request<T> enqueue(Callable<T> task) {
        return submit(NETWORK, task);
    }

    public static <T> Request<T> enqueueLocal(Callable<T> task) {
        return submit(LOCAL, task);
    }

    private static <T> Request<T> submit(Executor executor, Callable<T> task) {
        final Request<T> request = new Request<>();
        executor.execute(() -> {
            try {
                request.finish(task.call(), null);
            } catch (Throwable t) {
                Log.w(TAG, "Request failed", t);
                request.finish(null, t);
            }
        });
        return request;
    }

    private static ThreadFactory worker(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            // Daemon threads do not keep the process alive.
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Synchronized with the withXListener methods. A listener is either added before finish runs,
     * or sees done set and gets the outcome, so none is lost.
     */
    private synchronized void finish(T value, Throwable failure) {
        result = value;
        error = failure;
        done = true;
        deliver();
        // Counted down only after result and error are set, so waitForResult sees both.
        finished.countDown();
    }

    public synchronized Request<T> withSuccessListener(Listener<T> listener) {
        successListeners.add(listener);
        if (done) {
            deliver();
        }
        return this;
    }

    public synchronized Request<T> withErrorListener(Listener<Throwable> listener) {
        errorListeners.add(listener);
        if (done) {
            deliver();
        }
        return this;
    }

    /**
     * Hands the outcome to the listeners not told yet, on the main thread.
     */
    private void deliver() {
        // Copies the lists, then clears them. Each listener is told once, even when deliver runs
        // again for a listener attached later.
        final List<Listener<T>> successes = new ArrayList<>(successListeners);
        final List<Listener<Throwable>> errors = new ArrayList<>(errorListeners);
        successListeners.clear();
        errorListeners.clear();
        final T value = result;
        final Throwable failure = error;
        // Posted even when already on the main thread, so listeners run after the current call
        // returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure == null) {
                for (Listener<T> listener : successes) {
                    // consumed spans all deliveries. A listener attached after one returned true
                    // is never told.
                    consumed = consumed || listener.on(value);
                    if (consumed) break;
                }
            } else {
                for (Listener<Throwable> listener : errors) {
                    consumed = consumed || listener.on(failure);
                    if (consumed) break;
                }
            }
        });
    }

    /**
     * Blocks until the task has finished; its exception is thrown here. Not for the main thread
     * or the request's own worker.
     */
    public T waitForResult() {
        try {
            finished.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before throwing.
            Thread.currentThread().interrupt();
            throw new DortanexException(e);
        }
        // Unchecked failures, DortanexException included, are rethrown as they are. Checked ones
        // are wrapped.
        if (error instanceof RuntimeException) {
            throw (RuntimeException) error;
        }
        if (error != null) {
            throw new DortanexException(error);
        }
        return result;
    }
}
