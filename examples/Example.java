/*
 * Runs a few promise chains inside a try-with-resources block that opens a virtual-thread
 * scheduler, awaiting each result before printing it. One promise is handed the thread-pool
 * scheduler explicitly instead.
 */
import java.util.concurrent.TimeUnit;

import net.dorlenix.async.Promise;
import net.dorlenix.async.schedule.ThreadPoolScheduler;
import net.dorlenix.async.schedule.VirtualThreadScheduler;

/// How to start: chains a few promises inside a scheduler and prints their results.
public class Example {
    public static void main(String[] args) {
        // The scheduler is closed when this block exits, so every await below runs while it is
        // still open.
        try (var scheduler = VirtualThreadScheduler.instance()) {
            final var answer = Promise.get(() -> 21).map(x -> x * 2);
            System.out.println("get + map: " + answer.await());

            final var batch = Promise.batch(Promise.get(() -> "a"), Promise.of("b"), Promise.get(() -> "c"));
            System.out.println("batch: " + batch.await().toList());

            final var repeat = Promise.repeat(10, TimeUnit.MILLISECONDS, loop -> {
                System.out.println("repeat, iteration " + loop.iteration());
                if (loop.iteration() == 2) {
                    // Calling stop at iteration 2 is what lets the await below return.
                    loop.stop();
                }
            });
            repeat.await();

            final var pooled = Promise.get(ThreadPoolScheduler.SCHEDULER, () -> Thread.currentThread().getName());
            System.out.println("on the thread pool: " + pooled.await());
        }
    }
}
