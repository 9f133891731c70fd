package net.dorlenix.async.schedule;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A scheduler that runs every task on its own virtual thread.
 *
 * It has support for delayed tasks and repeating tasks. Tasks run by this scheduler can reach it again through
 * {@link TryParent}. Closing the scheduler wakes up sleeping tasks and shuts down the executor, interrupting the
 * remaining threads if they do not finish in time.
 */
public final class VirtualThreadScheduler implements Scheduler, AutoCloseable {
    /**
     * The scheduler for each thread. It is set by instance() and at the start of every task, so
     * code inside a task reaches the scheduler running it.
     */
    private static final ThreadLocal<Optional<VirtualThreadScheduler>> CURRENT = ThreadLocal.withInitial(
        Optional::empty
    );
    
    public static final long AWAIT_TIMEOUT_MILLIS = 5000;
    
    /**
     * Returns this thread's scheduler. A new one is created if none is set or the current one has
     * been closed.
     */
    public static VirtualThreadScheduler instance() {
        var option = VirtualThreadScheduler.CURRENT.get();
        
        if (option.isEmpty() || option.get().shutdownFuture.isDone()) { // A closed scheduler takes no new tasks
            CURRENT.set(option = Optional.of(new VirtualThreadScheduler()));
        }
        
        return option.get();
    }
    
    private VirtualThreadScheduler() {}
    
    private final CompletableFuture<?> shutdownFuture = new CompletableFuture<>();
    
    @Override
    public void close() {
        // Completed first so that tasks blocked in sleep() wake with ShuttingDown, instead of
        // keeping awaitTermination waiting for the full timeout.
        shutdownFuture.complete(null);
        executorService.shutdown();
        
        boolean awaitDone = false;
        try {
            awaitDone = executorService.awaitTermination(AWAIT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
        
        // Reached on timeout or interruption of the wait. shutdownNow() then interrupts the
        // remaining tasks.
        if (!awaitDone) {
            executorService.shutdownNow();
        }
    }
    
    /**
     * Return type for sleep results
     */
    public sealed interface SleepResult {
        record SleepComplete() implements SleepResult {
        }
        
        /**
         * Returned when the sleeping thread gets interrupted
         */
        record Interrupted(
            VirtualThreadScheduler interrupted,
            long remaining,
            TimeUnit unit
        ) implements SleepResult {
            /**
             * Sleeps again for the remaining time.
             */
            public SleepResult goBackToSleep() {
                return this.interrupted.sleep(this.remaining, this.unit);
            }
        }
        
        /**
         * Returned when the scheduler is shutting down
         */
        record ShuttingDown() implements SleepResult {
        }
    }
    
    /**
     * Sleeps until the timeout is reached or the scheduler shuts down.
     * On interrupt, returns {@link SleepResult.Interrupted}
     * On shutdown, returns {@link SleepResult.ShuttingDown}
     */
    public SleepResult sleep(long timeout, TimeUnit unit) {
        // Returns ShuttingDown at once if the scheduler is already closed.
        final var start = System.nanoTime();
        
        try {
            // Waiting on the shutdown future lets closing the scheduler wake up the sleeper.
            shutdownFuture.get(timeout, unit);
            return new SleepResult.ShuttingDown();
        } catch (InterruptedException ignored) {
            // Example: timeout 100 ms, interrupted 30 ms in, gives 70 ms remaining. The result is
            // clamped at 0 and truncated by convert(), so 0.9 ms left in MILLISECONDS gives 0. The
            // thrown InterruptedException has already cleared the thread's interrupt status.
            return new SleepResult.Interrupted(
                this,
                // Time left to sleep, in the caller's unit
                unit.convert(Math.max(unit.toNanos(timeout) - (System.nanoTime() - start), 0L), TimeUnit.NANOSECONDS),
                unit
            );
        } catch (TimeoutException ignored) {
            return new SleepResult.SleepComplete();
        } catch (ExecutionException e) {
            // shutdownFuture is only ever completed normally, with null.
            throw new AssertionError("Unreachable exception", e);
        }
    }
    
    private final ExecutorService executorService = Executors.newVirtualThreadPerTaskExecutor();
    
    @Override
    public Future<?> schedule(Runnable task) {
        return this.executorService.submit(
            () -> {
                // Thread-locals do not carry over to the executor's new virtual thread, so each
                // task sets its own.
                CURRENT.set(Optional.of(this));
                task.run();
            }
        );
    }
    
    @Override
    public Future<?> scheduleDelay(long delay, TimeUnit unit) {
        // The task only sleeps. Its Future completes after the delay, or earlier on shutdown or
        // interrupt.
        return this.schedule(
            () -> this.sleep(delay, unit)
        );
    }
    
    @Override
    public Future<?> scheduleRepeating(long period, TimeUnit unit, Consumer<LoopState> task) {
        return schedule(
            () -> {
                final var iter = new AtomicInteger();
                final var loop = new LoopState(iter);
                
                while (true) {
                    // The period runs from one start to the next. With a 100 ms period, a 30 ms
                    // run sleeps 70 ms. A 120 ms run starts the next one at once, with no
                    // catch-up.
                    final var start = System.nanoTime();
                    try {
                        task.accept(loop);
                    } catch (Throwable t) {
                        // The loop is marked stopped before rethrowing, so the returned Future
                        // fails with the task's exception.
                        loop.stop();
                        throw t;
                    }
                    
                    // Checked after each run, so a task that stops the loop still finishes its
                    // current run and is then not called again.
                    if (loop.stopped()) {
                        break;
                    }
                    
                    // TimeUnit.convert saturates at Long.MAX_VALUE on overflow.
                    final var time = TimeUnit.NANOSECONDS.convert(period, unit);
                    final var delta = System.nanoTime() - start;
                    
                    if (delta < time) {
                        // Shutting down or interrupted (the future was cancelled) ends the loop
                        if (!(this.sleep(time - delta, TimeUnit.NANOSECONDS) instanceof SleepResult.SleepComplete)) {
                            loop.stop();
                            break;
                        }
                    }
                    
                    // The counter starts at 0 and counts completed runs.
                    iter.getAndIncrement();
                }
            }
        );
    }
    
    /**
     * Delegates to the scheduler of the current thread. Throws the exception if no parent is found
     */
    public static final class TryParent implements Scheduler {
        /**
         * Stateless, so one shared instance serves every thread. It resolves the scheduler of the
         * calling thread: one running a task, or one that called instance().
         */
        public static final TryParent INSTANCE = new TryParent();
        public static TryParent instance() {
            return INSTANCE;
        }
        
        public static final class ParentVirtualThreadSchedulerNotFoundException extends RuntimeException {
            public ParentVirtualThreadSchedulerNotFoundException() {
                super(
                    "Expected for this to be called in a VirtualThreadScheduler containing thread. If you are trying to enter the Promise-land, try making a VirtualThreadScheduler by calling `instance()`, but make sure to close (or auto-close) it whenever you are ready for a shutdown."
                );
            }
        }
        
        @Override
        public Future<?> schedule(Runnable task) {
            return CURRENT.get()
                .orElseThrow(ParentVirtualThreadSchedulerNotFoundException::new)
                .schedule(task);
        }
        
        @Override
        public Future<?> scheduleDelay(long delay, TimeUnit unit) {
            return CURRENT.get()
                .orElseThrow(ParentVirtualThreadSchedulerNotFoundException::new)
                .scheduleDelay(delay, unit);
        }
        
        @Override
        public Future<?> scheduleRepeating(long delay, TimeUnit unit, Consumer<LoopState> task) {
            return CURRENT.get()
                .orElseThrow(ParentVirtualThreadSchedulerNotFoundException::new)
                .scheduleRepeating(delay, unit, task);
        }
    }
}
