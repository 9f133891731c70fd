/*
 * Exercises the Promise API inside a VirtualThreadScheduler opened with try-with-resources. It
 * covers creating and reading promises, chaining steps that keep or replace a value, waiting on
 * groups, delays and repeating loops, and how failures propagate. Each test body runs inside that
 * block because, as the last test shows, creating a promise on a thread with no scheduler in scope
 * throws. Most assertions call await, which blocks until the chain settles and then returns its
 * value or throws PromiseException.
 */
package net.dorlenix.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import net.dorlenix.async.schedule.LoopState;
import net.dorlenix.async.schedule.Scheduler;
import net.dorlenix.async.schedule.ThreadPoolScheduler;
import net.dorlenix.async.schedule.VirtualThreadScheduler;

class PromiseTest {
    @Test
    void startsAndReads() {
        try (var scheduler = VirtualThreadScheduler.instance()) {
            assertEquals(1, Promise.get(() -> 1).await());
            // A promise made with of is settled when it is created, so result returns its value
            // without an await.
            assertEquals(Optional.of("of"), Promise.of("of").result());
            final var ran = new AtomicBoolean();
            final var run = Promise.run(() -> ran.set(true));
            run.await();
            assertTrue(ran.get() && run.settled());

            // reference returns a pair: the key is a pending promise and the value is a consumer
            // that settles it, so result stays empty until the consumer is called.
            final var reference = Promise.<Integer>reference();
            final var promise = reference.getKey();
            assertTrue(promise.pending());
            assertEquals(Optional.empty(), promise.result());
            // Passing the consumer to peek settles the referenced promise with 2 when the get step
            // runs; awaiting the outer chain makes sure that has happened before the read.
            Promise.get(() -> 2).peek(reference.getValue()).await();
            assertEquals(Optional.of(2), promise.result());
            // A referenced promise settles only once, so feeding the consumer a second value
            // throws PromiseException.
            assertThrows(PromiseException.class, () -> reference.getValue().accept(3));
        }
    }

    @Test
    void chainsCarryValues() {
        try (var scheduler = VirtualThreadScheduler.instance()) {
            final var peeked = new AtomicReference<Integer>();
            // Traced value: 2 maps to 6, which peek records; thenRun passes 6 through; flatMap
            // replaces it with its inner promise's 7; flatPeek and flatRun wait on their inner
            // promises but keep 7; the last map runs on the thread pool and gives 70.
            final var result = Promise.get(() -> 2)
                .map(x -> x * 3)
                .peek(peeked::set)
                .thenRun(() -> {})
                .flatMap(x -> Promise.get(() -> x + 1))
                .flatPeek(x -> Promise.of(0))
                .flatRun(() -> Promise.of(0))
                .map(ThreadPoolScheduler.SCHEDULER, x -> x * 10)
                .await();
            assertEquals(70, result);
            assertEquals(6, peeked.get());
            // thenOf, thenGet and flatGet drop the incoming 1 and settle with their own value.
            assertEquals("of", Promise.of(1).thenOf("of").await());
            assertEquals("get", Promise.of(1).thenGet(() -> "get").await());
            assertEquals("flat", Promise.of(1).flatGet(() -> Promise.of("flat")).await());
        }
    }

    @Test
    void waitsOnGroups() {
        try (var scheduler = VirtualThreadScheduler.instance()) {
            // slow settles only after the delay, yet batch lists the results in argument order,
            // not in completion order.
            final var slow = Promise.delay(4).thenOf("slow");
            assertEquals(List.of("slow", "fast"), Promise.batch(slow, Promise.of("fast")).await().toList());
            // thenBatch and flatBatch ignore the preceding value 0 and settle with the batched
            // results.
            assertEquals(List.of(1, 2), Promise.of(0).thenBatch(Promise.of(1), Promise.get(() -> 2)).await().toList());
            assertEquals(List.of(3), Promise.of(0).flatBatch(() -> Stream.of(Promise.of(3))).await().toList());
            assertEquals(
                List.of(1, 2, 3),
                Stream.of(1, 2, 3).map(x -> Promise.get(() -> x)).collect(Promise.toBatch()).await().toList()
            );

            // after waits for both promises passed to it, including the delayed one, so the count
            // is 2. thenAfter and flatAfter keep their own values "x" and "y" and add one each,
            // and toAfter adds two more, reaching 6.
            final var done = new AtomicInteger();
            Promise.after(Promise.delay(2).thenRun(done::incrementAndGet), Promise.run(done::incrementAndGet)).await();
            assertEquals(2, done.get());
            assertEquals("x", Promise.of("x").thenAfter(Promise.delay(2).thenRun(done::incrementAndGet)).await());
            assertEquals(3, done.get());
            assertEquals("y", Promise.of("y").flatAfter(() -> Stream.of(Promise.run(done::incrementAndGet))).await());
            assertEquals(4, done.get());
            Stream.of(1, 2).map(x -> Promise.delay(x).thenRun(done::incrementAndGet)).collect(Promise.toAfter()).await();
            assertEquals(6, done.get());
        }
    }

    @Test
    void delaysAndRepeats() {
        try (var scheduler = VirtualThreadScheduler.instance()) {
            // start is taken only once, so the second check is cumulative: at least 100 ms for
            // delay(2) plus 50 ms for thenDelay.
            final var start = System.nanoTime();
            Promise.delay(2).await();
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
            assertEquals(1, Promise.of(1).thenDelay(50, TimeUnit.MILLISECONDS).await());
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(150));

            final var iterations = new ArrayList<Integer>();
            // The body runs for iterations 0, 1 and 2. Calling stop during iteration 2 ends the
            // loop and settles the promise, so no iteration 3 is recorded.
            Promise.repeat(1, loop -> {
                iterations.add(loop.iteration());
                if (loop.iteration() == 2) {
                    loop.stop();
                }
            }).await();
            assertEquals(List.of(0, 1, 2), iterations);
            // thenRepeat passes the preceding value through unchanged once its loop stops.
            assertEquals("kept", Promise.of("kept").thenRepeat(1, LoopState::stop).await());

            final var pooled = new AtomicBoolean();
            // With the pool scheduler, the loop body runs on a pool worker, where allowedAwait
            // reports true.
            Promise.repeat(ThreadPoolScheduler.SCHEDULER, 1, loop -> {
                pooled.set(ThreadPoolScheduler.allowedAwait());
                loop.stop();
            }).await();
            assertTrue(pooled.get());

            final var thread = Executors.newSingleThreadExecutor(); // A main-thread scheduler
            // scheduleDelay throws, so the thenRepeat below is expected to finish using only
            // schedule and scheduleRepeating. The repeating task runs once with a fresh LoopState
            // and stops itself.
            final var single = new Scheduler() {
                public Future<?> schedule(Runnable task) {
                    return thread.submit(task);
                }

                public Future<?> scheduleDelay(long delay, TimeUnit unit) {
                    throw new UnsupportedOperationException();
                }

                public Future<?> scheduleRepeating(long delay, TimeUnit unit, Consumer<LoopState> task) {
                    return schedule(() -> task.accept(new LoopState(new AtomicInteger())));
                }
            };
            assertEquals("once", Promise.of("once").thenRepeat(single, 1, LoopState::stop).await());
            // The executor's thread is not a daemon, so the executor is shut down to let that
            // thread end.
            thread.shutdown();
        }
    }

    @Test
    void failsWithTheHandlersException() throws Exception {
        // The very same exception object must come back as the cause, so the tests check identity
        // with assertSame.
        final var boom = new IllegalStateException("boom");
        try (var scheduler = VirtualThreadScheduler.instance()) {
            final var failed = Promise.<Integer>get(() -> {
                throw boom;
            });
            assertSame(boom, assertThrows(PromiseException.class, failed::await).getCause());

            final var ran = new AtomicBoolean();
            // A step after a failed promise is skipped: its handler never runs, and the chain
            // fails with the same cause.
            final var chained = failed.map(x -> {
                ran.set(true);
                return x;
            });
            assertSame(boom, assertThrows(PromiseException.class, chained::await).getCause());
            assertFalse(ran.get());

            // An exception thrown from a repeating loop's body fails the loop's promise in the
            // same way.
            final var repeated = Promise.repeat(1, loop -> {
                throw boom;
            });
            assertSame(boom, assertThrows(PromiseException.class, repeated::await).getCause());
        }

        // runAsync runs on the common pool, outside any VirtualThreadScheduler block, so
        // Promise.get throws there; CompletableFuture.get wraps that in an ExecutionException with
        // the original as its cause.
        final var outside = assertThrows(
            ExecutionException.class,
            () -> CompletableFuture.runAsync(() -> Promise.get(() -> 1)).get()
        );
        assertInstanceOf(VirtualThreadScheduler.TryParent.ParentVirtualThreadSchedulerNotFoundException.class, outside.getCause());
    }
}
