// Plain stand-in for GeckoView's GeckoResult (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A value or an exception that arrives once. Consumers registered before
 * completion run on the completing thread; consumers registered after it run
 * at once on the registering thread. Thread-safe.
 */
public class GeckoResult<T> {
    /** Receives a value or an exception. */
    public interface Consumer<T> {
        void accept(T t);
    }

    private final Object lock = new Object();
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private T value;
    private Throwable error;

    public GeckoResult() {
    }

    public static <T> GeckoResult<T> fromValue(T value) {
        GeckoResult<T> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static <T> GeckoResult<T> fromException(Throwable error) {
        GeckoResult<T> result = new GeckoResult<>();
        result.completeExceptionally(error);
        return result;
    }

    /** Completes with a value; throws IllegalStateException when already completed. */
    public void complete(T value) {
        finish(value, null);
    }

    /** Completes with an exception; throws IllegalStateException when already completed. */
    public void completeExceptionally(Throwable error) {
        if (error == null) {
            throw new IllegalArgumentException("error must not be null");
        }
        finish(null, error);
    }

    private void finish(T newValue, Throwable newError) {
        List<Runnable> run;
        synchronized (lock) {
            if (done) {
                throw new IllegalStateException("result already completed");
            }
            done = true;
            value = newValue;
            error = newError;
            run = new ArrayList<>(waiting);
            waiting.clear();
            lock.notifyAll();
        }
        // Consumers run outside the lock, so they may register further consumers.
        for (Runnable consumer : run) {
            consumer.run();
        }
    }

    public void accept(Consumer<T> onValue) {
        accept(onValue, null);
    }

    public void accept(Consumer<T> onValue, Consumer<Throwable> onError) {
        T readValue;
        Throwable readError;
        synchronized (lock) {
            if (!done) {
                waiting.add(() -> deliver(onValue, onError, value, error));
                return;
            }
            readValue = value;
            readError = error;
        }
        deliver(onValue, onError, readValue, readError);
    }

    private static <T> void deliver(Consumer<T> onValue, Consumer<Throwable> onError,
                                    T value, Throwable error) {
        if (error == null) {
            if (onValue != null) {
                onValue.accept(value);
            }
        } else if (onError != null) {
            onError.accept(error);
        }
    }

    /**
     * Waits up to timeoutMs for completion. Returns the value, throws the
     * exception, or throws TimeoutException when nothing arrived in time.
     */
    public T poll(long timeoutMs) throws Throwable {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeoutMs));
        synchronized (lock) {
            while (!done) {
                long left = end - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException("no result within " + timeoutMs + " ms");
                }
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
            if (error != null) {
                throw error;
            }
            return value;
        }
    }
}
