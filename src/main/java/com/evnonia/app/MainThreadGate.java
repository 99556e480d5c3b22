/*
 * Lets a worker thread run one Runnable on another thread, supplied through Poster, and wait for
 * it within a shared nanoTime deadline. A caller computes one deadline with deadlineAfter and
 * passes it to every run and sleepWithin call, so a whole sequence fits one budget. In each run
 * call, the posted job and the waiting caller race to change a fresh AtomicInteger from PENDING.
 * The winner decides whether the step runs in full or not at all. Any step or pause that does not
 * fit raises DeadlinePassed.
 */
package com.evnonia.app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a one-shot step on the main thread against an absolute nanoTime
 * deadline. A start handshake decides the outcome: a step that has not
 * started when the caller gives up is cancelled and never runs; a step that
 * has started is waited out to its end.
 */
final class MainThreadGate {

    /** Thrown when the deadline passes before the step could be issued. */
    static final class DeadlinePassed extends IllegalStateException {
        DeadlinePassed(String message) {
            super(message);
        }
    }

    /** Posts a job onto the thread that runs the step. */
    interface Poster {
        void post(Runnable job);
    }

    /**
     * The only transitions are PENDING to STARTED by the posted job and PENDING to CANCELLED by
     * the waiting caller; both are compareAndSet, so exactly one side wins.
     */
    private static final int PENDING = 0;
    private static final int STARTED = 1;
    private static final int CANCELLED = 2;

    private final Poster poster;

    MainThreadGate(Poster poster) {
        this.poster = poster;
    }

    /** The absolute nanoTime deadline for a gesture that has just begun. */
    static long deadlineAfter(long budgetMs) {
        // Example: a budget of 500 ms gives the current nanoTime plus 500,000,000.
        return System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMs);
    }

    /** Nanoseconds left by a deadline. Positive means unexpired. */
    static long remainingNanos(long deadlineNanos) {
        // Subtraction rather than comparing raw nanoTime values, so the result stays right even if
        // nanoTime wraps.
        return deadlineNanos - System.nanoTime();
    }

    /**
     * Posts the step and waits for it against the deadline. Once the step has
     * started, the caller waits for it to finish regardless of the deadline.
     */
    void run(Runnable step, long deadlineNanos) throws InterruptedException {
        // Computed once; the wait below uses this value and does not re-read the clock.
        long remaining = remainingNanos(deadlineNanos);
        if (remaining <= 0) {
            throw new DeadlinePassed("input deadline passed before the step");
        }
        AtomicInteger state = new AtomicInteger(PENDING);
        CountDownLatch done = new CountDownLatch(1);
        poster.post(() -> {
            // Cancelled before it started: drop without running.
            if (!state.compareAndSet(PENDING, STARTED)) {
                return;
            }
            try {
                step.run();
            } finally {
                // Released in finally, so a step that throws still frees the waiter. The exception
                // surfaces on the posting thread, not to the caller.
                done.countDown();
            }
        });
        boolean finished;
        try {
            // Returns false when the remaining time runs out before the step finishes.
            finished = done.await(remaining, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // Cancel if not yet started; a started step still runs to its end.
            state.compareAndSet(PENDING, CANCELLED);
            throw e;
        }
        if (finished) {
            return;
        }
        // Not started by the deadline: mark it cancelled so it never runs.
        if (state.compareAndSet(PENDING, CANCELLED)) {
            throw new DeadlinePassed("main thread busy past the input deadline");
        }
        // The step has begun; wait for it to finish.
        done.await();
    }

    /**
     * Sleeps that must end before the deadline. A pause that cannot fit is
     * refused up front instead of being shortened.
     */
    static void sleepWithin(long durationMs, long deadlineNanos)
            throws InterruptedException {
        long remaining = remainingNanos(deadlineNanos);
        // Equality is refused too. For example, a 200 ms pause with 150 ms left throws, while with
        // 250 ms left it sleeps.
        if (TimeUnit.MILLISECONDS.toNanos(durationMs) >= remaining) {
            throw new DeadlinePassed("input deadline passed during a pause");
        }
        Thread.sleep(durationMs);
    }
}
