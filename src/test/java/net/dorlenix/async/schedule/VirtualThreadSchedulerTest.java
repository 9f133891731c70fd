/*
 * Tests VirtualThreadScheduler, which each block opens with try-with-resources. instance returns
 * the open scheduler both on its own thread and on threads it starts, and delays and repeating
 * loops keep time and order. sleep reports completion, interruption or shutdown, and closing the
 * scheduler wakes sleepers and finishes loops.
 */
package net.dorlenix.async.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import net.dorlenix.async.schedule.VirtualThreadScheduler.SleepResult;

class VirtualThreadSchedulerTest {
    @Test
    void handsItselfOnToItsTasks() throws Exception {
        try (var scheduler = VirtualThreadScheduler.instance()) {
            // Inside the block, a second call to instance returns the same scheduler rather than a
            // new one.
            assertSame(scheduler, VirtualThreadScheduler.instance());
            final var seen = new AtomicReference<VirtualThreadScheduler>();
            // A task scheduled through TryParent sees the enclosing scheduler from its own thread.
            VirtualThreadScheduler.TryParent.instance().schedule(() -> seen.set(VirtualThreadScheduler.instance())).get();
            assertSame(scheduler, seen.get());
        }
    }

    @Test
    void delaysAndRepeats() throws Exception {
        try (var scheduler = VirtualThreadScheduler.instance()) {
            final var start = System.nanoTime();
            scheduler.scheduleDelay(200, TimeUnit.MILLISECONDS).get();
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));

            final var iterations = new ArrayList<Integer>();
            // Stopping in iteration 2 completes the future, so exactly iterations 0, 1 and 2 are
            // recorded.
            scheduler.scheduleRepeating(10, TimeUnit.MILLISECONDS, loop -> {
                iterations.add(loop.iteration());
                if (loop.iteration() == 2) {
                    loop.stop();
                }
            }).get();
            assertEquals(List.of(0, 1, 2), iterations);

            final var runs = new AtomicInteger();
            final var repeating = scheduler.scheduleRepeating(10, TimeUnit.MILLISECONDS, loop -> runs.incrementAndGet());
            Thread.sleep(50); // Cancel while the loop runs, not before it starts
            repeating.cancel(true);
            Thread.sleep(50);
            // The count is read 50 ms after cancel so that a run already under way can finish; it
            // must then stay the same for another 100 ms.
            final var cancelled = runs.get();
            Thread.sleep(100);
            assertEquals(cancelled, runs.get());
        }
    }

    @Test
    void sleepCompletesOrIsInterrupted() {
        try (var scheduler = VirtualThreadScheduler.instance()) {
            assertInstanceOf(SleepResult.SleepComplete.class, scheduler.sleep(10, TimeUnit.MILLISECONDS));

            // With the interrupt flag already set, sleep returns Interrupted with a positive
            // remaining part of the 300 ms; goBackToSleep sleeps out that remainder and reports
            // SleepComplete.
            Thread.currentThread().interrupt();
            final var interrupted = assertInstanceOf(
                SleepResult.Interrupted.class,
                scheduler.sleep(300, TimeUnit.MILLISECONDS)
            );
            assertTrue(interrupted.remaining() > 0);
            assertInstanceOf(SleepResult.SleepComplete.class, interrupted.goBackToSleep());
        }
    }

    @Test
    void closeWakesSleepersAndEndsLoops() {
        final var slept = new AtomicReference<SleepResult>();
        final Future<?> loop;
        try (var scheduler = VirtualThreadScheduler.instance()) {
            // The task sleeps for a minute, far longer than the block lasts, so only close can end
            // that sleep.
            scheduler.schedule(() -> slept.set(scheduler.sleep(1, TimeUnit.MINUTES)));
            loop = scheduler.scheduleRepeating(10, TimeUnit.MILLISECONDS, state -> {});
        }
        // These checks run right after close, so they expect close to return only after the
        // sleeping task has stored its ShuttingDown result and the loop's future is done.
        assertInstanceOf(SleepResult.ShuttingDown.class, slept.get());
        assertTrue(loop.isDone());
    }
}
