/*
 * Tests the shared ThreadPoolScheduler: tasks run on workers that report allowedAwait and carry
 * the scheduling call's stack frames, many tasks run one after another, a throwing task fails its
 * future, delays and repeating loops keep time and order, and Promise steps can be sent to the
 * pool. The last test starts a second JVM running main to check what happens to running work when
 * that process exits.
 */
package net.dorlenix.async.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

import net.dorlenix.async.Promise;

class ThreadPoolSchedulerTest {
    private static final ThreadPoolScheduler POOL = ThreadPoolScheduler.SCHEDULER;

    @Test
    void runsTasksOnWorkersThatKnowWhereTheyCameFrom() throws Exception {
        final var tracedBack = new AtomicBoolean();
        // currentStucktrace on the worker includes this test method's frame, so the stack of the
        // code that scheduled the task is kept; on the test thread itself, allowedAwait stays
        // false.
        POOL.schedule(() -> tracedBack.set(ThreadPoolScheduler.allowedAwait() && ThreadPoolScheduler.currentStucktrace()
            .stream()
            .anyMatch(e -> e.getMethodName().equals("runsTasksOnWorkersThatKnowWhereTheyCameFrom"))
        )).get(5, TimeUnit.SECONDS);
        assertTrue(tracedBack.get());
        assertFalse(ThreadPoolScheduler.allowedAwait());
    }

    @Test
    void runsTasksScheduledOneAfterAnother() throws Exception {
        // Each task is waited for before the next is scheduled, so a pool that stopped taking work
        // would hit the five-second limit.
        for (var i = 0; i < 1000; i++) {
            POOL.schedule(() -> {}).get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void completesAThrowingTaskExceptionally() {
        final var future = POOL.schedule(() -> {
            throw new IllegalStateException("boom");
        });
        // The future's get wraps the task's exception and keeps it as the cause.
        final var e = assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
        assertInstanceOf(IllegalStateException.class, e.getCause());
    }

    @Test
    void delaysAndRepeats() throws Exception {
        final var start = System.nanoTime();
        POOL.scheduleDelay(200, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS);
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));

        final var iterations = new ArrayList<Integer>();
        // The loop runs iterations 0 to 3, and stopping in iteration 3 completes the returned
        // future that get waits on.
        POOL.scheduleRepeating(10, TimeUnit.MILLISECONDS, loop -> {
            iterations.add(loop.iteration());
            if (loop.iteration() == 3) {
                loop.stop();
            }
        }).get(5, TimeUnit.SECONDS);
        assertEquals(List.of(0, 1, 2, 3), iterations);
    }

    @Test
    void runsPromisesPassedTheScheduler() {
        try (var scheduler = VirtualThreadScheduler.instance()) {
            assertTrue(Promise.get(POOL, ThreadPoolScheduler::allowedAwait).await());
        }
    }

    /// The shutdown hook waits for a running task and ends a repeating loop.
    @Test
    void shutdownHookWaitsForWorkers() throws Exception {
        // Starts the same java command with this classpath and this class as the main class;
        // stderr is merged into stdout so the pool's message is found whichever stream prints it.
        final var process = new ProcessBuilder(
            ProcessHandle.current().info().command().orElseThrow(),
            "-cp", System.getProperty("java.class.path"),
            ThreadPoolSchedulerTest.class.getName()
        ).redirectErrorStream(true).start();
        // The child's main returns while a loop that never stops is still scheduled, so the JVM
        // exits within 60 seconds only if exit ends that loop. The output must also show that the
        // 500 ms task finished and that the pool printed its closing message.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("The JVM did not exit");
        }
        final var output = new String(process.getInputStream().readAllBytes());
        assertTrue(output.contains("task finished"), output);
        assertTrue(output.contains("Promise worker thread pool has finished working."), output);
    }

    /**
     * Entry point for the child JVM started above. Neither future is kept, so nothing here waits
     * for the task or stops the loop.
     */
    public static void main(String[] args) {
        POOL.scheduleRepeating(10, TimeUnit.MILLISECONDS, loop -> {});
        POOL.schedule(() -> {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(500));
            System.out.println("task finished");
        });
    }
}
